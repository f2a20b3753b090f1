/*
 * Holds one item's static definition: identity, text, level requirement and a set of stat and
 * price values stored as short fields, plus two shared tables of bonus percentages.
 */
package unnamed;

final class ItemDef {
	/**
	 * Five steps of 20 from 20 to 100; being static, one table serves every item, and
	 * moneyBonusPercents below holds the same values.
	 */
	public static final int[] expBonusPercents = {
		20, 40, 60, 80, 100
	};
	
	public static final int[] moneyBonusPercents = {
		20, 40, 60, 80, 100
	};
	
	public int id;
	public String name;
	public String description;
	public byte type;
	public byte requiredLevel;
	public short hp;
	public short mp;
	public short attack;
	public short defense;
	public short speed;
	public short magic;
	public short magicDefense;
	public short bonusType;
	public short evasion;
	public short critRate;
	public short luck;
	public short refineFee;
	public short range;
	public short cost;
	public short value;
	public short category;
	public short flags;
	// 可装备的职业（与 Actor.classId 比较）
	public byte classId;
	// 炼化时习得的技能（ItemInfo 号），-1 为无
	public short skillId;
	// 炼化材料：一把刀（ItemDef 号）与两件物品（ItemInfo 号），-1 为无
	public short materialWeaponId;
	public short materialItemId1;
	public short materialItemId2;
	
	/**
	 * Every field is first set to -1 (flags to 0) and then overwritten by the matching argument,
	 * so after construction only flags keeps its default; classId, skillId and the three material
	 * fields are not touched here and hold 0 until assigned.
	 */
	public ItemDef(int id, String name, String description, byte type,
			byte requiredLevel, short hp, short mp, short attack, short defense,
			short speed, short magic, short magicDefense, short bonusType,
			short evasion, short critRate, short luck, short refineFee,
			short range, short cost, short value, short category) {
		this.id = -1;
		this.name = null;
		this.description = null;
		this.type = -1;
		this.requiredLevel = -1;
		this.hp = -1;
		this.mp = -1;
		this.attack = -1;
		this.defense = -1;
		this.speed = -1;
		this.magic = -1;
		this.magicDefense = -1;
		this.bonusType = -1;
		this.evasion = -1;
		this.critRate = -1;
		this.luck = -1;
		this.refineFee = -1;
		this.range = -1;
		this.cost = -1;
		this.value = -1;
		this.category = -1;
		this.flags = 0;
		this.id = id;
		this.name = name;
		this.description = description;
		this.type = type;
		this.requiredLevel = requiredLevel;
		this.hp = hp;
		this.mp = mp;
		this.attack = attack;
		this.defense = defense;
		this.speed = speed;
		this.magic = magic;
		this.magicDefense = magicDefense;
		this.bonusType = bonusType;
		this.evasion = evasion;
		this.critRate = critRate;
		this.luck = luck;
		this.refineFee = refineFee;
		this.range = range;
		this.cost = cost;
		this.value = value;
		this.category = category;
	}
}
