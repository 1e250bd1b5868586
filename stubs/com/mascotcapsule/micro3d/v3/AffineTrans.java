/*
 * Stand-in for the phone's 3D renderer (Mascot Capsule Micro3D v3), which no registry serves.
 * Only the members the game calls are here.
 */
package com.mascotcapsule.micro3d.v3;

/**
 * A 3x4 affine matrix in fixed point, 4096 = 1.0, held row by row: m00 m01 m02 m03, m10 .. m13,
 * m20 .. m23. The fourth column is the translation.
 */
public class AffineTrans {
	private int[] m = new int[12];

	public void set(int m00, int m01, int m02, int m03, int m10, int m11, int m12, int m13,
			int m20, int m21, int m22, int m23) {
		m[0] = m00; m[1] = m01; m[2] = m02; m[3] = m03;
		m[4] = m10; m[5] = m11; m[6] = m12; m[7] = m13;
		m[8] = m20; m[9] = m21; m[10] = m22; m[11] = m23;
	}

	/** Writes the 12 entries in the order set takes them. */
	public void get(int[] out) {
		System.arraycopy(m, 0, out, 0, 12);
	}

	public void setIdentity() {
		set(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0);
	}

	/** The rotations overwrite the 3x3 part only and keep the translation. */
	public void rotationX(int angle) {
		int s = Util3D.sin(angle), c = Util3D.cos(angle);
		rotation(4096, 0, 0, 0, c, -s, 0, s, c);
	}

	public void rotationY(int angle) {
		int s = Util3D.sin(angle), c = Util3D.cos(angle);
		rotation(c, 0, s, 0, 4096, 0, -s, 0, c);
	}

	public void rotationZ(int angle) {
		int s = Util3D.sin(angle), c = Util3D.cos(angle);
		rotation(c, -s, 0, s, c, 0, 0, 0, 4096);
	}

	private void rotation(int a, int b, int c, int d, int e, int f, int g, int h, int i) {
		set(a, b, c, m[3], d, e, f, m[7], g, h, i, m[11]);
	}

	/** this = this * a */
	public void mul(AffineTrans a) {
		mul(this, a);
	}

	/** this = a * b; either may be this. */
	public void mul(AffineTrans a, AffineTrans b) {
		int[] p = a.m, q = b.m, r = new int[12];
		for (int i = 0; i < 12; i += 4) {
			for (int j = 0; j < 4; j++) {
				long sum = (long) p[i] * q[j] + (long) p[i + 1] * q[4 + j] + (long) p[i + 2] * q[8 + j];
				r[i + j] = (int) ((sum + 2048) >> 12);
			}
			r[i + 3] += p[i + 3];
		}
		m = r;
	}

	/**
	 * A view from pos looking along the direction look: row 0 = unit(look x up), row 1 =
	 * unit(look x row 0), row 2 = unit(look); the translation is -(row . pos).
	 */
	public void lookAt(Vector3D pos, Vector3D look, Vector3D up) {
		int[] z = unit(look.x, look.y, look.z);
		int[] x = cross(z, up.x, up.y, up.z);
		int[] y = cross(z, x[0], x[1], x[2]);
		set(x[0], x[1], x[2], -dot(x, pos), y[0], y[1], y[2], -dot(y, pos),
				z[0], z[1], z[2], -dot(z, pos));
	}

	private static int[] cross(int[] a, int x, int y, int z) {
		return unit((long) a[1] * z - (long) a[2] * y, (long) a[2] * x - (long) a[0] * z,
				(long) a[0] * y - (long) a[1] * x);
	}

	private static int[] unit(long x, long y, long z) {
		double len = Math.sqrt((double) x * x + (double) y * y + (double) z * z);
		return new int[] { (int) Math.floor(x * 4096 / len + 0.5), (int) Math.floor(y * 4096 / len + 0.5),
				(int) Math.floor(z * 4096 / len + 0.5) };
	}

	private static int dot(int[] r, Vector3D v) {
		return (int) (((long) r[0] * v.x + (long) r[1] * v.y + (long) r[2] * v.z + 2048) >> 12);
	}
}
