import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*:
 * GameMenuUi.java
 * 手机游戏菜单界面管理类
 * 功能：管理手机游戏的菜单系统，显示各种界面组件，处理用户输入
 */
public class GameMenuUi {

	/**
	 * Images are loaded on first use and kept for the life of the class. A null value only means
	 * the image has not been loaded yet.
	 */
	private static Image frameImage;								// 框架角装饰图片
	private static Image buttonImage;								// 按钮图片
	private static Image arrowImage;								// 箭头图片
	
	/**
	 * Colours are 0xRRGGBB values handed straight to Graphics.setColor.
	 */
	public static int selectionFill = 0xEEDFC0;						// 选择项填充色
	public static int highlightColor = 0xFF0000;					// 高亮颜色（红色）
	/**
	 * textColor is shared state. parseTextCode overwrites it whenever it meets a '#' code,
	 * including calls made through measureText. For that reason each drawing routine sets it back
	 * to black before its own loop.
	 */
	public static int textColor = 0x000000;							// 文字颜色（黑色）
	public static int shadowColor = 0xFFFFFF;						// 阴影颜色（白色）
	
	// 系统菜单项（多倍经验、四倍金钱、继续游戏等）
	private static String[] menuLabels = {
		"多倍经验", "四倍金钱", "继续游戏",
		"保存记录", "读取记录", "音乐设置",
		"退出游戏"
	};
	
	/**
	 * These two fields are the layout cursor shared by the wrapping loops and parseTextCode. A '|'
	 * in the text writes here to force the next line or column. Because measureText also calls
	 * parseTextCode in mode 0, measuring a string that contains '|' overwrites remainingWidth too.
	 */
	public static int remainingWidth = 0;							// 剩余宽度
	public static int remainingHeight = 0;							// 剩余高度
	/**
	 * showMessage and drawTypedText both overwrite this with duration * 80. After either has run,
	 * it holds the last pause used, not the initial 10000.
	 */
	public static int delayMillis = 10000;							// 延迟时间（毫秒）
	/**
	 * Null until loadUiResources runs. Every screen that reads uiRoot.panels depends on that call
	 * having happened first.
	 */
	private static BattleScene uiRoot = null;						// UI根对象
	/**
	 * One list shared by several screens. refreshEquipment, showSlotPicker and showSkillScreen
	 * each replace it, so its contents belong to whichever of them ran last. showActionMenu and
	 * showTargetSelect read its length to close once it is empty.
	 */
	private static short[] itemIds = null;							// 物品ID列表
	/**
	 * 0 is equipment, 1 is consumables and 2 is skill books, as used by useItemOnTarget. The value
	 * is passed on to loadItemList, showItem, getRemaining and removeFromPocket.
	 */
	private static int menuMode = 0;								// 菜单模式
	/**
	 * Panel indices that drawActiveLayers repaints underneath nested dialogs. A screen must set
	 * this before opening a dialog that calls drawActiveLayers or showMessageOverMenu.
	 */
	private static int[] activeLayers = new int[0];					// 活动层级
	/**
	 * Depending on the path, this is cast to Obstacle, Actor, TileData or BaseRecord. Whoever
	 * opens a sub-dialog must first store a record of the type that dialog casts to.
	 */
	private static Template selectedItem = null;					// 选中的物品

	/**
	 * False whenever the current list is empty. It blocks the cursor and confirm handling so that
	 * itemIds is never indexed while it has no entries.
	 */
	private static boolean actionEnabled = true;					// 操作是否启用

	// 消息数组
	public static final String[] dialogMessages = {
		"剧情奖励未开启，是否开启所有剧情奖励？",
		"金钱不足，破解3500银，赠送1500银。"
	};

	// 完整性校验值，与校验表不符时各方法直接返回
	public static int guardKey14 = 29625;
	/**
	 * Each method compares one of these keys with the keyTable entry at the same index (14 to 17).
	 * On a mismatch it returns at once with 0, false or nothing, so blocking screens close
	 * immediately and drawing calls draw nothing.
	 */
	public static int guardKey15 = 56407;
	public static int guardKey16 = 24027;
	public static int guardKey17 = 5895;
	
	/*:
	 * 功能：计算文本在给定图形上下文中的宽度
	 * 参数：
	 *   g - 图形上下文对象
	 *   text - 要计算宽度的文本
	 *   charPadding - 字符间距
	 * 返回值：文本的总宽度（像素）
	 */
	public static int measureText(Graphics g, String text, int charPadding) {
	    // Null text gives 0. Control codes ('|' and '#RRGGBB') add no width. Example: "ab" with
	    // 6-pixel glyphs and charPadding 1 gives (6+1)*2 = 14, with the padding also counted after
	    // the last character.
	    if (guardKey17 != ImageSplashCanvas.keyTable[17]) {
	        return 0;
	    }
	    if (text == null)           								// 检查文本是否为空
	    {	
	    	return 0;
	    }
	    int textWidth = 0;         									// 初始化文本宽度
	    int lineHeight = g.getFont().getHeight() + 2;				// 获取行高（字体高度+2像素）

	    for (int i = 0; i < text.length(); ++i) 					// 遍历文本中的所有字符
	    {
	        int charWidth = g.getFont().charWidth(text.charAt(i));	// 获取字符宽度
	        // Mode 0 is used, so a '|' changes remainingWidth as a side effect, and a '#' code
	        // changes textColor.
	        int endIndex = parseTextCode(text, 0, charWidth, lineHeight, i);
	        // 如果解析到了特殊代码，跳过特殊字符
	        if (endIndex != 0) 										
	        {
	        	// endIndex is the length of the code (1 or 7) and the loop's own ++i supplies the
	        	// last step. For example, '#FF0000' at i = 3 leaves i at 9, and the loop resumes
	        	// at 10, the character after the six digits.
	        	i += (endIndex - 1);
	        }
	        else 													// 否则将字符宽度加入总宽度
	        {
	        	textWidth += (charWidth + charPadding);
	        }
	    }
	    return textWidth;          									// 返回总宽度
	}

	/*:
	 * 功能：解析文本中的特殊代码，处理换行和颜色标记
	 * 参数：
	 *   text - 要解析的文本
	 *   mode - 解析模式（0：横排，换行时更新剩余宽度 1：竖排，换列时更新剩余高度）
	 *   charWidth - 字符宽度
	 *   charHeight - 字符高度
	 *   position - 当前解析位置
	 * 返回值：跳过的字符数量，若未匹配特殊代码则为0
	 */
	private static int parseTextCode(String text, int mode, int charWidth, int charHeight, int position) {
	    // Returns how many characters the code at position occupies: 1 for '|', 7 for '#RRGGBB',
	    // and 0 for an ordinary character, which the caller then draws or measures itself.
	    if (guardKey16 != ImageSplashCanvas.keyTable[16]) {
	        return 0;
	    }
	    int result = 0;

	    char currentChar = text.charAt(position);
	    
	    // 检查是否为换行符'|'
	    if (currentChar == '|') 
	    {
	        if (mode == 0) 
	        {
				remainingWidth = charWidth - 1; 					// 横排模式：使剩余宽度不足以强制换行
	        }
	        else 
	        {
	            remainingHeight = charHeight - 1;					// 竖排模式：使剩余高度不足以强制换列
	        }
	        result = 1;
	    }
	    // 检查是否为颜色代码'#'
	    else if (currentChar == '#') 
	    {
	        // 提取RGB颜色值并解析为16进制数
	        String colorHex = text.substring(position + 1, position + 7);
	        // The code must be followed by six hex digits. If fewer characters remain, substring
	        // throws StringIndexOutOfBoundsException; a non-hex digit makes parseInt throw
	        // NumberFormatException. Neither exception is caught here.
	        GameMenuUi.textColor = Integer.parseInt(colorHex, 16);
	        // This covers the '#' itself plus the six digits.
	        result = 7;     										// 跳过颜色代码字符
	    }
	    return result;
	}

	/*:
	 * 功能：绘制框架界面
	 * 参数：
	 *   g - 图形上下文对象
	 *   x - 左上角x坐标
	 *   y - 左上角y坐标
	 *   width - 框架宽度
	 *   height - 框架高度
	 *   drawCorners - 是否绘制四角装饰
	 */
	public static void drawFrame(Graphics g, int x, int y, int width, int height, boolean drawCorners) 
	{
	    // Draws five nested fills, each one pixel further in, so the lightest fill begins at x+4.
	    // Below a width or height of 8 the inner fills get zero or negative sizes, and
	    // Graphics.fillRect draws nothing for those.
	    if (guardKey16 != ImageSplashCanvas.keyTable[16]) {
	        return;
	    }
	    
	    // 加载框架图片（如果尚未加载）
	    if (frameImage == null) 
	    {
	        // The corner image is loaded even when drawCorners is false.
	        frameImage = GameConfig.loadImage("/ui_frame.png");
	    }

	    // 绘制框架的多层效果
	    g.setColor(0);
	    g.fillRect(x, y, width, height);							 // 绘制外层黑色边框
	    g.setColor(0xFCFCFA);
	    g.fillRect(x + 1, y + 1, width - 2, height - 2);			 // 绘制白色内层
	    g.setColor(0xF5C75C);
	    g.fillRect(x + 2, y + 2, width - 4, height - 4);			 // 绘制金色内层
	    g.setColor(0x393B3A);
	    g.fillRect(x + 3, y + 3, width - 6, height - 6);			 // 绘制深灰色内层
	    g.setColor(0xFFEFCE);
	    g.fillRect(x + 4, y + 4, width - 8, height - 8);			 // 绘制浅米色底色

	    // 如果需要，绘制四角装饰
	    if (!drawCorners) {
	        return;
	    } 
	    // One corner image serves all four corners. Placing the other three at x+width-cornerWidth
	    // and y+height-cornerHeight keeps each image's outer edges flush with the frame's outer
	    // edges.
	    int cornerWidth = frameImage.getWidth();	    			 // 获取角图片宽度
	    int cornerHeight = frameImage.getHeight();   				 // 获取角图片高度
	    // 绘制左上角
	    g.drawImage(frameImage, x, y, Graphics.TOP | Graphics.LEFT);
	    
	    // 绘制右上角
	    GameConfig.gameCanvas.drawImageRegion(frameImage, 0, 0,
	        cornerWidth, cornerHeight, GameCanvas.flipTransform(true, false),
	        x + width - cornerWidth, y, 0);
	    
	    // 绘制左下角
	    GameConfig.gameCanvas.drawImageRegion(frameImage, 0, 0,
	        cornerWidth, cornerHeight, GameCanvas.flipTransform(false, true),
	        x, y + height - cornerHeight, 0);
	    
	    // 绘制右下角
	    GameConfig.gameCanvas.drawImageRegion(frameImage, 0, 0,
	        cornerWidth, cornerHeight, GameCanvas.flipTransform(true, true),
	        x + width - cornerWidth, y + height - cornerHeight, 0);
	}

	/*:
	 * 功能：绘制菜单按钮
	 * 参数：
	 *   g - 图形上下文对象
	 *   x - 左上角x坐标
	 *   y - 左上角y坐标
	 *   width - 按钮区域宽度
	 *   height - 按钮区域高度
	 *   drawLeftButton - 是否绘制左按钮
	 *   drawRightButton - 是否绘制右按钮
	 */
	public static void drawButton(Graphics g, int x, int y, int width, int height, boolean drawLeftButton, boolean drawRightButton) 
	{
	    // button.png holds two buttons side by side. The left half is drawn as the left button and
	    // the right half as the right button, which is why buttonWidth is half the image width.
	    // Both buttons sit flush with the bottom edge of the given area.
	    if (guardKey14 != ImageSplashCanvas.keyTable[14]) {
	        return;
	    }
	    // 加载按钮图片（如果尚未加载）
	    if (buttonImage == null) 
	    {
	        buttonImage = GameConfig.loadImage("/button.png");
	    }

	    // 计算按钮图片的宽度和高度
	    int buttonWidth = buttonImage.getWidth() / 2;
	    int buttonHeight = buttonImage.getHeight();

	    // 如果需要，绘制左按钮（软键互换时画在右侧）
	    if (drawLeftButton) {
	    	// With GameCanvas.swapSoftKeys set, the two halves trade places. The left-half graphic
	    	// then starts at x + width - buttonWidth.
	    	int offsetX = (GameCanvas.swapSoftKeys ? width - buttonWidth : 0);
	    	GameConfig.gameCanvas.drawImageRegion(buttonImage, 0, 0, buttonWidth, buttonHeight,
	    			GameCanvas.flipTransform(false, false),
	    			x + offsetX,
	    			y + (height - buttonHeight),
	    			0
	    			);
	    }

	    // 如果需要，绘制右按钮（软键互换时画在左侧）
	    if (drawRightButton) 
	    {
			int offset = (GameCanvas.swapSoftKeys ? 0 : width - buttonWidth);

			GameConfig.gameCanvas.drawImageRegion(buttonImage, buttonWidth, 0, buttonWidth, buttonHeight,
					GameCanvas.flipTransform(false, false),
					x + offset,
					y + (height - buttonHeight),
					0);
	    }
	}

	/*:
	 * 功能：绘制滚动箭头指示器
	 * 参数：
	 *   g - 图形上下文对象
	 *   x - 左上角x坐标
	 *   y - 左上角y坐标
	 *   width - 区域宽度
	 *   height - 区域高度
	 *   drawUpArrow - 是否在顶部绘制上箭头
	 *   drawDownArrow - 是否在底部绘制下箭头
	 */
	public static void drawArrows(Graphics g, int x, int y, int width, int height,
			boolean drawUpArrow, boolean drawDownArrow) {
		if (guardKey16 != ImageSplashCanvas.keyTable[16]) {
			return;
		}
		// 加载箭头图片（如果尚未加载）
		if (arrowImage == null) {
			arrowImage = GameConfig.loadImage("/arrow.png");
		}

		// 计算箭头图片的宽度和高度
		int arrowWidth = arrowImage.getWidth() / 2;
		int arrowHeight = arrowImage.getHeight();

		// 如果需要，绘制上箭头
		if (drawUpArrow) {
			GameConfig.gameCanvas.drawImageRegion(arrowImage, arrowWidth, 0,
					arrowWidth, arrowHeight, GameCanvas.flipTransform(false, false),
					x + (width - arrowWidth) / 2, y,
					0);
		}

		// 如果需要，绘制下箭头
		if (drawDownArrow) {
			GameConfig.gameCanvas.drawImageRegion(arrowImage, 0, 0,
					arrowWidth, arrowHeight, GameCanvas.flipTransform(false, false),
					x + (width - arrowWidth) / 2, y + height - arrowHeight,
					0);
		}
	}

