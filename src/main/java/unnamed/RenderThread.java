package unnamed;

/**
 * 渲染线程：每 33 毫秒请求一次重绘。
 */
final class RenderThread extends Thread
{
	private final GameCanvas2 canvas;

	RenderThread(GameCanvas2 canvas)
	{
		this.canvas = canvas;
	}

	public void run()
	{
		while (GameCanvas2.isAlive(canvas))
		{
			long start = System.currentTimeMillis();
			if (GameCanvas2.isRunning(canvas) && !GameCanvas2.isPainting(canvas))
			{
				canvas.repaint();
				canvas.serviceRepaints();
			}
			long wait = 33 - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(wait > 0 ? wait : 1);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}
}
