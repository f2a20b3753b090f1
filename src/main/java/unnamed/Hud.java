/*
 * A blank page: start and stop do nothing, and each paint clears the full 240×320 area to black.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 第 5 屏（剧本 stage 5）：黑底，剧情对话与过场在其上显示，自身不处理按键。
 */
public final class Hud extends BaseScreen
{
	public final void start()
	{
	}

	public final void stop()
	{
	}

	public final void paint(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
	}
}
