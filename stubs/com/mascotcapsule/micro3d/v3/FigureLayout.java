/*
 * Stand-in for the phone's 3D renderer (Mascot Capsule Micro3D v3), which no registry serves.
 * Only the members the game calls are here.
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
	int centerX, centerY, near, far, angle;
	AffineTrans trans;

	public void setCenter(int x, int y) {
		centerX = x;
		centerY = y;
	}

	public void setAffineTrans(AffineTrans trans) {
		this.trans = trans;
	}

	public void setPerspective(int near, int far, int angle) {
		this.near = near;
		this.far = far;
		this.angle = angle;
	}
}
