/*
 * Parses an .sp2 file into per-frame piece, point and rect lists plus event and value bytes and
 * per-action step lists, and optionally rebuilds the frame images from PackedImageLoader data.
 * Playback state is action plus paletteIndex, which together choose the step list, plus step and
 * tick. update advances the state, setAnim, setPaletteIndex and reset restart it, and draw and
 * hitTarget render the current frame. A read error is only logged, leaving the arrays partly
 * built.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * .sp2 动画播放器：帧、动作，以及各界面从帧里读取的参考点和矩形框。
 *
 * 图片：PackedImageLoader.load(base)，即 base + ".plt"（整段 PNG 块：PLTE，可带 tRNS）
 * 与 base + "_data"（int 张数，int 偏移[张数]，每张 = 25 字节 IHDR 块 + IDAT 块，不含 IEND）。
 *
 * .sp2（直接用 getResourceAsStream 打开，不取反；DataInputStream 大端，计数均为无符号字节）：
 *   u8 帧数；每帧：
 *     u8 图块数，每块 u8 图片号、s16 dx、s16 dy（相对原点，左上角对齐）
 *     u8 参考点数，每点 s16 x、s16 y
 *     u8 矩形数，每个 s16 x、s16 y、s16 w、s16 h
 *     s8 事件（frameEvent，非 0 = 命中/生效帧）、s8 数值（frameValue，如闪屏样式 1..4）
 *   u8 动作数；每个动作：u8 步数，每步 u8 帧号、u8 持续帧数（≥1）
 * 播放的动作号 = paletteIndex（动作组，地图精灵为 4 的倍数）+ action（方向或状态）。
 * 动作循环播放；放完一遍后 ended 为 true（hitTarget 据此返回）。
 */
public final class Animation {

	byte action;

	byte paletteIndex;

	private Image[] images;

	private short[][] pieces; // 每帧：图片号, dx, dy ...

	private short[][] points; // 每帧：x, y ...

	private short[][] rects; // 每帧：x, y, w, h ...

	private byte[] events;

	private byte[] values;

	private byte[][] actions; // 每个动作：帧号, 持续 ...

	private int step;

	private int tick;

	private boolean ended;

	public Animation(String path, String imageBase, boolean loadImages) {
		try {
			DataInputStream in = new DataInputStream(getClass()
					.getResourceAsStream(path));
			// Counts are unsigned bytes, so frames, pieces, points, rects, actions and steps are
			// each limited to 255.
			int count = in.readUnsignedByte();
			pieces = new short[count][];
			points = new short[count][];
			rects = new short[count][];
			events = new byte[count];
			values = new byte[count];
			for (int f = 0; f < count; f++) {
				// Three shorts per piece: image index, dx and dy.
				pieces[f] = new short[in.readUnsignedByte() * 3];
				for (int i = 0; i < pieces[f].length; i += 3) {
					pieces[f][i] = (short) in.readUnsignedByte();
					pieces[f][i + 1] = in.readShort();
					pieces[f][i + 2] = in.readShort();
				}
				points[f] = readShorts(in, 2);
				rects[f] = readShorts(in, 4);
				events[f] = in.readByte();
				values[f] = in.readByte();
			}
			actions = new byte[in.readUnsignedByte()][];
			for (int a = 0; a < actions.length; a++) {
				// Two raw bytes per step, frame index and duration; both are masked with 0xff when
				// used.
				actions[a] = new byte[in.readUnsignedByte() * 2];
				in.readFully(actions[a]);
			}
			in.close();
		} catch (Exception e) {
			Draw.logError("sp2:" + path + " " + e);
		}
		if (loadImages) {
			// 从打包数据中逐张还原 PNG
			PackedImageLoader loader = new PackedImageLoader();
			loader.load(imageBase);
			images = new Image[loader.count];
			for (int i = 0; i < loader.count; i++) {
				// Each image runs from its own start to the next image's start; the last image
				// runs to the end of packedData.
				int start = imageStart(loader, i);
				int end = i + 1 < loader.count ? imageStart(loader, i + 1)
						: loader.packedData.length;
				images[i] = Image.createImage(loader.packedData, start, end
						- start);
			}
		}
	}

	// 第 i 张 PNG 在 packedData 中的起点（偏移未改写，见 PackedImageLoader）
	private static int imageStart(PackedImageLoader loader, int i) {
		// Subtracts the (count+1)×4-byte table (the count int plus one offset per image) and adds
		// headerLength+pltLength for each earlier image. E.g. count 3, i 1, offset 40, lengths
		// 20+30: 40 − 16 + 50 = 74.
		return loader.offsets[i] - (loader.count + 1 << 2)
				+ (loader.headerLength + loader.pltLength) * i;
	}

