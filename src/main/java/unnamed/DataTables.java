/*
 * Static tables shared by the story, map, menus and battle code: scripts by number with the set of
 * fetched script numbers, handler and icon caches, item and weapon arrays indexed by id, combatant
 * records and formulas from the property file, and the save blocks. The loaders fill the tables,
 * and reset clears only player progress. Each save write has a matching read that walks the same
 * arrays in the same order, so a save loads back correctly only against the same item and weapon
 * tables.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * 全局数据表（静态）：剧本、处理器、精灵，物品、技能、神兵谱，战斗用的属性表与公式，存档块。
 */
public final class DataTables
{
	// ---- 剧本、处理器、精灵与图片（剧情/地图） ----
	/** 剧本表（/event.bin）：号 → Object[]（每条 String[]，[0] 为命令字） */
	static Hashtable events = new Hashtable();

	/** 已运行过的剧本号（条件 event[n]、list 的 "event[n]:" 选项），随存档保存 */
	static Hashtable eventFlags = new Hashtable();

	/** 读 /event.bin：u16 剧本数，每个 u16 号 + 一段脚本（Draw.readArray 的格式） */
	static void readEvents(DataInputStream in) throws IOException
	{
		// Clearing first means a reload replaces every script; a null script from readArray is
		// skipped, leaving that number absent.
		events.clear();
		for (int n = in.readUnsignedShort(); n > 0; n--)
		{
			Integer id = new Integer(in.readUnsignedShort());
			Object[] script = Draw.readArray(in);
			if (script != null)
			{
				events.put(id, script);
			}
		}
	}

	/** 第 id 号剧本（没有为 null）；取用即记为已发生 */
	static Object[] getCommands(int id)
	{
		Integer key = new Integer(id);
		Object[] script = (Object[]) events.get(key);
		if (script != null)
		{
			// Fetching alone marks a script as run, whether or not the caller executes it.
			eventFlags.put(key, key);
		}
		return script;
	}

	/** event[n]：n 号剧本是否运行过 */
	static boolean isEventSet(int id)
	{
		return eventFlags.containsKey(new Integer(id));
	}

	/** 存档的事件块：u16 个数 + 个数 × u16 剧本号 */
	static void writeEventFlags(DataOutputStream out) throws IOException
	{
		// Ids come from u16 reads, so they fit the 16-bit fields; readEventFlags reads them back
		// as unsigned.
		out.writeShort(eventFlags.size());
		for (Enumeration e = eventFlags.keys(); e.hasMoreElements();)
		{
			out.writeShort(((Integer) e.nextElement()).intValue());
		}
	}

	static void readEventFlags(DataInputStream in) throws IOException
	{
		eventFlags.clear();
		for (int n = in.readUnsignedShort(); n > 0; n--)
		{
			Integer key = new Integer(in.readUnsignedShort());
			eventFlags.put(key, key);
		}
	}

	/** 登记地图精灵的行为处理器（init 时） */
	static void registerHandler(String name, BaseHandler handler)
	{
		handlers.put(name, handler);
	}

	/** 载入 key 的图片，横向等分为 frames 帧 */
	static void loadSprite(String key, int frames)
	{
		Image image = Draw.readImage(iconPath(key));
		// Frame width uses integer division, e.g. a 100-pixel image in 3 frames gives 33-pixel
		// frames.
		icons.put(key, new Icon(image, image.getWidth() / frames, image.getHeight()));
	}

	/** 载入 key 的整张图片（一帧） */
	static void preload(String key)
	{
		loadSprite(key, 1);
	}

	/** 把已读入的图片以 key 放入缓存（一帧） */
	static void addImage(Image image, String key)
	{
		icons.put(key, new Icon(image, image.getWidth(), image.getHeight()));
	}

	// ---- 物品、技能、神兵谱、图标（菜单/商店） ----
	/** 物品表（/item.bin）：下标即物品号，空号为 null；物品、技能、装备都在这里 */
	static ItemInfo[] items = new ItemInfo[0];

	/** 神兵谱（/forging.bin）：最多 25 把刀，下标即 ItemDef.id */
	static ItemDef[] weapons = new ItemDef[0];

	/** 图标缓存：键（system_N、mappic_N、say_headN ……）→ Icon */
	static Hashtable icons = new Hashtable();

	/** 行为处理器：名 → BaseHandler（由 registerHandler 填入） */
	static Hashtable handlers = new Hashtable();

