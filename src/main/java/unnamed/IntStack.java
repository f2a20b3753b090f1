/*
 * A growable int stack whose backing array doubles when full. On an empty stack, pop and peek both
 * return 0, so an empty stack looks like a stored zero.
 */
package unnamed;

/**
 * int 栈（表达式求值的运算符/数值栈，菜单的层级栈）。
 */
public final class IntStack
{
	private int[] items;
	public int count;

	public IntStack(int capacity)
	{
		items = new int[capacity > 0 ? capacity : 1];
		count = 0;
	}

	public final void push(int v)
	{
		if (count >= items.length)
		{
			int[] bigger = new int[items.length << 1];
			System.arraycopy(items, 0, bigger, 0, count);
			items = bigger;
		}
		items[count++] = v;
	}

	//栈空时返回 0
	public final int pop()
	{
		return count > 0 ? items[--count] : 0;
	}

	public final int peek()
	{
		// Unlike pop, peek leaves count unchanged.
		return count > 0 ? items[count - 1] : 0;
	}

	public final void clear()
	{
		count = 0;
	}
}
