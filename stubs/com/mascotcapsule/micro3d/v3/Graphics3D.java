/*
 * Stand-in for the phone's 3D renderer (Mascot Capsule Micro3D v3), which no registry serves.
 * Only the members the game calls are here.
 */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

/** Draws nothing. */
public class Graphics3D {
	public void bind(Graphics g) {
	}

	public void release(Graphics g) {
	}

	public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
	}

	public void flush() {
	}
}
