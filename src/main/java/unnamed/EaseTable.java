/*
 * Holds a ten-entry ascending integer table running from 0 to 1024, plus a seed value.
 */
package unnamed;

final class EaseTable {
	final int[] easeTable = { 0, 178, 350, 512, 658, 784, 887, 962, 1008, 1024 };

	long seed;
}
