import javax.microedition.lcdui.Font;

public final class UiFonts {

	/**
	 * Font style 1 is bold. Sizes 8, 0 and 16 are small, medium and large, and face 64 is
	 * proportional.
	 */
	public static final Font smallFont = Font.getFont(0, 1, 8);
	public static final Font mediumFont = Font.getFont(0, 1, 0);
	public static final Font largeFont = Font.getFont(64, 1, 16);
	public static final int fontHeight;
	public static final int baseline;
	public static final int textTop;
	public static final String companyInfo[];
	public static final String helpText[];

	static 
	{
		fontHeight = smallFont.getHeight();
		int charWidth = smallFont.stringWidth("宽");
		baseline = smallFont.getBaselinePosition();
		// Vertical offset that centres small-font text on a point: the baseline minus half the
		// line height.
		textTop = baseline - (fontHeight >> 1);
		String mainMenuOptions[] = {
			"初入江湖", "再征沙场", "关于", "帮助", "卸甲归田"
		};
		String distributorInfo[] = {
			"示例发行-中国地区发行商", "www.distributor.example", "010-00000000-000", "support@distributor.example"
		};
		companyInfo = (new String[] {
			"示例出品有限公司", "www.publisher.example", "010-12345678", "help@publisher.example"
		});
		helpText = (new String[] {
			"主菜单操作：", "方向键：移动选项", "左软键：确定", "右软键：返回", "游戏操作：", "2,4,6,8键及方向键：", "四方向移动", "5键及中间键：攻击和对话", "左软键：游戏菜单"
		});
		// 左右软键互换的帮助文字
		String swappedHelpText[] = {
			"主菜单操作：", "方向键：移动选项", "右软键：确定", "左软键：返回", "游戏操作：", "2,4,6,8键及方向键：", "四方向移动", "5键及中间键：攻击和对话", "右软键：游戏菜单"
		};
	}
}
