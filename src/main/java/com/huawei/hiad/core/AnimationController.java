/*
 * Builds a two-part swap animation for an InAppAdView from a numeric type code, stores the
 * outgoing and incoming halves on the view, and starts the outgoing half. Both halves report to
 * the listener given to the constructor; this class only starts the first half. Types 1 and 3
 * rotate about the view center, 2 fades, 4 and 5 slide, and any other code clears both halves and
 * starts nothing.
 */
package com.huawei.hiad.core;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import com.huawei.hiad.android.anim.Rotate3dAnimation;
import com.huawei.hiad.android.anim.Rotate3dAnimationVert;

class AnimationController {
	
	private InAppAdView adView;

	private Animation.AnimationListener animListener;

	public AnimationController(InAppAdView adView,
			Animation.AnimationListener animListener) {
		this.adView = adView;
		this.animListener = animListener;
	}

	/**
	 * The rotation pivots use the view's current width and height, so the center is right only
	 * once the view has been laid out. Each call replaces both halves stored on the view.
	 */
	public void animateAndSwapWebView(int animtype) {
		AlphaAnimation fade_out = null;
		AlphaAnimation fade_in = null;

		// Fades opacity from 0 to 0.5 over 1000 ms, then from 0.5 to 1 over 500 ms.
		if (animtype == 2) { // 渐现动画
			fade_out = new AlphaAnimation(0.0f, 0.5f);
			fade_in = new AlphaAnimation(0.5f, 1.0f);
			fade_out.setDuration(1000);
			// Without fill-after, the view goes back to its untransformed state when each half
			// ends.
			fade_out.setFillAfter(false);
			fade_out.setAnimationListener(animListener);
			fade_out.setInterpolator(new DecelerateInterpolator());

			fade_in.setDuration(500);
			fade_in.setFillAfter(false);
			fade_in.setAnimationListener(animListener);
			fade_in.setInterpolator(new DecelerateInterpolator());
			
			adView.setAnimFirstHalf(fade_out);
			adView.setAnimSecHalf(fade_in);
		} else if (animtype == 1) { // 翻转动画
			// Turns through 0 to 90 degrees, then 270 to 360, about the view center. A 90 degree
			// turn puts the view edge-on, which is where the content can be swapped; 270 to 360
			// brings it back from the other side.
			Rotate3dAnimation anim_out = new Rotate3dAnimation(0, 90,
					 adView.getWidth() / 2.0f, adView.getHeight() / 2.0f, 0.0f,
					true);
			Rotate3dAnimation anim_in = new Rotate3dAnimation(270, 360,
				    adView.getWidth() / 2.0f, adView.getHeight() / 2.0f, 0.0f,
					true);
			anim_out.setDuration(500);
			anim_out.setFillAfter(false);
			anim_out.setAnimationListener(animListener);
			// The outgoing half speeds up and the incoming half slows down, so the motion is
			// fastest at the edge-on point.
			anim_out.setInterpolator(new AccelerateInterpolator());
			anim_in.setDuration(500);
			anim_in.setFillAfter(false);
			anim_in.setAnimationListener(animListener);
			anim_in.setInterpolator(new DecelerateInterpolator());
			
			adView.setAnimFirstHalf(anim_out);
			adView.setAnimSecHalf(anim_in);
		} else if (animtype == 3) { // 翻转动画（Rotate3dAnimationVert）
			// Uses the same angles and timing as type 1, with the other rotation class.
			Rotate3dAnimationVert anim_out_left = new Rotate3dAnimationVert(0, 90,
					 adView.getWidth() / 2.0f, adView.getHeight() / 2.0f, 0.0f,
					true);
			Rotate3dAnimationVert anim_in_left = new Rotate3dAnimationVert(270,
					360,  adView.getWidth() / 2.0f, adView.getHeight() / 2.0f, 0.0f,
					true);
			anim_out_left.setDuration(500);
			anim_out_left.setFillAfter(false);
			anim_out_left.setAnimationListener(animListener);
			anim_out_left.setInterpolator(new AccelerateInterpolator());
			anim_in_left.setDuration(500);
			anim_in_left.setFillAfter(false);
			anim_in_left.setAnimationListener(animListener);
			anim_in_left.setInterpolator(new DecelerateInterpolator());
			
			adView.setAnimFirstHalf(anim_out_left);
			adView.setAnimSecHalf(anim_in_left);
		}else if (animtype == 4) {/*从左向右滑动*/
			// Offsets are fractions of the view's own width. For a 400 pixel view, the first half
			// moves from -400 to -200 and the second from -200 to 0.
			TranslateAnimation animPop_out_left = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
					-1.0f, Animation.RELATIVE_TO_SELF, -0.5f, 
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					0);
			TranslateAnimation animPop_in_left = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
					-0.5f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					0, Animation.RELATIVE_TO_SELF, 0);
			animPop_out_left.setDuration(500);
			animPop_out_left.setFillAfter(false);
			animPop_out_left.setAnimationListener(animListener);
			animPop_out_left.setInterpolator(new AccelerateInterpolator());
			animPop_in_left.setDuration(500);
			animPop_in_left.setFillAfter(false);
			animPop_in_left.setAnimationListener(animListener);
			animPop_in_left.setInterpolator(new DecelerateInterpolator());
			
			adView.setAnimFirstHalf(animPop_out_left);
			adView.setAnimSecHalf(animPop_in_left);
		}else if (animtype == 5){/*从右向左滑动*/
			// Mirrors type 4 from the right: for a 400 pixel view, +400 to +200, then +200 to 0.
			TranslateAnimation animPop_out_right = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
					1.0f, Animation.RELATIVE_TO_SELF, 0.5f, 
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					0);
			TranslateAnimation animPop_in_right = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					0, Animation.RELATIVE_TO_SELF, 0);
			animPop_out_right.setDuration(500);
			animPop_out_right.setFillAfter(false);
			animPop_out_right.setAnimationListener(animListener);
			animPop_out_right.setInterpolator(new AccelerateInterpolator());
			animPop_in_right.setDuration(500);
			animPop_in_right.setFillAfter(false);
			animPop_in_right.setAnimationListener(animListener);
			animPop_in_right.setInterpolator(new DecelerateInterpolator());
			adView.setAnimFirstHalf(animPop_out_right);
			adView.setAnimSecHalf(animPop_in_right);
		} else {
			// An unknown type clears both halves, so no stale animation from an earlier call stays
			// attached.
			adView.setAnimFirstHalf(null);
			adView.setAnimSecHalf(null);
		}

		// Only the first half is started here.
		if (adView.getAnimFirstHalf() != null) {
			adView.startAnimation(adView.getAnimFirstHalf());
		}
	}
}
