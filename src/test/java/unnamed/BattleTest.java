/*
 * Battle tests boot the game, set up scene 1 through script commands, open a fight with a "fight"
 * command, then press keys and tick until the session leaves state 3 (in battle) for state 4
 * (map). Outcomes are read from the session (resultCode, money, activeLocks), from the hero
 * Actor's stats through getStat(stat, layer) and from shared DataTables item counts. The last test
 * calls Actor's damage, skill and item methods directly, with no battle running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** 战斗：脚本 fight 打到胜利（经验、金钱、掉落、升级），战斗中用药与逃跑；伤害、技能、物品与等级上限的规则。 */
public class BattleTest
{
	/** 进入场景 1（只带主角和两颗小还丹，请走野狼），再由脚本开战 */
	private static GameCanvas fight(String enemies) throws Exception
	{
		GameCanvas c = TestSupport.boot();
		c.session.queueCommands(new Object[] {new String[] {"aplayer", "1"},
				new String[] {"scene", "1", "5", "6", "2"}, new String[] {"stage", "4", "0"},
				new String[] {"dsprite", "2"}, new String[] {"item", "1", "2"}}, false);
		TestSupport.tick(c, 10);
		// The string is split on spaces into one command; the first argument allows flight (0
		// forbids it in the flee test), the fourth is the enemy count and the rest are enemy ids,
		// so "2 202 202" gives two wolves.
		c.session.queueCommands(("fight " + enemies).split(" "), false);
		TestSupport.tick(c, 10);
		// Ten ticks are enough for the battle screen to open; failing here means the fight command
		// was not accepted.
		assertEquals(3, c.session.currentState);
		return c;
	}

	private static void keys(GameCanvas c, int[] actions)
	{
		for (int i = 0; i < actions.length; i++)
		{
			// Each game action is mapped to the device key code, pressed, then given two ticks so
			// the battle menu consumes it before the next key arrives.
			TestSupport.press(c, c.getKeyCode(actions[i]));
			TestSupport.tick(c, 2);
		}
	}

	private static final int[] ATTACK = {Canvas.FIRE, Canvas.FIRE, Canvas.FIRE};

	/** 每回合选主角、攻击、打第一个活着的敌人，直到回到地图 */
	private static void attackUntilOver(GameCanvas c)
	{
		// At most 12 rounds, each followed by 80 ticks for both sides to act; the final 300 ticks
		// let rewards and the return to the map finish.
		for (int round = 0; round < 12 && c.session.currentState == 3; round++)
		{
			keys(c, ATTACK);
			TestSupport.tick(c, 80);
		}
		TestSupport.tick(c, 300);
	}

	private static Actor hero(GameCanvas c)
	{
		return (Actor) c.session.actors.elementAt(0);
	}

	@Test
	public void scriptedFightWonGivesExpGoldDropAndLevel() throws Exception
	{
		GameCanvas c = fight("1 0 -9 1 201");
		Actor hero = hero(c);
		// Experience (stat 1, layer 0) is primed to 15 so the bandit's 30 crosses the 40 threshold
		// exactly once.
		hero.setStat(1, 0, 15, true);
		int money = c.session.money;
		// The count is read from the shared ItemInfo before the fight, because the drop is added
		// to that same object.
		int potions = DataTables.getItemInfo(1).count;
		attackUntilOver(c);
		assertEquals(4, c.session.currentState);
		assertEquals(1, c.session.resultCode);
		assertEquals(0, c.session.activeLocks);
		assertEquals(2, hero.getStat(0, 0)); // 15 + 30 经验 ≥ 40：升到 2 级，余 5
		assertEquals(5, hero.getStat(1, 0));
		assertEquals(hero.getStat(2, 3), hero.getStat(3, 0)); // 升级时回满
		assertEquals(money + 25, c.session.money);
		assertEquals(potions + 1, DataTables.getItemInfo(1).count); // 山贼必掉小还丹
	}

