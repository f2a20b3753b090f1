/*
 * Loads the game's settings and tables on a background thread into static fields. /set.prm is read
 * value by value into Draw in a fixed order, so every read, including the skipped ones, must match
 * the file's layout. A failure there is logged, and the settings not yet read keep their defaults.
 * The property and item tables then go to DataTables, the optional /news list goes to
 * StoryScene.sceneList, and finishLoad(false) ends the load. Draw.stream is the shared cursor:
 * openResource sets it, and it is nulled after each file.
 */
package unnamed;

import java.util.Vector;

/**
 * 资源加载线程：后台加载配置数据。
 *
 * <p>两阶段加载：
 *   阶段1 — 读取 /set.prm
 *   阶段2 — 读取 /property.bin（属性表）和 /item.bin（物品表），然后 /news
 */
final class ResourceLoader extends Thread {

  public final void run() {
    try {
      Draw.openResource("/set.prm");

      // 规则缓冲表：2 列 × 3 行
      for (int col = 0; col < 2; col++) {
        for (int row = 1; row < 4; row++) {
          Draw.levelGrowth[row][col] = Draw.stream.readUnsignedByte();
        }
      }
      Draw.lang       = Draw.stream.readUnsignedByte();
      Draw.stream.readUnsignedByte(); // skip
      Draw.levelCap   = Draw.stream.readUnsignedByte();
      // Five strings are always read, so the stream stays aligned when names has fewer slots.
      for (int i = 0; i < 5; i++) {
        if (i < Draw.names.length) {
          Draw.names[i] = Draw.stream.readUTF();
        } else {
          Draw.stream.readUTF();
        }
      }
      Draw.stream.readUTF(); // skip
      Draw.seeds[0]   = Draw.stream.readInt();
      Draw.seeds[1]   = Draw.stream.readInt();
      Draw.seeds[2]   = Draw.stream.readInt();
      Draw.gold       = Draw.stream.readInt();
      Draw.score      = Draw.stream.readInt();
      Draw.lives      = Draw.stream.readInt();
      // 三个 UTF（读取丢弃）
      Draw.stream.readUTF();
      Draw.stream.readUTF();
      Draw.stream.readUTF();
      Draw.rows    = Draw.stream.readUnsignedByte();
      Draw.cols    = Draw.stream.readUnsignedByte();
      Draw.stream.readUnsignedByte(); // skip
      Draw.startX  = Draw.stream.readShort();
      Draw.startY  = Draw.stream.readShort();
      Draw.endX    = Draw.stream.readShort();
      Draw.endY    = Draw.stream.readShort();
      Draw.limit   = Draw.stream.readShort();
      Draw.flags   = Draw.stream.readUnsignedByte();
      Draw.baseOffset = (byte)Draw.stream.readUnsignedByte();
      Draw.stream.readUnsignedByte(); // skip
      Draw.mapOffset  = (byte)Draw.stream.readUnsignedByte();
      Draw.tileBase   = (byte)Draw.stream.readUnsignedByte();
      Draw.tileStep   = (byte)Draw.stream.readUnsignedByte();

      for (int i = 0; i < Draw.palette.length; i++) {
        Draw.palette[i] = Draw.stream.readInt();
      }
      Draw.seed = Draw.stream.readInt();

      for (int i = 0; i < Draw.flagBytes.length; i++) {
        Draw.flagBytes[i] = Draw.stream.readUnsignedByte();
      }
      Draw.titleColor = Draw.stream.readInt();
      Draw.messageColor = Draw.stream.readInt();
      Draw.highlightColor = Draw.stream.readInt();
      Draw.stream.readUnsignedByte(); // skip

      // Each record is four bytes (type, signed id, x, y) and is stored as {x, id, type, y}; the
      // old list is emptied first.
      int triggerCount = Draw.stream.readUnsignedByte();
      Draw.levelRewards.removeAllElements();
      for (int i = 0; i < triggerCount; i++) {
        int actionType = Draw.stream.readUnsignedByte();
        byte id = Draw.stream.readByte();
        int offsetX = Draw.stream.readUnsignedByte();
        int offsetY = Draw.stream.readUnsignedByte();
        int[] trigger = new int[4];
        trigger[0] = offsetX;
        trigger[1] = id;
        trigger[2] = actionType;
        trigger[3] = offsetY;
        Draw.levelRewards.addElement(trigger);
      }

      // A count of 0 leaves an empty array.
      int songCount = Draw.stream.readUnsignedByte();
      Draw.songNames = new String[songCount];
      for (int i = 0; i < Draw.songNames.length; i++) {
        Draw.songNames[i] = Draw.stream.readUTF();
      }
      Draw.tileCount  = Draw.stream.readUnsignedByte();
      Draw.fastFlag   = Draw.stream.readBoolean();
      // 仅当读到正值时覆盖默认值
      short v;
      Draw.margins[0] = (v = Draw.stream.readShort())             > 0 ? (int)v : Draw.margins[0];
      Draw.margins[2]  = (v = Draw.stream.readShort())             > 0 ? (int)v : Draw.margins[2];
      Draw.margins[1]  = (v = Draw.stream.readShort()) > 0 ? (int)v : Draw.margins[1];
      Draw.margins[3]  = (v = Draw.stream.readShort()) > 0 ? (int)v : Draw.margins[3];
      Draw.stream.readShort(); // skip
      Draw.stream.readShort(); // skip
      Draw.musicFlag  = Draw.stream.readUnsignedByte() > 0;
      Draw.stream.readUnsignedByte(); // skip
      Draw.stream.readUnsignedByte(); // skip
      Draw.vibrate    = Draw.stream.readUnsignedByte() > 0;
      Draw.stream.readInt(); // skip
      Draw.debug      = Draw.stream.readUnsignedByte() > 0;

      for (int i = 0; i < 4; i++) {
        Draw.slotDelays[i] = Draw.stream.readShort();
      }
      for (int i = 0; i < 2; i++) {
        Draw.iconAlign[i] = Draw.stream.readShort();
      }
      for (int i = 0; i < 10; i++) {
        Draw.textColors[i] = Draw.stream.readInt();
      }
      for (int i = 0; i < 3; i++) {
        String label = Draw.stream.readUTF();
        // Labels shorter than two characters keep the existing text.
        if (label != null && label.length() > 1) {
          Draw.labels[i] = label;
        }
      }
      Draw.stream.readShort(); // skip
      Draw.lastStage  = Draw.stream.readUnsignedByte();
      PlayerOffsets.offsetA = Draw.stream.readUnsignedByte();
      PlayerOffsets.offsetB = Draw.stream.readByte();
      PlayerOffsets.offsetC = Draw.stream.readByte();
      // One byte per padding element is consumed and discarded.
      for (int i = 0; i < Draw.padding.length; i++) {
        Draw.stream.readByte();
      }

      Draw.stream.readShort(); // skip
      Draw.stream.readShort(); // skip
      Draw.stream.readShort(); // skip
    } catch (Exception e) {
      Draw.logError("SManager err:" + e);
    }

    // 加载属性表和物品表
    Draw.openResource("/property.bin");
    DataTables.loadProperties(Draw.stream);
    Draw.stream = null;
    System.gc();

    Draw.openResource("/item.bin");
    DataTables.loadItems(Draw.stream);
    Draw.stream = null;
    System.gc();

    // 加载 /news（可选，不存在或读取失败时 sceneList 置为 null）
    try {
      Draw.openResource("/news");
      if (Draw.stream != null) {
        // Signed count of entries, each made of three strings, so sceneList holds 3 × count items;
        // a negative count gives an empty list.
        int count = Draw.stream.readByte();
        StoryScene.sceneList = new Vector();
        for (int i = 0; i < count; i++) {
          StoryScene.sceneList.addElement(Draw.stream.readUTF());
          StoryScene.sceneList.addElement(Draw.stream.readUTF());
          StoryScene.sceneList.addElement(Draw.stream.readUTF());
        }
      } else {
        StoryScene.sceneList = null;
      }
    } catch (Exception e) {
      StoryScene.sceneList = null;
    }

    Draw.stream = null;
    // The stream is released and the load finished before the restart flag is cleared last.
    Draw.finishLoad(false);
    StoryScene.restartRequested = false;
  }
}
