/*
 * Menu and shop tests share start(), which queues the opening script's setup commands and ticks
 * until the hero stands on scene 1. Navigation then presses and releases keys with two ticks each
 * way. Screens are told apart by c.menu.mode: 0 is home, 2 the weapon book, 3 the gold
 * confirmation, 4 upgrade and 5 items in these tests. Effects are read from session money,
 * DataTables counts, hero equipment and skillIds. closeMessages empties the command queue and
 * message boxes that menu actions leave before later checks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** 菜单与商店：用药、炼化与装备、升级的价格规则，商店的买与卖。 */
public class MenuTest
{
	/** 新游戏的一段（与剧本 0 相同的命令）：入队、背包、金钱、半血，站在场景 1 的地图上 */
	static GameCanvas start() throws Exception
	{
		GameCanvas c = TestSupport.boot();
		// Three potions (item 1), one ore (item 3), armour 20 equipped, 200 money and HP lowered
		// to 40.
		c.session.queueCommands(new Object[] {new String[] {"aplayer", "1"}, new String[] {"item", "1", "3"},
				new String[] {"item", "3", "1"}, new String[] {"equip", "20", "1"}, new String[] {"money", "200"},
				new String[] {"state", "40", "10"}, new String[] {"sforging", "0", "0", "1", "1"},
				new String[] {"sforging", "0", "1", "1", "0"}, new String[] {"scene", "1", "3", "8", "2"},
				new String[] {"stage", "4", "0"}, new String[] {"dsprite", "2"}}, false);
		TestSupport.tick(c, 15);
		return c;
	}

	/** 按下并松开（负数为软键码，否则为游戏动作） */
	static void key(GameCanvas c, int gameAction, int times)
	{
		for (int i = 0; i < times; i++)
		{
			// Negative values pass through unchanged as raw soft-key codes (−6 left, −7 right).
			int k = gameAction < 0 ? gameAction : c.getKeyCode(gameAction);
			c.keyPressed(k);
			TestSupport.tick(c, 2);
			c.keyReleased(k);
			TestSupport.tick(c, 2);
		}
	}

	/** 地图上按左软键进菜单，回到主页，光标移到第 row 项并确定 */
	static void openPage(GameCanvas c, int row)
	{
		// The left soft key opens the menu: state 1, home mode 0.
		c.keyPressed(-6);
		TestSupport.tick(c, 2);
		assertEquals(1, c.session.currentState);
		assertEquals(0, c.menu.mode);
		// 放开左软键不交给刚打开的菜单：仍在主页
		c.keyReleased(-6);
		TestSupport.tick(c, 2);
		assertEquals(0, c.menu.mode);
		key(c, Canvas.DOWN, row);
		key(c, Canvas.FIRE, 1);
	}

	/** 神兵谱里选第二件（玄铁剑）并炼化 */
	static void forgeTheSecondWeapon(GameCanvas c)
	{
		key(c, Canvas.DOWN, 1); // 玄铁剑
		key(c, Canvas.FIRE, 1);
		key(c, Canvas.DOWN, 1); // 炼化
		key(c, Canvas.FIRE, 1);
		TestSupport.tick(c, 5);
	}

	static Actor hero(GameCanvas c)
	{
		return (Actor) c.session.actors.elementAt(0);
	}

	@Test
	public void itemPageUsesAPotionOnTheHeroAndSellsAMaterial() throws Exception
	{
		GameCanvas c = start();
		openPage(c, 3); // 道具
		assertEquals(5, c.menu.mode);
		// Two FIREs select the potion, then use it: 40 + 50 = 90 HP.
		key(c, Canvas.FIRE, 2); // 选中小还丹，使用
		assertEquals(90, hero(c).getStat(3, 0));
		assertEquals(2, DataTables.getItemInfo(1).count);
		key(c, Canvas.FIRE, 2); // 再用一颗：血不超过上限
		assertEquals(100, hero(c).getStat(3, 0));
		// At 100 HP a potion restoring no MP is rejected, so the count stays at 1 once the message
		// closes.
		key(c, Canvas.FIRE, 2); // 血满，回蓝为 0 的药被拒
		closeMessages(c);
		assertEquals(1, DataTables.getItemInfo(1).count);
		key(c, Canvas.DOWN, 2); // 取消
		key(c, Canvas.FIRE, 1);
		key(c, Canvas.RIGHT, 1); // 材料页：玄铁矿，卖出得半价
		key(c, Canvas.FIRE, 1);
		key(c, Canvas.DOWN, 1);
		key(c, Canvas.FIRE, 1);
		// Selling the ore pays half its 100 price: 200 + 50 = 250.
		assertEquals(250, c.session.money);
		assertEquals(0, DataTables.getItemInfo(3).count);
		// The right soft key backs out to home (mode 0) and then closes the menu back to the map
		// (state 4).
		key(c, -7, 1);
		assertEquals(0, c.menu.mode);
		key(c, -7, 1);
		TestSupport.tick(c, 5);
		assertEquals(4, c.session.currentState);
	}

