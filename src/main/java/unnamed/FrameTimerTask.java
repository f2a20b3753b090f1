package unnamed;

import java.util.TimerTask;

/**
 * 帧定时任务：每 33 毫秒推进一帧游戏逻辑，并执行帧内被推迟的页面切换。
 */
final class FrameTimerTask extends TimerTask
{
	private final GameCanvas canvas;

	FrameTimerTask(GameCanvas canvas)
	{
		this.canvas = canvas;
	}

	public void run()
	{
		GameCanvas c = canvas;
		if (!GameCanvas.isAlive(c))
		{
			cancel();
			return;
		}
		if (!GameCanvas.isRunning(c))
		{
			return;
		}
		GameCanvas.setSwitching(c, true);
		try
		{
			GameCanvas.updateOverlay(c);
		}
		finally
		{
			GameCanvas.setSwitching(c, false);
		}
		byte pending = GameCanvas.getPendingIndex(c);
		if (pending != -1 && !GameCanvas.isBusy(c))
		{
			GameCanvas.switchTo(c, pending);
		}
	}
}
