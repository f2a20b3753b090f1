/*
 * Wraps a string into lines that fit a pixel width and draws a window of them with an optional
 * scroll bar. setText wraps once at full width. If more lines result than fit the height, it marks
 * the text scrollable and wraps again with the bar width taken off. wrapText stores each line's
 * start and end index as a pair, and paint draws lines from scrollPosition on; handleKey and
 * scroll move that position one line at a time.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class TextPager {
	// width of the scroll bar
	private int lineBounds = 4;

	private int scrollBarHeight;

	private int scrollBarMargin = 7;

	/**
	 * Derived from the fields above, so these initializers rely on declaration order and give 2
	 * and 5 pixels.
	 */
	private int arrowWidth = lineBounds - 2;

	private int arrowHeight = scrollBarMargin - 2;

	private static final int lineHeight = GameCanvas.lineHeight;

	private String text = null;

	private int textColor;

	private int x;
	private int y;
	private int width;
	private int maxLineWidth;
	private int height;
	private boolean scrollable = false;

	private int verticalOffset = 0;

	private int alignment = 0;
	private int lineGap;

	private int scrollPosition;

	private int lineCount;

	private int visibleLines = 0;

	// start and end index of each wrapped line, in pairs
	private int[] lineBounds2 = null;

	private int barBackgroundColor = 0xFFFFFF;

	private int arrowColor = 0xFF0000;

	public final void scroll(boolean isUp) {
		int var_scrollPosition = this.scrollPosition;

		// The position stays within 0 to lineCount - visibleLines; with 10 lines and 4 visible,
		// scrolling down stops at 6.
		if ((isUp)) {
			if (var_scrollPosition > 0)
				this.scrollPosition = var_scrollPosition - 1;
		} else if (var_scrollPosition + visibleLines < lineCount)
			this.scrollPosition = var_scrollPosition + 1;
	}

	public final void handleKey(int keyCode) {
		// Key code 1 scrolls up and 6 scrolls down; any other code is ignored.
		if (keyCode == 1)
			scroll(true);
		else if (keyCode == 6)
			scroll(false);
	}

	/**
	 * Draws the visible lines and, if the text does not fit, a scroll bar.
	 * 
	 * @param graphics
	 */
	public final void paint(Graphics graphics) {
		Graphics g = graphics;

		int var_maxLineWidth = maxLineWidth;

		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(textColor);

		int initPaintY = y + verticalOffset;
		int paintX = 5;

		if ((alignment & Graphics.HCENTER) != 0) {
			// Centers the widest line's block: width 100 and maxLineWidth 80 give x + 10, and each
			// line is then shifted within that block.
			paintX = x + (width - var_maxLineWidth) / 2;
		}
		if ((alignment & Graphics.LEFT) != 0) {
			paintX = x;
		}

		int paintY = initPaintY;
		int lineHeightAndGap = lineHeight + lineGap;
		int shiftWidth;

		for (int lineNumber = scrollPosition; lineNumber < scrollPosition
				+ visibleLines && lineNumber < lineCount; lineNumber++) {
			// Line n spans the indices stored at 2n and 2n + 1, end exclusive.
			String spString = text.substring(lineBounds2[lineNumber << 1],
					lineBounds2[(lineNumber << 1) + 1]);

			shiftWidth = ((alignment & Graphics.HCENTER) != 0) ? (var_maxLineWidth - BaseScreen
					.stringWidth(spString)) / 2
					: 0;

			// render a line at a time
			BaseScreen.drawString(g, spString,
					paintX + shiftWidth, paintY, Graphics.TOP | Graphics.LEFT);

			paintY += lineHeightAndGap;

		}

		if (scrollable && lineCount > 0) {
			// calculate scrollbar parameters
			int barX = x + width + lineBounds - 1;
			int barY = y;
			int barH = height;

			int percent;
			int indicatorSize;

			int barMargin = (scrollBarMargin << 1);
			int indicatorSize_var;
			int indicatorX;

			// draw scrollbar
			{

				int value1 = scrollPosition;
				int value2 = lineCount;
				int value3 = visibleLines;

				barX -= lineBounds;

				scrollBarHeight = barH;

				g.setClip(0, 0, 240, 320);
				int color = g.getColor();
				g.setColor(barBackgroundColor);
				g.fillRect(barX, barY, lineBounds, scrollBarHeight);
				g.setColor(arrowColor);

				// draw arrows
				indicatorX = barX + (lineBounds >> 1);
				Arrows.drawArrow(g, indicatorX, barY + 2, arrowWidth, arrowHeight,
						1);
				Arrows.drawArrow(g, indicatorX, barY + scrollBarHeight - 2,
						arrowWidth, arrowHeight, 2);

				// draw indicator
				value1 *= 100;

				// Integer percentages: at scrollPosition 3 of 12 lines, 300 / 12 = 25, so percent
				// is 26, and 4 visible lines give 33 for the thumb length.
				value1 /= value2;
				percent = (value1) + 1;

				value3 *= 100;
				value3 /= value2;
				value2 = value3;

				Graphics var_g = null;
				int indicatorY = 0;

				var_g = g;

				// save the current color
				indicatorX = var_g.getColor();
				// length of the possible scrollbar area
				indicatorSize_var = scrollBarHeight - barMargin;
				// position of the thumb
				indicatorY += barY + scrollBarMargin;
				// The track is the bar height less both arrow margins; height 100 gives 86, a
				// thumb top at y + 7 + 22 and a length of 33 * 86 / 100 = 28.
				indicatorY += Math.max(1, percent * indicatorSize_var / 100);
				// length of the thumb
				indicatorSize = value2 * indicatorSize_var / 100;

				// A zero length becomes 2 pixels, and the thumb never exceeds the track.
				if (indicatorSize == 0)
					indicatorSize = 2;
				else if (indicatorSize > indicatorSize_var)
					indicatorSize = indicatorSize_var;

				var_g.setColor(0x000000);
				var_g.fillRect(barX + 1, indicatorY, lineBounds - 1,
						indicatorSize);
				var_g.setColor(indicatorX);

				// border line
				g.setColor(barBackgroundColor);

				g.drawRect(barX, barY, lineBounds, scrollBarHeight);
				// draw parting lines
				g.drawLine(barX, barY + scrollBarMargin + 1, barX + lineBounds,
						barY + scrollBarMargin + 1);
				g.drawLine(barX, barY + scrollBarHeight - scrollBarMargin - 1, barX
						+ lineBounds, barY + scrollBarHeight - scrollBarMargin - 1);

				g.setColor(color);
			}
		}

	}

	public final void setText(String text, int x, int y, int width, int height,
			int textColor, int alignment) {

		// wrap
		scrollable = false;

		wrapText(text, x, y, width, height, 1, textColor, alignment);

		// wrap again, leaving room for the scroll bar
		if (visibleLines < lineCount) {
			scrollable = true;
			// Runs only when the first pass did not fit; it resets scrollPosition and recomputes
			// all line data.
			wrapText(text, x, y, width - lineBounds, height, 1, textColor,
					alignment);
		}

	}

	/**
	 * Splits the text into lines that fit the given width.
	 * 
	 * @param text
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	private void wrapText(String text, int x, int y, int width, int height,
			int wordSplit, int textColor, int alignment) {

		int length = -1;

		this.text = text;
		this.textColor = textColor;

		this.x = x;
		this.y = y;
		this.width = width;
		this.maxLineWidth = 0;
		this.height = height;
		this.alignment = alignment;

		lineCount = 0;
		scrollPosition = 0;
		lineGap = 1;
		// The row count uses a fixed 1-pixel gap, and a partial row at the bottom is not counted.
		visibleLines = height / (lineHeight + lineGap);

		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(byteOut);

		int start = 0;
		int fontWidth = 0;

		try {
			// Widths are summed character by character, and i advances only when no break happens.
			for (int i = 0, itemWidth = 0; i < text.length();) {

				length = BaseScreen.charWidth(text.charAt(i));

				itemWidth = length;
				fontWidth += itemWidth;

				boolean b0 = text.charAt(i) == '\n'
						|| text.charAt(i) == '\r' ? true : false;
				boolean b1 = false;

				// a literal backslash followed by 'n' also breaks the line
				if (i + 1 < text.length()) {
					if (text.charAt(i) == '\\' && text.charAt(i + 1) == 'n') {
						b0 = true;
						b1 = true;
					}
				}

				if (fontWidth > this.width || b0) {
					dout.writeInt(start);

					if (b0) {
						dout.writeInt(i);
						i++;
						if (i < text.length()) {
							// treat "\r\n" and "\n\r" as a single break
							if (text.charAt(i - 1) != text.charAt(i)
									&& (text.charAt(i) == '\r' || text
											.charAt(i) == '\n')) {
								// Two equal break characters are not merged, so "\n\n" yields an
								// empty line between them.
								i++;
							}
						}
						// For a literal backslash-n the n is skipped too, so neither character
						// appears in any line.
						if (b1)
							i++;
					} else {
						// The overflowing character is taken back off the width and becomes the
						// first character of the next line.
						fontWidth -= length;
						dout.writeInt(i);
					}
					if (fontWidth > maxLineWidth) {
						maxLineWidth = fontWidth;
					}
					fontWidth = 0;
					start = i;
				} else {
					i++;
				}
			}

			// Text after the last break becomes the final line; text ending in a break adds no
			// empty line.
			if (fontWidth > 0) {
				dout.writeInt(start);
				dout.writeInt(text.length());
			}
		} catch (Exception e) {
		}

		byte[] rawOutput = byteOut.toByteArray();
		// Each int took 4 bytes, so 3 lines give 24 bytes, 6 ints and a lineCount of 3.
		lineBounds2 = new int[rawOutput.length / 4];

		DataInputStream din = new DataInputStream(new ByteArrayInputStream(
				rawOutput));
		try {
			for (int i = 0; i < rawOutput.length / 4; i++) {
				lineBounds2[i] = din.readInt();
			}

			lineCount = (lineBounds2.length / 2);
		} catch (Exception e) {
			lineBounds2 = null;
		}

		// recalculate dimensions
		int var_visibleLines = visibleLines;

		// *** VERTICAL ALIGNMENT *** //
		if ((alignment & Graphics.VCENTER) != 0) {
			// centre only the lines that actually exist
			if (var_visibleLines > lineCount)
				var_visibleLines = lineCount;
		}
		// Splits the unused height evenly above the text; with VCENTER and fewer lines than rows,
		// only the real lines count.
		verticalOffset = (height - (var_visibleLines * (lineHeight + lineGap)) + 1) / 2;

		// Empty text, or a widest line that overran, falls back to the full width.
		if (maxLineWidth == 0 || maxLineWidth > this.width)
			maxLineWidth = this.width;

	}

}
