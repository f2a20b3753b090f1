/*
 * Builds a combatant from the raw record bytes stored under its id in DataTables.properties,
 * reading the fields in order, then loads a fight sprite and sets it to state 0. Stats live in a
 * 12×4 grid; every change goes through setStat, which after each write clamps HP (3,0) to 0..max
 * (2,3) and MP (5,0) to 0..max (4,3). Damage, skills, items and equipment all go through setStat,
 * and equip keeps the stock counters (ItemDef.flags, ItemInfo.equippedCount) in step with the
 * equipment slots. write and read save and restore only stats, skills, equipment and the dead
 * flag.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 战斗者：队员或敌人，new Actor(id, isEnemy) 从属性表 /property.bin 的记录建立
 * （DataTables.loadProperties 按 id 存下每条记录的字节，这里解析）。
 *
 * 记录：UTF 名字、UTF 形象键、i8 职业(classId)、i8 成长类(kindIndex)、UTF 职业名、
 * 12×4 个 i16 属性、u8 k + k×i16 技能、u8 e + e×i16 装备、u8 d + d×i16 掉落（物品id, 百分比）。
 *
 * 属性 getStat(属性, 层)：层 0 = 基础，层 3 = 上限/装备加成。
 * 0 等级，1 经验（敌人：所给经验），2 血上限(层3)，3 血，4 蓝上限(层3)，5 蓝，
 * 6..9 四项战斗属性（6 攻击，7 防御），11 敌人所给金钱。
 * 技能 frameIds：[0] 图标，[1] 效果，[2] 耗蓝，[3] 威力；物品：[2] 回血，[3] 回蓝。
 * 装备 ItemInfo：类型 11..14 占装备格 1..4，iconIds 为（属性, 加成）对，加在层 3。
 */
public final class Actor
{
	public int id;
	public String name;
	public String spriteKey;
	public String className;
	public int classId;
	public int kindIndex;
	public boolean isEnemy;
	public boolean dead;
	public boolean canAct;
	public int state;
	public int posX;
	public int posY;
	public short[] skillIds;
	public int skillIndex;
	public short[] equipment;
	public short[] drops;
	public Animation sprite;
	/**
	 * Indexed [stat][layer]. In this class only layers 0 and 3 are read by name; layers 1 and 2
	 * are just loaded and saved.
	 */
	private int[][] stats = new int[12][4];

