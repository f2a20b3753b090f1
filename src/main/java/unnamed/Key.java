/*
 * Entry identified by an int key. hashCode and equals use only key, so two Keys with the same key
 * match as hash keys whatever their flags or payload.
 */
package unnamed;

/**
 * 以整数键标识的条目，带两个标记和一个参数数组。
 */
public final class Key {
  public int     key;      // 对象标识
  public boolean visible;  // 标记一
  public boolean dirty;    // 标记二
  public Object[] payload; // 参数包

  public Key(int keyId, boolean visible, boolean dirty, Object[] payload) {
    this.key     = keyId;
    this.visible = visible;
    this.dirty   = dirty;
    this.payload = payload;
  }

  // 以 key 值作为哈希码
  public final int hashCode() {
    return this.key;
  }

  // 以 key 匹配判等，对象类型不匹配时返回 false
  public final boolean equals(Object obj) {
    if (obj instanceof Key) {
      if (((Key)obj).key == this.key) {
        return true;
      }
    }
    return false;
  }
}
