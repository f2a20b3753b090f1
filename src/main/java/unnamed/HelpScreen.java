/*
 * Shows help text in a TextPager: the compact flag picks the first or second UTF string of
 * /help.bin, and handleKey sets closed on key code -7 and passes any other key to the pager.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class HelpScreen {
   Image backImage;
   private boolean compact;
   public boolean closed;
   TextPager textBox;
   int backHeight;
   int backWidth;
   private String titleText;
   private String bodyText;

   public HelpScreen(GameCanvas canvas, boolean compact) {
      this.compact = compact;
      this.closed = false;

      try {
         this.textBox = new TextPager();
         this.backImage = GameCanvas.loadImage("/c.png");
         this.backHeight = this.backImage.getHeight();
         this.backWidth = this.backImage.getWidth();
      } catch (Exception e) {
         // Without /c.png the back area is sized from font metrics: one line plus 2 pixels high,
         // two characters plus 4 wide.
         this.backHeight = GameCanvas.lineHeight + 2;
         this.backWidth = (GameCanvas.charWidth << 1) + 4;
      }

      try {
         InputStream input = this.getClass().getResourceAsStream("/help.bin");
         DataInputStream data = new DataInputStream(input);
         this.titleText = data.readUTF();
         this.bodyText = data.readUTF();
         data.close();
      } catch (Exception e) {
         ;
      }

      if(this.compact) {
         // The text area's height leaves backHeight pixels free below it.
         this.textBox.setText(this.titleText, 2, 2, 238, 316 - this.backHeight, 16777215, 6);
      } else {
         this.textBox.setText(this.bodyText, 2, 2, 238, 316 - this.backHeight, 16777215, 6);
      }
   }

   public final void handleKey(int keyCode) {
      if(keyCode == -7) {
         this.closed = true;
      } else {
         this.textBox.handleKey(keyCode);
      }
   }
}
