/*
 * A growable int array; values and count are public, and only the first count entries are
 * meaningful.
 */
package unnamed;

/**
 * 可增长的 int 列表。
 */
public final class IntList
{
	public int[] values;
	public int count;

	public IntList(int capacity)
	{
		values = new int[capacity > 0 ? capacity : 1];
		count = 0;
	}

	public final void add(int v)
	{
		if (count >= values.length)
		{
			// Capacity doubles when full: 1 becomes 2, then 4.
			int[] bigger = new int[values.length << 1];
			System.arraycopy(values, 0, bigger, 0, count);
			values = bigger;
		}
		values[count++] = v;
	}

	//删除第 index 个，后面的前移
	public final void removeAt(int index)
	{
		if (index < 0 || index >= count)
		{
			return;
		}
		// Removing index 1 from [5,6,7] leaves [5,7] with count 2; an index out of range changes
		// nothing.
		System.arraycopy(values, index + 1, values, index, count - index - 1);
		count--;
	}

	public final void clear()
	{
		count = 0;
	}
}
