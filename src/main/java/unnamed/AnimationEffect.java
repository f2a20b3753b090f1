package unnamed;

/**
 * 地图上的一个画面效果（由 AnimationLayer 建立，StoryScene 每帧更新与绘制）。
 * kind：1 图片（可带波动区域），2 滚动图片（完成时释放脚本锁），3 雨（闪电），4 雪。
 */
final class AnimationEffect {
	int kind;

	/**
	 * Rain saves and reloads all nine values.
	 */
	int[] params = new int[9]; // 各种类的参数，见 AnimationLayer.addEffect

	int counter;

	Icon image; // 种类 1、2 的图片

	AnimationEffect(int kind) {
		this.kind = kind;
	}
}
