/*
 * Checks Draw's static settings after boot, its script helpers and the SMS billing flow. The
 * settings come from /set.prm; the helpers are splitArray, resolve, toBuffer, readToken and
 * parseField. The billing tests write billing entries into the running emulator's JAD attributes
 * by reflection, run a "sendmsg" command, and read the billing screen's private fields. The paid
 * case switches the SMS stub's static accept flag on, then resets it and the stored purchase
 * status in finally.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;

/** 核心：/set.prm 的设置、脚本拆分与取值，以及短信计费（未付费；测试自己放行时才付费）。 */
public class CoreTest
{
	@Test
	public void settingsFromSetPrmReachTheScreens() throws Exception
	{
		TestSupport.boot();
		assertEquals(30, Draw.levelCap);
		assertEquals(20, Draw.levelGrowth[1][0]); // 职业 1 每级加血
		assertEquals(3, Draw.levelGrowth[3][1]);
		assertEquals("第一章", Draw.labels[0]);
		assertEquals(0xff4040, Draw.textColors[1]);
		assertEquals(10, Draw.margins[2]);
		assertEquals(3, Draw.songNames.length);
		assertEquals(2, Draw.levelRewards.size());
		// levelRewards holds int arrays, one per reward entry.
		assertEquals(12, ((int[]) Draw.levelRewards.elementAt(0))[0]); // {号, 类型, 等级, 角色}
		assertTrue(Draw.smsEnabled);
		for (int i = 0; i < Draw.smsStatus.length; i++)
		{
			assertEquals(0, Draw.smsStatus[i]); // 出厂未买
		}
	}

	@Test
	public void splitArraySplitsCommandsAndArguments()
	{
		// '/' separates commands and ',' separates arguments; surrounding spaces are dropped ("
		// if" becomes "if"), and the trailing '/' adds no empty fourth command.
		Object[] s = Draw.splitArray("say,0,你好/ if,result=0 /end/", '/', ',');
		assertEquals(3, s.length);
		String[] say = (String[]) s[0];
		assertEquals(3, say.length);
		assertEquals("你好", say[2]);
		assertEquals("result=0", ((String[]) s[1])[1]);
		assertEquals("end", ((String[]) s[2])[0]);
	}

	@Test
	public void resolveReadsNumbersAndVariables() throws Exception
	{
		StoryScene s = TestSupport.boot().session;
		s.switches[3] = 7;
		s.switches[7] = 42;
		s.money = 150;
		s.resultCode = 1;
		assertEquals(-12, Draw.resolve("-12"));
		// mem[n] reads switches[n], and nesting resolves the inner index first: mem[3] = 7, then
		// mem[7] = 42.
		assertEquals(7, Draw.resolve("mem[3]"));
		assertEquals(42, Draw.resolve("mem[mem[3]]"));
		assertEquals(150, Draw.resolve("money"));
		// A bracket after money adds its value: 150 + 5 = 155.
		assertEquals(155, Draw.resolve("money[5]"));
		assertEquals(1, Draw.resolve("result"));
		// toBuffer substitutes each variable token found inside free text.
		assertEquals("得 7 个", Draw.toBuffer("得 mem[3] 个").toString());
		// readToken starts at index 2 and stops before the non-numeric 'x'.
		assertEquals("-3", Draw.readToken("$$-3x", 2));
	}

	@Test
	public void parseFieldSplitsValueAndText()
	{
		// Results go to the static parsedValue and parsedText, overwritten on every call; the text
		// is what follows the first comma.
		Draw.parseField("2,宝物");
		assertEquals("2", Draw.parsedValue);
		assertEquals("宝物", Draw.parsedText);
		Draw.parseField("200");
		assertEquals("200", Draw.parsedValue);
		Draw.parseField(null);
		assertNull(Draw.parsedText);
	}

	/** 计费：短信被拒绝时回答“发送失败”，返回后脚本得 result 0，什么也没买到 */
	@Test
	public void billingDialogAnswersUnpaid() throws Exception
	{
		GameCanvas c = billingGame();
		StoryScene s = c.session;
		s.queueCommands(new String[] {"sendmsg", "1", "1", "1"}, false);
		TestSupport.tick(c, 4);
		// The script waits on the billing screen until the player answers.
		assertTrue(s.waitingInput);
		TestSupport.press(c, -6); // 点播
		TestSupport.tick(c, 3);
		// The failure state is only visible through the private sendFailed field of the screen
		// held in StoryScene.billing.
		PaySmsScreen billing = (PaySmsScreen) field(StoryScene.class, s, "billing");
		assertEquals(Boolean.TRUE, field(PaySmsScreen.class, billing, "sendFailed")); // “发送失败……请返回后重试。”
		TestSupport.press(c, -7); // 返回
		TestSupport.tick(c, 3);
		assertFalse(s.waitingInput);
		assertEquals(0, s.resultCode);
		// Entry 1 stays unbought after a failed send.
		assertEquals(0, Draw.smsStatus[1]);
	}

	/** 只有测试自己放行计费服务时，发送成功，result 1，永久项记为已买 */
	@Test
	public void acceptedSmsPaysAndMarksBought() throws Exception
	{
		GameCanvas c = billingGame();
		StoryScene s = c.session;
		// accept is static on the SMS stub and lasts for the whole JVM, hence the finally block.
		org.microemu.cldc.sms.Connection.accept = true;
		try
		{
			s.queueCommands(new String[] {"sendmsg", "1", "1", "1"}, false);
			TestSupport.tick(c, 4);
			TestSupport.press(c, -6);
			TestSupport.tick(c, 4);
			assertFalse(s.waitingInput);
			assertEquals(1, s.resultCode);
			assertEquals(1, Draw.smsStatus[1]);
		}
		finally
		{
			org.microemu.cldc.sms.Connection.accept = false;
			Draw.smsStatus[1] = 0;
			// Status entry 1 is reset and written back, so a later boot does not start with the
			// item already bought.
			Draw.smsStatusRecord(true);
		}
	}

	private static GameCanvas billingGame() throws Exception
	{
		GameCanvas c = TestSupport.boot();
		// The JAD is read from Common's private jad field on the running emulator, so the new
		// attributes are seen by the game without a restart.
		Field f = Common.class.getDeclaredField("jad");
		f.setAccessible(true);
		JadProperties jad = (JadProperties) f.get(MIDletBridge.getMicroEmulator());
		// "2,宝物" has the value-comma-text shape that parseField splits.
		jad.getMainAttributes().putValue("SMS-Billing-Code1", "2,宝物");
		jad.getMainAttributes().putValue("paysmsA1", "10660000,ABC");
		TestSupport.tick(c, 3);
		return c;
	}

	/** 对象的私有字段（计费界面不向外公开它的状态） */
	private static Object field(Class k, Object o, String name) throws Exception
	{
		// getDeclaredField finds only fields declared on k itself, so the class passed must be the
		// one declaring the field.
		Field f = k.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
