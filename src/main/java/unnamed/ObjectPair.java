package unnamed;

/**
 * 对象对：两个对象数组的组合。
 */
public final class ObjectPair {
  Object[] first;   // 第一个对象数组
  Object[] second;  // 第二个对象数组

  /**
   * Both arrays are stored as given, without copying.
   */
  public ObjectPair(Object[] first, Object[] second) {
    this.first = first;   // 第一个元素
    this.second = second; // 第二个元素
  }
}
