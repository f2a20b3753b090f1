/*
 * Pairs an int index with any object; the empty constructor gives 0 and null.
 */
package unnamed;

// A pair of values.
public final class Pair
{
    public int index;
    public Object value;

    public Pair(Object value, int index)
    {
        this.index = index;
        this.value = value;
    }

    public Pair()
    {
        index = 0;
        value = null;
    }
}
