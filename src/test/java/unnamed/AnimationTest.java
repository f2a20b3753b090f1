/*
 * Exercises the animation code three ways. A scripted "movie" command runs on a booted canvas
 * until the page returns to the story scene. A standalone Animation is stepped one update at a
 * time against the 30-slice frames of its resource. An AnimationLayer's effects are written to a
 * byte stream and read back. The first test must alternate paint and tick, because its loop waits
 * on the current page and advances only through both calls.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** 动画：剧本 movie 播放过场后回到剧情；动作逐帧前进、放完一遍即结束；天气效果的存读。 */
public class AnimationTest
{
	@Test
	public void movieCommandPlaysTheCutSceneAndReturns() throws Exception
	{
		GameCanvas c = TestSupport.boot();
		Graphics g = Image.createImage(240, 320).getGraphics();
		StoryScene s = c.session;
		// The lock count before the command is the baseline: the cut scene adds exactly one lock
		// while it plays and must release it when control returns.
		int locks = s.activeLocks;
		s.queueCommands(new String[][] { { "movie", "0" } }, false);
		TestSupport.tick(c, 2);
		assertSame(c.gameScene, GameCanvas.getCurrentPage(c));
		assertEquals(locks + 1, s.activeLocks); // 剧本等过场放完
		// At most 95 paint-and-tick rounds; the loop ends as soon as the current page stops being
		// the game scene, so the cut scene has to finish within that bound.
		for (int i = 0; i < 95 && GameCanvas.getCurrentPage(c) == c.gameScene; i++)
		{
			c.paint(g);
			TestSupport.tick(c, 1);
		}
		assertSame(s, GameCanvas.getCurrentPage(c));
		assertEquals(locks, s.activeLocks);
	}

	@Test
	public void actionAdvancesByDurationAndEndsAfterOnePass() throws Exception
	{
		TestSupport.device();
		Graphics g = Image.createImage(240, 320).getGraphics();
		// /movie/0/0：动作 0 = 帧 0、1、2，各 30 个时间片
		Animation a = new Animation("/movie/0/0.sp2", "/movie/0/0", true);
		a.setAnim(0);
		assertEquals(0, a.currentFrame());
		// Frame 0 lasts 30 updates, so after 29 it still shows and the 30th switches to frame 1;
		// the 59 updates below bring the total to 89, inside frame 2 (updates 60 to 89).
		for (int i = 0; i < 29; i++)
		{
			a.update();
		}
		assertEquals(0, a.currentFrame());
		a.update();
		assertEquals(1, a.currentFrame());
		for (int i = 0; i < 59; i++)
		{
			a.update();
		}
		assertEquals(2, a.currentFrame());
		// hitTarget reports the end of a pass: false at 89 updates, true after the 90th (3 frames
		// × 30), which also wraps the frame index to 0.
		assertFalse(a.hitTarget(g, new int[] { 0, 0 }));
		a.update();
		assertTrue(a.hitTarget(g, new int[] { 0, 0 }));
		assertEquals(0, a.currentFrame()); // 循环回第一帧
		a.reset();
		// reset clears the finished flag that the completed pass set.
		assertFalse(a.hitTarget(g, new int[] { 0, 0 }));
		assertEquals(240, a.frameWidth(0)); // 底图 240×320
		assertEquals(320, a.frameHeight(0));
	}

	@Test
	public void rainIsKeptInTheSaveAndOtherEffectsAreNot() throws Exception
	{
		TestSupport.device();
		AnimationLayer layer = new AnimationLayer(null);
		layer.addEffect(4, 40, 100, 0, null);
		layer.addEffect(3, 2147483646, 30, 70, null);
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		layer.save(new java.io.DataOutputStream(bytes));
		// setEffect(-1) empties the effect list, so anything load returns must come from the
		// bytes.
		layer.setEffect(-1);
		assertEquals(0, layer.effects.size());
		// Only the rain entry (type 3) survives the round trip; its third and fourth addEffect
		// arguments come back at indices 2 and 4 of the returned array.
		int[] rain = layer.load(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(30, rain[2]); // 雨点数
		assertEquals(70, rain[4]); // 闪电间隔
		// Saving again from this layer gives a stream that loads as null: the load above handed
		// the rain values to the caller without leaving a rain effect in the layer to save.
		layer.save(new java.io.DataOutputStream(bytes = new java.io.ByteArrayOutputStream()));
		assertEquals(null, layer.load(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()))));
	}
}
