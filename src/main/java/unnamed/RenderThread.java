/*
 * Loops while the canvas is alive. Each cycle requests and flushes a repaint if the canvas is
 * running and not already painting, then sleeps for the rest of a 33 ms period.
 */
package unnamed;

/**
 * 渲染线程：每 33 毫秒请求一次重绘。
 */
final class RenderThread extends Thread
{
	private final GameCanvas canvas;

	RenderThread(GameCanvas canvas)
	{
		this.canvas = canvas;
	}

	public void run()
	{
		while (GameCanvas.isAlive(canvas))
		{
			long start = System.currentTimeMillis();
			if (GameCanvas.isRunning(canvas) && !GameCanvas.isPainting(canvas))
			{
				canvas.repaint();
				canvas.serviceRepaints();
			}
			long wait = 33 - (System.currentTimeMillis() - start);
			try
			{
				// Sleeps at least 1 ms, even when painting took longer than the period.
				Thread.sleep(wait > 0 ? wait : 1);
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the thread.
				return;
			}
		}
	}
}
