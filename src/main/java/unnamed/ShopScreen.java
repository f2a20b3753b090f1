/*
 * Runs a buy or sell shop over a TreeMenu, chosen by the static buyMode flag. Level 1 lists
 * shopItems, drawn by paintItem with a price or sellable count, and level 2 is a two-entry list
 * where choosing the first entry completes the trade. start must run before paint or update, since
 * it builds the menu and icon that stop releases.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends BaseScreen implements Listener {
   public static boolean buyMode = true;
   private Icon cursorIcon;
   private Vector itemsList = null;
   public Vector shopItems = new Vector();
   private TreeMenu menu = null;
   private static final short[] indexes = new short[]{0, 1, 2, 3, 4, 5, 6, 7};

   public final boolean paintItem(Graphics g, Object item, int x, int y) {
      g.setClip(0, 0, 240, 320);
      // Both offsets centre an 11-pixel number and a 12-pixel icon in a row of rowHeight - 2
      // pixels; with rowHeight 20 each is 3.
      int numberOffset = Math.abs(ExpTable.rowHeight - 2 - 11) / 2;
      int iconOffset = Math.abs(ExpTable.rowHeight - 2 - 12) / 2;
      if(this.menu.currentLevel == 1) {
         ItemInfo info = (ItemInfo)item;
         int[] box = Draw.drawItemIcon(g, x, y, info);
         int margin = buyMode?40:21;
         // The title is centred in what remains of a 180-pixel row after the margin (40 when
         // buying, 21 when selling) and the scroll bar, widened by the icon box's third value.
         BaseScreen.drawString(g, info.title, x + (180 - (margin + this.menu.scrollBarWidth() - box[2]) - BaseScreen.stringWidth(info.title)) / 2, y, 0);
         int amount;
         int padding;
         if(buyMode) {
            amount = info.price;
            padding = 12;
            this.cursorIcon.drawFrame(g, 0, x + (180 - this.menu.scrollBarWidth() - this.cursorIcon.getWidth() - 1), y + iconOffset);
         } else {
            // Selling shows how many copies are owned but not equipped, clamped below at 0.
            amount = info.count - info.equippedCount;
            padding = 0;
         }

         if(amount < 0) {
            amount = 0;
         }

         Draw.drawNumber(g, "system_11", x + (180 - this.menu.scrollBarWidth() - padding), y + numberOffset, amount, !buyMode, false);
         return true;
      } else {
         return false;
      }
   }

   private void fillSellList() {
      // Items whose every copy is equipped are dropped; i-- keeps the index on the element that
      // shifts into the removed slot, so two such items in a row are both removed.
      DataTables.fillList(indexes, this.shopItems, 2);

      for(int i = 0; i < this.shopItems.size(); ++i) {
         ItemInfo info;
         if((info = (ItemInfo)this.shopItems.elementAt(i)).count == info.equippedCount) {
            this.shopItems.removeElementAt(i--);
         }
      }

   }

   public final void paint(Graphics g) {
      super.display.level.paint(g);
      if(!super.display.session.messageBox.isHidden()) {
         ;
      } else {
         if(this.menu.currentLevel != 2) {
            this.menu.drawMenu(this, g, 7, 180);
         } else {
            this.menu.drawMenu(this, g, 2, -1);
         }

         // Money is drawn in a frame at the top right whenever no message box is showing.
         Draw.drawFrame(g, 141, 5, 96, 18, Draw.frameColor);
         Draw.drawNumber(g, "system_11", 221, 9, super.display.session.money, false, false);
         if(this.cursorIcon != null) {
            this.cursorIcon.drawFrame(g, 0, 223, 7);
         }

      }
   }

   public final void start() {
      try {
         this.itemsList = new Vector();
         // Level 0 has no list, level 1 shows shopItems and level 2 the two labels filled in
         // below.
         this.menu = new TreeMenu(new Vector[]{null, this.shopItems, this.itemsList});
         this.menu.wrap = true;
         this.cursorIcon = new Icon("/system/12.png", 12, 12);
         Draw.fillList(this.itemsList, new String[]{Draw.labels[14], Draw.labels[15]}, (Vector)null, (Vector)null);
         this.menu.resetToRoot();
         // In sell mode shopItems is rebuilt from owned items; in buy mode it is left as it was.
         if(!buyMode) {
            this.fillSellList();
         }
      } catch (Exception e) {
         Draw.logError(new StringBuffer().append("S_Shop err:").append(e).toString());
      }

   }

   public final void stop() {
      this.itemsList = null;
      this.menu = null;
      this.cursorIcon = null;
   }

   public final void update() {
      if(!super.display.session.messageBox.isHidden()) {
         ;
      } else {
         int action = this.menu.handleInput();
         // Action 3 at level 1 leaves the shop through session state 4.
         if(this.menu.currentLevel == 1 && action == 3) {
            super.display.session.setState(4);
         } else if(this.menu.currentLevel == 2 && action == 2) {
            if(((ItemList)this.menu).selected == 0) {
               TreeMenu current = this.menu;
               ItemInfo info = (ItemInfo)current.nodeStack.elementAt(current.nodeStack.size() - 1);
               if(buyMode) {
                  // A buy needs money of at least the price, and an item with a buy trigger queues
                  // its command and charges nothing. Money is taken only when DataTables.addItem
                  // returns false; true shows labels[16] instead.
                  if(super.display.session.money >= info.price) {
                     if(this.applyTrigger(info, true)) {
                        this.menu.pendingMoves = 1;
                        return;
                     }

                     if(!DataTables.addItem(info.itemId, 1)) {
                        super.display.session.money -= info.price;
                     } else {
                        super.display.session.say(-1, Draw.labels[16], null, true);
                     }
                  } else {
                     super.display.session.say(-1, Draw.labels[17], null, true);
                  }
               } else {
                  if(this.applyTrigger(info, false)) {
                     this.menu.pendingMoves = 1;
                     return;
                  }

                  // Selling pays half the price rounded down, e.g. 25 for a price of 51, removes
                  // one copy and rebuilds the list.
                  super.display.session.money += info.price / 2;
                  DataTables.addItem(info.itemId, -1);
                  this.fillSellList();
               }
            }

            this.menu.pendingMoves = 1;
         }
      }
   }

   public final boolean paintOverlay(Graphics g) {
      return true;
   }

   public final boolean paintList(Graphics g) {
      return false;
   }

   /**
    * Reads iconIds as pairs of code and argument: code 65 when buying or 66 when selling queues a
    * trigger command with the argument, and the first match wins.
    */
   private boolean applyTrigger(ItemInfo info, boolean buying) {
      if(info.iconIds != null) {
         for(int i = 0; i < info.iconIds.length; i += 2) {
            if(info.iconIds[i] == 65 && buying || info.iconIds[i] == 66 && !buying) {
               super.display.session.queueCommands(new String[]{"trigger", new StringBuffer().append("").append(info.iconIds[i + 1]).toString()}, true);
               return true;
            }
         }
      }

      return false;
   }
}
