/*
 * Holds one layer of a TileMap scene. readFrom fills it from a binary stream according to
 * layerType, loadImage then fetches its image through GameConfig (with palette data when present),
 * and paint draws it each frame. Type 0 is a single image that animate can move, type 1 a repeated
 * image, type 2 a grid of tile ids cut from the image, and type 3 terrain bytes that are neither
 * loaded as an image nor painted. periodOn and periodOff make a layer blink against the map's
 * frame counter.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图层数据
 */
public class SceneLayer {
	/**
	 * 地图对象 - TileMap
	 */
	public TileMap map;

	/**
	 * 图层类型
	 */
	public byte layerType;

	/**
	 * 图片名 - String
	 */
	public String imageName;
	
	public Image image;

	/**
	 * 是否使用调色板
	 */
	public  boolean hasPalette = false;

	/**
	 * 调色板类型
	 */
	public  int paletteId;

	/**
	 * 调色板数据
	 */
	public  byte[] paletteData;

	/**
	 * X坐标 - int
	 */
	public  int x;

	/**
	 * Y坐标 - int
	 */
	public  int y;

	/**
	 * 初始X坐标 - int
	 */
	public  int originX;

	/**
	 * 初始Y坐标 - int
	 */
	public  int originY;

	/**
	 * 帧编号 - int
	 */
	public  int frame;

	/**
	 * 方向 - boolean
	 */
	public  boolean forward = true;

	/**
	 * 闪烁周期帧数 - short
	 */
	public  int periodOn;

	/**
	 * 闪烁周期帧数 - short
	 */
	public  int periodOff;

	/**
	 * 其余附加参数 - 数组
	 */
	public  short[] params;

	/**
	 * 地形数据 - byte[] 
	 */
	public  byte[] tileIndices;

	/**
	 * 构造函数
	 * 
	 * @param tileMap
	 */
	public SceneLayer(TileMap tileMap) {
		this.map = tileMap;
	}

	/**
	 * 读取二进制文件
	 * 
	 * @param is
	 * @throws IOException
	 */
	public void readFrom(DataInputStream is) throws IOException {

		// 1. 图层类型
		layerType = is.readByte();

		// 2. 图片名
		imageName = is.readUTF();

		// 3. 是否使用调色板
		hasPalette = is.readBoolean();
		// The palette fields are present only when the flag is set, and the data is prefixed by
		// its length as a short.
		if (hasPalette) {
			// 调色板类型
			paletteId = is.readShort();

			// 调色板数据
			paletteData = new byte[is.readShort()];
			is.readFully(paletteData);
		}

		switch (layerType) {
		case 0:
		case 1:
			x = is.readShort();
			y = is.readShort();
			originX = x;
			originY = y;
			periodOn = is.readShort();
			periodOff=is.readShort();
			// Type 0 carries six parameters (flip bits, movement mode, x and y steps, frame count,
			// end mode) and type 1 carries two (repeat bits and scale percent).
			int n = layerType == 0 ? 6 : 2;
			params = new short[n];
			for (int i = 0; i < n; i++) {
				params[i] = is.readShort();
			}
			break;

		case 2:
			// 区块数据
			params = new short[map.mapCols * map.mapRows];
			for (int i = 0; i < params.length; i++) {
				params[i] = is.readShort();
			}
			break;

		case 3:
			// 地形数据
			tileIndices = new byte[map.mapCols * map.mapRows];
			for (int i = 0; i < tileIndices.length; i++) {
				tileIndices[i] = is.readByte();
			}
			break;
		}
	}

	public void loadImage() {
		// Terrain layers keep no image.
		if (layerType != 3) {
			if (hasPalette) {
				image = GameConfig.loadImage(imageName, paletteId, paletteData);
			} else {
				image = GameConfig.loadImage(imageName);
			}
		}
	}

	public void releaseImage() {
		// Releases the image by name, so imageName must still be set here. Afterwards the layer
		// needs readFrom and loadImage again before it can paint.
		GameConfig.releaseImage(imageName);
		imageName = null;
		image = null;
		params = null;
		tileIndices = null;
	}

