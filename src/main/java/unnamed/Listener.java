package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * ItemList 绘制时的回调：由列表的使用者（商店、地图的选择列表）实现。
 */
public interface Listener {
	/** 画一行；返回 false 则按默认样式画 */
	boolean paintItem(Graphics g, Object item, int x, int y);

	/** 画整个列表框；返回 false 则用默认面板 */
	boolean paintList(Graphics g);
}
