/*
 * A growable object array with public data and size; only the first size slots hold items, and the
 * default capacity is 10.
 */
package unnamed;

/**
 * 可增长的对象数组（ObjectQueue 的底层存储）。
 */
public final class ObjectArray
{
	public Object[] data;
	public int size;

	public ObjectArray()
	{
		this(10);
	}

	public ObjectArray(int capacity)
	{
		data = new Object[capacity > 0 ? capacity : 1];
		size = 0;
	}

	//尾部加入，满了就扩成两倍
	public final void add(Object item)
	{
		if (size >= data.length)
		{
			Object[] bigger = new Object[data.length << 1];
			System.arraycopy(data, 0, bigger, 0, size);
			data = bigger;
		}
		data[size++] = item;
	}
}
