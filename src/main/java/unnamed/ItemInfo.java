package unnamed;

public final class ItemInfo {
	public int itemId;

	public byte itemType;

	public String title;

	public String description;

	public int price;

	public short[] iconIds;

	public short[] frameIds;
	
	public byte count;

	public byte equippedCount;

	// page index of the submenu this item opens, 0 if none
	public byte nextLevel;

	public ItemInfo(int var_aiIndex, byte var_item_aiType, String var_item_title,
			String var_item_text, int var_price, short[] var_aiId,
			short[] var_aiFlag) {
		this.itemId = var_aiIndex;
		this.itemType = var_item_aiType;
		this.title = var_item_title;
		this.description = var_item_text;
		this.price = var_price;
		this.iconIds = var_aiId;
		this.frameIds = var_aiFlag;
	}

	/**
	 * Copies the fields set by the main constructor.
	 * 
	 * @param info
	 */
	public ItemInfo(ItemInfo info) {
		this.itemId = info.itemId;
		this.itemType = info.itemType;
		this.title = info.title;
		this.description = info.description;
		this.price = info.price;
		this.iconIds = info.iconIds;
		this.frameIds = info.frameIds;
	}

	public ItemInfo() {
		itemId = 0;
		itemType = 0;
		title = null;
		description = null;
		price = 0;
		iconIds = null;
		frameIds = null;
	}
}
