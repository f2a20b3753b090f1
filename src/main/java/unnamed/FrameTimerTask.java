package unnamed;

import java.util.TimerTask;

/**
 * 帧定时任务：每 33 毫秒推进一帧游戏逻辑，并执行帧内被推迟的页面切换。
 */
final class FrameTimerTask extends TimerTask
{
	private final GameCanvas2 canvas;

	FrameTimerTask(GameCanvas2 canvas)
	{
		this.canvas = canvas;
	}

	public void run()
	{
		GameCanvas2 c = canvas;
		if (!GameCanvas2.isAlive(c))
		{
			cancel();
			return;
		}
		if (!GameCanvas2.isRunning(c))
		{
			return;
		}
		GameCanvas2.setSwitching(c, true);
		try
		{
			GameCanvas2.updateOverlay(c);
		}
		finally
		{
			GameCanvas2.setSwitching(c, false);
		}
		byte pending = GameCanvas2.getPendingIndex(c);
		if (pending != -1 && !GameCanvas2.isBusy(c))
		{
			GameCanvas2.switchTo(c, pending);
		}
	}
}