	/*:
	 * 功能：绘制带图标和文本的框架
	 * 参数：
	 *   g - 图形上下文对象
	 *   icon - 图标图片
	 *   text - 文本内容
	 *   x - 左上角x坐标
	 *   y - 左上角y坐标
	 *   width - 区域宽度
	 *   height - 区域高度
	 *   drawCorners - 是否绘制框架四角装饰
	 */
	public static void drawIconText(Graphics g, Image icon, String text, int x,
			int y, int width, int height, boolean drawCorners) 
	{
	    // The icon and text are centred together as one block on a single line. This loop never
	    // tests remainingWidth, so a '|' in the text does not start a new line here.
	    if (guardKey14 != ImageSplashCanvas.keyTable[14]) {
	        return;
	    }
	    // 绘制外部框架
	    drawFrame(g, x, y, width, height, drawCorners);

	    // 初始化尺寸和位置变量
	    int iconWidth = 0;     				// 图标宽度
	    int iconHeight = 0;     			// 图标高度
	    
	    // 如果有图标，获取图标尺寸
	    if (icon != null) {
	        iconWidth = icon.getWidth() + 2;		// 图标宽度+2像素间距
	        iconHeight = icon.getHeight();			// 图标高度
	    }

	    // 测量文本宽度
	    int textWidth = measureText(g, text, 1);
    
	    // 计算总内容宽度
	    int contentWidth = iconWidth + textWidth;				// 图标与文本

		int fontHeight = g.getFont().getHeight() + 2;			// 字体高度+2像素
		
		// Example: width 120, a 16-pixel icon (18 with its gap) and 60 pixels of text give startX
		// = x + (120-78)/2 = x+21. Content wider than the frame makes this offset negative, and
		// the block starts left of x.
		int startX = x + (width - contentWidth) / 2;			// 内容起始X坐标（水平居中）
		int iconY = y + (height - iconHeight) / 2;				// 图标Y位置（垂直居中）
		// fontHeight already includes 2 pixels of line spacing; the +1 moves the text one pixel
		// lower inside the frame.
		int textY = y + (height - fontHeight) / 2 + 1;			// 文本Y位置（垂直居中）
		
		int currentX = startX; 
		int currentY = iconY;

	    // 如果有图标，绘制图标
		if (icon != null) 
		{
			g.drawImage(icon, currentX, currentY, Graphics.TOP | Graphics.LEFT);
			currentX += icon.getWidth() + 2;				// 跳过图标并添加2像素间距
		}

	    // 如果没有文本，直接返回
		if (text == null) {
			return;
		}

	    // 初始化文本颜色
		textColor = 0x000000;

	    // 遍历文本中的每个字符
		for (int i = 0; i < text.length(); i++) {
			// 获取当前字符的宽度
			int charWidth = g.getFont().charWidth(text.charAt(i));
			
	        // 解析特殊字符（如换行、颜色代码等）
			int shift = parseTextCode(text, 0, charWidth, fontHeight, i);
			
	        // 如果遇到特殊代码，则跳过相应的字符
			if (shift != 0) {
				i += shift - 1;
			} else {
	            // 设置文本颜色
				g.setColor(textColor);            
				// 绘制字符
				g.drawChar(text.charAt(i),  currentX, textY, Graphics.TOP | Graphics.LEFT);
	            // 移动到下一个字符位置（字符宽度+1像素间距）
				currentX += charWidth + 1;
			}
		}
	}

	/*:
	 * 功能：绘制物品网格
	 * 参数：
	 *   g - 图形上下文对象
	 *   images - 图标数组
	 *   labels - 文本标签数组
	 *   x - 左上角x坐标
	 *   y - 左上角y坐标
	 *   width - 区域宽度
	 *   height - 区域高度
	 *   scrollOffset - 滚动偏移量（-1时根据选中项自动计算）
	 *   selectedIndex - 当前选中项索引
	 *   columns - 列数
	 *   alignMode - 对齐模式（0:左对齐，1:网格对齐，2:居中）
	 *   alwaysShowSelection - 是否绘制选中项的背景框
	 */
	public static void drawItemGrid(Graphics g, Image[] images, String[] labels, int x, int y,
			int width, int height, int scrollOffset, int selectedIndex, int columns,
			int alignMode, boolean alwaysShowSelection) 
	{
	    if (guardKey15 != ImageSplashCanvas.keyTable[15]) {
	        return;
	    }
	    // 既无图标也无文本时不绘制
	    if (images == null && labels == null) {
	        return;
	    }

	    // 绘制背景框架
	    drawFrame(g, x, y, width, height, true);

	    // 计算项目数量
	    int itemCount = images != null ? images.length : labels.length;
	    // 如果列数超过项目数，调整列数
	    if (columns > itemCount) {
	        // Callers must pass at least one item. When images is non-null its length sets the
	        // count, so labels, if also given, must be at least as long. An empty array makes
	        // columns 0, the page size below becomes 0, and the division throws
	        // ArithmeticException.
	        columns = itemCount;
	    }

	    // 初始化数组
	    int[] columnWidths = new int[itemCount];
	    // The row height is the larger of one text line (font height + 2) and the tallest icon.
	    int rowHeight = labels != null ? g.getFont().getHeight() + 2 : 0;

	    // 计算每个项目的宽度和行高
	    for (int i = 0; i < itemCount; ++i) {
	        // 计算项目宽度
	        columnWidths[i] += (images != null ? images[i].getWidth() + 2 : 0);
	        // The -2 cancels the 2-pixel icon gap when there are no labels, matching the currentX
	        // -= 2 in the drawing loop.
	        columnWidths[i] += (labels != null ? measureText(g, labels[i], 0) : -2);
	        
	        // 更新最大行高
	        int imageHeight = images != null ? images[i].getHeight() : 0;
	        if (imageHeight > rowHeight) {
	            rowHeight = imageHeight;
	        }
	    }

	    // 内容起始Y坐标（边框6像素+内边距2像素）
	    int currentY = y + 6 + 2;
	    
		// 12 is the frame inset on both sides (6+6) and 4 is the padding (2+2). Example: height
		// 120 with 14-pixel rows gives (120-16)/14 = 7 visible rows.
		int visibleRows = (height - 12 - 4) / rowHeight;		// 计算可见行数
		
		// 处理错误情况
		if (visibleRows <= 0) {
			System.out.println("Error: not enough HEIGHT to draw.");
			return;
		}
		
		// 验证scrollOffset参数
		int currentScrollOffset = scrollOffset;     // 定义滚动偏移量
		// Negative offsets, including the -1 auto-scroll marker, start at 0 here. The original
		// scrollOffset is still read further down for auto-scroll and for the arrows.
		if (currentScrollOffset < 0) {
			currentScrollOffset = 0;				// 负数修正为0
        }
        // 确保不超过最大可滚动范围
        if (currentScrollOffset > itemCount / (columns * visibleRows) * columns * visibleRows) {
            // Explicit offsets below this limit are used exactly as given, which lets callers
            // scroll one row at a time. Larger offsets drop to the start of the last whole page;
            // for example, 23 items with 1 column and 7 rows cap the offset at 23/7*7 = 21.
            currentScrollOffset = itemCount / (columns * visibleRows) * columns * visibleRows;
        }
        
        // 偏移量为-1时自动滚动到选中项所在页
        boolean hasValidIndex = (selectedIndex > -1);
        // Auto-scroll happens only when the caller passes -1 and there is a selection. With -1 and
        // no selection, the grid shows from item 0.
        boolean shouldAutoScroll = (scrollOffset == -1 && hasValidIndex);
        if (shouldAutoScroll) 
        {
            // This snaps to the start of the selection's page. For example, selection 9 with 7
            // rows per page gives offset 7.
            currentScrollOffset = selectedIndex / (columns * visibleRows) * columns * visibleRows;
        }

		// columnWidth is used only in align mode 1.
		int columnWidth = ((width - 12) / columns); // 列宽
		int horizontalSpacing = 5;					// 水平间距
		
		// 设置文本颜色
		textColor = 0x000000;
		
		// 主循环：绘制可见的物品网格
        for (int row = 0; row < visibleRows; ++row) 
        {
            // 计算当前行的总宽度
            int rowWidth = 0;
            int startIndex = currentScrollOffset + (row * columns);
            int endIndex = startIndex + columns;
            if (startIndex >= itemCount) 
            {
                break;
            }
            
            for (int i = startIndex; i < endIndex && i < itemCount; i++) 
            {
                rowWidth += columnWidths[i];
                if (i != startIndex) 
                {
                    rowWidth += horizontalSpacing;
                }
            }
            
            // 根据对齐模式设置起始X坐标
            int currentX;
            // In mode 1, the row's first cell is shifted by half its spare width, and every later
            // cell starts exactly columnWidth after the one before. Mode 2 centres the row by
            // rowWidth instead: cells 40 and 30 wide give 40+5+30 = 75, so in a 120-wide grid the
            // row starts at x+22.
            if (alignMode == 1) 
            {
                // 网格居中对齐模式
                currentX = x + 6 + 2 + (columnWidth - columnWidths[startIndex]) / 2;
                horizontalSpacing = columnWidth;
            } 
            else if (alignMode == 2) 
            {
                // 居中对齐模式
                currentX = x + (width - rowWidth) / 2;
            } 
            else 
            {
                // 左对齐模式
                currentX = x + 6 + 2;
            }
            
            // 检查是否到达数组末尾
            boolean endOfArray = false;
            
            // 循环绘制当前行的每个物品
            for (int col = 0; col < columns; ++col) 
            {
                int itemIndex = startIndex + col;
                
                // 检查是否超出物品数量
                if (itemIndex >= itemCount) 
                {
                    endOfArray = true;
                    break;
                }
                
                // 绘制选中状态高亮（如果满足条件）
                if (selectedIndex == itemIndex && alwaysShowSelection) 
                {
                    // 绘制黑色边框
                    g.setColor(0x000000);
                    // The outline is one pixel larger than the fill on every side. Both are drawn
                    // before the icon and text so that those stay on top.
                    g.drawRect(currentX - 2, currentY - 2, columnWidths[itemIndex] + 2 + 1, rowHeight + 2 + 1);
                    
                    // 绘制选中状态填充
                    g.setColor(selectionFill);
                    g.fillRect(currentX - 1, currentY - 1, columnWidths[itemIndex] + 2, rowHeight + 2);
                }
                
                // 绘制图标（如果有）
                int tempX = currentX;
                if (images != null) 
                {
                    g.drawImage(images[itemIndex], currentX, currentY, Graphics.TOP | Graphics.LEFT);
                    currentX += images[itemIndex].getWidth() + 2;  // 图标宽度+2像素间距
                }
                
                // 绘制文本标签（如果有）
                if (labels != null) 
                {
                    // 设置颜色（选中项使用高亮色）
                    if (selectedIndex == itemIndex) 
                    {
                        // The label of the selected index is drawn in highlightColor even when
                        // alwaysShowSelection is false, so lists without a background box still
                        // mark their selection.
                        g.setColor(highlightColor);
                    } 
                    else 
                    {
                        g.setColor(textColor);
                    }

                    // 绘制文本
                    g.drawString(labels[itemIndex], currentX, currentY, Graphics.TOP | Graphics.LEFT);
                    // The advance uses measureText with no padding, the same measure used to build
                    // columnWidths.
                    currentX += measureText(g, labels[itemIndex], 0);
                } 
                else 
                {
                    currentX -= 2;   // 没有文本标签时，减去图标后添加的2像素间距
                }
                
                // 根据对齐模式调整X坐标
                if (alignMode == 1) 
                {
                    // 网格居中对齐
                    currentX = tempX + horizontalSpacing;
                } 
                else 
                {
                    // 其他模式
                    currentX += horizontalSpacing;
                }
            }
            
            currentY += rowHeight;     			// 更新Y坐标，准备绘制下一行

            // 如果到达数组末尾，停止绘制
            if (endOfArray) 
            {
                break;
            }
        }
        // 绘制滚动箭头指示
        boolean showTopArrow = (scrollOffset > 0);                     // 是否显示上箭头
        // Both arrows follow the scrollOffset argument as passed. They do not use the clamped or
        // auto-scrolled value.
        boolean showBottomArrow = (scrollOffset + columns * visibleRows < itemCount);  // 是否显示下箭头
        drawArrows(g, x, y, width, height, showTopArrow, showBottomArrow);		
	}

	// 显示确认对话框，根据用户选择返回true或false
	public static boolean showConfirmDialog(Graphics g, String message) 
	{
	    // This is a blocking loop. It redraws every pass and ends only on confirm (returns true)
	    // or back (returns false); there is no timeout. Only the frame is redrawn, not whatever
	    // lies underneath it.
	    if (guardKey15 != ImageSplashCanvas.keyTable[15]) {
	        return false;
	    }
	    // 初始化按钮图片
	    if (buttonImage == null) 
	    {
	        buttonImage = GameConfig.loadImage("/button.png");
	    }

	    // 计算对话框尺寸和位置
	    int dialogWidth = Math.min(160, GameCanvas.screenWidth);
	    int dialogHeight = Math.min(180, GameCanvas.screenHeight);
	    // The dialog is at most 160x180 and is centred. On a 240x320 screen it sits at (40, 70).
	    int screenX = (GameCanvas.screenWidth - dialogWidth) / 2;
	    int screenY = (GameCanvas.screenHeight - dialogHeight) / 2;

	    boolean done = false;  		// 循环控制标志
	    boolean result = false;		// 用户选择结果

	    while (!done) 
	    {
	        // Key state is refreshed at the top of each pass and cleared after the refresh at the
	        // bottom, so each press is handled within a single pass.
	        GameCanvas.updateInputState();

	        textColor = 0x000000;   // 设置为黑色
	        drawFrame(g, screenX, screenY, dialogWidth, dialogHeight, true);		// 绘制对话框背景框架

	        // 设置文本绘制参数
	        remainingWidth = dialogWidth - 12;      				// 当前行剩余宽度
	        
	        int charWidth = 0;      								// 字符宽度
	        // This includes 2 pixels of spacing. It is used both as the line advance and as the
	        // height passed to parseTextCode.
	        int charHeight = g.getFont().getHeight() + 2;			// 字体高度
	        
	        // 设置文本绘制位置（考虑边框边距）
	        int startX = screenX + 6 + 2;							// 边距6像素+内边距2像素
	        int currentY = screenY + 6 + 2;							// 当前Y坐标指针

	        // 逐个绘制文本字符
	        for (int i = 0; i < message.length(); i++) 
	        {
	            // 1.获取当前字符的宽度
	            charWidth = g.getFont().charWidth(message.charAt(i));
	            // 2.解析特殊字符（如换行符等）
	            int shiftCount = parseTextCode(message, 0, charWidth, charHeight, i);
	            
	            // 3.如果是特殊字符，则跳过后续相关字符
	            if (shiftCount != 0) 
	            {
	                i += shiftCount - 1;
	                continue;
	            }

	            // 4.当前行宽度不足以容纳字符时换行
	            if (remainingWidth < charWidth) 
	            {
	                // Wrapping is per character, not per word. A '|' reaches this branch because
	                // parseTextCode has just lowered remainingWidth.
	                remainingWidth = dialogWidth - 12;
	                startX = screenX + 6 + 2;
	                currentY += charHeight;
	            }

	            // 5.绘制字符阴影
	            g.setColor(shadowColor);
	            // The shadow is drawn one pixel down and to the right first, so the glyph drawn
	            // next covers it.
	            g.drawChar(message.charAt(i), startX + 1, currentY + 1, 0);
	            
	            // 6.绘制字符本身
	            g.setColor(textColor);
	            g.drawChar(message.charAt(i), startX, currentY, 0);
	            
	            // 7.更新X坐标和剩余宽度
	            startX += (charWidth + 2);
	            remainingWidth -= (charWidth + 2);
	        }

	        // 绘制确认/取消按钮
	        drawButton(g, screenX, screenY, dialogWidth, dialogHeight, true, true);
	        
	        // 处理用户输入
	        if (GameCanvas.isConfirmPressed()) 
	        {
	            result = true;     				// 选择确认
	            done = true; 					// 退出循环
	        }
	        else if (GameCanvas.isBackPressed()) 
	        {
	            result = false;   				// 选择取消
	            done = true; 					// 退出循环
	        }

	        // 清空按键状态并刷新画布
	        GameCanvas.clearReleased();
	        GameConfig.gameCanvas.refresh();
	        // The loop is paced at 60 ms per pass.
	        GameConfig.frameDelay(60L); 
	    }

	    return result;			// 返回用户选择结果
	}

