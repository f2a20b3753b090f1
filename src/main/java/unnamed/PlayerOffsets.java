/*
 * A static holder for three offset values: one int and two bytes.
 */
package unnamed;

/**
 * 主角的三个偏移设定（/set.prm 末尾读入）。
 */
public final class PlayerOffsets
{
	public static int offsetA;
	public static byte offsetB;
	public static byte offsetC;
}