	/**
	 * 绘制场景图层
	 * 
	 * @param g
	 * @param viewX
	 * @param viewY
	 */
	public void paint(Graphics g, int viewX, int viewY) {
		// Blinking needs both periods above zero: with 10 on and 5 off, the layer shows for frames
		// 0..9 of every 15 and is hidden for 10..14.
		if (periodOn > 0 && periodOff > 0) {
			if (map.frameCounter % (periodOn + periodOff) >= periodOn) {
				return;
			}
		}
		if (layerType == 0) {
			paintSingle(g, viewX, viewY);
		} else if (layerType == 1) {
			paintTiled(g, viewX, viewY);
		} else if (layerType == 2) {
			paintGrid(g, viewX, viewY);
		}
	}

	/**
	 * 绘制单体图像
	 * params has this fields:
	 * params[0] means x flip and y flip : bit0=x flip, bit1=y flip, 
	 * params[1] means move_way : 
	 * 0=static,1=straight,2=sin 
	 * 
	 * @param g
	 * @param viewX
	 * @param viewY
	 */
	public void paintSingle(Graphics g, int viewX, int viewY) {
		int tx = x - viewX;
		int ty = y - viewY;

		// Culling is done in map coordinates, while drawing uses view coordinates.
		if (GameCanvas.rectIntersects(x, y, image.getWidth(), image.getHeight(),
				viewX, viewY, map.viewWidth, map.viewHeight)) {
			int rotateIndex = GameCanvas.flipTransform((params[0] & 1) != 0,
					(params[0] & 2) != 0);
			if (rotateIndex == 0) {
				g.drawImage(image, tx, ty, 0);
			} else {
				g.drawRegion(image, 0, 0, image.getWidth(),
						image.getHeight(), rotateIndex, tx, ty, 0);
			}

		}
	}

	/**
	 * 绘制重复图形
	 * 
	 * @param g
	 * @param viewX
	 * @param viewY
	 */
	public void paintTiled(Graphics g, int viewX, int viewY) {
		boolean isXMirror = (params[0] & 1) != 0;
		boolean isYMirror = (params[0] & 2) != 0;
		short scale = params[1];
		int tw = image.getWidth();
		int th = image.getHeight();

		// With neither repeat bit set, the image is drawn once.
		if (!isXMirror && !isYMirror) { // 铺固定图形
			paintSingle(g, viewX, viewY);
		} else {
			int x1, y1;
			if(isXMirror){
				// Start offsets wrap by the scaled image size: a view 70 pixels past the layer
				// with a 32-wide image at scale 100 starts at -6. Drawing then steps by the
				// unscaled size.
				x1=-((viewX-x)%(tw*scale/100));
				y1=-((viewY-y)%(th*scale/100));
				while(x1<map.viewWidth){
					g.drawImage(image,x1,y1,0);
					// Bit 1 adds a column below each drawn image, and then the start row is
					// restored for the next column.
					if(isYMirror){
						y1+=th;
						while(y1<map.viewHeight){
							g.drawImage(image,x1,y1,0);
							y1+=th;
						}
						y1=-((viewY-y)%(th*scale/100));
					}
					x1+=tw;
				}
			}else if (!isXMirror && isYMirror) {
				// With only bit 1 set, a single column is drawn.
				x1=-((viewX-x)%(tw*scale/100));
				y1=-((viewY-y)%(th*scale/100));
				while(y1<map.viewHeight){
					g.drawImage(image,x1,y1,0);
					y1+=th;
				}
			}
		}
	}