	private static short[] readShorts(DataInputStream in, int size)
			throws IOException {
		short[] list = new short[in.readUnsignedByte() * size];
		for (int i = 0; i < list.length; i++) {
			list[i] = in.readShort();
		}
		return list;
	}

	private byte[] sequence() {
		// Group plus action picks the step list; e.g. paletteIndex 4 with action 2 plays action 6.
		return actions[paletteIndex + action];
	}

	// 选择动作并从头播放
	public final void setAnim(int anim) {
		action = (byte) anim;
		reset();
	}

	public final int getAnim() {
		return action;
	}

	public final void setPaletteIndex(byte index) {
		paletteIndex = index;
		reset();
	}

	// 从动作的第一步重新播放
	public final void reset() {
		step = 0;
		tick = 0;
		ended = false;
	}

	// 当前步所显示的帧号
	public final int currentFrame() {
		// step<<1 is the frame byte of the current step, read as 0..255.
		return sequence()[step << 1] & 0xff;
	}

	// 前进一个时间片
	public final void update() {
		byte[] seq = sequence();
		// Each step holds for its duration in ticks. A duration of 0 behaves like 1, because tick
		// is already 1 after the increment.
		if (++tick >= (seq[(step << 1) + 1] & 0xff)) {
			tick = 0;
			// Wrapping to step 0 sets ended, and ended stays true until reset while the action
			// keeps looping.
			if (++step >= seq.length >> 1) {
				step = 0;
				ended = true;
			}
		}
	}

	public final void draw(Graphics g, int x, int y) {
		drawFrame(g, currentFrame(), x, y);
	}

	// 画指定的帧（如表情帧）
	public final void drawFrame(Graphics g, int frame, int x, int y) {
		short[] list = pieces[frame];
		for (int i = 0; i < list.length; i += 3) {
			g.drawImage(images[list[i]], x + list[i + 1], y + list[i + 2],
					Graphics.TOP | Graphics.LEFT);
		}
	}

	// 在每个 (x, y) 处画当前帧；动作放完一遍后返回 true
	public final boolean hitTarget(Graphics g, int[] xy) {
		// xy is a flat list of x,y pairs and an odd trailing value is ignored. Drawing does not
		// advance the animation; update must be called separately.
		for (int i = 0; i + 1 < xy.length; i += 2) {
			draw(g, xy[i], xy[i + 1]);
		}
		return ended;
	}

	public final int frameEvent(byte frame) {
		return events[frame];
	}

	public final int frameValue(byte frame) {
		return values[frame];
	}

	public final int pointX(int frame, int i) {
		return points[frame][i << 1];
	}

	public final int pointY(int frame, int i) {
		return points[frame][(i << 1) + 1];
	}

	public final int rectX(int frame, int i) {
		return rects[frame][i << 2];
	}

	public final int rectY(int frame, int i) {
		return rects[frame][(i << 2) + 1];
	}

	public final int rectWidth(int frame, int i) {
		return rects[frame][(i << 2) + 2];
	}

	public final int rectHeight(int frame, int i) {
		return rects[frame][(i << 2) + 3];
	}

	// 帧内各图块合起来的宽度
	public final int frameWidth(int frame) {
		return extent(frame, 1);
	}

	public final int frameHeight(int frame) {
		return extent(frame, 2);
	}

	// axis 1 = 横向，2 = 纵向
	private int extent(int frame, int axis) {
		short[] list = pieces[frame];
		int min = 0;
		int max = 0;
		for (int i = 0; i < list.length; i += 3) {
			int from = list[i + axis];
			int to = from + (axis == 1 ? images[list[i]].getWidth()
					: images[list[i]].getHeight());
			// The first piece seeds min and max, so offsets need not include 0, and an empty frame
			// gives 0. E.g. pieces at dx −10 (width 20) and dx 5 (width 30) span −10..35, width
			// 45.
			if (i == 0 || from < min) {
				min = from;
			}
			if (i == 0 || to > max) {
				max = to;
			}
		}
		return max - min;
	}

	public final void dispose() {
		// After dispose the arrays are gone, so drawing or querying frames no longer works; events
		// and values are kept.
		images = null;
		pieces = null;
		points = null;
		rects = null;
		actions = null;
	}
}
