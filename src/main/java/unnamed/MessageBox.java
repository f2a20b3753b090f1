package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Unified system for displaying text on the UI.
 *
 */

public final class MessageBox
{

    public StoryScene owner;

    // basic flags
    boolean visible;

    public boolean ready;

    boolean showCursor;

    public boolean inlineMode;
    public boolean enabled;

    public int boxX;
    public int boxY;
    String title;
    String text;
    String choicesText;
    int choiceCount;
    int selectedChoice;
    int maxLines;
    int textStart;
    int textLength;
    boolean hasBackground;
    boolean pagingDone;
    int lineHeight;
    int linesShown;
    int maxWidth;
    int boxWidth;
    int boxHeight;
    private Image cursorImage;

    // icon related
    String iconName = null;

    int iconExtraWidth = 0; // extra indentation of the text when the icon is indented.

    // icon position, set according to Draw.iconAlign:
    // -1 = left side above the box
    // -2 = at the text padding, centred vertically in the box (indents the text)
    // -3 = left edge above the box
    int[] iconPos = { 0, 0};

    byte pageLimit; // maximum lines before we force to paging the text.
    byte columnCount; // more than one column enables indentation.

    // indentation: negative values shift the first line, positive values shift wrapped lines.
    int indent = 0;

    public int customX;
    public int customY;
    public int customRows;
    public int customRight; // right edge for text in inline mode.
    public int highlightWidth;
    public int highlightHeight;

    public int anchorX; // left edge of the choice list.
    public int anchorY; // top edge of the choice list.

    // choice lines
    public StringBuffer[] lines = null;
    int paintCount = 0;

    // 居中提示框自动关闭的帧数与已过的帧数
    int duration;
    int tick;
    // 显示以来的帧数
    int frameCount;
    // 最长选项的字数
    int maxChoiceLength;

    /**
     * Constructor.
     */
    public MessageBox(StoryScene owner)
    {
        // Exceptions are swallowed. The image load comes last, so a failed load leaves only
        // cursorImage null, with every other field already set.
        try
        {
        this.owner = owner;
        inlineMode = false;
        enabled = false;
        columnCount = 1;
        customX = customY = customRows = -1;
        customRight = -1;
        highlightWidth = highlightHeight = 0;
        anchorX = anchorY = 0;
        pageLimit = 0;
        maxWidth = Draw.maxTextWidth;
        lines = null;
        ready = false;
        if (cursorImage == null)
        {
            // load the choice cursor image.
            cursorImage = Image.createImage("/system/9.png");
        }
        }
        catch (Exception e)
        {
        }
    }

    public final boolean isHidden()
    {
        if (!visible)
        {
            return true;
        }
        return false;
    }

