/*
 * Keeps one grid-placed object's pixel and tile position, byte pixel grid, state flags, animation
 * queue and sprite sheet. The constructor converts cell coordinates to pixels at 24 per cell. It
 * then loads the sprite sheet before applying action and palette, because setAction and
 * setPaletteIndex call into that sheet and need it to exist. setLayer derives tile coordinates
 * from the pixel position, and setPixels hands the object to its layer once the grid is stored.
 */
package unnamed;

public final class GameObject {
	// states
	public boolean active = true;

	public int pixelX;

	public int pixelY;

	public int index;

	public int frame;

	// dimensions
	public int width;

	public int height;

	public byte[] pixels;
	
	public Object[] extraData;

	public int id;

	public String name;

	public byte kind;

	public boolean hidden;

	// references
	BaseHandler layer;

	// animation sequence
	public ObjectQueue animation;

	public byte mode;

	// animation states
	public boolean animationDone;

	// states
	public boolean enabled = true;

	public boolean mirrored;
	
	// layer coordinates - in tile space
	public short tileX;

	public short tileY;

	public short boundsLeft;

	public short boundsTop;

	public short boundsRight;

	public short boundsBottom;

	public short frameWidth;

	public short cellIndex;

	public short cellX;

	public short cellY;

	public short hotspotX;

	public short hotspotY;

	// 当前这一步还剩的像素（0 = 站在格子上）
	public int moving;

	// loop animation
	public boolean looping;

	public short speed;

	public byte layerIndex;

	public byte baseState;

	public boolean hasOverride;

	public byte overrideState;

	public byte savedState;

	public boolean selected;

	public boolean loaded;

	public boolean visibleFlag = true;

	public byte targetFrame = -1;

	public byte queuedFrame = -1;

	public byte queuedAction = -1;

	public byte priority = 0;
	
	/**
	 * sp2 reader
	 */
	Animation spriteSheet;

	private String spriteName;

	byte action;

	private byte paletteIndex;

	// ======================================================= //

	public GameObject(int id, String name, int cellX, int cellY,
			byte baseState, byte paletteIndex, byte kind, String spriteName,
			BaseHandler layer, ObjectQueue animation, byte mode,
			Object[] extraData, int frame, int index) {
		// Any exception in this block is caught and dropped, so a failing step leaves every later
		// field at its default.
		try {
		loaded = false;

		this.id = id;
		this.name = name;

		// position from tile coordinates
		pixelX = cellX * 24;
		// Cell (3, 2) gives pixel position (72, 48).
		pixelY = cellY * 24;

		this.baseState = baseState;
		targetFrame = -1;

		// The stored kind is the ExpTable.stepPixels entry at the given index, not the argument
		// itself.
		this.kind = ExpTable.stepPixels[kind];

		setSpriteName(spriteName);
		setAction(baseState);
		setPaletteIndex(paletteIndex);

		this.index = index;

		this.frame = frame;
		// Runs after the pixel position is set, since setLayer divides it back into tile
		// coordinates; pixel 72 gives tile 3.
		setLayer(layer);
		setAnimation(animation);
		this.mode = mode;
		this.extraData = extraData;
		this.layer = layer;

		queuedFrame = -1;

		} catch (Exception e) {
		}
	}

	// frames
	public final void setPixels(int width, int height, byte[] pixels) {
		this.width = width;
		this.height = height;
		this.pixels = pixels;

		// The layer receives the object only after size and pixels are stored.
		layer.attach(this);
	}

	public final void setLayer(BaseHandler var_layer) {
		layer = var_layer;
		tileX = (short) (pixelX / 24);
		tileY = (short) (pixelY / 24);
		layerIndex = 0;
	}

	public final void setAnimation(ObjectQueue animation) {
		this.animation = animation;
		animationDone = false;
		looping = false;
		speed = 0;
	}

	public final void setSpriteName(String spriteName) {
		byte player_paletteIndex = 0;
		byte player_action = 0;
		// keep palette and action of the previous sprite sheet
		if (this.spriteSheet != null) {
			player_paletteIndex = spriteSheet.paletteIndex;
			player_action = this.spriteSheet.action;
			this.spriteSheet.dispose();
			spriteSheet = null;
		}
		this.spriteName = spriteName;
		// For the name "hero" the two paths are /sprite/hero/hero.sp2 and /sprite/hero/hero.
		spriteSheet = new Animation(new StringBuffer()
				.append("/sprite/").append(this.spriteName)
				.append("/")
				.append(this.spriteName)
				.append(".sp2").toString(), new StringBuffer()
				.append("/sprite/")
				.append(this.spriteName)
				.append("/")
				.append(this.spriteName)
				.toString(), true);

		spriteSheet.setPaletteIndex(player_paletteIndex);
		spriteSheet.setAnim(player_action);
	}

	public final void setOverrideState(int state) {
		hasOverride = true;
		overrideState = (byte) state;
		// savedState records the base state at the moment the override is set; later changes to
		// baseState do not update it.
		savedState = baseState;
	}

	public final void detach() {
		if (hidden)
			return;

		// With id 5 the cell value drops by 12, wrapping below -128 as byte arithmetic does;
		// hidden objects leave the grid unchanged.
		int index = cellY * width + cellX;

		pixels[index] -= (byte) (id + 7);
	}

	public final void setAction(byte action) {
		// The sheet hears only of a change; the field starts at 0, so the constructor's first call
		// with 0 skips setAnim, which setSpriteName already applied.
		if (action != this.action) {
			spriteSheet.setAnim(action);
			this.action = action;
		
		}
	}

	public final void setPaletteIndex(byte paletteIndex) {
		if (paletteIndex != (this.paletteIndex)) {
			this.paletteIndex = paletteIndex;
			spriteSheet.setPaletteIndex(paletteIndex);
		}
	}

}
