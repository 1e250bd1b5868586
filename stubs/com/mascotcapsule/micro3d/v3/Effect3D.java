/*
 * Stand-in for the phone's 3D renderer (Mascot Capsule Micro3D v3), which no registry serves.
 * Only the members the game calls are here.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
	int shading;
	Light light;

	public void setShadingType(int shading) {
		this.shading = shading;
	}

	public void setLight(Light light) {
		this.light = light;
	}
}
