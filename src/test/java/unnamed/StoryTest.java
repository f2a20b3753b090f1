/*
 * Drives the story engine through its real key handling and frame loop. Each test boots a new
 * canvas, queues script commands or presses keys, advances frames, then checks session state,
 * switch memory, message-box fields or painted pixels. ExpressionEvaluator is also called
 * directly, to check operators without running a script.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** 剧本：标题 → 新游戏（0 号剧本：对话、翻页、选择、分支、变量、过场、地图），以及 if/end、var、表达式、trigger 的规则。 */
public class StoryTest
{
	/**
	 * Turns a game action into the device key code, ticks one frame with the key held and two
	 * after release, so each call costs three frames.
	 */
	private static void key(GameCanvas c, int action)
	{
		int k = c.getKeyCode(action);
		c.keyPressed(k);
		TestSupport.tick(c, 1);
		c.keyReleased(k);
		TestSupport.tick(c, 2);
	}

	@Test
	public void titleNewGameRunsScriptZeroToTheMap() throws Exception
	{
		GameCanvas c = TestSupport.boot();
		StoryScene s = c.session;
		TestSupport.tick(c, 3);
		assertEquals(0, s.currentState); // 标题
		key(c, Canvas.FIRE); // 新游戏
		TestSupport.tick(c, 3);
		MessageBox box = s.messageBox;
		assertFalse(box.isHidden());
		assertEquals(5, s.currentState);
		assertEquals("萧云", box.title); // 说话人是主角
		assertTrue(DataTables.isEventSet(0));
		key(c, Canvas.FIRE); // 整页显示
		assertTrue(box.textLength < box.text.length()); // 一页放不下
		key(c, Canvas.FIRE); // 下一页
		assertTrue(box.textStart > 0);
		assertFalse(box.isHidden());
		// Bounded to 10 pages, so a dialogue that never reaches its choices fails the assertion
		// instead of looping forever.
		for (int i = 0; i < 10 && box.choicesText == null; i++)
		{
			key(c, Canvas.FIRE);
		}
		assertEquals(2, box.choiceCount);
		key(c, Canvas.DOWN); // 回家
		for (int i = 0; i < 5 && box.text.startsWith("要去"); i++)
		{
			key(c, Canvas.FIRE);
		}
		// DOWN picked the second of two choices, which arrives as resultCode 1; switches[1] then
		// holds the 20 written by that branch.
		assertEquals(1, s.resultCode);
		assertEquals(20, s.switches[1]);
		assertEquals("你决定先回家。", box.text);
		key(c, Canvas.FIRE);
		key(c, Canvas.FIRE);
		for (int i = 0; i < 300 && s.currentState != 4; i++)
		{
			TestSupport.tick(c, 1);
		}
		assertEquals(4, s.currentState); // 淡出、过场之后到了地图
		assertEquals(1, c.level.id);
		assertEquals(3, c.level.findSpriteById(0).cellX);
		assertEquals(0, s.activeLocks);
	}

	/** 文本里的 \" 画成引号（与直接写引号一样），不画反斜杠 */
	@Test
	public void escapedQuoteIsDrawnAsAQuote() throws Exception
	{
		GameCanvas c = TestSupport.boot();
		// Both captures follow the same stage command, so only the text differs between them.
		TestSupport.run(c, new String[][] {{"stage", "5", "0"}}, 3);
		assertArrayEquals(sayAndGrab(c, "他说\"走\""), sayAndGrab(c, "他说\\\"走\\\""));
	}

	private static int[] sayAndGrab(GameCanvas c, String text)
	{
		TestSupport.run(c, new String[][] {{"say", "-1", text}}, 3);
		key(c, Canvas.FIRE); // 整页显示
		// A black 240x320 image gives both captures the same background; the FIRE after the grab
		// closes the box before the next call.
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		c.session.messageBox.paint(g);
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		key(c, Canvas.FIRE);
		return rgb;
	}

