/*
 * Runs the tile map screen: readMapData fills the layer arrays and animated-tile cycles from a
 * stream, start loads the tileset and two 240x320 back buffers, and stop releases them unless the
 * session's next state is 2 or 3. Each update tick either advances a small prompt-and-send stage
 * sequence or otherwise steps tile animations, sprite logic and the camera. paint renders the base
 * layer into the current back buffer, reusing the previous buffer shifted by the scroll delta when
 * the camera moved little, then draws animated tiles, y-sorted sprites, the overlay layer and
 * screen effects on top. offsetX and offsetY, kept inside the map by scrollCamera, are the map's
 * screen position shared by all drawing.
 */
package unnamed;

import Engine.Midlet;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView extends BaseScreen implements Listener {
	public int id;
	/**
	 * Counts update ticks while animated tiles exist; each cycle divides it by its own tick length
	 * to pick a frame.
	 */
	private int animationTick;
	public String dataFile;
	public boolean letterboxShown;
	public boolean overlayRequested;
	public boolean cornerMarksRequested;
	public int cornerMarkTileCount;
	public Icon cornerTiles;
	
	/**
	 * Stage of the prompt sequence run by update: 1 asks, 2 waits for the answer, 3 sends, and any
	 * other value runs normal map logic; start resets it to 0.
	 */
	public int stage;
	public int mapHeight; // map height in tiles
	
	private Icon labelTiles;
	public int[] tileCheckMask;
	
	/**
	 * Layers hold one byte per tile in row-major order, index row * mapWidth + col; overlayLayer
	 * stays null unless the map data declares more than two layers.
	 */
	public byte[] baseLayer;
	public byte[] overlayLayer;
	public byte[] extraLayer;
	/**
	 * Entry k holds the current frame of animation cycle k - 1, so a layer byte -k draws that
	 * frame; entry 0 is never written, and the array is null when the map has no cycles.
	 */
	private byte[] animationID;
	/**
	 * Each queued item is one cycle's byte array: element 0 is ticks per frame, the rest are tile
	 * frames in order.
	 */
	ObjectQueue tileCycler;
	public Vector triggers;
	public short[] enemyIds;
	public Object[] enterScript;
	public short[] spritePositions;
	public Vector loadedIcons;
	public Vector sprites;
	public boolean darkMode;
	
	public int offsetX;
	public int offsetY;
	private Image toolbarImage;
	
	public int scoreValue;
	/**
	 * Two full-screen buffers; paint draws into backBuffers[bufferIndex] and reads the other one
	 * as the previous frame to copy from.
	 */
	private Image[] backBuffers;
	public Graphics[] backGraphics;
	public boolean needsRedraw;
	int bufferIndex;
	/**
	 * Offsets at the previous paint; their difference from the current offsets is the scroll delta
	 * used for the partial redraw.
	 */
	private int lastOffsetX;
	private int lastOffsetY;
	/**
	 * Half-open tile range [start, end) in columns and rows that paint and drawLayerTiles cover,
	 * recomputed on each paint from the offsets.
	 */
	private int clipColStart;
	private int clipColEnd;
	private int clipRowStart;
	private int clipRowEnd;
	private Animation effectAnim;
	/**
	 * Id of a sprite over which effectAnim is drawn once; -1 means none.
	 */
	public int pendingEffectSprite;
	
	GameObject focusSprite;
	/**
	 * While true, update moves the camera toward focusCenterX/focusCenterY instead of following
	 * focusSprite.
	 */
	boolean cameraMoving;
	/**
	 * Maximum pixels per tick along the major axis; zero or less makes the camera jump in one
	 * tick.
	 */
	int cameraSpeed;
	int focusCenterX;
	int focusCenterY;
	/**
	 * Screen deltas seen at the previous camera step; an unchanged delta means clamping stopped
	 * the move, which ends it.
	 */
	private int lastDeltaX;
	private int lastDeltaY;
	/**
	 * Scratch list refilled on each paint with on-screen sprites ordered by pixelY.
	 */
	private Vector visibleSprites;
	
	/**
	 * Buffers and toolbar are created only when absent, so calling start after stop rebuilds only
	 * what stop released; any exception is swallowed, leaving the remaining steps undone.
	 */
	public final void start() {
		try {
			this.stage = 0;
			this.labelTiles = DataTables.getIcon("system_" + "12");
			
			if (this.backBuffers == null) {
				this.backBuffers = new Image[2];
				this.backBuffers[0] = Image.createImage(240, 320);
				this.backBuffers[1] = Image.createImage(240, 320);
				this.backGraphics = new Graphics[2];
				this.backGraphics[0] = this.backBuffers[0].getGraphics();
				this.backGraphics[1] = this.backBuffers[1].getGraphics();
			}
			
			if (this.toolbarImage == null) {
				this.toolbarImage = GameCanvas.loadImage("/toolbar.png");
			}
			
			// Tileset frames are 24x24 pixels, the tile size used by every position calculation
			// here.
			if (this.dataFile != null) {
				DataTables.loadIcon(this.dataFile,
						24, 24);
			}
			
			// The fresh buffers hold nothing yet, so the next paint must draw the full layer.
			this.needsRedraw = true;
		} catch (Exception e) {
			;
		}
		
	}
	
	/**
	 * When the session's next state is 2 or 3 everything is kept; otherwise the tileset is
	 * unloaded and both buffers dropped, so start must run again before paint, which uses
	 * backGraphics.
	 */
	public final void stop() {
		if (((GameCanvas) this.display).session.nextState == 3
				|| ((GameCanvas) this.display).session.nextState == 2) {
			return;
		}
		
		DataTables.unloadIcon(this.dataFile);
		this.backBuffers = null;
		this.backGraphics = null;
		System.gc();
	}
	
	/**
	 * Stream layout: int width, int height, byte layer count, width*height base bytes, a second
	 * block of the same size only when the count exceeds 2, the extra layer block, then a byte
	 * count of animation cycles; a 10x8 map carries 80 bytes per layer. Any read error is
	 * swallowed, so a short stream leaves partly filled fields.
	 */
	final void readMapData(DataInputStream stream) {
		try {
			this.mapWidth = stream.readInt();
			
			this.mapHeight = stream.readInt();
			this.layerCount = stream.readByte();
			
			int tileCount = this.mapWidth * this.mapHeight;
			this.baseLayer = new byte[tileCount];
			
			stream.readFully(this.baseLayer, 0, this.mapWidth * this.mapHeight);
			
			if (this.layerCount > 2) {
				this.overlayLayer = new byte[tileCount];
				stream.readFully(this.overlayLayer, 0,
						this.mapWidth * this.mapHeight);
			}
			
			this.extraLayer = new byte[tileCount];
			stream.readFully(this.extraLayer, 0,
					this.mapWidth * this.mapHeight);
			
			// Each cycle is a byte n followed by n + 1 bytes: the tick length and n frames.
			// animationID gets one extra slot because layer bytes use -1 for the first cycle.
			byte cycleCount;
			this.animationID = null;
			if ((cycleCount = stream.readByte()) > 0) {
				tileCycler.clear();
				this.animationID = new byte[cycleCount + 1];
				
				for (int i = 0; i < cycleCount; ++i) {
					byte[] frames = new byte[stream.readByte()
							+ 1];
					
					for (int j = 0; j < frames.length; ++j) {
						frames[j] = stream.readByte();
					}
					
					tileCycler.add(frames);
				}
			}
			
			// The stream is closed here, so the caller must not read further from it.
			stream.close();
			System.gc();
		} catch (Exception e) {
			;
		}
	}
	
	/**
	 * Pixel width of Draw.scoreText plus Draw.scorePadding, recomputed only when called.
	 */
	public final void refreshScore() {
		this.scoreValue = BaseScreen.stringWidth(Draw.scoreText)
				+ Draw.scorePadding;
	}
	
	/**
	 * Linear search of session.actors; with duplicate ids the first wins, and null means no match.
	 */
	public final Actor findUnitById(int actorId) {
		Actor actor;
		int size = ((GameCanvas) this.display).session.actors.size();
		
		for (int i = 0; i < size; ++i)
			if ((actor = (Actor)
					((GameCanvas) this.display).session.actors.elementAt(i))
					.id
					== actorId) {
				return actor;
			}
		
		return null;
	}
	
	/**
	 * Returns getStat(0, 0) of the first actor with this id, or 0 when none matches, so a missing
	 * actor looks the same as a stat of 0.
	 */
	public final int getActorLevel(int actorId) {
		Actor actor;
		int size = ((GameCanvas) this.display).session.actors.size();
		
		for (int i = 0; i < size; ++i)
			if ((actor = (Actor)
					((GameCanvas) this.display).session.actors.elementAt(i))
					.id
					== actorId) {
				return actor.getStat(0, 0);
			}
		
		return 0;
	}
	
	/**
	 * First sprite with the id, or null when the list is null or holds none.
	 */
	public final GameObject findSpriteById(int spriteId) {
		if (this.sprites == null) {
			return null;
		} else {
			GameObject sprite;
			
			for (int i = 0; i < this.sprites.size(); ++i) {
				sprite = (GameObject) this.sprites.elementAt(i);
				
				if (sprite.id == spriteId) {
					return sprite;
				}
			}
			
			return null;
		}
	}
	
	/**
	 * Sets visibleFlag on every sprite; in update only sprites with the flag set have their layer
	 * updated.
	 */
	public final void setAllSpriteFlags(boolean flag) {
		int size = this.sprites.size();
		
		for (int i = 0; i < size; ++i) {
			((GameObject) this.sprites.elementAt(i)).visibleFlag =
					flag;
		}
		
	}
	
	/**
	 * Per axis, a map no larger than the screen is centred and the delta ignored; a larger map is
	 * shifted by the delta and clamped to [screen - mapPixels, 0], so no border shows. For
	 * mapWidth 8 (192 px) offsetX becomes 24; for mapWidth 20 (480 px) it stays between -240 and
	 * 0.
	 */
	private void scrollCamera(int dx, int dy) {
		int mapSize;
		
		
		if ((mapSize = this.mapWidth * 24) <= 240) {
			this.offsetX = (240 - mapSize) / 2;
		} else {
			this.offsetX += dx;
			
			if (this.offsetX > 0) {
				this.offsetX = 0;
			}
			
			if (this.offsetX + mapSize < 240) {
				this.offsetX = 240 - mapSize;
			}
		}
		
		if ((mapSize = this.mapHeight * 24) <= 320) {
			this.offsetY = (320 - mapSize) / 2;
		} else {
			this.offsetY += dy;
			
			if (this.offsetY > 0) {
				this.offsetY = 0;
			}
			
			if (this.offsetY + mapSize < 320) {
				this.offsetY = 320 - mapSize;
			}
		}
		
	}
	
	/**
	 * Delta that puts the focus sprite's centre at screen point (120, 160), using 24 as its width
	 * and Draw.heroHeight as its height; scrollCamera then clamps it at map edges. Needs
	 * focusSprite to be non-null.
	 */
	final void followCamera() {
		int dx = 120 - this.offsetX
				- this.focusSprite.pixelX - 24 / 2;
		int dy = 160 - this.offsetY - this.focusSprite.pixelY
				- Draw.heroHeight / 2;
		scrollCamera(dx, dy);
	}
	
	/**
	 * Draws one base-layer row (horizontal, line = row, pos = column) or one column (line =
	 * column, pos = row) over [from, to). Only positive decoded tiles are drawn; animated tiles
	 * are painted on each frame by paint instead.
	 */
	private void drawTileRange(Graphics graphics, Icon image, boolean horizontal,
										int from, int to, int line) {
		int tile;
		int lineOffset;
		tile = 0;
		lineOffset = line * 24;
		
		for (int pos = from; pos < to; ++pos) {
			if (horizontal) {
				if ((tile = this.decodeTile(this.baseLayer[line * this.mapWidth
						+ pos])) > 0) {
					image.drawFrame(graphics, tile, this.offsetX
									+ pos * 24,
							this.offsetY + lineOffset);
				}
			} else if ((tile = this.decodeTile(this.baseLayer[pos * this.mapWidth
					+ line])) > 0) {
				image.drawFrame(graphics, tile, this.offsetX + lineOffset,
						this.offsetY + pos * 24);
			}
		}
		
	}
	
	/**
	 * Draws the layer over the clip range, stepping x and y by 24 instead of multiplying per tile.
	 * Negative values, kept only while animationID exists, draw the cycle's current frame.
	 */
	private void drawLayerTiles(Graphics graphics, Icon image, byte[] layer,
										 int pass) {
		int tile = 0;
		int colOffset = this.clipColStart * 24;
		int y = this.offsetY + this.clipRowStart * 24;
		
		for (int row = this.clipRowStart; row < this.clipRowEnd; ++row) {
			int x = this.offsetX + colOffset;
			int rowBase = row * this.mapWidth;
			
			for (int col = this.clipColStart; col < this.clipColEnd; ++col) {
				tile = this.decodeTile(layer[rowBase + col]);
				
				if (tile > 0) {
					image.drawFrame(graphics, tile, x, y);
				}
				
				if (pass == 0 && tile > 0) {
					image.drawFrame(graphics, tile, x, y);
				} else if (tile < 0 && this.animationID != null) {
					image.drawFrame(graphics, this.animationID[-tile],
							x, y);
				}
				
				x += 24;
			}
			
			y += 24;
		}
	}
	
	public final void update() {
		try {
			// Stage 1 queues a two-option choice and moves to stage 2; the text comes from the
			// application property when set, else a built-in string.
			if (this.stage == 1) {
				this.stage = 2;
				String text;
				
				if ((text = Midlet.getProperty("SMS-Cheat-Text1"))
						== null) {
					text = "发送短信全回复？";
				}
				
				((GameCanvas) this.display).session.queueCommands(new String[] {
						"choose", "-1", text, "否|是"
				}, false);
			} else {
				if (this.stage == 2) {
					// Nothing happens until the message box closes; resultCode 1 moves on to stage
					// 3, anything else returns to 0.
					if (!((GameCanvas) this.display).session.messageBox.isHidden()) {
						return;
					}
					
					if (((GameCanvas) this.display).session.resultCode == 1) {
						((GameCanvas) this.display).session.queueCommands(new String[]{
								"info", "发送中..", "2", "1"
						}, true);
						this.stage = 3;
					} else {
						this.stage = 0;
					}
				} else if (this.stage == 3) {
					// The stage returns to 0 before sending, so a failed send leaves the map
					// running with no message queued.
					this.stage = 0;
					
					if (Draw.sendSms(1)) {
						((GameCanvas) this.display).session.queueCommands(new String[]{
								"state", "-1", "-1"
						}, false);
						((GameCanvas) this.display).session.queueCommands(
								new String[]{"info", "全体回复"}, false);
					}
				} else {
					if (this.animationID != null) {
						// advance each animated tile to its current frame
						for (int i = 0; i
								< this.tileCycler.items.size; ++i) {
							byte[] frames;
							// frames[0] is the tick length: for {3, 10, 11} ticks 0-2 pick 10,
							// ticks 3-5 pick 11, and tick 6 wraps back to 10.
							animationID[i + 1] = (frames = (byte[])
									this.tileCycler.items.data
											[i
											% this.tileCycler.items.size]
							)[(this.animationTick / frames[0]) % (frames.length - 1) + 1];
						}
						
						++this.animationTick;
					}
					
					// Layer logic runs only for sprites with visibleFlag, but every sprite sheet
					// animates regardless.
					if (this.sprites != null) {
						for (int i = 0; i < this.sprites.size(); ++i) {
							GameObject sprite;
							if ((sprite = (GameObject)
									this.sprites.elementAt(
											i))
									.visibleFlag && sprite.layer != null) {
								sprite.layer
										.update(sprite);
							}
							
							if (sprite.spriteSheet != null) {
								sprite.spriteSheet.update();
							}
						}
					}
					
					// focusCenterX/Y are map pixel coordinates; dx and dy are how far the offsets
					// must still change to put that point at screen centre (120, 160).
					if (this.cameraMoving) {
						int dx = 120 - this.offsetX
								- this.focusCenterX;
						int dy = 160 - this.offsetY
								- this.focusCenterY;
						boolean done;
						if (this.cameraSpeed > 0) {
							// Stopping when the delta did not change covers a target beyond a map
							// edge, where scrollCamera clamps and no progress is possible.
							if (this.lastDeltaX == dx && this.lastDeltaY == dy || dx == 0 && dy == 0) {
								done = true;
							} else {
								// move at most cameraSpeed pixels along the major axis
								int stepX;
								int stepY;
								if (Math.abs(dx) >= Math.abs(dy)) {
									// The minor axis moves in proportion; dx is nonzero here
									// because |dx| >= |dy| and the all-zero case ended above. With
									// dx 100, dy -50 and speed 8 the step is (8, -4).
									stepX = Math.abs(dx) > this.cameraSpeed ? Draw.sign(dx) * this.cameraSpeed : dx;
									stepY = dy * stepX / dx;
								} else {
									stepY = Math.abs(dy) > this.cameraSpeed ? Draw.sign(dy) * this.cameraSpeed : dy;
									stepX = dx * stepY / dy;
								}
								this.scrollCamera(stepX, stepY);
								this.lastDeltaX = dx;
								this.lastDeltaY = dy;
								done = false;
							}
						} else {
							this.scrollCamera(dx, dy);
							done = true;
						}
						
						// Completing a move decrements session.activeLocks once, whether it ended
						// by arrival, by clamping or by a jump.
						if (done) {
							this.cameraMoving = false;
							--((GameCanvas) this.display).session.activeLocks;
						}
					} else if (this.focusSprite != null) {
						this.followCamera();
					}
				}
			}
		} catch (Exception e) {
			Draw.logError("S_Main err:" + e);
		}
		
	}
	
	/**
	 * bufferIndex selects the buffer drawn into now, and nextIndex is the other buffer, which
	 * holds the last frame and becomes current at the end when the state allows.
	 */
	public final void paint(Graphics graphics) {
		try {
			int nextIndex = (this.bufferIndex + 1) % this.backGraphics.length;
			Graphics back;
			(back = this.backGraphics[this.bufferIndex]).setClip(0, 0, 240, 320);
			back.setColor(0, 0, 0);
			back.fillRect(0, 0, 240, 320);
			Icon image;
			
			if ((image = DataTables.getIcon(this.dataFile))
					!= null) {
				// Visible columns: for mapWidth 20 and offsetX -100 the start is 100 / 24 = 4 and
				// the end 20 - (16 * 24 - 240) / 24 + 1 = 15, so columns 4 to 14 cover screen
				// pixels -4 to 260.
				this.clipColStart = (0 - this.offsetX) / 24;
				
				if (this.clipColStart < 0) {
					this.clipColStart = 0;
				}
				
				this.clipColEnd =
						this.mapWidth - ((this.mapWidth
								- this.clipColStart) * 24 - 240)
								/ 24 + 1;
				if (this.clipColEnd > this.mapWidth) {
					this.clipColEnd = this.mapWidth;
				}
				
				// Rows are clipped the same way against the 320-pixel height.
				this.clipRowStart = (0 - this.offsetY) / 24;
				
				if (this.clipRowStart < 0) {
					this.clipRowStart = 0;
				}
				
				this.clipRowEnd =
						this.mapHeight - ((this.mapHeight
								- this.clipRowStart) * 24 - 320)
								/ 24 + 1;
				if (this.clipRowEnd > this.mapHeight) {
					this.clipRowEnd = this.mapHeight;
				}
				
				// A horizontal shift of more than 24 pixels also counts as too far for edge
				// patching.
				if (Math.abs(this.lastOffsetX - this.offsetX) > 24
						|| Math.abs(this.lastOffsetY - this.offsetY) > 8) { // 下边只补画露出的末行（至少 8 像素），多移了就整张重画
					this.needsRedraw = true;
				}
				
				// A full redraw happens only when forced, as after start or a large jump;
				// otherwise the previous frame is reused.
				if (this.needsRedraw) {
					this.drawLayerTiles(back, image, this.baseLayer, 0);
					this.needsRedraw = false;
				} else {
					// shift the other buffer by the scroll delta and redraw only the uncovered edges
					int dx = this.offsetX - this.lastOffsetX;
					int dy =
							this.offsetY - this.lastOffsetY;
					// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the old frame lands shifted by
					// exactly the delta.
					back.drawImage(this.backBuffers[nextIndex], dx,
							dy, 20);
					
					// Moving left (dx < 0) exposes the right edge, so the last two visible columns
					// are redrawn; dx > 0 redraws the first two, and rows work the same way below.
					if (dx < 0) {
						this.drawTileRange(back, image, false, this.clipRowStart,
								this.clipRowEnd, this.clipColEnd - 1);
						this.drawTileRange(back, image, false, this.clipRowStart,
								this.clipRowEnd, this.clipColEnd - 2);
					}
					
					if (dx > 0) {
						this.drawTileRange(back, image, false, this.clipRowStart,
								this.clipRowEnd, this.clipColStart);
						this.drawTileRange(back, image, false, this.clipRowStart,
								this.clipRowEnd, this.clipColStart + 1);
					}
					
					if (dy < 0) {
						this.drawTileRange(back, image, true, this.clipColStart,
								this.clipColEnd, this.clipRowEnd - 1);
						this.drawTileRange(back, image, true, this.clipColStart,
								this.clipColEnd, this.clipRowEnd - 2);
					}
					
					if (dy > 0) {
						this.drawTileRange(back, image, true, this.clipColStart,
								this.clipColEnd, this.clipRowStart);
						this.drawTileRange(back, image, true, this.clipColStart,
								this.clipColEnd, this.clipRowStart + 1);
					}
				}
				
				// Stored only when the tileset is loaded, so the next delta is measured from the
				// last frame actually drawn.
				this.lastOffsetX = this.offsetX;
				this.lastOffsetY = this.offsetY;
			}
			
			if (!((GameCanvas) this.display).session.mapHidden) {
				synchronized (this.backBuffers) {
					graphics.drawImage(this.backBuffers[this.bufferIndex], 0, 0, 20);
				}
				
				if (image != null) {
					// animated tiles are drawn directly each frame
					int colOffset = this.clipColStart * 24;
					int y = this.offsetY + this.clipRowStart * 24;
					
					for (int row = this.clipRowStart; row < this.clipRowEnd; ++row) {
						int x = this.offsetX + colOffset;
						
						int rowBase = row * this.mapWidth;
						
						for (int col = this.clipColStart; col < this.clipColEnd; ++col) {
							byte tile;
							// Drawing these over the blitted buffer shows each cycle's current
							// frame even where the copied buffer still holds an older one.
							if ((tile = this.baseLayer[rowBase + col])
									< 0
									&& this.animationID != null) {
								image.drawFrame(graphics, this.animationID[-tile],
										x, y);
							}
							
							x += 24;
						}
						
						y += 24;
					}
				}
			} else {
				// With the map hidden the screen is filled with session.mapHiddenColor as red,
				// green and blue.
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(
						((GameCanvas) this.display).session.mapHiddenColor[0],
						((GameCanvas) this.display).session.mapHiddenColor[1],
						((GameCanvas) this.display).session.mapHiddenColor[2]);
				graphics.fillRect(0, 0, 240, 320);
			}
			
			// collect on-screen sprites sorted by their y position
			this.visibleSprites.removeAllElements();
			
			for (int i = 0; i < this.sprites.size(); ++i) {
				GameObject sprite = (GameObject) this.sprites.elementAt(i);
				// sprite.frame serves as the width and sprite.index as the height for the
				// on-screen test.
				int width = sprite.frame;
				int height = sprite.index;
				int x = this.offsetX + sprite.pixelX;
				int y = this.offsetY + sprite.pixelY;
				
				if (x > -width && x < 240
						&& y > -height && y < 320) {
					int pos;
					
					// Insertion by pixelY with <= places a sprite after all equal ones, so ties
					// keep the sprites list order; lower sprites draw later and appear in front.
					for (pos = 0; pos < this.visibleSprites.size()
							&& ((GameObject)
							this.visibleSprites.elementAt(
									pos)).pixelY <= sprite.pixelY; ++pos) {
						;
					}
					
					this.visibleSprites.insertElementAt(sprite, pos);
				}
			}
			
			int visibleCount = this.visibleSprites.size();
			
			for (int i = 0; i < visibleCount; ++i) {
				GameObject sprite = (GameObject)
						this.visibleSprites.elementAt(
								i);
				// Only active sprites with a sheet are drawn, after the base layer and before the
				// overlay.
				if (sprite.active
						&& sprite.spriteSheet != null) {
					sprite.spriteSheet.draw(graphics, this.offsetX + sprite.pixelX,
							this.offsetY + sprite.pixelY);
				}
			}
			
			// The overlay layer goes over the sprites, so its tiles cover them.
			if (image != null
					&& this.overlayLayer != null
					&& !((GameCanvas) this.display).session.mapHidden) {
				this.drawLayerTiles(graphics, image, this.overlayLayer, 1);
			}
			
			// The emote sheet is advanced once per paint and drawn 48 pixels above each still
			// sprite (moving <= 0) that has a queued frame, centred on the 24-pixel tile width.
			if (Draw.emoteSprite != null) {
				Draw.emoteSprite.update();
				int emoteWidth = Draw.emoteSprite.frameWidth(Draw.emoteSprite.currentFrame());
				int count = this.visibleSprites.size();
				
				for (int i = 0; i < count; ++i) {
					GameObject sprite;
					
					if ((sprite = (GameObject)
							this.visibleSprites.elementAt(
									i)).queuedFrame != -1
							&& Draw.emoteSprite != null
							&& sprite.moving <= 0) {
						Draw.emoteSprite.drawFrame(graphics,
								sprite.queuedFrame,
								this.offsetX + sprite.pixelX
										+ (24 - emoteWidth) / 2,
								this.offsetY + sprite.pixelY
										- 48);
					}
					
					// The pending effect is consumed by resetting the id to -1, so effectAnim is
					// restarted and drawn on this one paint; the check sits inside the emote block
					// and needs Draw.emoteSprite set.
					if (sprite.id == this.pendingEffectSprite) {
						this.pendingEffectSprite = -1;
						this.effectAnim.reset();
						this.effectAnim.draw(graphics,
								this.offsetX + sprite.pixelX,
								this.offsetY + sprite.pixelY - 48);
					}
				}
			}
			
			graphics.setClip(0, 0, 240, 320);
			
			// Letterbox bars are 48 pixels high at top and bottom.
			if (this.letterboxShown) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 48);
				graphics.fillRect(0, 320 - 48, 240, 48);
			}
			
			if (this.overlayRequested) {
				graphics.setColor(Draw.fadeColor[0], Draw.fadeColor[1],
						Draw.fadeColor[2]);
				
				// Fade level 255 fills the screen solid; other levels go through Arrows.fillScreen
				// with that level.
				if (Draw.fadeLevel
						== 255) {
					graphics.setClip(0, 0, 240, 320);
					graphics.fillRect(0, 0, 240, 320);
				} else {
					Arrows.fillScreen(graphics, 0,
							Draw.fadeLevel);
				}
			}
			
			// Blacks out all but a window of 2n + 1 tiles around focusSprite, n =
			// cornerMarkTileCount, and puts the corner image in each window corner. With n = 2 and
			// the sprite at screen (120, 160) the window spans x 72 to 192 and y 112 to 232.
			if (this.cornerMarksRequested) {
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0);
				int top = this.focusSprite.pixelY + this.offsetY
						- 24 * this.cornerMarkTileCount;
				graphics.fillRect(0, 0, 240, top);
				int left = this.focusSprite.pixelX + this.offsetX
						- 24 * this.cornerMarkTileCount;
				graphics.fillRect(0, top, left, 320);
				Arrows.drawTransformed(graphics, this.cornerTiles.image, left, top,
						0);
				int right = this.focusSprite.pixelX + this.offsetX
						+ 24 + 24 * this.cornerMarkTileCount;
				graphics.fillRect(right, top, 240 - right,
						320);
				Arrows.drawTransformed(graphics, this.cornerTiles.image, right
						- this.cornerTiles.getWidth(), top,
						8192);
				int bottom = this.focusSprite.pixelY + this.offsetY + 24
						+ 24 * this.cornerMarkTileCount;
				graphics.fillRect(0, bottom, 240, 320 - bottom);
				Arrows.drawTransformed(graphics, this.cornerTiles.image, right
						- this.cornerTiles.getWidth(),
						bottom - this.cornerTiles.getHeight(), 24576);
				Arrows.drawTransformed(graphics, this.cornerTiles.image, left, bottom
						- this.cornerTiles.getHeight(), 16384);
			}
			
			graphics.setClip(0, 0, 240, 320);
			// The toolbar is drawn centred at the bottom only in session state 4.
			if (this.toolbarImage != null) {
				if (((GameCanvas) this.display).session.currentState
						== 4) {
					graphics.drawImage(
							this.toolbarImage,
							(240
									- this.toolbarImage.getWidth())
									/ 2,
							320 - this.toolbarImage.getHeight(),
							20);
				}
			}
			
			// In states 1 and 2 the buffer index stays put, matching paintOverlay, which returns
			// true only in those states.
			if (((GameCanvas) this.display).session.currentState != 1
					&& ((GameCanvas) this.display).session.currentState != 2) {
				this.bufferIndex = nextIndex;
			}
			
			
		} catch (Exception ex) {
			;
		}
	}
	
	/**
	 * Returns true exactly when the session state is 1 or 2.
	 */
	public final boolean paintOverlay(Graphics g) {
		if (((GameCanvas) this.display).session.currentState != 1
				&& ((GameCanvas) this.display).session.currentState != 2) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Draws one list row only when the session's effect layer has type 20 and kind 2, -1, 4 or 5,
	 * returning false otherwise. The payload must be an ItemList, whose scroll bar width narrows
	 * the 180-pixel row.
	 */
	public final boolean paintItem(Graphics graphics, Object item, int x, int y) {
		int mode = ((GameCanvas) this.display).session.effectLayer.getKind();
		if (((GameCanvas) this.display).session.effectLayer.getType() == 20
				&& (mode == 2 || mode == -1 || mode == 4 || mode == 5)) {
			int[] iconInfo = {0, 0, 0};
			int amount = 0;
			String label = null;
			Object list = ((GameCanvas) this.display).session.effectLayer.getPayload();
			graphics.setClip(0, 0, 240, 320);
			// Vertically centres 11-pixel digits in a row of ExpTable.rowHeight - 2; for a height
			// of 25 that is 6 pixels.
			int digitsOffsetY = Math.abs(ExpTable.rowHeight - 2 - 11) / 2;
			
			// ItemInfo rows show title, icon and count, or price under kind 5; a String row shows
			// itself with amount 1.
			if (item instanceof ItemInfo) {
				label = ((ItemInfo) item).title;
				amount = ((ItemInfo) item).count;
				iconInfo = Draw.drawItemIcon(graphics, x, y, (ItemInfo) item);
				if (((GameCanvas) this.display).session.effectLayer.getKind() == 5) {
					amount = ((ItemInfo) item).price;
				}
			} else if (item instanceof String) {
				label = (String) item;
				amount = 1;
			}
			
			graphics.setColor(Draw.textColor);
			BaseScreen.drawString(graphics, label,
					x + (180 - (21 + ((ItemList) list).scrollBarWidth() - iconInfo[2]) - BaseScreen.stringWidth(label)) / 2, y, 20);
			
			// Under kind 5 frame 0 of labelTiles marks the right end and the number is drawn 12
			// pixels further left.
			if (((GameCanvas) this.display).session.effectLayer.getKind() == 5) {
				int labelOffsetY = Math.abs(ExpTable.rowHeight - 2 - 12) / 2;
				this.labelTiles.drawFrame(graphics, 0,
						x + (180 - ((ItemList) list).scrollBarWidth() - this.labelTiles.getWidth() - 1), y + labelOffsetY);
				Draw.drawNumber(graphics, "system_11", x + (180 - ((ItemList) list).scrollBarWidth() - 12),
						y + digitsOffsetY, amount, false, false);
			} else {
				Draw.drawNumber(graphics, "system_11", x + (180 - ((ItemList) list).scrollBarWidth()),
						y + digitsOffsetY, amount, true, false);
			}
			
			return true;
		}
		
		return false;
	}
	
	public final boolean paintList(Graphics g) {
		return false;
	}
	
	// negative tile values refer to animated tiles when an animation table exists, otherwise they are unsigned
	private int decodeTile(int tile) {
		if (tile >= 0) {
			return tile;
		}
		
		if (this.animationID != null) {
			return tile;
		}
		
		// A byte read as -56 becomes 200 here, giving back the unsigned tile number.
		if (tile + 256 < 256) {
			tile += 256;
		}
		
		return tile;
	}
	
	/**
	 * All touch targets lie in the bottom strip 300 < y < 320; the two side areas need sprite 0 to
	 * exist, since its layerIndex is reset.
	 */
	public final void pointerPressed(int x, int y) {
		GameObject player = this.findSpriteById(0);
		String entry;
		
		if (x > 0 && x < 48 && 300 < y && y < 320) {
			player.layerIndex = 0;
			InputState.reset();
			((GameCanvas) this.display).session.setState(1);
			return;
		}
		
		// The right area also loads menu entries from properties SMS-Intro31 to SMS-Intro50,
		// stopping at the first missing one.
		if (192 < x && x < 240 && 300 < y && y < 320) {
			player.layerIndex = 0;
			InputState.reset();
			((GameCanvas) this.display).session.setState(1);
			int index = 31;
			
			while (index < 51
					&& (entry = Midlet.getProperty("SMS-Intro"
					+ index))
					!= null) {
				++((GameCanvas) this.display).menu.introCount;
				// Splits at the first three spaces (char 32) and ends at the first ';' (char 59):
				// "a b c d;" yields {a, b, c, d}. An entry lacking these makes substring throw,
				// and nothing here catches it.
				int firstSpace = entry.indexOf(32);
				int secondSpace = entry.indexOf(32, firstSpace + 1);
				int thirdSpace =
						entry.indexOf(32, secondSpace + 1);
				int end = entry.indexOf(59);
				String part1 = entry.substring(0, firstSpace);
				String part2 = entry.substring(firstSpace + 1, secondSpace);
				String part3 = entry.substring(secondSpace + 1, thirdSpace);
				String part4 = entry.substring(thirdSpace + 1, end);
				((GameCanvas) this.display)
						.menu.entries.addElement(
						new String[]{
								part1, part2, part3, part4
						});
				++index;
			}
			
			((GameCanvas) this.display).menu.mode = 1;
			((GameCanvas) this.display).menu.mainAnim.setAnim(5);
			return;
		}
		
		int trigger;
		// The middle area fires only when session.counters[3] holds a trigger id other than -1,
		// queuing it as a trigger command.
		if (80 < x && x < 160 && 300 < y && y < 320
				&& (trigger = ((GameCanvas) this.display).session.counters[3]) != -1) {
			InputState.reset();
			((GameCanvas) this.display).session.queueCommands(new String[]{
					"trigger", "" + trigger
			}, false);
		}
	}
	
	/**
	 * Back buffers stay null until start; the effect animation is loaded here so paint can draw it
	 * at any time.
	 */
	public MapView() {
		this.dataFile = null;
		this.letterboxShown = false;
		this.overlayRequested = false;
		this.cornerMarksRequested = false;
		this.cornerMarkTileCount = 2;
		this.mapHeight = 0;
		this.tileCheckMask = null;
		this.tileCycler = new ObjectQueue();
		this.loadedIcons = new Vector();
		this.sprites = new Vector();
		this.visibleSprites = new Vector();
		this.backBuffers = null;
		this.backGraphics = null;
		this.needsRedraw = true;
		this.bufferIndex = 0;
		this.stage = 0;
		this.pendingEffectSprite = -1;
		this.effectAnim = null;
		this.effectAnim = new Animation("/system/5/5.sp2",
				"/system/5/5", true);
		this.effectAnim.setAnim(0);
	}
	
	/**
	 * Map size in tiles, set by readMapData.
	 */
	public int mapWidth;
	/**
	 * Layer count from the map data; only values above 2 give an overlay layer.
	 */
	private int layerCount;
	// 本场景可否存档（cansave）
	public boolean saveEnabled;
	// setfightshop 的参数：[0] 短信给的钱，[1..] 战斗商店的物品
	public int[] fightShopArgs;
}
