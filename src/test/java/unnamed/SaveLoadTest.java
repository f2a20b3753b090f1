/*
 * Round trips through save and load. The first test records scene, hero cell, party stats,
 * equipment, money, a switch and an item count, saves slot 1 by script, changes them all, loads
 * and compares. The second calls saveGame directly, boots a fresh canvas and takes the title's
 * second entry; the third loads an empty slot.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** 存档与读档：剧本的 save/load 往返恢复场景、主角位置、队伍（等级、血、装备）、背包、金钱与变量；空档读不出。 */
public class SaveLoadTest
{
	@Test
	public void saveThenLoadRestoresTheGame() throws Exception
	{
		GameCanvas c = TestSupport.boot();
		StoryScene s = c.session;
		TestSupport.run(c, new String[][] {{"aplayer", "1"}, {"aplayer", "2"}, {"scene", "1", "3", "4", "2"}, {"stage", "4", "0"},
				{"dsprite", "2"}, {"money", "150"}, {"var", "mem[2]=7"}, {"item", "1", "3"}, {"equip", "20", "1"}}, 60);
		// Holding DOWN for 30 ticks moves the hero off the start cell so the position check is
		// meaningful.
		int key = c.getKeyCode(Canvas.DOWN);
		c.keyPressed(key);
		TestSupport.tick(c, 30);
		c.keyReleased(key);
		TestSupport.tick(c, 30);
		GameObject hero = c.level.findSpriteById(0);
		int x = hero.cellX, y = hero.cellY;
		assertTrue(y > 4); // 走了几步
		Actor a = (Actor) s.actors.elementAt(0);
		a.setStat(3, 0, 33, true);
		a.setStat(0, 0, 5, true);
		// The array is cloned so later equip calls cannot alter the snapshot.
		short[] equipment = (short[]) a.equipment.clone();
		int money = s.money, potions = DataTables.getItemInfo(1).count;
		// The equipment slot is itemType − 10.
		assertEquals(20, equipment[DataTables.getItemInfo(20).itemType - 10]);
		TestSupport.run(c, new String[][] {{"save", "1"}}, 60);
		assertEquals(1, s.resultCode);

		// 改掉：换场景、花钱、改变量、用掉物品、受伤、卸下装备、离队
		TestSupport.run(c, new String[][] {{"scene", "2", "5", "1", "2"}, {"stage", "4", "0"}, {"money", "-100"},
				{"var", "mem[2]=1"}, {"item", "1", "-2"}, {"dplayer", "2"}}, 60);
		a.setStat(3, 0, 90, true);
		a.setStat(0, 0, 9, true);
		// equip(..., false) takes the armour off.
		a.equip(DataTables.getItemInfo(20), false);
		assertEquals(2, c.level.id);

		TestSupport.run(c, new String[][] {{"load", "1"}}, 60);
		assertEquals(1, s.resultCode);
		assertEquals(1, c.level.id);
		hero = c.level.findSpriteById(0);
		assertEquals(x, hero.cellX);
		assertEquals(y, hero.cellY);
		assertEquals(money, s.money);
		assertEquals(7, s.switches[2]);
		assertEquals(potions, DataTables.getItemInfo(1).count);
		// dplayer removed the second member; load brings the party back to two.
		assertEquals(2, s.actors.size());
		a = (Actor) s.actors.elementAt(0);
		assertEquals(33, a.getStat(3, 0));
		assertEquals(5, a.getStat(0, 0));
		assertEquals(20, a.equipment[DataTables.getItemInfo(20).itemType - 10]);
		assertEquals(equipment.length, a.equipment.length);
	}

	@Test
	public void titleContinueAfterARestartLoadsTheMenuSlot() throws Exception
	{
		GameCanvas c = TestSupport.boot();
		TestSupport.run(c, new String[][] {{"aplayer", "1"}, {"scene", "2", "5", "1", "2"}, {"stage", "4", "0"}, {"money", "321"}}, 60);
		// The save uses the level's own saveEnabled flag.
		assertTrue(c.session.saveGame(1, c.level.saveEnabled)); // 菜单“存储进度”存的 1 号档
		c = TestSupport.boot(); // 重新启动程序：标题
		assertEquals(0, c.session.currentState);
		// DOWN then FIRE on the title selects the second entry, "continue".
		TestSupport.press(c, c.getKeyCode(Canvas.DOWN));
		TestSupport.press(c, c.getKeyCode(Canvas.FIRE)); // 继续游戏
		TestSupport.tick(c, 40);
		assertEquals(4, c.session.currentState);
		assertEquals(2, c.level.id);
		assertEquals(5, c.level.findSpriteById(0).cellX);
		assertEquals(321, c.session.money);
		assertEquals("读档完成", c.session.messageBox.text); // 100 号剧本
	}

	@Test
	public void loadingAnEmptySlotLoadsNothing() throws Exception
	{
		GameCanvas c = TestSupport.boot();
		TestSupport.run(c, new String[][] {{"money", "40"}, {"load", "3"}}, 60);
		// An empty slot gives result 0, and the money set just before it is left at 40.
		assertEquals(0, c.session.resultCode);
		assertEquals(40, c.session.money);
	}
}
