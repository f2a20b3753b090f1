/*
 * Runs one full-screen transition or choice menu at a time for the owning GameCanvas. enter picks
 * a type and seeds the shared fields position, limit, size and tick. update advances them once per
 * frame and decides when the effect ends, and draw paints the current state. While any type other
 * than 8 runs, it holds one count in both session.activeLocks and session.busyCount: enter takes
 * them, and draw returns them on its first call after update clears active, then resets type to
 * -1. The same int fields mean different things for each type.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SceneTransition
{
	private GameCanvas owner;	//所属画布
	private boolean active;		//是否正在运行
	/**
	 * Each of the 15 entries is reset to 0 for a fade with position 1, or to 16 otherwise, and
	 * then passed to Draw.drawFade.
	 */
	private int[] fadeSteps = new int[15];  //淡入淡出的步长表
	/**
	 * Only the menu reads this: index 0 set to 1 turns off wrap, and indexes 1 to 5 go straight to
	 * ItemList.paint.
	 */
	public static int[] stateArgs = {0, 7, -1, -1, -1, -1};  //全局状态参数
	private int type;		
	private int tick;
	private Object payload;	
	private Object selected; 	
	private Vector conditions;  //条件列表
	/**
	 * Holds each shown menu choice as a Pair of its text and its original index in args, so a
	 * result can be mapped back after hidden choices are dropped.
	 */
	private Vector entries = null;	
	private int kind;	
	private int savedTrack = -1; 	//保存的音频参数1
	private int savedLoop = -1;	//保存的音频参数2
	/**
	 * Indexed by types 0 to 8: update ends a timed effect only once tick has passed this count, so
	 * type 4 lasts 61 updates. Types 10 and 20 lie outside the table and end by their own rules.
	 */
	private int[] tickLimits = {10, 10, 14, 14, 60, 1, 1, 0, 1};  //类型时长表
	private int position;	//位置索引
	private int limit;		
	private int size;		
	private int phase;	
	private int direction;	//方向

	public SceneTransition(GameCanvas gameCanvas)
	{
		owner = gameCanvas;
		tick = 0;
		size = 0;
		type = -1;
	}

	//功能:进入指定类型的过渡动画
	//参数: type - 过渡类型
	//param flag - 标志参数(0/1)
	//param value - 数值参数(tick/size/limit)
	//param args - 字符串参数数组(用于item list)
	public final void enter(int type, int flag, int value, String[] args)
	{
		// A second call while an effect runs is ignored, and the earlier effect keeps its state.
		if (active) {
			return;
		}
		active = true;

		// Type 8 fades take no lock, and draw skips the matching decrement for the same type.
		if (type != 8) {
			owner.session.activeLocks++;
			owner.session.busyCount++;
		}

		tick = 0;
		kind = 255;
		this.type = type;

		switch (type)
		{
			case 0: //矩形窗口向中间收缩
				position = flag;
				this.limit = value;
				// size is the half width of the open window centred at (position, limit). At 16
				// less per update it reaches 0 after 20 updates.
				size = 320;
				break;

			case 1: //矩形窗口从中间扩大
				position = flag;
				this.limit = value;
				size = 0;
				break;

			case 2: //黑色区域自上而下扩张
				position = 0;
				this.limit = 0;
				break;

			case 3: //黑色区域自上而下收缩
				position = 0;
				this.limit = 320;
				break;

			case 4: //黑屏显示提示文字,临时切换音乐
				savedTrack = owner.audio.trackId;
				savedLoop = owner.audio.loopCount;
				owner.audio.play(2, 1);
				break;

			case 5: //窗口上下方的黑边
				position = flag;
				this.limit = 5;
				// Worked: 5 >>> 1 gives 2, and 2 times 24 gives a bar height of 48.
				if (this.limit <= 1)
				{
					this.limit = 2;
				}
				else
				{
					limit >>>= 1;
				}
				this.limit *= 24;

				if (position == 1)
				{
					size = 0;
				}
				else
				{
					size = this.limit;
					owner.level.letterboxShown = false;
				}
				break;

			case 6:		//淡入淡出效果
			case 8:		//淡入淡出效果(不计入过渡计数)
				position = flag;
				this.limit = 0;
				size = 0;

				if (position == 1)
				{
					for (int i = 0; i < fadeSteps.length; i++)
					{
						fadeSteps[i] = 0;
					}
				}
				else
				{
					for (int i = 0; i < fadeSteps.length; i++)
					{
						fadeSteps[i] = 16;
					}
				}
				break;

			case 7:		//位移过渡
				// When an overlay is already up at the requested level, nothing is seeded and the
				// effect runs on the fields as they were left.
				if (this.owner.level.overlayRequested && Draw.fadeLevel == flag)
				{
					break;
				}
				else
				{
					size = value;
					this.phase = 0;

					// A downward move starts at the last target and steps by value toward flag. An
					// upward move starts at the current fade level and records flag as the new
					// target.
					if (flag < Draw.previousTarget)
					{
						this.position = Draw.previousTarget;
						this.limit = flag;
						this.direction = 0;
					}
					else
					{
						this.position = Draw.fadeLevel;
						this.limit = flag;
						this.direction = 1;
						Draw.previousTarget = flag;
					}

					owner.level.overlayRequested = false;
				}
				break;

			case 10:
				position = -1;
				break;

			case 20: //选择项菜单
				this.payload = new ItemList();
				conditions = new Vector();
				
				if (entries == null)
				{
					entries = new Vector();
				}
				else
				{
					entries.removeAllElements();
				}

				int length = args.length;

				for (int i = 0, index, pos; i < length; i++)
				{
					// An entry of the form event[...:text is kept only when that event is set. The
					// id is the text from after the bracket up to the character before the colon,
					// and the shown text is what follows the colon.
					if ((index = args[i].indexOf("event[")) != -1 && index == 0)
					{
						if ((pos = args[i].indexOf(":")) != -1 && DataTables.isEventSet(Draw.resolve(args[i].substring("event[".length(), pos-1))))
						{
							Pair pair = new Pair(args[i].substring(pos + 1, args[i].length()), i);
							entries.addElement(pair);
						}
					}
					else
					{
						Pair pair = new Pair(args[i], i);
						entries.addElement(pair);
					}
				}

				// Rebuilding args drops the hidden choices, so from here on indexes refer to shown
				// entries.
				if (entries.size() > 0)
				{
					args = new String[entries.size()];
					for (int j = 0; j < args.length; j++)
					{
						Object obj = entries.elementAt(j);
						if (obj instanceof Pair)
						{
							args[j] = (String)((Pair)obj).value;
						}
						else
						{
							args[j] = (String)obj;
						}
					}
					length = args.length;
				}

				for (int i2 = 0; i2 < length; i2++)
				{
					args[i2] = Draw.toBuffer(args[i2]).toString();
				}

				// args[1] selects the layout: 0 and 5 list item ids; 1 and 3 list plain text; 2, 4
				// and -1 list item ids paired with counts. Kinds 2, 3 and -1 also use args[2] as a
				// header.
				kind = Draw.resolve(args[1]);

				if (kind == 0 || kind == 5)
				{
					position = 0;
					for (int i3 = 0; i3 < length - 2; i3++)
					{
						ItemInfo info = DataTables.getItemInfo(Draw.resolve(args[i3+2]));
						conditions.addElement(info);
					}
				}
				else if (kind == 1 || kind == 3)
				{
					position = 1;
					int count = length - 2;
					int startIndex = 2;

					if (kind == 3)
					{
						count--;
						startIndex = 3;
					}

					for (int j4 = 0; j4 < count; j4++)
					{
						conditions.addElement(args[j4+startIndex]);
					}
				}
				else if (kind == 2 || kind == 4 || kind == -1)
				{
					position = 0;
					int j5 = 0;
					int startIndex = 0;

					if (kind == 4)
					{	
						//从下标2起为成对的物品编码和数据
						j5 = (length - 2) / 2;
						startIndex = 2;
					}
					else if (kind == 2 || kind == -1)
					{
						//下标2为标题,从下标3起为成对的物品编码和数据
						j5 = (length - 3) / 2;
						startIndex = 3;
					}

					// Worked: kind 4 with 8 args gives (8 - 2) / 2 = 3 pairs, read from args 2 to
					// 7.
					for (int k = 0; k < j5; k++)
					{
						ItemInfo info = DataTables.getItemInfo(Draw.resolve(args[(k << 1) + startIndex]));
						info.count = (byte) Draw.resolve(args[(k << 1) + 1 + startIndex]);
						conditions.addElement(info);
					}
				}

				((ItemList) payload).setItems(conditions);
				
				if (position == 1)
				{
					((ItemList) payload).showIcons = false;
				}

				if (kind != -1)
				{
					// -1 means no choice yet. Kind -1 leaves the previous result in place, and it
					// writes none on confirm either.
					owner.session.resultCode = -1;
				}

				if (kind == 2 || kind == 3 || kind == -1)
				{
					((ItemList) payload).hasHeader = true;
					((ItemList) payload).headerText = args[2];
				}

				((ItemList) payload).wrap = true;
				((ItemList) payload).animate = true;

				// For the menu, limit only records whether draw forces the highlight.
				if (flag == 1)
				{
					this.limit = 1;
				}
				else
				{
					this.limit = 0;
				}

				if (stateArgs[0] == 1)
				{
					((ItemList) payload).wrap = false;
				}
				break;
		}
	}

	public final int getType()
	{ return type; }

	public final int getKind()
	{
		return kind;
	}

	public final Object getPayload()
	{
		return payload;
	}

	public final void update()
	{
		if (!active) return;
		
		switch (type)
		{
			case 0:
				size -= 16;
				break;

			case 1:
				size += 16;
				break;

			case 2:
				// The band grows 24 pixels per update. After the 15 updates allowed by tickLimits
				// it is 360 tall, which covers the 320-pixel height.
				limit += 24;
				break;

			case 3:
				position += 24;
				break;

			case 5:
				if (position == 1)
				{
					// Opening grows while size is at most limit, so with limit 48 it settles at
					// 52. Closing shrinks until size drops below 0.
					if (size <= limit)
					{
						size += 4;
					}
				}
				else
				if (size >= 0)
				{
					size -= 4;
				}
				break;

			case 6:
			case 8:
				// limit counts fade steps for drawFade. draw sets size to 1 when the fade reports
				// done, and the end check waits for that.
				limit++;
				break;

			case 7: //位移过渡
				if (this.phase != 1)
				{
					int complete;
					// complete is 1 when a downward move has reached its target and 2 when an
					// upward one has. Only the upward finish raises overlayRequested.
					if ((complete = limit >= this.position && this.direction == 0 ? 1 : this.limit <= this.position && this.direction == 1 ? 2 : 0) == 1)
					{
						this.phase = 1;
					}
					else if (complete == 2)
					{
						this.owner.level.overlayRequested = true;
						this.phase = 1;
					}
					if (this.phase != 1)
					{
						if (this.direction == 0)
						{
							this.position -= this.size;
							// Clamping to limit keeps the last step from overshooting the target.
							this.position = this.position < this.limit ? this.limit : this.position;
							break;
						}
						this.position += this.size;
						this.position = this.position > this.limit ? this.limit : this.position;
					}
				}
				break;

			case 10:
				// position starts at -1, so the first drawn frame uses 0. After the fourth step it
				// exceeds 3 and the flash ends.
				position++;
				if (position > 3)
				{
					active = false;
				}
				break;

			case 20: //选择项
				// Command 2 records a result and then, like command 3, closes the menu. Any other
				// command keeps it open.
				int command = ((ItemList) this.payload).handleInput();

				if (command == 2)
				{
					if (this.kind != -1)
					{
						if (this.position == 0)
						{
							this.owner.session.resultCode = ((ItemInfo) this.conditions.elementAt(((ItemList) this.payload).selected)).itemId;
						}
						else if (this.position == 1)
						{
							int index = 2;

							if (kind == 3)
							{
								index = 3;
							}
							// Worked: for args a, 1, x, event[5]:y, z with event 5 unset, x and z
							// are kept. Choosing z (selected 1) reads entries[3], whose original
							// index 4 gives 4 - 2 + 1 = 3, the number z would have with y shown.
							selected = entries.elementAt(((ItemList) payload).selected + index);
							if (selected instanceof Pair)
							{
								Pair pair = (Pair) selected;
								owner.session.resultCode = (pair).index - index;
								owner.session.resultCode++;
							}
							else
							{
								owner.session.resultCode = ((ItemList) payload).selected + 1;
							}
						}
					}
				}

				if (command == 2 || command == 3)
				{
					entries.removeAllElements();
					active = false;
					return;
				}
				break;
		}

		// tick counts up only for timed types. Returning here keeps the effect active for another
		// frame.
		if ((type == -1) || (type >= tickLimits.length) || (tick++ < tickLimits[type])) return;

		switch (type)
		{
			case 0:
				// Type 0 also waits until the window has shrunk below 16.
				if (size >= 16) return;
				break;

			case 4:
				owner.audio.play(savedTrack, savedLoop);
				break;

			case 5:
				if (size < limit && position == 1) return;
				if (size >= limit && position == 1)
				{
					owner.level.letterboxShown = true;
				}
				if (size > 0 && position == 0) return;
				break;

			case 6:
			case 8:
				if (size == 0) return;
				break;

			case 7:
				if (phase == 0) return;
				// The reached target becomes the shared fade level, and overlayRequested is true
				// for any level other than 0.
				if ((Draw.fadeLevel = limit) == 0)
				{
					owner.level.overlayRequested = false;
					break;
				}
				owner.level.overlayRequested = true;
				break;
		}
		
		active = false;
	}

	public final void draw(Graphics g)
	{
		int type = this.type;
		
		if (type ==-1)
		{
			return;
		}
		
		g.setColor(0);

		switch (type)
		{
			case 0:
			case 1:
				
				// In simple mode the opening reverses the closing by passing tickLimits[1] - tick
				// instead of tick.
				if (Draw.simpleMode)
				{
					if (type == 0)
					{
						Arrows.fillScreen(g, 0, tick);
					}
					else
					{
						Arrows.fillScreen(g, 0, tickLimits[1] - tick);
					}
					break;
				}
				// Four black rectangles surround a window of half size size, centred at x position
				// and y limit: left of it, right of it, above it and below it.
				g.fillRect(0, 0, this.position - this.size, 320);
				g.fillRect(this.position + this.size, 0, 240 - this.position - this.size, 320);
				g.fillRect(this.position - this.size, 0, this.size << 1, this.limit - this.size);
				g.fillRect(this.position - this.size, this.limit + this.size, this.size << 1, 320 - this.limit - this.size);
				break;
			
			case 2:
			case 3:
				// The band spans the full 240 width between position and limit. Once type 3 passes
				// limit the height is negative, and MIDP draws nothing.
				g.fillRect(0, this.position, 240, this.limit - this.position);
				break;
		
			case 4:
				g.fillRect(0, 0, 240, 320);
				g.setColor(16777215);
				Draw.drawLabel(g, Draw.labels[0], (240 - Draw.labelWidth(Draw.labels[0])) / 2, (320 - ExpTable.labelHeight) / 2);
				break;

			case 5:
				g.fillRect(0, 0, 240, this.size);
				g.fillRect(0, 320 - this.size, 240, this.size);
				break;

			case 6:
			case 8:
				if (Draw.drawFade(g, this.position == 1, this.limit, this.fadeSteps))
				{
					this.size = 1;
				}
				break;
		
			case 7:
				if (!this.owner.level.overlayRequested)
				{
					g.setColor(Draw.fadeColor[0], Draw.fadeColor[1], Draw.fadeColor[2]);
					Arrows.fillScreen(g, 0, this.position);
				}
				break;

			case 10:
				// Colours alternate black and white for positions 0 to 3. Any other position keeps
				// the black set above.
				switch (this.position)
				{
					case 0:
						g.setColor(0);
						break;
					
					case 1:
						g.setColor(16777215);
						break;
					
					case 2:
						g.setColor(0);
						break;
					
					case 3:
						g.setColor(16777215);
						break;
				}
				g.setClip(0, 0, 240, 320);
				g.fillRect(0, 0, 240, 320);
				break;

			case 20:
				if (this.limit == 1)
					((ItemList) this.payload).forceHighlight = true;

				((ItemList) this.payload).paint(
						this.owner.level, g,
						stateArgs[1], stateArgs[2],
						stateArgs[3], stateArgs[4],
						stateArgs[5]);

				break;
		}

		// Cleanup runs here rather than in update, so a finished effect is drawn once more before
		// its locks are released and type returns to -1.
		if (!this.active)
		{
			if (this.conditions != null)
			{
				this.conditions.removeAllElements();
			}
			this.conditions = null;
			this.payload = null;
			
			if (this.type != 8)
			{
				this.owner.session.activeLocks--;
				this.owner.session.busyCount--;
			}
		
			this.type = -1;
		}
	}
}
