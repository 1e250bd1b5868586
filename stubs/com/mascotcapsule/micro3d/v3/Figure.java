/*
 * Stand-in for the phone's 3D renderer (Mascot Capsule Micro3D v3), which no registry serves.
 * Only the members the game calls are here.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

/** Checks that the model file exists; the stand-in does not read the model itself. */
public class Figure {
	public Figure(String name) throws IOException {
		open(name);
	}

	static void open(String name) throws IOException {
		InputStream in = Figure.class.getResourceAsStream(name);
		if (in == null)
			throw new IOException("resource not found: " + name);
		in.close();
	}

	public void setTexture(Texture texture) {
	}

	public void dispose() {
	}
}
