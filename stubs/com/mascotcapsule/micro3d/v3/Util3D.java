/*
 * Stand-in for the phone's 3D renderer (Mascot Capsule Micro3D v3), which no registry serves.
 * Only the members the game calls are here.
 */
package com.mascotcapsule.micro3d.v3;

/** Angles: 4096 units per turn. Results: 4096 stands for 1.0, rounded to the nearest integer. */
public class Util3D {
	public static int sin(int angle) {
		return (int) Math.floor(Math.sin((angle & 4095) * Math.PI / 2048) * 4096 + 0.5);
	}

	public static int cos(int angle) {
		return sin(angle + 1024);
	}
}
