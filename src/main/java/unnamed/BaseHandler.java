/*
 * Moves map sprites cell by cell over a byte occupancy grid (pixels): 0 is free, other values
 * below 7 count as terrain, and a sprite adds id+7 to its cell. update first runs any pending
 * event override. Otherwise, when idle, it asks decideAction for a direction and step count,
 * checks the next cell, moves the occupancy mark ahead, then slides the pixel position until 24
 * pixels are covered, calling handleTile and onTurnEnd on arrival. The hooks do nothing here, so a
 * sprite using this class never moves by itself.
 */
package unnamed;

/**
 * 地图精灵的控制器（"still"：原地不动，被碰到时触发事件）。
 * MapView 每帧对每个精灵调用 update：决定 → 碰撞 → 走一步 → 到达。
 * 子类填写 decideAction（决定方向与步数）、pushActor（前方被挡）、handleTile（到达格子）。
 */
public class BaseHandler {

  StoryScene scene;

  public BaseHandler(StoryScene scene) {
    this.scene = scene;
  }

  // 把精灵放到地图上：按像素坐标定格子，并在占位层记下 id+7
  public void attach(GameObject o) {
    // Integer division maps pixels to 24-pixel cells, e.g. (50, 30) becomes cell (2, 1).
    o.cellX = (short)(o.pixelX / 24);
    o.cellY = (short)(o.pixelY / 24);
    o.moving = 0;
    if (!o.hidden) {
      // The mark is added, not assigned, so the cell holds any terrain value plus the mark. A
      // hidden sprite leaves no mark and does not block others.
      o.pixels[o.cellY * o.width + o.cellX] += (byte)(o.id + 7);
    }
  }

  // 移动状态机
  public void update(GameObject o) {
    if (o.hasOverride) {
      // 被触发事件：转向对方，执行事件脚本
      o.hasOverride = false;
      o.setAction(o.overrideState);
      this.scene.queueCommands(o.extraData, false);
      // The event script is only queued here, and the direction from before the trigger is
      // restored once the sprite has turned.
      o.baseState = o.savedState;
      return;
    }
    if (o.moving <= 0) {
      if (o.layerIndex <= 0) {
        o.layerIndex = 0;
        decideAction(o);
      }
      // decideAction may leave layerIndex at 0; the sprite then stays idle for this call.
      if (o.layerIndex <= 0) {
        return;
      }
      if (o.baseState < 4) {
        int x = o.cellX + DX[o.baseState];
        int y = o.cellY + DY[o.baseState];
        int v = 1; // 地图外当作地形阻挡
        if (x >= 0 && y >= 0 && x < o.width && y < o.height) {
          v = o.pixels[y * o.width + x];
        }
        if (v != 0) {
          // 前方被挡：返回 false 时放弃剩下的步数
          if (!pushActor(o, v >= 7 ? v - 7 : -1)) {
            o.layerIndex = 0;
            onTurnEnd(o);
          }
          return;
        }
        // 占位标记先移到目标格
        if (!o.hidden) {
          // The mark moves before the slide, which reserves the target cell, so a later sprite
          // sees it as occupied.
          o.pixels[o.cellY * o.width + o.cellX] -= (byte)(o.id + 7);
          o.pixels[y * o.width + x] += (byte)(o.id + 7);
        }
        o.cellX = (short)x;
        o.cellY = (short)y;
      }
      o.moving = 24; // 一格 24 像素（等待也按一格的时间计）
    }
    // kind is the speed in pixels per call, capped by the distance left; e.g. kind 5 covers 24
    // pixels as 5, 5, 5, 5, 4.
    int step = o.kind < o.moving ? o.kind : o.moving;
    o.moving -= step;
    o.hotspotX = 0;
    o.hotspotY = 0;
    if (o.baseState < 4) {
      // hotspotX and hotspotY hold this call's displacement; while waiting they stay 0.
      o.hotspotX = (short)(DX[o.baseState] * step);
      o.hotspotY = (short)(DY[o.baseState] * step);
      o.pixelX += o.hotspotX;
      o.pixelY += o.hotspotY;
    }
    if (o.moving <= 0) {
      // 到达
      o.layerIndex--;
      if (o.baseState < 4) {
        handleTile(o);
      }
      if (o.layerIndex <= 0) {
        o.layerIndex = 0;
        onTurnEnd(o);
      }
    }
  }

  // 一次移动结束
  public boolean onTurnEnd(GameObject o) {
    return false;
  }

  // 站定时决定下一步：设 baseState（0 上 1 右 2 下 3 左 4 等待）与 layerIndex（步数）
  public void decideAction(GameObject o) {
  }

  // 前方被挡，blockerId 为挡路精灵的 id（地形为 -1）；返回 true 表示保留步数稍后再试
  public boolean pushActor(GameObject o, int blockerId) {
    return false;
  }

  // 到达一个格子
  public void handleTile(GameObject o) {
  }

  /**
   * Deltas indexed by baseState (0 up, 1 right, 2 down, 3 left); state 4 is checked before these
   * are used.
   */
  static final int[] DX = { 0, 1, 0, -1 };
  static final int[] DY = { -1, 0, 1, 0 };
}