	// 功能：确认解锁功能，需用户确认且解锁成功才返回true
	public static boolean confirmUnlock(String featureName, int unlockCost) 
	{
	    // Returns true only when the user confirms and MathUtil.tryUnlock(cost) also succeeds.
	    // Because of the && short-circuit, tryUnlock is never called after a cancel.
	    if (guardKey17 != ImageSplashCanvas.keyTable[17]) {
	        return false;
	    }
	    boolean result = false;

	    // A trailing '|' in featureName puts the fixed suffix on its own line in the dialog.
	    String message = featureName + "游戏已破解一切免费";
	    
	    // 显示确认对话框并尝试解锁
	    if (showConfirmDialog(GameConfig.screenGraphics, message) && MathUtil.tryUnlock(unlockCost)) 
	    {
	        result = true;    
	    }
	    return result;
	}

	/*:
	 * 功能：显示列表选择器
	 * 参数：
	 *   g - 图形上下文对象
	 *   items - 列表项字符串数组
	 *   x, y - 列表位置坐标
	 *   width, height - 列表尺寸
	 *   initialIndex - 初始选中项
	 *   selectionMode - 列表对齐模式
	 * 返回值：用户选中的项索引
	 */
	public static int selectListItem(Graphics g, String[] items, int x, int y, int width, int height,
			int initialIndex, int selectionMode) 
	{
	    // Returns the index only once isPressed(256) is seen. There is no cancel path.
	    // initialIndex is used as given, without a range check.
	    if (guardKey16 != ImageSplashCanvas.keyTable[16]) {
	        return 0;
	    }
	    boolean selectionDone = false;   						// 选择完成标志
	    int selectedIndex = initialIndex;      					// 当前选中项索引
	    int topVisibleIndex = 0; 								// 可见区域顶部索引
	    
	    // 计算可见行数
	    int verticalSpacing = (height - 12 - 4) / (GameCanvas.fontLineHeight);
	    
	    while (!selectionDone) 
	    {
	        GameCanvas.updateInputState();
	        
	        // 绘制列表
	        drawItemGrid(g, null, items, x, y, width, height, topVisibleIndex,
	                selectedIndex, 1, selectionMode, false);
	        
	        // 处理上下选择
	        if (GameCanvas.isPressed(1)) 
	        {
	            // 选择上一项
	            --selectedIndex;
	            
	            // 保持在有效范围内
	            selectedIndex = Math.max(selectedIndex, 0);
	            
	            // 更新可见区域
	            if (selectedIndex < topVisibleIndex) 
	            {
	                // The viewport follows the selection one row at a time. The explicit offset
	                // passed to drawItemGrid is used unrounded, so the list scrolls by single
	                // lines rather than by pages.
	                --topVisibleIndex;
	            }
	        } 
	        else if (GameCanvas.isPressed(16)) 
	        {
	            // 选择下一项
	            ++selectedIndex;
	            
	            // 保持在有效范围内
	            selectedIndex = Math.min(selectedIndex, items.length - 1);
	            
	            // 更新可见区域
	            if (selectedIndex > topVisibleIndex + verticalSpacing * (1) - 1) 
	            {
	                // Example: with 5 visible rows and top 0, moving the selection to index 5
	                // raises the top to 1.
	                ++topVisibleIndex;
	            }
	        }
	        // 处理确认键
	        else if (GameCanvas.isPressed(256)) 
	        {
	            selectionDone = true;
	        }
	        
	        GameCanvas.clearReleased();
	        GameConfig.gameCanvas.refresh();
	        GameConfig.frameDelay(30L * 2);
	    }
	    return selectedIndex;
	}

	/*:
	 * 功能：显示消息框
	 * 参数：
	 *   g - 图形上下文对象
	 *   message - 要显示的消息
	 *   duration - 显示时长（每单位80毫秒）
	 */
	public static void showMessage(Graphics g, String message, int duration) 
	{
	    // This is a blocking call: it draws once, refreshes and sleeps, without reading any keys.
	    // The box is one line and 34 pixels high. Its width is the text width + 20, clamped to
	    // [120, screenWidth]: 150 pixels of text give 170, and 40 give 120. A duration of 20
	    // pauses for 1600 ms.
	    if (guardKey16 != ImageSplashCanvas.keyTable[16]) {
	        return;
	    }
	    // 设置显示时长
	    delayMillis = duration * 80;
	    
	    // 计算消息框宽度
	    int messageWidth = MathUtil.clamp(measureText(g, message, 1) + 20, 120, GameCanvas.screenWidth); 
	    
	    // 绘制消息框
	    drawIconText(g, null, message, (GameCanvas.screenWidth - messageWidth) / 2,
	            (GameCanvas.screenHeight - 34) / 2, messageWidth, 34, false);
	    
	    // 刷新显示并延迟
	    GameConfig.gameCanvas.refresh();
	    GameConfig.sleepMillis(delayMillis);
	}

	/*:
	 * 功能：在菜单上方显示消息
	 * 参数：
	 *   g - 图形上下文对象
	 *   message - 要显示的消息
	 *   duration - 显示时长（每单位80毫秒）
	 */
	public static void showMessageOverMenu(Graphics g, String message, int duration) 
	{
	    // The panels in activeLayers are painted first, so the message box sits over the current
	    // screen's panels rather than over the previous frame.
	    if (guardKey16 != ImageSplashCanvas.keyTable[16]) {
	        return;
	    }
	    // 绘制下方已存在的菜单层级
	    drawActiveLayers(g);
	    
	    // 显示消息框
	    showMessage(g, message, duration);
	}

	/*:
	 * 功能：以打字机动画方式显示文本
	 * 参数：
	 *   g - 图形上下文对象
	 *   text - 要显示的文本
	 *   displaySpeed - 翻页停顿时长（每单位80毫秒）
	 *   x, y - 显示位置坐标
	 *   width, height - 显示区域尺寸
	 */
	public static void drawTypedText(Graphics g, String text, int displaySpeed,
	        int x, int y, int width, int height) 
	{
	    // text must be non-empty, because charAt(0) below throws on an empty string. Only the
	    // first character's width is checked against the box.
	    if (guardKey16 != ImageSplashCanvas.keyTable[16]) {
	        return;
	    }
		
	    // 空文本检查
	    if (text == null) 
	    {
	        return;
	    }
	    
	    // 高度不足检查
	    if (height < g.getFont().getHeight()) 
	    {
	        System.out.println("Error: not enough HEIGHT to draw.");
	        return;
	    }
	    
	    // 宽度不足检查
	    if (width < g.getFont().charWidth(text.charAt(0))) 
	    {
	        System.out.println("Error: not enough WIDTH to draw.");
	        return;
	    }

	    // 设置文本颜色为黑色
	    textColor = 0x000000;
	    
	    // 设置翻页停顿时间
	    delayMillis = displaySpeed * 80;
	    
	    // 绘制背景框架
	    drawFrame(g, x, y, width, height, true);
	    
	    // 设置文本显示区域
	    remainingWidth = width - 12;
	    // Both values start 12 pixels short to allow for the frame insets, and drawing starts at
	    // x+8, y+8.
	    remainingHeight = height - 12;
	    
	    int charWidth = 0;
	    // This is the bare font height. The 2-pixel line gap is added wherever a line advances.
	    int lineHeight = g.getFont().getHeight();
	    
	    // 设置起始绘制位置
	    int startX = x + 6 + 2;
	    int currentX = startX;
	    int startY = y + 6 + 2;
	    int currentY = startY;
	    
	    // Any key press switches to instant drawing. The flag turns off again at each page break,
	    // so every page starts animated.
	    boolean quickDisplay = false;
	    
	    // 主循环：逐字显示文本
	    for (int i = 0; i < text.length(); ++i) 
	    {
	        GameCanvas.updateInputState();
	        
	        // 检查是否按键加速
	        if (GameCanvas.anyKeyPressed()) 
	        {
	            quickDisplay = true;
	        }
	        
	        // 获取当前字符宽度
	        charWidth = g.getFont().charWidth(text.charAt(i));
	        
	        // 处理特殊控制字符
	        int pCode = parseTextCode(text, 0, charWidth, lineHeight, i);
	        if (pCode != 0) 
	        {
	            i += pCode - 1;
	        } 
	        else 
	        {
	            // 处理换行
	            if (remainingWidth < charWidth) 
	            {
	                // Wrapping is per character. Each new line uses up lineHeight + 2 of the
	                // remaining height.
	                remainingHeight -= lineHeight + 2;
	                remainingWidth = width - 12;
	                currentX = startX;
	                currentY += lineHeight + 2;
	            }
	            
	            // 处理页面切换
	            if (remainingHeight <= lineHeight) 
	            {
	                // A page is full once the remaining height is no more than one line. Example:
	                // height 100 with a 12-pixel font starts at 88 and drops by 14 per line (88,
	                // 74, 60, 46, 32, 18, then 4), which gives six lines per page. The full page
	                // is held for delayMillis, and the frame is then redrawn over it to clear it.
	                quickDisplay = false;
	                GameConfig.gameCanvas.refresh();
	                GameConfig.sleepMillis(delayMillis);
	                drawFrame(g, x, y, width, height, true); // 清屏重绘
	                remainingHeight = height - 12;
	                remainingWidth = width - 12;
	                currentX = startX;
	                currentY = startY;
	            }
	            
	            // 绘制字符，根据动画状态决定是否使用渐显效果
	            if (!quickDisplay) 
	            {
	                // 三阶段渐显动画：裁剪区域逐步扩大
	                for (int step = 3; step > 0; --step) 
	                {
	                    // Three passes widen the clip to one third, then one half, then the whole
	                    // cell, with a refresh after each, so the glyph appears in steps. With
	                    // charWidth 12 the clip widths are 14/3 = 4, 14/2 = 7 and 14. pushClip and
	                    // restoreClip must stay paired.
	                    GameCanvas.pushClip(g, currentX, currentY, (charWidth + 2) / step, (lineHeight + 2) / step);
	                    
	                    // 绘制阴影
	                    g.setColor(shadowColor);
	                    g.drawChar(text.charAt(i), currentX + 1, currentY + 1, 0);
	                    
	                    // 绘制文字
	                    g.setColor(textColor);
	                    g.drawChar(text.charAt(i), currentX, currentY, 0);
	                    
	                    // 恢复原始裁剪区域
	                    GameCanvas.restoreClip(g);
	                    GameConfig.gameCanvas.refresh();
	                }
	                // The 80 ms per-character pause applies only in animated mode.
	                GameConfig.frameDelay(80L);
	            } 
	            else 
	            {
	                // 直接绘制（加速模式）
	                g.setColor(shadowColor);
	                g.drawChar(text.charAt(i), currentX + 1, currentY + 1, 0);
	                g.setColor(textColor);
	                g.drawChar(text.charAt(i), currentX, currentY, 0);
	            }
	            
	            // 更新位置和剩余空间
	            currentX += charWidth + 2;
	            remainingWidth -= charWidth + 2;
	        }
	    }
	    
	    // 文本绘制完成，显示最终结果
	    GameConfig.gameCanvas.refresh();
	    // The last page is held for delayMillis as well.
	    GameConfig.sleepMillis(delayMillis);
	}
	
	/*:
	 * 功能：在方框内以打字机效果绘制文本
	 * 参数：
	 *   stage - 舞台对象
	 *   g - 图形上下文对象
	 *   text - 要显示的文本
	 *   alignment - 排版方向 (0:横排从左到右, 1:竖排从右到左)
	 *   x - 起始X坐标
	 *   y - 起始Y坐标
	 *   width - 显示区域宽度
	 *   height - 显示区域高度
	 *   charWidth - 字符宽度
	 *   charHeight - 字符高度
	 */
	public static void drawTypedTextInBox(Stage stage, Graphics g, String text, int alignment,
	        int x, int y, int width, int height, int charWidth, int charHeight) 		
	{
	    // No frame is drawn here. Every character takes the caller's fixed cell of charWidth by
	    // charHeight; the font's own widths are used only in the size checks. Alignment 1 fills
	    // columns from top to bottom, starting at the right edge and moving left. text must be
	    // non-empty, because of charAt(0) below.
	    if (guardKey17 != ImageSplashCanvas.keyTable[17]) {
	        return;
	    }
		
	    // 参数校验
	    if (text == null)		
	    {
	    	return;
	    } 
	    
	    if (height < g.getFont().getHeight()) 
	    {
	        System.out.println("Error: not enough HEIGHT to draw.");
	        return;
	    }

	    if (width < g.getFont().charWidth(text.charAt(0))) 
	    {
	        System.out.println("Error: not enough WIDTH to draw.");
	        return;
	    }

	    textColor = 0x000000;

	    // 初始化剩余宽度和高度
	    remainingWidth = width;
	    remainingHeight = height;

	    // 初始化起始坐标
	    int startX = x;
	    int startY = y;

	    if (alignment == 1) 
	    {												  
	        // Example: x 20, width 100 and charWidth 16 start the first column at 104.
	        startX = x + width - charWidth;
	    }

	    boolean writing = false;     

	    for (int i = 0; i < text.length(); ++i) 
	    {
	        // alignment doubles as parseTextCode's mode, so '|' ends the current line in mode 0
	        // and the current column in mode 1.
	        int pCode = parseTextCode(text, alignment, charWidth, charHeight, i);
	        if (pCode != 0) 
	        {
	            i += pCode - 1;
	        } 
	        else
	        {
	            if (alignment == 0) 
	            {											
	                // 检查当前行是否还有足够空间绘制当前字符
	                if (remainingWidth < charWidth) 
	                {
	                    // 进入下一行
	                    remainingHeight -= charHeight;
	                    remainingWidth = width;
	                    startX = x;
	                    startY += charHeight;
	                }

	                // When the next line would not fit, the page is shown and flushed, and
	                // stage.paint(g) then repaints the background to clear the box. There is no
	                // pause between pages here.
	                if (remainingHeight < charHeight) 
	            	{
	                    writing = false;
	                    GameConfig.gameCanvas.refresh();
	                    GameConfig.flushDisplay();
	                    stage.paint(g);
	                    remainingHeight = height;
	                    remainingWidth = width;
	                    startX = x;
	                    startY = y;
	                }
	            } 
	            else 
	            {												
	                // 检查当前列是否还有足够空间绘制当前字符
	                if (remainingHeight < charHeight) 
	                {
	                    // 进入下一列
	                    remainingWidth -= charWidth;
	                    remainingHeight = height;
	                    startY = y;
	                    // Columns advance leftward by one cell width.
	                    startX -= charWidth;
	                }

	                if (remainingWidth < charWidth) 
	                {
	                    writing = false;
	                    GameConfig.gameCanvas.refresh();
	                    GameConfig.flushDisplay();
	                    stage.paint(g);
	                    remainingHeight = height;
	                    remainingWidth = width;
	                    startX = x + width - charWidth;             
	                    startY = y;
	                }
	            }

	            if (!writing)  		
	            {
	                for (int cCount = 3; cCount > 0; --cCount) 
	                {
	                    // The same three-step clip reveal as in drawTypedText, sized by the fixed
	                    // cell.
	                    GameCanvas.pushClip(g, startX, startY, (charWidth + 2) / cCount, (charHeight + 2) / cCount);
	                    g.setColor(shadowColor);
	                    g.drawChar(text.charAt(i), startX + 1, startY + 1, 0);
	                    g.setColor(textColor);
	                    g.drawChar(text.charAt(i), startX, startY, 0);
	                    GameCanvas.restoreClip(g);

	                    GameConfig.gameCanvas.refresh();

	                }
	                // Each character is followed by a 120 ms pause.
	                GameConfig.frameDelay(60 * 2);
	            } 
	            else 
	            {
	                g.setColor(shadowColor);
	                g.drawChar(text.charAt(i), startX + 1, startY + 1, 0);
	                g.setColor(textColor);
	                g.drawChar(text.charAt(i), startX, startY, 0);
	            }

	            if (alignment == 0) 
	            {
	                // Cells abut with no gap, unlike the +2 advance in drawTypedText.
	                startX += charWidth;
	                remainingWidth -= charWidth;
	            } 
	            else 
	            {
	                startY += charHeight;
	                remainingHeight -= charHeight;
	            }
	        }
	    }
	    GameConfig.gameCanvas.refresh();
	    GameConfig.flushDisplay();
	}

