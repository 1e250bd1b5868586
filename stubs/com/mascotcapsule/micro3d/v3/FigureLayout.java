/*
 * Stand-in for the phone's 3D renderer (Mascot Capsule Micro3D v3), which no registry serves.
 * Only the members the game calls are here.
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
	public void setCenter(int x, int y) {
	}

	public void setAffineTrans(AffineTrans trans) {
	}

	public void setPerspective(int near, int far, int angle) {
	}
}