	/**
	 * 读物品表：u16 条数，每条 i16 号、i8 类型、UTF 名、UTF 说明、i32 价格、
	 * u8 个数 + i16[] iconIds、u8 个数 + i16[] frameIds。
	 * ResourceLoader 在 try 之外调用，流可能为 null：出错只记日志。
	 */
	static void loadItems(DataInputStream in)
	{
		try
		{
			// A null stream or read error throws inside the try, so items keeps its previous array
			// (empty at first).
			int n = in.readUnsignedShort();
			ItemInfo[] list = new ItemInfo[n];
			int max = 0;
			for (int i = 0; i < n; i++)
			{
				int id = in.readShort();
				byte type = in.readByte();
				String title = in.readUTF();
				String text = in.readUTF();
				int price = in.readInt();
				short[] iconIds = Draw.readShortArray(in);
				short[] frameIds = Draw.readShortArray(in);
				list[i] = new ItemInfo(id, type, title, text, price, iconIds, frameIds);
				if (id > max)
				{
					max = id;
				}
			}
			// The length is the highest id + 1, so ids may be sparse; e.g. ids 1 and 5 give length
			// 6 with null gaps. With duplicate ids the later entry wins.
			items = new ItemInfo[max + 1];
			for (int i = 0; i < n; i++)
			{
				items[list[i].itemId] = list[i];
			}
		}
		catch (Exception e)
		{
			Draw.logError("item err:" + e);
		}
	}

	/**
	 * 读神兵谱：u8 条数，每条 i8 号、UTF 名、UTF 说明、i8 职业、i8 需要等级、i16 攻击、
	 * i16 技能、i16 加成类型、i16 sbp 图、i16 sfp 图、i16 材料刀、i16 材料物品 1、i16 材料物品 2、
	 * i16 炼化费、i16 价值、i16 分类。
	 */
	static void readForging(DataInputStream in) throws IOException
	{
		ItemDef[] list = new ItemDef[in.readUnsignedByte()];
		for (int i = 0; i < list.length; i++)
		{
			int id = in.readByte();
			String name = in.readUTF();
			String text = in.readUTF();
			byte classId = in.readByte();
			byte level = in.readByte();
			short attack = in.readShort();
			short skillId = in.readShort();
			short bonus = in.readShort();
			short sbp = in.readShort();
			short sfp = in.readShort();
			short weaponId = in.readShort();
			short itemId1 = in.readShort();
			short itemId2 = in.readShort();
			short fee = in.readShort();
			short value = in.readShort();
			short category = in.readShort();
			// Only some fields go through the constructor; class, skill and material ids are set
			// directly afterwards.
			ItemDef d = new ItemDef(id, name, text, (byte) 0, level, attack, (short) 0, (short) 0, (short) 0,
					(short) 0, (short) 0, (short) 0, bonus, sfp, sbp, (short) 0, fee,
					(short) 0, (short) 0, value, category);
			d.classId = classId;
			d.skillId = skillId;
			d.materialWeaponId = weaponId;
			d.materialItemId1 = itemId1;
			d.materialItemId2 = itemId2;
			list[i] = d;
		}
		// weapons is replaced only after every entry was read; a read error propagates to the
		// caller and leaves the old array.
		weapons = list;
	}

	/** 物品、技能或装备；-1、越界或空号返回 null */
	static ItemInfo getItemInfo(int id)
	{
		return (id < 0 || id >= items.length) ? null : items[id];
	}

	/** 神兵谱第 id 把；越界返回 null（菜单的循环遇 null 即停） */
	static ItemDef getItemDef(int id)
	{
		return (id < 0 || id >= weapons.length) ? null : weapons[id];
	}

	/**
	 * 背包数量加 delta（不低于 0）。
	 * @return true 表示放不下（超过 99），数量不变
	 */
	static boolean addItem(int id, int delta)
	{
		// id must index a non-null item. A result over 99 returns true without changing the count;
		// below 0 it clamps to 0, e.g. 3 + (−5) gives 0.
		ItemInfo info = items[id];
		int n = info.count + delta;
		if (n > 99)
		{
			return true;
		}
		info.count = (byte) (n < 0 ? 0 : n);
		return false;
	}

	/** 是否至少有 n 个 */
	static boolean checkItem(int id, int n)
	{
		return items[id].count >= n;
	}

	/** 清空 out，放入已有的、类型在 types 中的物品，并设其子菜单页 */
	static void fillList(short[] types, Vector out, int nextLevel)
	{
		out.removeAllElements();
		// The list follows id order, and each listed item's shared nextLevel is overwritten.
		for (int i = 0; i < items.length; i++)
		{
			if (items[i] != null && items[i].count > 0)
			{
				for (int k = 0; k < types.length; k++)
				{
					if (items[i].itemType == types[k])
					{
						items[i].nextLevel = (byte) nextLevel;
						out.addElement(items[i]);
						break;
					}
				}
			}
		}
	}

	/** 清空 out，按技能号依次放入（0 为结尾） */
	static void fillSkillList(short[] ids, Vector out, int nextLevel)
	{
		out.removeAllElements();
		// Stops at the first 0 or at the end of the array, so id 0 is never listed.
		for (int i = 0; i < ids.length && ids[i] != 0; i++)
		{
			ItemInfo info = items[ids[i]];
			info.nextLevel = (byte) nextLevel;
			out.addElement(info);
		}
	}

