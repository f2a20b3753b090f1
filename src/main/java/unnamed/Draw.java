/*
 * Holds the game's settings and runtime flags as static fields, along with shared helpers that
 * work on them. Loaders call openResource or openData to set the shared stream field, then read
 * script blocks, move queues and short arrays from it. Script text is split into rows and cells,
 * and argument strings resolve to numbers through the current session's switches, money and result
 * code. Drawing helpers target a fixed 240×320 screen. Settings and SMS purchase state are kept as
 * record 1 of small record stores, and billing messages are sent over WMA.
 */
package unnamed;

import Engine.Midlet;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 公共工具与全局状态（静态）：资源读取、脚本文本解析、随机数、常用绘制、/set.prm 设置、短信计费。
 *
 * <p>资源格式（make_data.py 照此写）：
 *   openResource 读的文件（/set.prm、/property.bin、/item.bin、/event.bin、/forging.bin、/news）经 SwappedInputStream，
 *   存放时每个字节取反；openData 读的场景 /scene/N.bin 与地图 /mapdata/N.map 不取反（战斗直接读同一地图文件）。
 *   脚本块 readArray：u16 条数，每条 u8 参数个数 + 参数个数 × UTF（第 0 个是命令字）；条数 0 为 null。
 *   readQueue：同脚本块（每条 String[] 一步移动）；readShortArray：u8 个数 + 个数 × s16。
 *   loadList 的文本：每行一个触发点 "x,y,x,y:命令,参数/命令,参数"。
 */
public final class Draw
{
	// ---- 资源流 ----
	/** 当前打开的数据流（openResource / openData 设定，读完由调用者置 null） */
	public static DataInputStream stream;

	// ---- /set.prm（ResourceLoader 按顺序读入） ----
	/** 每级成长：[职业 1..3][0 = HP, 1 = MP] */
	public static int[][] levelGrowth = new int[4][2];
	public static int lang;
	/** 等级上限 */
	public static int levelCap = 30;
	public static String[] names = new String[5];
	public static int[] seeds = new int[3];
	public static int gold;
	public static int score;
	public static int lives;
	public static int rows;
	public static int cols;
	public static int startX;
	public static int startY;
	public static int endX;
	public static int endY;
	public static int limit;
	public static int flags;
	public static byte baseOffset;
	public static byte mapOffset;
	public static byte tileBase;
	public static byte tileStep;
	/** 面板颜色：[0] 底色，[1] 边框/选中，[2] 内框 */
	public static int[] palette = {0x102040, 0xc0a060, 0x405070};
	public static int seed;
	public static int[] flagBytes = new int[4];
	public static int titleColor = 0xffff00;
	public static int messageColor = 0xffffff;
	public static int highlightColor = 0xff8000;
	public static Vector levelRewards = new Vector();
	/** 音乐文件名（/set.prm），下标即曲号 */
	public static String[] songNames = new String[0];
	public static int tileCount;
	public static boolean fastFlag;
	/** 对话框边距：[0] 左，[1] 右，[2] 上，[3] 下 */
	public static int[] margins = {8, 8, 8, 8};
	public static boolean musicFlag;
	public static boolean vibrate;
	public static boolean debug;
	public static short[] slotDelays = new short[4];
	/** 头像位置（-1/-2/-3 为对齐方式，其余为坐标） */
	public static int[] iconAlign = {-1, -1};
	/** 文字颜色 \0 .. \9 */
	public static int[] textColors = {0xffffff, 0xff0000, 0x00ff00, 0x0080ff, 0xffff00, 0xff00ff, 0x00ffff, 0xff8000, 0x808080, 0x000000};
	/** 公用文字表：[0] 章节字，[14] 确定，[15] 取消，[16] 背包已满，[17] 金钱不足，[18] 空列表 */
	public static String[] labels = {"", "", "", "", "", "", "", "", "", "", "", "", "", "",
		"确定", "取消", "背包已满！", "金钱不足！", "（空）"};
	public static int lastStage;
	public static byte[] padding = new byte[2];

