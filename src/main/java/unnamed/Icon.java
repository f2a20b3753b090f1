/*
 * Wraps an image cut into equal cells, so callers can draw the whole image or one numbered cell.
 * The cell size comes from the constructor, and a size of zero or less falls back to the full
 * image. drawFrame maps a cell number to a source rectangle row by row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 切成等大格子的图片（图块、图标、数字）。
 */
public final class Icon
{
	public Image image;
	private int frameWidth;
	private int frameHeight;

	//w、h 为一格的大小；不大于 0 时整张图为一格
	public Icon(Image image, int w, int h)
	{
		this.image = image;
		this.frameWidth = w > 0 ? w : image.getWidth();
		this.frameHeight = h > 0 ? h : image.getHeight();
	}

	public Icon(String path, int w, int h)
	{
		this(GameCanvas.loadImage(path), w, h);
	}

	public final int getWidth()
	{
		return frameWidth;
	}

	public final int getHeight()
	{
		return frameHeight;
	}

	//画整张图
	public final void draw(Graphics g, int x, int y)
	{
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	//画第 frame 格（从左到右、从上到下编号）
	public final void drawFrame(Graphics g, int frame, int x, int y)
	{
		int perRow = image.getWidth() / frameWidth;
		if (perRow <= 0 || frame < 0)
		{
			return;
		}
		// With a 64-wide image and 16-wide cells there are 4 cells per row, so frame 6 is taken
		// from (32, 16) when cells are 16 high.
		int sx = frame % perRow * frameWidth;
		int sy = frame / perRow * frameHeight;
		// A frame past the last full row draws nothing, as does a negative frame.
		if (sy + frameHeight > image.getHeight())
		{
			return;
		}
		g.drawRegion(image, sx, sy, frameWidth, frameHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
