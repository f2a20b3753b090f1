package unnamed;

/**
 * 格子状态：索引、相位（初始为 -5）与坐标。
 */
final class Cell {
  int index; // 索引
  int phase; // 相位，初始为 -5
  int x;     // X 坐标
  int y;     // Y 坐标

  public Cell(int index, int x, int y) {
    this.index = index;
    this.phase = -5;
    this.x = x;
    this.y = y;
  }
}
