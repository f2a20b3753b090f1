/*
 * Runs a turn-based battle between one to three allies and one to three enemies on a 240x320
 * screen. enterBattle builds the background and the combatants; start and stop load and release
 * the shared art and restore the music; update advances the battle one tick; paint draws it and
 * also ends any action whose animation has finished, handing the turn to the other side;
 * keyPressed and pointerPressed drive the player's menus. The shared state is phase, enemyTurn,
 * actionStarted, activeIndex and targetIndex, which all of these methods read and write. Allies
 * fill the first allyCount slots of combatants and enemies the slots after them. Pop-up text,
 * phase jumps and the exit are queued as string arrays in messages and handled one per update by
 * processMessages, and start must run before enterBattle.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 战斗场景
public final class BattleScreen extends BaseScreen
{

	/**
	 * Row n-1 holds the slots for a party of n allies as x,y pairs, so slot i is at [n-1][2i] and
	 * [n-1][2i+1]; with two allies the second one stands at (190, 180). Allies stand on the right
	 * half of the screen, which is why an enemy attacking an ally runs to the ally's x minus 24.
	 */
	private short[][] allyPositions = {
		{ 175, 140 },
		{ 190, 100, 190, 180 },
		{ 190, 80, 175, 140, 190, 200 },
	};
	/**
	 * Same layout as allyPositions, for n enemies on the left half; in a group of three,
	 * enemy-relative slot 2 is at (50, 200). Every lookup uses enemyCount - 1 or allyCount - 1 as
	 * the row, so both counts have to be between 1 and 3.
	 */
	private short[][] enemyPositions = {
		{ 65, 140 },
		{ 50, 100, 50, 180 },
		{ 50, 80, 65, 140, 50, 200 },
	};
	/**
	 * Per-frame drift of a floating number in drawEffects: the number is drawn, then moved by row
	 * k, and it is removed after the 11th row. Summing the first ten rows, its last drawing is 2
	 * pixels to the right of and 13 pixels above its first one.
	 */
	private static final byte[][] effectOffsets = {
		{ 1, -2 }, { 1, -2 }, { 1, -2 }, { 1, -2 }, { 0, -2 }, { 0, -1 },
		{ 0, -1 }, { -1, -1 }, { -1, 0 }, { 0, 0 }, { 0, 0 },
	};
	/**
	 * Origin of the menu animation. Every HUD point and rectangle read from mainMenuAnim is an
	 * offset from (menuX, menuY).
	 */
	private int menuX = 120;
	private int menuY = 160;
	/**
	 * Maps the number in a ChangeGS message to a phase. Each entry equals its index, so "7"
	 * selects phase 7; a number outside 0..9 throws inside processMessages.
	 */
	private static final byte[] stateMap = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
	/**
	 * Row of flashColors being played as a full-screen flash, or -1 for none. It is set from an
	 * effect frame value while a skill is cast, and to 2 after a successful request from the
	 * command menu.
	 */
	private byte flashIndex = -1;
	private byte flashStep = 0;
	/**
	 * Each entry decides what one painted frame shows instead of the map: 0 white, 1 red, 2 black,
	 * -1 the map itself. paint advances one entry per frame and stops when the step reaches the
	 * last index, so entries 0 to 10 are shown.
	 */
	private static final byte[][] flashColors = {
		{ 0, 0, 2, 2, 0, 0, 2, 2, 0, 0, 2, 2 },
		{ 1, 1, 2, 2, 1, 1, 2, 2, 1, 1, 2, 2 },
		{ 1, 1, -1, -1, 1, 1, -1, -1, 1, 1, -1, -1 },
		{ 0, 0, -1, -1, 0, 0, -1, -1, 0, 0, -1, -1 },
	};
	/**
	 * Rows of the list menu that is open: skills of the acting ally, inventory items, or shop
	 * goods. For allies, selectedAction and selectedItem are indices into this vector, so it must
	 * stay unchanged while a choice is pending.
	 */
	private Vector actionList = null;
	/**
	 * Allies at 0..allyCount-1 in party order, then enemies at allyCount..allyCount+enemyCount-1.
	 * The index arithmetic throughout the class, such as allyCount + targetIndex, depends on this
	 * order.
	 */
	private Vector combatants = null;
	/**
	 * Floating numbers created by hits, skills and items. Victory rewards wait until this vector
	 * is empty.
	 */
	private Vector effects = null;
	/**
	 * FIFO of string arrays whose first element names a command (info, ChangeGS, ExitFight,
	 * ptext). processMessages removes and handles one per update.
	 */
	private Vector messages = null;
	/**
	 * Animation of the skill or item being resolved. It is set when the action is confirmed, and
	 * it is disposed and nulled by the paint that sees hitTarget return true, so a null value
	 * means nothing is being cast.
	 */
	private Animation effectAnim = null;
	/**
	 * Menu art whose current animation number picks the HUD layout in paint and the parts animated
	 * in update: 0 actor choice, 1 commands, 2 skills, 3 items, 4 shop, 5 party overview.
	 */
	private Animation mainMenuAnim = null;
	private Animation targetAnim = null;
	private Animation pointerAnim = null;
	/**
	 * Menu portrait animation for each ally slot. Animation 0 is used while the player chooses,
	 * and 1 while a target is picked or the enemies act.
	 */
	private Animation[] unitAnims = new Animation[3];
	/**
	 * Sprite keys loaded in start and used by drawEffects for the two kinds of floating numbers.
	 * stop unloads the same two keys by their literal names.
	 */
	private String hpDigitsKey = "system_6";
	private String mpDigitsKey = "system_7";
	private String alertText = "";
	private String hintText = "";
	private Graphics mapGraphics = null;
	private DataInputStream mapStream = null;
	/**
	 * Battle step shared by update, paint and keyPressed: 0 choose the actor or the next enemy, 1
	 * command menu or enemy AI, 2 attack, 3 skill, 4 item, 5 shop, 6 flee, 7 victory, 8 defeat, 9
	 * request sent from the command menu.
	 */
	private byte phase = 0;
	private byte[] mapTiles = null;
	/**
	 * Absolute combatants index of the one who acts: an ally during the player's turn and an enemy
	 * during enemyTurn. During an enemy's action, paint subtracts allyCount from it to find that
	 * enemy's slot.
	 */
	private int activeIndex = 0;
	/**
	 * Its meaning depends on context. For ally attacks, ally skill type 24 and item type 4 it is
	 * enemy-relative, so allyCount is added to reach combatants. For enemy attacks and ally-side
	 * targets it is an ally index. For enemy skills of types 20 and 22 it is absolute.
	 */
	private int targetIndex = 0;
	private int enemyCount = 0;
	private int allyCount = 0;
	/**
	 * Last animation frame whose event has been applied. An event frame that stays on screen for
	 * several ticks therefore deals its effect once. It is reset to -1 whenever an action starts,
	 * so that the action's first event frame is never skipped.
	 */
	private int lastFrame = -1;
	/**
	 * The highlighted list entry is listTop + cursorRow. cursorRow counts visible rows, 20 pixels
	 * each.
	 */
	private int cursorRow = 0;
	private int listTop = 0;
	/**
	 * Highlighted command (0..5) in the command menu. Its marker is drawn at menu point 6 +
	 * subMenuIndex.
	 */
	private int subMenuIndex = 0;
	/**
	 * -1 while the skill list is open. For an ally it is an actionList index; for an enemy it is a
	 * skill id that is looked up with DataTables.getItemInfo.
	 */
	private int selectedAction = -1;
	/**
	 * -1 until an inventory row or shop row is confirmed, then an index into actionList.
	 */
	private int selectedItem = -1;
	/**
	 * 0, 1 or 2, for buying 1, 3 or 10 of the selected shop item.
	 */
	private int quantityIndex = 0;
	private Image hpFillImg = null;
	private Image mpFillImg = null;
	private Image iconImg = null;
	private Image numberSheetImg = null;
	private Image tileSheet = null;
	private Image mapImage = null;
	private Image upArrowImg = null;
	private Image downArrowImg = null;
	private Image frameImg = null;
	private Image moneyDigitsImg = null;
	/**
	 * Read from enterBattle's parts: smsEnabled allows the paid request paths, and canEscape
	 * allows fleeing.
	 */
	private boolean smsEnabled = false;
	private boolean canEscape = false;
	/**
	 * True from the moment an action is confirmed until its animation hands over the turn.
	 * keyPressed ignores all input while it is set.
	 */
	private boolean actionStarted = false;
	private boolean itemInUse = false;
	private boolean skillInUse = false;
	/**
	 * True while the enemy side acts. Enemies act one by one through update phases 0 to 3.
	 */
	private boolean enemyTurn = false;
	private boolean quantityShowing = false;
	/**
	 * Set after a successful escape, so that later ticks in phase 6 return at once while ExitFight
	 * waits in the queue.
	 */
	private boolean fled = false;
	/**
	 * True from issuing a request until the update in phase 5, 8 or 9 that reads its result code.
	 */
	private boolean pendingServerRequest = false;
	/**
	 * Request code to send on the next update, or -1. Code 20 is used after a defeat, 21 from the
	 * shop and 22 from the command menu.
	 */
	private int pendingRequest = -1;
	/**
	 * Cleared when victory rewards are paid, so that phase 7 pays them once.
	 */
	private boolean rewardsPending = true;
	/**
	 * Blocks keyPressed while a shop request is outstanding; it is cleared in update phase 5.
	 */
	private boolean purchasePending = false;
	/**
	 * Countdown for the description scroll in the list menus. It is decremented per painted frame
	 * and reset to 60 by list navigation.
	 */
	private int scrollTimer = 0;
	/**
	 * Music track and loop count that were playing before the battle; start saves them and stop
	 * restores them.
	 */
	private int savedTrack = 0;
	private int savedLoop = 0;

	/**
	 * Builds the battle from a parsed command. parts[1] and parts[2] are the escape and request
	 * flags (1 means on), parts[3] is the map, parts[4] the enemy count or -1 for a random group,
	 * and parts[5] onward the enemy ids. It appends to combatants, so start must already have run;
	 * start also clears canEscape, which is why the flags are set here. Any exception, such as a
	 * missing resource or a short parts array, is swallowed and leaves the battle only partly
	 * built.
	 */
	public final void enterBattle(String[] parts, String sceneName)
	{
		try
		{
			this.canEscape = Integer.parseInt(parts[1]) == 1;
			this.smsEnabled = Integer.parseInt(parts[2]) == 1;
			// Takes the single character after the first underscore of sceneName as the tile sheet
			// name; for "town_3a" this gives "3", so /mappic/3.png is loaded. A name without an
			// underscore yields its first character, because indexOf returns -1.
			String mapKey = sceneName.substring(sceneName.indexOf("_") + 1,
					sceneName.indexOf("_") + 2);
			// A negative map id names a ready-made background, /mappic/<id without its sign>.png.
			// Otherwise the background is composed from tiles.
			if (Integer.parseInt(parts[3]) < 0)
			{
				this.mapImage = Image.createImage(new StringBuffer()
						.append("/mappic/")
						.append(-Integer.parseInt(parts[3])).append(".png")
						.toString());
			}
			else
			{
				this.tileSheet = Image.createImage(new StringBuffer()
						.append("/mappic/").append(mapKey).append(".png")
						.toString());
				// Tiles are composed once into an off-screen 240x320 image, so that paint only has
				// to blit one picture per frame.
				this.mapImage = Image.createImage(240, 320);
				this.mapGraphics = this.mapImage.getGraphics();
				this.mapStream = new DataInputStream(this.getClass()
						.getResourceAsStream(new StringBuffer()
								.append("/mapdata/").append(parts[3])
								.append(".map").toString()));
				// Map file layout: width and height in tiles as ints, one skipped byte, then
				// width*height tile bytes in row-major order.
				int mapW = this.mapStream.readInt();
				int mapH = this.mapStream.readInt();
				this.mapStream.readByte();
				this.mapTiles = new byte[mapW * mapH];
				this.mapStream.read(this.mapTiles, 0, mapW * mapH);
				// Only the top-left 11 columns by 14 rows are drawn. At 24 pixels per tile this is
				// 264x336, which covers the screen; the rest of the map is ignored.
				for (int row = 0; row < 14; ++row)
				{
					for (int col = 0; col < 11; ++col)
					{
						int tile;
						// Java bytes are signed, so tile numbers 128..255 arrive negative; adding
						// 256 restores them, for example -3 becomes 253. Tile 0 is left undrawn.
						if ((tile = this.mapTiles[row * mapW + col]) < 0)
						{
							tile += 256;
						}
						if (tile > 0)
						{
							// The sheet is a grid of 24x24 cells with width/24 columns. The whole
							// sheet is drawn shifted so that the wanted cell lands in the clipped
							// destination cell. With a 240-wide sheet (10 columns), tile 23 is
							// column 3, row 2, so the sheet is offset by (-72, -48).
							int offsetX = -(tile % (this.tileSheet.getWidth() / 24))
									* 24;
							int offsetY = -(tile / (this.tileSheet.getWidth() / 24))
									* 24;
							this.mapGraphics.setClip(col * 24, row * 24, 24, 24);
							this.mapGraphics.drawImage(this.tileSheet, col
									* 24 + offsetX, row * 24 + offsetY, 20);
						}
					}
				}
				this.mapStream.close();
				// Only the composed mapImage is kept after this point.
				this.tileSheet = null;
			}

			// Load combatants
			this.allyCount = super.display.session.actors.size();
			// Allies come from the session party in order and fill combatants slots
			// 0..allyCount-1. Each is placed at its slot for a party of that size. Dead allies
			// start in state 4 without an action; living ones start idle and ready to act.
			for (int i = 0; i < this.allyCount; ++i)
			{
				this.combatants
						.addElement(super.display.session.actors
								.elementAt(i));
				((Actor) this.combatants.elementAt(i)).setPosition(
						this.allyPositions[this.allyCount - 1][i << 1],
						this.allyPositions[this.allyCount - 1][(i << 1) + 1]);
				((Actor) this.combatants.elementAt(i)).state = 0;
				if (!((Actor) this.combatants.elementAt(i)).dead)
				{
					((Actor) this.combatants.elementAt(i)).canAct = true;
					((Actor) this.combatants.elementAt(i)).setState(0);
				}
				else
				{
					((Actor) this.combatants.elementAt(i)).canAct = false;
					((Actor) this.combatants.elementAt(i)).setState(4);
				}
				// Each ally's menu portrait is loaded from /system/3_<spriteKey>/3_<spriteKey>.sp2
				// into the matching unitAnims slot.
				String spriteKey = ((Actor) this.combatants.elementAt(i)).spriteKey;
				this.unitAnims[i] = new Animation(new StringBuffer()
						.append("/system/3_").append(spriteKey).append("/3_")
						.append(spriteKey).append(".sp2").toString(),
						new StringBuffer().append("/system/3_")
								.append(spriteKey).append("/3_")
								.append(spriteKey).toString(), true);
				this.unitAnims[i].setAnim(0);
			}

			// Load enemies
			this.enemyCount = Draw.resolve(parts[4]);
			// Enemies are appended after the allies, so enemy i lives at combatants index
			// allyCount + i. A resolved count of -1 asks for a random group whose members are
			// drawn from the level's enemyIds; otherwise parts[5 + i] gives enemy i.
			if (this.enemyCount == -1)
			{
				this.enemyCount = Draw.randomRange(1, 4);
				for (int i = 0; i < this.enemyCount; ++i)
				{
					this.combatants.addElement(new Actor(
							super.display.level.enemyIds[Draw
									.randomRange(0,
											super.display.level.enemyIds.length)],
							true));
					((Actor) this.combatants.elementAt(this.allyCount + i))
							.setPosition(
									this.enemyPositions[this.enemyCount - 1][i << 1],
									this.enemyPositions[this.enemyCount - 1][(i << 1) + 1]);
					((Actor) this.combatants.elementAt(this.allyCount + i)).state = 0;
					((Actor) this.combatants.elementAt(this.allyCount + i)).canAct = true;
				}
			}
			else
			{
				for (int i = 0; i < this.enemyCount; ++i)
				{
					this.combatants.addElement(new Actor(Draw
							.resolve(parts[i + 5]), true));
					((Actor) this.combatants.elementAt(this.allyCount + i))
							.setPosition(
									this.enemyPositions[this.enemyCount - 1][i << 1],
									this.enemyPositions[this.enemyCount - 1][(i << 1) + 1]);
					((Actor) this.combatants.elementAt(this.allyCount + i)).state = 0;
					((Actor) this.combatants.elementAt(this.allyCount + i)).canAct = true;
				}
			}

			// Find first alive ally
			for (int i = 0; i < this.allyCount; ++i)
			{
				// If every ally is dead, activeIndex keeps the value it already had.
				if (!((Actor) this.combatants.elementAt(i)).dead)
				{
					this.activeIndex = i;
					break;
				}
			}
		}
		catch (Exception exc)
		{
		}
	}

	/**
	 * Loads the shared menu art and digit sprites and creates the four vectors that enterBattle
	 * fills. It resets the per-battle flags, remembers the music that is playing so stop can
	 * restore it, and switches to track 1. Exceptions are swallowed, so a missing image leaves its
	 * field null.
	 */
	public final void start()
	{
		try
		{
			DataTables.loadSprite(this.hpDigitsKey, 12);
			DataTables.loadSprite(this.mpDigitsKey, 12);
			this.mainMenuAnim = new Animation("/system/0/0.sp2", "/system/0/0",
					true);
			this.targetAnim = new Animation("/system/1/1.sp2", "/system/1/1",
					true);
			this.pointerAnim = new Animation("/system/2/2.sp2", "/system/2/2",
					true);
			this.mainMenuAnim.setAnim(0);
			this.targetAnim.setAnim(0);
			this.frameImg = Image.createImage("/system/99.png");
			this.hpFillImg = Image.createImage("/system/100.png");
			this.mpFillImg = Image.createImage("/system/101.png");
			this.numberSheetImg = Image.createImage("/system/102.png");
			this.upArrowImg = Image.createImage("/system/103.png");
			this.downArrowImg = Image.createImage("/system/104.png");
			this.moneyDigitsImg = Image.createImage("/system/105.png");
			this.iconImg = Image.createImage("/system/10.png");
			this.combatants = new Vector();
			this.effects = new Vector();
			this.actionList = new Vector();
			this.messages = new Vector();
			this.subMenuIndex = 0;
			this.fled = false;
			this.actionStarted = false;
			this.itemInUse = false;
			this.skillInUse = false;
			this.enemyTurn = false;
			this.quantityShowing = false;
			this.canEscape = false;
			this.pendingServerRequest = false;
			this.rewardsPending = true;
			this.purchasePending = false;
			// Saved before play replaces the track, because stop passes these values back to
			// audio.play.
			this.savedTrack = super.display.audio.trackId;
			this.savedLoop = super.display.audio.loopCount;
			super.display.audio.play(1, -1);
		}
		catch (Exception exc)
		{
		}
	}

	/**
	 * Releases what start and enterBattle loaded and restores the saved music. Only the first
	 * allyCount portrait animations were created, so only those are disposed. phase goes back to 0
	 * for the next battle.
	 */
	public final void stop()
	{
		DataTables.unloadIcon("system_6");
		DataTables.unloadIcon("system_7");
		this.mainMenuAnim.dispose();
		this.mainMenuAnim = null;
		this.targetAnim.dispose();
		this.targetAnim = null;
		this.pointerAnim.dispose();
		this.pointerAnim = null;
		// unitAnims slots beyond allyCount were never filled, so the loop stops at allyCount.
		for (int i = 0; i < this.allyCount; ++i)
		{
			this.unitAnims[i].dispose();
			this.unitAnims[i] = null;
		}
		this.mapImage = null;
		this.mapGraphics = null;
		this.tileSheet = null;
		this.moneyDigitsImg = null;
		this.combatants = null;
		this.effects = null;
		this.hpFillImg = null;
		this.mpFillImg = null;
		this.numberSheetImg = null;
		this.actionList = null;
		this.phase = 0;
		super.display.audio.play(this.savedTrack, this.savedLoop);
	}

	/**
	 * Draws one frame: the background or flash, the combatants, phase-specific target markers, the
	 * HUD for the current menu animation, and the floating numbers. It also changes state: when
	 * drawStep or hitTarget reports that an attack or cast is finished, the action is ended here
	 * and the turn passes on. The flash step and the description scroll timer also advance here.
	 */
	public final void paint(Graphics graphics)
	{
		int unit;
		// With a flash active, the frame shows a solid colour or the map, as given by the current
		// flashColors entry. In RGB, 16777215 is white, 16711680 red and 0 black.
		if (this.flashIndex == -1)
		{
			graphics.drawImage(this.mapImage, 0, 0, 20);
		}
		else
		{
			if (flashColors[this.flashIndex][this.flashStep] == 0)
			{
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 240, 320);
			}
			else if (flashColors[this.flashIndex][this.flashStep] == 1)
			{
				graphics.setColor(16711680);
				graphics.fillRect(0, 0, 240, 320);
			}
			else if (flashColors[this.flashIndex][this.flashStep] == 2)
			{
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
			}
			else if (flashColors[this.flashIndex][this.flashStep] == -1)
			{
				graphics.drawImage(this.mapImage, 0, 0, 20);
			}
			// Advance the flash. When the incremented step equals the last index of the row,
			// flashIndex returns to -1 and the step to 0; row 0 is therefore shown as entries
			// 0..10 on eleven consecutive frames.
			this.flashIndex = ++this.flashStep == flashColors[this.flashIndex].length - 1 ? (byte) -1
					: this.flashIndex;
			if (this.flashIndex == -1)
			{
				this.flashStep = 0;
			}
		}
		int allyIdx = 0;
		int enemyIdx = 0;
		// Drawing order: during the enemy turn allies are drawn first and enemies over them;
		// otherwise enemies are drawn first and allies on top. The order tables list slots 0..n-1
		// for each party size, offset by allyCount for enemies.
		int[][] allyOrder = { { 0 }, { 0, 1 }, { 0, 1, 2 } };
		int[][] enemyOrder = { { this.allyCount },
				{ this.allyCount, this.allyCount + 1 },
				{ this.allyCount, this.allyCount + 1, this.allyCount + 2 } };
		while (true)
		{
			if (this.enemyTurn)
			{
				if (allyIdx < allyOrder[this.allyCount - 1].length)
				{
					unit = allyOrder[this.allyCount - 1][allyIdx];
					allyIdx++;
				}
				else
				{
					if (enemyIdx >= enemyOrder[this.enemyCount - 1].length)
					{
						break;
					}
					unit = enemyOrder[this.enemyCount - 1][enemyIdx];
					enemyIdx++;
				}
			}
			else if (enemyIdx < enemyOrder[this.enemyCount - 1].length)
			{
				unit = enemyOrder[this.enemyCount - 1][enemyIdx];
				enemyIdx++;
			}
			else
			{
				if (allyIdx >= allyOrder[this.allyCount - 1].length)
				{
					break;
				}
				unit = allyOrder[this.allyCount - 1][allyIdx];
				allyIdx++;
			}
			Actor actor;
			// Actor states: 0 idle, 1 attack run, 2 casting, 3 hurt, 4 dead. drawStep returns true
			// once a one-shot animation has finished.
			switch ((actor = (Actor) this.combatants.elementAt(unit)).state)
			{
			case 0:
				actor.draw(graphics);
				break;
			case 1:
				// An attack run has ended. The attacker goes back to its slot and the turn is
				// settled here rather than in update.
				if (actor.drawStep(graphics))
				{
					if (actor.isEnemy)
					{
						// Enemy attacker finished. phase becomes 8 (defeat) unless some ally is
						// alive. The enemy turn goes on while any living enemy still has canAct
						// and the party is not defeated. Once every enemy has acted, all living
						// allies get canAct back for the next round.
						actor.setPosition(
								this.enemyPositions[this.enemyCount - 1][this.activeIndex
										- this.allyCount << 1],
								this.enemyPositions[this.enemyCount - 1][(this.activeIndex
										- this.allyCount << 1) + 1]);
						actor.setState(0);
						this.enemyTurn = false;
						this.actionStarted = false;
						this.phase = 8;
						for (int i = 0; i < this.allyCount; ++i)
						{
							if (!((Actor) this.combatants.elementAt(i)).dead)
							{
								this.phase = 0;
							}
						}
						for (int idx = this.allyCount; idx < this.enemyCount
								+ this.allyCount; ++idx)
						{
							Actor other;
							if ((other = (Actor) this.combatants.elementAt(idx)).canAct
									&& !other.dead && this.phase != 8)
							{
								this.enemyTurn = true;
								break;
							}
						}
						if (!this.enemyTurn)
						{
							for (int i = 0; i < this.allyCount; ++i)
							{
								Actor other;
								if (!(other = (Actor) this.combatants
										.elementAt(i)).dead)
								{
									other.canAct = true;
								}
							}
						}
					}
					else
					{
						// Ally attacker finished. The enemies move only when no living ally still
						// has canAct. phase becomes 7 (victory) if no enemy is alive, and 0
						// otherwise. When the turn passes, every living enemy gets canAct for its
						// round.
						actor.setPosition(this.allyPositions[this.allyCount - 1][this.activeIndex << 1],
								this.allyPositions[this.allyCount - 1][(this.activeIndex << 1) + 1]);
						actor.setState(0);
						this.phase = 0;
						this.actionStarted = false;
						this.enemyTurn = true;
						for (int i = 0; i < this.allyCount; ++i)
						{
							Actor other;
							if ((other = (Actor) this.combatants.elementAt(i)).canAct
									&& !other.dead && this.phase != 8)
							{
								this.enemyTurn = false;
								break;
							}
						}
						this.phase = 7;
						for (int idx = this.allyCount; idx < this.enemyCount
								+ this.allyCount; ++idx)
						{
							if (!((Actor) this.combatants.elementAt(idx)).dead)
							{
								this.phase = 0;
							}
						}
						if (this.enemyTurn)
						{
							for (int idx = this.allyCount; idx < this.enemyCount
									+ this.allyCount; ++idx)
							{
								Actor other;
								if (!(other = (Actor) this.combatants
										.elementAt(idx)).dead)
								{
									other.canAct = true;
								}
							}
						}
					}
					// After either side acts, activeIndex moves to the first living ally that can
					// still act, or stays unchanged if there is none, and targetIndex resets. The
					// menu shows animation 0 for a player choice, or 5, the party overview, while
					// enemies act or the battle is over.
					for (int i = 0; i < this.allyCount; ++i)
					{
						Actor other;
						if ((other = (Actor) this.combatants.elementAt(i)).canAct
								&& !other.dead)
						{
							this.activeIndex = i;
							break;
						}
					}
					this.targetIndex = 0;
					if (!this.enemyTurn && this.phase != 8 && this.phase != 7)
					{
						this.mainMenuAnim.setAnim(0);
						for (int i = 0; i < this.allyCount; ++i)
						{
							this.unitAnims[i].setAnim(0);
						}
					}
					else
					{
						this.mainMenuAnim.setAnim(5);
						for (int i = 0; i < this.allyCount; ++i)
						{
							this.unitAnims[i].setAnim(1);
						}
					}
				}
				break;
			case 2:
				actor.draw(graphics);
				break;
			case 3:
				// A hurt animation plays once, then the actor returns to idle. A dead actor in
				// state 4 keeps drawing its pose.
				if (actor.drawStep(graphics))
				{
					actor.setState(0);
				}
				break;
			case 4:
				actor.draw(graphics);
				break;
			}
		}

		// Phased drawing
		switch (this.phase)
		{
		// Marks the ally whose command is being chosen.
		case 0:
			if (!this.enemyTurn)
			{
				this.targetAnim.draw(graphics, this.allyPositions[this.allyCount - 1][this.activeIndex << 1],
						this.allyPositions[this.allyCount - 1][(this.activeIndex << 1) + 1]);
			}
			break;
		case 2:
			// Before the attack is confirmed, marks the chosen enemy and shows its name and an HP
			// gauge in a panel 20 pixels above its slot. The 70-pixel fill goes through a
			// truncated percentage: 45 of 120 HP gives 4500/120 = 37 percent, then 37*70/100 = 25
			// pixels. A maximum of 0 would divide by zero.
			if (!this.actionStarted && !this.enemyTurn)
			{
				this.targetAnim.draw(graphics, this.enemyPositions[this.enemyCount - 1][this.targetIndex << 1],
						this.enemyPositions[this.enemyCount - 1][(this.targetIndex << 1) + 1]);
				Actor actor;
				int curHp = (actor = (Actor) this.combatants
						.elementAt(this.targetIndex + this.allyCount)).getStat(
						3, 0);
				int maxHp = actor.getStat(2, 3);
				this.targetAnim.draw(graphics, this.enemyPositions[this.enemyCount - 1][this.targetIndex << 1],
						this.enemyPositions[this.enemyCount - 1][(this.targetIndex << 1) + 1]);
				Draw.drawPanel(graphics,
						this.enemyPositions[this.enemyCount - 1][this.targetIndex << 1],
						this.enemyPositions[this.enemyCount - 1][(this.targetIndex << 1) + 1] - 20,
						86, 41, 0);
				graphics.setColor(16777215);
				graphics.drawString(actor.name,
						this.enemyPositions[this.enemyCount - 1][this.targetIndex << 1] + 8,
						this.enemyPositions[this.enemyCount - 1][(this.targetIndex << 1) + 1] - 20 + 8,
						20);
				graphics.setColor(16777215);
				graphics.drawRect(this.enemyPositions[this.enemyCount - 1][this.targetIndex << 1] + 8,
						this.enemyPositions[this.enemyCount - 1][(this.targetIndex << 1) + 1] - 20 + 8 + 20,
						71, 6);
				graphics.setColor(16711680);
				graphics.fillRect(
						this.enemyPositions[this.enemyCount - 1][this.targetIndex << 1] + 8 + 1,
						this.enemyPositions[this.enemyCount - 1][(this.targetIndex << 1) + 1] - 20 + 8 + 20
								+ 1, curHp * 100 / maxHp * 70 / 100, 5);
			}
			break;
		case 3:
			// While an ally picks the target of a chosen skill, every slot the skill would reach
			// is marked. Types 20 and 22 mark one ally, 21, 23 and 26 every living ally, 24 one
			// enemy with its HP panel, and 25 and 27 every living enemy with panels.
			if (this.selectedAction != -1 && !this.enemyTurn && !this.skillInUse)
			{
				switch (((ItemInfo) this.actionList
						.elementAt(this.selectedAction)).itemType)
				{
				case 20:
					this.targetAnim.draw(graphics, this.allyPositions[this.allyCount - 1][this.targetIndex << 1],
							this.allyPositions[this.allyCount - 1][(this.targetIndex << 1) + 1]);
					break;
				case 21:
				case 26:
					for (int i = 0; i < this.allyCount; ++i)
					{
						if (!((Actor) this.combatants.elementAt(i)).dead)
						{
							this.targetAnim.draw(graphics, this.allyPositions[this.allyCount - 1][i << 1],
									this.allyPositions[this.allyCount - 1][(i << 1) + 1]);
						}
					}
					break;
				case 22:
					this.targetAnim.draw(graphics, this.allyPositions[this.allyCount - 1][this.targetIndex << 1],
							this.allyPositions[this.allyCount - 1][(this.targetIndex << 1) + 1]);
					break;
				case 23:
					for (int i = 0; i < this.allyCount; ++i)
					{
						if (!((Actor) this.combatants.elementAt(i)).dead)
						{
							this.targetAnim.draw(graphics, this.allyPositions[this.allyCount - 1][i << 1],
									this.allyPositions[this.allyCount - 1][(i << 1) + 1]);
						}
					}
					break;
				case 24:
				{
					Actor actor;
					int curHp = (actor = (Actor) this.combatants
							.elementAt(this.targetIndex + this.allyCount))
							.getStat(3, 0);
					int maxHp = actor.getStat(2, 3);
					this.targetAnim.draw(graphics, this.enemyPositions[this.enemyCount - 1][this.targetIndex << 1],
							this.enemyPositions[this.enemyCount - 1][(this.targetIndex << 1) + 1]);
					Draw.drawPanel(graphics,
							this.enemyPositions[this.enemyCount - 1][this.targetIndex << 1],
							this.enemyPositions[this.enemyCount - 1][(this.targetIndex << 1) + 1] - 20,
							86, 41, 0);
					graphics.setColor(16777215);
					graphics.drawString(actor.name,
							this.enemyPositions[this.enemyCount - 1][this.targetIndex << 1] + 8,
							this.enemyPositions[this.enemyCount - 1][(this.targetIndex << 1) + 1] - 20 + 8,
							20);
					graphics.setColor(16777215);
					graphics.drawRect(
							this.enemyPositions[this.enemyCount - 1][this.targetIndex << 1] + 8,
							this.enemyPositions[this.enemyCount - 1][(this.targetIndex << 1) + 1] - 20 + 8
									+ 20, 71, 6);
					graphics.setColor(16711680);
					graphics.fillRect(
							this.enemyPositions[this.enemyCount - 1][this.targetIndex << 1] + 8 + 1,
							this.enemyPositions[this.enemyCount - 1][(this.targetIndex << 1) + 1] - 20 + 8
									+ 20 + 1, curHp * 100 / maxHp * 70 / 100, 5);
					break;
				}
				case 25:
				case 27:
					for (int i = 0; i < this.enemyCount; ++i)
					{
						Actor actor;
						if (!(actor = (Actor) this.combatants
								.elementAt(i + this.allyCount)).dead)
						{
							int curHp = actor.getStat(3, 0);
							int maxHp = actor.getStat(2, 3);
							this.targetAnim.draw(graphics, this.enemyPositions[this.enemyCount - 1][i << 1],
									this.enemyPositions[this.enemyCount - 1][(i << 1) + 1]);
							Draw.drawPanel(graphics,
									this.enemyPositions[this.enemyCount - 1][i << 1],
									this.enemyPositions[this.enemyCount - 1][(i << 1) + 1] - 20,
									86, 41, 0);
							graphics.setColor(16777215);
							graphics.drawString(actor.name,
									this.enemyPositions[this.enemyCount - 1][i << 1] + 8,
									this.enemyPositions[this.enemyCount - 1][(i << 1) + 1] - 20 + 8,
									20);
							graphics.setColor(16777215);
							graphics.drawRect(
									this.enemyPositions[this.enemyCount - 1][i << 1] + 8,
									this.enemyPositions[this.enemyCount - 1][(i << 1) + 1] - 20 + 8 + 20,
									71, 6);
							graphics.setColor(16711680);
							graphics.fillRect(
									this.enemyPositions[this.enemyCount - 1][i << 1] + 8 + 1,
									this.enemyPositions[this.enemyCount - 1][(i << 1) + 1] - 20 + 8 + 20
											+ 1, curHp * 100 / maxHp * 70 / 100, 5);
						}
					}
					break;
				}
			}
			else if (this.selectedAction != -1 && this.skillInUse
					&& this.effectAnim != null)
			{
				boolean hit = false;
				Actor actor;
				// An enemy caster's selectedAction is a skill id, so its type comes from
				// DataTables. Its targetIndex is absolute, which is why allyCount is subtracted
				// for types 20 and 22. Types 21, 23 and 25 are not aimed at slots and point at the
				// screen centre (120, 160).
				if ((actor = (Actor) this.combatants.elementAt(this.activeIndex)).isEnemy)
				{
					switch (DataTables.getItemInfo(this.selectedAction).itemType)
					{
					case 20:
					case 22:
						hit = this.effectAnim.hitTarget(graphics, new int[] {
								this.enemyPositions[this.enemyCount - 1][this.targetIndex
										- this.allyCount << 1],
								this.enemyPositions[this.enemyCount - 1][(this.targetIndex
										- this.allyCount << 1) + 1] });
						break;
					case 21:
					case 23:
					case 25:
						hit = this.effectAnim
								.hitTarget(graphics, new int[] { 120, 160 });
						break;
					case 24:
						hit = this.effectAnim.hitTarget(graphics, new int[] {
								this.allyPositions[this.allyCount - 1][this.targetIndex << 1],
								this.allyPositions[this.allyCount - 1][(this.targetIndex << 1) + 1] });
						break;
					case 26:
						// Builds x,y pairs for every slot on that side, dead or alive, in slot
						// order; with two enemies this is {50, 100, 50, 180}.
						int[] targets = new int[this.enemyCount << 1];
						for (int i = 0; i < targets.length; i += 2)
						{
							targets[i] = this.enemyPositions[this.enemyCount - 1][i];
							targets[i + 1] = this.enemyPositions[this.enemyCount - 1][i + 1];
						}
						hit = this.effectAnim.hitTarget(graphics, targets);
						break;
					case 27:
						int[] targets2 = new int[this.allyCount << 1];
						for (int i = 0; i < targets2.length; i += 2)
						{
							targets2[i] = this.allyPositions[this.allyCount - 1][i];
							targets2[i + 1] = this.allyPositions[this.allyCount - 1][i + 1];
						}
						hit = this.effectAnim.hitTarget(graphics, targets2);
					}
					if (hit)
					{
						actor.setState(0);
						this.phase = 0;
						this.selectedAction = -1;
						this.skillInUse = false;
						this.actionStarted = false;
						this.enemyTurn = false;
						this.phase = 8;
						for (int i = 0; i < this.allyCount; ++i)
						{
							if (!((Actor) this.combatants.elementAt(i)).dead)
							{
								this.phase = 0;
							}
						}
						for (int idx = this.allyCount; idx < this.enemyCount
								+ this.allyCount; ++idx)
						{
							Actor other;
							if ((other = (Actor) this.combatants.elementAt(idx)).canAct
									&& !other.dead && this.phase != 8)
							{
								this.enemyTurn = true;
								break;
							}
						}
						if (!this.enemyTurn)
						{
							for (int i = 0; i < this.allyCount; ++i)
							{
								Actor other;
								if (!(other = (Actor) this.combatants
										.elementAt(i)).dead)
								{
									other.canAct = true;
								}
							}
						}
					}
				}
				else
				{
					// An ally's selectedAction is an actionList index. From the ally's side, 20
					// and 22 aim at one ally, 24 at one enemy through an enemy-relative
					// targetIndex, 26 at every ally slot and 27 at every enemy slot.
					switch (((ItemInfo) this.actionList
							.elementAt(this.selectedAction)).itemType)
					{
					case 20:
					case 22:
						hit = this.effectAnim.hitTarget(graphics, new int[] {
								this.allyPositions[this.allyCount - 1][this.targetIndex << 1],
								this.allyPositions[this.allyCount - 1][(this.targetIndex << 1) + 1] });
						break;
					case 21:
					case 23:
					case 25:
						hit = this.effectAnim
								.hitTarget(graphics, new int[] { 120, 160 });
						break;
					case 24:
						hit = this.effectAnim.hitTarget(graphics, new int[] {
								this.enemyPositions[this.enemyCount - 1][this.targetIndex << 1],
								this.enemyPositions[this.enemyCount - 1][(this.targetIndex << 1) + 1] });
						break;
					case 26:
						int[] targets3 = new int[this.allyCount << 1];
						for (int i = 0; i < targets3.length; i += 2)
						{
							targets3[i] = this.allyPositions[this.allyCount - 1][i];
							targets3[i + 1] = this.allyPositions[this.allyCount - 1][i + 1];
						}
						hit = this.effectAnim.hitTarget(graphics, targets3);
						break;
					case 27:
						int[] targets4 = new int[this.enemyCount << 1];
						for (int i = 0; i < targets4.length; i += 2)
						{
							targets4[i] = this.enemyPositions[this.enemyCount - 1][i];
							targets4[i + 1] = this.enemyPositions[this.enemyCount - 1][i + 1];
						}
						hit = this.effectAnim.hitTarget(graphics, targets4);
					}
					if (hit)
					{
						actor.setState(0);
						this.phase = 0;
						this.selectedAction = -1;
						this.skillInUse = false;
						this.actionStarted = false;
						this.enemyTurn = true;
						for (int i = 0; i < this.allyCount; ++i)
						{
							Actor other;
							if ((other = (Actor) this.combatants.elementAt(i)).canAct
									&& !other.dead && this.phase != 8)
							{
								this.enemyTurn = false;
								break;
							}
						}
						this.phase = 7;
						for (int idx = this.allyCount; idx < this.enemyCount
								+ this.allyCount; ++idx)
						{
							if (!((Actor) this.combatants.elementAt(idx)).dead)
							{
								this.phase = 0;
							}
						}
						if (this.enemyTurn)
						{
							for (int idx = this.allyCount; idx < this.enemyCount
									+ this.allyCount; ++idx)
							{
								Actor other;
								if (!(other = (Actor) this.combatants
										.elementAt(idx)).dead)
								{
									other.canAct = true;
								}
							}
						}
					}
				}
				// Common end of a cast: pick the next acting ally, reset the target, switch the
				// menu, and release the effect animation. The null effectAnim is what stops this
				// branch on the next frame.
				if (hit)
				{
					for (int i = 0; i < this.allyCount; ++i)
					{
						Actor other;
						if ((other = (Actor) this.combatants.elementAt(i)).canAct
								&& !other.dead)
						{
							this.activeIndex = i;
							break;
						}
					}
					this.targetIndex = 0;
					if (!this.enemyTurn && this.phase != 8 && this.phase != 7)
					{
						this.mainMenuAnim.setAnim(0);
						for (int i = 0; i < this.allyCount; ++i)
						{
							this.unitAnims[i].setAnim(0);
						}
					}
					else
					{
						this.mainMenuAnim.setAnim(5);
						for (int i = 0; i < this.allyCount; ++i)
						{
							this.unitAnims[i].setAnim(1);
						}
					}
					this.effectAnim.dispose();
					this.effectAnim = null;
				}
			}
			break;
		case 4:
			// Target preview for a chosen inventory item before it is used. Types 0 and 2 mark one
			// ally, 1, 3 and 6 every ally slot, 4 one enemy, and 5 and 7 every enemy slot. Unlike
			// the skill preview, dead slots are marked as well.
			if (this.selectedItem != -1 && !this.enemyTurn && !this.itemInUse)
			{
				switch (((ItemInfo) this.actionList
						.elementAt(this.selectedItem)).itemType)
				{
				case 0:
					this.targetAnim.draw(graphics, this.allyPositions[this.allyCount - 1][this.targetIndex << 1],
							this.allyPositions[this.allyCount - 1][(this.targetIndex << 1) + 1]);
					break;
				case 1:
				case 6:
					for (int i = 0; i < this.allyCount; ++i)
					{
						this.targetAnim.draw(graphics, this.allyPositions[this.allyCount - 1][i << 1],
								this.allyPositions[this.allyCount - 1][(i << 1) + 1]);
					}
					break;
				case 2:
					this.targetAnim.draw(graphics, this.allyPositions[this.allyCount - 1][this.targetIndex << 1],
							this.allyPositions[this.allyCount - 1][(this.targetIndex << 1) + 1]);
					break;
				case 3:
					for (int i = 0; i < this.allyCount; ++i)
					{
						this.targetAnim.draw(graphics, this.allyPositions[this.allyCount - 1][i << 1],
								this.allyPositions[this.allyCount - 1][(i << 1) + 1]);
					}
					break;
				case 4:
					this.targetAnim.draw(graphics, this.enemyPositions[this.enemyCount - 1][this.targetIndex << 1],
							this.enemyPositions[this.enemyCount - 1][(this.targetIndex << 1) + 1]);
					break;
				case 5:
				case 7:
					for (int i = 0; i < this.enemyCount; ++i)
					{
						this.targetAnim.draw(graphics, this.enemyPositions[this.enemyCount - 1][i << 1],
								this.enemyPositions[this.enemyCount - 1][(i << 1) + 1]);
					}
					break;
				}
			}
			else if (this.selectedItem != -1 && !this.enemyTurn
					&& this.itemInUse && this.effectAnim != null)
			{
				// The item's effect was already applied in update, on the animation's event frame;
				// this only waits for hitTarget to finish. The turn then passes as after an ally
				// attack: enemies move only when no ally can still act.
				ItemInfo item = (ItemInfo) this.actionList
						.elementAt(this.selectedItem);
				boolean hit = false;
				switch (item.itemType)
				{
				case 0:
					hit = this.effectAnim.hitTarget(graphics, new int[] {
							this.allyPositions[this.allyCount - 1][this.targetIndex << 1],
							this.allyPositions[this.allyCount - 1][(this.targetIndex << 1) + 1] });
					break;
				case 1:
				case 3:
				case 5:
					hit = this.effectAnim
							.hitTarget(graphics, new int[] { 120, 160 });
					break;
				case 2:
					hit = this.effectAnim.hitTarget(graphics, new int[] {
							this.allyPositions[this.allyCount - 1][this.targetIndex << 1],
							this.allyPositions[this.allyCount - 1][(this.targetIndex << 1) + 1] });
					break;
				case 4:
					hit = this.effectAnim.hitTarget(graphics, new int[] {
							this.enemyPositions[this.enemyCount - 1][this.targetIndex << 1],
							this.enemyPositions[this.enemyCount - 1][(this.targetIndex << 1) + 1] });
					break;
				case 6:
					int[] targets5 = new int[this.allyCount << 1];
					for (int i = 0; i < targets5.length; i += 2)
					{
						targets5[i] = this.allyPositions[this.allyCount - 1][i];
						targets5[i + 1] = this.allyPositions[this.allyCount - 1][i + 1];
					}
					hit = this.effectAnim.hitTarget(graphics, targets5);
					break;
				case 7:
					int[] targets6 = new int[this.enemyCount << 1];
					for (int i = 0; i < targets6.length; i += 2)
					{
						targets6[i] = this.enemyPositions[this.enemyCount - 1][i];
						targets6[i + 1] = this.enemyPositions[this.enemyCount - 1][i + 1];
					}
					hit = this.effectAnim.hitTarget(graphics, targets6);
				}
				if (hit)
				{
					this.phase = 0;
					this.selectedItem = -1;
					this.itemInUse = false;
					this.actionStarted = false;
					this.enemyTurn = true;
					for (int i = 0; i < this.allyCount; ++i)
					{
						Actor other;
						if ((other = (Actor) this.combatants.elementAt(i)).canAct
								&& !other.dead && this.phase != 8)
						{
							this.enemyTurn = false;
							break;
						}
					}
					this.phase = 7;
					for (int idx = this.allyCount; idx < this.enemyCount
							+ this.allyCount; ++idx)
					{
						if (!((Actor) this.combatants.elementAt(idx)).dead)
						{
							this.phase = 0;
						}
					}
					if (this.enemyTurn)
					{
						for (int idx = this.allyCount; idx < this.enemyCount
								+ this.allyCount; ++idx)
						{
							Actor other;
							if (!(other = (Actor) this.combatants
									.elementAt(idx)).dead)
							{
								other.canAct = true;
							}
						}
					}
					for (int i = 0; i < this.allyCount; ++i)
					{
						Actor other;
						if ((other = (Actor) this.combatants.elementAt(i)).canAct
								&& !other.dead)
						{
							this.activeIndex = i;
							break;
						}
					}
					this.targetIndex = 0;
					if (this.enemyTurn)
					{
						this.mainMenuAnim.setAnim(5);
						for (int i = 0; i < this.allyCount; ++i)
						{
							this.unitAnims[i].setAnim(1);
						}
					}
					else
					{
						this.mainMenuAnim.setAnim(0);
						for (int i = 0; i < this.allyCount; ++i)
						{
							this.unitAnims[i].setAnim(0);
						}
					}
					this.effectAnim.dispose();
					this.effectAnim = null;
				}
			}
			break;
		// Defeat. With requests enabled, code 20 is queued once, guarded by pendingServerRequest,
		// and update phase 8 waits for the answer. Otherwise the result code becomes 0 and
		// ExitFight is queued.
		case 8:
			if (this.smsEnabled)
			{
				if (!this.pendingServerRequest)
				{
					this.pendingRequest = 20;
					this.pendingServerRequest = true;
				}
			}
			else
			{
				super.display.session.resultCode = 0;
				this.messages.addElement(new String[] { "ExitFight" });
			}
			break;
		}

		// Draw the HUD for the current menu
		this.mainMenuAnim.draw(graphics, this.menuX, this.menuY);
		// These stay 0 during the enemy turn, so the gauges below are clipped to zero width.
		int hpMax = 0;
		int hpCur = 0;
		int mpMax = 0;
		int mpCur = 0;
		int hpBarW = 0;
		int mpBarW = 0;
		switch (this.mainMenuAnim.getAnim())
		{
		// Menu points of this frame: 0 is the portrait, 1 and 2 the HP and MP gauge frames, 3 and
		// 4 their numbers, and 5 the centre of the hint text. The same points are used in menus 1
		// to 4.
		case 0: // Main menu
		{
			Actor actor = (Actor) this.combatants
					.elementAt(this.activeIndex);
			if (!this.enemyTurn)
			{
				hpMax = actor.getStat(2, 3);
				hpCur = actor.getStat(3, 0);
				mpMax = actor.getStat(4, 3);
				mpCur = actor.getStat(5, 0);
				// A gauge is drawn by clipping the full fill image to this width. With 30 of 80 HP
				// and a 50-pixel fill: 3000/80 = 37 percent, then 37*50/100 = 18 pixels are shown.
				// A maximum of 0 would divide by zero.
				hpBarW = hpCur * 100 / hpMax * this.hpFillImg.getWidth() / 100;
				mpBarW = mpCur * 100 / mpMax * this.mpFillImg.getWidth() / 100;
			}
			this.unitAnims[this.activeIndex]
					.draw(graphics,
							this.menuX
									+ this.mainMenuAnim.pointX(
											this.mainMenuAnim.currentFrame(), 0),
							this.menuY
									+ this.mainMenuAnim.pointY(
											this.mainMenuAnim.currentFrame(), 0));
			graphics.drawImage(this.frameImg, this.menuX
					+ this.mainMenuAnim.pointX(this.mainMenuAnim.currentFrame(), 1),
					this.menuY
							+ this.mainMenuAnim.pointY(this.mainMenuAnim.currentFrame(),
									1), 20);
			graphics.drawImage(this.frameImg, this.menuX
					+ this.mainMenuAnim.pointX(this.mainMenuAnim.currentFrame(), 2),
					this.menuY
							+ this.mainMenuAnim.pointY(this.mainMenuAnim.currentFrame(),
									2), 20);
			// The clip rectangle starts at the gauge frame's corner, so only the left hpBarW
			// pixels of the fill image show.
			graphics.setClip(
					this.menuX
							+ this.mainMenuAnim.pointX(
									this.mainMenuAnim.currentFrame(), 1),
					this.menuY
							+ this.mainMenuAnim.pointY(
									this.mainMenuAnim.currentFrame(), 1), hpBarW,
					this.hpFillImg.getHeight());
			graphics.drawImage(
					this.hpFillImg,
					this.menuX
							+ this.mainMenuAnim.pointX(
									this.mainMenuAnim.currentFrame(), 1),
					this.menuY
							+ this.mainMenuAnim.pointY(
									this.mainMenuAnim.currentFrame(), 1), 20);
			graphics.setClip(
					this.menuX
							+ this.mainMenuAnim.pointX(
									this.mainMenuAnim.currentFrame(), 2),
					this.menuY
							+ this.mainMenuAnim.pointY(
									this.mainMenuAnim.currentFrame(), 2), mpBarW,
					this.mpFillImg.getHeight());
			graphics.drawImage(
					this.mpFillImg,
					this.menuX
							+ this.mainMenuAnim.pointX(
									this.mainMenuAnim.currentFrame(), 2),
					this.menuY
							+ this.mainMenuAnim.pointY(
									this.mainMenuAnim.currentFrame(), 2), 20);
			// The number sheet is cut into 11 cells of equal width, hence width / 11 for one
			// glyph.
			Draw.drawBar(
					graphics,
					this.numberSheetImg,
					hpCur,
					hpMax,
					this.menuX
							+ this.mainMenuAnim.pointX(
									this.mainMenuAnim.currentFrame(), 3),
					this.menuY
							+ this.mainMenuAnim.pointY(
									this.mainMenuAnim.currentFrame(), 3),
					this.numberSheetImg.getWidth() / 11,
					this.numberSheetImg.getHeight());
			Draw.drawBar(
					graphics,
					this.numberSheetImg,
					mpCur,
					mpMax,
					this.menuX
							+ this.mainMenuAnim.pointX(
									this.mainMenuAnim.currentFrame(), 4),
					this.menuY
							+ this.mainMenuAnim.pointY(
									this.mainMenuAnim.currentFrame(), 4),
					this.numberSheetImg.getWidth() / 11,
					this.numberSheetImg.getHeight());
			// The clip must go back to the whole screen after the gauge clips, or the hint text
			// would be cut off.
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(16777215);
			// Anchor 17 is TOP|HCENTER. The string is centred on point 5 and raised half a line so
			// that it sits vertically centred on that point.
			graphics.drawString(this.hintText,
					this.menuX + this.mainMenuAnim.pointX(this.mainMenuAnim.currentFrame(), 5),
					this.menuY + this.mainMenuAnim.pointY(this.mainMenuAnim.currentFrame(), 5) - GameCanvas.lineHeight / 2,
					17);
			break;
		}
		// Same status block as the actor-choice menu, plus the command marker, which targetAnim
		// draws at menu point 6 + subMenuIndex, that is, points 6 to 11.
		case 1: // Command menu
		{
			Actor actor = (Actor) this.combatants
					.elementAt(this.activeIndex);
			if (!this.enemyTurn)
			{
				hpMax = actor.getStat(2, 3);
				hpCur = actor.getStat(3, 0);
				mpMax = actor.getStat(4, 3);
				mpCur = actor.getStat(5, 0);
				hpBarW = hpCur * 100 / hpMax * this.hpFillImg.getWidth() / 100;
				mpBarW = mpCur * 100 / mpMax * this.mpFillImg.getWidth() / 100;
			}
			this.unitAnims[this.activeIndex]
					.draw(graphics,
							this.menuX
									+ this.mainMenuAnim.pointX(
											this.mainMenuAnim.currentFrame(), 0),
							this.menuY
									+ this.mainMenuAnim.pointY(
											this.mainMenuAnim.currentFrame(), 0));
			graphics.drawImage(this.frameImg, this.menuX
					+ this.mainMenuAnim.pointX(this.mainMenuAnim.currentFrame(), 1),
					this.menuY
							+ this.mainMenuAnim.pointY(this.mainMenuAnim.currentFrame(),
									1), 20);
			graphics.drawImage(this.frameImg, this.menuX
					+ this.mainMenuAnim.pointX(this.mainMenuAnim.currentFrame(), 2),
					this.menuY
							+ this.mainMenuAnim.pointY(this.mainMenuAnim.currentFrame(),
									2), 20);
			graphics.setClip(
					this.menuX
							+ this.mainMenuAnim.pointX(
									this.mainMenuAnim.currentFrame(), 1),
					this.menuY
							+ this.mainMenuAnim.pointY(
									this.mainMenuAnim.currentFrame(), 1), hpBarW,
					this.hpFillImg.getHeight());
			graphics.drawImage(
					this.hpFillImg,
					this.menuX
							+ this.mainMenuAnim.pointX(
									this.mainMenuAnim.currentFrame(), 1),
					this.menuY
							+ this.mainMenuAnim.pointY(
									this.mainMenuAnim.currentFrame(), 1), 20);
			graphics.setClip(
					this.menuX
							+ this.mainMenuAnim.pointX(
									this.mainMenuAnim.currentFrame(), 2),
					this.menuY
							+ this.mainMenuAnim.pointY(
									this.mainMenuAnim.currentFrame(), 2), mpBarW,
					this.mpFillImg.getHeight());
			graphics.drawImage(
					this.mpFillImg,
					this.menuX
							+ this.mainMenuAnim.pointX(
									this.mainMenuAnim.currentFrame(), 2),
					this.menuY
							+ this.mainMenuAnim.pointY(
									this.mainMenuAnim.currentFrame(), 2), 20);
			Draw.drawBar(
					graphics,
					this.numberSheetImg,
					hpCur,
					hpMax,
					this.menuX
							+ this.mainMenuAnim.pointX(
									this.mainMenuAnim.currentFrame(), 3),
					this.menuY
							+ this.mainMenuAnim.pointY(
									this.mainMenuAnim.currentFrame(), 3),
					this.numberSheetImg.getWidth() / 11,
					this.numberSheetImg.getHeight());
			Draw.drawBar(
					graphics,
					this.numberSheetImg,
					mpCur,
					mpMax,
					this.menuX
							+ this.mainMenuAnim.pointX(
									this.mainMenuAnim.currentFrame(), 4),
					this.menuY
							+ this.mainMenuAnim.pointY(
									this.mainMenuAnim.currentFrame(), 4),
					this.numberSheetImg.getWidth() / 11,
					this.numberSheetImg.getHeight());
			// The marker position comes from the menu art, so each of the six commands needs its
			// own point in every frame.
			this.targetAnim.draw(graphics,
					this.menuX + this.mainMenuAnim.pointX(this.mainMenuAnim.currentFrame(), 6 + this.subMenuIndex),
					this.menuY + this.mainMenuAnim.pointY(this.mainMenuAnim.currentFrame(), 6 + this.subMenuIndex));
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(16777215);
			graphics.drawString(this.hintText,
					this.menuX + this.mainMenuAnim.pointX(this.mainMenuAnim.currentFrame(), 5),
					this.menuY + this.mainMenuAnim.pointY(this.mainMenuAnim.currentFrame(), 5) - GameCanvas.lineHeight / 2,
					17);
			break;
		}
		// Skill list. Rectangle 0 of the frame holds the list at 20 pixels per row, rectangle 1
		// the description, and points 6 and 7 the scroll arrows. The right-hand column shows each
		// skill's frameIds[2], the same value checked against MP when the skill is chosen.
		case 2: // Tech/skill menu
		{
			Actor actor = (Actor) this.combatants
					.elementAt(this.activeIndex);
			if (!this.enemyTurn)
			{
				hpMax = actor.getStat(2, 3);
				hpCur = actor.getStat(3, 0);
				mpMax = actor.getStat(4, 3);
				mpCur = actor.getStat(5, 0);
				hpBarW = hpCur * 100 / hpMax * this.hpFillImg.getWidth() / 100;
				mpBarW = mpCur * 100 / mpMax * this.mpFillImg.getWidth() / 100;
			}
			this.unitAnims[this.activeIndex]
					.draw(graphics,
							this.menuX
									+ this.mainMenuAnim.pointX(
											this.mainMenuAnim.currentFrame(), 0),
							this.menuY
									+ this.mainMenuAnim.pointY(
											this.mainMenuAnim.currentFrame(), 0));
			graphics.drawImage(this.frameImg, this.menuX
					+ this.mainMenuAnim.pointX(this.mainMenuAnim.currentFrame(), 1),
					this.menuY
							+ this.mainMenuAnim.pointY(this.mainMenuAnim.currentFrame(),
									1), 20);
			graphics.drawImage(this.frameImg, this.menuX
					+ this.mainMenuAnim.pointX(this.mainMenuAnim.currentFrame(), 2),
					this.menuY
							+ this.mainMenuAnim.pointY(this.mainMenuAnim.currentFrame(),
									2), 20);
			graphics.setClip(
					this.menuX
							+ this.mainMenuAnim.pointX(
									this.mainMenuAnim.currentFrame(), 1),
					this.menuY
							+ this.mainMenuAnim.pointY(
									this.mainMenuAnim.currentFrame(), 1), hpBarW,
					this.hpFillImg.getHeight());
			graphics.drawImage(
					this.hpFillImg,
					this.menuX
							+ this.mainMenuAnim.pointX(
									this.mainMenuAnim.currentFrame(), 1),
					this.menuY
							+ this.mainMenuAnim.pointY(
									this.mainMenuAnim.currentFrame(), 1), 20);
			graphics.setClip(
					this.menuX
							+ this.mainMenuAnim.pointX(
									this.mainMenuAnim.currentFrame(), 2),
					this.menuY
							+ this.mainMenuAnim.pointY(
									this.mainMenuAnim.currentFrame(), 2), mpBarW,
					this.mpFillImg.getHeight());
			graphics.drawImage(
					this.mpFillImg,
					this.menuX
							+ this.mainMenuAnim.pointX(
									this.mainMenuAnim.currentFrame(), 2),
					this.menuY
							+ this.mainMenuAnim.pointY(
									this.mainMenuAnim.currentFrame(), 2), 20);
			Draw.drawBar(
					graphics,
					this.numberSheetImg,
					hpCur,
					hpMax,
					this.menuX
							+ this.mainMenuAnim.pointX(
									this.mainMenuAnim.currentFrame(), 3),
					this.menuY
							+ this.mainMenuAnim.pointY(
									this.mainMenuAnim.currentFrame(), 3),
					this.numberSheetImg.getWidth() / 11,
					this.numberSheetImg.getHeight());
			Draw.drawBar(
					graphics,
					this.numberSheetImg,
					mpCur,
					mpMax,
					this.menuX
							+ this.mainMenuAnim.pointX(
									this.mainMenuAnim.currentFrame(), 4),
					this.menuY
							+ this.mainMenuAnim.pointY(
									this.mainMenuAnim.currentFrame(), 4),
					this.numberSheetImg.getWidth() / 11,
					this.numberSheetImg.getHeight());
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(16777215);
			graphics.drawString(this.hintText,
					this.menuX + this.mainMenuAnim.pointX(this.mainMenuAnim.currentFrame(), 5),
					this.menuY + this.mainMenuAnim.pointY(this.mainMenuAnim.currentFrame(), 5) - GameCanvas.lineHeight / 2,
					17);
			// With an empty list nothing below is drawn. This matters because the description
			// lookup reads entry listTop + cursorRow.
			if (this.actionList.size() != 0)
			{
				graphics.setClip(0, 0, 240, 320);
				graphics.drawImage(this.upArrowImg,
						this.menuX + this.mainMenuAnim.pointX(this.mainMenuAnim.currentFrame(), 6),
						this.menuY + this.mainMenuAnim.pointY(this.mainMenuAnim.currentFrame(), 6),
						3);
				graphics.drawImage(this.downArrowImg,
						this.menuX + this.mainMenuAnim.pointX(this.mainMenuAnim.currentFrame(), 7),
						this.menuY + this.mainMenuAnim.pointY(this.mainMenuAnim.currentFrame(), 7),
						3);
				int listX = this.menuX
						+ this.mainMenuAnim.rectX(this.mainMenuAnim.currentFrame(), 0);
				int listY = this.menuY
						+ this.mainMenuAnim.rectY(this.mainMenuAnim.currentFrame(), 0);
				int listW = this.mainMenuAnim.rectWidth(
						this.mainMenuAnim.currentFrame(), 0);
				int listH;
				int visibleRows = (listH = this.mainMenuAnim.rectHeight(
						this.mainMenuAnim.currentFrame(), 0)) / 20;
				graphics.setColor(16777215);
				graphics.setClip(listX, listY, listW, listH);
				for (int row = this.listTop; row < visibleRows + this.listTop
						&& row < this.actionList.size(); ++row)
				{
					// Icons come from a strip of 15 equal cells, and frameIds[0] picks the cell.
					// The strip is drawn shifted left by cell width times that index and clipped
					// to one cell placed just left of the list, centred in the 20-pixel row. With
					// a 300x16 strip the cell is 20 wide, the vertical gap is (20-16)/2 = 2, and
					// icon 4 draws the strip 80 pixels further left.
					int offsetX = listX
							- this.iconImg.getWidth() / 15;
					int offsetY = listY + (20 - this.iconImg.getHeight())
							/ 2;
					int clipW = this.iconImg.getWidth() / 15;
					int clipH = this.iconImg.getHeight();
					graphics.setClip(offsetX, offsetY, clipW, clipH);
					int iconX = offsetX
							- this.iconImg.getWidth()
							/ 15
							* ((ItemInfo) this.actionList.elementAt(row)).frameIds[0];
					graphics.drawImage(this.iconImg, iconX, offsetY, 20);
					graphics.setClip(0, 0, 240, 320);
					graphics.drawString(
							((ItemInfo) this.actionList.elementAt(row)).title,
							listX, listY, 20);
					// Anchor 24 (TOP|RIGHT) aligns the number against the list's right edge.
					graphics.drawString(
							String.valueOf(((ItemInfo) this.actionList.elementAt(row)).frameIds[2]),
							listX + listW, listY, 24);
					listY += 20;
				}
				int arrowY = this.menuY
						+ this.mainMenuAnim.rectY(this.mainMenuAnim.currentFrame(), 0);
				// The pointer marks the cursor row, measured from the top of the list rectangle.
				this.pointerAnim.draw(graphics, listX, arrowY
						+ this.cursorRow * 20);
				graphics.setClip(0, 0, 240, 320);
				graphics.drawImage(this.upArrowImg, this.menuX
						+ this.mainMenuAnim.pointX(this.mainMenuAnim.currentFrame(), 6),
						this.menuY
								+ this.mainMenuAnim.pointY(this.mainMenuAnim.currentFrame(),
										6), 3);
				graphics.drawImage(this.downArrowImg, this.menuX
						+ this.mainMenuAnim.pointX(this.mainMenuAnim.currentFrame(), 7),
						this.menuY
								+ this.mainMenuAnim.pointY(this.mainMenuAnim.currentFrame(),
										7), 3);
				int descX = this.menuX
						+ this.mainMenuAnim.rectX(this.mainMenuAnim.currentFrame(), 1);
				int descY = this.menuY
						+ this.mainMenuAnim.rectY(this.mainMenuAnim.currentFrame(), 1);
				int descW = this.mainMenuAnim.rectWidth(
						this.mainMenuAnim.currentFrame(), 1);
				int descH = this.mainMenuAnim.rectHeight(
						this.mainMenuAnim.currentFrame(), 1);
				// The description is laid out as a fixed grid of charsPerLine characters per line:
				// character ci goes in column ci % charsPerLine and line ci / charsPerLine.
				int charsPerLine = descW / GameCanvas.charWidth;
				String desc;
				if ((desc = ((ItemInfo) this.actionList
						.elementAt(this.listTop + this.cursorRow)).description) != null)
				{
					// ctr approximates the text height in whole lines. scrollTimer counts down
					// while ctr + scrollTimer exceeds descH - 60, resets to 60 otherwise, and
					// moves the text only while it is negative. With descH 80 and ctr 64, the text
					// holds still for 60 frames, scrolls up to 44 pixels, then jumps back. With
					// ctr 16 the countdown stops at 4, so the text never moves.
					int ctr = desc.length() / charsPerLine
							* GameCanvas.lineHeight;
					if (descY + ctr + this.scrollTimer > descY + descH - 60)
					{
						--this.scrollTimer;
					}
					else
					{
						this.scrollTimer = 60;
					}
					graphics.setColor(16777215);
					graphics.setClip(descX, descY, descW, descH);
					for (int ci = 0; ci < desc.length(); ++ci)
					{
						if (this.scrollTimer < 0)
						{
							graphics.drawChar(
									desc.charAt(ci),
									descX
											+ ci % charsPerLine
											* GameCanvas.charWidth,
									descY + ci / charsPerLine * GameCanvas.lineHeight
											+ this.scrollTimer, 20);
						}
						else
						{
							graphics.drawChar(
									desc.charAt(ci),
									descX
											+ ci % charsPerLine
											* GameCanvas.charWidth,
									descY + ci / charsPerLine * GameCanvas.lineHeight,
									20);
						}
					}
				}
			}
			break;
		}
		// Same list layout as the skill menu, with each item's count in the right-hand column.
		case 3: // Item menu
		{
			Actor actor = (Actor) this.combatants
					.elementAt(this.activeIndex);
			if (!this.enemyTurn)
			{
				hpMax = actor.getStat(2, 3);
				hpCur = actor.getStat(3, 0);
				mpMax = actor.getStat(4, 3);
				mpCur = actor.getStat(5, 0);
				hpBarW = hpCur * 100 / hpMax * this.hpFillImg.getWidth() / 100;
				mpBarW = mpCur * 100 / mpMax * this.mpFillImg.getWidth() / 100;
			}
			this.unitAnims[this.activeIndex]
					.draw(graphics,
							this.menuX
									+ this.mainMenuAnim.pointX(
											this.mainMenuAnim.currentFrame(), 0),
							this.menuY
									+ this.mainMenuAnim.pointY(
											this.mainMenuAnim.currentFrame(), 0));
			graphics.drawImage(this.frameImg, this.menuX
					+ this.mainMenuAnim.pointX(this.mainMenuAnim.currentFrame(), 1),
					this.menuY
							+ this.mainMenuAnim.pointY(this.mainMenuAnim.currentFrame(),
									1), 20);
			graphics.drawImage(this.frameImg, this.menuX
					+ this.mainMenuAnim.pointX(this.mainMenuAnim.currentFrame(), 2),
					this.menuY
							+ this.mainMenuAnim.pointY(this.mainMenuAnim.currentFrame(),
									2), 20);
			graphics.setClip(
					this.menuX
							+ this.mainMenuAnim.pointX(
									this.mainMenuAnim.currentFrame(), 1),
					this.menuY
							+ this.mainMenuAnim.pointY(
									this.mainMenuAnim.currentFrame(), 1), hpBarW,
					this.hpFillImg.getHeight());
			graphics.drawImage(
					this.hpFillImg,
					this.menuX
							+ this.mainMenuAnim.pointX(
									this.mainMenuAnim.currentFrame(), 1),
					this.menuY
							+ this.mainMenuAnim.pointY(
									this.mainMenuAnim.currentFrame(), 1), 20);
			graphics.setClip(
					this.menuX
							+ this.mainMenuAnim.pointX(
									this.mainMenuAnim.currentFrame(), 2),
					this.menuY
							+ this.mainMenuAnim.pointY(
									this.mainMenuAnim.currentFrame(), 2), mpBarW,
					this.mpFillImg.getHeight());
			graphics.drawImage(
					this.mpFillImg,
					this.menuX
							+ this.mainMenuAnim.pointX(
									this.mainMenuAnim.currentFrame(), 2),
					this.menuY
							+ this.mainMenuAnim.pointY(
									this.mainMenuAnim.currentFrame(), 2), 20);
			Draw.drawBar(
					graphics,
					this.numberSheetImg,
					hpCur,
					hpMax,
					this.menuX
							+ this.mainMenuAnim.pointX(
									this.mainMenuAnim.currentFrame(), 3),
					this.menuY
							+ this.mainMenuAnim.pointY(
									this.mainMenuAnim.currentFrame(), 3),
					this.numberSheetImg.getWidth() / 11,
					this.numberSheetImg.getHeight());
			Draw.drawBar(
					graphics,
					this.numberSheetImg,
					mpCur,
					mpMax,
					this.menuX
							+ this.mainMenuAnim.pointX(
									this.mainMenuAnim.currentFrame(), 4),
					this.menuY
							+ this.mainMenuAnim.pointY(
									this.mainMenuAnim.currentFrame(), 4),
					this.numberSheetImg.getWidth() / 11,
					this.numberSheetImg.getHeight());
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(16777215);
			graphics.drawString(this.hintText,
					this.menuX + this.mainMenuAnim.pointX(this.mainMenuAnim.currentFrame(), 5),
					this.menuY + this.mainMenuAnim.pointY(this.mainMenuAnim.currentFrame(), 5) - GameCanvas.lineHeight / 2,
					17);
			if (this.actionList.size() != 0)
			{
				int listX = this.menuX
						+ this.mainMenuAnim.rectX(this.mainMenuAnim.currentFrame(), 0);
				int listY = this.menuY
						+ this.mainMenuAnim.rectY(this.mainMenuAnim.currentFrame(), 0);
				int listW = this.mainMenuAnim.rectWidth(
						this.mainMenuAnim.currentFrame(), 0);
				int listH;
				int visibleRows = (listH = this.mainMenuAnim.rectHeight(
						this.mainMenuAnim.currentFrame(), 0)) / 20;
				graphics.setColor(16777215);
				graphics.setClip(listX, listY, listW, listH);
				for (int row = this.listTop; row < visibleRows + this.listTop
						&& row < this.actionList.size(); ++row)
				{
					int offsetX = listX
							- this.iconImg.getWidth() / 15;
					int offsetY = listY + (20 - this.iconImg.getHeight())
							/ 2;
					int clipW = this.iconImg.getWidth() / 15;
					int clipH = this.iconImg.getHeight();
					graphics.setClip(offsetX, offsetY, clipW, clipH);
					int iconX = offsetX
							- this.iconImg.getWidth()
							/ 15
							* ((ItemInfo) this.actionList.elementAt(row)).frameIds[0];
					graphics.drawImage(this.iconImg, iconX, offsetY, 20);
					graphics.setClip(0, 0, 240, 320);
					graphics.drawString(
							((ItemInfo) this.actionList.elementAt(row)).title,
							listX, listY, 20);
					graphics.drawString(
							String.valueOf(((ItemInfo) this.actionList.elementAt(row)).count),
							listX + listW, listY, 24);
					listY += 20;
				}
				int arrowY = this.menuY
						+ this.mainMenuAnim.rectY(this.mainMenuAnim.currentFrame(), 0);
				this.pointerAnim.draw(graphics, listX, arrowY
						+ this.cursorRow * 20);
				graphics.setClip(0, 0, 240, 320);
				graphics.drawImage(this.upArrowImg, this.menuX
						+ this.mainMenuAnim.pointX(this.mainMenuAnim.currentFrame(), 6),
						this.menuY
								+ this.mainMenuAnim.pointY(this.mainMenuAnim.currentFrame(),
										6), 3);
				graphics.drawImage(this.downArrowImg, this.menuX
						+ this.mainMenuAnim.pointX(this.mainMenuAnim.currentFrame(), 7),
						this.menuY
								+ this.mainMenuAnim.pointY(this.mainMenuAnim.currentFrame(),
										7), 3);
				int descX = this.menuX
						+ this.mainMenuAnim.rectX(this.mainMenuAnim.currentFrame(), 1);
				int descY = this.menuY
						+ this.mainMenuAnim.rectY(this.mainMenuAnim.currentFrame(), 1);
				int descW = this.mainMenuAnim.rectWidth(
						this.mainMenuAnim.currentFrame(), 1);
				int descH = this.mainMenuAnim.rectHeight(
						this.mainMenuAnim.currentFrame(), 1);
				int charsPerLine = descW / GameCanvas.charWidth;
				String desc;
				if ((desc = ((ItemInfo) this.actionList
						.elementAt(this.listTop + this.cursorRow)).description) != null)
				{
					int ctr = desc.length() / charsPerLine
							* GameCanvas.lineHeight;
					if (descY + ctr + this.scrollTimer > descY + descH - 60)
					{
						--this.scrollTimer;
					}
					else
					{
						this.scrollTimer = 60;
					}
					graphics.setColor(16777215);
					graphics.setClip(descX, descY, descW, descH);
					for (int ci = 0; ci < desc.length(); ++ci)
					{
						if (this.scrollTimer < 0)
						{
							graphics.drawChar(
									desc.charAt(ci),
									descX
											+ ci % charsPerLine
											* GameCanvas.charWidth,
									descY + ci / charsPerLine * GameCanvas.lineHeight
											+ this.scrollTimer, 20);
						}
						else
						{
							graphics.drawChar(
									desc.charAt(ci),
									descX
											+ ci % charsPerLine
											* GameCanvas.charWidth,
									descY + ci / charsPerLine * GameCanvas.lineHeight,
									20);
						}
					}
				}
			}
			break;
		}
		// Shop list. The right-hand column is the price, and point 8 shows the party's money,
		// right-aligned, using a digit strip of 10 cells. Unlike the other lists it is drawn
		// without an empty-list check and reads the description of entry listTop + cursorRow.
		case 4: // Shop/buy menu
		{
			Actor actor = (Actor) this.combatants
					.elementAt(this.activeIndex);
			if (!this.enemyTurn)
			{
				hpMax = actor.getStat(2, 3);
				hpCur = actor.getStat(3, 0);
				mpMax = actor.getStat(4, 3);
				mpCur = actor.getStat(5, 0);
				hpBarW = hpCur * 100 / hpMax * this.hpFillImg.getWidth() / 100;
				mpBarW = mpCur * 100 / mpMax * this.mpFillImg.getWidth() / 100;
			}
			this.unitAnims[this.activeIndex]
					.draw(graphics,
							this.menuX
									+ this.mainMenuAnim.pointX(
											this.mainMenuAnim.currentFrame(), 0),
							this.menuY
									+ this.mainMenuAnim.pointY(
											this.mainMenuAnim.currentFrame(), 0));
			graphics.drawImage(this.frameImg, this.menuX
					+ this.mainMenuAnim.pointX(this.mainMenuAnim.currentFrame(), 1),
					this.menuY
							+ this.mainMenuAnim.pointY(this.mainMenuAnim.currentFrame(),
									1), 20);
			graphics.drawImage(this.frameImg, this.menuX
					+ this.mainMenuAnim.pointX(this.mainMenuAnim.currentFrame(), 2),
					this.menuY
							+ this.mainMenuAnim.pointY(this.mainMenuAnim.currentFrame(),
									2), 20);
			graphics.setClip(
					this.menuX
							+ this.mainMenuAnim.pointX(
									this.mainMenuAnim.currentFrame(), 1),
					this.menuY
							+ this.mainMenuAnim.pointY(
									this.mainMenuAnim.currentFrame(), 1), hpBarW,
					this.hpFillImg.getHeight());
			graphics.drawImage(
					this.hpFillImg,
					this.menuX
							+ this.mainMenuAnim.pointX(
									this.mainMenuAnim.currentFrame(), 1),
					this.menuY
							+ this.mainMenuAnim.pointY(
									this.mainMenuAnim.currentFrame(), 1), 20);
			graphics.setClip(
					this.menuX
							+ this.mainMenuAnim.pointX(
									this.mainMenuAnim.currentFrame(), 2),
					this.menuY
							+ this.mainMenuAnim.pointY(
									this.mainMenuAnim.currentFrame(), 2), mpBarW,
					this.mpFillImg.getHeight());
			graphics.drawImage(
					this.mpFillImg,
					this.menuX
							+ this.mainMenuAnim.pointX(
									this.mainMenuAnim.currentFrame(), 2),
					this.menuY
							+ this.mainMenuAnim.pointY(
									this.mainMenuAnim.currentFrame(), 2), 20);
			Draw.drawBar(
					graphics,
					this.numberSheetImg,
					hpCur,
					hpMax,
					this.menuX
							+ this.mainMenuAnim.pointX(
									this.mainMenuAnim.currentFrame(), 3),
					this.menuY
							+ this.mainMenuAnim.pointY(
									this.mainMenuAnim.currentFrame(), 3),
					this.numberSheetImg.getWidth() / 11,
					this.numberSheetImg.getHeight());
			Draw.drawBar(
					graphics,
					this.numberSheetImg,
					mpCur,
					mpMax,
					this.menuX
							+ this.mainMenuAnim.pointX(
									this.mainMenuAnim.currentFrame(), 4),
					this.menuY
							+ this.mainMenuAnim.pointY(
									this.mainMenuAnim.currentFrame(), 4),
					this.numberSheetImg.getWidth() / 11,
					this.numberSheetImg.getHeight());
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(16777215);
			graphics.drawString(this.hintText,
					this.menuX + this.mainMenuAnim.pointX(this.mainMenuAnim.currentFrame(), 5),
					this.menuY + this.mainMenuAnim.pointY(this.mainMenuAnim.currentFrame(), 5) - GameCanvas.lineHeight / 2,
					17);
			int listX = this.menuX
					+ this.mainMenuAnim.rectX(this.mainMenuAnim.currentFrame(), 0);
			int listY = this.menuY
					+ this.mainMenuAnim.rectY(this.mainMenuAnim.currentFrame(), 0);
			int listW = this.mainMenuAnim.rectWidth(this.mainMenuAnim.currentFrame(),
					0);
			int listH;
			int visibleRows = (listH = this.mainMenuAnim.rectHeight(
					this.mainMenuAnim.currentFrame(), 0)) / 20;
			graphics.setColor(16777215);
			graphics.setClip(listX, listY, listW, listH);
			for (int row = this.listTop; row < visibleRows + this.listTop
					&& row < this.actionList.size(); ++row)
			{
				int offsetX = listX
						- this.iconImg.getWidth() / 15;
				int offsetY = listY + (20 - this.iconImg.getHeight()) / 2;
				int clipW = this.iconImg.getWidth() / 15;
				int clipH = this.iconImg.getHeight();
				graphics.setClip(offsetX, offsetY, clipW, clipH);
				int iconX = offsetX
						- this.iconImg.getWidth()
						/ 15
						* ((ItemInfo) this.actionList.elementAt(row)).frameIds[0];
				graphics.drawImage(this.iconImg, iconX, offsetY, 20);
				graphics.setClip(0, 0, 240, 320);
				graphics.drawString(
						((ItemInfo) this.actionList.elementAt(row)).title,
						listX, listY, 20);
				graphics.drawString(
						String.valueOf(((ItemInfo) this.actionList.elementAt(row)).price),
						listX + listW, listY, 24);
				listY += 20;
			}
			int arrowY = this.menuY
					+ this.mainMenuAnim.rectY(this.mainMenuAnim.currentFrame(), 0);
			this.pointerAnim.draw(graphics, listX, arrowY + this.cursorRow * 20);
			graphics.setClip(0, 0, 240, 320);
			graphics.drawImage(this.upArrowImg,
					this.menuX + this.mainMenuAnim.pointX(this.mainMenuAnim.currentFrame(), 6),
					this.menuY + this.mainMenuAnim.pointY(this.mainMenuAnim.currentFrame(), 6), 3);
			graphics.drawImage(this.downArrowImg,
					this.menuX + this.mainMenuAnim.pointX(this.mainMenuAnim.currentFrame(), 7),
					this.menuY + this.mainMenuAnim.pointY(this.mainMenuAnim.currentFrame(), 7), 3);
			// Anchor 24 right-aligns the money at point 8; each digit is one tenth of the strip
			// width.
			Draw.drawNumber(
					graphics,
					this.moneyDigitsImg,
					super.display.session.money,
					this.menuX
							+ this.mainMenuAnim.pointX(
									this.mainMenuAnim.currentFrame(), 8),
					this.menuY
							+ this.mainMenuAnim.pointY(
									this.mainMenuAnim.currentFrame(), 8),
					this.moneyDigitsImg.getWidth() / 10, this.moneyDigitsImg.getHeight(),
					24);
			int descX = this.menuX
					+ this.mainMenuAnim.rectX(this.mainMenuAnim.currentFrame(), 1);
			int descY = this.menuY
					+ this.mainMenuAnim.rectY(this.mainMenuAnim.currentFrame(), 1);
			int descW = this.mainMenuAnim.rectWidth(this.mainMenuAnim.currentFrame(),
					1);
			int descH = this.mainMenuAnim.rectHeight(this.mainMenuAnim.currentFrame(),
					1);
			int charsPerLine = descW / GameCanvas.charWidth;
			String desc;
			if ((desc = ((ItemInfo) this.actionList
					.elementAt(this.listTop + this.cursorRow)).description) != null)
			{
				int ctr = desc.length() / charsPerLine
						* GameCanvas.lineHeight;
				if (descY + ctr + this.scrollTimer > descY + descH - 60)
				{
					--this.scrollTimer;
				}
				else
				{
					this.scrollTimer = 60;
				}
				graphics.setColor(16777215);
				graphics.setClip(descX, descY, descW, descH);
				for (int ci = 0; ci < desc.length(); ++ci)
				{
					if (this.scrollTimer < 0)
					{
						graphics.drawChar(
								desc.charAt(ci),
								descX
										+ ci % charsPerLine
										* GameCanvas.charWidth,
								descY + ci / charsPerLine * GameCanvas.lineHeight
										+ this.scrollTimer, 20);
					}
					else
					{
						graphics.drawChar(
								desc.charAt(ci),
								descX
										+ ci % charsPerLine
										* GameCanvas.charWidth,
								descY + ci / charsPerLine * GameCanvas.lineHeight,
								20);
					}
				}
			}
			// Quantity dialog. The three rows buy 1, 3 or 10, and the line below shows the
			// matching cost: price 50 with quantityIndex 2 shows 500. The pointer moves down 20
			// pixels per option.
			if (this.quantityShowing)
			{
				ItemInfo item = (ItemInfo) this.actionList
						.elementAt(this.selectedItem);
				int[] costs = { item.price, item.price * 3, item.price * 10 };
				Draw.drawPanel(graphics, 65, 110, 110, 100, 0);
				graphics.setColor(16777215);
				graphics.drawString("购买1个", 90, 115, 20);
				graphics.drawString("购买3个", 90, 135, 20);
				graphics.drawString("购买10个", 90, 155, 20);
				graphics.drawString(
						new StringBuffer().append("需要").append(costs[this.quantityIndex])
								.append("两").toString(), 70, 175, 20);
				this.pointerAnim.draw(graphics, 90, 115 + this.quantityIndex
						* 20);
			}
			break;
		}
		// Party overview, used during the enemy turn and while a target is picked. For ally a,
		// point a is the portrait, a+3 and a+6 the HP and MP gauges, a+9 and a+12 their numbers,
		// and point 15 the hint.
		case 5: // Status/party overview
			for (int ally = 0; ally < this.allyCount; ++ally)
			{
				int maxHp = ((Actor) this.combatants.elementAt(ally)).getStat(2, 3);
				int curHp = ((Actor) this.combatants.elementAt(ally)).getStat(3, 0);
				int maxMp = ((Actor) this.combatants.elementAt(ally)).getStat(4, 3);
				int curMp = ((Actor) this.combatants.elementAt(ally)).getStat(5, 0);
				int hpW = curHp * 100 / maxHp
						* this.hpFillImg.getWidth() / 100;
				int mpW = curMp * 100 / maxMp
						* this.mpFillImg.getWidth() / 100;
				int frameX = this.menuX
						+ this.mainMenuAnim.pointX(
								this.mainMenuAnim.currentFrame(), ally + 3);
				int frameY = this.menuY
						+ this.mainMenuAnim.pointY(
								this.mainMenuAnim.currentFrame(), ally + 3);
				graphics.drawImage(this.frameImg, frameX, frameY, 20);
				int frameX2 = this.menuX
						+ this.mainMenuAnim.pointX(
								this.mainMenuAnim.currentFrame(), ally + 6);
				int frameY2 = this.menuY
						+ this.mainMenuAnim.pointY(
								this.mainMenuAnim.currentFrame(), ally + 6);
				graphics.drawImage(this.frameImg, frameX2, frameY2, 20);
				graphics.setClip(
						this.menuX
								+ this.mainMenuAnim.pointX(
										this.mainMenuAnim.currentFrame(), ally + 3),
						this.menuY
								+ this.mainMenuAnim.pointY(
										this.mainMenuAnim.currentFrame(), ally + 3),
						hpW, this.hpFillImg.getHeight());
				graphics.drawImage(
						this.hpFillImg,
						this.menuX
								+ this.mainMenuAnim.pointX(
										this.mainMenuAnim.currentFrame(), ally + 3),
						this.menuY
								+ this.mainMenuAnim.pointY(
										this.mainMenuAnim.currentFrame(), ally + 3),
						20);
				graphics.setClip(
						this.menuX
								+ this.mainMenuAnim.pointX(
										this.mainMenuAnim.currentFrame(), ally + 6),
						this.menuY
								+ this.mainMenuAnim.pointY(
										this.mainMenuAnim.currentFrame(), ally + 6),
						mpW, this.mpFillImg.getHeight());
				graphics.drawImage(
						this.mpFillImg,
						this.menuX
								+ this.mainMenuAnim.pointX(
										this.mainMenuAnim.currentFrame(), ally + 6),
						this.menuY
								+ this.mainMenuAnim.pointY(
										this.mainMenuAnim.currentFrame(), ally + 6),
						20);
				Draw.drawBar(
						graphics,
						this.numberSheetImg,
						curHp,
						maxHp,
						this.menuX
								+ this.mainMenuAnim.pointX(
										this.mainMenuAnim.currentFrame(), ally + 9),
						this.menuY
								+ this.mainMenuAnim.pointY(
										this.mainMenuAnim.currentFrame(), ally + 9),
						this.numberSheetImg.getWidth() / 11,
						this.numberSheetImg.getHeight());
				Draw.drawBar(
						graphics,
						this.numberSheetImg,
						curMp,
						maxMp,
						this.menuX
								+ this.mainMenuAnim.pointX(
										this.mainMenuAnim.currentFrame(), ally + 12),
						this.menuY
								+ this.mainMenuAnim.pointY(
										this.mainMenuAnim.currentFrame(), ally + 12),
						this.numberSheetImg.getWidth() / 11,
						this.numberSheetImg.getHeight());
				int posX = this.menuX
						+ this.mainMenuAnim.pointX(this.mainMenuAnim.currentFrame(), ally);
				int posY = this.menuY
						+ this.mainMenuAnim.pointY(this.mainMenuAnim.currentFrame(),
								ally);
				this.unitAnims[ally].draw(graphics, posX, posY);
			}
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(16777215);
			graphics.drawString(this.hintText,
					this.menuX + this.mainMenuAnim.pointX(this.mainMenuAnim.currentFrame(), 15),
					this.menuY + this.mainMenuAnim.pointY(this.mainMenuAnim.currentFrame(), 15) - GameCanvas.lineHeight / 2,
					17);
			break;
		}

		// Draw effects (damage numbers, etc.)
		this.drawEffects(graphics);
	} // end paint

	/**
	 * Advances one tick. It sends a queued request and does nothing else that tick; otherwise it
	 * handles one queued message, animates the visible menu parts, runs the current phase,
	 * advances each combatant's animation and applies hits on event frames, then picks the hint
	 * text. Handing over the turn after an animation happens in paint, so both methods have to run
	 * every frame.
	 */
	public final void update()
	{
		// A queued request goes out as a sendmsg command carrying its code and is cleared.
		// Returning here delays the rest of the battle by one tick.
		if (this.pendingRequest != -1)
		{
			super.display.session
					.smsCommand(new String[] { "sendmsg",
							new StringBuffer().append("").append(this.pendingRequest).toString(),
							"1", "0", "1" });
			this.pendingRequest = -1;
			return;
		}
		this.processMessages();
		// Guards ticks that arrive after stop has released the menu animation.
		if (this.mainMenuAnim == null)
		{
			return;
		}
		this.mainMenuAnim.update();
		switch (this.mainMenuAnim.getAnim())
		{
		case 0:
			this.targetAnim.update();
			this.unitAnims[this.activeIndex].update();
			break;
		case 1:
			this.targetAnim.update();
			this.unitAnims[this.activeIndex].update();
			break;
		case 2:
			this.unitAnims[this.activeIndex].update();
			this.pointerAnim.update();
			break;
		case 3:
			this.unitAnims[this.activeIndex].update();
			this.pointerAnim.update();
			break;
		case 4:
			this.unitAnims[this.activeIndex].update();
			this.pointerAnim.update();
			break;
		case 5:
			for (int i = 0; i < this.allyCount; ++i)
			{
				this.unitAnims[i].update();
			}
		}
		switch (this.phase)
		{
		// Enemy turn: the first living enemy with canAct becomes the actor, but only once it is
		// idle. While it is still animating nothing changes, and the search is repeated next tick.
		case 0: // Pick the next enemy that can act
			if (this.enemyTurn)
			{
				for (int idx = this.allyCount; idx < this.enemyCount
						+ this.allyCount; ++idx)
				{
					Actor actor;
					if ((actor = (Actor) this.combatants.elementAt(idx)).canAct
							&& !actor.dead)
					{
						if (actor.state == 0)
						{
							this.activeIndex = idx;
							this.phase = 1;
						}
						break;
					}
				}
			}
			break;
		// Enemies cycle through skillIds in order and wrap to the start. An entry of 0 means a
		// plain attack (phase 2); any other value is a skill id kept in selectedAction (phase 3).
		// With skillIds {0, 15} an enemy alternates attack, skill 15, attack.
		case 1: // Enemy AI / skill selection
			if (this.enemyTurn)
			{
				Actor actor;
				if ((actor = (Actor) this.combatants.elementAt(this.activeIndex)).skillIndex >= actor.skillIds.length)
				{
					actor.skillIndex = 0;
				}
				if (actor.skillIds[actor.skillIndex] == 0)
				{
					this.phase = 2;
				}
				else if (actor.skillIds[actor.skillIndex] != 0)
				{
					this.phase = 3;
					this.selectedAction = actor.skillIds[actor.skillIndex];
				}
				actor.skillIndex++;
			}
			break;
		// An enemy attack draws random ally indices until it finds a living ally, so at least one
		// ally must be alive for this loop to end. The attacker runs to 24 pixels left of that
		// ally's slot.
		case 2: // Attack target selection
			if (this.enemyTurn && !this.actionStarted)
			{
				boolean found = false;
				while (!found)
				{
					this.targetIndex = Draw.random(this.allyCount);
					if (!((Actor) this.combatants.elementAt(this.targetIndex)).dead)
					{
						found = true;
					}
				}
				Actor actor;
				(actor = (Actor) this.combatants.elementAt(this.activeIndex)).setPosition(
						this.allyPositions[this.allyCount - 1][this.targetIndex << 1] - 24,
						this.allyPositions[this.allyCount - 1][(this.targetIndex << 1) + 1]);
				actor.setState(1);
				actor.canAct = false;
				this.lastFrame = -1;
				this.actionStarted = true;
			}
			break;
		// Enemy skill: the caster enters state 2, and the effect animation for the skill's
		// frameIds[1] is loaded from /effect/<id>/<id>.sp2.
		case 3: // Skill execution
			if (this.enemyTurn && !this.actionStarted)
			{
				Actor actor;
				(actor = (Actor) this.combatants.elementAt(this.activeIndex)).setState(2);
				actor.canAct = false;
				this.lastFrame = -1;
				this.actionStarted = true;
				this.skillInUse = true;
				ItemInfo item = DataTables.getItemInfo(this.selectedAction);
				this.effectAnim = new Animation(
						new StringBuffer().append("/effect/").append(item.frameIds[1]).append("/")
								.append(item.frameIds[1]).append(".sp2").toString(),
						new StringBuffer().append("/effect/").append(item.frameIds[1]).append("/")
								.append(item.frameIds[1]).toString(), true);
				// Enemy targets: type 20 picks a random enemy (absolute index), 22 the first dead
				// enemy or, if none is dead, a random one, and 24 a random living ally. Group
				// types leave targetIndex as it is.
				if (item.itemType == 20)
				{
					this.targetIndex = Draw.random(this.enemyCount)
							+ this.allyCount;
				}
				else if (item.itemType == 22)
				{
					for (int idx = this.allyCount; idx < this.enemyCount
							+ this.allyCount; ++idx)
					{
						if (((Actor) this.combatants.elementAt(idx)).dead)
						{
							this.targetIndex = idx;
							break;
						}
						if (idx == this.enemyCount + this.allyCount - 1)
						{
							this.targetIndex = Draw.random(this.enemyCount) + this.allyCount;
						}
					}
				}
				else if (item.itemType == 24)
				{
					boolean found = false;
					while (!found)
					{
						this.targetIndex = Draw.random(this.allyCount);
						if (!((Actor) this.combatants.elementAt(this.targetIndex)).dead)
						{
							found = true;
						}
					}
				}
			}
			// While an ally picks a target, the marker keeps animating.
			if (!this.enemyTurn && !this.actionStarted && !this.itemInUse)
			{
				this.targetAnim.update();
			}
			break;
		// Once an item is in use, its effect is applied on each new event frame of the effect
		// animation. Types 0 and 2 act on the chosen ally, 1, 3 and 6 on every ally, 4 on the
		// chosen enemy, and 5 and 7 on every living enemy. Each application adds floating numbers.
		case 4: // Item execution
			if (!this.enemyTurn && !this.actionStarted && !this.itemInUse)
			{
				this.targetAnim.update();
			}
			else if (this.itemInUse && !this.enemyTurn && this.actionStarted
					&& this.effectAnim != null)
			{
				// The lastFrame comparison lets an event frame that lasts several ticks apply its
				// effect only once.
				if (this.effectAnim.frameEvent((byte) this.effectAnim.currentFrame()) != 0
						&& this.lastFrame != this.effectAnim.currentFrame())
				{
					this.lastFrame = this.effectAnim.currentFrame();
					ItemInfo item;
					switch ((item = (ItemInfo) this.actionList
							.elementAt(this.selectedItem)).itemType)
					{
					case 0: // Single ally target item
					case 2:
					{
						Actor actor;
						(actor = (Actor) this.combatants
								.elementAt(this.targetIndex)).applyItem(item);
						if (item.frameIds[2] != 0)
						{
							this.effects.addElement(new Particle(item.frameIds[2], actor.posX, actor.posY, (byte) 0, (byte) 0));
						}
						if (item.frameIds[3] != 0)
						{
							this.effects.addElement(new Particle(item.frameIds[3], actor.posX, actor.posY, (byte) 1, (byte) 8));
						}
						break;
					}
					case 1: // All ally heal/buff
					case 3:
					case 6:
						for (int i = 0; i < this.allyCount; ++i)
						{
							Actor actor;
							(actor = (Actor) this.combatants.elementAt(i)).applyItem(item);
							if (item.frameIds[2] != 0)
							{
								this.effects.addElement(new Particle(item.frameIds[2], actor.posX, actor.posY, (byte) 0, (byte) 0));
							}
							if (item.frameIds[3] != 0)
							{
								this.effects.addElement(new Particle(item.frameIds[3], actor.posX, actor.posY, (byte) 1, (byte) 8));
							}
						}
						break;
					case 4: // Single enemy damage item
					case 5: // All enemies
					case 7:
						for (int i = 0; i < this.enemyCount; ++i)
						{
							Actor actor;
							// Damaging items subtract frameIds[2] from stat 3 directly. An enemy
							// at or below 0 dies (state 4); otherwise it plays its hurt state. For
							// type 4 only the enemy-relative targetIndex is hit.
							if ((item.itemType != 4 || i == this.targetIndex)
									&& !(actor = (Actor) this.combatants.elementAt(this.allyCount + i)).dead)
							{
								actor.setStat(3, 0, -item.frameIds[2], false);
								actor.dead = actor.getStat(3, 0) <= 0;
								actor.setState(actor.dead ? 4 : 3);
								this.effects.addElement(new Particle(item.frameIds[2], actor.posX, actor.posY, (byte) 0, (byte) 0));
							}
						}
						break;
					}
				}
				this.effectAnim.update();
			}
			break;
		// Waits until the session holds at most one lock and expects no input before reading
		// resultCode. A result of 1 adds the money in fightShopArgs[0]. In either case input is
		// enabled again.
		case 5: // SMS purchase result from the shop
			if (super.display.session.activeLocks <= 1
					&& this.pendingServerRequest
					&& !super.display.session.waitingInput)
			{
				this.pendingServerRequest = false;
				if (super.display.session.resultCode == 1)
				{
					super.display.session.money += super.display.level.fightShopArgs[0];
					this.messages
							.addElement(new String[] {
									"info",
									new StringBuffer().append("得到")
											.append(super.display.level.fightShopArgs[0])
											.append("两！").toString() });
				}
				else
				{
					this.messages
							.addElement(new String[] { "info", "短信未发送！" });
				}
				this.purchasePending = false;
			}
			break;
		case 6: // Flee attempt
		{
			// After a successful escape, later ticks in phase 6 return here, skipping combatant
			// animation until ExitFight closes the battle.
			if (this.fled)
			{
				return;
			}
			// The escape succeeds when Draw.fleeChance is greater than the roll; it ends the
			// battle with result code 0.
			int roll = Draw.random(100);
			if (Draw.fleeChance > roll)
			{
				this.alertText = "逃跑成功！";
				this.messages
						.addElement(new String[] { "info", this.alertText });
				this.messages.addElement(new String[] { "ExitFight" });
				super.display.session.resultCode = 0;
				this.fled = true;
			}
			else
			{
				((Actor) this.combatants.elementAt(this.activeIndex)).canAct = false;
				// A failed attempt spends the ally's action. If no ally can still act, the enemies
				// get their round and the overview menu is shown; otherwise the player picks the
				// next ally in phase 0.
				this.enemyTurn = true;
				for (int i = 0; i < this.allyCount; ++i)
				{
					Actor actor;
					if ((actor = (Actor) this.combatants.elementAt(i)).canAct
							&& !actor.dead)
					{
						this.enemyTurn = false;
						break;
					}
				}
				if (this.enemyTurn)
				{
					for (int idx = this.allyCount; idx < this.enemyCount
							+ this.allyCount; ++idx)
					{
						Actor actor;
						if (!(actor = (Actor) this.combatants.elementAt(idx)).dead)
						{
							actor.canAct = true;
						}
					}
					for (int i = 0; i < this.allyCount; ++i)
					{
						if (((Actor) this.combatants.elementAt(i)).canAct)
						{
							this.activeIndex = i;
							break;
						}
					}
					this.targetIndex = 0;
					this.phase = 0;
					this.mainMenuAnim.setAnim(5);
					for (int i = 0; i < this.allyCount; ++i)
					{
						this.unitAnims[i].setAnim(1);
					}
				}
				else
				{
					this.phase = 0;
					this.mainMenuAnim.setAnim(0);
				}
				this.alertText = "逃跑失败！";
				this.messages
						.addElement(new String[] { "info", this.alertText });
			}
			break;
		}
		// Victory. Every enemy is forced dead on each tick. Rewards are paid once, after any flash
		// has ended, all floating numbers are gone, no extra session lock is held, and every ally
		// is idle or dead.
		case 7: // Victory rewards
			for (int idx = this.allyCount; idx < this.allyCount + this.enemyCount; ++idx)
			{
				Actor actor;
				(actor = (Actor) this.combatants.elementAt(idx)).dead = true;
				actor.setState(4);
			}
			// rewardsPending keeps this block from running twice while the final messages are
			// still queued.
			if (this.flashIndex == -1 && this.rewardsPending
					&& this.effects.size() == 0
					&& super.display.session.activeLocks <= 1)
			{
				for (int i = 0; i < this.allyCount; ++i)
				{
					Actor actor;
					if ((actor = (Actor) this.combatants.elementAt(i)).state != 0
							&& actor.state != 4)
					{
						return;
					}
				}
				this.rewardsPending = false;
				int expTotal = 0;
				int goldTotal = 0;
				int expGained = 0;
				int goldGained = 0;
				int[] dropIds = new int[20];
				int dropCount = 0;
				// Experience is stat 1 and money stat 11 of each enemy, summed over the group.
				// drops holds (item id, percent) pairs, each rolled separately: an entry {7, 30}
				// adds item 7 when Draw.random(100) returns less than 30. At most 20 drops fit in
				// dropIds.
				for (int idx = this.allyCount; idx < this.allyCount
						+ this.enemyCount; ++idx)
				{
					Actor actor = (Actor) this.combatants.elementAt(idx);
					expTotal += actor.getStat(1, 0);
					goldTotal += actor.getStat(11, 0);
					if (actor.drops != null)
					{
						for (int di = 0; di < actor.drops.length / 2; ++di)
						{
							if (Draw.random(100) < actor.drops[(di << 1) + 1])
							{
								dropIds[dropCount] = actor.drops[di << 1];
								dropCount++;
							}
						}
					}
				}
				// When a session flag is set, the experience or money total is multiplied by the
				// matching slotLevels entry.
				if (super.display.session.skipFlag1)
				{
					expTotal *= super.display.session.slotLevels[1];
				}
				if (super.display.session.skipFlag0)
				{
					goldTotal *= super.display.session.slotLevels[0];
				}
				// Each ally's first equipment slot can add a bonus. bonusType 1..5 adds a
				// percentage of the experience from ItemDef.expBonusPercents, and 6..10 a
				// percentage of the money from moneyBonusPercents. Bonuses from several allies add
				// up: with 200 experience and a 10 percent entry, two such allies add 40.
				for (int di = 0; di < this.allyCount; ++di)
				{
					Actor actor;
					if ((actor = (Actor) this.combatants.elementAt(di)).equipment[0] != -1)
					{
						short itemHeader;
						if ((itemHeader = DataTables
								.getItemDef(actor.equipment[0]).bonusType) > 0
								&& itemHeader < 6)
						{
							expGained += expTotal * ItemDef.expBonusPercents[itemHeader - 1] / 100;
						}
						else if (5 < itemHeader && itemHeader < 11)
						{
							goldGained += goldTotal * ItemDef.moneyBonusPercents[itemHeader - 6] / 100;
						}
					}
				}
				int totalExp = expTotal + expGained;
				int totalGold = goldTotal + goldGained;
				// Living allies below both the session's current level limit and Draw.levelCap
				// receive the experience. At the session limit they get a message instead. The
				// setStat call with false has the same form used elsewhere with a negative amount
				// to deal damage.
				for (int ci = 0; ci < this.allyCount; ++ci)
				{
					Actor actor;
					if (!(actor = (Actor) this.combatants.elementAt(ci)).dead)
					{
						int gotLevel = 0;
						boolean blocked = false;
						if (actor.getStat(0, 0) < super.display.session.levelLimits[super.display.session.levelIndex])
						{
							if (actor.getStat(0, 0) < Draw.levelCap)
							{
								actor.setStat(1, 0, totalExp, false);
							}
							else
							{
								blocked = true;
							}
						}
						else
						{
							blocked = true;
							this.messages.addElement(new String[] {
									"info",
									new StringBuffer().append(actor.name)
											.append("\\n到达等级上限，请开启！")
											.toString(), "30", "1" });
						}
						// The ally levels up while its experience reaches ExpTable.expRequired for
						// its current level, and tryLevelUp is passed the surplus. If tryLevelUp
						// refuses and a higher limit tier exists, the limit message is queued and
						// the check repeats. Otherwise HP and MP are refilled to their maxima and
						// the level-up is reported.
						while (true)
						{
							int level = actor.getStat(0, 0);
							int need = ExpTable.expRequired[level];
							if (actor.getStat(1, 0) < need)
							{
								break;
							}
							if (!super.display.session.tryLevelUp(
									actor, actor.getStat(1, 0) - need)
									&& super.display.session.levelLimits.length - 1 > super.display.session.levelIndex)
							{
								this.messages
										.addElement(new String[] {
												"info",
												new StringBuffer()
														.append(actor.name)
														.append("\\n到达等级上限，请开启！")
														.toString(), "30", "1" });
								blocked = true;
								continue;
							}
							actor.setStat(3, 0, actor.getStat(2, 3), true);
							actor.setStat(5, 0, actor.getStat(4, 3), true);
							gotLevel = 1;
						}
						// The experience line is shown unless the ally was blocked without gaining
						// any level.
						if (!blocked || gotLevel != 0)
						{
							this.messages
									.addElement(new String[] {
											"info",
											new StringBuffer()
													.append(actor.name)
													.append("\\n获得经验：")
													.append(totalExp)
													.toString(), "30", "1" });
						}
						if (gotLevel != 0)
						{
							this.messages
									.addElement(new String[] {
											"info",
											new StringBuffer()
													.append(actor.name)
													.append("\\n等级提升到:")
													.append(actor.getStat(0, 0))
													.toString(), "30", "1" });
						}
					}
				}
				this.messages.addElement(new String[] { "info",
						new StringBuffer().append("获得金钱：").append(totalGold).toString(),
						"30", "1" });
				super.display.session.money += totalGold;
				// Unused dropIds slots stay 0, so only nonzero ids are awarded, one item each.
				for (int ci = 0; ci < dropIds.length; ++ci)
				{
					if (dropIds[ci] != 0)
					{
						this.messages
								.addElement(new String[] {
										"info",
										new StringBuffer()
												.append("获得物品：")
												.append(DataTables.getItemInfo(dropIds[ci]).title)
												.toString(), "30", "1" });
						DataTables.addItem(dropIds[ci], 1);
					}
				}
				// Result code 1 marks a win before ExitFight is queued.
				super.display.session.resultCode = 1;
				this.messages.addElement(new String[] { "ExitFight" });
			}
			break;
		// Answer to the code-20 request after a defeat. Success revives the party through
		// setPartyHpMp(-1, -1), makes every ally idle and able to act, returns to phase 0 and adds
		// 10000 money. Failure stops the audio and restarts the game.
		case 8: // SMS revive result after a defeat
			if (this.pendingServerRequest && this.smsEnabled
					&& super.display.session.activeLocks <= 1
					&& !super.display.session.waitingInput)
			{
				this.pendingServerRequest = false;
				if (super.display.session.resultCode == 1)
				{
					super.display.session.setPartyHpMp(-1, -1);
					for (int i = 0; i < this.allyCount; ++i)
					{
						Actor actor;
						(actor = (Actor) this.combatants.elementAt(i)).setState(0);
						actor.canAct = true;
						actor.dead = false;
						this.unitAnims[i].setAnim(0);
					}
					this.mainMenuAnim.setAnim(0);
					this.activeIndex = 0;
					this.phase = 0;
					this.messages
							.addElement(new String[] { "info", "短信发送成功！", "30",
									"1" });
					this.messages
							.addElement(new String[] { "info", "得到10000两！",
									"30", "1" });
					super.display.session.money += 10000;
				}
				else
				{
					this.messages
							.addElement(new String[] { "info",
									"短信发送失败\\n游戏即将退出", "30", "1" });
					super.display.audio.stopAll();
					super.display.restartGame();
				}
			}
			break;
		// Success queues ChangeGS 7, which processMessages turns into phase 7 on a later tick, so
		// the battle is won. It also adds 10000 money and plays flash row 2. Failure returns to
		// the command menu in phase 1.
		case 9: // SMS result for the command menu request
			if (super.display.session.activeLocks <= 1
					&& this.pendingServerRequest
					&& !super.display.session.waitingInput)
			{
				this.pendingServerRequest = false;
				if (super.display.session.resultCode == 1)
				{
					this.messages
							.addElement(new String[] { "ChangeGS", "7" });
					super.display.session.money += 10000;
					this.flashIndex = 2;
					this.mainMenuAnim.setAnim(0);
				}
				else
				{
					this.phase = 1;
				}
			}
			break;
		}
		// Per-combatant animation, run after the phase logic on every tick.
		for (int i = 0; i < this.combatants.size(); ++i)
		{
			Actor actor;
			switch ((actor = (Actor) this.combatants.elementAt(i)).state)
			{
			case 0: // Idle
				actor.sprite.update();
				break;
			case 1: // Attack animation
				// On an attack event frame, damage comes from the target's calcDamage. An enemy
				// attacker's targetIndex is an ally index and an ally attacker's is
				// enemy-relative. A target at or below 0 HP dies, otherwise it is hurt, and the
				// damage number floats up from the target's slot.
				if (actor.sprite.frameEvent((byte) actor.sprite.currentFrame()) != 0
						&& this.lastFrame != actor.sprite.currentFrame())
				{
					this.lastFrame = actor.sprite.currentFrame();
					Actor other;
					if (actor.isEnemy)
					{
						other = (Actor) this.combatants.elementAt(this.targetIndex);
					}
					else
					{
						other = (Actor) this.combatants.elementAt(this.allyCount
								+ this.targetIndex);
					}
					int damage = other.calcDamage(actor);
					if (other.getStat(3, 0) <= 0)
					{
						other.dead = true;
						other.setState(4);
					}
					else
					{
						other.setState(3);
					}
					short sx;
					short sy;
					if (other.isEnemy)
					{
						sx = this.enemyPositions[this.enemyCount - 1][this.targetIndex << 1];
						sy = this.enemyPositions[this.enemyCount - 1][(this.targetIndex << 1) + 1];
					}
					else
					{
						sx = this.allyPositions[this.allyCount - 1][this.targetIndex << 1];
						sy = this.allyPositions[this.allyCount - 1][(this.targetIndex << 1) + 1];
					}
					this.effects
							.addElement(new Particle(damage, sx, sy, (byte) 0, (byte) 0));
				}
				actor.sprite.update();
				break;
			case 2: // Skill animation
				// On each new event frame of the effect, the frame value minus 1 selects a flash
				// row: 0 gives -1 (no flash) and 3 gives row 2. Each target's calcSkillDamage
				// gives the amount. Types 20 and 22 hit targetIndex on the caster's own side, 21,
				// 23 and 26 every living member of that side, 24 one opponent, and 25 and 27 every
				// living opponent.
				if (this.skillInUse && this.actionStarted
						&& this.effectAnim != null
						&& this.effectAnim.frameEvent((byte) this.effectAnim.currentFrame()) != 0
						&& this.lastFrame != this.effectAnim.currentFrame())
				{
					this.flashIndex = (byte) (this.effectAnim
							.frameValue((byte) this.effectAnim.currentFrame()) - 1);
					this.lastFrame = this.effectAnim.currentFrame();
					if (actor.isEnemy)
					{
						ItemInfo item;
						switch ((item = DataTables
								.getItemInfo(this.selectedAction)).itemType)
						{
						case 20:
						case 22:
						{
							Actor other;
							int damage = (other = (Actor) this.combatants
									.elementAt(this.targetIndex)).calcSkillDamage(
									actor, item);
							this.effects
									.addElement(new Particle(damage, other.posX, other.posY, (byte) 0, (byte) 8));
							break;
						}
						case 21:
						case 23:
						case 26:
							for (int e = this.allyCount; e < this.enemyCount
									+ this.allyCount; ++e)
							{
								Actor other;
								if (!(other = (Actor) this.combatants.elementAt(e)).dead)
								{
									int damage = other.calcSkillDamage(actor,
											item);
									this.effects
											.addElement(new Particle(damage, other.posX, other.posY, (byte) 0, (byte) 8));
								}
							}
							break;
						case 24:
						{
							Actor other;
							int damage = (other = (Actor) this.combatants
									.elementAt(this.targetIndex)).calcSkillDamage(
									actor, item);
							this.effects
									.addElement(new Particle(damage, other.posX, other.posY, (byte) 0, (byte) 8));
							break;
						}
						case 25:
						case 27:
							for (int ally = 0; ally < this.allyCount; ++ally)
							{
								Actor other;
								if (!(other = (Actor) this.combatants
										.elementAt(ally)).dead)
								{
									int damage = other.calcSkillDamage(actor,
											item);
									this.effects
											.addElement(new Particle(damage, other.posX, other.posY, (byte) 0, (byte) 8));
								}
							}
							break;
						}
					}
					else
					{
						ItemInfo item;
						switch ((item = (ItemInfo) this.actionList
								.elementAt(this.selectedAction)).itemType)
						{
						case 20:
						case 22:
						{
							Actor other;
							int damage = (other = (Actor) this.combatants
									.elementAt(this.targetIndex)).calcSkillDamage(
									actor, item);
							this.effects
									.addElement(new Particle(damage, other.posX, other.posY, (byte) 0, (byte) 8));
							break;
						}
						case 21:
						case 23:
						case 26:
							for (int ally = 0; ally < this.allyCount; ++ally)
							{
								Actor other;
								if (!(other = (Actor) this.combatants
										.elementAt(ally)).dead)
								{
									int damage = other.calcSkillDamage(actor,
											item);
									this.effects
											.addElement(new Particle(damage, other.posX, other.posY, (byte) 0, (byte) 8));
								}
							}
							break;
						case 24:
						{
							Actor other;
							int damage = (other = (Actor) this.combatants
									.elementAt(this.allyCount + this.targetIndex)).calcSkillDamage(
									actor, item);
							this.effects
									.addElement(new Particle(damage, other.posX, other.posY, (byte) 0, (byte) 8));
							break;
						}
						case 25:
						case 27:
							for (int enemy = 0; enemy < this.enemyCount; ++enemy)
							{
								Actor other;
								if (!(other = (Actor) this.combatants
										.elementAt(this.allyCount + enemy)).dead)
								{
									int damage = other.calcSkillDamage(actor,
											item);
									this.effects
											.addElement(new Particle(damage, other.posX, other.posY, (byte) 0, (byte) 8));
								}
							}
							break;
						}
					}
				}
				// The effect animation is advanced here for the actor in state 2; paint's
				// hitTarget decides when it ends.
				if (this.effectAnim != null)
				{
					this.effectAnim.update();
				}
				actor.sprite.update();
				break;
			case 3: // Hurt
				actor.sprite.update();
				break;
			case 4: // Dead
				actor.sprite.update();
				break;
			}
		}
		// The hint text follows the menu and phase. Combinations not listed here keep the previous
		// text.
		if (this.mainMenuAnim.getAnim() == 0 && this.phase == 0)
		{
			this.hintText = "请选择行动主角";
		}
		else if (this.mainMenuAnim.getAnim() == 1 && this.phase == 1)
		{
			this.hintText = "请选择行动命令";
		}
		else if (this.mainMenuAnim.getAnim() == 0 && this.phase == 2)
		{
			this.hintText = "请选择攻击对象";
		}
		else if (this.mainMenuAnim.getAnim() == 2 && this.phase == 3
				&& this.selectedAction == -1 && !this.skillInUse)
		{
			this.hintText = "请选择使用技能";
		}
		else if (this.mainMenuAnim.getAnim() == 5 && this.phase == 3
				&& this.selectedAction != -1 && !this.skillInUse)
		{
			this.hintText = "请选择使用对象";
		}
		else if (this.mainMenuAnim.getAnim() == 5 && this.phase == 3
				&& this.selectedAction != -1 && this.skillInUse)
		{
			this.hintText = "技能施展中";
		}
		else if (this.mainMenuAnim.getAnim() == 3 && this.phase == 4
				&& this.selectedItem == -1 && !this.itemInUse)
		{
			this.hintText = "请选择使用物品";
		}
		else if (this.mainMenuAnim.getAnim() == 5 && this.phase == 4
				&& this.selectedItem != -1 && !this.itemInUse)
		{
			this.hintText = "请选择使用对象";
		}
		else if (this.mainMenuAnim.getAnim() == 5 && this.phase == 4
				&& this.selectedItem != -1 && this.itemInUse)
		{
			this.hintText = "物品使用中";
		}
		else if (this.mainMenuAnim.getAnim() == 4 && this.phase == 5)
		{
			this.hintText = "购买商品";
		}
		else if (this.mainMenuAnim.getAnim() == 5 && this.enemyTurn)
		{
			this.hintText = "敌人行动中";
		}
	}

	/**
	 * Handles the player's menus. A key is turned into an action value with gameAction. In every
	 * menu, actions 1 and 6 step back and forward through a list, -6 and 8 confirm, and -7 goes
	 * back.
	 */
	public final void keyPressed(int key)
	{
		// All input is ignored while an action animates, during the enemy turn, while another
		// session lock is held, or while a shop request is outstanding.
		if (!this.actionStarted && !this.enemyTurn
				&& super.display.session.activeLocks <= 1
				&& !this.purchasePending)
		{
			int action = this.gameAction(key);
			switch (this.phase)
			{
			// Picks the ally to command; the choice wraps at both ends. An ally that is dead or
			// has already acted is refused with a message.
			case 0: // Choose the acting ally
				switch (action)
				{
				case -6:
				case 8:
				{
					Actor actor;
					if ((actor = (Actor) this.combatants
							.elementAt(this.activeIndex)).canAct
							&& !actor.dead)
					{
						this.phase = 1;
						this.subMenuIndex = 0;
						this.mainMenuAnim.setAnim(1);
					}
					else
					{
						this.alertText = "无法行动！";
						this.messages
								.addElement(new String[] { "info",
										this.alertText });
					}
					return;
				}
				case 1:
					if (--this.activeIndex < 0)
					{
						this.activeIndex = this.allyCount - 1;
						return;
					}
					break;
				case 6:
					if (++this.activeIndex > this.allyCount - 1)
					{
						this.activeIndex = 0;
						return;
					}
					break;
				}
				return;
			case 1: // Command menu
				// Moves the command highlight. Each branch lists where actions 1, 2, 5 and 6 lead
				// from the current command; for example, from 0 action 1 goes to 3 and action 6 to
				// 2. Actions that are not listed leave it in place.
				if (this.subMenuIndex == 0)
				{
					switch (action)
					{
					case 1:
						this.subMenuIndex = 3;
						break;
					case 2:
						this.subMenuIndex = 1;
						break;
					case 5:
						this.subMenuIndex = 4;
						break;
					case 6:
						this.subMenuIndex = 2;
						break;
					}
				}
				else if (this.subMenuIndex == 1)
				{
					switch (action)
					{
					case 1:
						this.subMenuIndex = 3;
						break;
					case 5:
						this.subMenuIndex = 0;
						break;
					case 6:
						this.subMenuIndex = 2;
						break;
					}
				}
				else if (this.subMenuIndex == 2)
				{
					switch (action)
					{
					case 1:
						this.subMenuIndex = 0;
						break;
					case 2:
						this.subMenuIndex = 1;
						break;
					case 5:
						this.subMenuIndex = 4;
						break;
					}
				}
				else if (this.subMenuIndex == 3)
				{
					switch (action)
					{
					case 1:
						this.subMenuIndex = 5;
						break;
					case 2:
						this.subMenuIndex = 1;
						break;
					case 5:
						this.subMenuIndex = 4;
						break;
					case 6:
						this.subMenuIndex = 0;
						break;
					}
				}
				else if (this.subMenuIndex == 4)
				{
					switch (action)
					{
					case 1:
						this.subMenuIndex = 3;
						break;
					case 2:
						this.subMenuIndex = 0;
						break;
					case 6:
						this.subMenuIndex = 2;
						break;
					}
				}
				else if (this.subMenuIndex == 5)
				{
					switch (action)
					{
					case 2:
						this.subMenuIndex = 1;
						break;
					case 5:
						this.subMenuIndex = 4;
						break;
					case 6:
						this.subMenuIndex = 3;
						break;
					}
				}
				// Confirming uses the highlight already updated above: 0 attacks, 1 opens skills,
				// 2 items, 3 the shop, 4 tries to flee if the battle allows it, and 5 sends
				// request 22 when requests are enabled.
				switch (action)
				{
				case -7:
					this.phase = 0;
					this.mainMenuAnim.setAnim(0);
					break;
				case -6:
				case 8:
					if (this.subMenuIndex == 0)
					{
						// The first living enemy is preselected; targetIndex is enemy-relative in
						// phase 2.
						for (int idx = this.allyCount; idx < this.enemyCount
								+ this.allyCount; ++idx)
						{
							if (!((Actor) this.combatants.elementAt(idx)).dead)
							{
								this.targetIndex = idx - this.allyCount;
								break;
							}
						}
						this.phase = 2;
						this.mainMenuAnim.setAnim(0);
					}
					else if (this.subMenuIndex == 1)
					{
						this.phase = 3;
						this.selectedAction = -1;
						this.mainMenuAnim.setAnim(2);
						DataTables
								.fillSkillList(
										((Actor) this.combatants.elementAt(this.activeIndex)).skillIds,
										this.actionList, 0);
						this.listTop = 0;
						this.cursorRow = 0;
					}
					else if (this.subMenuIndex == 2)
					{
						this.phase = 4;
						this.mainMenuAnim.setAnim(3);
						DataTables.fillList(new short[] { 0, 1, 2, 3, 4, 5,
								6, 7 }, this.actionList, 0);
						this.listTop = 0;
						this.cursorRow = 0;
						this.selectedItem = -1;
					}
					else if (this.subMenuIndex == 3)
					{
						this.phase = 5;
						this.mainMenuAnim.setAnim(4);
						this.actionList.removeAllElements();
						// Entry 0 of fightShopArgs is not a shop item. It is the money that a
						// successful shop request grants in update phase 5.
						for (int idx = 1; idx < super.display.level.fightShopArgs.length; ++idx)
						{
							this.actionList
									.addElement(DataTables
											.getItemInfo(super.display.level.fightShopArgs[idx]));
						}
						this.listTop = 0;
						this.cursorRow = 0;
						this.selectedItem = -1;
						this.quantityShowing = false;
					}
					else if (this.subMenuIndex == 4)
					{
						// A battle started without the escape flag refuses to flee and stays in
						// the command menu.
						if (!this.canEscape)
						{
							this.alertText = "无法逃跑！";
							this.messages.addElement(new String[] { "info",
									this.alertText });
							return;
						}
						this.phase = 6;
					}
					else if (this.subMenuIndex == 5 && this.smsEnabled)
					{
						this.phase = 9;
						this.pendingServerRequest = true;
						this.pendingRequest = 22;
						return;
					}
					return;
				}
				break;
			case 2: // Attack target selection
				// Target choice wraps over every enemy slot, dead ones included, and confirming a
				// dead one is refused. The attacker runs to 24 pixels right of the target's slot,
				// and actionStarted then blocks input until paint ends the attack.
				switch (action)
				{
				case -7:
					this.phase = 1;
					this.mainMenuAnim.setAnim(1);
					return;
				case -6:
				case 8:
				{
					if (((Actor) this.combatants.elementAt(this.targetIndex
							+ this.allyCount)).dead)
					{
						this.alertText = "无效目标！";
						this.messages.addElement(new String[] { "info",
								this.alertText });
						return;
					}
					Actor actor;
					// Only an idle attacker can start; otherwise the confirm is ignored.
					if ((actor = (Actor) this.combatants.elementAt(this.activeIndex)).state == 0)
					{
						actor.setPosition(
								this.enemyPositions[this.enemyCount - 1][this.targetIndex << 1] + 24,
								this.enemyPositions[this.enemyCount - 1][(this.targetIndex << 1) + 1]);
						actor.setState(1);
						actor.canAct = false;
						this.lastFrame = -1;
						this.actionStarted = true;
					}
					break;
				}
				case 1:
					if (--this.targetIndex < 0)
					{
						this.targetIndex = this.enemyCount - 1;
						return;
					}
					break;
				case 6:
					if (++this.targetIndex > this.enemyCount - 1)
					{
						this.targetIndex = 0;
						return;
					}
					break;
				}
				return;
			case 3: // Skill menu
				// Skill list. With an empty list only back works. Confirming requires the skill's
				// frameIds[2] to be no more than the caster's stat 5 (MP). The choice is stored as
				// an actionList index, and the party overview opens for targeting.
				if (this.selectedAction == -1 && !this.skillInUse)
				{
					if (this.actionList.size() == 0)
					{
						switch (action)
						{
						case -7:
							this.mainMenuAnim.setAnim(1);
							this.phase = 1;
							break;
						}
						return;
					}
					switch (action)
					{
					case -7:
						this.mainMenuAnim.setAnim(1);
						this.phase = 1;
						return;
					case -6:
					case 8:
					{
						ItemInfo item = (ItemInfo) this.actionList
								.elementAt(this.cursorRow + this.listTop);
						Actor actor = (Actor) this.combatants
								.elementAt(this.activeIndex);
						if (item.frameIds[2] > actor.getStat(5, 0))
						{
							this.alertText = "法力值不足！";
							this.messages.addElement(new String[] { "info",
									this.alertText });
							return;
						}
						this.selectedAction = this.cursorRow + this.listTop;
						this.mainMenuAnim.setAnim(5);
						for (int idx = 0; idx < this.allyCount; ++idx)
						{
							this.unitAnims[idx].setAnim(1);
						}
						ItemInfo item2;
						// Preselects a target. Types 20 and 22 start on the first ally that can
						// still act, and type 24 on the first living enemy (enemy-relative). Other
						// types act on a whole side and need no target.
						if ((item2 = (ItemInfo) this.actionList
								.elementAt(this.selectedAction)).itemType != 20
								&& item2.itemType != 22)
						{
							if (item2.itemType == 24)
							{
								for (int idx2 = this.allyCount; idx2 < this.enemyCount
										+ this.allyCount; ++idx2)
								{
									if (!((Actor) this.combatants
											.elementAt(idx2)).dead)
									{
										this.targetIndex = idx2
												- this.allyCount;
										return;
									}
								}
							}
							break;
						}
						for (int idx = 0; idx < this.allyCount; ++idx)
						{
							Actor other;
							if ((other = (Actor) this.combatants
									.elementAt(idx)).canAct
									&& !other.dead)
							{
								this.targetIndex = idx;
								return;
							}
						}
						return;
					}
					// Up on the top visible row scrolls the list when earlier entries exist;
					// otherwise the cursor moves up and stops at 0. Either way the description
					// scroll restarts.
					case 1:
						if (this.cursorRow == 0 && this.listTop > 0)
						{
							this.listTop--;
						}
						else
						{
							this.cursorRow = --this.cursorRow < 0 ? 0
									: this.cursorRow;
						}
						this.scrollTimer = 60;
						return;
					case 6:
					{
						// idx is the last visible row, the rectangle height / 20 - 1. On the last
						// visible row, with entries below, the list scrolls; otherwise the cursor
						// moves down, capped at the last row or the last entry. With a 4-row
						// window and 6 skills, pressing down from row 3 moves listTop from 0 to 1
						// and then to 2, leaving the cursor on entry 5.
						int idx = this.mainMenuAnim.rectHeight(
								this.mainMenuAnim.currentFrame(), 0) / 20 - 1;
						if (this.cursorRow == idx
								&& this.listTop + this.cursorRow < this.actionList
										.size() - 1)
						{
							this.listTop++;
						}
						else if (this.actionList.size() > idx)
						{
							this.cursorRow = ++this.cursorRow > idx ? idx
									: this.cursorRow;
						}
						else
						{
							this.cursorRow = ++this.cursorRow > this.actionList
									.size() - 1 ? this.actionList.size() - 1
									: this.cursorRow;
						}
						this.scrollTimer = 60;
						return;
					}
					}
					return;
				}
				else
				{
					if (this.selectedAction == -1 || this.skillInUse)
					{
						return;
					}
					// A skill is chosen and waits for its target. Type 24 cycles enemy slots and
					// refuses a dead enemy; 20 and 22 cycle ally slots; other types skip
					// targeting. Confirming spends frameIds[2] of stat 5, puts the caster into
					// state 2 and loads the effect from /effect/<frameIds[1]>/; from then on paint
					// and update play it out.
					ItemInfo item;
					if ((item = (ItemInfo) this.actionList
							.elementAt(this.selectedAction)).itemType != 20
							&& item.itemType != 22)
					{
						if (item.itemType == 24)
						{
							switch (action)
							{
							case 1:
								if (--this.targetIndex < 0)
								{
									this.targetIndex = this.enemyCount - 1;
								}
								break;
							case 6:
								if (++this.targetIndex > this.enemyCount - 1)
								{
									this.targetIndex = 0;
								}
								break;
							}
							switch (action)
							{
							case -7:
								// Back returns to the skill list, clears the choice and switches
								// the portraits back to animation 0.
								this.selectedAction = -1;
								this.mainMenuAnim.setAnim(2);
								for (int idx = 0; idx < this.allyCount; ++idx)
								{
									this.unitAnims[idx].setAnim(0);
								}
								return;
							case -6:
							case 8:
							{
								if (((Actor) this.combatants.elementAt(this.targetIndex
										+ this.allyCount)).dead)
								{
									this.alertText = "无效目标！";
									this.messages.addElement(new String[] {
											"info", this.alertText });
									return;
								}
								Actor actor;
								(actor = (Actor) this.combatants.elementAt(this.activeIndex)).setStat(
										5,
										0,
										-item.frameIds[2],
										false);
								actor.setState(2);
								actor.canAct = false;
								this.lastFrame = -1;
								this.actionStarted = true;
								this.effectAnim = new Animation(
										new StringBuffer()
												.append("/effect/")
												.append(item.frameIds[1])
												.append("/")
												.append(item.frameIds[1])
												.append(".sp2").toString(),
										new StringBuffer().append("/effect/")
												.append(item.frameIds[1])
												.append("/")
												.append(item.frameIds[1])
												.toString(), true);
								this.skillInUse = true;
								break;
							}
							}
							return;
						}
						switch (action)
						{
						case -7:
							this.selectedAction = -1;
							this.mainMenuAnim.setAnim(2);
							for (int idx = 0; idx < this.allyCount; ++idx)
							{
								this.unitAnims[idx].setAnim(0);
							}
							return;
						case -6:
						case 8:
						{
							Actor actor;
							(actor = (Actor) this.combatants.elementAt(this.activeIndex))
									.setStat(5, 0, -item.frameIds[2], false);
							actor.setState(2);
							actor.canAct = false;
							this.lastFrame = -1;
							this.actionStarted = true;
							this.effectAnim = new Animation(new StringBuffer()
									.append("/effect/").append(item.frameIds[1]).append("/")
									.append(item.frameIds[1]).append(".sp2")
									.toString(), new StringBuffer()
									.append("/effect/").append(item.frameIds[1]).append("/")
									.append(item.frameIds[1]).toString(), true);
							this.skillInUse = true;
							break;
						}
						}
						return;
					}
					switch (action)
					{
					case 1:
						if (--this.targetIndex < 0)
						{
							this.targetIndex = this.allyCount - 1;
						}
						break;
					case 6:
						if (++this.targetIndex > this.allyCount - 1)
						{
							this.targetIndex = 0;
						}
						break;
					}
					switch (action)
					{
					case -7:
						this.selectedAction = -1;
						this.mainMenuAnim.setAnim(2);
						for (int idx = 0; idx < this.allyCount; ++idx)
						{
							this.unitAnims[idx].setAnim(0);
						}
						return;
					case -6:
					case 8:
					{
						Actor actor;
						(actor = (Actor) this.combatants.elementAt(this.activeIndex)).setStat(5, 0,
								-item.frameIds[2], false);
						actor.setState(2);
						actor.canAct = false;
						this.lastFrame = -1;
						this.actionStarted = true;
						this.effectAnim = new Animation(
								new StringBuffer().append("/effect/")
										.append(item.frameIds[1]).append("/")
										.append(item.frameIds[1])
										.append(".sp2").toString(),
								new StringBuffer().append("/effect/")
										.append(item.frameIds[1]).append("/")
										.append(item.frameIds[1]).toString(),
								true);
						this.skillInUse = true;
						break;
					}
					}
					return;
				}
			case 4: // Item menu
				// Item list. Confirming stores listTop + cursorRow as selectedItem and, for types
				// 0 and 2, preselects the first ally that can still act; the menu then switches to
				// targeting.
				if (this.selectedItem == -1 && !this.itemInUse)
				{
					if (this.actionList.size() == 0)
					{
						switch (action)
						{
						case -7:
							this.mainMenuAnim.setAnim(1);
							this.phase = 1;
							break;
						}
						return;
					}
					switch (action)
					{
					case -7:
						this.mainMenuAnim.setAnim(1);
						this.phase = 1;
						return;
					case -6:
					case 8:
					{
						this.selectedItem = this.listTop + this.cursorRow;
						ItemInfo item;
						if ((item = (ItemInfo) this.actionList
								.elementAt(this.selectedItem)).itemType == 0
								|| item.itemType == 2)
						{
							for (int idx = 0; idx < this.allyCount; ++idx)
							{
								Actor actor;
								if ((actor = (Actor) this.combatants
										.elementAt(idx)).canAct
										&& !actor.dead)
								{
									this.targetIndex = idx;
									break;
								}
							}
						}
						this.mainMenuAnim.setAnim(5);
						for (int idx = 0; idx < this.allyCount; ++idx)
						{
							this.unitAnims[idx].setAnim(1);
						}
						break;
					}
					case 1:
						if (this.cursorRow == 0 && this.listTop > 0)
						{
							this.listTop--;
						}
						else
						{
							this.cursorRow = --this.cursorRow < 0 ? 0
									: this.cursorRow;
						}
						this.scrollTimer = 60;
						return;
					case 6:
					{
						int idx = this.mainMenuAnim.rectHeight(
								this.mainMenuAnim.currentFrame(), 0) / 20 - 1;
						if (this.actionList.size() > idx)
						{
							if (this.cursorRow == idx
									&& this.listTop + this.cursorRow < this.actionList
											.size() - 1)
							{
								this.listTop++;
							}
							else
							{
								this.cursorRow = ++this.cursorRow > idx ? idx
										: this.cursorRow;
							}
						}
						else
						{
							this.cursorRow = ++this.cursorRow > this.actionList
									.size() - 1 ? this.actionList.size() - 1
									: this.cursorRow;
						}
						this.scrollTimer = 60;
						return;
					}
					}
					return;
				}
				else
				{
					if (this.selectedItem == -1 || this.itemInUse)
					{
						return;
					}
					// Types 0 and 2 cycle ally slots and type 4 cycles enemy slots; other types
					// need no target.
					ItemInfo item;
					if ((item = (ItemInfo) this.actionList
							.elementAt(this.selectedItem)).itemType == 2
							|| item.itemType == 0)
					{
						switch (action)
						{
						case 1:
							if (--this.targetIndex < 0)
							{
								this.targetIndex = this.allyCount - 1;
							}
							break;
						case 6:
							if (++this.targetIndex > this.allyCount - 1)
							{
								this.targetIndex = 0;
							}
							break;
						}
					}
					if (item.itemType == 4)
					{
						switch (action)
						{
						case 1:
							if (--this.targetIndex < 0)
							{
								this.targetIndex = this.enemyCount - 1;
							}
							break;
						case 6:
							if (++this.targetIndex > this.enemyCount - 1)
							{
								this.targetIndex = 0;
							}
							break;
						}
					}
					switch (action)
					{
					case -7:
						this.selectedItem = -1;
						this.mainMenuAnim.setAnim(3);
						for (int idx = 0; idx < this.allyCount; ++idx)
						{
							this.unitAnims[idx].setAnim(0);
						}
						this.listTop = 0;
						this.cursorRow = 0;
						break;
					case -6:
					case 8:
					{
						// For type 4 the target is the enemy at allyCount + targetIndex; otherwise
						// it is an ally. Only type 2 may be used on a dead target.
						Actor actor = (Actor) this.combatants
								.elementAt(item.itemType == 4 ? this.allyCount + this.targetIndex : this.targetIndex);
						Actor user = (Actor) this.combatants.elementAt(this.activeIndex);
						ItemInfo item2 = (ItemInfo) this.actionList
								.elementAt(this.selectedItem);
						if (actor.dead && item2.itemType != 2)
						{
							this.alertText = "无效目标！";
							this.messages.addElement(new String[] { "info",
									this.alertText });
							return;
						}
						// A type 0 item is refused when it would only restore what is already
						// full. That covers an HP-only item (frameIds[2] set, frameIds[3] zero) at
						// full HP, an MP-only item at full MP, and an item with both when both are
						// full.
						if (actor.getStat(3, 0) >= actor.getStat(2, 3)
								&& item2.frameIds[2] != 0
								&& item2.frameIds[3] == 0
								&& item2.itemType == 0)
						{
							this.alertText = "无法使用！";
							this.messages.addElement(new String[] { "info",
									this.alertText });
							return;
						}
						if (actor.getStat(5, 0) >= actor.getStat(4, 3)
								&& item2.frameIds[2] == 0
								&& item2.frameIds[3] != 0
								&& item2.itemType == 0)
						{
							this.alertText = "无法使用！";
							this.messages.addElement(new String[] { "info",
									this.alertText });
							return;
						}
						if (actor.getStat(5, 0) >= actor.getStat(4, 3)
								&& actor.getStat(3, 0) >= actor.getStat(2, 3)
								&& item2.frameIds[2] != 0
								&& item2.frameIds[3] != 0
								&& item2.itemType == 0)
						{
							this.alertText = "无法使用！";
							this.messages.addElement(new String[] { "info",
									this.alertText });
							return;
						}
						// The item is taken from the inventory here with addItem(itemId, -1). Its
						// effect lands later, on the animation's event frame in update.
						this.itemInUse = true;
						user.canAct = false;
						this.lastFrame = -1;
						this.actionStarted = true;
						this.effectAnim = new Animation(
								new StringBuffer().append("/effect/")
										.append(item2.frameIds[1]).append("/")
										.append(item2.frameIds[1])
										.append(".sp2").toString(),
								new StringBuffer().append("/effect/")
										.append(item2.frameIds[1]).append("/")
										.append(item2.frameIds[1]).toString(),
								true);
						DataTables.addItem(item2.itemId, -1);
						break;
					}
					}
					return;
				}
			case 5: // Shop
				// Shop list. Confirming row 0 sends request 21 directly; any other row opens the
				// quantity dialog at 1. Scrolling down follows the same rule as the skill list but
				// does not restart the description scroll.
				if (!this.quantityShowing)
				{
					switch (action)
					{
					case -7:
						this.mainMenuAnim.setAnim(1);
						this.phase = 1;
						return;
					case -6:
					case 8:
						this.selectedItem = this.listTop + this.cursorRow;
						// Row 0 takes no quantity; it stands for the request whose reward is
						// fightShopArgs[0].
						if (this.selectedItem == 0)
						{
							this.pendingRequest = 21;
							this.pendingServerRequest = true;
							this.purchasePending = true;
							return;
						}
						this.quantityShowing = true;
						this.quantityIndex = 0;
						break;
					case 1:
						if (this.cursorRow == 0 && this.listTop > 0)
						{
							this.listTop--;
							return;
						}
						this.cursorRow = --this.cursorRow < 0 ? 0
								: this.cursorRow;
						return;
					case 6:
					{
						int idx = this.mainMenuAnim.rectHeight(
								this.mainMenuAnim.currentFrame(), 0) / 20 - 1;
						if (this.cursorRow == idx
								&& this.listTop + this.cursorRow < this.actionList
										.size() - 1)
						{
							this.listTop++;
							return;
						}
						if (this.actionList.size() > idx)
						{
							this.cursorRow = ++this.cursorRow > idx ? idx
									: this.cursorRow;
							return;
						}
						this.cursorRow = ++this.cursorRow > this.actionList
								.size() - 1 ? this.actionList.size() - 1 : this.cursorRow;
						return;
					}
					}
					return;
				}
				// Quantity dialog. Back closes it, and actions 1 and 6 move between 1, 3 and 10,
				// stopping at the ends.
				switch (action)
				{
				case -7:
					this.quantityShowing = false;
					return;
				case -6:
				case 8:
				{
					ItemInfo item = (ItemInfo) this.actionList
							.elementAt(this.selectedItem);
					int[] costs = { item.price, item.price * 3,
							item.price * 10 };
					int[] costSteps = { 1, 3, 10 };
					// With too little money for the chosen quantity, request 21 is sent instead of
					// buying.
					if (super.display.session.money < costs[this.quantityIndex])
					{
						this.pendingRequest = 21;
						this.pendingServerRequest = true;
						this.purchasePending = true;
						return;
					}
					// checkItem(itemId, 99) returning true blocks the purchase with a
					// full-inventory message. Otherwise the cost is taken and 1, 3 or 10 items are
					// added: price 20 with quantityIndex 1 costs 60 for 3 items.
					if (DataTables.checkItem(item.itemId,
							99))
					{
						this.messages.addElement(new String[] { "info",
								"物品已满！", "30", "1" });
						return;
					}
					super.display.session.money -= costs[this.quantityIndex];
					DataTables.addItem(item.itemId,
							costSteps[this.quantityIndex]);
					this.quantityShowing = false;
					return;
				}
				case 1:
					this.quantityIndex = --this.quantityIndex < 0 ? 0
							: this.quantityIndex;
					return;
				case 6:
					this.quantityIndex = ++this.quantityIndex > 2 ? 2
							: this.quantityIndex;
					return;
				}
				return;
			}
		}
	}

	public final void keyReleased(int key)
	{
	}

	/**
	 * Touch input: a tap in the 48x20 strip at the bottom-left corner acts as the -6 confirm and
	 * one at the bottom-right corner as -7 back; other taps are ignored. The bounds are exclusive,
	 * so x = 0 or y = 300 does nothing.
	 */
	public final void pointerPressed(int x, int y)
	{
		if (x > 0 && x < 48 && 300 < y && y < 320)
		{
			this.keyPressed(-6);
			return;
		}
		if (192 < x && x < 240 && 300 < y && y < 320)
		{
			this.keyPressed(-7);
			return;
		}
	}

	public final void pointerReleased(int x, int y)
	{
	}

	/**
	 * Advances and draws the floating numbers. A particle stays hidden until its timer reaches its
	 * duration. From then on, each paint draws its value with the digit sprite for its kind (0 or
	 * 1), moves it by the next effectOffsets row, and removes it after the last row; i is
	 * decremented so the element that shifts into slot i is not skipped.
	 */
	private void drawEffects(Graphics graphics)
	{
		for (int i = 0; i < this.effects.size(); ++i)
		{
			Particle p = (Particle) this.effects.elementAt(i);
			++p.timer;
			if (p.timer >= p.duration)
			{
				if (p.kind == 0)
				{
					Draw.drawNumber(graphics, this.hpDigitsKey, p.x, p.y,
							p.value, true, true);
				}
				else if (p.kind == 1)
				{
					Draw.drawNumber(graphics, this.mpDigitsKey, p.x, p.y,
							p.value, true, true);
				}
				p.x += effectOffsets[p.frame][0];
				p.y += effectOffsets[p.frame][1];
				++p.frame;
				if (p.frame >= effectOffsets.length)
				{
					this.effects.removeElementAt(i);
					--i;
				}
			}
		}
	}

	// Processes one queued message
	private void processMessages()
	{
		// Nothing is taken from the queue while the session holds more than one lock, so messages
		// wait for open dialogs.
		int type = -1;
		if (super.display.session.activeLocks > 1)
		{
			return;
		}
		if (this.messages.size() > 0)
		{
			String[] msg = (String[]) this.messages.elementAt(0);
			this.messages.removeElementAt(0);
			// Commands are matched by the hashCode of their names. An unknown name leaves type at
			// -1, and the message is dropped.
			int[][] typeTable = { { "info".hashCode(), 0 },
					{ "ChangeGS".hashCode(), 1 },
					{ "ExitFight".hashCode(), 2 },
					{ "ptext".hashCode(), 3 } };
			for (int t = 0; t < typeTable.length; ++t)
			{
				if (msg[0].hashCode() == typeTable[t][0])
				{
					type = typeTable[t][1];
					break;
				}
			}
			switch (type)
			{
			// An info array of two elements is shown with say. With three elements, msg[2] is
			// resolved and passed as showMessage's last argument. With four, msg[3] equal to 1
			// selects -1 rather than -2 as the first argument. Longer arrays are dropped.
			case 0:
				if (msg.length <= 2)
				{
					super.display.session.say(-1,
							msg[1], null, true);
					return;
				}
				if (msg.length <= 3)
				{
					super.display.session.showMessage(-2,
							msg[1], null, true, Draw.resolve(msg[2]));
					return;
				}
				if (msg.length <= 4)
				{
					super.display.session.showMessage(
							Draw.resolve(msg[3]) == 1 ? -1 : -2, msg[1],
							null, true, Draw.resolve(msg[2]));
					return;
				}
				return;
			// Jumps the battle to the phase named by msg[1], through stateMap.
			case 1:
				this.phase = stateMap[Integer.parseInt(msg[1])];
				return;
			// Releases one session lock and switches the session to state 4.
			case 2:
				super.display.session.activeLocks--;
				super.display.session.setState(4);
				return;
			case 3:
				super.display.session.requestPause();
				return;
			}
		}
	}
}
