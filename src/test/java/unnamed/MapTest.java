/*
 * Map tests come in two parts. The first part enters scene 1 by script commands and steers the
 * hero with held keys, checking cell and pixel positions, camera offsets, the occupancy layer,
 * door changes and a conversation. The second builds GameObjects on a bare 3×3 byte grid and calls
 * a handler's update once per frame. A Probe subclass of BaseHandler records the pushActor,
 * handleTile and onTurnEnd hooks. Grid cells hold 0 for free, 1 for a wall and id + 7 where a
 * sprite stands.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** 地图：走路、撞墙、镜头跟随、进门换场景、与人对话，以及移动状态机的碰撞与到达规则。 */
public class MapTest
{
	/** 用游戏自己的脚本命令进入场景 1，主角站在 (x, y)，朝 dir */
	private static GameCanvas enter(int x, int y, int dir) throws Exception
	{
		GameCanvas c = TestSupport.boot();
		c.session.queueCommands(new Object[] {new String[] {"aplayer", "1"},
				new String[] {"scene", "1", "" + x, "" + y, "" + dir}, new String[] {"stage", "4", "0"}}, false);
		TestSupport.tick(c, 10);
		return c;
	}

	/** 按住一个键 n 帧再放开 */
	private static void hold(GameCanvas c, int gameAction, int n)
	{
		int key = c.getKeyCode(gameAction);
		c.keyPressed(key);
		TestSupport.tick(c, n);
		c.keyReleased(key);
		// One tick after the release lets the canvas register it before the next key.
		TestSupport.tick(c, 1);
	}

	@Test
	public void walksStopsAtWallCameraFollowsAndDoorChangesScene() throws Exception
	{
		GameCanvas c = enter(5, 6, 2);
		c.session.queueCommands(new String[] {"dsprite", "2"}, false); // 野狼游荡到旁边会开战，这里先请走
		TestSupport.tick(c, 2);
		MapView map = c.level;
		GameObject hero = map.findSpriteById(0);
		assertEquals(1, map.id);
		assertEquals(4, c.session.currentState);
		assertEquals(0, map.offsetY);
		hold(c, Canvas.DOWN, 150); // 8 格后撞到第 15 行的墙
		assertEquals(5, hero.cellX);
		assertEquals(14, hero.cellY);
		// Pixel positions are cell × 24.
		assertEquals(14 * 24, hero.pixelY);
		// Sixteen rows of 24 pixels exceed the 320-pixel screen by 64, so the camera clamps at
		// −64.
		assertEquals(320 - 16 * 24, map.offsetY); // 镜头跟到地图底边
		// The layer is indexed row × 12 + column, the map being 12 cells wide.
		assertEquals(0 + 7, map.extraLayer[14 * 12 + 5]); // 主角在占位层记着 id+7
		hold(c, Canvas.RIGHT, 1);
		// A one-frame tap commits a whole cell; the 20 ticks let the step finish.
		TestSupport.tick(c, 20);
		assertEquals(6, hero.cellX);
		hold(c, Canvas.DOWN, 1); // 门 (6,15)
		TestSupport.tick(c, 80);
		assertEquals(2, map.id);
		hero = map.findSpriteById(0);
		assertEquals(5, hero.cellX);
		assertEquals(1, hero.cellY);
		// Sprite 3 is found only after the new scene's sprite list has been loaded.
		assertTrue(map.findSpriteById(3) != null);
		hold(c, Canvas.DOWN, 1); // 换了场景还能接着走
		TestSupport.tick(c, 20);
		assertEquals(2, hero.cellY);
	}

	/** 载入提示写在最后一格（sloadtips 99）：之后的换场景照样换过去 */
	@Test
	public void aLoadingTipInTheLastSlotDoesNotStopTheNextSceneChanges() throws Exception
	{
		GameCanvas c = enter(5, 6, 2);
		TestSupport.run(c, new String[][] {{"sloadtips", "99", "提示"}, {"scene", "2", "5", "1", "2"}, {"stage", "4", "0"},
				{"scene", "1", "5", "6", "2"}, {"stage", "4", "0"}}, 80);
		assertEquals(1, c.level.id);
		assertEquals(4, c.session.currentState);
	}

