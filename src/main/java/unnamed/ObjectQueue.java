/*
 * FIFO queue of objects backed by an ObjectArray, whose size and data it reads and edits directly.
 * count is only ever reset by clear.
 */
package unnamed;

/**
 * 对象队列（FIFO），基于 ObjectArray 实现。
 */
public final class ObjectQueue {

  ObjectArray items = new ObjectArray(); // 底层动态数组
  int count;         // 计数（clear 时归零）

  // 指定初始容量构造
  public ObjectQueue(int initialCapacity) {
    items = null;                           // 清空默认容量
    items = new ObjectArray(initialCapacity); // 按初始容量重建
  }

  // 默认容量（10）构造
  public ObjectQueue() {
    this(10);
  }

  // 从对象数组初始化队列（逐个入队）
  public ObjectQueue(Object[] objects) {
    // Fills the default-capacity array created by the field initializer.
    for (int i = 0; i < objects.length; i++) {
      this.items.add(objects[i]);
    }
  }

  // 入队（尾部插入）
  public final void add(Object item) {
    this.items.add(item);
  }

  // 出队（头部取出，即 FIFO）
  public final Object poll() {
    if (this.items == null) {
      return null;
    }
    ObjectQueue self = this;
    ObjectArray arr;
    // Removing the head shifts the rest left: with size 3, two items move down, slot 2 is nulled
    // and size becomes 2.
    if ((arr = items).size > 0) {
      Object first = arr.data[0];      // 获取队首元素
      int newCount;
      if ((newCount = (arr = arr).size - 1) > 0) {
        System.arraycopy(arr.data, 1, arr.data, 0, newCount); // 前移消除空隙
      }
      arr.data[--arr.size] = null;     // 尾部置空
      return first;
    }
    return null;
  }

  // 查看队首元素（不出队）
  public final Object peek() {
    if (this.items == null) {
      return null;
    }
    ObjectQueue self = this;
    if (this.items.size > 0) {
      return this.items.data[0];
    }
    return null;
  }

  // 当前元素个数
  public final int size() {
    return this.items.size;
  }

  // 清空队列（不销毁底层数组，仅置空和归零）
  public final void clear() {
    ObjectArray arr = this.items;
    for (int i = 0; i < (arr).size; i++) {
      arr.data[i] = null;
    }
    arr.size = 0;
    this.count = 0;
  }
}
