/*
 * Plays one cutscene on a black screen and then returns to the session page. setMovie must come
 * before start, because start builds the Animation from the stored name. paint clears the screen
 * and records whether the animation has reached its target; the next update sees that flag and
 * switches pages instead of advancing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 过场动画页（剧本 movie）：播放 /movie/<名>/<名>.sp2 的动作 0 一遍，
 * 放完后回到 StoryScene（StoryScene 进入时解除 movie 加的锁）。
 */
public final class GameScene extends BaseScreen
{
	private String movieName;

	private Animation movie;

	private boolean done;

	public final void setMovie(String name)
	{
		movieName = name;
	}

	// 进入页面
	public final void start()
	{
		done = false;
		movie = new Animation("/movie/" + movieName + "/" + movieName + ".sp2",
				"/movie/" + movieName + "/" + movieName, true);
	}

	// 离开页面
	public final void stop()
	{
		if (movie != null)
		{
			movie.dispose();
			movie = null;
		}
	}

	public final void update()
	{
		if (done)
		{
			// The switch happens on the update after the paint that set done, so the last frame is
			// shown once.
			display.showPage(display.session);
			return;
		}
		movie.update();
	}

	public final void paint(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		done = movie.hitTarget(g, new int[] { 0, 0 });
	}
}