	/*:
	 * 功能：带滚动条滚动文本
	 * 参数：
	 *   g - 图形上下文对象
	 *   text - 要显示的文本
	 *   addVersion - 是否添加版本信息 
	 */
	public static void showScrollingText(Graphics g, String text, boolean addVersion) 
	{
	    // MathUtil.splitText breaks the text at '|' and at screenWidth - 25 pixels. Scrolling
	    // moves one whole page at a time. Only back ends the loop.
	    if (guardKey17 != ImageSplashCanvas.keyTable[17]) {
	        return;
	    }
	    // 将文本按'|'分割为多行
	    String[] lines = MathUtil.splitText(text, '|', GameCanvas.screenWidth - 25);
	    
	    // 如果需要，添加版本信息行
	    if (addVersion) 
	    {
	        // 扩展数组并添加版本行
	        String[] newLines = new String[lines.length + 1];
	        MathUtil.copyArray(lines, 0, newLines, 0, lines.length);
	        newLines[newLines.length - 1] = "版本:1.00";
	        lines = newLines;
	    }
	    
	    // 计算可见区域
	    int verticalSpacing = (GameCanvas.screenHeight - 12 - 4) / GameCanvas.fontLineHeight;		// 可见行数
	    // This counts pages, not lines. It is multiplied by verticalSpacing before being passed to
	    // drawItemGrid, which uses that offset unchanged.
	    int scrollOffset = 0;																		// 滚动页数
	    boolean scrollingDone = false;																// 滚动完成标志
	    
	    // 主显示循环
	    while (!scrollingDone) 
	    {
	        GameCanvas.updateInputState();
	        
	        // 绘制当前可见的文本行
	        drawItemGrid(g, null, lines, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight,
	                scrollOffset * verticalSpacing, -1, 1, addVersion ? 2 : 0, false);
	        
	        // 处理上下滚动
	        if (GameCanvas.isPressed(1)) 
	        {
	            // 向上滚动
	            --scrollOffset;
	            scrollOffset = Math.max(scrollOffset, 0);
	        } 
	        else if (GameCanvas.isPressed(16)) 
	        {
	            // 向下滚动
	            ++scrollOffset;
	            scrollOffset = Math.min(scrollOffset, (lines.length - 1) / verticalSpacing);
	        } 
	        else if (GameCanvas.isBackPressed()) 
	        {
	            // 退出滚动
	            scrollingDone = true;
	        }
	        
	        GameCanvas.clearReleased();
	        GameConfig.gameCanvas.refresh();
	        GameConfig.frameDelay(30L * 2);
	    }
	}

	/*:
	 * 功能：加载UI资源（仅首次调用时加载）
	 */
	public static void loadUiResources() 
	{
	    // Loads once; later calls do nothing. It must run before any screen that reads
	    // uiRoot.panels.
	    if (guardKey16 != ImageSplashCanvas.keyTable[16]) {
	        return;
	    }
	    if (uiRoot == null) 
	    {
	        uiRoot = new BattleScene(GameConfig.gameCanvas);
	        uiRoot.loadResource("/sysui.bin");
	    }
	}

	public static void onReset() 
	{
	    if (guardKey14 != ImageSplashCanvas.keyTable[14]) {
	        return;
	    }
	}

	/*:
	 * 功能：显示选项菜单
	 * 参数：
	 *   g - 图形上下文对象
	 */
	public static void showOptionsMenu(Graphics g) {
	    // menuLabels is static, so the label written here for entry 5 stays in place after the
	    // menu closes.
	    if (guardKey17 != ImageSplashCanvas.keyTable[17]) {
	        return;
	    }
	    boolean menuDone = false;

	    // 根据当前音乐状态设置菜单标签
	    if (MathUtil.musicEnabled) 
	    {
	        // The label is set from the current music state before the first draw and again
	        // whenever entry 5 toggles it.
	        menuLabels[5] = "关闭音乐";
	    } 
	    else 
	    {
	        menuLabels[5] = "音乐开启";
	    }

	    // 定义菜单位置和尺寸
	    int fixedWidth = 128;
	    int menuWidth = fixedWidth;
	    // The height is rows * line height + 16, capped at the screen height. For example, 7
	    // entries at 20 pixels give 156.
	    int menuHeight = Math.min(GameCanvas.screenHeight, 
	                           (menuLabels.length) * 
	                           (GameCanvas.fontLineHeight) + 
	                           (12 + 4));
	    int menuX = (GameCanvas.screenWidth - menuWidth) / 2;
	    int menuY = (GameCanvas.screenHeight - menuHeight) / 2;

	    int selectedIndex = 0;
	    int menuStartIndex = 0;
	    int columnCount = 1;
	    int visibleRows = (menuHeight - 12 - 4) / (GameCanvas.fontLineHeight);

	    // 主循环处理用户输入和绘制
	    while (!menuDone)
	    {
	        GameCanvas.updateInputState();

	        // 绘制菜单
	        drawItemGrid(g, null, menuLabels, menuX, menuY, menuWidth, menuHeight, 
                    menuStartIndex, selectedIndex, columnCount, 2, false);

	        // 处理上下键导航
	        if (GameCanvas.isPressed(1)) 
	        {
	            --selectedIndex;
	            
	            // Moving past either end wraps around. Up from the first entry jumps to the last
	            // and scrolls so that the last page ends on it. Down from the last entry returns
	            // to the top.
	            if (selectedIndex < menuStartIndex) 
	            {
	                --menuStartIndex;
	            }
	            
	            if (selectedIndex < 0) 
	            {
	                selectedIndex = menuLabels.length - 1;
	                // Example: 7 entries with 5 visible rows put the window start at 2.
	                menuStartIndex = Math.max(0, 
	                                        menuLabels.length - (visibleRows) * columnCount);
	            }
	        } 
	        else if (GameCanvas.isPressed(16)) 
	        {
	            ++selectedIndex;
	            
	            if (selectedIndex > menuStartIndex + (visibleRows) * columnCount - 1) 
	            {
	                ++menuStartIndex;
	            }
	            
	            // Runs after the scroll step, so the wrap resets both the selection and the window
	            // start to 0.
	            if (selectedIndex >= menuLabels.length) 
	            {
	                selectedIndex = 0;
	                menuStartIndex = 0;
	            }
	        } 
	        else if (GameCanvas.isConfirmPressed()) 
	        {
	            // 处理菜单选择
	            switch (selectedIndex) 
	            {
	                case 0:     // 多倍经验
	                    // Entry 0 stops offering the upgrade once expMultiplier reaches 4.
	                    if (GameConfig.expMultiplier == 4) 
	                    {
	                        showMessage(GameConfig.screenGraphics, 
	                                  "已经到达上限"
	                                , 20);
	                    } 
	                    else 
	                    {
	                        String message = "增加获得经验倍数(当前为" + GameConfig.expMultiplier + "倍)";
	                        // The '|' makes the fixed text appended by confirmUnlock start on a
	                        // new line.
	                        message += '|';

	                        if (confirmUnlock(message, 10)) 
	                        {
	                            ++GameConfig.expMultiplier;
	                            showMessage(GameConfig.screenGraphics, "破解成功", 15);
	                            showMessage(GameConfig.screenGraphics, 
	                                      "当前倍数：" + GameConfig.expMultiplier, 15);
	                            GameConfig.applyEvent(2);
	                        } 
	                        else 
	                        {
	                            showMessage(GameConfig.screenGraphics, "破解失败", 15);
	                        }
	                        menuDone = true;
	                    }
	                    break;

	                case 1:     // 四倍金钱
	                    if (GameConfig.unlockState == 4) 
	                    {
	                        showMessage(GameConfig.screenGraphics, "已经开启", 20);
	                    } 
	                    else 
	                    {
	                        String message = "开启战斗后获得四倍金钱奖励。";

	                        if (confirmUnlock(message, 19)) 
	                        {
	                            GameConfig.unlockState = 4;
	                            showMessage(GameConfig.screenGraphics, "破解成功", 15);
	                            GameConfig.applyEvent(2);
	                        } 
	                        else 
	                        {
	                            showMessage(GameConfig.screenGraphics, "破解失败", 15);
	                        }
	                        menuDone = true;
	                    }
	                    break;

	                case 2:     // 继续游戏
	                    menuDone = true;
	                    break;

	                case 3:     // 保存记录
	                    // Save keeps the menu open. Continue, load, exit and every unlock attempt
	                    // close it, whether the attempt succeeds or not.
	                    GameConfig.applyEvent(1);
	                    showMessage(GameConfig.screenGraphics, "记录保存完成", 15);
	                    break;

	                case 4:     // 读取记录
	                    GameConfig.loadProgress();
	                    GameConfig.enterLoadedScene();
	                    menuDone = true;
	                    break;

	                case 5:     // 音乐开关
	                    MathUtil.musicEnabled = !MathUtil.musicEnabled;

	                    if (MathUtil.musicEnabled) 
	                    {
	                        menuLabels[5] = "关闭音乐";
	                        MathUtil.playBgm(MathUtil.bgmTrack, MathUtil.bgmLoop);
	                    } 
	                    else 
	                    {
	                        menuLabels[5] = "音乐开启";
	                        MathUtil.stopBgm();
	                    }
	                    break;

	                case 6:     // 退出游戏
	                    GameConfig.setScene(0, -1, -1, -1);
	                    menuDone = true;
	                    break;
	            }
	        } 
	        else if (GameCanvas.isBackPressed()) 
	        {
	            menuDone = true;
	        }
	        
	        GameCanvas.clearReleased();
	        GameConfig.gameCanvas.refresh();
	        GameConfig.frameDelay(30L * 2);
	    }
	}

	/*:
	 * 功能：显示状态界面
	 * 参数：
	 *   g - 图形上下文对象
	 *   stage - 当前舞台对象
	 */
	public static void showStatusScreen(Graphics g, Stage stage) {
	    // Requires loadUiResources to have run. counters[0] of panel 0 holds the selected
	    // sub-screen, kept within 0 to 5.
	    if (guardKey17 != ImageSplashCanvas.keyTable[17]) {
	        return;
	    }
	    boolean exitFlag = false;
	    int elapsed = 0;

	    // Gold is pushed to the panel on entry and again after each sub-screen, since buying and
	    // selling there change party.gold.
	    uiRoot.panels[0].setGold(GameConfig.party.gold);

	    while (!exitFlag) {
	        GameCanvas.updateInputState();

	        // 处理左右键输入以切换子菜单
	        if (GameCanvas.isPressed(64) || 
	            GameCanvas.isPressed(4)) {
	            
	            // The left and right codes are tested together, and 64 then picks the direction.
	            int menuIndex = uiRoot.panels[0].counters[0];
	            
	            if (GameCanvas.isPressed(64)) {
	                --menuIndex;
	            } else {
	                ++menuIndex;
	            }
	            
	            // 限制索引范围在0-5之间
	            menuIndex = MathUtil.clampIndex(menuIndex, 0, 5);
	            uiRoot.panels[0].counters[0] = menuIndex;
	        }

	        // 处理菜单选择
	        if (GameCanvas.isConfirmPressed()) {
	            // The background is repainted before entering, so the sub-screen draws over a
	            // fresh scene.
	            stage.paint(g);
	            
	            // 进入子菜单前调整绘图上下文
	            g.translate(32, 50);

	            // Sub-screens draw inside a 176x220 area offset by (32, 50). The translate is
	            // applied before the clip and undone after it, and screenWidth and screenHeight
	            // are faked for the duration. Afterwards they are set back to fixed values of
	            // 240x320, not to the values they held before, so this screen assumes that screen
	            // size.
	            GameCanvas.pushClip(g, 0, 0, 176, 221);
	            GameCanvas.screenWidth = 176;
	            GameCanvas.screenHeight = 220;
	            
	            // 根据当前选择显示相应界面
	            switch (uiRoot.panels[0].counters[0]) {
	                case 0:
	                    showHeroStatus(g);
	                    break;
	                case 1:
	                    showEquipScreen(g);
	                    break;
	                case 2:
	                    showItemScreen(g);
	                    break;
	                case 3:
	                    showSkillScreen(g);
	                    break;
	                case 4:
	                    showBookScreen(g);
	                    break;
	                case 5:
	                    showChapterList(g);
	                    break;
	            }
	            
	            // 恢复屏幕尺寸
	            GameCanvas.screenWidth = 240;
	            GameCanvas.screenHeight = 320;
	            GameCanvas.restoreClip(g);
	            
	            // 恢复绘图上下文
	            g.translate(-32, -50);

	            // 更新金钱显示
	            uiRoot.panels[0].setGold(GameConfig.party.gold);

	        } 
	        else if (GameCanvas.isBackPressed()) {
	            exitFlag = true;
	        }
	        
	        // 渲染背景和UI
	        stage.paint(g);
	        uiRoot.panels[0].render(g, elapsed, 0);

	        // 更新显示
	        GameCanvas.clearReleased();
	        GameConfig.gameCanvas.refresh();
	        GameConfig.frameDelay(30L * 2);
	        
	        ++elapsed;
	    }
	}

	/*:
	 * 功能：显示角色状态界面
	 * 参数：
	 *   g - 图形上下文对象
	 */
	public static void showHeroStatus(Graphics g) {
	    if (guardKey17 != ImageSplashCanvas.keyTable[17]) {
	        return;
	    }
	    boolean exitFlag = false;
	    int targetIndex = 0;

	    // Always starts on party member 0.
	    uiRoot.panels[1].bindStats((Hero) GameConfig.party.units[targetIndex]);
	    uiRoot.panels[4].showPartyFormation(GameConfig.party, targetIndex);

	    while (!exitFlag) 
	    {
	        GameCanvas.updateInputState();

	        uiRoot.panels[1].render(g, 0, 0);
	        uiRoot.panels[4].render(g, 0, 0);

	        // 处理左/右键切换角色
	        if (GameCanvas.isPressed(68))
	        {
	            // 68 tests the codes 64 and 4 at once (64 + 4). Inside the branch, 64 picks the
	            // direction.
	            int previousIndex = targetIndex;
	            
	            // 切换到下一个/上一个角色
	            if (GameCanvas.isPressed(64)) 
	            {
	                --targetIndex;
	            } 
	            else 
	            {
	                ++targetIndex;
	            }
	            
	            // 限制目标索引范围
	            targetIndex = MathUtil.clampIndex(targetIndex, 0, 
	                                            GameConfig.party.memberCount - 1);
	            
	            // 如果当前角色未激活，尝试激活
	            if (!Hero.allHeroes[GameConfig.party.units[targetIndex].kind].dirty) 
	            {
	                // A member whose hero kind is not yet marked dirty must be activated first. A
	                // refusal, or any false return from activateRole, moves the index back to
	                // where it was.
	                if (!activateRole(targetIndex)) 
	                {
	                    targetIndex = previousIndex;
	                }
	            }

	            // 更新UI显示
	            if (targetIndex != previousIndex) 
	            {
	                uiRoot.panels[1].bindStats((Hero) GameConfig.party.units[targetIndex]);
	                uiRoot.panels[4].showPartyFormation(GameConfig.party, targetIndex);
	            }
	        } 
	        else if (GameCanvas.isBackPressed()) 
	        {
	            exitFlag = true;
	        }

	        GameCanvas.clearReleased();
	        GameConfig.gameCanvas.refresh();
	        GameConfig.frameDelay(30L * 2);
	    }
	}