	/** 镜头跟随时只补画露出的边：两次绘制之间走了两帧，画面也与整张重画的一样 */
	@Test
	public void scrolledMapMatchesAFullRedrawWhenTicksOutrunPaints() throws Exception
	{
		// Starting at (3, 4) leaves room to scroll both ways; the offset check below proves the
		// camera actually moved.
		GameCanvas c = enter(3, 4, 2);
		c.session.queueCommands(new String[] {"dsprite", "2"}, false);
		Image img = Image.createImage(240, 320);
		Graphics g = img.getGraphics();
		int[] moves = {Canvas.RIGHT, Canvas.DOWN, Canvas.RIGHT, Canvas.DOWN, Canvas.LEFT, Canvas.UP, Canvas.RIGHT, Canvas.DOWN};
		for (int m = 0; m < moves.length; m++)
		{
			c.keyPressed(c.getKeyCode(moves[m]));
			// Twelve rounds of two ticks per paint make the map advance twice between paints; the
			// key is released after the sixth round.
			for (int i = 0; i < 12; i++)
			{
				if (i == 6)
				{
					c.keyReleased(c.getKeyCode(moves[m]));
				}
				TestSupport.tick(c, 2);
				c.paint(g);
			}
		}
		int[] scrolled = new int[240 * 320];
		img.getRGB(scrolled, 0, 240, 0, 0, 240, 320);
		int[] full = new int[240 * 320];
		for (int k = 0; k < 2; k++) // 两个后台缓冲都整张重画
		{
			c.level.needsRedraw = true;
			c.paint(g);
		}
		img.getRGB(full, 0, 240, 0, 0, 240, 320);
		assertTrue("" + c.level.offsetX + "," + c.level.offsetY, c.level.offsetX < 0 && c.level.offsetY < 0);
		for (int i = 0; i < full.length; i++)
		{
			// The message gives the failing pixel as x = i % 240, y = i / 240.
			assertEquals("pixel " + i % 240 + "," + i / 240, full[i], scrolled[i]);
		}
	}

	@Test
	public void fireBesideThePersonOpensTheirQuestion() throws Exception
	{
		GameCanvas c = enter(4, 4, 1); // 老人在 (5,4)
		GameObject man = c.level.findSpriteById(1);
		// FIRE while facing the adjacent cell starts the old man's script.
		hold(c, Canvas.FIRE, 1);
		TestSupport.tick(c, 5);
		assertFalse(c.session.messageBox.isHidden());
		assertEquals(3, man.action); // 老人转向主角（左）
		// 翻完对白，直到出现“歇一会|不用了”的选择
		for (int i = 0; i < 20 && c.session.messageBox.choiceCount == 0; i++)
		{
			hold(c, Canvas.FIRE, 1);
			TestSupport.tick(c, 5);
		}
		assertEquals(2, c.session.messageBox.choiceCount);
		// DOWN moves to the second choice, which the script reports as resultCode 1.
		hold(c, Canvas.DOWN, 1);
		for (int i = 0; i < 3 && c.session.messageBox.choiceCount != 0; i++)
		{
			hold(c, Canvas.FIRE, 1);
			TestSupport.tick(c, 5);
		}
		assertEquals(1, c.session.resultCode);
	}

	// ---- 移动状态机 ----

	/** 记下各个钩子被调用的情况 */
	static final class Probe extends BaseHandler
	{
		/**
		 * −2 is a sentinel that update never reports; −1 means wall or map edge.
		 */
		int blocker = -2;
		int arrivals;
		int turnEnds;

		Probe()
		{
			super(null);
		}

		public boolean pushActor(GameObject o, int blockerId)
		{
			blocker = blockerId;
			// Returning false refuses the push, so the mover stays put.
			return false;
		}

		public void handleTile(GameObject o)
		{
			arrivals++;
		}

		public boolean onTurnEnd(GameObject o)
		{
			turnEnds++;
			return false;
		}
	}

