package unnamed;

import javax.microedition.lcdui.Font;

/**
 * 数值表：升级经验、精灵速度表、列表行高与大字高度。
 */
public final class ExpTable
{
	/** 每级所需经验，下标为等级（DataTables 从 /property.bin 读入） */
	public static int[] expRequired;

	/** 精灵种类 → 每帧移动像素（能整除 24） */
	public static byte[] stepPixels = {2, 3, 4, 6, 8, 12};

	/** 列表一行的高度 */
	public static final int rowHeight = GameCanvas.lineHeight + 4;

	/** 章节大字的高度 */
	public static final int labelHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE).getHeight();
}