	// 激活角色（带有解锁提示）
	public static boolean activateRole(int roleIndex) 
	{
	    // On success this marks the member's hero kind as dirty, which the screens treat as
	    // activated. It then moves the member and calls applyEvent(1) and applyEvent(2).
	    if (guardKey17 != ImageSplashCanvas.keyTable[17]) {
	        return false;
	    }
	    String reason = "该角色尚未激活，是否激活？";

	    if (confirmUnlock(reason, 13))
	    {
	        int roleKind = GameConfig.party.units[roleIndex].kind;
	        // The flag is set on the shared Hero.allHeroes entry, so it applies on every screen
	        // that checks the same kind.
	        Hero.allHeroes[roleKind].dirty = true;
	        
	        // 更新角色状态
	        GameConfig.party.moveMember(
	            GameConfig.party.count, 
	            GameConfig.party.units[roleIndex].kind
	        );
	        
	        GameConfig.applyEvent(1);
	        GameConfig.applyEvent(2);
	        
	        showMessage(GameConfig.screenGraphics, "激活成功", 15);
	        return true;
	    } 
	    else 
	    {
	        showMessage(GameConfig.screenGraphics, "破解失败", 15);
	        return false;
	    }
	}
	
	/*:
	 * 功能：显示装备界面
	 * 参数：
	 *   g - 图形上下文对象
	 */
	public static void showEquipScreen(Graphics g) {
	    if (guardKey15 != ImageSplashCanvas.keyTable[15]) {
	        return;
	    }
	    boolean exitFlag = false;
	    int currentIndex = 0;

	    // counters[0] of panel 2 is the equipment slot, kept within 0 to 4.
	    uiRoot.panels[2].counters[0] = 0;
	    uiRoot.panels[2].showEquipNames((Hero) GameConfig.party.units[currentIndex]);
	    uiRoot.panels[4].showPartyFormation(GameConfig.party, currentIndex);
	    uiRoot.panels[2].showSelectedEquip((Hero) GameConfig.party.units[currentIndex]);

	    while (!exitFlag) 
	    {
	        GameCanvas.updateInputState();

	        uiRoot.panels[2].render(g, 0, 0);
	        uiRoot.panels[4].render(g, 0, 0);

	        // 处理角色切换（左/右键）
	        if (GameCanvas.isPressed(68)) 
	        {
	            int oldIndex = currentIndex;
	            
	            // 切换到下一个/上一个角色
	            if (GameCanvas.isPressed(64)) 
	            {
	                --currentIndex;
	            } 
	            else 
	            {
	                ++currentIndex;
	            }
	            
	            currentIndex = MathUtil.clampIndex(currentIndex, 0, 
	                                             GameConfig.party.memberCount - 1);
	            
	            // 激活新角色（如果尚未激活）
	            if (!Hero.allHeroes[GameConfig.party.units[currentIndex].kind].dirty) 
	            {
	                if (!activateRole(currentIndex)) 
	                {
	                    currentIndex = oldIndex;
	                }
	            }

	            // 更新装备显示
	            if (currentIndex != oldIndex) 
	            {
	                uiRoot.panels[4].showPartyFormation(GameConfig.party, currentIndex);
	                uiRoot.panels[2].showEquipNames((Hero) GameConfig.party.units[currentIndex]);
	                uiRoot.panels[2].showSelectedEquip((Hero) GameConfig.party.units[currentIndex]);
	            }
	        } 
	        // 处理装备槽位切换（上/下键）
	        else if (GameCanvas.isPressed(17)) 
	        {
	            int equipSlot = uiRoot.panels[2].counters[0];
	            
	            // 切换到下一个/上一个装备槽
	            if (GameCanvas.isPressed(1)) 
	            {
	                --equipSlot;
	            } 
	            else 
	            {
	                ++equipSlot;
	            }
	            
	            // 限制槽位索引范围（0-4）
	            equipSlot = MathUtil.clampIndex(equipSlot, 0, 4);
	            
	            uiRoot.panels[2].counters[0] = equipSlot;
	            uiRoot.panels[2].showSelectedEquip((Hero) GameConfig.party.units[currentIndex]);
	        } 
	        // 处理装备槽位选择（MENU键）
	        else if (GameCanvas.isConfirmPressed()) 
	        {
	            // Any nested dialog that calls drawActiveLayers will repaint panels 2 and 4
	            // underneath it.
	            activeLayers = new int[]{2, 4};
	            showSlotPicker(g, uiRoot.panels[2].counters[0], 
	                         (Hero) GameConfig.party.units[currentIndex]);
	        } 
	        else if (GameCanvas.isBackPressed()) 
	        {
	            exitFlag = true;
	        }

	        GameCanvas.clearReleased();
	        GameConfig.gameCanvas.refresh();
	        GameConfig.frameDelay(30L * 2);
	    }
	}

	/*:
	 * 功能：显示装备槽选择器界面
	 * 参数：
	 *   g - 图形上下文对象
	 *   slotIndex - 当前装备槽索引
	 *   currentHero - 当前选中的英雄角色
	 */
	public static void showSlotPicker(Graphics g, int slotIndex, Hero currentHero)
	{
	    if (guardKey16 != ImageSplashCanvas.keyTable[16]) {
	        return;
	    }
	    boolean exitFlag = false;

	    // Row 0 is "remove". Rows 1 to itemIds.length map to itemIds[row - 1].
	    uiRoot.panels[6].counters[0] = 0;
	    // This replaces the shared itemIds with the items that can go into this slot.
	    itemIds = uiRoot.panels[6].filterEquippable(currentHero, slotIndex);

	    while (!exitFlag) 
	    {
	        GameCanvas.updateInputState();

	        // 依次渲染各个UI层
	        uiRoot.panels[2].render(g, 0, 0);
	        uiRoot.panels[4].render(g, 0, 0);
	        uiRoot.panels[6].render(g, 0, 0);

	        // 处理装备选择滚动（上/下键）
	        if (GameCanvas.isPressed(17)) 
	        {
	            // 17 tests the codes 1 and 16 together (1 + 16). The upper bound below is
	            // itemIds.length rather than length - 1 because of the extra row 0; for example, 3
	            // items give rows 0 to 3.
	            int selectionIndex = uiRoot.panels[6].counters[0];
	            
	            // 上下键选择不同装备
	            if (GameCanvas.isPressed(1)) 
	            {
	                --selectionIndex;
	            } 
	            else 
	            {
	                ++selectionIndex;
	            }
	            
	            // 限制选择索引范围（0为卸下装备）
	            selectionIndex = MathUtil.clamp(selectionIndex, 0, itemIds.length);
	            uiRoot.panels[6].counters[0] = selectionIndex;
	        } 
	        else if (GameCanvas.isConfirmPressed()) 
	        {
	            // On row 0, an empty slot just closes the picker, and a filled slot is unequipped
	            // with -1. This keeps equipItemToSlot from seeing -1 for an empty slot.
	            if (uiRoot.panels[6].counters[0] != 0) 
	            {
	                // 从装备列表中选择装备
	                equipItemToSlot(g, currentHero, slotIndex, 
	                              itemIds[uiRoot.panels[6].counters[0] - 1], false);
	            } 
	            else if (currentHero.itemSlots[slotIndex] == -1) 
	            {
	                exitFlag = true;
	            } 
	            else 
	            {
	                equipItemToSlot(g, currentHero, slotIndex, -1, false);
	            }
	        } 
	        else if (GameCanvas.isBackPressed()) 
	        {
	            exitFlag = true;
	        }
	        
	        GameCanvas.clearReleased();
	        GameConfig.gameCanvas.refresh();
	        GameConfig.frameDelay(30L * 2);
	    }
	}

	/*:
	 * 功能：显示装备对比界面并确认更换
	 * 参数：
	 *   g - 图形上下文对象
	 *   currentHero - 当前选中的英雄角色
	 *   slotIndex - 装备槽索引
	 *   itemId - 装备物品ID（-1为卸下）
	 *   batchMode - 是否从物品列表中直接装备
	 */
	public static void equipItemToSlot(Graphics g, Hero currentHero, int slotIndex, 
	                                   int itemId, boolean batchMode) {
	    // itemId -1 means unequip. Callers must not pass -1 for a slot that is already empty,
	    // because the first branch would then read TileData.items[-1].
	    if (guardKey17 != ImageSplashCanvas.keyTable[17]) {
	        return;
	    }
	    boolean exitFlag = false;

	    // 设置装备比较显示
	    if (currentHero.itemSlots[slotIndex] == -1)
	    {
	        // An empty slot compares nothing against the new item, and unequipping compares the
	        // old item against nothing.
	        uiRoot.panels[7].showStatDiff(null, TileData.items[itemId]);
	    } 
	    else if (itemId == -1) 
	    {
	        uiRoot.panels[7].showStatDiff(
	            TileData.items[currentHero.itemSlots[slotIndex]], null);
	    } 
	    else 
	    {
	        uiRoot.panels[7].showStatDiff(
	            TileData.items[currentHero.itemSlots[slotIndex]], 
	            TileData.items[itemId]);
	    }

	    // 设置按钮布局
	    uiRoot.panels[14].layoutButtons(18, 28, 140, 160);

	    while (!exitFlag) 
	    {
	        GameCanvas.updateInputState();

	        // 绘制装备详情框架和比较内容
	        drawFrame(g, 18, 28, 140, 160, true);
	        uiRoot.panels[7].render(g, 0, 0);
	        uiRoot.panels[14].render(g, 0, 0);

	        // MENU键确认装备更换
	        if (GameCanvas.isConfirmPressed()) 
	        {
	            currentHero.setItemSlot(slotIndex, itemId);

	            // From the item list (batchMode), the list is refreshed and a message is shown.
	            // From the slot picker, the equipment panel and the candidate list are rebuilt
	            // instead.
	            if (batchMode) 
	            {
	                refreshEquipment();
	                showMessageOverMenu(g, "装备成功", 30);
	            } 
	            else 
	            {
	                uiRoot.panels[2].showEquipNames(currentHero);
	                uiRoot.panels[2].showSelectedEquip(currentHero);
	                
	                int preserved = uiRoot.panels[6].counters[0];
	                itemIds = uiRoot.panels[6].filterEquippable(currentHero, slotIndex);
	                
	                // The cursor is kept unless it now points past the end. For example, with the
	                // cursor on row 4 and a list that shrank to 3, the cursor moves to row 3.
	                if (preserved > itemIds.length) 
	                {
	                    uiRoot.panels[6].counters[0] = itemIds.length;
	                }
	            }
	            exitFlag = true;
	        } 
	        // 软键取消操作
	        else if (GameCanvas.isBackPressed()) 
	        {
	            exitFlag = true;
	        }

	        GameCanvas.clearReleased();
	        GameConfig.gameCanvas.refresh();
	        GameConfig.frameDelay(30L * 2);
	    }
	}

	/*:
	 * 功能：显示物品界面（装备/道具两种模式切换）
	 * 参数：
	 *   g - 图形上下文对象
	 */
	public static void showItemScreen(Graphics g) {
	    if (guardKey15 != ImageSplashCanvas.keyTable[15]) {
	        return;
	    }
	    boolean done = false;

	    actionEnabled = true;
	    // Starts in consumables mode. counters[0] of panel 8 is 0 for mode 1 and 1 for mode 0.
	    menuMode = 1;
	    uiRoot.panels[8].counters[0] = 0;
	    uiRoot.panels[3].counters[0] = 0;

	    uiRoot.panels[8].highlightSelection();
	    refreshEquipment();

	    while (!done) {
	        GameCanvas.updateInputState();

	        uiRoot.panels[3].render(g, 0, 0);
	        uiRoot.panels[8].render(g, 0, 0);

	        // 处理左右键切换物品模式
	        if (GameCanvas.isPressed(68)) {
	            // 68 toggles between the two lists. The list and selection are reloaded each time.
	            if (uiRoot.panels[8].counters[0] == 0) {
	                uiRoot.panels[8].counters[0] = 1;
	                menuMode = 0;
	            } else {
	                uiRoot.panels[8].counters[0] = 0;
	                menuMode = 1;
	            }
	            
	            uiRoot.panels[8].highlightSelection();
	            refreshEquipment();
	        } 
	        // 处理上下键选择物品
	        else if (GameCanvas.isHeld(17) && actionEnabled) {
	            int oldIndex = uiRoot.panels[3].counters[0];
	            int newIndex = oldIndex;
	            
	            if (GameCanvas.isHeld(1)) {
	                --newIndex;
	            } else {
	                ++newIndex;
	            }
	            
	            newIndex = MathUtil.clamp(newIndex, 0, itemIds.length - 1);
	            
	            // showItem returns the record that the action menu and its sub-dialogs later cast
	            // and use.
	            if (newIndex != oldIndex) {
	                uiRoot.panels[3].counters[0] = newIndex;
	                selectedItem = uiRoot.panels[3].showItem(itemIds[newIndex], menuMode);
	                uiRoot.panels[3].updateArrows(itemIds);
	            }
	        } 
	        // 处理菜单选择
	        else if (GameCanvas.isConfirmPressed() && actionEnabled) {
	            // Nested dialogs repaint the list and the tab panel underneath.
	            activeLayers = new int[]{3, 8};
	            showActionMenu(g);
	        } 
	        // 处理软键一（取消/退出）
	        else if (GameCanvas.isBackPressed()) {
	            done = true;
	        }

	        GameCanvas.clearReleased();
	        GameConfig.gameCanvas.refresh();
	        GameConfig.frameDelay(30L * 2);
	    }
	}

