/*
 * Loads sprite sheets and draws animation frames from them. A sprite comes either from the path
 * constructor, which reads a .bin descriptor naming a .png image, or from loadSet, which pulls
 * selected entries out of the packed resource /a through readBody. Both routes then read
 * rectangles, frames and anchors in that fixed order. Images are loaded and released through
 * GameConfig, keyed by path and palette or by key and packed bytes.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// シンボル: (クラス)スプライト
//フレームと矩形をもち、画像を描画するクラス。
public class Sprite {

	public int index;
	
	// シンボル: (圧縮処理)圧縮画像フラグ
	public boolean packed = false;

	public int key;

	public byte[] packedData;

	// シンボル: (変数)画像パス
	public String imagePath;

	// シンボル: (型)イメージ
	public Image image;

	public short width;

	public short height;

	private short[] rects;

	private short[][] frames;

	public short[][] anchors;

	public byte[] offsets;

	public int palette;

	// シンボル: (コンストラクタ)スプライト
	public Sprite() {
	}

	// シンボル: (コンストラクタ)スプライト
	//@param pal パレットID
	public Sprite(String path, int pal, boolean load) {
		try {
			StringBuffer filePath = new StringBuffer();
			filePath.append(path);
			filePath.append(".bin");
			DataInputStream in;
			in = new DataInputStream(filePath.toString().getClass().getResourceAsStream(filePath.toString()));

			String file = in.readUTF();

			StringBuffer imgPath = new StringBuffer();
			
			imgPath.append(file);
			imgPath.append(".png");

			palette = pal;

			this.imagePath = imgPath.toString();

			if (load) {
				// With load false, the image, width and height stay unset until setPalette or
				// reloadImage runs.
				image = GameConfig.loadImage(this.imagePath, palette);
				width = (short) image.getWidth();
				height = (short) image.getHeight();
			}
			readRects(in);
			readFrames(in);
			readAnchors(in);
			in.close();
			in = null;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	// シンボル: (メソッド)セット読込
	//@param bits 読み込むスプライトのビットフラグ
	//@return 読み込んだスプライト
	public static Sprite[] loadSet(long[] bits) throws IOException {
		Sprite[] sprs = new Sprite[49];
		Sprite s;
		DataInputStream in;
		in = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
		in.skipBytes(2);
		// Every one of the 49 size-prefixed entries is visited, either parsed or skipped, so that
		// the stream stays aligned.
		for (int i = 0; i < sprs.length; i++) {
			// Entry i is selected by bit i%64 of bits[i/64]; with 49 entries i/64 is always 0, so
			// only bits[0] matters. Unselected entries stay null in the result.
			long flags = bits[i / 64];
			int num = i % 64;
			short bodySize = in.readShort();
			if ((flags & (1L << num)) != 0) {
				s = new Sprite();
				s.index = i;
				s.readBody(in);
				sprs[i] = s;
			} else {
				in.skipBytes(bodySize);
			}
		}
		in.close();
		in = null;
		return sprs;
	}

	// シンボル: (メソッド)矩形読込
	//スプライト中で使用する矩形を読み込む。
	//@param in 読み手
	public void readRects(DataInputStream in) {
		try {
			int count = in.readInt();
			// Rectangles are stored flat as four shorts (x, y, width, height), so rectangle k
			// starts at index 4k; each int is truncated to short.
			rects = new short[count * 4];
			for (int i = 0; i < count; i++) {
				rects[i * 4] = (short) in.readInt();
				rects[i * 4 + 1] = (short) in.readInt();
				rects[i * 4 + 2] = (short) in.readInt();
				rects[i * 4 + 3] = (short) in.readInt();
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	// シンボル: (メソッド)フレーム読込
	//スプライト中で使用するフレームを読み込む。
	//@param in 読み手
	public void readFrames(DataInputStream in) {
		try {
			int count = in.readUnsignedByte();
			frames = new short[count][];
			for (int i = 0; i < count; i++) {
				// After a two-byte header, each frame lists parts of four values: rectangle index,
				// flip bits, anchor x and anchor y.
				in.skipBytes(2);
				int rectCount = in.readUnsignedByte();
				frames[i] = new short[rectCount * 4];
				for (int j = 0; j < rectCount * 4; j++) {
					frames[i][j] = (short) in.readUnsignedShort();
				}
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	// シンボル: (メソッド)アンカー読込
	//スプライト中で使用するアンカーを読み込む。
	//@param in 読み手
	public void readAnchors(DataInputStream in) {
		try {
			int count = in.readUnsignedByte();
			anchors = new short[count][];
			offsets = new byte[count * 2];
			for (int i = 0; i < count; i++) {
				in.skipBytes(1);
				int anchorCount = in.readUnsignedByte();
				anchors[i] = new short[anchorCount];
				for (int j = 0; j < anchorCount; j++) {
					// Anchor values are stored low byte first, so bytes 0x34 then 0x12 give
					// 0x1234.
					int lb = in.readUnsignedByte();
					int hb = in.readUnsignedByte();
					anchors[i][j] = (short) ((hb << 8) + lb);
				}
				// Each offset keeps only the high byte of a big-endian short, sign-extended:
				// 0x0500 gives 5 and 0xFB00 gives -5.
				offsets[i * 2] = (byte) (in.readShort() >> 8);
				offsets[i * 2 + 1] = (byte) (in.readShort() >> 8);
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	// シンボル: (メソッド)パレット設定
	//@param pal パレットID
	//パレットIDを設定し、画像を読み込む。
	public void setPalette(int pal) {
		palette = pal;
		image = GameConfig.loadImage(this.imagePath, palette);
		width = (short) image.getWidth();
		height = (short) image.getHeight();
	}

	/**
	 * Fills only the path, the packed data and the tables. Until reloadImage runs, width and
	 * height are 0, so draw skips every part whose rectangle starts at x and y of 0 or more.
	 */
	public void readBody(DataInputStream in) throws IOException {
		imagePath = in.readUTF();
		packed = in.readBoolean();
		if (packed) {
			key = in.readShort();
			packedData = new byte[in.readShort()];
			in.readFully(packedData);
		}
		readRects(in);
		readFrames(in);
		readAnchors(in);
	}

	//イメージを読み込み直す
	public void reloadImage() {
		if (packed) {
			image = GameConfig.loadImage(imagePath, key, packedData);
		} else {
			image = GameConfig.loadImage(imagePath, palette);
		}
		width = (short) image.getWidth();
		height = (short) image.getHeight();
	}

	public void unloadImage() {
		if (packed) {
			GameConfig.releaseImage(imagePath, key, packedData);
		} else {
			GameConfig.releaseImage(imagePath, palette);
		}
		image = null;
	}

	public void release() {
		unloadImage();
		imagePath = null;
		rects = null;
		if (frames != null) {
			for (int i = 0; i < frames.length; i++) {
				frames[i] = null;
			}
			frames = null;
		}
		if (anchors != null) {
			for (int i = 0; i < anchors.length; i++) {
				anchors[i] = null;
			}
			anchors = null;
		}
		offsets = null;
	}

	// シンボル: (メソッド)スプライト描画
	public void draw(Graphics g, int trans_x, int trans_y, boolean xflip, boolean yflip, int frameNo) {
		int rect;
		int rectIndex;
		short x, y, w, h;
		short[] frame = frames[frameNo];
		for (int i = 0; i < frame.length; i += 4) {
			// The mask undoes the sign of entries read as unsigned shorts above 32767.
			rectIndex = frame[i] & 0xFFFF;
			rect = rectIndex << 2;

			int mix = frame[i + 1] & 0xFFFF;

			x = rects[rect];
			y = rects[rect + 1];
			w = rects[rect + 2];
			h = rects[rect + 3];

			// Each part is cut to the image bounds, and a part that falls wholly outside is
			// skipped.
			if (x + w > width) {
				w = (short) (width - x);
			}
			if (y + h > height) {
				h = (short) (height - y);
			}
			if (w <= 0 || h <= 0) {
				continue;
			}

			// A part's own flip bits (1 horizontal, 2 vertical) toggle the whole-sprite flip. A
			// flipped sprite also negates the anchor, and a flipped part is shifted by its size so
			// it mirrors about the anchor.
			boolean xf = xflip ^ ((mix & 1) != 0);
			boolean yf = yflip ^ ((mix & 2) != 0);

			int anchor_x = xflip?-frames[frameNo][i + 2]: frames[frameNo][i + 2];
			int anchor_y =yflip? -frames[frameNo][i + 3]:frames[frameNo][i + 3];

			// 反転して描く矩形は幅・高さの分だけ位置をずらす
			if (xf) {
				anchor_x -= w;
			}
			if (yf) {
				anchor_y -= h;
			}

			int type = GameCanvas.flipTransform(xf, yf);
			
			// Parts wholly left or right of the screen are culled. The clip below limits vertical
			// drawing to the band from spriteClipTop to spriteClipBottom.
			if ((trans_x + anchor_x + w < 0) || (trans_x + anchor_x >= GameCanvas.screenWidth)) {
				continue;
			}
			int s_x = trans_x + anchor_x;
			int s_y = trans_y + anchor_y;
			int s_w = w;
			int s_h = h;
			if (s_y < GameCanvas.spriteClipTop) {
				s_h += (s_y - GameCanvas.spriteClipTop);
				s_y = GameCanvas.spriteClipTop;
			}
			if (s_y + s_h > GameCanvas.spriteClipBottom) {
				s_h = GameCanvas.spriteClipBottom - s_y;
			}
			if (s_x < 0) {
				s_w += s_x;
				s_x = 0;
			}
			if (s_x + s_w > GameCanvas.screenWidth) {
				s_w = GameCanvas.screenWidth - s_x;
			}
			g.setClip(s_x, s_y, s_w, s_h);
			
			// u and v place the whole image so that the chosen rectangle lands at the part's
			// position. Mirroring moves the rectangle to width - x - w, so width 100, x 10 and w
			// 20 give column 70.
			int u = trans_x + anchor_x- ( (xf) ? width - x - w : x);
			int v =  trans_y + anchor_y- ( (yf) ? height - y - h : y);

			g.clipRect(s_x, s_y, s_w, s_h);
			if (type == 0) {
				g.drawImage(image, u, v, Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawRegion(image, 0, 0, width, height, type, u, v, 0);
			}
			
		}
		// The clip is reset to the full screen so that later drawing is not limited to the last
		// part.
		g.setClip(0, 0,GameCanvas.screenWidth,GameCanvas.screenHeight);
		 g.clipRect(0, 0,GameCanvas.screenWidth,GameCanvas.screenHeight);
	}

	public short[] getRects() {
		return rects;
	}

	// 検査例外を包まずにそのまま投げ直す
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Rethrows the Throwable unchanged and never returns. T is inferred as RuntimeException,
		// so checked exceptions pass unwrapped, and the throw at each call site only satisfies the
		// compiler.
		throw (T) thrown;
	}
}
