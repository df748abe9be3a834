/*
 * Turns a view about an axis through (centerX, centerY) while moving it along z. Each frame
 * interpolates the angle linearly, builds the turn with a Camera and shifts the resulting matrix
 * so the turn pivots on the centre instead of the view's origin. Subclasses pick the axis by
 * overriding rotate.
 */
package com.huawei.hiad.android.anim;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 绕竖直轴的三维翻转动画：从fromDegrees转到toDegrees，中心为(centerX, centerY)，
 * 沿z轴后移depthZ（reverse时随时间增大，否则随时间减小）
 */
public class Rotate3dAnimation extends Animation {
	private final float fromDegrees;
	private final float toDegrees;
	private final float centerX;
	private final float centerY;
	private final float depthZ;
	private final boolean reverse;
	private Camera camera;

	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX,
			float centerY, float depthZ, boolean reverse) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
		this.depthZ = depthZ;
		this.reverse = reverse;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// The Camera exists only once initialize has run, which the animation framework does
		// before any applyTransformation call.
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
		// With depthZ 300 at time 0.25 the depth is 225 without reverse and 75 with it; at 0 to 90
		// degrees the angle at time 0.5 is 45.
		float depth = depthZ * (reverse ? interpolatedTime : 1.0f - interpolatedTime);
		Matrix matrix = t.getMatrix();
		// save and restore keep one frame's translate and rotate from piling onto the next
		// frame's.
		camera.save();
		camera.translate(0.0f, 0.0f, depth);
		rotate(camera, degrees);
		camera.getMatrix(matrix);
		camera.restore();
		// Moving the centre to the origin first and back afterwards makes the camera's turn pivot
		// on (centerX, centerY).
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}

	protected void rotate(Camera camera, float degrees) {
		camera.rotateY(degrees);
	}
}