    public final void paint(Graphics g)
    {
        // Any exception, such as a missing icon or a backslash as the last character, silently
        // ends drawing for this frame.
        try
        {
        // if it's invisible.
        if (!visible)
        {
            return;
        }

        char ch;
        g.setClip(0, 0, 240, 320);

        // print background, unless it's in inline mode.
        if ((showCursor)&&(!inlineMode))
        {
            if (hasBackground)
            {
                Draw.drawPanel(g, boxX, boxY, boxWidth, boxHeight, Draw.palette);
            }
        }

        g.setColor(Draw.messageColor);

        // number of line breaks made in this paint.
        int lineCount = 0;

        // if we're using indent, the first line is shifted by the indent spacing.
        int textX = 0;

        if ((columnCount > 1)&&(indent < 0))
        {
            // With several columns, a negative indent moves only the first line. boxWidth 200 and
            // indent -40 give boxX + 80.
            textX = boxX + ((boxWidth + indent) / 2);
        }
        else if ((!hasBackground)&&(!inlineMode))
        {
            // use the configured text padding.
            textX = boxX + Draw.margins[0];
        }
        else
        {
            textX = boxX + (8);
        }

        int textY = 0;
        if ((!hasBackground)&&(!inlineMode))
        {
            textY = boxY + Draw.margins[2];
        }
        else
        {
            textY = boxY + (8);
        }

        if (iconName != null)
        {
            Icon i = DataTables.getIcon(iconName);
            g.setClip(0, 0, 240, 320);
            if (i != null)
            {
                if (Draw.iconAlign[0] == -1)
                {
                    // left side.
                    iconPos[0] = 3;
                }
                if (Draw.iconAlign[1] == -1)
                {
                    // above the box.
                    iconPos[1] = boxY - i.getHeight();
                }
                if (Draw.iconAlign[0] == -2)
                {
                    // place the icon at the text padding and indent the text after it.
                    iconPos[0] = Draw.margins[0];
                    // The icon width plus 1px also indents every wrapped line in the padded
                    // layout.
                    iconExtraWidth = i.getWidth() + 1;
                    textX += iconExtraWidth;
                }
                if (Draw.iconAlign[1] == -2)
                {
                    // middle, use the boxY and boxHeight to calc icon's Yposition, centered vertically.
                    iconPos[1] = boxY + ((boxHeight - i.getHeight()) / 2);
                }
                if (Draw.iconAlign[0] == -3)
                {
                    // left edge.
                    iconPos[0] = 0;
                }
                if (Draw.iconAlign[1] == -3)
                {
                    // above the box.
                    iconPos[1] = boxY - i.getHeight();
                }
                i.draw(g, iconPos[0], iconPos[1]);
            }
        }

        // paint title. should only draw the title on the very first display.
        if ((textStart == 0)&&(title != null)&&(title.length() > 0))
        {
            g.setColor(Draw.titleColor);
            BaseScreen.drawString(g, title, textX, textY, Graphics.TOP | Graphics.LEFT);
            // The title is followed by a full-width colon, and the body continues on the same
            // line.
            textX += BaseScreen.stringWidth(title);
            Draw.drawChar(g, '\uff1a', textX, textY);
            textX += BaseScreen.charWidth('\uff1a');
            g.setColor(Draw.messageColor);
        }

        // print using formats and read ahead. check for non-drawn formats which could affect the layout.
        for (int i = 0; i < textLength; ++i)
        {
            // A backslash starts a two-character code. A digit picks a text colour, b the title
            // colour and c the message colour. n forces a line break, d draws an inline icon, and
            // a quote draws a literal quote.
            if ((ch = text.charAt(i)) == 0x5c)
            {
                // formatting operator: the next char is the format code.
                char c = text.charAt(i + 1);
                // Digits map to indexes 0..9, so textColors needs ten entries.
                if ((c >= 0x30)&&(c <= 0x39))
                {
                    // number value, print color value directly.
                    g.setColor(Draw.textColors[c - 0x30]);
                }
                else if (c == 0x62)
                {
                    // change to title color.
                    g.setColor(Draw.titleColor);
                }
                else if (c == 0x63)
                {
                    // change to chat message color.
                    g.setColor(Draw.messageColor);
                }

                // \n and \d (non-drawn formats) affect the x offset of the string, but must not be drawn!
                if ((c == 0x6e)&&(i >= textStart))
                {
                    // push the position past the right edge to force a line break.
                    textX += 240;
                }
                else if ((c == 0x64)&&(i >= textStart))
                {
                    // image size is 12px.
                    Icon er = DataTables.getIcon("system_12");
                    // Centres the 12px icon in the line: a 16px line gives 2. Math.abs shifts the
                    // icon down for lines shorter than 12 as well.
                    int sizeDiffY = Math.abs((GameCanvas.lineHeight - 12) / 2);
                    er.drawFrame(g, 0, textX, textY + sizeDiffY);
                    textX += 13;
                    // Skips the code character, which has already been handled.
                    ++i;
                    continue;
                }

                // check if we're too close to ending index and set length value.
                if (i >= textLength - 1)
                {
                    // A code at the last counted index consumes one more character, so the count
                    // grows to cover it.
                    textLength += 1;
                }
                ++i;
                // Only the quote code falls through to be drawn as text. Every other code is
                // consumed here.
                if (c != 0x22)
                {
                    continue;
                }
                ch = c;
            }

            // skip text that is too early, but not too late.
            if ((i < textStart)||(i > paintCount + textStart))
            {
                // Characters before textStart still apply colour codes but are not drawn.
                // Characters past paintCount + textStart stay hidden, so each paint reveals one
                // more.
                continue;
            }

            int maxRight = 0;
            if (hasBackground)
            {
                // adding 16px for 8px padding on the sides.
                maxRight = boxWidth + boxX + 16;
            }
            else if (inlineMode)
            {
                // A positive customRight takes precedence over Draw.inlineRight. If the result is
                // -1, the box width minus 21 is used.
                maxRight = (customRight > 0)?customRight:Draw.inlineRight;
                if (maxRight == -1)
                {
                    maxRight = boxWidth - 16 - 5;
                }
            }
            else if (!hasBackground)
            {
                maxRight = boxWidth;
            }
            // wrap when the next character could pass the right edge.
            if (GameCanvas.charWidth + textX >= maxRight)
            {
                // The wrap test uses the fixed wide-character width, so no character can overrun
                // the right edge.
                ++lineCount;
                // if we've exceeded the allowed number of lines on screen, do a page-break.
                if ((lineCount >= pageLimit)&&(!hasBackground))
                {
                    // store current position.
                    pagingDone = false;
                    // A page break happens only without a background. With the default pageLimit
                    // of 0, the first wrap already breaks. textLength then ends just past the
                    // breaking character.
                    textLength = i + 1;

                    // leave the loop.
                    break;
                }
                // wrapped lines are shifted by a positive indent.
                if ((columnCount > 1)&&(indent > 0))
                {
                    textX = boxX + ((boxWidth - indent) / 2);
                }
                else if ((!hasBackground)&&(!inlineMode))
                {
                    textX = boxX + Draw.margins[0] + iconExtraWidth;
                }
                else
                {
                    textX = boxX + (8);
                }
                textY += GameCanvas.lineHeight;
            }

            textX += Draw.drawChar(g, ch, textX, textY);
        }
        // The paint counter drives the one-character-per-frame reveal.
        ++paintCount;

        if (pagingDone)
        {
            if (textLength < text.length())
            {
                textLength = text.length();
                return;
            }
            // end paging.
            pagingDone = false;
            return;
        }

        if ((!pagingDone)&&(choicesText != null))
        {
            if ((showCursor)&&(!inlineMode))
            {
                // Forces the panel colour opaque. Starting 15px left of anchorX covers the cursor
                // image and its gap.
                Draw.fillPanel(g, anchorX - 10 - 5, anchorY - 5, highlightWidth, highlightHeight, Draw.palette[1] | 0xff000000);
            }

            // 10 is for the offset of the image + some spacing = 10.
            textX = anchorX + 10;
            textY = anchorY;

            int textColor = 0xffffff;
            // white.
            g.setColor(textColor);

            for (int i = 0; i < choiceCount; ++i, textY += GameCanvas.lineHeight)
            {
                // lines must hold at least choiceCount entries.
                g.drawString(lines[i].toString(), textX, textY, Graphics.TOP | Graphics.LEFT);
            }

            // print the image beside the selected choice.
            g.drawImage(cursorImage, anchorX - 10, anchorY + selectedChoice * GameCanvas.lineHeight, Graphics.TOP | Graphics.LEFT);

            g.setClip(0, 0, 240, 320);
        }
        }
        catch (Exception e)
        {
        }
    }
}
