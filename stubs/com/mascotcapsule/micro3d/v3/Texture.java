/*
 * Stand-in for the phone's 3D renderer (Mascot Capsule Micro3D v3), which no registry serves.
 * Only the members the game calls are here.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

/** Checks that the texture file exists; the stand-in does not read the image itself. */
public class Texture {
	public Texture(String name, boolean forModel) throws IOException {
		Figure.open(name);
	}

	public void dispose() {
	}
}