	@Test
	public void potionEndsTheAllysTurnAndSkillCostsMp() throws Exception
	{
		GameCanvas c = fight("1 0 -9 1 202");
		Actor hero = hero(c);
		// HP is lowered to 40 so the 50-point potion is not clipped by the 100 maximum.
		hero.setStat(3, 0, 40, true);
		keys(c, new int[] {Canvas.FIRE, Canvas.DOWN, Canvas.FIRE, Canvas.FIRE, Canvas.FIRE}); // 物品 → 小还丹 → 主角
		TestSupport.tick(c, 80);
		// Two potions came from the setup's "item 1 2"; using one leaves 1.
		assertEquals(1, DataTables.getItemInfo(1).count);
		assertEquals(40 + 50 - 7, hero.getStat(3, 0)); // 用药后轮到野狼，咬了 10 - 6/2 = 7
		keys(c, new int[] {Canvas.FIRE, Canvas.LEFT, Canvas.FIRE, Canvas.FIRE, Canvas.FIRE}); // 技能 → 剑气 → 野狼
		TestSupport.tick(c, 300);
		// Stat 5 is MP: the skill costs 5 of the hero's 20.
		assertEquals(20 - 5, hero.getStat(5, 0));
		assertEquals(1, c.session.resultCode); // 30 + 15 - 2/2 = 44 点，野狼倒下
		assertEquals(4, c.session.currentState);
	}

	/** 伤敌的物品（类型 4）：打中选定的那只野狼；两只都倒下就胜了 */
	@Test
	public void enemyItemHitsTheChosenEnemyAndCanWinTheFight() throws Exception
	{
		GameCanvas c = fight("1 0 -9 2 202 202");
		ItemInfo bomb = DataTables.getItemInfo(1);
		// The shared item 1 is rewritten into an enemy-damaging item (type 4) with new frameIds,
		// so every later use in this test goes through the type-4 path.
		bomb.itemType = 4;
		bomb.frameIds = new short[] {0, 0, 60, 0};
		keys(c, new int[] {Canvas.FIRE, Canvas.DOWN, Canvas.FIRE, Canvas.FIRE, Canvas.DOWN, Canvas.FIRE}); // 物品 → 第二只
		TestSupport.tick(c, 150);
		assertEquals(1, bomb.count);
		// Only one bite of 7 lands, so the first item use took the second wolf out in one hit.
		assertEquals(100 - 7, hero(c).getStat(3, 0)); // 只剩一只咬人
		keys(c, new int[] {Canvas.FIRE, Canvas.DOWN, Canvas.FIRE, Canvas.FIRE, Canvas.FIRE}); // 物品 → 第一只
		TestSupport.tick(c, 300);
		assertEquals(0, bomb.count);
		assertEquals(4, c.session.currentState);
		assertEquals(1, c.session.resultCode);
	}

	@Test
	public void expStopsAtTheLevelCap() throws Exception
	{
		GameCanvas c = fight("1 0 -9 1 202");
		// The cap is levelLimits[levelIndex], here 2.
		c.session.levelLimits = new int[] {2};
		c.session.levelIndex = 0;
		Actor hero = hero(c);
		hero.setStat(1, 0, 200, true);
		attackUntilOver(c);
		assertEquals(2, hero.getStat(0, 0)); // 220 经验只升到上限 2 级，余下的作废
		assertEquals(0, hero.getStat(1, 0));
		// A second fight at the cap checks that further experience is discarded rather than
		// stored.
		c.session.queueCommands("fight 1 0 -9 1 202".split(" "), false);
		TestSupport.tick(c, 10);
		attackUntilOver(c);
		assertEquals(1, c.session.resultCode);
		assertEquals(2, hero.getStat(0, 0)); // 到了上限：不再得经验
		assertEquals(0, hero.getStat(1, 0));
	}

	/** 败给野狼（它自己的 2 号剧本）：result 0 回到地图，剧本的 state -1 -1 救回全队，再碰上时仍能打完 */
	@Test
	public void defeatReturnsResultZeroAndTheScriptRevives() throws Exception
	{
		GameCanvas c = TestSupport.boot();
		c.session.queueCommands(new Object[] {new String[] {"aplayer", "1"},
				new String[] {"scene", "1", "5", "6", "2"}, new String[] {"stage", "4", "0"}}, false);
		TestSupport.tick(c, 10);
		Actor hero = hero(c);
		// With 1 HP the hero falls to the wolf's first bite, giving the defeat outcome in round 0.
		hero.setStat(3, 0, 1, true);
		for (int round = 0; round < 2; round++)
		{
			c.session.queueCommands(new String[] {"trigger", "2"}, false);
			// Up to five FIRE presses page through the wolf's line until the battle opens.
			for (int i = 0; i < 5 && c.session.currentState != 3; i++)
			{
				keys(c, new int[] {Canvas.FIRE}); // 翻过“嗷呜——！”，开战
				TestSupport.tick(c, 10);
			}
			assertEquals(3, c.session.currentState);
			attackUntilOver(c);
			assertEquals(4, c.session.currentState);
			assertEquals(0, c.session.activeLocks);
			assertEquals(round, c.session.resultCode); // 先被咬倒（0），救回后打赢（1）
			assertFalse(hero.dead);
			// Round 0: 100 HP after the script revives the party; round 1: two bites of 7 each,
			// 100 − 14 = 86.
			assertEquals(100 - 7 * 2 * round, hero.getStat(3, 0));
		}
	}

