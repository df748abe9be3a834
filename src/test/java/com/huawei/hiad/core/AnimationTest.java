/*
 * Checks that AnimationController, for each swap mode from 1 to 5, starts a first-half animation
 * of the expected class on the banner, and that the banner's own listener, when told that half has
 * ended, puts on a new animation of the same class. Mode 7 is expected to start nothing. The
 * listener is taken from the view itself, so the test drives the same callback the view registers.
 */
package com.huawei.hiad.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.huawei.hiad.android.anim.Rotate3dAnimation;
import com.huawei.hiad.android.anim.Rotate3dAnimationVert;

import java.lang.reflect.Field;

import org.junit.Test;

public class AnimationTest extends HostSupport {

    @Test
    public void eachModeStartsItsFirstHalfAndTheBannersListenerTheSecond() throws Exception {
        InAppAdView view = new InAppAdView(activity, "banner", 60, null);
        // The listener is read by reflection from the private field animationListener, so renaming
        // that field makes this test fail with NoSuchFieldException.
        Field field = InAppAdView.class.getDeclaredField("animationListener");
        field.setAccessible(true);
        Animation.AnimationListener listener = (Animation.AnimationListener) field.get(view);
        AnimationController controller = new AnimationController(view, listener);
        // Indexed by mode - 1: mode 1 expects Rotate3dAnimation, mode 3 expects
        // Rotate3dAnimationVert, and modes 4 and 5 both expect TranslateAnimation.
        Class<?>[] kinds = {Rotate3dAnimation.class, AlphaAnimation.class, Rotate3dAnimationVert.class,
                TranslateAnimation.class, TranslateAnimation.class};
        for (int mode = 1; mode <= 5; mode++) {
            controller.animateAndSwapWebView(mode);
            Animation first = view.getAnimFirstHalf();
            assertEquals(kinds[mode - 1], first.getClass());
            assertSame(first, view.getAnimation());
            // Ends the first half by hand; the banner must answer by replacing it with a second,
            // distinct animation.
            listener.onAnimationEnd(first);
            assertNotSame(first, view.getAnimation());
            assertEquals(kinds[mode - 1], view.getAnimation().getClass());
        }
        // Clears the mode-5 second half so that the null checks below see only what mode 7 does.
        view.clearAnimation();
        controller.animateAndSwapWebView(7);
        assertNull(view.getAnimFirstHalf());
        assertNull(view.getAnimation());
    }
}
