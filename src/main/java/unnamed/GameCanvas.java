/*
 * Full-screen MIDP canvas that holds up to ten pages and forwards paint, key, pointer and update
 * calls to the current page, or to a help overlay while one is open. The busy, switching,
 * pendingIndex and repainting flags gate every entry point: while any is set, input is dropped and
 * paint shows a transition or a black screen. Pages must be registered with addPage before
 * showPage, because the slot index becomes their pageId. hideNotify moves the canvas to state 3,
 * which pauses audio and shows a prompt until a key or tap. The static accessors expose private
 * state to other classes in the package.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import Engine.Midlet;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas
{
	public MainMenuScreen menu;
	public BattleScreen battle;
	public ShopScreen shop;
	public MapView level;
	public StoryScene session;
	public BoardData board;
	public TileData title;
	public GameScene gameScene;
	public Hud hud;
	
	public AudioPlayer audio;
	/**
	 * Key code currently held down. While it is non-zero, further presses are ignored, so only one
	 * key is handled until keyReleased clears it.
	 */
	private int lastKey = 0;
	private byte sequence = 0;  //排队序列
	/**
	 * -1 when no switch is waiting; otherwise the pageId that switchPage queued while switching
	 * was set.
	 */
	private byte pendingIndex = -1;  //等待的页面索引
	private long frameTime = 0L;  //帧时间计数
	private long frameCount = 0L;  //帧计数
	private long startTime = 0L;  //起始时间
	/**
	 * The slot index equals the pageId that addPage gives the page.
	 */
	private BaseScreen[] pages = new BaseScreen[10];  //页面
	private BaseScreen currentPage = null;
	private BaseScreen transitionPage = null;  //过渡页
	private boolean running = true;
	private boolean switching = false;  //是否正在切换
	private boolean busy = false; //忙碌
	private boolean painting = false; //正在绘制
	private boolean paused = false;
	private Timer timer;
	/**
	 * 3 means suspended on the "press any key" screen; a key or tap then sets 4.
	 */
	private byte state = 0;
	private boolean repainting = false; 
	private HelpScreen overlay;  //帮助界面
	private boolean alive = true;  //是否存活
	private boolean needsRepaint = false;  //需要重绘
	private Thread renderThread = new RenderThread(this);  //渲染线程
	private TimerTask frameTask = new FrameTimerTask(this);  //帧定时任务
	public static final Font font;
	/**
	 * lineHeight is the width of one wide character plus one pixel, and charWidth is that width
	 * alone; both are set in the static block.
	 */
	public static final short lineHeight;
	public static final short charWidth;

	/**
	 * Only prepares fields and audio; startTimers must be called to start the frame task and
	 * render thread.
	 */
	public GameCanvas(Midlet midlet)
	{
		//设置基础变量
		this.overlay = null;
		for (byte i = 0; i < pages.length; i += 1)
		{
			this.pages[i] = null;
		}
		
		state = 0;
		painting = false;
		audio = new AudioPlayer();
	}

    /**
     * 重新开始游戏：清理运行时数据，重建 StoryScene、GameScene 并切换页面。
     */
    public final void restartGame() {
      // Order matters: the loading screen is raised before pages and tables are cleared, and
      // lowered before new scenes are built. Since clearPages emptied every slot, session gets
      // pageId 0 and gameScene gets 1. Any exception, including an interrupted sleep, silently
      // skips the rest.
      try {
        audio.stopAll();
        setPainting(true);
        Thread.sleep(30L);
        clearPages();
        DataTables.reset();
        System.gc();
        Thread.sleep(10L);
        setPainting(false);
        Draw.retryCount = 5;
        Draw.maxRetry   = 5;
        session = null;
        session = new StoryScene();
        gameScene = null;
        gameScene = new GameScene();
        addPage(session);
        addPage(gameScene);
        showPage(session);
      } catch (Exception e) {}
    }

	//功能:添加页面
	//param screen - 页面
	public final void addPage(BaseScreen page)
	{
		try
		{
			// Takes the first empty slot. If all ten slots are used, the page is not added and its
			// display is never set.
			for (byte i = 0; i < pages.length; i++)
			{
				if (pages[i] == null)
				{
					this.pages[i] = page;
					pages[i].pageId = i;
					page.display = this;
					return;
				}
			}
		}
		catch (Exception e)
		{

		}
	}

	//功能:清空所有页面
	public final void clearPages()
	{
		try
		{
			// busy and switching stay set while slots are emptied, so switchPage calls and normal
			// painting are held off.
			switching = true;
			busy = true;
			currentPage = null;
			pendingIndex = -1;
			transitionPage = null;
			for (int i = 0; i < pages.length; i++)
			{
				pages[i] = null;
			}
			switching = false;
			busy = false;
		}
		catch (Exception ex)
		{

		}
	}

	//功能:切换到指定页面
	//param page - 目标页
	public final void showPage(BaseScreen page)
	{
		switchPage(page.pageId);
	}

	//切换
	private void switchPage(byte pageId)
	{
		try
		{
			// A request that arrives during another switch is dropped, while one that arrives
			// while switching is set is kept in pendingIndex.
			if (busy)
			{
				return;
			}
			
			if (switching)
			{
				pendingIndex = pageId;
				return;
			}
			
			// index stays 0 when no page has the id, so an unknown id shows the page in slot 0.
			int index = 0;
			BaseScreen oldPage;
			
			busy = true;
			for (int i = 0;  i < pages.length; i++)
			{
				if (pages[i] != null && pages[i].pageId == pageId)
				{
					index = i;
					transitionPage = pages[i];
					needsRepaint = true;
					// The 30 ms pause gives the render side time to draw transitionPage while
					// needsRepaint is set.
					Thread.sleep(30);
					break;
				}
			}
			
			// The old page is stopped before the new one starts.
			if (currentPage != null)
			{
				oldPage = this.currentPage;
				oldPage.stop();
				currentPage = null;
				oldPage = null;
				System.gc();
			}
			
			if (pages[index] != null)
			{
				currentPage = null;
				currentPage = pages[index];
			}
			
			transitionPage = currentPage;
			currentPage.start();
			busy = false;
			pendingIndex = -1;
			needsRepaint = false;
			transitionPage = null;
			lastKey = 0;
		}
		catch (Exception ex)
		{
			// An exception from stop or start ends up here. Only busy is reset, so pendingIndex
			// and transitionPage keep their values.
			busy = false;
		}
		System.gc();
	}

	//设置绘制状态
	//参数: paint - 是否绘制
	public final void setPainting(boolean paint)
	{
		if (paint)
		{
			// Advances tipIndex to the next non-null loading tip. With four tips, tipIndex 1 and
			// tips 2 and 3 null, index 2 is empty, then index 3 is empty and last, so tipIndex
			// becomes 0.
			while (session != null)
			{
				session.tipIndex = (session.tipIndex + 1) % session.loadingTips.length;
				if (session.loadingTips[session.tipIndex] != null) break;
				if (session.tipIndex >= session.loadingTips.length - 1)
				{
					session.tipIndex = 0;
					break;
				}
			}
			// repainting true sends paint to its transition branch instead of the page; the yield
			// gives that paint a chance to run.
			needsRepaint = true;
			repainting = true;
			repaint();
			Thread.yield();
		}
		else
		{
			needsRepaint = false;
			repainting = false;
		}
	}

	public final void startTimers()
	{
		// The frame task runs every 33 ms after a 1 ms delay, about 30 times a second. Call this
		// once, because a started thread cannot be started again.
		timer = new Timer();
		timer.schedule(frameTask, 1L, 33L);
		renderThread.start();
	}

	public final void shutdown()
	{
		// Clears running and alive, which are readable through isRunning and isAlive, then cancels
		// and drops the timer, task, render thread and audio.
		running = false;
		if (timer != null)
		{
			timer.cancel();
		}
	
		timer = null;
		
		if (frameTask != null)
		{
			frameTask.cancel();
		}
		frameTask = null;
		alive = false;
		renderThread = null;
		
		if (audio != null)
		{
			audio.close();
		}
		audio = null;
	}

	public final void paint(Graphics g)
	{
		// Guards against re-entry; finally clears painting even when a page throws.
		if (painting)
			return;

		painting = true;
		
		try
		{
			g.setFont(font);

			// The normal path runs only when no switch is pending or in progress, a page exists
			// and no loading screen is up.
			if (pendingIndex == -1 && !busy && currentPage != null && !repainting)
			{
				if (state == 3)
				{
					g.setClip(0, 0, 240, 320);
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
					g.setColor(255, 255, 255);
					// Anchor 17 is HCENTER | TOP, so the text is centred on x 120 with its middle
					// near y 160.
					g.drawString("按任意键继续", 120, 160 - (lineHeight / 2), 17);
				}
				else if (overlay != null)
				{
					//绘制帮助界面及右下角的返回按钮
					HelpScreen help = overlay;
					g.setClip(0, 0, 240, 320);
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
					g.setColor(16777215);
					g.drawRect(0, 0, 239, 320);
					help.textBox.paint(g);
					g.setClip(0, 0, 240, 320);
					if (help.backImage != null)
					{
						// The back button sits in the bottom-right corner, either as an image
						// anchored TOP | LEFT (20) or as a drawn backWidth by backHeight box.
						g.drawImage(help.backImage, 240 - help.backImage.getWidth() - 1, 320 - help.backImage.getHeight(), 20);
					}
					else
					{
						g.setColor(255, 255, 255);
						g.drawRect(240 - help.backWidth - 1, 320 - help.backHeight - 2, help.backWidth, help.backHeight);
						g.setColor(0);
						g.fillRect(240 - help.backWidth, 320 - help.backHeight - 1, help.backWidth - 2, help.backHeight - 2);
						g.setColor(255, 255, 255);
						BaseScreen.drawString(g, "返回", 240 - help.backWidth + 1, 320 - help.backHeight, 20);
					}
				}
				else
				{
					currentPage.paint(g);
				}
			}
			else if (!repainting || currentPage == null || !currentPage.paintOverlay(g))
			{
				// Reached during switches or loading. The current page (only while repainting) and
				// then transitionPage may paint an overlay, and if neither returns true the screen
				// is cleared to black.
				if (transitionPage == null || !transitionPage.paintOverlay(g))
				{
					g.setClip(0, 0, 240, 320);
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
				}
			}
		}
		catch (Exception ex)
		{

		}
		finally
		{
			painting = false;
		}
	}

	//功能:软键及已是游戏动作值的键码原样返回,其余转换为游戏动作
	public final int getGameAction(int keyCode)
	{
		// The soft keys -6 and -7 and the values 1, 2, 5, 6 and 8, which equal Canvas.UP, LEFT,
		// RIGHT, DOWN and FIRE, pass through unchanged. Every other code goes through the platform
		// mapping.
		int mapped = keyCode;

		if (keyCode != -6 && keyCode != -7)
		{
			if (keyCode != 1 && keyCode != 6 && keyCode != 2 && keyCode != 5 && keyCode != 8)
			{
				mapped = super.getGameAction(keyCode);
			}
			else
			{
				mapped = keyCode;
			}
		}

		return mapped;
	}

	// 功能:拦截键盘输入
	public final void keyPressed(int keyCode)
	{
		try
		{
			if (this.lastKey != 0)
			{
				return;
			}
			else
			{
				// lastKey is stored before the gate below, so a key pressed during a switch still
				// blocks other keys until it is released.
				this.lastKey = keyCode;
				if (currentPage == null || busy || pendingIndex != -1 || repainting)
				{
					return;
				}

				// In state 3, any key only resumes audio and leaves suspension; the key itself is
				// not forwarded.
				if (state == 3)
				{
					audio.resume();
					state = 4;
				}
				else
				{
					// The overlay receives the mapped game action, while the page receives the raw
					// key code.
					if (this.overlay != null)
					{
						//帮助界面处理按键
						this.overlay.handleKey(getGameAction(keyCode));
					}
					else
					{
						//调用模块
						this.currentPage.keyPressed(keyCode);
					}
				}
			}
		}
		catch (Exception ex)
		{

		}
	}

	//加载图片
	public static final Image loadImage(String path)
	{
		Image loaded = null;
		try
		{
			loaded = Image.createImage(path);
		}
		catch (Exception e)
		{

		}
		return loaded;
	}

	//功能:拦截鼠标点击
	public final void pointerPressed(int x, int y)
	{
		if (currentPage == null || busy || pendingIndex != -1 || repainting)
		{
			return;
		}
		
		if (state == 3)
		{
			audio.resume();
			state = 4;
		}
		else if (this.overlay != null)
		{
			// Only taps inside the bottom-right area (x 193 to 239, y 301 to 319) reach the
			// overlay, and they arrive as the right soft key -7.
			if (192 < x && x < 240 && 300 < y && y < 320)
			{
				//右软键帮助界面
				this.overlay.handleKey(-7);
			}
		}
		else
		{
			currentPage.pointerPressed(x, y);
		}
	}

	//功能:拦截鼠标释放
	public final void pointerReleased(int x, int y)
	{
		if (currentPage == null || busy || pendingIndex != -1 || repainting)
		{
			return;
		}
		
		if (state == 3)
		{

		}
		else if (this.overlay != null)
		{

		}
		else
		{
			currentPage.pointerReleased(x, y);
		}
	}

	//功能:拦截鼠标拖动
	public final void pointerDragged(int x, int y)
	{
		if (currentPage == null || busy || pendingIndex != -1 || repainting)
		{
			return;
		}
		
		// Drags are not forwarded in any state.
		if (state == 3)
		{

		}
		else if (this.overlay != null)
		{

		}
		else
		{
			
		}
	}

	//按键弹起
	public final void keyReleased(int keyCode)
	{
		try
		{
			// lastKey is cleared before the gate, so a held key is freed even while input is
			// blocked.
			this.lastKey = 0;
			if (currentPage == null || busy || pendingIndex != -1 || repainting)
			{
				return;
			}

			// In state 3, releases are swallowed.
			if (!(state == 3))
			{
				currentPage.keyReleased(keyCode);
			}
		}
		catch (Exception ex)
		{

		}
	}

	// 功能:开启帮助界面
	public final void openOverlay(boolean closeText)
	{
		// Replaces any open overlay. While set, the overlay takes all input and paint, and
		// updatePage drops it once it is closed.
		overlay = null;
		overlay = new HelpScreen(this, closeText);
	}

	//功能:模块挂起
	public final void hideNotify()
	{
		// running doubles as a guard, so repeated hide calls act only once. When busy, the method
		// stops here and the page is not told.
		if (!this.running)
		{
			return;
		}

		this.running = false;

		if (this.busy)
		{
			return;
		}

		// Sends a release for the held key so the page does not see it stuck down.
		if (this.lastKey != 0)
		{
			this.keyReleased(this.lastKey);
		}

		if (this.currentPage != null) {
			this.currentPage.hideNotify();
		}

		// With paused set, no prompt is shown and audio is left as it is.
		if (!this.paused)
		{
			this.state = 3;
			if (this.audio != null)
			{
				this.audio.pause();
			}
		}
	}

	//功能:模块恢复
	public final void showNotify()
	{
		// state stays 3 after a resume, so the prompt remains until a key or tap.
		if (this.running)
		{
			return;
		}

		this.running = true;
		this.lastKey = 0;

		if (this.busy)
		{
			return;
		}

		if (this.currentPage != null)
		{
			this.currentPage.showNotify();
		}
	}

	public final void setPaused(boolean paused)
	{
		if (this.paused == paused) return;

		this.paused = paused;
	}

	// 功能:工具方法
	static boolean isAlive(GameCanvas canvas)
	{
		return canvas.alive;
	}

	static boolean isRepaintNeeded(GameCanvas canvas)
	{
		return canvas.needsRepaint;
	}

	static byte getState(GameCanvas canvas)
	{
		return canvas.state;
	}

	static byte setState(GameCanvas canvas, byte newState)
	{
		return canvas.state = newState;
	}

	static boolean isRunning(GameCanvas canvas)
	{
		return canvas.running;
	}

	static boolean isPainting(GameCanvas canvas)
	{
		return canvas.painting;
	}

	static BaseScreen getCurrentPage(GameCanvas canvas)
	{
		return canvas.currentPage;
	}

	static boolean setSwitching(GameCanvas canvas, boolean value)
	{
		return canvas.switching = value;
	}

	static long setFrameTime(GameCanvas canvas, long time)
	{
		return canvas.frameTime = time;
	}

	static void updatePage(GameCanvas canvas)
	{
		try
		{
			// Skips updates when there is no page, while suspended or while busy. An open overlay
			// also stops page updates, and a closed one is removed on one call so page updates
			// resume on the next.
			if (canvas.currentPage == null)
			{
				return;
			}
			
			if (canvas.state == 3)
			{
				return;
			}
			if (canvas.busy)
			{
				return;
			}

			//更新帮助界面
			if (canvas.overlay != null)
			{
				if (canvas.overlay.closed)
				{
					canvas.overlay = null;
					return;
				}
			}
			else
			{
				canvas.currentPage.update();
			}
		}
		catch (Exception ex)
		{
		
		}
	}

	static long nextFrameCount(GameCanvas canvas)
	{
		// Returns the count before incrementing it.
		return canvas.frameCount++;
	}

	static long getFrameTime(GameCanvas canvas)
	{
		return canvas.frameTime;
	}

	static long getStartTime(GameCanvas canvas)
	{
		return canvas.startTime;
	}

	static long resetFrameCount(GameCanvas canvas)
	{
		return canvas.frameCount = 0L;
	}

	static long setStartTime(GameCanvas canvas, long startTime)
	{
		return canvas.startTime = startTime;
	}

	static byte nextSequence(GameCanvas canvas)
	{
		return canvas.sequence++;
	}

	static void switchTo(GameCanvas canvas, byte pageId)
	{
		canvas.switchPage(pageId);
	}

	static byte clearPendingIndex(GameCanvas canvas)
	{
		return canvas.pendingIndex = -1;
	}

	static byte getPendingIndex(GameCanvas canvas)
	{
		return canvas.pendingIndex;
	}

	static boolean isBusy(GameCanvas canvas)
	{
		return canvas.busy;
	}

	static
	{
		// Metrics are taken from one wide character of the small system font.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = (short) (font.charWidth((char) 22269)+1);
		charWidth = (short) font.charWidth((char) 22269);
	}
}