	/** 3×3 的空地图上，在 (x, y) 放一个速度 4 像素/帧的精灵 */
	private static GameObject sprite(int id, int x, int y, BaseHandler h, byte[] cells) throws Exception
	{
		TestSupport.device();
		// Speed byte 2 indexes ExpTable.stepPixels; setPixels writes the sprite's id + 7 into its
		// cell.
		GameObject o = new GameObject(id, "", x, y, (byte) 2, (byte) 0, (byte) 2, "npc", h, null, (byte) 0, null, 24, 0);
		o.setPixels(3, 3, cells);
		return o;
	}

	@Test
	public void stepMovesTheMarkAndArrivesOnce() throws Exception
	{
		byte[] cells = new byte[9];
		Probe p = new Probe();
		GameObject o = sprite(1, 0, 1, p, cells);
		assertEquals(8, cells[3]);
		// baseState picks the direction (1 is +x here) and layerIndex the cells still to walk.
		o.baseState = 1;
		o.layerIndex = 1;
		p.update(o);
		assertEquals(0, cells[3]); // 一起步，占位标记就移到目标格
		assertEquals(8, cells[4]);
		// At 4 pixels a frame a cell takes 6 updates: the first one plus four in this loop make
		// five, and the sixth below reaches 24.
		for (int i = 2; i < 24 / ExpTable.stepPixels[2]; i++)
		{
			p.update(o);
		}
		assertEquals(0, p.arrivals);
		p.update(o); // 走完 24 像素
		assertEquals(24, o.pixelX);
		assertEquals(1, o.cellX);
		assertEquals(1, p.arrivals);
		// The arrival fires once, at 24 pixels, with one turn end; the step count then drops to 0.
		assertEquals(1, p.turnEnds);
		assertEquals(0, o.layerIndex);
	}

	@Test
	public void bumpReportsTheBlockerAndDropsTheSteps() throws Exception
	{
		byte[] cells = new byte[9];
		Probe p = new Probe();
		GameObject o = sprite(1, 1, 1, p, cells);
		sprite(5, 1, 0, new BaseHandler(null), cells); // 上方站着 5 号
		cells[1 * 3 + 2] = 1; // 右边是墙
		o.baseState = 0;
		o.layerIndex = 3;
		// Moving up (baseState 0) meets sprite 5: its id goes to pushActor and the remaining steps
		// are cleared.
		p.update(o);
		assertEquals(5, p.blocker);
		assertEquals(0, o.layerIndex);
		o.baseState = 1;
		o.layerIndex = 1;
		p.update(o);
		assertEquals(-1, p.blocker);
		GameObject e = sprite(2, 0, 2, p, cells);
		e.baseState = 2;
		e.layerIndex = 1;
		p.blocker = -2;
		p.update(e); // 地图外也算墙
		assertEquals(-1, p.blocker);
		assertEquals(2, e.cellY);
	}

	@Test
	public void scriptedMovesRunOnceAndWaitWhenBlocked() throws Exception
	{
		byte[] cells = new byte[9];
		SerialHandler h = new SerialHandler(null);
		GameObject o = sprite(1, 0, 0, h, cells);
		// Each queue entry is a direction and a cell count: two cells in +x, then one down.
		o.setAnimation(new ObjectQueue(new Object[] {new String[] {"1", "2"}, new String[] {"2", "1"}}));
		int cell = 24 / ExpTable.stepPixels[2]; // 走一格的帧数
		for (int i = 0; i < 2 * cell; i++)
		{
			h.update(o);
		}
		assertEquals(2, o.cellX);
		assertEquals(0, o.cellY);
		assertEquals(48, o.pixelX);
		for (int i = 0; i < cell; i++)
		{
			h.update(o);
		}
		assertEquals(24, o.pixelY);
		assertFalse(o.animationDone);
		// One update past the last step marks the queue finished.
		h.update(o);
		assertTrue(o.animationDone);
		AutoHandler a = new AutoHandler(null);
		GameObject g = sprite(2, 1, 1, a, cells);
		g.setAnimation(new ObjectQueue(new Object[] {new String[] {"1", "1"}}));
		// Sprite 1 now stands at (2, 1), right where g wants to go.
		a.update(g); // 被 1 号挡住：保留步数，等着再试
		assertEquals(1, g.layerIndex);
		assertEquals(1, g.cellX);
	}
}
