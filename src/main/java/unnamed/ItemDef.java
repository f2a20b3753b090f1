package unnamed;

final class ItemDef {
	public static final int[] levelThresholdsA = {
		20, 40, 60, 80, 100
	};
	
	public static final int[] levelThresholdsB = {
		20, 40, 60, 80, 100
	};
	
	public int id;
	public String name;
	public String description;
	public byte type;
	public byte subtype;
	public short hp;
	public short mp;
	public short attack;
	public short defense;
	public short speed;
	public short magic;
	public short magicDefense;
	public short accuracy;
	public short evasion;
	public short critRate;
	public short luck;
	public short weight;
	public short range;
	public short cost;
	public short rarity;
	public short maxLevel;
	public short flags;
	// 可装备的职业（与 Actor.classId 比较）
	public byte classId;
	// 炼化时习得的技能（ItemInfo 号），-1 为无
	public short skillId;
	// 炼化材料：一把刀（ItemDef 号）与两件物品（ItemInfo 号），-1 为无
	public short materialWeaponId;
	public short materialItemId1;
	public short materialItemId2;
	
	public ItemDef(int id, String name, String description, byte type,
			byte subtype, short hp, short mp, short attack, short defense,
			short speed, short magic, short magicDefense, short accuracy,
			short evasion, short critRate, short luck, short weight,
			short range, short cost, short rarity, short maxLevel) {
		this.id = -1;
		this.name = null;
		this.description = null;
		this.type = -1;
		this.subtype = -1;
		this.hp = -1;
		this.mp = -1;
		this.attack = -1;
		this.defense = -1;
		this.speed = -1;
		this.magic = -1;
		this.magicDefense = -1;
		this.accuracy = -1;
		this.evasion = -1;
		this.critRate = -1;
		this.luck = -1;
		this.weight = -1;
		this.range = -1;
		this.cost = -1;
		this.rarity = -1;
		this.maxLevel = -1;
		this.flags = 0;
		this.id = id;
		this.name = name;
		this.description = description;
		this.type = type;
		this.subtype = subtype;
		this.hp = hp;
		this.mp = mp;
		this.attack = attack;
		this.defense = defense;
		this.speed = speed;
		this.magic = magic;
		this.magicDefense = magicDefense;
		this.accuracy = accuracy;
		this.evasion = evasion;
		this.critRate = critRate;
		this.luck = luck;
		this.weight = weight;
		this.range = range;
		this.cost = cost;
		this.rarity = rarity;
		this.maxLevel = maxLevel;
	}
}
