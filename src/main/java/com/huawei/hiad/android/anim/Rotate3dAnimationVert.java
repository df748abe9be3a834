/*
 * Same flip as Rotate3dAnimation, but its rotate override turns the camera about the X axis, so
 * the view flips top over bottom.
 */
package com.huawei.hiad.android.anim;

import android.graphics.Camera;

/**
 * 绕水平轴的三维翻转动画
 */
public class Rotate3dAnimationVert extends Rotate3dAnimation {

	public Rotate3dAnimationVert(float fromDegrees, float toDegrees, float centerX,
			float centerY, float depthZ, boolean reverse) {
		super(fromDegrees, toDegrees, centerX, centerY, depthZ, reverse);
	}

	@Override
	protected void rotate(Camera camera, float degrees) {
		camera.rotateX(degrees);
	}
}