	@Test
	public void fleeingReturnsResultZeroWhereAllowed() throws Exception
	{
		// fleeChance is static, so it is forced to 100 for a certain escape and restored in
		// finally for the other tests.
		int chance = Draw.fleeChance;
		Draw.fleeChance = 100;
		try
		{
			GameCanvas c = fight("0 0 -9 1 202");
			keys(c, new int[] {Canvas.FIRE, Canvas.RIGHT, Canvas.FIRE}); // 不许逃：仍在战斗中
			TestSupport.tick(c, 60);
			assertEquals(3, c.session.currentState);
			c = fight("1 0 -9 1 202");
			// Presetting resultCode to 5 proves that the 0 checked below was written by the
			// flight.
			c.session.resultCode = 5;
			keys(c, new int[] {Canvas.FIRE, Canvas.RIGHT, Canvas.FIRE});
			TestSupport.tick(c, 100);
			assertEquals(4, c.session.currentState);
			assertEquals(0, c.session.resultCode);
			assertEquals(0, c.session.activeLocks);
		}
		finally
		{
			Draw.fleeChance = chance;
		}
	}

	@Test
	public void damageSkillAndItemRules() throws Exception
	{
		TestSupport.boot();
		Actor hero = new Actor(1, false);
		Actor bandit = new Actor(201, true);
		// 普通攻击：攻方属性 6（两层）减守方属性 7（两层）的一半，至少 1 点
		assertEquals(15 - 4 / 2, bandit.calcDamage(hero));
		assertEquals(50 - 13, bandit.getStat(3, 0));
		// Raising the hero's defence (stat 7, layer 3) to 100 makes 15 − 50 negative, which is
		// floored to 1.
		hero.setStat(7, 3, 100, true);
		assertEquals(1, hero.calcDamage(bandit));
		// 伤害技能：威力 frameIds[3] 加上同一公式；血尽者倒下
		ItemInfo sword = DataTables.getItemInfo(10);
		bandit = new Actor(201, true);
		// Power 30 from frameIds[3] plus 15 − 4/2 gives 43; the bandit keeps 7 HP and state 3, and
		// the second cast drops HP to 0 with state 4.
		assertEquals(30 + 15 - 2, bandit.calcSkillDamage(hero, sword));
		assertFalse(bandit.dead);
		assertEquals(3, bandit.state);
		bandit.calcSkillDamage(hero, sword);
		assertTrue(bandit.dead);
		assertEquals(0, bandit.getStat(3, 0));
		assertEquals(4, bandit.state);
		// 回血技能救不了倒下的人，复活技能（22）可以
		ItemInfo heal = new ItemInfo(90, (byte) 20, "", "", 0, null, new short[] {0, 0, 0, 25});
		ItemInfo revive = new ItemInfo(91, (byte) 22, "", "", 0, null, new short[] {0, 0, 0, 25});
		// A type-20 heal returns 0 and changes nothing on a dead target, while type 22 revives
		// with its frameIds[3] of 25 HP.
		assertEquals(0, bandit.calcSkillDamage(hero, heal));
		assertTrue(bandit.dead);
		assertEquals(25, bandit.calcSkillDamage(hero, revive));
		assertFalse(bandit.dead);
		assertEquals(25, bandit.getStat(3, 0));
		// 物品：回血、回蓝，不超过上限；类型 2 可复活
		hero.setStat(3, 0, 40, true);
		// A potion restores 50: 40 → 90, then 90 → 100 at the cap.
		hero.applyItem(DataTables.getItemInfo(1));
		assertEquals(90, hero.getStat(3, 0));
		hero.applyItem(DataTables.getItemInfo(1));
		assertEquals(100, hero.getStat(3, 0));
		hero.setStat(5, 0, 0, true);
		// Item 2 restores MP from 0 to 20.
		hero.applyItem(DataTables.getItemInfo(2));
		assertEquals(20, hero.getStat(5, 0));
		hero.setStat(3, 0, 0, true);
		hero.dead = true;
		// A type-2 item clears dead and sets HP to its frameIds[2], 30.
		hero.applyItem(new ItemInfo(92, (byte) 2, "", "", 0, null, new short[] {0, 0, 30, 0}));
		assertFalse(hero.dead);
		assertEquals(30, hero.getStat(3, 0));
	}
}