	/** 带标题的选择列表（list 3）：往下翻出第一屏再往上一行，可见的几行不跳 */
	@Test
	public void headedListKeepsItsRowsWhenTheSelectionMovesBackUp() throws Exception
	{
		GameCanvas c = TestSupport.boot();
		TestSupport.run(c, new String[][] {{"list", "3", "选一个", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十"}}, 30);
		ItemList list = (ItemList) c.session.effectLayer.getPayload();
		// Eight DOWN moves scroll past the first screen of ten items, so firstVisible has moved;
		// one UP stays within the visible rows and must leave it alone.
		for (int i = 0; i < 8; i++)
		{
			key(c, Canvas.DOWN);
		}
		int first = list.firstVisible;
		assertTrue(first > 0);
		key(c, Canvas.UP);
		assertEquals(first, list.firstVisible);
	}

	@Test
	public void falseIfSkipsToItsOwnEndThroughNestedBlocks() throws Exception
	{
		GameCanvas c = TestSupport.boot();
		// Trace: the false 1=0 skips past the nested if/end to its own end, so mem[5] keeps 0;
		// mem[6]=7 runs; 2>1 holds, the inner !(2>1) skips mem[7]=1, and mem[8]=4 runs.
		TestSupport.run(c, new String[][] {{"var", "mem[5]=0"}, {"if", "1=0"}, {"var", "mem[5]=1"}, {"if", "1=1"},
				{"var", "mem[5]=2"}, {"end"}, {"var", "mem[5]=3"}, {"end"}, {"var", "mem[6]=7"},
				{"if", "2>1"}, {"if", "!(2>1)"}, {"var", "mem[7]=1"}, {"end"}, {"var", "mem[8]=4"}, {"end"}}, 3);
		int[] mem = c.session.switches;
		assertEquals(0, mem[5]);
		assertEquals(7, mem[6]);
		assertEquals(0, mem[7]);
		assertEquals(4, mem[8]);
	}

	@Test
	public void varAndTheEvaluatorsOperators() throws Exception
	{
		GameCanvas c = TestSupport.boot();
		ExpressionEvaluator ev = new ExpressionEvaluator(c);
		// (2+3)*4 = 20, then 10/5 = 2 and 2%3 = 2 left to right, giving 20-2 = 18; mem[4] reads
		// 18+1 = 19.
		TestSupport.run(c, new String[][] {{"var", "mem[3]=(2+3)*4-10/5%3"}, {"var", "mem[4]=mem[3]+1"}, {"money", "50"}}, 3);
		assertEquals(18, c.session.switches[3]);
		assertEquals(19, c.session.switches[4]);
		assertTrue(ev.evaluate("mem[3]>17&mem[4]<20"));
		assertFalse(ev.evaluate("!(mem[3]=18)"));
		assertTrue(ev.evaluate("(1=2)|(2=2)"));
		assertFalse(ev.evaluate("(1=2)&(2=2)"));
		assertFalse(ev.evaluate("1=2|2=2")); // “=” 比 & | 结合得松：1=((2|2)=2)
		assertTrue(ev.evaluate("(1>2)|!(3<1)"));
		assertTrue(ev.evaluate("money=50"));
		assertFalse(ev.evaluate("event[100]"));
		TestSupport.run(c, new String[][] {{"item", "1", "2"}}, 3);
		assertTrue(ev.evaluate("item[1,2]"));
		assertFalse(ev.evaluate("item[1,3]"));
	}

	@Test
	public void triggerRunsItsScriptBeforeTheWaitingCommands() throws Exception
	{
		GameCanvas c = TestSupport.boot();
		StoryScene s = c.session;
		// The stored slash-separated script runs ahead of the queued line, so mem[9] copies 2 and
		// mem[8] ends at 2*10 = 20.
		TestSupport.run(c, new String[][] {{"cevent", "1", "var,mem[8]=2/var,mem[9]=mem[8]"}, {"trigger", "-1"},
				{"var", "mem[8]=mem[8]*10"}}, 3);
		assertEquals(2, s.switches[9]);
		assertEquals(20, s.switches[8]);
		TestSupport.run(c, new String[][] {{"trigger", "100"}, {"var", "mem[10]=1"}}, 3); // 100 号剧本先显示提示并等它
		assertEquals("读档完成", s.messageBox.text);
		// mem[10]=1 waits behind the open message, so it is still 0.
		assertEquals(0, s.switches[10]);
		assertTrue(DataTables.isEventSet(100));
		// With no key pressed, 40 frames close the prompt and let the waiting command run.
		TestSupport.tick(c, 40);
		assertTrue(s.messageBox.isHidden());
		assertEquals(1, s.switches[10]);
	}
}
