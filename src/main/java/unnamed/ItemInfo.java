/*
 * Holds one item's id, type, title, description, price, icon and frame id arrays, its counts and
 * the submenu page it opens.
 */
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

	public ItemInfo(int itemId, byte itemType, String title,
			String description, int price, short[] iconIds,
			short[] frameIds) {
		this.itemId = itemId;
		this.itemType = itemType;
		this.title = title;
		this.description = description;
		this.price = price;
		this.iconIds = iconIds;
		this.frameIds = frameIds;
	}

	/**
	 * Copies the fields set by the main constructor.
	 * 
	 * @param info
	 */
	public ItemInfo(ItemInfo info) {
		// The icon and frame arrays are shared with the source, and count, equippedCount and
		// nextLevel stay 0.
		this.itemId = info.itemId;
		this.itemType = info.itemType;
		this.title = info.title;
		this.description = info.description;
		this.price = info.price;
		this.iconIds = info.iconIds;
		this.frameIds = info.frameIds;
	}

	/**
	 * Sets every field to the value Java would already give it.
	 */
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