	/** 新游戏：清空背包、装备计数、神兵数量和已发生的剧本；表本身（ResourceLoader 读入的）保留 */
	static void reset()
	{
		// Only progress is cleared: counts, equippedCount and weapon flags go to 0, and the table
		// contents stay.
		eventFlags.clear();
		for (int i = 0; i < items.length; i++)
		{
			if (items[i] != null)
			{
				items[i].count = 0;
				items[i].equippedCount = 0;
			}
		}
		for (int i = 0; i < weapons.length; i++)
		{
			weapons[i].flags = 0;
		}
	}

	/** 键对应的图片路径：system_10 → /system/10.png；以 / 开头的键即路径 */
	static String iconPath(String key)
	{
		// Splits at the last underscore, e.g. mappic_12 becomes /mappic/12.png and a_b_c becomes
		// /a_b/c.png.
		int k = key.lastIndexOf('_');
		if (key.startsWith("/") || k < 0)
		{
			return key;
		}
		return "/" + key.substring(0, k) + "/" + key.substring(k + 1) + ".png";
	}

	/** 缓存中的图标，没有则为 null */
	static Icon getIcon(String key)
	{
		return (Icon) icons.get(key);
	}

	/** 按格子宽高载入图标（已载入则不重复） */
	static void loadIcon(String key, int w, int h)
	{
		// The cache is keyed by name only, so a later call with a different w and h keeps the
		// first entry.
		if (icons.get(key) == null)
		{
			icons.put(key, new Icon(iconPath(key), w, h));
		}
	}

	/** 从缓存中去掉 */
	static void unloadIcon(String key)
	{
		if (key != null)
		{
			icons.remove(key);
		}
	}

	/** 按名取行为处理器 */
	static BaseHandler findLayer(String name)
	{
		return (BaseHandler) handlers.get(name);
	}

	// ---- 战斗（属性表、伤害公式） ----
	/** 属性表：战斗者号 → 记录字节（Actor 的构造函数解析） */
	static Hashtable properties = new Hashtable();

	/** 普通攻击与技能的伤害公式（ExpressionEvaluator.compute：\0..\7 攻方属性 6..9，\8..\15 守方，\18 技能威力） */
	static String damageFormula;
	static String skillFormula;

	/**
	 * 读属性表 /property.bin：u8 L + L×i32 升级经验（ExpTable.expRequired），UTF 攻击公式、UTF 技能公式，
	 * u8 n + n×（i16 号、u16 长度、记录字节）。流可能为 null：出错只记日志。
	 */
	static void loadProperties(DataInputStream in)
	{
		try
		{
			// The level count is one byte, so the table holds at most 255 entries.
			ExpTable.expRequired = new int[in.readUnsignedByte()];
			for (int i = 0; i < ExpTable.expRequired.length; i++)
			{
				ExpTable.expRequired[i] = in.readInt();
			}
			damageFormula = in.readUTF();
			skillFormula = in.readUTF();
			// Records stay as raw bytes and are parsed by each new Actor. properties is not
			// cleared first, and a repeated id replaces the earlier record.
			for (int n = in.readUnsignedByte(); n > 0; n--)
			{
				Integer id = new Integer(in.readShort());
				byte[] record = new byte[in.readUnsignedShort()];
				in.readFully(record);
				properties.put(id, record);
			}
		}
		catch (Exception e)
		{
			Draw.logError("property err:" + e);
		}
	}

	// ---- 存档块 ----
	/** 物品块：每个物品的数量与装备数，各一字节 */
	static void writeItems(DataOutputStream out) throws IOException
	{
		// Null slots are skipped on both sides, so the block size depends on which ids exist.
		// Values are single bytes, and addItem keeps counts at 99 or below.
		for (int i = 0; i < items.length; i++)
		{
			if (items[i] != null)
			{
				out.writeByte(items[i].count);
				out.writeByte(items[i].equippedCount);
			}
		}
	}

	static void readItems(DataInputStream in) throws IOException
	{
		for (int i = 0; i < items.length; i++)
		{
			if (items[i] != null)
			{
				items[i].count = in.readByte();
				items[i].equippedCount = in.readByte();
			}
		}
	}

	/** 神兵块：每把刀的数量（i16） */
	static void writeWeapons(DataOutputStream out) throws IOException
	{
		for (int i = 0; i < weapons.length; i++)
		{
			// No null check is needed, since readForging fills every slot it allocates.
			out.writeShort(weapons[i].flags);
		}
	}

	static void readWeapons(DataInputStream in) throws IOException
	{
		for (int i = 0; i < weapons.length; i++)
		{
			weapons[i].flags = in.readShort();
		}
	}
}