	// ---- 其它设定（不在 /set.prm 中的取默认值） ----
	public static int[] statTable = {2, 1, 1, 1, 1, 2, 1, 1, 1, 1, 2, 1};
	public static String[] messages = {"", "", "", "", "学会了", "得到了"};
	public static int heroHeight = 32;
	public static int messageDuration = 30;
	public static int panelHeight = 80;
	public static int defaultRows = 3;
	public static int defaultX = 0;
	public static int defaultY = 240;
	public static int maxTextWidth = 224;
	public static int inlineRight = 232;
	public static int textColor = 0xffffff;
	public static int arrowColor = 0xffffff;
	public static int scrollBarColor = 0x404040;
	public static int scrollThumbColor = 0xc0c0c0;
	public static int frameColor = 0xc0a060;
	public static int equipmentSlots = 5;
	public static int baseAction = 4;
	public static int fleeChance = 50;
	public static int loadingMode = 0;
	public static int bannerFrames = 0;
	public static Icon loadingPanel;
	public static Icon bannerImage;
	public static Icon bannerImage2;
	public static Icon lineImage;
	public static Animation emoteSprite;
	public static String scoreText = "";
	public static int scorePadding = 4;
	public static boolean darkMode;
	public static boolean showBackdrop;
	public static boolean simpleMode;
	public static int retryCount;
	public static int maxRetry;

	// ---- 运行状态 ----
	public static int cursorX;
	public static int cursorY;
	public static int savedAt;
	public static byte saveFlag;
	public static boolean saveVars;
	public static int saveFrom;
	public static int saveTo;
	/** 画面染色 RGB 与透明度（0..255） */
	public static int[] fadeColor = new int[3];
	public static int fadeLevel;
	public static int previousTarget;
	public static int fadeStep;
	/** 音量 0..9 */
	public static int volumeLevel = 5;
	public static int savedVolume;

	// ---- 短信计费 ----
	public static boolean smsEnabled = true;
	public static boolean smsPending;
	public static int smsCount;
	/**
	 * smsCountRecord stores this and smsCount as single signed bytes, so only -128..127
	 * round-trips; -1 reads back as -1, but 200 would read back as -56.
	 */
	public static int smsMaxCount = -1;
	public static int smsIntro = -1;
	public static String smsOverride;
	/** 每个计费号是否已买（1 = 已买）；号 20 复活、21 换钱、22 速胜 */
	public static byte[] smsStatus = new byte[32];
	public static String cpid;
	public static String smsItemName;
	public static String parsedText;
	public static String parsedValue;

	/**
	 * This is the one generator behind random, randomRange and shakeOffset; it is created without
	 * an explicit seed.
	 */
	private static final Random rnd = new Random();

	// ================= 资源 =================

	/** 打开资源（字节取反存放），设 stream；不存在时为 null */
	public static void openResource(String path)
	{
		// The lookup goes through the Midlet class, so paths are absolute from the JAR root; the
		// raw stream is wrapped in SwappedInputStream before DataInputStream.
		InputStream in = Midlet.class.getResourceAsStream(path);
		// A missing resource leaves stream null instead of throwing, so callers must check stream
		// before reading.
		stream = in == null ? null : new DataInputStream(new SwappedInputStream(in));
	}

	/** 打开场景 ("scene", n) → /scene/n.bin，或地图 ("/mapdata", n) → /mapdata/n.map（不取反） */
	public static void openData(String kind, int id)
	{
		// For example, ("scene", 3) becomes "/scene/3.bin", and ("/mapdata", 7) or ("mapdata", 7)
		// becomes "/mapdata/7.map", because the extension depends only on the kind ending in
		// "mapdata".
		String path = (kind.charAt(0) == '/' ? kind : "/" + kind) + "/" + id + (kind.endsWith("mapdata") ? ".map" : ".bin");
		InputStream in = Midlet.class.getResourceAsStream(path);
		stream = in == null ? null : new DataInputStream(in);
	}

	/** 资源加载线程结束时调用：释放流 */
	public static void finishLoad(boolean keep)
	{
		// With keep true the stream stays open for a following reader; System.gc runs either way.
		if (!keep)
		{
			stream = null;
		}
		System.gc();
	}

