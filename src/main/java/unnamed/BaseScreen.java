/*
 * Abstract base for the screens a GameCanvas shows: subclasses must implement paint, start and
 * stop, and may override the input, update and visibility hooks, which do nothing by default. The
 * static text helpers measure and draw strings one character at a time, so drawn text and measured
 * width always agree.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Screen class. Handles a specific screen: entering, exiting, any user data.
 *
 */
public abstract class BaseScreen
{
    protected byte pageId = -1;

    public GameCanvas display;

    /**
     * Both space characters count as a fixed 8 px, characters above 255 use GameCanvas.charWidth,
     * and the rest use the font; "a b" measures font('a') + 8 + font('b').
     */
    public static final int charWidth(char ch)
    {
        switch (ch)
        {
            case 0x020:
            case 0x3000:
                return 8;

            default:
                return (ch > 255)?GameCanvas.charWidth:GameCanvas.font.charWidth(ch);
        }
    }

    public static final int stringWidth(String text)
    {
        int textWidth=0;
        for(int i=0;i<text.length();i++)
        {
            textWidth+=charWidth(text.charAt(i));
        }
        return textWidth;
    }

    /**
     * The anchor argument is ignored and glyphs are always drawn top-left. Spaces draw nothing,
     * because the caller's width advance leaves the gap.
     */
    public static final void drawChar(Graphics g, char ch, int x, int y, int anchor)
    {
        switch (ch)
        {

            // characters which are not displayed
            case 0x020:
            case 0x3000:
                break;

            default:
                g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Moves x forward by charWidth after each character, so the painted width equals
     * stringWidth(s).
     */
    public static final void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        int printWidth=0;
        for (int i = 0; i < s.length(); ++i)
        {
            char cur = s.charAt(i);

            drawChar(g, cur, x + printWidth, y, Graphics.TOP | Graphics.LEFT);
            printWidth+=charWidth(cur);
        }
    }

    public final int gameAction(int keyCode)
    {
        // display must be assigned before any key is translated.
        return display.getGameAction(keyCode);
    }

    public abstract void paint(Graphics g);
    public abstract void start();
    public abstract void stop();

    public void pointerPressed(int x, int y) {}
    public void pointerReleased(int x, int y) {}
    public void update() {}
    public void keyPressed(int key) {}
    public void keyReleased(int key) {}
    public void showNotify() {}
    public void hideNotify() {}

    public boolean paintOverlay(Graphics g)
    {
        return false;
    }
}
