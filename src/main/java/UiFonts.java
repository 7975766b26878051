/*
 * Creates shared bold fonts in three sizes and, once at class load, derives small-font metrics and
 * two fixed string tables.
 */
import javax.microedition.lcdui.Font;

public final class UiFonts {

	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static final int fontHeight;
	public static final int baseline;
	public static final int textTop;
	public static final String companyInfo[];
	public static final String helpText[];

	static 
	{
		fontHeight = smallFont.getHeight();
		baseline = smallFont.getBaselinePosition();
		// Places text so its vertical middle sits on a reference line; height 14 with baseline 11
		// gives 4.
		textTop = baseline - (fontHeight >> 1);
		companyInfo = (new String[] {
			"示例出品有限公司", "www.publisher.example", "010-12345678", "help@publisher.example"
		});
		helpText = (new String[] {
			"主菜单操作：", "方向键：移动选项", "左软键：确定", "右软键：返回", "游戏操作：", "2,4,6,8键及方向键：", "四方向移动", "5键及中间键：攻击和对话", "左软键：游戏菜单"
		});
	}
}
