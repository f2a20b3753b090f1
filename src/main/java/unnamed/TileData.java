/*
 * The title page, showing a four-item menu under a centred logo. Up and down move the highlight
 * with wrap-around. FIRE or key code -6 acts on the selected item: it queues session commands,
 * loads slot 1, opens the overlay, or quits.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 第 0 屏：标题。init 之后首先显示。
 * 新游戏运行 trigger 0，继续读 1 号存档（菜单存的位置）后运行 100 号剧本，
 * 帮助打开帮助层，退出结束程序。
 */
public final class TileData extends BaseScreen
{
	private static final String[] ITEMS = {"新游戏", "继续游戏", "帮助", "退出"};

	// 当前选中的项
	private int selected;

	public final void start()
	{
		// Each entry to the page puts the highlight back on the first item.
		selected = 0;
	}

	public final void stop()
	{
	}

	public final void paint(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if (StoryScene.logoImage != null)
		{
			g.drawImage(StoryScene.logoImage, 120, 100, Graphics.HCENTER | Graphics.VCENTER);
		}
		int y = 200;
		// Items start at y = 200 and are spaced one text line plus 4 pixels apart.
		for (int i = 0; i < ITEMS.length; i++, y += GameCanvas.lineHeight + 4)
		{
			g.setColor(i == selected ? 0xffff00 : 0xffffff);
			drawString(g, ITEMS[i], (240 - stringWidth(ITEMS[i])) / 2, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void keyPressed(int key)
	{
		int action = gameAction(key);
		if (action == Canvas.UP)
		{
			// Adding length-1 instead of subtracting keeps the value non-negative: from 0, UP
			// gives (0+3)%4 = 3.
			selected = (selected + ITEMS.length - 1) % ITEMS.length;
		}
		else if (action == Canvas.DOWN)
		{
			selected = (selected + 1) % ITEMS.length;
		}
		else if (action == Canvas.FIRE || key == -6)
		{
			StoryScene session = display.session;
			switch (selected)
			{
				case 0:
					session.queueCommands(new String[]{"trigger", "0"}, false);
					break;
				case 1:
					// Script 100 is queued only if slot 1 loads; otherwise an info message is
					// queued.
					if (session.loadGame(1))
					{
						session.queueCommands(new String[]{"trigger", "100"}, false);
					}
					else
					{
						session.queueCommands(new String[]{"info", "没有存档。"}, false);
					}
					break;
				case 2:
					display.openOverlay(true);
					break;
				default:
					session.quit();
					break;
			}
		}
	}
}