	/**
	 * 绘制区块图
	 * 
	 * @param g
	 * @param viewX
	 * @param viewY
	 */
	public void paintGrid(Graphics g, int viewX, int viewY) {
		int cx=g.getClipX();
		int cy=g.getClipY();
		int cw=g.getClipWidth();
		int ch=g.getClipHeight();
		int x1=0,y1=0;
		// x1 and y1 hold the pixel offset of the first partly visible tile.
		if(viewX%map.tileWidth!=0){
			x1=-(viewX%map.tileWidth);
		}
		if(viewY%map.tileHeight!=0){
			y1=-(viewY%map.tileHeight);
		}
		// Rows and columns run from the one under the near view edge through the one under the far
		// edge, skipping any past the map.
		for(int row=viewY/map.tileHeight;row<=(viewY+map.viewHeight)/map.tileHeight;row++){
			if(row<map.mapRows){
				int tx=0;
				if(viewX%map.tileWidth!=0){
					tx=-(viewX%map.tileWidth);
				}
				for(int col=viewX/map.tileWidth;col<=(viewX+map.viewWidth)/map.tileWidth;col++){
					if(col<map.mapCols){
						// Each entry means -1 for empty, 0x4000 for a horizontal flip and 0x2000
						// for a vertical flip, and its low 12 bits give the tile index in the
						// sheet.
						short val=params[row*map.mapCols+col];
						if(val!=-1){
							boolean h=(val&0x4000)!=0;
							boolean v=(val&0x2000)!=0;
							int rotateIndex = GameCanvas.flipTransform(h,v);
							val=(short)(val&0xfff);
							// Converts the index to a sheet position: a 128-wide image with
							// 16-pixel tiles holds 8 per row, so index 19 is column 3, row 2, at
							// 48, 32 when tiles are 16 high.
							int xNum=image.getWidth()/map.tileWidth;
							int dx=val%xNum*map.tileWidth;
							int dy=val/xNum*map.tileHeight;
							// The clip limits drawing to one cell, so drawing the whole sheet
							// shifted by the tile position shows only the wanted tile.
							g.setClip(tx, y1, map.tileWidth, map.tileHeight);
							g.clipRect(tx, y1, map.tileWidth, map.tileHeight);
							if(rotateIndex==0)
								g.drawImage(image, tx-dx, y1-dy, Graphics.LEFT | Graphics.TOP);
							else
								g.drawRegion(image, dx, dy, map.tileWidth, map.tileHeight, rotateIndex, tx, y1, 0);
							
						}
						tx+=map.tileWidth;
					}
				}	
				y1+=map.tileHeight;
			}
		}
		// Restores the caller's clip, which the loop changed.
		g.setClip(cx, cy, cw, ch);
        g.clipRect(cx, cy, cw, ch);
	}

	/**
	 * 连续动画
	 */
	public void animate() {
		if (layerType == 0) { // 单体图形
			// 动画方式 - 直线
			if (params[1] == 1) {
				frame++;
				if (frame == params[4]) {
					// 已结束后停留在最后一帧
					if (params[5] == 0) {
						frame--;
					}
					// 已结束后往复反弹
					else if (params[5] == 1) {
						frame = 0;
						forward = !forward;
					}
					// 已结束后重复
					else if (params[5] == 2) {
						frame = 0;
					}
				}
				// Going back, the position counts from the far end: step 2, params[4] 10 and frame
				// 3 give 14 pixels from the origin.
				x = originX + (forward ? frame * params[2] : (params[4] - frame)
						* params[2]);
				y = originY + (forward ? frame * params[3] : (params[4] - frame)
						* params[3]);
			}
			// 动画方式 - 正弦表
			else if (params[1] == 2) {
				// Sine mode: frame is an angle advanced by params[4] each call, and a non-positive
				// angle gets 360 added. The origin is shifted up 8 bits so the product with
				// amplitude params[2] is added at the same scale before the sum is shifted back.
				int sinDegree = frame > 0 ? frame : frame + 360;
				x = (short) ((originX << 8) + params[2]
						* MathUtil.sin(sinDegree) >> 8);
				y = (short) ((originY << 8) + params[2]
						* MathUtil.cos(sinDegree) >> 8);
				frame += params[4];
			}
		}
	}
}
