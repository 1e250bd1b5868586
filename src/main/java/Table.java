/**
 * Lookup tables for the integer maths of PoolCanvas (buildTables, angleBetween, isqrt).
 */
final class Table {

	/**
	 * 4096 times the cosine of 0..90 whole degrees, truncated, as HighScores' tenth-degree table
	 * is. buildTables reads index 90 - i for the sine, which makes both full tables continuous.
	 */
	static final short[] cosine = {
		4096, 4095, 4093, 4090, 4086, 4080, 4073, 4065, 4056, 4045, 4033, 4020, 4006,
		3991, 3974, 3956, 3937, 3917, 3895, 3872, 3848, 3823, 3797, 3770, 3741, 3712,
		3681, 3649, 3616, 3582, 3547, 3510, 3473, 3435, 3395, 3355, 3313, 3271, 3227,
		3183, 3137, 3091, 3043, 2995, 2946, 2896, 2845, 2793, 2740, 2687, 2632, 2577,
		2521, 2465, 2407, 2349, 2290, 2230, 2170, 2109, 2048, 1985, 1922, 1859, 1795,
		1731, 1665, 1600, 1534, 1467, 1400, 1333, 1265, 1197, 1129, 1060, 990, 921,
		851, 781, 711, 640, 570, 499, 428, 356, 285, 214, 142, 71, 0
	};

	/**
	 * (count, degrees) pairs that buildTables expands into angleTable's 1002 entries. Entry k is
	 * the arc cosine of k / 1000 rounded to whole degrees: angleBetween indexes it by 1000 times
	 * one component over the distance, which is 90 for a zero component.
	 */
	static final byte[] angleRuns = {
		9, 90, 18, 89, 17, 88, 18, 87, 17, 86, 17, 85, 18, 84, 17, 83, 17, 82, 18, 81,
		17, 80, 17, 79, 17, 78, 17, 77, 17, 76, 17, 75, 17, 74, 16, 73, 17, 72, 16, 71,
		17, 70, 16, 69, 16, 68, 16, 67, 16, 66, 16, 65, 16, 64, 15, 63, 16, 62, 15, 61,
		15, 60, 15, 59, 15, 58, 14, 57, 15, 56, 14, 55, 14, 54, 14, 53, 14, 52, 14, 51,
		13, 50, 13, 49, 13, 48, 13, 47, 12, 46, 13, 45, 12, 44, 12, 43, 11, 42, 12, 41,
		11, 40, 11, 39, 11, 38, 10, 37, 11, 36, 10, 35, 9, 34, 10, 33, 9, 32, 9, 31,
		9, 30, 8, 29, 9, 28, 7, 27, 8, 26, 7, 25, 8, 24, 6, 23, 7, 22, 6, 21,
		6, 20, 6, 19, 5, 18, 5, 17, 5, 16, 5, 15, 4, 14, 4, 13, 3, 12, 4, 11,
		3, 10, 3, 9, 2, 8, 2, 7, 2, 6, 1, 5, 2, 4, 1, 3, 2, 0
	};

	/**
	 * 16 times the square root of 0..255, rounded down. isqrt takes the top eight bits of its
	 * input as the index and shifts the result back by half the dropped bits.
	 */
	static final int[] sqrtTable = new int[256];

	static {
		for (int i = 0, root = 0; i < 256; i++) {
			while ((root + 1) * (root + 1) <= i << 8) {
				root++;
			}
			sqrtTable[i] = root;
		}
	}
}
