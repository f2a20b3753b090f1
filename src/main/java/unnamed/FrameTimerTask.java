/*
 * Runs one frame of game logic per timer tick. It cancels itself once the canvas is no longer
 * alive and skips ticks while the canvas is not running. A page switch requested during the frame
 * is applied only after the update finishes and only while the canvas is not busy.
 */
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
		if (!GameCanvas.isAlive(canvas))
		{
			cancel();
			return;
		}
		if (!GameCanvas.isRunning(canvas))
		{
			return;
		}
		// The switching flag brackets updatePage and is cleared in finally even if the update
		// throws.
		GameCanvas.setSwitching(canvas, true);
		try
		{
			GameCanvas.updatePage(canvas);
		}
		finally
		{
			GameCanvas.setSwitching(canvas, false);
		}
		byte pending = GameCanvas.getPendingIndex(canvas);
		if (pending != -1 && !GameCanvas.isBusy(canvas))
		{
			GameCanvas.switchTo(canvas, pending);
		}
	}
}
