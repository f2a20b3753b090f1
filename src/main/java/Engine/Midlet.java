/*
 * Starts the game once: the first startApp stores itself and a new GameCanvas in static fields,
 * shows the canvas, calls StoryScene.restart(), waits for restartRequested to clear, then restarts
 * the game and starts the timers. Later startApp calls only show the canvas again.
 */
package Engine;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.StoryScene;

/**
 * 程序入口：建立游戏画布，加载资源，显示第一个页面，启动帧定时器。
 */
public class Midlet extends MIDlet
{
	public static Midlet midlet;
	public static GameCanvas canvas;
	private boolean started;

	protected void startApp()
	{
		if (started)
		{
			Display.getDisplay(this).setCurrent(canvas);
			return;
		}
		started = true;
		midlet = this;
		canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		//等待资源加载线程结束
		StoryScene.restart();
		// Polls every 10 ms for up to 1000 rounds, about ten seconds. An interrupt also ends the
		// wait, and the game is restarted either way.
		for (int i = 0; i < 1000 && StoryScene.restartRequested; i++)
		{
			try
			{
				Thread.sleep(10L);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		canvas.restartGame();
		canvas.startTimers();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		if (canvas != null)
		{
			canvas.shutdown();
		}
	}

	//应用属性（JAD / manifest）
	public static String getProperty(String key)
	{
		return midlet == null ? null : midlet.getAppProperty(key);
	}

	public static String getAttribute(String key)
	{
		return getProperty(key);
	}

	//计费表：本游戏不带计费表
	public static Hashtable loadTable(String path)
	{
		return null;
	}

	public static void exitApp()
	{
		if (midlet != null)
		{
			// destroyApp is called here because notifyDestroyed does not call it, so the canvas is
			// shut down before the MIDlet ends.
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
		}
	}
}