	public static String readUtf(DataInputStream in)
	{
		try
		{
			// Any read failure, including end of stream, returns an empty string, so a truncated
			// file looks the same as an empty field to callers.
			return in.readUTF();
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/** 读一段脚本：u16 条数，每条 u8 个数 + UTF×个数 */
	public static Object[] readArray(DataInputStream in)
	{
		try
		{
			int n = in.readUnsignedShort();
			// A zero count gives null, never an empty array, so callers treat null as "no script".
			if (n == 0)
			{
				return null;
			}
			Object[] script = new Object[n];
			for (int i = 0; i < n; i++)
			{
				// The parameter count is one unsigned byte, so a command holds 0..255 strings.
				String[] cmd = new String[in.readUnsignedByte()];
				for (int k = 0; k < cmd.length; k++)
				{
					cmd[k] = in.readUTF();
				}
				script[i] = cmd;
			}
			return script;
		}
		catch (Exception e)
		{
			// A failure partway through drops the commands already read and returns null; the
			// stream is left wherever the failure happened.
			logError("readArray " + e);
			return null;
		}
	}

	/** 读移动队列（格式同脚本） */
	public static ObjectQueue readQueue(DataInputStream in)
	{
		Object[] steps = readArray(in);
		// Null passes through unchanged, so a missing queue never becomes an empty ObjectQueue.
		return steps == null ? null : new ObjectQueue(steps);
	}

	/** 读 short 数组：u8 个数 + s16×个数 */
	public static short[] readShortArray(DataInputStream in)
	{
		try
		{
			// The unsigned-byte count limits the array to 255 values; any read failure returns
			// null, not a partial array.
			short[] a = new short[in.readUnsignedByte()];
			for (int i = 0; i < a.length; i++)
			{
				a[i] = in.readShort();
			}
			return a;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** 场景触发点：每行 "x,y,x,y:脚本"，加入 ObjectPair(点数组, 脚本) */
	public static void loadList(String text, Vector out)
	{
		// Colons split every cell, so only the text before the first colon and between the first
		// and second colons is used. For example, "3,4,5,6:talk,2/move,1" gives ["3,4,5,6",
		// "talk,2/move,1"].
		Object[] lines = splitArray(text, '\n', ':');
		for (int i = 0; i < lines.length; i++)
		{
			String[] line = (String[]) lines[i];
			// A line with no colon has no script part and is skipped.
			if (line.length < 2)
			{
				continue;
			}
			// Only the first ';' row of the coordinate text is used, so "3,4,5,6" gives nums =
			// ["3","4","5","6"].
			String[] nums = ((String[]) splitArray(line[0], ';', ',')[0]);
			// Pairs are taken two at a time; with five numbers the last one is dropped and two
			// points are built.
			Object[] points = new Object[nums.length / 2];
			for (int k = 0; k < points.length; k++)
			{
				// Coordinates go through resolve, so they may be mem[n] variables; the result is
				// narrowed to short.
				points[k] = new short[]{(short) resolve(nums[k * 2]), (short) resolve(nums[k * 2 + 1])};
			}
			// The script part "talk,2/move,1" becomes [["talk","2"],["move","1"]].
			out.addElement(new ObjectPair(points, splitArray(line[1], '/', ',')));
		}
	}

	public static Image readImage(String path)
	{
		try
		{
			return Image.createImage(path);
		}
		catch (Exception e)
		{
			// A load failure is logged only in debug mode, and the caller gets null.
			logError("img " + path);
			return null;
		}
	}

	// ================= 文本与解析 =================

	/** 按 sep1 分条、sep2 分参数：Object[] 的每个元素是 String[]；空条略去 */
	public static Object[] splitArray(String text, char sep1, char sep2)
	{
		Vector rowsOut = new Vector();
		int start = 0;
		int len = text.length();
		// The loop runs while start is at most len, so the text after the last separator is still
		// processed; setting end = len then moves start past len and ends the loop.
		while (start <= len)
		{
			int end = text.indexOf(sep1, start);
			if (end < 0)
			{
				end = len;
			}
			String row = text.substring(start, end).trim();
			// Empty rows are dropped, but empty cells inside a row are kept: "a,,b" gives
			// ["a","","b"], and "a,b\n\nc" gives two rows.
			if (row.length() > 0)
			{
				Vector cells = new Vector();
				int s = 0;
				int e;
				while ((e = row.indexOf(sep2, s)) >= 0)
				{
					cells.addElement(row.substring(s, e).trim());
					s = e + 1;
				}
				cells.addElement(row.substring(s).trim());
				String[] r = new String[cells.size()];
				cells.copyInto(r);
				rowsOut.addElement(r);
			}
			start = end + 1;
		}
		Object[] result = new Object[rowsOut.size()];
		rowsOut.copyInto(result);
		return result;
	}

	/**
	 * 脚本参数取值：整数，或变量 mem[n]、money、result（money[n] 为 n + 金钱）。
	 */
	public static int resolve(String s)
	{
		s = s.trim();
		if (s.startsWith("mem["))
		{
			// The text between "mem[" and the last ']' is resolved recursively, so mem[mem[2]]
			// reads switches at the index held in switch 2. Only parseInt below is guarded, so an
			// index outside switches is not caught here.
			return session().switches[resolve(s.substring(4, s.lastIndexOf(']')))];
		}
		if (s.startsWith("money"))
		{
			// Plain "money" returns the session's money. A longer form uses the characters from
			// index 6 up to the last one, so "money[30]" returns 30 plus the money.
			return s.length() > 6 ? resolve(s.substring(6, s.length() - 1)) + session().money : session().money;
		}
		if (s.startsWith("result"))
		{
			// Any string starting with "result" returns the session's last result code.
			return session().resultCode;
		}
		try
		{
			return Integer.parseInt(s);
		}
		catch (Exception e)
		{
			// Text that is not a number silently becomes 0.
			return 0;
		}
	}

	private static StoryScene session()
	{
		// Every variable form reads through Midlet.canvas.session, so resolving mem, money or
		// result needs the canvas and its session to exist.
		return Midlet.canvas.session;
	}

	/** s 中 [from, to) 一段的值 */
	public static int parseRange(String s, int from, int to)
	{
		return resolve(s.substring(from, to));
	}

	public static int indexOfFrom(String s, String what, int from)
	{
		return s.indexOf(what, from);
	}

	/** 从 from 起读一个数（可带负号） */
	public static String readToken(String s, int from)
	{
		// One optional leading minus is allowed, then digits are read. From "x=-12;" at index 2 it
		// returns "-12"; if no digit follows, the result is "" or "-".
		int i = from;
		if (i < s.length() && s.charAt(i) == '-')
		{
			i++;
		}
		while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9')
		{
			i++;
		}
		return s.substring(from, i);
	}

	/** 文本中的 mem[n] 换成其值 */
	public static StringBuffer toBuffer(String s)
	{
		StringBuffer sb = new StringBuffer(s);
		int start;
		// Each pass replaces the first "mem[...]" with its value, which removes that "mem[" text
		// and lets the loop move on. With switch 3 set to 12, "gold mem[3] left" becomes "gold 12
		// left".
		while ((start = sb.toString().indexOf("mem[")) != -1)
		{
			int end = sb.toString().indexOf(']', start);
			int v = resolve(sb.toString().substring(start, end + 1));
			sb.delete(start, end + 1);
			sb.insert(start, v);
		}
		return sb;
	}

	/** JAD 字段 "值,文字" 拆成 parsedValue 与 parsedText；没有逗号时两者都是整串 */
	public static void parseField(String s)
	{
		// Both outputs start as the whole string, so null or comma-free input gives equal value
		// and text. "2,Revive" gives value "2" and text "Revive". The results live in shared
		// statics that the next call overwrites, so callers read them immediately.
		parsedValue = parsedText = s;
		int i;
		if (s != null && (i = s.indexOf(',')) >= 0)
		{
			parsedValue = s.substring(0, i).trim();
			parsedText = s.substring(i + 1).trim();
		}
	}

	public static void setCpid(String s)
	{
		parseField(s);
		cpid = parsedValue;
	}

	/** 计费字段 SMS-Billing-Code&lt;n&gt; = "价格(元),名称" */
	public static void setSmsCode(String s)
	{
		parseField(s);
		cpid = parsedValue;
		smsItemName = parsedText;
	}

	/** 脚本 savevar：开关与变量区间 mem[from..to] */
	public static void setSaveVars(boolean on, int from, int to)
	{
		saveVars = on;
		saveFrom = from;
		saveTo = to;
	}

	public static void logError(String s)
	{
		// Output appears only when debug is set; otherwise errors are dropped.
		if (debug)
		{
			System.out.println(s);
		}
	}

	// ================= 随机 =================

	/** 0 .. n-1 */
	public static int random(int n)
	{
		// The unsigned shift clears the sign bit so the remainder is never negative; n = 7 gives
		// 0..6, and n of 0 or less gives 0.
		return n <= 0 ? 0 : (rnd.nextInt() >>> 1) % n;
	}

	/** lo .. hi-1 */
	public static int randomRange(int lo, int hi)
	{
		// When hi is not greater than lo, random returns 0, so the result is lo.
		return lo + random(hi - lo);
	}

	public static int sign(int v)
	{
		return v > 0 ? 1 : v < 0 ? -1 : 0;
	}

	/** 震屏偏移 -3 .. 3 */
	public static int shakeOffset()
	{
		// random(7) gives 0..6, and subtracting 3 centres it on zero.
		return random(7) - 3;
	}

	// ================= 绘制 =================

	/** 画一个字，返回其宽度 */
	public static int drawChar(Graphics g, char ch, int x, int y)
	{
		BaseScreen.drawChar(g, ch, x, y, Graphics.TOP | Graphics.LEFT);
		// The width is returned so callers can advance x character by character.
		return BaseScreen.charWidth(ch);
	}

	/** 面板：colors[0] 底色，[1] 边框，[2] 内框 */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, int[] colors)
	{
		g.setColor(colors[0]);
		g.fillRect(x, y, w, h);
		g.setColor(colors[1]);
		// The border is drawn at w-1 by h-1 so it stays inside the filled w×h area. For w = 100 it
		// covers x..x+99, and the inner frame covers x+1..x+98.
		g.drawRect(x, y, w - 1, h - 1);
		if (colors.length > 2)
		{
			g.setColor(colors[2]);
			g.drawRect(x + 1, y + 1, w - 3, h - 3);
		}
	}

	/** 面板，样式 0 用 palette */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, int style)
	{
		drawPanel(g, x, y, w, h, palette);
	}

	/** 半透明填充（argb） */
	public static void fillPanel(Graphics g, int x, int y, int w, int h, int argb)
	{
		if (w <= 0 || h <= 0)
		{
			return;
		}
		// One row of w pixels is built once and blitted h times. processAlpha is true, so the
		// alpha byte blends; 0x80000000 draws roughly half-transparent black.
		int[] line = new int[w];
		for (int i = 0; i < w; i++)
		{
			line[i] = argb;
		}
		for (int j = 0; j < h; j++)
		{
			g.drawRGB(line, 0, w, x, y + j, w, 1, true);
		}
	}

	/** 方框（钱数框） */
	public static void drawFrame(Graphics g, int x, int y, int w, int h, int color)
	{
		// The background always uses palette[0]; only the border colour is chosen by the caller.
		g.setColor(palette[0]);
		g.fillRect(x, y, w, h);
		g.setColor(color);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** 屏幕底部的说明条 */
	public static void drawHint(Graphics g, String text)
	{
		// The bar is one text line plus 4 pixels high and sits on the bottom edge. The text is
		// centred across the 240-pixel width, 2 pixels below the bar's top.
		int h = GameCanvas.lineHeight + 4;
		drawPanel(g, 0, 320 - h, 240, h, palette);
		g.setColor(textColor);
		BaseScreen.drawString(g, text, (240 - BaseScreen.stringWidth(text)) / 2, 320 - h + 2, 0);
	}

	/** 音量格：从 (x, y) 起画 10 格，前 volumeLevel 格点亮 */
	public static void drawVolume(Graphics g, int x, int y)
	{
		for (int i = 0; i < 10; i++)
		{
			g.setColor(i < volumeLevel ? highlightColor : scrollBarColor);
			// Bar i starts at x+60+12i, is 8 wide and 10+3i tall, and its top moves up 3 per step,
			// so every bar ends at y+120. With volumeLevel 5, bars 0..4 are lit.
			g.fillRect(x + 60 + i * 12, y + 110 - i * 3, 8, 10 + i * 3);
		}
	}

	/** 画物品图标（system_10 的格子），返回 {x, y, 占宽} */
	public static int[] drawItemIcon(Graphics g, int x, int y, ItemInfo item)
	{
		// r[2] stays 0 when the icon or a frame is missing, so callers can always add it to x. The
		// icon is centred vertically within ExpTable.rowHeight.
		int[] r = {x, y, 0};
		Icon icon = DataTables.getIcon("system_10");
		if (icon != null && item != null && item.frameIds != null && item.frameIds.length > 0)
		{
			icon.drawFrame(g, item.frameIds[0], x + 2, y + (ExpTable.rowHeight - icon.getHeight()) / 2);
			r[2] = icon.getWidth() + 4;
		}
		return r;
	}

	/**
	 * 用精灵格子画数字，x 为右端；sign 为真时前面加第 10 格（×/符号），center 为真时以 x 为中心。
	 */
	public static void drawNumber(Graphics g, String key, int x, int y, int value, boolean sign, boolean center)
	{
		Icon icon = DataTables.getIcon(key);
		if (icon == null)
		{
			return;
		}
		// The minus sign is dropped by abs; a sign cell comes only from the flag. For value -25,
		// sign true, right-aligned, cell width 8: left = x-24, frame 10 goes at x-24, then '2' at
		// x-16 and '5' at x-8.
		String s = String.valueOf(Math.abs(value));
		int w = icon.getWidth();
		int n = s.length() + (sign ? 1 : 0);
		int left = center ? x - n * w / 2 : x - n * w;
		if (sign)
		{
			icon.drawFrame(g, 10, left, y);
			left += w;
		}
		for (int i = 0; i < s.length(); i++)
		{
			icon.drawFrame(g, s.charAt(i) - '0', left + i * w, y);
		}
	}

	/** 用 10 格数字图画数，anchor 取 LEFT/RIGHT/HCENTER */
	public static void drawNumber(Graphics g, Image sheet, int value, int x, int y, int dw, int dh, int anchor)
	{
		String s = String.valueOf(value);
		int w = s.length() * dw;
		// RIGHT shifts by the full text width and HCENTER by half; otherwise x is the left edge.
		// For value 123 with dw 6, RIGHT at 100 starts at 82. A minus character maps to no cell in
		// drawGlyphs, so it leaves a blank cell.
		if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= w;
		}
		else if ((anchor & Graphics.HCENTER) != 0)
		{
			x -= w / 2;
		}
		drawGlyphs(g, sheet, s, x, y, dw, dh);
	}

	/** "cur/max"，图有 11 格：0-9 与 '/' */
	public static void drawBar(Graphics g, Image sheet, int cur, int max, int x, int y, int dw, int dh)
	{
		// For cur 35 and max 120 the string "35/120" is drawn, with '/' taken from cell 10.
		drawGlyphs(g, sheet, cur + "/" + max, x, y, dw, dh);
	}

	private static void drawGlyphs(Graphics g, Image sheet, String s, int x, int y, int dw, int dh)
	{
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// '/' maps to cell 10 and digits to cells 0..9; any other character gives k outside
			// 0..10 and is skipped, though it still takes up a slot.
			int k = c == '/' ? 10 : c - '0';
			if (k >= 0 && k <= 10)
			{
				g.setClip(x + i * dw, y, dw, dh); // 每格单独裁剪，画完恢复全屏（调用者先设的裁剪区不再起作用）
				// The whole sheet is drawn shifted left by k cells so that cell k lands in the
				// clip window of slot i. For i = 2, k = 7 and dw = 6, the sheet goes at x-30, and
				// its pixels 42..47 appear at x+12..x+17.
				g.drawImage(sheet, x + (i - k) * dw, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(0, 0, 240, 320);
	}

	/** 大字 */
	public static void drawLabel(Graphics g, String s, int x, int y)
	{
		// The large bold system font is used only for this string; afterwards the font is set to
		// GameCanvas.font whatever it was before. labelWidth measures with the same font so the
		// widths match.
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
		g.setFont(GameCanvas.font);
	}

	public static int labelWidth(String s)
	{
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE).stringWidth(s);
	}

	/**
	 * 百叶淡入淡出：steps 每格一条 16 像素宽的竖条，第 i 条在第 i 帧后开始变化。
	 * cover 为真时竖条长满（变黑），否则收起；全部完成返回 true。
	 */
	public static boolean drawFade(Graphics g, boolean cover, int tick, int[] steps)
	{
		// steps is state owned by the caller and kept across frames, one entry per 16-pixel column
		// (15 fill the 240 width). Strip i changes only once tick passes i, by 2 pixels per call
		// within 0..16, so each strip needs 8 calls. It is drawn centred in its column: a width of
		// 6 is drawn at i*16+5. The result is true only when every strip has reached its target.
		boolean done = true;
		g.setColor(0);
		for (int i = 0; i < steps.length; i++)
		{
			if (tick > i)
			{
				steps[i] += cover ? 2 : -2;
				steps[i] = steps[i] < 0 ? 0 : steps[i] > 16 ? 16 : steps[i];
			}
			if (cover ? steps[i] < 16 : steps[i] > 0)
			{
				done = false;
			}
			g.fillRect(i * 16 + (16 - steps[i]) / 2, 0, steps[i], 320);
		}
		return done;
	}

	/** 右软键触点（右下角） */
	public static boolean hitBack(int x, int y)
	{
		// The hit area is a 50×30 corner at the bottom right of the 240×320 screen; hitMenu uses
		// the mirror area on the left.
		return x > 240 - 50 && y > 320 - 30;
	}

	/** 左软键触点（左下角） */
	public static boolean hitMenu(int x, int y)
	{
		return x < 50 && y > 320 - 30;
	}

	/** 把字符串依次加到列表 */
	public static void fillList(Vector out, String[] items, Vector a, Vector b)
	{
		for (int i = 0; i < items.length; i++)
		{
			out.addElement(items[i]);
		}
	}

	// ================= 存储 =================

	/** 设置记录（RMS "setting"）：write 为真时写入音量与音效开关（sound 0/1），否则读回 */
	public static void settingRecord(boolean write, GameCanvas display, int sound)
	{
		if (write)
		{
			// The record holds {volume, sound} as bytes. Reading applies only byte 0 to
			// volumeLevel, and only when the record has at least one byte.
			writeRecord("setting", new byte[]{(byte) volumeLevel, (byte) sound});
			return;
		}
		byte[] data = readRecord("setting");
		if (data != null && data.length >= 1)
		{
			volumeLevel = data[0];
		}
	}

	/** 短信已买状态（RMS "smsst"）：true 写入，false 读回 */
	public static void smsStatusRecord(boolean save)
	{
		if (save)
		{
			writeRecord("smsst", smsStatus);
		}
		else
		{
			byte[] data = readRecord("smsst");
			if (data != null)
			{
				// At most 32 bytes are copied; a shorter record leaves the remaining entries as
				// they were.
				System.arraycopy(data, 0, smsStatus, 0, Math.min(data.length, smsStatus.length));
			}
		}
	}

	/** 短信条数限制（RMS "smscnt"）：true 写入 smsCount/smsMaxCount，false 读回 */
	public static void smsCountRecord(boolean save)
	{
		if (save)
		{
			writeRecord("smscnt", new byte[]{(byte) smsCount, (byte) smsMaxCount});
		}
		else
		{
			byte[] data = readRecord("smscnt");
			// Both bytes must be present; otherwise the current counts are kept.
			if (data != null && data.length >= 2)
			{
				smsCount = data[0];
				smsMaxCount = data[1];
			}
		}
	}

	private static byte[] readRecord(String name)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(name, true);
			// The store is created if missing, and all data lives in record 1; an empty store
			// gives null.
			byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
			rs.closeRecordStore();
			return data;
		}
		catch (Exception e)
		{
			// Any failure returns null, the same as a missing record, so callers keep their
			// defaults.
			return null;
		}
	}

	private static void writeRecord(String name, byte[] data)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() > 0)
			{
				// Record 1 is overwritten instead of adding a new one, so each store keeps a
				// single record.
				rs.setRecord(1, data, 0, data.length);
			}
			else
			{
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			// Write failures are only logged in debug mode; the caller is not told.
			logError("rms " + name + " " + e);
		}
	}

	// ================= 短信 =================

	/** 经 WMA 发一条短信；发出返回 true，任何失败（计费服务拒绝）返回 false */
	public static boolean sendSms(String text, String address)
	{
		MessageConnection conn = null;
		try
		{
			conn = (MessageConnection) Connector.open("sms://" + address);
			TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setPayloadText(text);
			conn.send(msg);
			return true;
		}
		catch (Throwable e)
		{
			logError("sms " + e);
			return false;
		}
		finally
		{
			// The close in finally runs on both paths, and exceptions from close are ignored.
			try
			{
				if (conn != null)
				{
					conn.close();
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/** 按计费号 id 发一条短信（地图上的全体恢复）：字段 paysmsA&lt;id&gt; = "号码,内容"，同计费界面 */
	public static boolean sendSms(int id)
	{
		String field = Midlet.getProperty("paysmsA" + id);
		if (field == null)
		{
			// A missing property returns false without trying to send.
			return false;
		}
		parseField(field);
		// The field is "address,body": the part before the comma is the destination, and the part
		// after it is the message text.
		return sendSms(parsedText, parsedValue);
	}
}
