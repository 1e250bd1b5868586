/*
 * Stand-in for the phone's 3D renderer (Mascot Capsule Micro3D v3), which no registry serves.
 * Only the members the game calls are here.
 */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

/**
 * Draws nothing: figures are counted until flush. A null figure is skipped, and bind/release
 * accept any order.
 */
public class Graphics3D {
	Graphics target;
	int queued;

	public void bind(Graphics g) {
		target = g;
	}

	public void release(Graphics g) {
		if (target == g)
			target = null;
	}

	public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
		if (figure != null && target != null)
			queued++;
	}

	public void flush() {
		queued = 0;
	}
}
