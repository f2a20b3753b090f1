package unnamed;

/**
 * 雪花：坐标（纵坐标从 -5 落下）、下落速度与帧号。
 */
final class Cell {
  int x;     // X 坐标
  int y;     // Y 坐标，初始为 -5
  int speed; // 下落速度
  int frame; // 帧号

  /**
   * y is not a parameter, so every cell starts at -5 whatever its x.
   */
  public Cell(int x, int speed, int frame) {
    this.x = x;
    this.y = -5;
    this.speed = speed;
    this.frame = frame;
  }
}
