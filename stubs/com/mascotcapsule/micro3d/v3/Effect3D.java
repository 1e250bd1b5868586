/*
 * Stand-in for the phone's 3D renderer (Mascot Capsule Micro3D v3), which no registry serves.
 * Only the members the game calls are here.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
	public void setShadingType(int shading) {
	}

	public void setLight(Light light) {
	}
}
