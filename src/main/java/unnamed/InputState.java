/*
 * Keeps one boolean per logical key in a static table. record maps a key code or game action to a
 * slot and stores whether it is down. isPressed reads a slot and can clear it so that one press is
 * used once.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * 按键状态（静态）：StoryScene 把按下/放开记录进来，各界面逐帧查询。
 * 下标：0 上，1 右，2 下，3 左，4 确定，5 左软键，6 右软键，7..12 数字键 1、3、7、9、*、#。
 */
public final class InputState
{
	private static boolean[] keys = new boolean[13];

	//清除全部按键
	public static void reset()
	{
		for (int i = 0; i < keys.length; i++)
		{
			keys[i] = false;
		}
	}

	//查询按键；once 为真时读到后即清除（每次按下只动一步）
	public static boolean isPressed(int index, boolean once)
	{
		boolean down = keys[index];
		if (once)
		{
			// The slot is cleared even if the key is still held, and stays false until record sets
			// it again.
			keys[index] = false;
		}
		return down;
	}

	//记录按下（down 为真）或放开
	public static void record(boolean down, int gameAction, int keyCode)
	{
		int index = -1;
		// Key codes are checked first; the game action is used only when the key code matches none
		// of them, and keys matching neither are ignored.
		switch (keyCode)
		{
			case -6: index = 5; break;
			case -7: index = 6; break;
			case Canvas.KEY_NUM1: index = 7; break;
			case Canvas.KEY_NUM3: index = 8; break;
			case Canvas.KEY_NUM7: index = 9; break;
			case Canvas.KEY_NUM9: index = 10; break;
			case Canvas.KEY_STAR: index = 11; break;
			case Canvas.KEY_POUND: index = 12; break;
			default:
				switch (gameAction)
				{
					case Canvas.UP: index = 0; break;
					case Canvas.RIGHT: index = 1; break;
					case Canvas.DOWN: index = 2; break;
					case Canvas.LEFT: index = 3; break;
					case Canvas.FIRE: index = 4; break;
				}
		}
		if (index >= 0)
		{
			keys[index] = down;
		}
	}
}