	/*:
	 * 功能：显示角色技能界面
	 * 参数：
	 *   g - 图形上下文对象
	 */
	public static void showSkillScreen(Graphics g) 
	{
	    if (guardKey14 != ImageSplashCanvas.keyTable[14]) {
	        return;
	    }
	    boolean exitFlag = false;
	    int targetHero = 0;

	    actionEnabled = true;
	    uiRoot.panels[11].counters[0] = 0;

	    itemIds = uiRoot.panels[11].bindSkillList(
	        (Hero) GameConfig.party.units[targetHero]);

	    // 检查是否有可显示的技能
	    if (itemIds.length == 0) 
	    {
	        uiRoot.panels[10].showSkillDescription((short) -1);
	        actionEnabled = false;
	    } 
	    else 
	    {
	        int selectedIndex = uiRoot.panels[11].counters[0];
	        uiRoot.panels[10].showSkillDescription(itemIds[selectedIndex]);
	        actionEnabled = true;
	    }

	    // 绑定当前英雄信息到UI
	    uiRoot.panels[4].showPartyFormation(GameConfig.party, targetHero);
	    uiRoot.panels[10].updateArrowsAt(
	        uiRoot.panels[11].counters[0], itemIds);

	    while (!exitFlag) 
	    {
	        GameCanvas.updateInputState();

	        // 渲染UI元素
	        uiRoot.panels[10].render(g, 0, 0);
	        uiRoot.panels[4].render(g, 0, 0);
	        uiRoot.panels[11].render(g, 0, 0);

	        // 处理角色切换（左右键）
	        if (GameCanvas.isPressed(68)) 
	        {
	            int previousHero = targetHero;
	            
	            if (GameCanvas.isPressed(64)) 
	            {
	                targetHero--;
	            } 
	            else 
	            {
	                targetHero++;
	            }
	            
	            targetHero = MathUtil.clampIndex(targetHero, 0, 
	                GameConfig.party.memberCount - 1);
	            
	            // 检查角色是否已激活
	            if (!Hero.allHeroes[GameConfig.party.units[targetHero].kind].dirty) 
	            {
	                if (!activateRole(targetHero)) 
	                {
	                    targetHero = previousHero;
	                }
	            }
	            
	            if (targetHero != previousHero) 
	            {
	                uiRoot.panels[4].showPartyFormation(GameConfig.party, targetHero);
	                itemIds = uiRoot.panels[11].bindSkillList(
	                    (Hero) GameConfig.party.units[targetHero]);
	                
	                // 更新技能显示
	                if (itemIds.length == 0) 
	                {
	                    uiRoot.panels[10].showSkillDescription((short) -1);
	                    actionEnabled = false;
	                } 
	                else 
	                {
	                    if (uiRoot.panels[11].counters[0] >= itemIds.length) 
	                    {
	                        uiRoot.panels[11].counters[0] = itemIds.length - 1;
	                    }
	                    uiRoot.panels[10].showSkillDescription(
	                        itemIds[uiRoot.panels[11].counters[0]]);
	                    actionEnabled = true;
	                }
	            }
	            uiRoot.panels[10].updateArrowsAt(
	                uiRoot.panels[11].counters[0], itemIds);
	        }
	        
	        // 处理技能选择（上下键）
	        if (GameCanvas.isPressed(17) && actionEnabled) 
	        {
	            // This block and the character-switch block above are separate ifs, not an else-if
	            // chain, so both can act in the same pass. The chain begins at the confirm test.
	            int selection = uiRoot.panels[11].counters[0];
	            
	            if (GameCanvas.isPressed(1)) 
	            {
	                selection--;
	            } 
	            else
	            {
	                selection++;
	            }
	            
	            selection = MathUtil.clamp(selection, 0, itemIds.length - 1);
	            uiRoot.panels[11].counters[0] = selection;
	            uiRoot.panels[10].showSkillDescription(
	                itemIds[uiRoot.panels[11].counters[0]]);
	            uiRoot.panels[10].updateArrowsAt(
	                uiRoot.panels[11].counters[0], itemIds);
	        } 

	        // 处理菜单选择（显示详情）
	        if (GameCanvas.isConfirmPressed() && actionEnabled) 
	        {
	            // Stored as an Actor record, which showSubordinateScreen casts back.
	            selectedItem = Actor.all[itemIds[uiRoot.panels[11].counters[0]]];
	            activeLayers = new int[]{10, 4, 11};
	            showSubordinateScreen(g);
	        } 
	        // 处理软键（退出）
	        else if (GameCanvas.isBackPressed()) 
	        {
	            exitFlag = true;
	        }

	        GameCanvas.clearReleased();
	        GameConfig.gameCanvas.refresh();
	        GameConfig.frameDelay(30L * 2);
	    }
	}

	// 显示秘籍物品列表
	public static void showBookScreen(Graphics g) {
	    if (guardKey14 != ImageSplashCanvas.keyTable[14]) {
	        return;
	    }
	    boolean exitFlag = false;

	    // Book mode shares panel 3 and the shared itemIds with the item screen.
	    menuMode = 2;
	    actionEnabled = true;
	    uiRoot.panels[8].counters[0] = 0;
	    uiRoot.panels[3].counters[0] = 0;

	    uiRoot.panels[9].setTitle("秘籍");
	    refreshEquipment();

	    while (!exitFlag) 
	    {
	        GameCanvas.updateInputState();

	        // 渲染UI元素
	        uiRoot.panels[3].render(g, 0, 0);
	        uiRoot.panels[9].render(g, 0, 0);

	        // 处理物品浏览（上/下键）
	        if (GameCanvas.isHeld(17) && actionEnabled) 
	        {
	            int previousIndex = uiRoot.panels[3].counters[0];
	            int selectedIndex = previousIndex;
	            
	            if (GameCanvas.isHeld(1)) 
	            {
	                --selectedIndex;
	            } 
	            else 
	            {
	                ++selectedIndex;
	            }
	            
	            selectedIndex = MathUtil.clamp(selectedIndex, 0, itemIds.length - 1);
	            
	            if (selectedIndex != previousIndex) 
	            {
	                uiRoot.panels[3].counters[0] = selectedIndex;
	                selectedItem = uiRoot.panels[3].showItem(
	                    itemIds[selectedIndex], menuMode);
	                uiRoot.panels[3].updateArrows(itemIds);
	            }
	        }
	        // 处理物品操作（菜单键）
	        else if (GameCanvas.isConfirmPressed() && actionEnabled) 
	        {
	            activeLayers = null;
	            activeLayers = new int[]{3, 9};
	            showActionMenu(g);
	        }
	        // 处理退出（软键）
	        else if (GameCanvas.isBackPressed()) 
	        {
	            exitFlag = true;
	        }

	        GameCanvas.clearReleased();
	        GameConfig.gameCanvas.refresh();
	        GameConfig.frameDelay(30L * 2);
	    }
	}

	// 显示剧情章节列表
	public static void showChapterList(Graphics g) 
	{
	    if (guardKey16 != ImageSplashCanvas.keyTable[16]) {
	        return;
	    }
	    boolean exitFlag = 0 != 0;

	    uiRoot.panels[13].counters[0] = 0;
	    uiRoot.panels[13].setDescription(
	        GameConfig.chapterProgress,
	        GameConfig.rewardTables[0],
	        GameConfig.rewardTable[0],
	        GameConfig.rewardFlags
	    );

	    while (!exitFlag) 
	    {
	        GameCanvas.updateInputState();

	        // 渲染UI元素
	        uiRoot.panels[13].render(g, 0, 0);

	        // 处理导航（上/下键）
	        if (GameCanvas.isPressed(17)) 
	        {
	            int selectedIndex = uiRoot.panels[13].counters[0];
	            
	            if (GameCanvas.isPressed(1)) 
	            {
	                --selectedIndex;
	            } 
	            else 
	            {
	                ++selectedIndex;
	            }
	            
	            // The upper bound comes from the length of rewardTables[0].
	            uiRoot.panels[13].counters[0] = MathUtil.clamp(
	                selectedIndex, 0, GameConfig.rewardTables[0].length - 1);
	        }
	        // 处理章节选项（菜单键）
	        else if (GameCanvas.isConfirmPressed()) 
	        {
	            activeLayers = new int[]{13};
	            showChapterOptions(g, uiRoot.panels[13].counters[0]);
	        }
	        // 处理退出（软键）
	        else if (GameCanvas.isBackPressed()) 
	        {
	            exitFlag = true;
	        }

	        GameCanvas.clearReleased();
	        GameConfig.gameCanvas.refresh();
	        GameConfig.frameDelay(30L * 2);
	    }
	}

	/*:
	 * 功能：显示物品操作菜单（使用/出售）
	 * 参数：
	 *   g - 图形上下文对象
	 */
	public static void showActionMenu(Graphics g) {
	    if (guardKey16 != ImageSplashCanvas.keyTable[16]) {
	        return;
	    }
	    // This local array hides the static menuLabels. The options menu's labels are not
	    // affected.
	    final String[] menuLabels = {"使用", "出售"};
	    boolean exitFlag = false;
	    
	    // 初始化选择索引
	    int selectedIndex = 0;

	    while (!exitFlag) 
	    {
	        GameCanvas.updateInputState();

	        // 绘制UI元素
	        GameMenuUi.drawActiveLayers(g);
	        // The box is 100 wide, centred, at y 58, and 10 + 20 per entry high. Two entries give
	        // 50, with text at y 63 and 83.
	        GameMenuUi.drawFrame(
	            g,
	            (GameCanvas.screenWidth - 100) >> 1,
	            58,
	            100,
	            10 + 10 * menuLabels.length * 2,
	            true
	        );

	        // 绘制菜单选项
	        for (int i = 0; i < menuLabels.length; ++i) 
	        {
	            g.setColor(i == selectedIndex ? 0x000000 : 0xCCCCCC);
	            g.drawString(menuLabels[i], GameCanvas.screenWidth >> 1,
	                         63 + 10 * i * 2,
	                         Graphics.TOP | Graphics.HCENTER);
	        }

	        // 处理上下键导航
	        if (GameCanvas.isPressed(17)) 
	        {
	            if (GameCanvas.isPressed(1)) 
	            {
	                --selectedIndex;
	            } 
	            else 
	            {
	                ++selectedIndex;
	            }

	            selectedIndex = MathUtil.clampIndex(selectedIndex, 0, 
	                                              menuLabels.length - 1);
	        }
	        // 处理菜单选择
	        else if (GameCanvas.isConfirmPressed()) 
	        {
	            switch (selectedIndex) 
	            {
	                case 0: // 使用
	                    // Equipment and books always target one member. For consumables, the
	                    // item's mode decides.
	                    int targetCount = 1;
	                    
	                    // 道具模式下根据作用范围决定目标数量
	                    if (menuMode == 1) 
	                    {
	                        Obstacle item = (Obstacle) GameMenuUi.selectedItem;
	                        
	                        // Mode 2 targets the whole party. Mode 1 targets up to maxTargets
	                        // members, capped at the party size. Any other mode stays at 1.
	                        if (item.mode <= 2) 
	                        {
	                            if (item.mode == 2) 
	                            {
	                                targetCount = GameConfig.party.memberCount;
	                            }
	                            
	                            if (item.mode == 1) 
	                            {
	                                targetCount = Math.min(
	                                    item.maxTargets, 
	                                    GameConfig.party.memberCount
	                                );
	                            }
	                        } 
	                    }
	                    showTargetSelect(g, targetCount);
	                    break;
	                    
	                case 1: // 出售
	                    showSellScreen(g);
	                    break;
	            }

	            // 如果没有物品了，自动退出
	            if (itemIds.length == 0) 
	            {
	                // Closes once using or selling has emptied the current list.
	                exitFlag = true;
	            }
	        }
	        // 处理退出（软键）
	        else if (GameCanvas.isBackPressed()) 
	        {
	            exitFlag = true;
	        }

	        GameCanvas.clearReleased();
	        GameConfig.gameCanvas.refresh();
	        GameConfig.frameDelay(30L * 2);
	    }
	}

	/*:
	 * 功能：显示章节选项界面（剧情查看/领取奖励）
	 * 参数：
	 *   g - 图形上下文对象
	 *   chapterIndex - 章节索引
	 */
	public static void showChapterOptions(Graphics g, int chapterIndex) {
	    if (guardKey16 != ImageSplashCanvas.keyTable[16]) {
	        return;
	    }
	    final String[] menuLabels = {"剧情查看", "领取奖励"};
	    boolean exitFlag = false;
	    
	    // 初始化选择索引
	    int selectedIndex = 0;

	    while (!exitFlag) 
	    {
	        GameCanvas.updateInputState();

	        // 绘制UI元素
	        GameMenuUi.drawActiveLayers(g);
	        GameMenuUi.drawFrame(
	            g,
	            (GameCanvas.screenWidth - 100) >> 1,
	            58,
	            100,
	            10 + 10 * menuLabels.length * 2,
	            true
	        );

	        // 绘制菜单选项
	        for (int i = 0; i < menuLabels.length; ++i) 
	        {
	            g.setColor(i == selectedIndex ? 0x000000 : 0xCCCCCC);
	            g.drawString(menuLabels[i], GameCanvas.screenWidth >> 1,
	                         63 + 10 * i * 2,
	                         Graphics.TOP | Graphics.HCENTER);
	        }

	        // 处理上下键导航
	        if (GameCanvas.isPressed(17)) 
	        {
	            if (GameCanvas.isPressed(1)) 
	            {
	                --selectedIndex;
	            } 
	            else 
	            {
	                ++selectedIndex;
	            }

	            selectedIndex = MathUtil.clampIndex(selectedIndex, 0, 
	                                              menuLabels.length - 1);
	        }
	        // 处理菜单选择
	        else if (GameCanvas.isConfirmPressed()) 
	        {
	            switch (selectedIndex) 
	            {
	                case 0: // 剧情查看
	                    // The story text is shown for chapters up to and including
	                    // chapterProgress. Later chapters show rewardTable[1] instead.
	                    if (GameConfig.chapterProgress >= chapterIndex) 
	                    {
	                        showTextPanel(g, GameConfig.rewardTables[1][chapterIndex]);
	                    } 
	                    else 
	                    {
	                        showTextPanel(g, GameConfig.rewardTable[1]);
	                    }
	                    break;
	                    
	                case 1: // 领取奖励
	                    // A reward can be claimed once, and only for a chapter that has been
	                    // reached.
	                    if (GameConfig.rewardClaimed[chapterIndex]) 
	                    {
	                        showMessageOverMenu(g, "奖励已经领取", 10);
	                    } 
	                    else if (GameConfig.chapterProgress >= chapterIndex) 
	                    {
	                        claimChapterReward(g, chapterIndex);
	                    } 
	                    else 
	                    {
	                        showMessageOverMenu(g, "剧情尚未进行到", 10);
	                    }
	                    // This menu closes after any claim attempt.
	                    exitFlag = true;
	                    break;
	            }
	        }
	        // 处理退出（软键）
	        else if (GameCanvas.isBackPressed()) 
	        {
	            exitFlag = true;
	        }

	        GameCanvas.clearReleased();
	        GameConfig.gameCanvas.refresh();
	        GameConfig.frameDelay(30L * 2);
	    }
	}
	
	private static void claimChapterReward(Graphics g, int rewardIndex) {
	    if (guardKey15 != ImageSplashCanvas.keyTable[15]) {
	        return;
	    }
	    // rewardIndexes[rewardIndex] selects both the member added and the name shown in the
	    // message.
	    GameConfig.party.addMember(GameConfig.rewardIndexes[rewardIndex]);
	    
	    StringBuffer messageBuilder = new StringBuffer();
	    messageBuilder.append("成功领取");
	    messageBuilder.append(GameConfig.rewardNames[GameConfig.rewardIndexes[rewardIndex]]);
	    
	    // The claimed flag is set before the message, while the message still blocks.
	    GameConfig.rewardClaimed[rewardIndex] = true;
	    showMessageOverMenu(g, messageBuilder.toString(), 20);
	}

	/*:
	 * 功能：显示技能下级信息界面
	 * 参数：
	 *   g - 图形上下文对象
	 */
	public static void showSubordinateScreen(Graphics g) {
	    if (guardKey15 != ImageSplashCanvas.keyTable[15]) {
	        return;
	    }
	    final String[] menuLabels = {"下级条件", "下级威力"};
	    boolean exitFlag = false;
	    
	    // 初始化选择索引
	    int selectedIndex = 0;

	    while (!exitFlag) 
	    {
	        GameCanvas.updateInputState();

	        // 绘制UI元素
	        GameMenuUi.drawActiveLayers(g);
	        GameMenuUi.drawFrame(
	            g,
	            (GameCanvas.screenWidth - 100) >> 1,
	            58,
	            100,
	            10 + 10 * menuLabels.length * 2,
	            true
	        );

	        // 绘制菜单选项
	        for (int i = 0; i < menuLabels.length; ++i) 
	        {
	            g.setColor(i == selectedIndex ? 0x000000 : 0xCCCCCC);
	            g.drawString(menuLabels[i], GameCanvas.screenWidth >> 1,
	                         63 + 10 * i * 2,
	                         Graphics.TOP | Graphics.HCENTER);
	        }

	        // 处理上下键导航
	        if (GameCanvas.isPressed(17)) 
	        {
	            if (GameCanvas.isPressed(1)) 
	            {
	                --selectedIndex;
	            } 
	            else 
	            {
	                ++selectedIndex;
	            }

	            selectedIndex = MathUtil.clampIndex(selectedIndex, 0, 
	                                              menuLabels.length - 1);
	        }
	        // 处理菜单选择
	        else if (GameCanvas.isConfirmPressed()) 
	        {
	            String descriptionText = "";
	            
	            if (selectedIndex == 0) 
	            {
	                // selectedItem must be an Actor here, as set by showSkillScreen.
	                descriptionText = ((Actor) selectedItem).title;
	            } 
	            else 
	            {
	                descriptionText = ((Actor) selectedItem).summary;
	            }
	            
	            showTextPanel(g, descriptionText);
	        }
	        // 处理退出（软键）
	        else if (GameCanvas.isBackPressed()) 
	        {
	            exitFlag = true;
	        }

	        GameCanvas.clearReleased();
	        GameConfig.gameCanvas.refresh();
	        GameConfig.frameDelay(30L * 2);
	    }
	}

