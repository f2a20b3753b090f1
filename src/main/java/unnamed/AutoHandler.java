/*
 * Patrol controller: whenever the sprite is idle, decideAction takes the next {direction, steps}
 * entry from the sprite's animation queue, puts it back at the tail and applies it, so the route
 * repeats endlessly. When blocked, it switches to the standing group and keeps its remaining
 * steps.
 */
package unnamed;

/**
 * "auto"：沿路线（GameObject.animation）来回巡逻。
 * 路线的每一项为 {方向, 步数}，方向 0 上 1 右 2 下 3 左 4 等待；走完的一项放回队尾，循环不止。
 */
public class AutoHandler extends BaseHandler {

  public AutoHandler(StoryScene scene) {
    super(scene);
  }

  public void decideAction(GameObject o) {
    String[] move;
    if (o.animation == null || (move = (String[]) o.animation.poll()) == null) {
      return;
    }
    o.animation.add(move);
    startMove(o, move);
  }

  // 被挡住时等一等再走，不丢步数
  public boolean pushActor(GameObject o, int blockerId) {
    o.setPaletteIndex((byte)(0 + o.priority));
    return true;
  }

  // 按路线的一项设方向、步数与动画
  static void startMove(GameObject o, String[] move) {
    o.baseState = (byte) Draw.resolve(move[0]);
    // A missing step count defaults to 1. Direction 4 waits in place and shows the standing group
    // instead of the walking one.
    o.layerIndex = (byte) (move.length > 1 ? Draw.resolve(move[1]) : 1);
    if (o.baseState < 4) {
      o.setAction(o.baseState);
      o.setPaletteIndex((byte)(Draw.baseAction + o.priority));
    } else {
      o.setPaletteIndex((byte)(0 + o.priority));
    }
  }
}
