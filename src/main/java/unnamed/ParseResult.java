/*
 * A mutable holder pairing a read position with a parsed value.
 */
package unnamed;

/**
 * 表达式解析的中间结果：读到的位置与数值。
 */
public final class ParseResult
{
	public int index;
	public int value;
}