	/*:
	 * 功能：显示文本面板
	 * 参数：
	 *   g - 图形上下文对象
	 *   text - 要显示的文本内容
	 */
	public static void showTextPanel(Graphics g, String text) {
	    if (guardKey15 != ImageSplashCanvas.keyTable[15]) {
	        return;
	    }
	    final int MAX_LINE_WIDTH = 90;
	    // Line breaks are at '|' and at 90 pixels. The grid gets offset -1 and no selection, so it
	    // always shows from the first line and never scrolls. At 14-pixel rows that is at most
	    // (120-16)/14 = 7 lines.
	    final int PANEL_HEIGHT = 120;
	    
	    boolean exitFlag = false;
	    
	    // 将文本按指定宽度分行
	    String[] lines = MathUtil.splitText(text, '|', MAX_LINE_WIDTH);
	    
	    // 设置按钮布局
	    uiRoot.panels[14].layoutButtons(
	        (GameCanvas.screenWidth - 120) / 2,
	        30,
	        120,
	        PANEL_HEIGHT
	    );

	    while (!exitFlag) 
	    {
	        GameCanvas.updateInputState();

	        // 绘制文本面板
	        drawItemGrid(
	            g,
	            null,    // 不需要图标数组
	            lines,   // 文本内容数组
	            (GameCanvas.screenWidth - 120) / 2, // 面板X坐标
	            30,      // 面板Y坐标
	            120,     // 面板宽度
	            PANEL_HEIGHT, // 面板高度
	            -1,      // 滚动偏移量
	            -1,      // 无选中项
	            1,       // 列数
	            0,       // 左对齐
	            true     // 绘制选中背景
	        );

	        // 渲染按钮区域
	        uiRoot.panels[14].render(g, 0, 0);

	        // 处理退出输入（菜单键或软键）
	        if (GameCanvas.isConfirmPressed() || GameCanvas.isBackPressed()) 
	        {
	            exitFlag = true;
	        }

	        GameCanvas.clearReleased();
	        GameConfig.gameCanvas.refresh();
	        GameConfig.frameDelay(30L * 2);
	    }
	}

	/*:
	 * 功能：显示目标角色选择界面
	 * 参数：
	 *   g - 图形上下文对象
	 *   targetCount - 同时选中的角色数量
	 */
	public static void showTargetSelect(Graphics g, int targetCount) {
	    if (guardKey15 != ImageSplashCanvas.keyTable[15]) {
	        return;
	    }
	    // Closes on back, or once using items has emptied the list.
	    boolean exitFlag = false;
	    
	    // 初始化角色名称数组
	    String[] roleNames = new String[GameConfig.party.memberCount];
	    
	    // 获取所有队伍成员名称
	    for (int i = 0; i < GameConfig.party.memberCount; ++i) 
	    {
	        roleNames[i] = GameConfig.party.units[i].name;
	    }
	    
	    // 初始化选择状态数组
	    boolean[] selectionStates = new boolean[roleNames.length];
	    int selectedIndex = 0;

	    while (!exitFlag) 
	    {
	        GameCanvas.updateInputState();

	        // 绘制背景UI元素
	        GameMenuUi.drawActiveLayers(g);
	        GameMenuUi.drawFrame(
	            g,
	            (GameCanvas.screenWidth - 100) >> 1,
	            58,
	            100,
	            10 + 10 * roleNames.length * 2,
	            true
	        );

	        // 初始化所有选择状态为false
	        for (int i = 0; i < selectionStates.length; ++i) 
	        {
	            selectionStates[i] = false;
	        }

	        // 从当前索引起循环标记targetCount个角色为选中
	        for (int i = selectedIndex; i < selectedIndex + targetCount; ++i) 
	        {
	            // The highlighted run wraps around the party. For example, with 4 members, cursor
	            // 3 and a target count of 2, members 3 and 0 are marked. A count at least the
	            // party size marks everyone.
	            int roleIndex = i % roleNames.length;
	            selectionStates[roleIndex] = true;
	        }

	        // 绘制角色名称列表，选中的角色显示不同颜色
	        for (int i = 0; i < roleNames.length; ++i) 
	        {
	            if (selectionStates[i]) 
	            {
	                g.setColor(0x000000);
	            } 
	            else 
	            {
	                g.setColor(0xCCCCCC);
	            }
	            
	            g.drawString(roleNames[i], GameCanvas.screenWidth >> 1,
	                         63 + 10 * i * 2, Graphics.TOP | Graphics.HCENTER);
	        }

	        // 处理上下键导航
	        if (GameCanvas.isPressed(17)) 
	        {
	            if (GameCanvas.isPressed(1)) 
	            {
	                --selectedIndex;
	            } 
	            else 
	            {
	                ++selectedIndex;
	            }
	            
	            // The cursor itself does not wrap; only the highlighted run does.
	            selectedIndex = MathUtil.clampIndex(selectedIndex, 0, roleNames.length - 1);
	        }
	        // 处理菜单选择
	        else if (GameCanvas.isConfirmPressed())
	        {
	            useItemOnTarget(g, targetCount, selectedIndex, (BaseRecord) selectedItem);
	            
	            if (itemIds.length == 0) 
	            {
	                exitFlag = true;
	            }
	        }
	        // 处理退出（软键）
	        else if (GameCanvas.isBackPressed()) 
	        {
	            exitFlag = true;
	        }

	        GameCanvas.clearReleased();
	        GameConfig.gameCanvas.refresh();
	        GameConfig.frameDelay(30L * 2);
	    }
	}

	/*:
	 * 功能：对选中的角色使用当前物品
	 * 参数：
	 *   g - 图形上下文对象
	 *   selectionMode - 目标角色数量
	 *   selectedIndex - 首个目标角色索引
	 *   selectedItem - 当前选中的物品记录
	 */
	private static void useItemOnTarget(Graphics g, int selectionMode, 
	                                        int selectedIndex, BaseRecord selectedItem) {
	    if (guardKey15 != ImageSplashCanvas.keyTable[15]) {
	        return;
	    }
	    // selectionMode here is the number of targets, taken from showTargetSelect.
	    int result = 1;
		Hero hero;

	    switch (menuMode) 
	    {
	        case 0:     // 装备模式
	            hero = (Hero) GameConfig.party.units[selectedIndex];
	            // canEquip returns 0 when the item can be equipped, and 1, 2 or 3 for the refusal
	            // messages below.
	            result = hero.canEquip((TileData) selectedItem);
	            
	            // 根据装备结果显示相应消息
	            switch (result) 
	            {
	                case 0:     // 可以装备
	                    // The item's category is used as the slot index, and its kind as the item
	                    // id.
	                    equipItemToSlot(g, hero, selectedItem.category, selectedItem.kind, true);
	                    break;
	                case 1:     // 等级不足
	                    showMessageOverMenu(g, "级别不够", 50);
	                    break;
	                case 2:     // 性别不对
	                    showMessageOverMenu(g, "性别不对", 50);
	                    break;
	                case 3:     // 专属装备
	                    showMessageOverMenu(g, "专属装备", 50);
	                    break;
	            }
	            break;

	        case 1:     // 使用消耗品模式
	            int used = 0;
	            int sBonus = 0;
	            int hBonus = 0;
	            Hero actualCharacter;

	            // 对所有选中的角色使用物品
	            for (int i = 0; i < selectionMode; ++i) 
	            {
	                actualCharacter = (Hero) GameConfig.party.units[
	                    (selectedIndex + i) % GameConfig.party.memberCount];
	                // bonusCounter and lastMove are overwritten as scratch storage for the
	                // before-values, so the gains can be taken after receiveHit.
	                actualCharacter.bonusCounter = actualCharacter.curStats[5];
	                actualCharacter.lastMove = actualCharacter.currentHp;
	                
	                if (actualCharacter.receiveHit((Obstacle) selectedItem) == 0) 
	                {
	                    hBonus += actualCharacter.curStats[5] - actualCharacter.bonusCounter;
	                    sBonus += actualCharacter.currentHp - actualCharacter.lastMove;
	                    used = 1;
	                }
	            }

	            if (used != 0) 
	            {
	                // The item is removed once, however many members it affected. hBonus sums the
	                // curStats[5] gains and sBonus the currentHp gains; for example, gains of 30
	                // and 20 report 50.
	                GameConfig.party.removeKeyItem(selectedItem.kind);
	                refreshEquipment();
	                
	                StringBuffer messageBuilder = new StringBuffer();
	                messageBuilder.append("回血");
	                messageBuilder.append(hBonus);
	                messageBuilder.append("回精");
	                messageBuilder.append(sBonus);
	                showMessageOverMenu(g, messageBuilder.toString(), 10);
	            } 
	            else 
	            {
	                showMessageOverMenu(g, "使用物品失败", 10);
	            }
	            break;

	        case 2:     // 技能模式
	            hero = (Hero) GameConfig.party.units[selectedIndex];
	            result = hero.receiveHit((Obstacle) selectedItem);
	            
	            // 根据技能学习结果显示相应消息
	            switch (result) 
	            {
	                case 0:     // 技能升级成功
	                    StringBuffer messageBuilder = new StringBuffer();
	                    // The skill record is Actor.all[kind - 17]. For example, kind 22 gives
	                    // skill 5.
	                    messageBuilder.append(Actor.all[selectedItem.kind - 17].name);
	                    messageBuilder.append("升到");
	                    // The level shown is (kind - 17) % 4 + 1. For example, kind 22 gives 5 % 4
	                    // + 1 = 2.
	                    messageBuilder.append((selectedItem.kind - 17) % 4 + 1);
	                    messageBuilder.append("级");
	                    
	                    showMessageOverMenu(g, messageBuilder.toString(), 10);
	                    GameConfig.party.removeKeyItem(selectedItem.kind);
	                    refreshEquipment();
	                    break;
	                case 1:     // 技能等级过低
	                    showMessageOverMenu(g, "技能等级过低", 10);
	                    break;
	                case 2:     // 已领悟该技能
	                    showMessageOverMenu(g, "已领悟该技能", 10);
	                    break;
	                case 3:     // 生涩无法领悟
	                    showMessageOverMenu(g, "生涩无法领悟", 10);
	                    break;
	                case 4:     // 角色死亡无法使用
	                    showMessageOverMenu(g, "角色死亡无法使用", 10);
	                    break;
	                case 5:     // 成功领悟
	                    messageBuilder = new StringBuffer();
	                    // Drops the first character of the name, so the name must be non-empty.
	                    String heroNameWithoutPrefix = hero.name.substring(1);
	                    messageBuilder.append(heroNameWithoutPrefix);
	                    messageBuilder.append("领悟");
	                    messageBuilder.append(Actor.all[selectedItem.kind - 17].name);
	                    
	                    showMessageOverMenu(g, messageBuilder.toString(), 10);
	                    GameConfig.party.removeKeyItem(selectedItem.kind);
	                    refreshEquipment();
	                    break;
	            }
	            break;
	    }
	}

	/*:
	 * 功能：显示出售数量选择界面
	 * 参数：
	 *   g - 图形上下文对象
	 */
	public static void showSellScreen(Graphics g) {
	    if (guardKey14 != ImageSplashCanvas.keyTable[14]) {
	        return;
	    }
	    final int PANEL_WIDTH = 120;
	    final int PANEL_HEIGHT = 110;
	    final int PANEL_Y_OFFSET = 30;
	    
	    boolean exitFlag = false;
	    
	    // 初始化选择数量和可出售数量
	    int selectedQuantity = 0;
	    // getRemaining reports how many more can be held (0 means full in showPurchaseList), and
	    // 99 minus that is the sell limit. For example, 30 remaining allows 69 to be sold.
	    int availableQuantity = 99 - GameConfig.party.getRemaining(
	        selectedItem.kind, 
	        menuMode
	    );

	    // 显示物品详情
	    uiRoot.panels[12].showItemDetail(
	        (BaseRecord) selectedItem, 
	        selectedQuantity, 
	        availableQuantity, 
	        true
	    );

	    // 设置按钮布局
	    uiRoot.panels[14].layoutButtons(
	        (GameCanvas.screenWidth - PANEL_WIDTH) >> 1,
        	PANEL_Y_OFFSET,
	        PANEL_WIDTH,
	        PANEL_HEIGHT
	    );

	    while (!exitFlag) 
	    {
	        GameCanvas.updateInputState();

	        // 绘制背景层级
	        GameMenuUi.drawActiveLayers(g);
	        
	        // 绘制详情面板框架
	        drawFrame(
	            g,
	            (GameCanvas.screenWidth - PANEL_WIDTH) >> 1,
	            PANEL_Y_OFFSET,
	            PANEL_WIDTH,
	            PANEL_HEIGHT,
	            true
	        );
	        
	        // 渲染详情内容
	        uiRoot.panels[12].render(g, 0, 0);
	        uiRoot.panels[14].render(g, 0, 0);

	        // 处理数量调整（上/下键）
	        if (GameCanvas.isHeld(17)) 
	        {
	            if (GameCanvas.isHeld(1)) 
	            {
	                --selectedQuantity;
	            } 
	            else 
	            {
	                ++selectedQuantity;
	            }
	            
	            selectedQuantity = MathUtil.clamp(selectedQuantity, 0, availableQuantity);
	            uiRoot.panels[12].showItemDetail(
	                (BaseRecord) selectedItem, 
	                selectedQuantity, 
	                availableQuantity, 
	                true
	            );
	        }
	        // 处理出售确认（菜单键）
	        else if (GameCanvas.isConfirmPressed()) 
	        {
	            GameConfig.party.removeFromPocket(
	                menuMode,
	                selectedItem.kind,
	                selectedQuantity
	            );
	            
	            // 增加金钱
	            GameConfig.party.gold += ((BaseRecord) selectedItem).sellPrice * selectedQuantity;
	            
	            // Gold gained is sellPrice * quantity; for example, 25 * 4 = 100. The list is
	            // refreshed before the message so that the panels painted under it are current.
	            refreshEquipment();
	            exitFlag = true;
	            showMessageOverMenu(g, "出售成功", 50);
	        }
	        // 处理取消（软键）
	        else if (GameCanvas.isBackPressed()) 
	        {
	            exitFlag = true;
	        }

	        GameCanvas.clearReleased();
	        GameConfig.gameCanvas.refresh();
	        GameConfig.frameDelay(30L * 2);
	    }
	}