	@Test
	public void forgingUsesMaterialsTeachesTheSkillAndTheWeaponIsEquipped() throws Exception
	{
		GameCanvas c = start();
		openPage(c, 1); // 神兵谱
		assertEquals(2, c.menu.mode);
		forgeTheSecondWeapon(c);
		ItemDef sword = DataTables.getItemDef(1);
		assertEquals(1, sword.flags);
		assertEquals(0, DataTables.getItemDef(0).flags); // 青锋剑做了材料
		assertEquals(0, DataTables.getItemInfo(3).count); // 玄铁矿用掉
		// The forging fee is 100: 200 → 100.
		assertEquals(100, c.session.money); // 炼化费 100
		assertEquals(12, hero(c).skillIds[1]); // 习得破军
		closeMessages(c);
		// Attack is the sum of layers 0 and 3; equipping the forged sword adds 20 and clears its
		// flags from 1 to 0.
		int attack = hero(c).getStat(6, 0) + hero(c).getStat(6, 3);
		key(c, Canvas.DOWN, 1); // 装备
		key(c, Canvas.FIRE, 1);
		assertEquals(1, hero(c).equipment[0]);
		assertEquals(0, sword.flags);
		assertEquals(attack + 20, hero(c).getStat(6, 0) + hero(c).getStat(6, 3));
	}

	/** 提示框显示时按下确定、框关后才放开：这一下不再重复菜单的动作（不再炼化一次） */
	@Test
	public void aKeyPressedWhileTheMessageShowsDoesNotRepeatTheMenuAction() throws Exception
	{
		GameCanvas c = start();
		openPage(c, 1); // 神兵谱，玄铁剑，炼化
		key(c, Canvas.DOWN, 1);
		key(c, Canvas.FIRE, 1);
		key(c, Canvas.DOWN, 1);
		key(c, Canvas.FIRE, 1);
		assertTrue(!c.session.messageBox.isHidden()); // “炼化成功！”
		// FIRE is pressed while the message shows and released only after it closes; that release
		// must not reach the menu as a confirm.
		c.keyPressed(c.getKeyCode(Canvas.FIRE));
		closeMessages(c);
		c.keyReleased(c.getKeyCode(Canvas.FIRE));
		TestSupport.tick(c, 2);
		assertEquals(2, c.menu.mode); // 材料已用完：重复炼化会进“金币代替”的确认页（模式 3）
		assertEquals(100, c.session.money);
		key(c, Canvas.FIRE, 1); // 之后的按键照常：再炼化一次，材料不够进确认页
		assertEquals(3, c.menu.mode);
	}

	/** 关掉菜单动作排进的提示框：定时的等它关，等按键的按一下确定（一帧内松开，松开时菜单仍忙，不会再触发菜单） */
	static void closeMessages(GameCanvas c)
	{
		// At most 20 rounds; boxes with a background close on a timer, the others get a one-tick
		// FIRE tap.
		for (int i = 0; i < 20 && (c.session.commandQueue.size() > 0 || !c.session.messageBox.isHidden()); i++)
		{
			if (!c.session.messageBox.isHidden() && !c.session.messageBox.hasBackground)
			{
				c.keyPressed(c.getKeyCode(Canvas.FIRE));
				TestSupport.tick(c, 1);
				c.keyReleased(c.getKeyCode(Canvas.FIRE));
			}
			TestSupport.tick(c, 10);
		}
	}

