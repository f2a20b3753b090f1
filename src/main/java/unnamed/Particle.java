package unnamed;

/**
 * 战斗中飘起的数字（伤害、回复）。BattleScreen.drawEffects 计时、移动并绘制。
 */
final class Particle {
	int value; // 显示的数

	int x;

	int y;

	byte kind; // 0 = system_6 数字，1 = system_7 数字

	int duration; // 出现前等待的绘制次数

	int timer;

	int frame; // effectOffsets 的下标

	Particle(int value, int x, int y, byte kind, byte delay) {
		this.value = value;
		this.x = x;
		this.y = y;
		this.kind = kind;
		// The delay is kept in duration. timer and frame start at 0.
		this.duration = delay;
	}
}
