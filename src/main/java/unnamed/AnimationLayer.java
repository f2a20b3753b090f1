package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * 地图上层的图片与天气（脚本 showimg、seffect）。效果的更新和绘制在 StoryScene 中；
 * 这里只建立、清除效果，并在存档中保存雨。
 */
final class AnimationLayer {
	GameCanvas display;

	boolean paused;

	Vector effects = new Vector(); // AnimationEffect

	AnimationEffect currentEffect;

	Vector particles = new Vector(); // 雪花 Cell

	Image particleImage; // 雪花：8×8 的帧横排

	EaseTable easeTable = new EaseTable(); // 图片波动用

	AnimationLayer(GameCanvas display) {
		this.display = display;
	}

	// -1：清除全部效果；否则只显示图片 /s<id>.png（左上角）
	final void setEffect(int id) {
		// Clears everything, including rain and existing snowflakes, before adding the new image.
		effects.removeAllElements();
		particles.removeAllElements();
		currentEffect = null;
		if (id != -1) {
			addEffect(1, 0, 0, id, null);
		}
	}

	/**
	 * 1 图片：a, b = 位置，c = 图片号（loadimg 载入的 /s<c>.png）；args 有 showimg 的
	 *   第 5~10 项时为波动区域 params[2..7] = 源 x, y, 宽, 高, 目标 x, y，否则 params[2] = -1。
	 * 3 雨：a = 时长（MAX-1 为一直下），b = 雨点数，c = 闪电间隔（0 为无闪电）。
	 * 4 雪：a = 最多雪花数，b = 每帧生成的千分比。
	 */
	final void addEffect(int kind, int a, int b, int c, String[] args) {
		AnimationEffect effect = new AnimationEffect(kind);
		int[] p = effect.params;
		switch (kind) {
		case 1:
			p[0] = a;
			p[1] = b;
			effect.image = DataTables.getIcon("/s" + c + ".png");
			p[2] = -1;
			if (args != null && args.length > 5) {
				// params[2..7] come from args[4..9].
				for (int i = 2; i < 8; i++) {
					p[i] = Draw.resolve(args[i + 2]);
				}
			}
			break;
		case 3:
			p[0] = Draw.random(c) + 20; // 下次闪电的时刻
			p[2] = b;
			p[3] = a;
			p[4] = c;
			break;
		case 4:
			p[0] = a;
			p[1] = b;
			// The snow image is loaded once and reused by later snow effects.
			if (particleImage == null) {
				particleImage = GameCanvas.loadImage("/snow.png");
			}
			break;
		}
		effects.addElement(effect);
	}

	// 存档：只保存雨（读档时由 StoryScene 重新加上）
	final void save(DataOutputStream out) throws IOException {
		AnimationEffect rain = null;
		for (int i = 0; i < effects.size(); i++) {
			// If several rain effects exist, the last one in the list is saved.
			if (((AnimationEffect) effects.elementAt(i)).kind == 3) {
				rain = (AnimationEffect) effects.elementAt(i);
			}
		}
		out.writeBoolean(rain != null);
		if (rain != null) {
			for (int i = 0; i < rain.params.length; i++) {
				out.writeInt(rain.params[i]);
			}
		}
	}

	// 读档：返回雨的参数，没有雨时为 null
	final int[] load(DataInputStream in) throws IOException {
		if (!in.readBoolean()) {
			return null;
		}
		// Nine values, matching AnimationEffect.params and what save writes.
		int[] params = new int[9];
		for (int i = 0; i < params.length; i++) {
			params[i] = in.readInt();
		}
		return params;
	}
}