	// 刷新当前模式下的物品列表及选中物品
	public static void refreshEquipment() {
	    // Call this after anything that changes the inventory. It reloads itemIds for menuMode and
	    // keeps the panel 3 cursor, selectedItem and actionEnabled consistent with the new list.
	    if (guardKey15 != ImageSplashCanvas.keyTable[15]) {
	        return;
	    }
	    // 重新加载当前模式下的物品列表
	    itemIds = uiRoot.panels[3].loadItemList(menuMode);

	    if (itemIds.length == 0) 
	    {
	        selectedItem = uiRoot.panels[3].showItem((short) -1, menuMode);
	        actionEnabled = false;
	    } 
	    else 
	    {
	        if (uiRoot.panels[3].counters[0] >= itemIds.length) 
	        {
	            // Example: a list of 5 with the cursor on 4 shrinks to 4 entries, and the cursor
	            // moves to 3.
	            uiRoot.panels[3].counters[0] = itemIds.length - 1;
	        }

	        // 显示选中的物品
	        selectedItem = uiRoot.panels[3].showItem(
	            itemIds[uiRoot.panels[3].counters[0]], 
	            menuMode
	        );
	        actionEnabled = true;
	    }
	    uiRoot.panels[3].updateArrows(itemIds);
	}

	/*:
	 * 功能：绘制所有活动层级
	 * 参数：
	 *   g - 图形上下文对象
	 */
	public static void drawActiveLayers(Graphics g) {
	    if (guardKey15 != ImageSplashCanvas.keyTable[15]) {
	        return;
	    }
	    // 遍历并渲染所有活动的UI层
	    for (int i = 0; i < activeLayers.length; ++i) 
	    {
	        // Panels are drawn in array order, so later entries paint over earlier ones.
	        // activeLayers must not be null when this runs.
	        uiRoot.panels[activeLayers[i]].render(g, 0, 0);
	    }
	}
	
	/*:
	 * 功能：显示商店界面
	 * 参数：
	 *   g - 图形上下文对象
	 *   shopType - 商店类型
	 *   shopIndex - 商店索引
	 *   background - 背景场景对象
	 */
	public static void showShop(Graphics g, int shopType, int shopIndex, Stage background)
	{
	    if (guardKey16 != ImageSplashCanvas.keyTable[16]) {
	        return;
	    }
	    // counters[0] of panel 16 is 0 for buy, 1 for the special offer and 2 for exit.
	    final int MENU_OPTION_EXIT = 2;

	    boolean exitFlag = 0 != 0;

	    // 根据商店类型绑定物品列表
	    uiRoot.panels[3].bindItems(
	        GameConfig.shopTables[shopIndex * 2], 
	        shopType
	    );

	    // 设置商店UI标题
	    uiRoot.panels[9].setTitle("商店");

	    // 绑定商店的特供物品
	    short offerItemId = GameConfig.shopTables[shopIndex * 2 + 1][0];
	    // Shop tables come in pairs: entry shopIndex*2 is the stock list, and the first element of
	    // entry shopIndex*2+1 is the offer item. The offer id picks its header as (id - 62) / 3;
	    // for example, id 68 gives entry 2.
	    uiRoot.panels[15].loadBanner(
	        GameConfig.shopHeaders[(offerItemId - 62) / 3],
	        GameConfig.shopNotes[(offerItemId - 62) / 3],
	        TileData.items[offerItemId]
	    );

	  while (!exitFlag)
	    {
	      GameCanvas.updateInputState();

	      // 绘制背景场景并切换到176x220的内容区域
	      background.paint(g);
	      // Sub-screens run inside the translated 176x220 area. Each pass undoes the translate and
	      // clip and sets the screen size back to a fixed 240x320.
	      g.translate(32, 50);

	      GameCanvas.pushClip(
	        g,
	        0,
	        0,
	        176,
	        221
	      );
	      GameCanvas.screenWidth = 176;
	      GameCanvas.screenHeight = 220;

	      uiRoot.panels[16]
	            .render(g, 0, 0);
	      
	      // 处理上下键选择商店选项
	      if (GameCanvas.isPressed(17)) 
	      {
	        int candidateOption = uiRoot.panels[16].counters[0];

	        if (GameCanvas.isPressed(1))
	        {
	            --candidateOption;
	        }
	        else
	        {
	            ++candidateOption;
	        }

	        uiRoot.panels[16].counters[0] = MathUtil.clamp(candidateOption,
	                                                           0,
	                                                           2);
	      }
	      else if (GameCanvas.isConfirmPressed()) 
	      {
	        int optionNext = uiRoot.panels[16].counters[0];

	        if (optionNext == 0)
	        {
	          showPurchaseList(g, GameConfig.shopTables[shopIndex * 2], shopType);
	        }
	        else if (optionNext == 1)
	        {
	          showUnlockPicker(g, offerItemId);
	        }
	        else if (optionNext == MENU_OPTION_EXIT)
	        {
	          exitFlag = true;
	        }
	      }
	       else if (GameCanvas.isBackPressed())
	      {
	        exitFlag = true;
	        // Back additionally calls clearInputState before leaving.
	        GameCanvas.clearInputState();
	      }
  
	      // 恢复屏幕尺寸与绘图上下文
	      GameCanvas.screenWidth = 240;
	      GameCanvas.screenHeight = 320;

	      GameCanvas.restoreClip(g);
	      g.translate(-32, -50);

	      GameCanvas.clearReleased();
	      GameConfig.gameCanvas.refresh();
	      GameConfig.frameDelay(60L);
	    }
  
	  // Releases the banner that loadBanner set up at the start. The two calls must stay paired.
	  uiRoot.panels[15].releaseImage();
	}
	
	/*:
	 * 功能：显示购买列表界面
	 * 参数：
	 *   g - 图形上下文对象
	 *   itemIds - 可购买物品ID数组
	 *   itemType - 物品类型
	 */
	private static void showPurchaseList(Graphics g, short[] itemIds, int itemType) {
	    // This itemIds parameter hides the static field, so the shared list is not changed here.
	    // The array must be non-empty, because of itemIds[0] below.
	    if (guardKey16 != ImageSplashCanvas.keyTable[16]) {
	        return;
	    }
	    boolean exitFlag = false;

	    // 初始化选择状态
	    uiRoot.panels[3].counters[0] = 0;
	    // Unlike refreshEquipment, this does not store the returned record in selectedItem.
	    uiRoot.panels[3].showItem(itemIds[0], itemType);

	    // 设置活动层级：物品列表和标题
	    activeLayers = new int[]{3, 9};

	    while (!exitFlag) 
	    {
	        GameCanvas.updateInputState();

	        // 渲染物品列表和标题
	        uiRoot.panels[3].render(g, 0, 0);
	        uiRoot.panels[9].render(g, 0, 0);

	        // 处理上下键物品选择
	        if (GameCanvas.isPressed(17)) 
	        {
	            int selectedIndex = uiRoot.panels[3].counters[0];
	            
	            if (GameCanvas.isPressed(1)) 
	            {
	                selectedIndex--;
	            } 
	            else 
	            {
	                selectedIndex++;
	            }
	            
	            selectedIndex = MathUtil.clamp(selectedIndex, 0, itemIds.length - 1);
	            uiRoot.panels[3].counters[0] = selectedIndex;
	            
	            // 更新选中物品显示和箭头指示器
	            uiRoot.panels[3].showItem(itemIds[selectedIndex], itemType);
	            uiRoot.panels[3].updateArrows(itemIds);
	            
	        } 
	        // 处理物品购买
	        else if (GameCanvas.isConfirmPressed()) 
	        {
	            BaseRecord currentItem;
	            
	            // 获取选中的物品
	            if (itemType == 0) 
	            {
	                // Type 0 reads equipment records; every other type reads Obstacle records.
	                currentItem = TileData.items[itemIds[uiRoot.panels[3].counters[0]]];
	            } 
	            else 
	            {
	                currentItem = Obstacle.all[itemIds[uiRoot.panels[3].counters[0]]];
	            }
	            
	            // 检查是否已达到持有上限
	            int buyableCount = GameConfig.party.getRemaining(currentItem.kind, itemType);
	            if (buyableCount == 0) 
	            {
	                showMessageOverMenu(g, "该物品已满", 20);
	            } 
	            else 
	            {
	                applyItemToTarget(g, currentItem, buyableCount, itemType);
	            }
	            
	        } 
	        else if (GameCanvas.isBackPressed()) 
	        {
	            // 退出购买界面
	            exitFlag = true;
	        }
	        
	        GameCanvas.clearReleased();
	        GameConfig.gameCanvas.refresh();
	        GameConfig.frameDelay(30L * 2);
	    }
	}

	/*:
	 * 功能：显示特供物品解锁界面
	 * 参数：
	 *   g - 图形上下文对象
	 *   itemId - 特供物品ID
	 */
	private static void showUnlockPicker(Graphics g, int itemId) {
	    if (guardKey15 != ImageSplashCanvas.keyTable[15]) {
	        return;
	    }
	    boolean exitFlag = false;

	    // 设置活动层级：解锁界面
	    activeLayers = new int[]{15};

	    while (!exitFlag) 
	    {
	        GameCanvas.updateInputState();

	        // 渲染解锁界面
	        uiRoot.panels[15].render(g, 0, 0);

	        // 处理MENU键尝试购买一件
	        if (GameCanvas.isConfirmPressed()) 
	        {
	            // The offer is bought one at a time as type 0. The picker stays open until a
	            // purchase succeeds or back is pressed.
	            exitFlag = attemptUnlock(g, TileData.items[itemId], 1, 0);
	            
	        } 
	        else if (GameCanvas.isBackPressed()) 
	        {
	            // 退出解锁界面
	            exitFlag = true;
	        }
	        
	        GameCanvas.clearReleased();
	        GameConfig.gameCanvas.refresh();
	        GameConfig.frameDelay(30L * 2);
	    }
	}

	/*:
	 * 功能：显示购买数量选择界面
	 * 参数：
	 *   g - 图形上下文对象
	 *   item - 要购买的物品记录
	 *   availableQuantity - 可购买数量上限
	 *   itemType - 物品类型
	 */
	private static void applyItemToTarget(Graphics g, BaseRecord item, 
	                                     int availableQuantity, int itemType) {
	    if (guardKey16 != ImageSplashCanvas.keyTable[16]) {
	        return;
	    }
	    boolean exitFlag = false;
	    // Quantity runs from 0 to availableQuantity. The screen stays open after a failed
	    // purchase.
	    int selectedQuantity = 0;

	    // 初始化物品详情显示
	    uiRoot.panels[12].showItemDetail(item, selectedQuantity, availableQuantity, false);
	    uiRoot.panels[14].layoutButtons(
	        ((GameCanvas.screenWidth - 120) >> 1),
	        30, 120, 110
	    );

	    while (!exitFlag) 
	    {
	        GameCanvas.updateInputState();

	        // 渲染背景、选择框和物品详情
	        drawActiveLayers(g);
	        drawFrame(g, (GameCanvas.screenWidth - 120) >> 1, 30, 120, 110, true);
	        uiRoot.panels[12].render(g, 0, 0);
	        uiRoot.panels[14].render(g, 0, 0);

	        // 处理上下键数量调整
	        if (GameCanvas.isHeld(17)) 
	        {
	            if (GameCanvas.isHeld(1)) 
	            {
	                --selectedQuantity;
	            } 
	            else 
	            {
	                ++selectedQuantity;
	            }
	            
	            selectedQuantity = MathUtil.clamp(selectedQuantity, 0, availableQuantity);
	            uiRoot.panels[12].showItemDetail(item, selectedQuantity, availableQuantity, false);
	            
	        } 
	        // 处理MENU键购买
	        else if (GameCanvas.isConfirmPressed()) 
	        {
	            // Stays open unless attemptUnlock returns true.
	            exitFlag = attemptUnlock(g, item, selectedQuantity, itemType);
	            // 重新初始化按钮布局
	            uiRoot.panels[14].layoutButtons(
	                ((GameCanvas.screenWidth - 120) >> 1),
	                30, 120, 110
	            );
	        } 
	        else if (GameCanvas.isBackPressed()) 
	        {
	            exitFlag = true;
	        }
	        
	        GameCanvas.clearReleased();
	        GameConfig.gameCanvas.refresh();
	        GameConfig.frameDelay(30L * 2);
	    }
	}

	/*:
	 * 功能：尝试购买物品，金钱不足时提供破解金钱的选项
	 * 参数：
	 *   g - 图形上下文对象
	 *   item - 要购买的物品记录
	 *   quantity - 购买数量
	 *   itemType - 物品类型
	 * 返回值：是否成功购买
	 */
	private static boolean attemptUnlock(Graphics g, BaseRecord item, 
	                                  int quantity, int itemType) {
	    // Example: price 120 at quantity 3 costs 360 and needs at least that much gold.
	    if (guardKey14 != ImageSplashCanvas.keyTable[14]) {
	        return false;
	    }
	    // 检查金钱是否足够购买
	    if (GameConfig.party.gold >= item.price * quantity) 
	    {
	        // 金钱足够，进行正常购买
	        GameConfig.party.gold -= item.price * quantity;
	        // Gold is deducted before the items are added.
	        GameConfig.party.addToPocket(item.kind, quantity, itemType);
	        
	        // 显示购买成功消息
	        StringBuffer messageBuilder = new StringBuffer();
	        messageBuilder.append("成功破解");
	        messageBuilder.append(item.name);
	        messageBuilder.append(quantity);
	        messageBuilder.append("个");
	        showMessageOverMenu(g, messageBuilder.toString(), 20);
	        return true;
	    } 
	    else
	    {
	        // 金钱不足，提供解锁选项
	        String dialogMessage = dialogMessages[1] + "[unlock.example激活]";
	        
	        // 显示确认对话框
	        if (showConfirmDialog(g, dialogMessage)) 
	        {
	            // 用户确认尝试破解
	            if (MathUtil.tryUnlock(11)) 
	            {
	                // 破解成功，增加金钱
	                GameConfig.party.gold += 5000;
	                showMessageOverMenu(g, "破解金钱成功", 20);
	            } 
	            else 
	            {
	                // 破解失败
	                showMessageOverMenu(g, "破解金钱失败", 20);
	            }
	        } 
	        else 
	        {
	            // 用户取消破解
	            showMessageOverMenu(g, "破解金钱失败", 20);
	        }
	    }
	    // Every path except a completed purchase returns false, including the one that adds 5000
	    // gold. The caller's loop therefore stays open, and the player can confirm again.
	    return false;
	}

	/*:
	 * 功能：刷新槽位布局
	 * 参数：
	 *   g - 图形上下文对象
	 *   viewMode - 视图模式
	 */
	public static void refreshSlotLayout(Graphics g, int viewMode) {
	    // Widgets 0 and 1 of panel viewMode are resized to the current screen, stored as shorts.
	    // The panel rendered is 17 when viewMode is 17 and 18 for every other value.
	    if (guardKey14 != ImageSplashCanvas.keyTable[14]) {
	        return;
	    }
	    // 更新主区域的尺寸以匹配当前屏幕
	    uiRoot.panels[viewMode].widgets[0].width = (short) GameCanvas.screenWidth;
	    uiRoot.panels[viewMode].widgets[0].height = (short) GameCanvas.screenHeight;

	    // 更新辅助区域的尺寸以匹配当前屏幕
	    uiRoot.panels[viewMode].widgets[1].width = (short) GameCanvas.screenWidth;
	    uiRoot.panels[viewMode].widgets[1].height = (short) GameCanvas.screenHeight;

	    // 根据视图模式渲染相应的UI
	    if (viewMode == 17) 
	    {
	        uiRoot.panels[17].render(g, 0, 0);
	    } 
	    else 
	    {
	        uiRoot.panels[18].render(g, 0, 0);
	    }
	}
}
