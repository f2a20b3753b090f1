package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Scrolling list of String, ItemInfo or Actor items, with a selection, key repeat and an optional
 * opening animation.
 */
public class ItemList
{
    protected int firstVisible; // index of the first item shown at the top of the list.
    protected int lastVisible; // index of the last visible item.
    public int selected; // currently selected index.
    protected int span; // number of items shown at once, minus one.
    private int left; // left page boundary.
    private int top; // top page boundary.
    private int width; // page width.
    private int frameCount; // number of frames painted.
    private int contentWidth; // widest item text plus padding.
    private Vector items;
    private int screenWidth;
    private int screenHeight;
    public boolean forceHighlight;
    boolean showIcons;
    boolean wrap; // if true, wrap around list.
    boolean hasHeader; // reserves the first row of the list for the header text.
    boolean animate; // should the draw box be animated while opening.
    String headerText = "";
    private int upRepeat; // try not to move too fast.
    private int downRepeat; // try not to move too fast.
    private boolean animating; // if true, are we currently animating the panel?
    private int scrollOffset; // visible height of the list box; grows while the opening animation runs.

    private int[] iconBounds; // bounds returned when drawing an item icon; index 2 is the icon width.

    /**
     * Constructor.
     */
    public ItemList()
    {
        scrollOffset = 0;
        iconBounds = new int[]{0, 0, 0};

        reset();
    }

    /**
     * Reset/initialize data.
     */
    public final void reset()
    {
        scrollOffset = 0;

        firstVisible = 0;
        lastVisible = 0;
        selected = 0;
        // A span of -1 never matches the row count computed in paint(), so the first paint always
        // sizes the window and resets firstVisible and lastVisible.
        span = -1;
        downRepeat = upRepeat = 0;
        left = top = 0;
        contentWidth = frameCount = 0;
        forceHighlight = false;
        showIcons = true;
        wrap = hasHeader = false;
        screenWidth = 240;
        screenHeight = 320;
    }

    /**
     * Set the list items.
     * @param items Vector of items.
     */
    public final void setItems(Vector items)
    {
        // reset
        reset();

        // make sure we clean up old objects!
        if (this.items != null)
        {
            this.items = null;
        }

        // set items
        this.items = items;
        Object item;
        // items must not be null, because size() is called here. lastVisible holds the item count
        // until the first paint sets span.
        lastVisible = items.size();
        int tempWidth = 0;
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < this.items.size(); ++i)
        {
            // get item
            item = this.items.elementAt(i);
            sb.delete(0, sb.length());

            // calculate width
            if (item instanceof String)
            {
                // assume a string is just text, no icon.
                sb.append((String)item);
                // Any non-String item that is not an ItemInfo is cast to Actor, so other types
                // throw ClassCastException here.
                tempWidth = BaseScreen.stringWidth(sb.toString());
            }
            else
            {
                if (item instanceof ItemInfo)
                {
                    sb.append(((ItemInfo)item).title);
                }
                else
                {
                    sb.append(((Actor)item).name);
                }
                int iconBase = 14; // assume 14px wide icon and 1px padding.
                // Example: 40px of text gives 40 + 14 + 1 = 55. The 12px padding below then makes
                // it 67.
                tempWidth = BaseScreen.stringWidth(sb.toString()) + iconBase + 1;
            }

            // store max width
            if (contentWidth < tempWidth)
            {
                contentWidth = tempWidth;
            }
        }

        // add 6px padding on each side
        contentWidth += 12;

        // make sure it wasn't bigger than the screen, leaving 2px on each side.
        if (contentWidth > 236)
        {
            // Keeps a 2px margin on each side of the 240px screen, so a computed 250 becomes 236.
            contentWidth = 236;
        }

        if (this.items != null && lastVisible > 0)
        {
            item = this.items.elementAt(0);
        }