	public Actor(int id, boolean isEnemy)
	{
		this.id = id;
		this.isEnemy = isEnemy;
		try
		{
			// Any exception while reading is swallowed, leaving the remaining fields at their
			// defaults and sprite null; setState tolerates a null sprite.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(
					(byte[]) DataTables.properties.get(new Integer(id))));
			this.name = in.readUTF();
			this.spriteKey = in.readUTF();
			this.classId = in.readByte();
			this.kindIndex = in.readByte();
			this.className = in.readUTF();
			for (int i = 0; i < 12; ++i)
			{
				for (int j = 0; j < 4; ++j)
				{
					this.stats[i][j] = in.readShort();
				}
			}
			this.skillIds = Draw.readShortArray(in);
			this.equipment = Draw.readShortArray(in);
			this.drops = Draw.readShortArray(in);
			in.close();
			// 战斗形象：/fight/<键>/<键>.sp2，动作 0 站立 1 攻击 2 施法 3 受伤 4 倒下
			this.sprite = new Animation(new StringBuffer().append("/fight/")
					.append(this.spriteKey).append("/").append(this.spriteKey)
					.append(".sp2").toString(), new StringBuffer()
					.append("/fight/").append(this.spriteKey).append("/")
					.append(this.spriteKey).toString(), true);
			this.setState(0);
		}
		catch (Exception e)
		{
		}
	}

	public final int getStat(int stat, int slot)
	{
		return this.stats[stat][slot];
	}

	// absolute 为 true 时设值，否则加值；血、蓝限制在 0 与上限之间
	public final void setStat(int stat, int slot, int value, boolean absolute)
	{
		if (!absolute)
		{
			value += this.stats[stat][slot];
		}
		this.stats[stat][slot] = value;
		// Clamping runs after every write, whatever stat was changed; e.g. HP 120 with max 100
		// becomes 100, and HP -5 becomes 0.
		this.stats[3][0] = Math.max(0, Math.min(this.stats[3][0], this.stats[2][3]));
		this.stats[5][0] = Math.max(0, Math.min(this.stats[5][0], this.stats[4][3]));
	}

	public final void setState(int state)
	{
		this.state = state;
		if (this.sprite != null)
		{
			this.sprite.setAnim(state);
		}
	}

	public final void setPosition(int x, int y)
	{
		this.posX = x;
		this.posY = y;
	}

	public final void draw(Graphics g)
	{
		this.sprite.draw(g, this.posX, this.posY);
	}

	// 画一次性动作（攻击、受伤），播完返回 true
	public final boolean drawStep(Graphics g)
	{
		// Draws at the actor's position and reports whether the current action has finished a full
		// pass; it does not advance frames.
		return this.sprite.hitTarget(g, new int[] { this.posX, this.posY });
	}

	// 被 attacker 普通攻击：按属性表的伤害公式算，至少 1 点，从血里扣除
	public final int calcDamage(Actor attacker)
	{
		// The formula result is floored at 1, so every hit costs HP. Unlike calcSkillDamage, this
		// never sets dead or changes the state.
		int damage = Math.max(1, ExpressionEvaluator.compute(
				DataTables.damageFormula, attacker, this, 0));
		this.setStat(3, 0, -damage, false);
		return damage;
	}

	// 受 caster 的技能：24/25/27 伤害，22 复活，其余（20/21/23/26）回血；返回显示的数值
	public final int calcSkillDamage(Actor caster, ItemInfo skill)
	{
		// power starts as the skill's frameIds[3]; only the damage types pass it through
		// skillFormula.
		int power = skill.frameIds[3];
		switch (skill.itemType)
		{
		case 24:
		case 25:
		case 27:
			power = Math.max(1, ExpressionEvaluator.compute(
					DataTables.skillFormula, caster, this, power));
			this.setStat(3, 0, -power, false);
			// HP at 0 marks the actor dead and switches to state 4 (fall); otherwise it switches
			// to state 3 (hurt).
			if (this.getStat(3, 0) <= 0)
			{
				this.dead = true;
				this.setState(4);
			}
			else
			{
				this.setState(3);
			}
			return power;
		// Revive clears dead, then breaks to the heal below, so a revived actor also gains power
		// HP; on a living target it only heals.
		case 22:
			if (this.dead)
			{
				this.dead = false;
				this.setState(0);
			}
			break;
		default:
			// A heal on a dead target does nothing and returns 0.
			if (this.dead)
			{
				return 0;
			}
		}
		// The return value is power, not the HP actually gained; e.g. healing 50 at 90/100 HP ends
		// at 100 but returns 50.
		this.setStat(3, 0, power, false);
		return power;
	}

	// 使用物品：回血 frameIds[2]、回蓝 frameIds[3]；类型 2 可复活
	public final void applyItem(ItemInfo item)
	{
		// The revive runs before the restore, so type 2 heals a living actor. Other item types add
		// HP and MP to a dead actor without reviving it.
		if (item.itemType == 2 && this.dead)
		{
			this.dead = false;
			this.setState(0);
		}
		this.setStat(3, 0, item.frameIds[2], false);
		this.setStat(5, 0, item.frameIds[3], false);
	}

	// 武器（神兵谱，装备格 0）：换下的武器数量加回，攻击加成在属性 6 层 3
	public final void equip(ItemDef weapon, boolean on)
	{
		// Any worn weapon is removed first: one copy returns to stock (flags) and its hp leaves
		// the attack bonus at (6,3). A call with on false therefore just unequips.
		if (this.equipment[0] != -1)
		{
			ItemDef old = DataTables.getItemDef(this.equipment[0]);
			old.flags++;
			this.setStat(6, 3, -old.hp, false);
			this.equipment[0] = -1;
		}
		if (on)
		{
			this.equipment[0] = (short) weapon.id;
			weapon.flags--;
			this.setStat(6, 3, weapon.hp, false);
		}
	}

	// 装备（物品，装备格 1..4）：rank 计已装备的件数
	public final void equip(ItemInfo item, boolean on)
	{
		// Item types 11..14 map to slots 1..4, so equipment needs at least slot+1 entries.
		int slot = item.itemType - 10;
		if (this.equipment[slot] != -1)
		{
			ItemInfo old = DataTables.getItemInfo(this.equipment[slot]);
			old.equippedCount--;
			// The old item's bonus is removed with sign -1 before the new one adds its own with
			// +1, so a slot's bonus is never counted twice.
			this.addBonus(old, -1);
			this.equipment[slot] = -1;
		}
		if (on)
		{
			this.equipment[slot] = (short) item.itemId;
			item.equippedCount++;
			this.addBonus(item, 1);
		}
	}

	private void addBonus(ItemInfo item, int sign)
	{
		// iconIds holds (stat, amount) pairs; an odd trailing entry is ignored and stat numbers 12
		// or above are skipped. E.g. {6, 15, 7, 8} adds 15 to (6,3) and 8 to (7,3).
		for (int i = 0; item.iconIds != null && i + 1 < item.iconIds.length; i += 2)
		{
			if (item.iconIds[i] < 12)
			{
				this.setStat(item.iconIds[i], 3, sign * item.iconIds[i + 1], false);
			}
		}
	}

	// 存档：属性、技能、装备、是否倒下
	public final void write(DataOutputStream out) throws IOException
	{
		// Stats are written as 48 ints, wider than the i16 values in the property record. read
		// must follow exactly this order.
		for (int i = 0; i < 12; ++i)
		{
			for (int j = 0; j < 4; ++j)
			{
				out.writeInt(this.stats[i][j]);
			}
		}
		// Counts are single bytes followed by i16 values, the same layout read parses back with
		// Draw.readShortArray.
		out.writeByte(this.skillIds.length);
		for (int i = 0; i < this.skillIds.length; ++i)
		{
			out.writeShort(this.skillIds[i]);
		}
		out.writeByte(this.equipment.length);
		for (int i = 0; i < this.equipment.length; ++i)
		{
			out.writeShort(this.equipment[i]);
		}
		out.writeBoolean(this.dead);
	}

	/**
	 * Restores only saved state. Name, sprite, class and drops come from the constructor, so the
	 * actor must be built from its id first.
	 */
	public final void read(DataInputStream in) throws IOException
	{
		for (int i = 0; i < 12; ++i)
		{
			for (int j = 0; j < 4; ++j)
			{
				this.stats[i][j] = in.readInt();
			}
		}
		this.skillIds = Draw.readShortArray(in);
		this.equipment = Draw.readShortArray(in);
		this.dead = in.readBoolean();
	}
}
