/*
 * Breaks a text into lines once, at construction, and paints them in a panel across the top of the
 * screen. A line breaks at the two-character sequence backslash then n, or when the next character
 * would push it past 224 pixels. The panel height follows the line count.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 地图上方的说明文字框：按屏宽折行（"\n" 强制换行），画在顶部的面板里。
 */
public final class TextLayout
{
	private Vector lines = new Vector();

	public TextLayout(String text)
	{
		int maxWidth = 240 - 16;
		StringBuffer line = new StringBuffer();
		int width = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n')
			{
				i++;
				lines.addElement(line.toString());
				line.setLength(0);
				width = 0;
				continue;
			}
			int cw = BaseScreen.charWidth(c);
			// The break happens before the character that would overflow, so a single character
			// wider than the limit still gets a line of its own.
			if (width + cw > maxWidth)
			{
				lines.addElement(line.toString());
				line.setLength(0);
				width = 0;
			}
			line.append(c);
			width += cw;
		}
		// Leftover text becomes the last line; text ending right after a break adds no empty line.
		if (line.length() > 0)
		{
			lines.addElement(line.toString());
		}
	}

	public final void paint(Graphics g)
	{
		// With 3 lines and a line height of 16 the panel is 56 pixels tall, and the text starts 4
		// pixels down.
		int h = lines.size() * GameCanvas.lineHeight + 8;
		Draw.drawPanel(g, 0, 0, 240, h, Draw.palette);
		g.setColor(Draw.messageColor);
		for (int i = 0; i < lines.size(); i++)
		{
			BaseScreen.drawString(g, (String) lines.elementAt(i), 8, 4 + i * GameCanvas.lineHeight, Graphics.TOP | Graphics.LEFT);
		}
	}
}