        clampScroll();
    }

    /**
     * Keep the selected item inside the visible range.
     */
    public final void clampScroll()
    {
        // Slides the window of span + 1 rows so it contains selected. Example: span 4, window
        // 0..4, selected 7 gives lastVisible 7 and firstVisible 3.
        if (selected < firstVisible)
        {
            firstVisible = selected;
            lastVisible = firstVisible + span;
        }
        if (selected > lastVisible)
        {
            lastVisible = selected;
            firstVisible = lastVisible - span;
        }
        items.size();
    }

    /**
     * Input handling for selecting a list item.
     * @return integer indicating the input state: 0 - no operation. 1 - move selection. 2 - confirm. 3 - cancel.
     */
    public int handleInput()
    {
        // if we are still animating, don't process any input.
        if (animating)
        {
            return 0;
        }

        // keys 4 and 5 confirm, 6 cancels.
        if ((InputState.isPressed(4, false))||(InputState.isPressed(5, false)))
        {
            // Confirm needs at least one item. On an empty list the key falls through to the
            // cancel and move checks.
            if (items.size() > 0)
            {
                InputState.reset();
                return 2;
            }
        }
        if (InputState.isPressed(6, false))
        {
            InputState.reset();
            return 3;
        }

        // move the selection with key repeat.
        if (InputState.isPressed(0, true))
        {
            // The counter cycles 1,2,3,4,0, so a held key moves on its first frame and then every
            // fifth frame. Releasing the key resets it, so the next press moves at once.
            ++upRepeat;
            upRepeat %= 5;
            if (upRepeat == 1)
            {
                moveSelection(-1);
                return 1;
            }
        }
        else
        {
            upRepeat = 0;
        }
        if (InputState.isPressed(2, true))
        {
            ++downRepeat;
            downRepeat %= 5;
            if (downRepeat == 1)
            {
                moveSelection(1);
                // Up is checked first and returns early, so up and down held together only move up
                // on that frame.
                return 1;
            }
        }
        else
        {
            downRepeat = 0;
        }

        return 0;
    }

    /**
     * Move the selection pointer up or down, wrapping around between 0 and items.size().
     *
     * @param direction The difference that is added to the selected value: -1 = up, 1 = down.
     */
    public final void moveSelection(int direction)
    {
        if (items == null)
        {
            return;
        }
        // scroll the listbox around.
        int size = items.size();
        if (size == 0)
        {
            return;
        }
        // Adding size before the modulo keeps the result non-negative: selected 0, direction -1,
        // size 5 gives 4. This wraps whatever the wrap flag says.
        selected = (selected + direction + size) % size;

        items.elementAt(selected);
        clampScroll();
    }

    /**
     * Prints an item with the icon in the list. Used by paint().
     * @param g Graphics context.
     * @param item Either an Actor or an ItemInfo object, or null for plain text.
     * @param t Item name/description. Overrides name on ItemInfo.
     * @param x Left offset for the text.
     * @param y Top offset for the text.
     * @param listWidth Width of the list. Used for alignment. -1 uses the list width.
     */
    private void drawItemText(Graphics g, Object item, String t, int x, int y, int listWidth)
    {
        // override clip
        g.setClip(0, 0, 240, 320);

        // reset icon bounds
        iconBounds[0] = iconBounds[1] = iconBounds[2] = 0;

        // use the list width by default.
        if (listWidth == -1)
        {
            listWidth = width;
        }

        // draw icon and get its bounds
        if ((showIcons)&&(item instanceof ItemInfo))
        {
            iconBounds = Draw.drawItemIcon(g, x, y, (ItemInfo)item);
        }

        // print name
        g.setColor(Draw.textColor);
        // Centres the text in the width right of the icon, less the scroll bar. Example: listWidth
        // 180, icon 14, bar 10, text 60 gives x + 14 + 48. With no icon the bounds stay zero, so
        // there is no offset.
        BaseScreen.drawString(g, t, x + iconBounds[2] + (listWidth - iconBounds[2] - scrollBarWidth() - BaseScreen.stringWidth(t)) / 2, y, 0);
    }

    /**
     * Returns right padding required if the scroll bar should be shown.
     */
    public final int scrollBarWidth()
    {
        // The bar takes 10px only when there are more items than the span + 1 visible rows.
        return (items.size() <= span + 1)?0:10;
    }

    /**
     * Draw the menu.
     * @param listener The object to use as rendering hooks.
     * @param g Graphics context to draw with.
     * @param numItems Number of items to draw per page. 0 or less uses all items.
     * @param left Left offset for the whole list item. -1 centers it horizontally.
     * @param top Top offset for the whole list item. -1 centers it vertically.
     * @param width Visible width of the list.
     * @param height Visible height of the list. -1 uses the height of numItems rows.
     */
    public final void paint(Listener listener, Graphics g, int numItems, int left, int top, int width, int height)
    {
        ++frameCount;

        // make sure we have at least the calculated content width.
        this.width = (width < contentWidth)?contentWidth:width;

        // set up boxes
        g.setClip(0, 0, 240, 320);

        // override numItems if it's wrapping.
        if (wrap)
        {
            // check values.

            numItems = (numItems >= items.size())?0:numItems;

            // make sure the width is at least 180 when wrapping.
            this.width = (this.width < 180)?180:this.width;

        }

        // use item count instead of span value
        if (numItems <= 0)
        {
            // A count of 0 or less shows every item. One extra row is added for the header.
            numItems = items.size();
            if (hasHeader)
            {
                ++numItems;
            }
        }

        // set up the list height.
        int fullHeight;
        if (height != -1)
        {
            // A fixed height disables the opening animation. If the requested rows don't fit, the
            // row count becomes height / rowHeight: 100px of 20px rows gives 5.
            scrollOffset = height;
            fullHeight = height;
            animating = false;

            if ((numItems != -1)&&(scrollOffset < numItems * ExpTable.rowHeight))
            {
                numItems = -1;
            }

            if (numItems == -1)
            {
                numItems = (scrollOffset / ExpTable.rowHeight);
            }
        }
        else
        {
            // Without a height, the box is sized from the rows. With animate set it opens from the
            // current scrollOffset, otherwise it opens fully at once.
            fullHeight = numItems * ExpTable.rowHeight;
            if (animate)
            {
                animating = true;
            }
            else
            {
                scrollOffset = fullHeight;
            }
        }

        // Grows the box 10px per paint up to the full height. While animating, handleInput returns
        // 0 and no items are drawn. Once full, this branch clears animating again in the same
        // paint, even though the flag is set again above each frame.
        if ((animating)&&(animate))
        {
            if (scrollOffset < numItems * ExpTable.rowHeight)
            {
                scrollOffset += 10;
                if (scrollOffset > numItems * ExpTable.rowHeight)
                {
                    scrollOffset = numItems * ExpTable.rowHeight;
                }
            }
            else
            {
                scrollOffset = numItems * ExpTable.rowHeight;
                animating = false;
            }
        }

        // span is recomputed only when the row count changes, and the header row is excluded. The
        // window jumps back to the top, then clampScroll brings the selection into view.
        if (span != numItems - 1 - ((hasHeader)?1:0))
        {
            span = numItems - 1;
            span -= (hasHeader)?1:0;
            firstVisible = 0;
            lastVisible = span;

            // make sure it's in a valid range:
            clampScroll();
        }

        // calculate the dimensions of the entire list box to put a background on it.
        this.left = left;
        if (left == -1)
        {
            // Centres the list: a 240px screen and a 180px list give left 30.
            this.left = (screenWidth - this.width) / 2;
        }
        this.top = top;
        if (top == -1)
        {
            this.top = (screenHeight - 8 - fullHeight) / 2;
        }

        // allow listener to draw it's own list first.
        // if it returns false, keep the standard list style.
        if (!listener.paintList(g))
        {
            // The panel reaches 4px past the list on every side, so it is 8px wider and taller
            // than the rows.
            Draw.drawPanel(g, this.left - 4, this.top - 4, this.width + 8, scrollOffset + 8, Draw.palette);

            if (!animating)
            {
                int x = this.left;
                int y = this.top;
                int boxWidth = this.width;
                int boxHeight = scrollOffset;
                // paint the scroll arrows and bar.
                {
                    int boxI = 4;
                    int boxIRight = 1;
                    int scrollBarThickness = -1;

                    int scrollBarWidth = scrollBarWidth();
                    boxWidth = (boxWidth == -1)?(this.width):boxWidth;
                    boxHeight = (boxHeight == -1)?((span + 1) * ExpTable.rowHeight):boxHeight;
                    if (hasHeader)
                    {
                        // The header row is left out of the scroll area, so the arrows and bar
                        // start below it.
                        boxHeight -= ExpTable.rowHeight;
                        y += ExpTable.rowHeight;
                    }

                    // if the number of items is greater than the number that is shown at any time, print arrows.
                    if (items.size() > span + 1)
                    {
                        g.setColor(Draw.arrowColor);
                        Arrows.drawArrow(g, x + boxWidth - 4, y + boxI / 2, 8, 8, 1); // up arrow
                        Arrows.drawArrow(g, x + boxWidth - 4, y + boxHeight - boxIRight, 8, 8, 2); // down arrow

                        // draw the scroll bar
                        int scrollBarX = x + boxWidth - scrollBarWidth + 2;
                        int scrollBarY = y + 8 + 1;
                        int scrollBarHeight = boxHeight - 16;
                        int barWidth = (scrollBarThickness == -1)?(scrollBarWidth - 1):scrollBarThickness;

                        // calculate scrollbar fill size.
                        int scrollBarFillHeight = 0;
                        int scrollBarSpacer = 0;
                        // size of items determines size of scroll bar fill height
                        scrollBarFillHeight = scrollBarHeight / ((items.size() > 0)?items.size():1);
                        // if items size is 0, use 1 instead.

                        scrollBarSpacer = scrollBarHeight % ((items.size() > 0)?items.size():1);
                        scrollBarSpacer += scrollBarFillHeight;

                        // draw bar
                        g.setColor(Draw.scrollBarColor);
                        g.fillRect(scrollBarX, scrollBarY, barWidth, scrollBarHeight);

                        // draw fill
                        g.setColor(Draw.scrollThumbColor);
                        g.fillRect(scrollBarX, scrollBarY + scrollBarFillHeight * selected, barWidth, scrollBarSpacer);
                    }
                }

                Vector items = this.items;
                int listLeft = this.left;
                int listTop = this.top;
                int listWidth = this.width;
                g.setClip(0, 0, 240, 320);

                Object item;
                String text = null;
                String description;

                if (listWidth == -1)
                {
                    listWidth = this.width;
                }

                // if there's no items in the list, print a message
                if (items.size() == 0)
                {
                    g.setColor(Draw.textColor);
                    // An empty list shows labels[18], centred in the current box height.
                    BaseScreen.drawString(g, Draw.labels[18], listLeft + (listWidth - BaseScreen.stringWidth(Draw.labels[18])) / 2, listTop + (this.scrollOffset - ExpTable.rowHeight) / 2, 0);
                }
                else
                {
                    // Offset that centres one text line vertically inside a row.
                    int centrePadding = (ExpTable.rowHeight - GameCanvas.lineHeight) / 2;

                    // print the header text.
                    drawItemText(g, null, this.headerText, listLeft, listTop + centrePadding, listWidth);

                    // loop through items.
                    for (int i = firstVisible, count = 0; i < items.size() && i <= lastVisible; ++i, ++count)
                    {
                        // With a header, every item row moves down one row.
                        int currentHeight = (hasHeader)?((count + 1) * ExpTable.rowHeight):(count * ExpTable.rowHeight);

                        // current item is a different background.
                        if ((this.selected == i)||(forceHighlight))
                        {
                            g.setColor(Draw.highlightColor);
                            g.fillRect(listLeft, listTop + currentHeight, listWidth - scrollBarWidth(), ExpTable.rowHeight);
                        }
                        g.setColor(Draw.textColor);

                        // get item.
                        item = items.elementAt(i);
                        description = null;

                        // print name
                        if (item instanceof String)
                        {
                            text = (String)item;
                        }
                        else
                        {
                            text = (item instanceof ItemInfo)?(((ItemInfo)item).title):((Actor)item).name;
                            description = (item instanceof ItemInfo)?(((ItemInfo)item).description):null;
                        }

                        // reset clip so the text doesn't flow off-screen.
                        g.setClip(0, 0, 240, 320);

                        // The listener may draw the item itself. A false return falls back to the
                        // default icon and text.
                        if (!listener.paintItem(g, item, listLeft, listTop + currentHeight + centrePadding))
                        {
                            drawItemText(g, item, text, listLeft, listTop + currentHeight + centrePadding, listWidth);
                        }

                        // The hint is shown only for the selected ItemInfo with a non-empty
                        // description.
                        if ((this.selected == i)&&(description != null)&&(description.length() > 0))
                        {
                            // reset clip so the text doesn't flow off-screen.
                            g.setClip(0, 0, 240, 320);
                            Draw.drawHint(g, description);
                        }
                    }
                }
            }
        }

        // forceHighlight lasts for one paint. Set it again before each paint to highlight every
        // row.
        forceHighlight = false;
    }
}