	@Test
	public void upgradeCostsTheLastTailValueAndIsRefusedWhenGoldIsShort() throws Exception
	{
		GameCanvas c = start();
		openPage(c, 2); // 升级
		assertEquals(4, c.menu.mode);
		key(c, Canvas.FIRE, 1); // 选主角
		key(c, Canvas.RIGHT, 1); // 技能页：剑气 1 级，升级要 300 两
		key(c, Canvas.FIRE, 2); // 选中，升级
		// The skill upgrade costs 300 but only 200 is held, so money and skillIds stay unchanged.
		assertEquals(200, c.session.money);
		assertEquals(10, hero(c).skillIds[0]);
		closeMessages(c); // 金钱不足，短信换取未发送
		assertEquals(200, c.session.money);
		key(c, -7, 1);
		// The home cursor stays on "upgrade", so FIRE reopens it.
		key(c, Canvas.FIRE, 1); // 主页仍在“升级”
		int defence = hero(c).getStat(7, 0) + hero(c).getStat(7, 3);
		key(c, Canvas.FIRE, 1); // 选主角，装备页：布衣 1 级，升级要 50 两
		key(c, Canvas.FIRE, 2);
		// Upgrading armour 20 to 21 costs 50 (200 → 150) and swaps the bag counts; defence loses 5
		// and gains 10.
		assertEquals(150, c.session.money);
		assertEquals(21, hero(c).equipment[1]);
		assertEquals(1, DataTables.getItemInfo(21).count);
		assertEquals(0, DataTables.getItemInfo(20).count);
		assertEquals(defence - 5 + 10, hero(c).getStat(7, 0) + hero(c).getStat(7, 3));
		assertEquals(40, hero(c).getStat(3, 0)); // 换装不回血
	}

	/** 升级的技能页翻过四行后退出，再开神兵谱：仍从第一件排起（第二件是玄铁剑，能炼化） */
	@Test
	public void weaponBookOpenedAfterAScrolledSkillListStartsAtItsFirstWeapon() throws Exception
	{
		GameCanvas c = start();
		// Seven skills make the list scroll past four rows.
		hero(c).skillIds = new short[] {10, 12, 10, 12, 10, 12, 10, 0};
		openPage(c, 2); // 升级
		key(c, Canvas.FIRE, 1); // 选主角
		key(c, Canvas.RIGHT, 1); // 技能页
		key(c, Canvas.DOWN, 7);
		key(c, -7, 1);
		// UP moves from row 2 (upgrade) to row 1 (weapon book).
		key(c, Canvas.UP, 1); // 神兵谱
		key(c, Canvas.FIRE, 1);
		assertEquals(2, c.menu.mode);
		forgeTheSecondWeapon(c);
		assertEquals(1, DataTables.getItemDef(1).flags);
	}

	@Test
	public void shopBuysWithMoneyRefusesWhatItCannotPayAndBuysBackAtHalfPrice() throws Exception
	{
		GameCanvas c = start();
		// The potion costs 20 (200 → 180) and the ore 100 (180 → 80); the third purchase fails
		// because 80 < 100.
		c.session.queueCommands(new String[] {"shop", "0", "1", "3"}, false);
		TestSupport.tick(c, 5);
		assertEquals(2, c.session.currentState);
		key(c, Canvas.FIRE, 2); // 小还丹，确定
		assertEquals(180, c.session.money);
		assertEquals(4, DataTables.getItemInfo(1).count);
		key(c, Canvas.DOWN, 1); // 玄铁矿 100 两
		key(c, Canvas.FIRE, 2);
		assertEquals(80, c.session.money);
		key(c, Canvas.FIRE, 2); // 钱不够
		closeMessages(c);
		assertEquals(80, c.session.money);
		assertEquals(2, DataTables.getItemInfo(3).count);
		key(c, -7, 1);
		TestSupport.tick(c, 5);
		assertEquals(4, c.session.currentState);
		// "shop 1" opens selling: half of 20 gives 80 + 10 = 90, and the potion stays listed
		// because 3 remain.
		c.session.queueCommands(new String[] {"shop", "1"}, false);
		TestSupport.tick(c, 5);
		assertEquals(2, c.session.currentState);
		key(c, Canvas.FIRE, 2); // 卖一颗小还丹，半价
		assertEquals(90, c.session.money);
		assertEquals(3, DataTables.getItemInfo(1).count);
		assertTrue(c.shop.shopItems.contains(DataTables.getItemInfo(1)));
	}
}
