/*
 * Moves an object through its queued moves. Each decision takes the next move from the object's
 * animation queue and starts it. When the queue is empty, the animation is marked done and the
 * palette index is reset from the object's priority.
 */
package unnamed;

/**
 * "serial"：按脚本给的移动序列（ObjectQueue，cserial/sserial 或场景数据）依次走一遍。
 * 每项为 {方向, 步数}；走完后站定并置 animationDone（swaitani 等的就是它）。
 */
public final class SerialHandler extends AutoHandler {

  public SerialHandler(StoryScene scene) {
    super(scene);
  }

  public final void decideAction(GameObject o) {
    // Objects with no queue, or whose queue has already finished, are left alone.
    if (o.animation == null || o.animationDone) {
      return;
    }
    String[] move;
    if ((move = (String[]) o.animation.poll()) == null) {
      o.animationDone = true;
      o.setPaletteIndex((byte)(0 + o.priority));
      return;
    }
    startMove(o, move);
  }
}
