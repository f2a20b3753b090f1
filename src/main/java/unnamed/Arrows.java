/*
 * Static drawing helpers on a MIDP Graphics: triangle arrows, a translucent full-screen fill
 * through Draw.fillPanel, a 12-step flash built on that fill, and region and flipped drawing that
 * maps manipulation values to Sprite transforms.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 绘图小工具（静态）：箭头、半透明遮罩、翻转贴图、闪白。
 */
public final class Arrows
{
	//三角箭头：(x, y) 为尖端，dir 1 朝上、2 朝下
	public static void drawArrow(Graphics g, int x, int y, int w, int h, int dir)
	{
		if (dir == 1)
		{
			// Pointing up, the base lies h below the tip; any dir other than 1 draws the arrow
			// pointing down.
			g.fillTriangle(x, y, x - w / 2, y + h, x + w / 2, y + h);
		}
		else
		{
			g.fillTriangle(x, y, x - w / 2, y - h, x + w / 2, y - h);
		}
	}

	//用当前颜色半透明地盖满全屏，alpha 0..255（mode 保留）
	public static void fillScreen(Graphics g, int mode, int alpha)
	{
		if (alpha <= 0)
		{
			return;
		}
		// Covers a fixed 240×320 area. Alpha above 255 is capped and packed over the current RGB;
		// e.g. alpha 128 with color 0xFF0000 gives 0x80FF0000.
		Draw.fillPanel(g, 0, 0, 240, 320, (alpha > 255 ? 255 : alpha) << 24 | (g.getColor() & 0xffffff));
	}

	//闪白：第 step 步（共 12 步）的亮度盖满全屏
	public static void flash(Graphics g, int mode, int step)
	{
		// Step 12 gives 255 and step 6 gives 127; step 0 draws nothing.
		fillScreen(g, mode, step * 255 / 12);
	}

	//画图片的一块：屏幕 (x, y)，源 (srcX, srcY, w, h)
	public static void drawRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h, int transform)
	{
		g.drawRegion(img, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	//按 Nokia DirectGraphics 的翻转值画整张图：8192 左右翻，16384 上下翻，24576 两者
	public static void drawTransformed(Graphics g, Image img, int x, int y, int manip)
	{
		// Any other value draws the image untransformed.
		int t = manip == 8192 ? Sprite.TRANS_MIRROR : manip == 16384 ? Sprite.TRANS_MIRROR_ROT180 : manip == 24576 ? Sprite.TRANS_ROT180 : Sprite.TRANS_NONE;
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
