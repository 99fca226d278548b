/*
 * Loads animated UI elements from a binary stream and paints them each tick from a time value.
 * load reads a shared header first: position, size, and optional blocks for a visibility range,
 * motion, size growth and a wave. It then reads a type code, sizes the generic shortParams,
 * intParams, flags and shortTables arrays for that type, and reads the type's own fields into
 * them. paint checks the range, works out draw position and size, advances type 13 particles, and
 * then draws according to the type. The static global offsets, BattleScene.images and
 * BattleScene.grids must be ready before load, and state must be set before painting any element
 * that reads its counters.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiElement {

	/**
	 * Added to each absolute coordinate as it is read, such as the header position, the motion
	 * destination and the per-type highlight or clip origins. It must therefore be set before
	 * load, and changing it later does not move elements that are already loaded.
	 */
	public static short globalOffsetX = 0;
	public static short globalOffsetY = 0;
	/**
	 * Line pitch in pixels for type 9 text, indexed by shortParams[0]. Any index outside 0..2
	 * throws.
	 */
	private static final int[] lineHeights = { 12, 14, 16 };
	/**
	 * Starts as this element. loadParent replaces it with an entry of BattleScene.grids, and type
	 * 10 draws from that entry's image, frames, animations and sequences.
	 */
	public UiElement parent;
	public GameCanvas canvas;
	public Graphics graphics;
	/**
	 * Per-type slots whose meaning depends on type. allocateByType creates them and the type's
	 * loader fills them.
	 */
	public short[] shortParams = null;
	public int[] intParams = null;
	public boolean[] flags = null;
	/**
	 * For type 13, row 0 holds samples, rows 1 and 2 hold current particle positions in 1/16
	 * pixels, and rows 3 and 4 hold base positions in pixels.
	 */
	public short[][] shortTables = null;
	public int type;
	public short posX;
	public short posY;
	public short width;
	public short height;
	/**
	 * Inclusive window of the time value, after optional wrapping by period, in which the element
	 * is painted.
	 */
	public short rangeStart;
	public short rangeEnd;
	public short period;
	/**
	 * Between motionStart and motionEnd the position moves from posX/posY by stepX/stepY per tick
	 * and is bounded by destX/destY.
	 */
	public short motionStart;
	public short motionEnd;
	public short destX;
	public short destY;
	public short stepX;
	public short stepY;
	/**
	 * Between cycleStart and cycleEnd the draw size grows from zero by cycleDeltaX/cycleDeltaY per
	 * tick.
	 */
	public short cycleStart;
	public short cycleEnd;
	public short cycleDeltaX;
	public short cycleDeltaY;
	public boolean hasRange;
	public boolean hasMotion;
	public boolean hasCycle;
	public boolean wrapRange;
	public boolean reverseMotion;
	public boolean loopCycle;
	/**
	 * Parameters of the triangle wave that applyWave adds to the draw position: amplitude
	 * baseSize, quarter length waveHalfPeriod, and per-cycle amplitude change waveFactor.
	 */
	public short baseSize;
	public short waveHalfPeriod;
	public short waveFactor;
	public short waveStart;
	public short waveEnd;
	public boolean hasWave;
	public boolean waveFlag;
	public boolean waveVertical;
	public int imageIndex = -1;
	public String[] texts;
	public Image image;
	public String text;
	/**
	 * Wrapped lines for type 9, computed on the first paint and reused after that. Setting this to
	 * null forces a new wrap.
	 */
	public String[] wrappedLines = null;
	/**
	 * Supplies the counters array that selects items in types 3, 4 and 16 and drives type 9 text
	 * when its flag is false. The selected value is written back into the array.
	 */
	public ScreenPanel state;
	/**
	 * Filled by loadGrid. frames holds source rectangles {x, y, w, h}, animations holds parts
	 * {frame, transform, dx, dy}, and sequences holds steps {animation, duration}.
	 */
	public short[][] frames;
	public short[][][] animations;
	public short[][][] sequences;
	/**
	 * Step of the chosen sequence. isVisible recomputes it for type 10 before each draw.
	 */
	public int frameIndex;
	/**
	 * Index of the first visible item in list-like types. It is kept between paints so scrolling
	 * moves only as far as the selection requires.
	 */
	public int scrollOffset = 0;
	/**
	 * Recomputed by every paint call before drawing. No other method relies on them between calls.
	 */
	public int drawX;
	public int drawY;
	public int drawWidth;
	public int drawHeight;

	/**
	 * Graphics is taken from the canvas once here. scrollList draws through it instead of through
	 * the Graphics passed to paint.
	 */
	public UiElement(GameCanvas canvas) {
		this.parent = this;
		this.canvas = canvas;
		this.graphics = canvas.getGraphics();
	}

	/**
	 * Rows of shortTables start as zero-length arrays rather than null. This lets initTables test
	 * their length to see whether positions were loaded.
	 */
	public void allocate(int shortCount, int intCount, int flagCount, int tableCount) {
		this.shortParams = new short[shortCount];
		this.intParams = new int[intCount];
		this.flags = new boolean[flagCount];
		this.shortTables = new short[tableCount][0];
	}

	/**
	 * Each size must cover the highest index that the type's loader and painter use. For example,
	 * type 13 needs 14 shorts because initTables writes shortParams[12] and [13], and 5 tables for
	 * samples, current positions and base positions. Types 14, 15 and unknown codes allocate
	 * nothing, so their arrays stay null.
	 */
	public void allocateByType() {
		switch (this.type) {
		case 0:
			allocate(0, 1, 0, 0);
			break;
		case 1:
			allocate(0, 1, 1, 0);
			break;
		case 2:
			allocate(6, 0, 0, 0);
			break;
		case 3:
			allocate(11, 0, 1, 1);
			break;
		case 4:
			allocate(11, 2, 1, 0);
			break;
		case 5:
		case 6:
			allocate(2, 1, 1, 0);
			break;
		case 7:
			allocate(4, 1, 1, 0);
			break;
		case 8:
			allocate(0, 0, 0, 0);
			break;
		case 9:
			allocate(7, 1, 1, 0);
			break;
		case 10:
			allocate(2, 0, 0, 0);
			break;
		case 11:
			allocate(3, 1, 1, 1);
			break;
		case 12:
			allocate(0, 0, 0, 0);
			break;
		case 13:
			allocate(14, 0, 0, 5);
			break;
		case 14:
		case 15:
		default:
			break;
		case 16:
			allocate(13, 2, 0, 1);
		}
	}

	/**
	 * The order follows the stream format: header, then a short type code, then the type body.
	 * allocateByType must run before the body reader, because every reader indexes into the arrays
	 * it creates.
	 */
	public void load(DataInputStream stream) throws IOException {
		loadHeader(stream);
		this.type = stream.readShort();
		allocateByType();
		switch (this.type) {
		case 0:
			loadColor(stream);
			break;
		case 1:
			loadColorFlag(stream);
			break;
		case 2:
			loadBase(stream);
			break;
		case 3:
			loadTiles(stream);
			break;
		case 4:
			loadStrings(stream);
			break;
		case 5:
			loadPairsAlt(stream);
			break;
		case 6:
			loadPairs(stream);
			break;
		case 7:
			loadOffsets(stream);
			break;
		case 8:
			buildGradientImage(stream);
			break;
		case 9:
			loadText(stream);
			break;
		case 10:
			loadParent(stream);
			break;
		case 11:
			loadFill(stream);
			break;
		case 12:
			loadPlaceholder(stream);
			break;
		case 13:
			loadTable(stream);
			break;
		case 14:
			loadEmpty(stream);
			break;
		case 15:
		default:
			break;
		case 16:
			loadImageItem(stream);
		}
	}

	/**
	 * Fields are read in stream order, not index order. As scrollList uses them, [2]/[3] are the
	 * highlight origin with the global offset added, [12] is the column count, [4] the visible row
	 * count, [11] the column gap, [1] the row gap and [6] the counter index. intParams hold the
	 * normal and selected colors. The table length sets the item count, and items with no matching
	 * text are skipped.
	 */
	private void loadImageItem(DataInputStream stream) throws IOException {
		this.imageIndex = stream.readShort();
		if (this.imageIndex != -1)
			this.image = BattleScene.images[this.imageIndex];
		this.shortParams[2] = stream.readShort();
		this.shortParams[2] += globalOffsetX;
		this.shortParams[3] = stream.readShort();
		this.shortParams[3] += globalOffsetY;
		this.shortParams[7] = stream.readShort();
		this.shortParams[8] = stream.readShort();
		this.shortParams[9] = stream.readShort();
		this.shortParams[10] = stream.readShort();
		this.shortParams[12] = stream.readShort();
		this.shortParams[1] = stream.readShort();
		this.shortParams[5] = stream.readShort();
		this.shortParams[4] = stream.readShort();
		this.shortParams[6] = stream.readShort();
		this.shortParams[11] = stream.readShort();
		this.intParams[0] = stream.readInt();
		this.intParams[1] = stream.readInt();
		this.shortTables[0] = new short[stream.readShort()];
		for (int i = 0; i < this.shortTables[0].length; i++)
			this.shortTables[0][i] = stream.readShort();
		this.texts = new String[stream.readShort()];
		for (int i = 0; i < this.texts.length; i++)
			this.texts[i] = stream.readUTF();
	}

	private void loadEmpty(DataInputStream stream) {
	}

	/**
	 * Reads the base image region, then particle settings. [6] is the count, [7]/[8] are per-axis
	 * speeds, [9]/[10] multiply those speeds, and [11] is the motion mode. Then it reads a sample
	 * table and, only for modes 0 and 1, [6] pairs of base positions.
	 */
	private void loadTable(DataInputStream stream) throws IOException {
		loadBase(stream);
		this.shortParams[6] = stream.readShort();
		this.shortParams[7] = stream.readShort();
		this.shortParams[8] = stream.readShort();
		this.shortParams[9] = stream.readShort();
		this.shortParams[10] = stream.readShort();
		this.shortParams[11] = stream.readShort();
		this.shortTables[0] = new short[stream.readShort()];
		for (int i = 0; i < this.shortTables[0].length; i++)
			this.shortTables[0][i] = stream.readShort();
		// In other modes rows 3 and 4 keep zero length, so initTables places every particle at
		// random.
		if ((this.shortParams[11] == 0) || (this.shortParams[11] == 1)) {
			this.shortTables[3] = new short[this.shortParams[6]];
			this.shortTables[4] = new short[this.shortParams[6]];
			for (int i = 0; i < this.shortParams[6]; i++) {
				this.shortTables[3][i] = stream.readShort();
				this.shortTables[4][i] = stream.readShort();
			}
		}
		initTables();
	}

	/**
	 * Allocates the current-position rows and, when the base rows do not hold exactly [6] entries,
	 * fills them with random points inside width by height. In mode 0 it also stores in [12]/[13]
	 * the origin from which updateAnimation respawns particles.
	 */
	public void initTables() {
		short count = this.shortParams[6];
		this.shortTables[1] = new short[count];
		this.shortTables[2] = new short[count];
		// positions read by loadTable are kept; the others are placed at random
		if (this.shortTables[3].length != count) {
			this.shortTables[3] = null;
			this.shortTables[4] = null;
			this.shortTables[3] = new short[count];
			this.shortTables[4] = new short[count];
			for (int i = 0; i < count; i++) {
				this.shortTables[3][i] = (short) MathUtil.randomInt(0, this.width);
				this.shortTables[4][i] = (short) MathUtil.randomInt(0, this.height);
			}
		}
		switch (this.shortParams[11]) {
		case 0:
			if (this.shortParams[8] == 0) {
				// Example: posX 20, width 100, [9] = 1 gives a respawn x of 20 - 100 = -80.
				// Respawned particles then start within one width to the left of the element.
				this.shortParams[12] = (short) (this.posX - this.width * this.shortParams[9]);
				this.shortParams[13] = this.posY;
			} else {
				this.shortParams[12] = (short) (this.posX - this.height * this.shortParams[7] * this.shortParams[9]
						/ this.shortParams[8]);
				// Example: height 40, [10] = 1 gives posY + 20 - 60, which is posY - 40.
				this.shortParams[13] = (short) (this.posY + this.height / 2 - this.height * this.shortParams[10] * 3 / 2);
			}
			// positions are kept in 1/16 pixel units
			for (int i = 0; i < this.shortParams[6]; i++) {
				// The short cast means a base coordinate must stay below 2048 for its shifted
				// value to fit.
				this.shortTables[1][i] = (short) (this.shortTables[3][i] << 4);
				this.shortTables[1][i] = (short) (this.shortTables[1][i] + globalOffsetX);
				this.shortTables[2][i] = (short) (this.shortTables[4][i] << 4);
				this.shortTables[2][i] = (short) (this.shortTables[2][i] + globalOffsetY);
			}
			break;
		case 1:
		}
	}

	private void loadPlaceholder(DataInputStream stream) {
	}

	/**
	 * Type 11 bars: color, a flag, bar count as the table length, orientation [0] and value mode
	 * [2]. fillValues sets the bar values right away.
	 */
	private void loadFill(DataInputStream stream) throws IOException {
		this.intParams[0] = stream.readInt();
		this.flags[0] = stream.readBoolean();
		this.shortTables[0] = new short[stream.readShort()];
		this.shortParams[0] = stream.readShort();
		this.shortParams[2] = stream.readShort();
		fillValues(this.shortTables[0].length);
	}

	/**
	 * Sets the bar thickness [1] to width/count for orientations 0 and 1 or height/count for 2 and
	 * 3; a count of zero divides by zero. It then fills values: mode 0 random, mode 1 ascending
	 * steps of one thickness, mode 2 descending. Example: width 100 and 5 bars give thickness 20,
	 * values 0,20,40,60,80 in mode 1 and 80..0 in mode 2.
	 */
	private void fillValues(int count) {
		switch (this.shortParams[0]) {
		case 0:
		case 1:
			this.shortParams[1] = (short) (this.width / count);
			break;
		case 2:
		case 3:
			this.shortParams[1] = (short) (this.height / count);
		}
		switch (this.shortParams[2]) {
		case 0:
			for (int i = 0; i < this.shortTables[0].length; i++)
				this.shortTables[0][i] = (short) MathUtil.randomInt(0, 32767);
			break;
		case 1:
			for (int i = 0; i < this.shortTables[0].length; i++)
				this.shortTables[0][i] = (short) (i * this.shortParams[1]);
			break;
		case 2:
			for (int i = 0; i < this.shortTables[0].length; i++)
				this.shortTables[0][i] = (short) ((this.shortTables[0].length - 1 - i) * this.shortParams[1]);
		}
	}

	/**
	 * Not called by load. It reads the sprite data that type 10 elements reach through
	 * BattleScene.grids: an optional image, frame rectangles, part lists and timed sequences, each
	 * preceded by its count.
	 */
	public void loadGrid(DataInputStream stream) throws IOException {
		short imageId = stream.readShort();
		if (imageId != -1)
			this.image = BattleScene.images[imageId];
		this.frames = new short[stream.readShort()][4];
		for (int i = 0; i < this.frames.length; i++) {
			this.frames[i][0] = stream.readShort();
			this.frames[i][1] = stream.readShort();
			this.frames[i][2] = stream.readShort();
			this.frames[i][3] = stream.readShort();
		}
		this.animations = new short[stream.readShort()][][];
		for (int i = 0; i < this.animations.length; i++) {
			this.animations[i] = new short[stream.readShort()][4];
			for (int j = 0; j < this.animations[i].length; j++) {
				this.animations[i][j][0] = stream.readShort();
				this.animations[i][j][1] = stream.readShort();
				this.animations[i][j][2] = stream.readShort();
				this.animations[i][j][3] = stream.readShort();
			}
		}
		this.sequences = new short[stream.readShort()][][];
		for (int i = 0; i < this.sequences.length; i++) {
			this.sequences[i] = new short[stream.readShort()][2];
			for (int j = 0; j < this.sequences[i].length; j++) {
				this.sequences[i][j][0] = stream.readShort();
				this.sequences[i][j][1] = stream.readShort();
			}
		}
	}

	/**
	 * [0] picks the grid in BattleScene.grids, so that grid must be loaded first. [1] picks the
	 * sequence within it.
	 */
	private void loadParent(DataInputStream stream) throws IOException {
		this.shortParams[0] = stream.readShort();
		this.parent = BattleScene.grids[this.shortParams[0]];
		this.shortParams[1] = stream.readShort();
	}

	/**
	 * [2]..[5] form the clip rectangle, with offsets added to its origin only. [0] indexes
	 * lineHeights and [1] adds line spacing. flags[0] false makes computePosition follow counter
	 * [6].
	 */
	private void loadText(DataInputStream stream) throws IOException {
		this.text = stream.readUTF();
		this.intParams[0] = stream.readInt();
		this.shortParams[0] = stream.readShort();
		this.shortParams[2] = stream.readShort();
		this.shortParams[2] += globalOffsetX;
		this.shortParams[3] = stream.readShort();
		this.shortParams[3] += globalOffsetY;
		this.shortParams[4] = stream.readShort();
		this.shortParams[5] = stream.readShort();
		this.shortParams[1] = stream.readShort();
		this.flags[0] = stream.readBoolean();
		this.shortParams[6] = stream.readShort();
	}

	/**
	 * Builds a width-by-height image from steps bands, each filled with a color interpolated from
	 * startColor to endColor. Example: width 90 and 3 horizontal steps give bands at x 0, 30 and
	 * 60, each 30 wide. With width 100, bands are 33 wide and the last column keeps the image's
	 * initial content. Zero steps draw no band.
	 */
	private void buildGradientImage(DataInputStream stream) {
		try {
			int startColor = stream.readInt();
			int endColor = stream.readInt();
			boolean vertical = stream.readBoolean();
			short steps = stream.readShort();
			this.image = Image.createImage(this.width, this.height);
			int index = 0;
			for (int step = 0; step < steps; step++) {
				int color = interpolateColor(step, steps, startColor, endColor);
				Graphics graphics = this.image.getGraphics();
				graphics.setColor(color);
				if (vertical)
					graphics.fillRect(index, step * this.height / steps, this.width, this.height / steps);
				else {
					graphics.fillRect(step * this.width / steps, index, this.width / steps, this.height);
				}
			}
		} catch (Throwable throwable) {
			// Passes any IOException on unchanged even though the method declares no checked
			// exception.
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * Interpolates each 8-bit channel linearly and truncates toward zero; alpha is dropped.
	 * Example: red 0xFF0000 to blue 0x0000FF at step 1 of 4 gives R = 255 - 255/4 = 192 and B =
	 * 255/4 = 63, so the result is 0xC0003F.
	 */
	public int interpolateColor(int step, int steps, int from, int to) {
		int fromR = from >> 16 & 0xFF;
		int fromG = from >> 8 & 0xFF;
		int fromB = from & 0xFF;
		return (fromR + ((to >> 16 & 0xFF) - fromR) * step / steps << 16)
				+ (fromG + ((to >> 8 & 0xFF) - fromG) * step / steps << 8)
				+ (fromB + ((to & 0xFF) - fromB) * step / steps);
	}

	/**
	 * Type 7 reads a color, two points each shifted by the global offsets, and a flag.
	 */
	private void loadOffsets(DataInputStream stream) throws IOException {
		this.intParams[0] = stream.readInt();
		this.shortParams[0] = stream.readShort();
		this.shortParams[0] += globalOffsetX;
		this.shortParams[1] = stream.readShort();
		this.shortParams[1] += globalOffsetY;
		this.shortParams[2] = stream.readShort();
		this.shortParams[2] += globalOffsetX;
		this.shortParams[3] = stream.readShort();
		this.shortParams[3] += globalOffsetY;
		this.flags[0] = stream.readBoolean();
	}

	private void loadPairs(DataInputStream stream) throws IOException {
		loadColorFlag(stream);
		this.shortParams[0] = stream.readShort();
		this.shortParams[1] = stream.readShort();
	}

	private void loadPairsAlt(DataInputStream stream) throws IOException {
		loadColorFlag(stream);
		this.shortParams[0] = stream.readShort();
		this.shortParams[1] = stream.readShort();
	}

	/**
	 * Each optional block starts with a boolean saying whether it is present. Fields of an absent
	 * block keep their values, which are zero on a new element. Positions and the motion
	 * destination get the global offsets; sizes, steps and times do not.
	 */
	private void loadHeader(DataInputStream stream) throws IOException {
		this.posX = stream.readShort();
		this.posX += globalOffsetX;
		this.posY = stream.readShort();
		this.posY += globalOffsetY;
		this.width = stream.readShort();
		this.height = stream.readShort();
		if (this.hasRange = stream.readBoolean()) {
			this.period = stream.readShort();
			this.rangeStart = stream.readShort();
			this.rangeEnd = stream.readShort();
			this.wrapRange = stream.readBoolean();
		}
		if (this.hasMotion = stream.readBoolean()) {
			this.motionStart = stream.readShort();
			this.motionEnd = stream.readShort();
			this.destX = stream.readShort();
			this.destX += globalOffsetX;
			this.destY = stream.readShort();
			this.destY += globalOffsetY;
			this.stepX = stream.readShort();
			this.stepY = stream.readShort();
			this.reverseMotion = stream.readBoolean();
		}
		if (this.hasCycle = stream.readBoolean()) {
			this.cycleStart = stream.readShort();
			this.cycleEnd = stream.readShort();
			this.cycleDeltaX = stream.readShort();
			this.cycleDeltaY = stream.readShort();
			this.loopCycle = stream.readBoolean();
		}
		if (this.hasWave = stream.readBoolean()) {
			this.baseSize = stream.readShort();
			this.waveHalfPeriod = stream.readShort();
			this.waveFactor = stream.readShort();
			this.waveStart = stream.readShort();
			this.waveEnd = stream.readShort();
			this.waveVertical = stream.readBoolean();
			this.waveFlag = stream.readBoolean();
		}
	}

	/**
	 * Type 4 list. [2]/[3] are the selected item's origin. intParams hold the normal and selected
	 * colors. flags[0] true stacks items vertically and [1] is the gap between them. [5] sets
	 * alignment: 0 left, 1 right, 2 centered. [4] is the number of visible items. [6] is the
	 * counter index, and -1 means no selection.
	 */
	private void loadStrings(DataInputStream stream) throws IOException {
		this.shortParams[2] = stream.readShort();
		this.shortParams[2] += globalOffsetX;
		this.shortParams[3] = stream.readShort();
		this.shortParams[3] += globalOffsetY;
		this.intParams[0] = stream.readInt();
		this.intParams[1] = stream.readInt();
		this.flags[0] = stream.readBoolean();
		this.shortParams[1] = stream.readShort();
		this.shortParams[5] = stream.readShort();
		this.shortParams[4] = stream.readShort();
		this.shortParams[6] = stream.readShort();
		this.texts = new String[stream.readShort()];
		for (int i = 0; i < this.texts.length; i++)
			this.texts[i] = stream.readUTF();
	}

	private void loadColor(DataInputStream stream) throws IOException {
		this.intParams[0] = stream.readInt();
	}

	private void loadColorFlag(DataInputStream stream) throws IOException {
		this.intParams[0] = stream.readInt();
		this.flags[0] = stream.readBoolean();
	}

	/**
	 * The region [1]..[4] and transform [5] are passed to canvas.drawImageRegion. Bits 2 and 1 of
	 * the stored value become the two arguments of GameCanvas.flipTransform.
	 */
	private void loadBase(DataInputStream stream) throws IOException {
		this.imageIndex = stream.readShort();
		if (this.imageIndex != -1) {
			this.image = BattleScene.images[this.imageIndex];
		}
		this.shortParams[1] = stream.readShort();
		this.shortParams[2] = stream.readShort();
		this.shortParams[3] = stream.readShort();
		this.shortParams[4] = stream.readShort();
		this.shortParams[5] = stream.readShort();
		this.shortParams[5] = (short) GameCanvas.flipTransform((this.shortParams[5] & 0x2) != 0,
				(this.shortParams[5] & 0x1) != 0);
	}

	/**
	 * Type 3 image menu. [2]/[3] are the selected cell's origin. [7]/[8] and [9]/[10] are the
	 * sheet origins of the normal and selected strips. flags[0] true stacks cells vertically, [1]
	 * is the gap, [5] the transform, [4] the visible count and [6] the counter index. The table
	 * lists which cell of the strip each item shows.
	 */
	private void loadTiles(DataInputStream stream) throws IOException {
		this.imageIndex = stream.readShort();
		if (this.imageIndex != -1) {
			this.image = BattleScene.images[this.imageIndex];
		}
		this.shortParams[2] = stream.readShort();
		this.shortParams[2] += globalOffsetX;
		this.shortParams[3] = stream.readShort();
		this.shortParams[3] += globalOffsetY;
		this.shortParams[7] = stream.readShort();
		this.shortParams[8] = stream.readShort();
		this.shortParams[9] = stream.readShort();
		this.shortParams[10] = stream.readShort();
		this.flags[0] = stream.readBoolean();
		this.shortParams[1] = stream.readShort();
		this.shortParams[5] = stream.readShort();
		this.shortParams[5] = (short) GameCanvas.flipTransform((this.shortParams[5] & 0x2) != 0,
				(this.shortParams[5] & 0x1) != 0);
		this.shortParams[4] = stream.readShort();
		this.shortParams[6] = stream.readShort();
		this.shortTables[0] = new short[stream.readShort()];
		for (int i = 0; i < this.shortTables[0].length; i++)
			this.shortTables[0][i] = stream.readShort();
	}

	/**
	 * An element with no range block is never painted. With wrapping, the value is taken modulo
	 * period. Example: period 60, range 10..20 and value 75 give 15, which is visible. A zero
	 * period throws. For type 10, frameIndex is updated even when the value is out of range.
	 */
	private boolean isVisible(int value, int unused) {
		if (!this.hasRange) {
			return false;
		}
		int pos = value;
		if (this.wrapRange) {
			pos = value % this.period;
		}
		if (this.type == 10) {
			this.frameIndex = findSequenceFrame(pos);
		}
		if ((pos >= this.rangeStart) && (pos <= this.rangeEnd)) {
			return true;
		}
		return false;
	}

	/**
	 * Adds the sequence durations until the value falls below the running sum. Example: durations
	 * 3, 5, 2 map 0-2 to step 0, 3-7 to step 1 and 8-9 to step 2; 10 or more stays on the last
	 * step. The value is the wrapped time, not time since rangeStart.
	 */
	private int findSequenceFrame(int value) {
		int sum = 0;
		for (int i = 0; i < this.parent.sequences[this.shortParams[1]].length; i++) {
			sum += this.parent.sequences[this.shortParams[1]][i][1];
			if (value < sum) {
				return i;
			}
		}
		return this.parent.sequences[this.shortParams[1]].length - 1;
	}

	/**
	 * Type 9 text with flag false follows a shared counter instead of time. The counter is written
	 * back as whole steps of the bounded y, so it stays within the text's travel. Elsewhere the
	 * position is at the origin before the window, moves during it, and sits at the destination
	 * after it.
	 */
	private void computePosition(int value, int extra) {
		int pos = value;
		if ((this.type == 9) && (!this.flags[0])) {
			int counter = this.state.counters[this.shortParams[6]];
			this.drawX = (this.posX + counter * this.stepX);
			this.drawX = MathUtil.clamp(this.drawX, this.posX, this.destX);
			this.drawY = (this.posY + counter * this.stepY);
			// The y bound reaches one step past destY, so the last line can scroll fully out.
			this.drawY = MathUtil.clamp(this.drawY, this.posY, this.destY + this.stepY);
			// With stepY zero the counter is left as it is.
			if (this.stepY != 0) {
				this.state.counters[this.shortParams[6]] = ((this.drawY - this.posY) / this.stepY);
			}
			this.drawY = (this.posY + this.state.counters[this.shortParams[6]] * this.stepY);
			return;
		}
		if ((pos >= this.motionStart) && (pos <= this.motionEnd)) {
			int offset = pos - this.motionStart;
			this.drawX = (this.posX + offset * this.stepX);
			this.drawX = MathUtil.clamp(this.drawX, this.posX, this.destX);
			this.drawY = (this.posY + offset * this.stepY);
			this.drawY = MathUtil.clamp(this.drawY, this.posY, this.destY);
		} else {
			if (pos < this.motionStart) {
				this.drawX = this.posX;
				this.drawY = this.posY;
			} else {
				this.drawX = this.destX;
				this.drawY = this.destY;
			}
		}
	}

	/**
	 * Returns early outside the wave window or when waveHalfPeriod is not positive. The amplitude
	 * changes once every 2*waveHalfPeriod ticks: a factor of zero or more multiplies it, and a
	 * negative factor -n removes amp/n. Example: baseSize 20, half period 5, factor -2, rel 12
	 * gives amp 10 and phase 12. That is quarter 2 with offset 2, so wave is -4.
	 */
	private void applyWave(int value, int extra) {
		int pos = value;
		int extraX = 0;
		int extraY = 0;
		if ((!this.hasWave) || (pos < this.waveStart) || (pos > this.waveEnd) || (this.waveHalfPeriod <= 0)) {
			return;
		}
		int rel = pos - this.waveStart;
		int cycles = rel / (2 * this.waveHalfPeriod);
		int amp = this.baseSize;
		for (int i = 0; i < cycles; i++) {
			if (this.waveFactor >= 0) {
				amp *= this.waveFactor;
			} else {
				amp -= amp / -this.waveFactor;
			}
		}
		// triangle wave: rise, fall, fall below zero, rise back
		int phase = rel % (4 * this.waveHalfPeriod);
		int quarter = phase / this.waveHalfPeriod;
		int offset = phase % this.waveHalfPeriod;
		int wave = 0;
		switch (quarter) {
		case 0:
			wave = offset * amp / this.waveHalfPeriod;
			break;
		case 1:
			wave = amp - offset * amp / this.waveHalfPeriod;
			break;
		case 2:
			wave = -offset * amp / this.waveHalfPeriod;
			break;
		case 3:
			wave = offset * amp / this.waveHalfPeriod - amp;
		}
		if (this.waveVertical)
			this.drawY += wave;
		else
			this.drawX += wave;
	}

	/**
	 * Type 4 sizes itself from item count. In its cycle window with positive deltas, the width
	 * grows by cycleDeltaX per tick up to the full size: offset 3 and delta 10 reveal 30 of 100
	 * pixels. Other types grow from zero, capped at the smaller of the total growth and their
	 * size. Before the window they are empty; after it they are full size.
	 */
	private void computeSize(int value, int extra) {
		if (this.type == 4) {
			int pos = value;
			if (this.flags[0]) {
				this.drawWidth = this.width;
				this.drawHeight = ((this.height + this.shortParams[1]) * this.texts.length);
			} else {
				this.drawWidth = ((this.width + this.shortParams[1]) * this.texts.length);
				this.drawHeight = this.height;
			}
			if ((this.hasCycle) && (pos >= this.cycleStart) && (pos <= this.cycleEnd)) {
				int offset = pos - this.cycleStart;
				this.drawX = MathUtil.clamp(this.drawX - offset * this.cycleDeltaX, this.drawX, this.drawX + this.drawWidth);
				this.drawWidth = (MathUtil.clamp(this.drawX + offset * this.cycleDeltaX, this.drawX,
						this.drawX + this.drawWidth) - this.drawX);
				this.drawY = MathUtil.clamp(this.drawY - offset * this.cycleDeltaY, this.drawY, this.drawY + this.drawHeight);
				this.drawHeight = (MathUtil.clamp(this.drawY + offset * this.cycleDeltaY, this.drawY,
						this.drawY + this.drawHeight) - this.drawY);
			}
		} else {
			int pos = value;
			if ((pos >= this.cycleStart) && (pos <= this.cycleEnd)) {
				int offset = pos - this.cycleStart;
				this.drawWidth = (offset * this.cycleDeltaX);
				this.drawWidth = MathUtil.clamp(this.drawWidth, 0,
						Math.min(this.cycleDeltaX * (this.cycleEnd - this.cycleStart), this.width));
				this.drawHeight = (offset * this.cycleDeltaY);
				this.drawHeight = MathUtil.clamp(this.drawHeight, 0,
						Math.min(this.cycleDeltaY * (this.cycleEnd - this.cycleStart), this.height));
			} else {
				if (pos < this.cycleStart) {
					this.drawWidth = 0;
					this.drawHeight = 0;
				} else {
					this.drawWidth = this.width;
					this.drawHeight = this.height;
				}
			}
		}
	}

	/**
	 * The order matters: position first, then the wave offset is added to it, then size, because
	 * the type 4 cycle reads drawX. Particle movement comes next, then drawing. Only value, the
	 * time tick, is used; the other arguments are passed along but never read.
	 */
	public void paint(Graphics graphics, int value, int extra, int extra2) {
		if (!isVisible(value, extra)) {
			return;
		}
		if (this.hasMotion)
			computePosition(value, extra);
		else {
			this.drawX = this.posX;
			this.drawY = this.posY;
		}
		if (this.hasWave)
			applyWave(value, extra);
		if (this.hasCycle)
			computeSize(value, extra);
		else if (this.type == 4) {
			if (this.flags[0]) {
				this.drawWidth = this.width;
				this.drawHeight = ((this.height + this.shortParams[1]) * this.texts.length);
			} else {
				this.drawWidth = ((this.width + this.shortParams[1]) * this.texts.length);
				this.drawHeight = this.height;
			}
		} else {
			this.drawWidth = this.width;
			this.drawHeight = this.height;
		}
		updateAnimation(value, extra);
		switch (this.type) {
		case 0:
			graphics.setColor(this.intParams[0]);
			graphics.drawLine(this.drawX, this.drawY, this.drawX + this.drawWidth, this.drawY + this.drawHeight);
			break;
		case 1:
			graphics.setColor(this.intParams[0]);
			if (this.flags[0])
				graphics.fillRect(this.drawX, this.drawY, this.drawWidth, this.drawHeight);
			else
				graphics.drawRect(this.drawX, this.drawY, this.drawWidth, this.drawHeight);
			break;
		case 2: {
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			// Clipping to the current draw size crops the region, so cycle growth reveals the
			// image step by step. The caller's clip is restored afterward.
			graphics.setClip(this.drawX, this.drawY, this.drawWidth, this.drawHeight);
			// The destination is drawX plus [1] and drawY plus [2], the same values passed as the
			// first two region arguments.
			this.canvas.drawImageRegion(this.image, this.shortParams[1], this.shortParams[2], this.shortParams[3],
					this.shortParams[4], this.shortParams[5], this.drawX + this.shortParams[1],
					this.drawY + this.shortParams[2], 0);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			break;
		}
		case 3:
			paintMenu();
			break;
		case 4:
			paintList(graphics);
			break;
		case 8: {
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			graphics.setClip(this.drawX, this.drawY, this.drawWidth, this.drawHeight);
			graphics.drawImage(this.image, this.drawX, this.drawY, 0);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			break;
		}
		case 9: {
			// Wrapping uses the canvas font and the element width, once per element.
			if (this.wrappedLines == null) {
				graphics.setFont(GameCanvas.font);
				this.wrappedLines = wrapText(graphics, this.text, this.width);
			}
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			// The clip is the fixed rectangle loaded in loadText, not the draw box. Counter-driven
			// text therefore scrolls inside a stationary window.
			graphics.setClip(this.shortParams[2], this.shortParams[3], this.shortParams[4], this.shortParams[5]);
			graphics.setColor(this.intParams[0]);
			for (int i = 0; i < this.wrappedLines.length; i++) {
				graphics.drawString(this.wrappedLines[i], this.drawX,
						this.drawY + (lineHeights[this.shortParams[0]] + this.shortParams[1]) * i + 2, 0);
			}
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			break;
		}
		case 10: {
			// frameIndex was set by isVisible during this paint. Each part of the chosen animation
			// is drawn with its frame rectangle and transform at its offset from the draw
			// position.
			short sequence = this.parent.sequences[this.shortParams[1]][this.frameIndex][0];
			int length = this.parent.animations[sequence].length;
			for (int i = 0; i < length; i++) {
				short frame = this.parent.animations[sequence][i][0];
				this.canvas.drawImageRegion(this.parent.image, this.parent.frames[frame][0],
						this.parent.frames[frame][1], this.parent.frames[frame][2], this.parent.frames[frame][3],
						this.parent.animations[sequence][i][1], this.drawX + this.parent.animations[sequence][i][2],
						this.drawY + this.parent.animations[sequence][i][3], 0);
			}
			break;
		}
		case 11:
			paintBars(graphics);
			break;
		case 13:
			paintTiles(graphics);
			break;
		case 12:
		case 14:
		case 15:
		default:
			break;
		case 16:
			scrollList();
		}
	}

	/**
	 * Draws a grid of text items with no clip. An empty table draws nothing. The counter is
	 * wrapped into the table and written back, so -1 selects the last item.
	 */
	private void scrollList() {
		if (this.shortTables[0].length == 0) {
			return;
		}
		int selected = 0;
		if ((this.shortParams[6] >= 0) && (this.shortParams[6] < this.state.counters.length)) {
			int counter = this.state.counters[this.shortParams[6]];
			if (counter < 0) {
				counter += this.shortTables[0].length;
			}
			selected = counter % this.shortTables[0].length;
			this.state.counters[this.shortParams[6]] = selected;
		}
		// Scrolls by whole rows of [12] columns, at most one row forward per paint. Example: 3
		// columns and 2 rows with offset 0 and selection 7 move the offset to 3, showing 3..8.
		// Going back to selection 2 resets the offset to 2/3*3 = 0.
		if (selected <= this.scrollOffset)
			this.scrollOffset = ((short) (selected / this.shortParams[12] * this.shortParams[12]));
		else if (selected >= this.scrollOffset + this.shortParams[4] * this.shortParams[12])
			this.scrollOffset += this.shortParams[12];
		for (int i = this.scrollOffset; i < Math.min(this.shortTables[0].length,
				this.scrollOffset + this.shortParams[4] * this.shortParams[12]); i++) {
			int rel = i - this.scrollOffset;
			short cellW = this.width;
			short cellH = this.height;
			int row = rel / this.shortParams[12];
			int col = rel % this.shortParams[12];
			// Labels sit 2 pixels right of a cell width. The selected label is drawn from the
			// highlight origin [2]/[3], shifted by how far the element has moved from posX/posY.
			if (i != selected) {
				this.graphics.setColor(this.intParams[0]);
				if (i < this.texts.length)
					this.graphics.drawString(this.texts[i], this.drawX + col * (this.shortParams[11] + this.width)
							+ this.width + 2, this.drawY + row * (this.shortParams[1] + this.height), 0);
			} else {
				this.graphics.setColor(this.intParams[1]);
				if (i < this.texts.length)
					this.graphics.drawString(this.texts[i], this.drawX - this.posX + this.shortParams[2]
							+ col * (this.shortParams[11] + this.width) + this.width + 2,
							this.drawY - this.posY + this.shortParams[3] + row * (this.shortParams[1] + this.height), 0);
			}
		}
	}

	/**
	 * Mode 0 moves each particle per paint by speed times multiplier, in 1/16 pixels. Past its
	 * limit it respawns at the origin from initTables plus a random offset. Mode 1 places
	 * particles around the center, pushed out along their base vectors.
	 */
	private void updateAnimation(int value, int extra) {
		if (this.type == 13) {
			switch (this.shortParams[11]) {
			case 0:
				for (int i = 0; i < this.shortParams[6]; i++) {
					this.shortTables[1][i] += this.shortParams[9] * this.shortParams[7];
					this.shortTables[2][i] += this.shortParams[10] * this.shortParams[8];
					// Multiplying both sides by the sign lets one comparison test either
					// direction. Example: posX 0, width 100, region width 10 and [9] = 1 give a
					// limit of 45 + 55 = 100. [9] = -1 gives -10, with respawn when x < -10.
					int limitY = this.posY + (this.height - this.shortParams[4]) / 2
							+ this.shortParams[10] * ((this.height + this.shortParams[4]) / 2);
					int limitX = this.posX + (this.width - this.shortParams[3]) / 2
							+ this.shortParams[9] * ((this.width + this.shortParams[3]) / 2);
					if (((this.shortTables[2][i] >> 4) * this.shortParams[10] > limitY * this.shortParams[10])
							|| ((this.shortTables[1][i] >> 4) * this.shortParams[9] > limitX * this.shortParams[9])) {
						this.shortTables[1][i] = (short) (this.shortParams[12]
								+ MathUtil.randomInt(0, this.width - 1));
						this.shortTables[2][i] = (short) (this.shortParams[13]
								+ this.shortParams[10] * MathUtil.randomInt(0, this.height - 1));
						this.shortTables[1][i] = (short) (this.shortTables[1][i] << 4);
						this.shortTables[2][i] = (short) (this.shortTables[2][i] << 4);
					}
				}
				break;
			case 1:
				short sample = 0;
				if (this.shortTables[0].length > 0) {
					sample = this.shortTables[0][0];
				}
				// Spread grows with time since rangeStart, capped by the first sample, or 0 when
				// there are none.
				int amount = MathUtil.clamp((value - this.rangeStart) * this.shortParams[7], 0, sample);
				for (int i = 0; i < this.shortParams[6]; i++) {
					// The offset is the base value scaled by amount/256. Example: amount 128 and
					// base 40 add 20 pixels.
					this.shortTables[1][i] = ((short) (this.posX + (this.width - this.shortParams[3]) / 2
							+ (amount * this.shortTables[3][i] >> 8)));
					this.shortTables[2][i] = ((short) (this.posY + (this.height - this.shortParams[4]) / 2
							+ (amount * this.shortTables[4][i] >> 8)));
					this.shortTables[1][i] = (short) (this.shortTables[1][i] << 4);
					this.shortTables[2][i] = (short) (this.shortTables[2][i] << 4);
				}
				break;
			}
		} else if (this.type == 14);
	}

	/**
	 * Clips to the element's full size, not its cycle size, and draws each particle region at its
	 * position divided by 16.
	 */
	private void paintTiles(Graphics graphics) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.setClip(this.drawX, this.drawY, this.width, this.height);
		for (int i = 0; i < this.shortParams[6]; i++)
			this.canvas.drawImageRegion(this.image, this.shortParams[1], this.shortParams[2], this.shortParams[3],
					this.shortParams[4], this.shortParams[5], this.shortTables[1][i] >> 4,
					this.shortTables[2][i] >> 4, 0);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Value mode 0 holds random values, so they are reduced modulo the height or width to fit; the
	 * other modes use the values directly. Orientation 0 bars rise from the bottom, 1 hang from
	 * the top, 2 extend left from the right edge and 3 extend right from the left. Example: height
	 * 50 and value 120 draw a 20-pixel bar.
	 */
	private void paintBars(Graphics graphics) {
		graphics.setColor(this.intParams[0]);
		switch (this.shortParams[2]) {
		case 0:
			switch (this.shortParams[0]) {
			case 0:
				for (int i = 0; i < this.shortTables[0].length; i++)
					graphics.fillRect(this.drawX + i * this.shortParams[1],
							this.drawY + this.height - this.shortTables[0][i] % this.height,
							this.shortParams[1], this.shortTables[0][i] % this.height);
				break;
			case 1:
				for (int i = 0; i < this.shortTables[0].length; i++)
					graphics.fillRect(this.drawX + i * this.shortParams[1], this.drawY, this.shortParams[1],
							this.shortTables[0][i] % this.height);
				break;
			case 2:
				for (int i = 0; i < this.shortTables[0].length; i++)
					graphics.fillRect(this.drawX + this.width - this.shortTables[0][i] % this.width,
							this.drawY + i * this.shortParams[1], this.shortTables[0][i] % this.width,
							this.shortParams[1]);
				break;
			case 3:
				for (int i = 0; i < this.shortTables[0].length; i++)
					graphics.fillRect(this.drawX, this.drawY + i * this.shortParams[1],
							this.shortTables[0][i] % this.width, this.shortParams[1]);
			}
			break;
		case 1:
		case 2:
			switch (this.shortParams[0]) {
			case 0:
				for (int i = 0; i < this.shortTables[0].length; i++)
					graphics.fillRect(this.drawX + i * this.shortParams[1],
							this.drawY + this.height - this.shortTables[0][i],
							this.shortParams[1], this.shortTables[0][i]);
				break;
			case 1:
				for (int i = 0; i < this.shortTables[0].length; i++)
					graphics.fillRect(this.drawX + i * this.shortParams[1], this.drawY, this.shortParams[1],
							this.shortTables[0][i]);
				break;
			case 2:
				for (int i = 0; i < this.shortTables[0].length; i++)
					graphics.fillRect(this.drawX + this.width - this.shortTables[0][i],
							this.drawY + i * this.shortParams[1], this.shortTables[0][i], this.shortParams[1]);
				break;
			case 3:
				for (int i = 0; i < this.shortTables[0].length; i++)
					graphics.fillRect(this.drawX, this.drawY + i * this.shortParams[1],
							this.shortTables[0][i], this.shortParams[1]);
			}
		}
	}

	/**
	 * Keeps the selection inside a window of [4] items. Example: [4] = 4, offset 0 and selection 5
	 * move the offset to 2, showing 2..5. A counter index of -1 shows the list from the top with
	 * no highlight. With a valid counter, an empty text array divides by zero.
	 */
	private void paintList(Graphics graphics) {
		int selected = 0;
		if ((this.shortParams[6] >= 0) && (this.shortParams[6] < this.state.counters.length)) {
			int counter = this.state.counters[this.shortParams[6]];
			if (counter < 0) {
				counter += this.texts.length;
			}
			selected = counter % this.texts.length;
			this.state.counters[this.shortParams[6]] = selected;
		}
		if (selected <= this.scrollOffset)
			this.scrollOffset = ((short) selected);
		else if (selected >= this.scrollOffset + this.shortParams[4])
			this.scrollOffset = ((short) (selected - this.shortParams[4] + 1));
		if (this.shortParams[6] == -1) {
			this.scrollOffset = 0;
			selected = -1;
		}
		graphics.setFont(GameCanvas.font);
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// Four extra pixels keep the lower parts of the last row's glyphs visible.
		graphics.setClip(this.drawX, this.drawY, this.drawWidth, this.drawHeight + 4);
		for (int i = this.scrollOffset; i < Math.min(this.texts.length, this.scrollOffset + this.shortParams[4]); i++) {
			// [0] is reused per item as the alignment offset, overwriting its earlier value.
			// Example: width 80, text 50 wide, centered gives 15.
			this.shortParams[0] = 0;
			switch (this.shortParams[5]) {
			case 0:
				this.shortParams[0] = 0;
				break;
			case 1:
				this.shortParams[0] = ((short) (this.width - GameCanvas.font.stringWidth(this.texts[i])));
				break;
			case 2:
				this.shortParams[0] = ((short) ((this.width - GameCanvas.font.stringWidth(this.texts[i])) / 2));
			}
			if (i != selected) {
				graphics.setColor(this.intParams[0]);
				if (this.flags[0])
					graphics.drawString(this.texts[i], this.drawX + this.shortParams[0],
							this.drawY + (this.height + this.shortParams[1]) * (i - this.scrollOffset) + 2, 0);
				else
					graphics.drawString(this.texts[i], this.drawX
							+ (this.width + this.shortParams[1]) * (i - this.scrollOffset), this.drawY + 2, 0);
			} else {
				graphics.setColor(this.intParams[1]);
				if (this.flags[0])
					graphics.drawString(this.texts[i],
							this.drawX - this.posX + this.shortParams[2] + this.shortParams[0], this.drawY - this.posY
									+ this.shortParams[3] + (this.height + this.shortParams[1])
									* (i - this.scrollOffset) + 2, 0);
				else {
					graphics.drawString(this.texts[i], this.drawX - this.posX + this.shortParams[2]
							+ (this.width + this.shortParams[1]) * (i - this.scrollOffset), this.drawY - this.posY
							+ this.shortParams[3] + 2, 0);
				}
			}
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Works like paintList but draws image cells. The current draw size, which the cycle block may
	 * be growing, sets how many whole cells fit.
	 */
	private void paintMenu() {
		int selected = 0;
		if ((this.shortParams[6] >= 0) && (this.shortParams[6] < this.state.counters.length)) {
			int counter = this.state.counters[this.shortParams[6]];
			if (counter < 0) {
				counter += this.shortTables[0].length;
			}
			selected = counter % this.shortTables[0].length;
			this.state.counters[this.shortParams[6]] = selected;
		}
		if (selected <= this.scrollOffset)
			this.scrollOffset = ((short) selected);
		else if (selected >= this.scrollOffset + this.shortParams[4])
			this.scrollOffset = ((short) (selected - this.shortParams[4] + 1));
		int fullCount;
		int remainder;
		if (this.flags[0]) {
			if (!this.hasCycle)
				this.drawHeight = (this.shortParams[4] * (this.height + this.shortParams[1]));
			// Example: cell height 20, gap 4 and drawHeight 50 give 2 whole cells and a remainder
			// of 2. The third cell is drawn 2 pixels tall and the loop stops after it.
			fullCount = (this.drawHeight / (this.height + this.shortParams[1]));
			remainder = (this.drawHeight % (this.height + this.shortParams[1]));
		} else {
			if (!this.hasCycle)
				this.drawWidth = (this.shortParams[4] * (this.width + this.shortParams[1]));
			fullCount = (this.drawWidth / (this.width + this.shortParams[1]));
			remainder = (this.drawWidth % (this.width + this.shortParams[1]));
		}
		for (int i = this.scrollOffset; i < Math.min(this.shortTables[0].length,
				this.scrollOffset + this.shortParams[4]); i++) {
			int spare3 = 0;
			int spare4 = 0;
			int rel = i - this.scrollOffset;
			int cellW;
			int cellH;
			// the last visible cell may be partially clipped
			if (this.flags[0]) {
				cellW = this.width;
				if (rel < fullCount)
					cellH = this.height;
				else if (rel == fullCount)
					cellH = MathUtil.clamp(remainder, 0, this.height);
				else
					break;
			} else {
				cellH = this.height;
				if (rel < fullCount)
					cellW = this.width;
				else if (rel == fullCount)
					cellW = MathUtil.clamp(remainder, 0, this.width);
				else {
					break;
				}
			}

			if (i != selected) {
				if (this.flags[0]) {
					// The table entry times the cell size picks a cell along the strip that starts
					// at [7]/[8]; the selected strip starts at [9]/[10].
					this.canvas.drawImageRegion(this.image, this.shortParams[7],
							this.shortParams[8] + this.shortTables[0][i] * this.height, cellW, cellH,
							this.shortParams[5], this.drawX,
							this.drawY + (this.height + this.shortParams[1]) * rel, 0);
				} else {
					this.canvas.drawImageRegion(this.image,
							this.shortParams[7] + this.shortTables[0][i] * this.width,
							this.shortParams[8], cellW, cellH, this.shortParams[5],
							this.drawX + (this.width + this.shortParams[1]) * rel, this.drawY, 0);
				}
			} else if (this.flags[0]) {
				this.canvas.drawImageRegion(this.image, this.shortParams[9],
						this.shortParams[10] + this.shortTables[0][i] * this.height, cellW, cellH,
						this.shortParams[5], this.drawX - this.posX + this.shortParams[2],
						this.drawY - this.posY + this.shortParams[3]
								+ (this.height + this.shortParams[1]) * rel, 0);
			} else {
				this.canvas.drawImageRegion(this.image,
						this.shortParams[9] + this.shortTables[0][i] * this.width,
						this.shortParams[10], cellW, cellH, this.shortParams[5], this.drawX - this.posX
								+ this.shortParams[2] + (this.width + this.shortParams[1]) * rel, this.drawY
								- this.posY + this.shortParams[3], 0);
			}
		}
	}

	// '|' and '\n' force a line break; text between '[' and ']' is carried over line breaks
	public static String[] wrapText(Graphics graphics, String text, int maxWidth) {
		// An empty string gives zero lines, so paint draws nothing for it.
		if (text.equals("")) {
			return new String[0];
		}
		int start = 0;
		int lineWidth = 0;
		int breakFlag = 0;
		String source = text;
		int lineCount = 1;
		// This first pass only counts lines. It must break on exactly the same widths as the
		// second pass, or the array size will not match.
		for (int index = 0; index < source.length(); index++) {
			if (breakFlag != 0) {
				lineCount++;
				breakFlag = 0;
			}
			if ((source.charAt(index) != '|') && (source.charAt(index) != '\n') && (source.charAt(index) != '[')
					&& (source.charAt(index) != ']')) {
				if (lineWidth + graphics.getFont().charWidth(source.charAt(index)) >= maxWidth) {
					lineWidth = 0;
					breakFlag = 1;
					// Stepping back makes the character that did not fit be measured again at the
					// start of the new line.
					index--;
				} else {
					lineWidth += graphics.getFont().charWidth(source.charAt(index));
				}
			} else if ((source.charAt(index) == '|') || (source.charAt(index) == '\n')) {
				lineWidth = 0;
				breakFlag = 1;
			}
		}
		String[] lines = new String[lineCount];
		int lineIndex = 0;
		int pos = 0;
		int curWidth = 0;
		int inBracket = 0;
		int carry = 0;
		while (pos < source.length()) {
			// Brackets take no width but stay in the line text. A character is left out when
			// adding it would reach maxWidth, so lines are always narrower than maxWidth.
			while ((pos < source.length()) && (source.charAt(pos) != '|') && (source.charAt(pos) != '\n')) {
				if (source.charAt(pos) == '[') {
					inBracket = 1;
				} else if (source.charAt(pos) == ']') {
					inBracket = 0;
				} else {
					if (curWidth + graphics.getFont().charWidth(source.charAt(pos)) >= maxWidth) {
						break;
					}
					curWidth += graphics.getFont().charWidth(source.charAt(pos));
				}
				pos++;
			}
			lines[lineIndex] = source.substring(start, pos);
			// When a bracketed span crosses a line end, the line gets a closing bracket and the
			// next line gets an opening one, so each line stays balanced. Example: "[ab" then
			// "cd]" become "[ab]" and "[cd]".
			if (carry != 0) {
				lines[lineIndex] = ("[" + lines[lineIndex]);
			}
			if (inBracket != 0) {
				lines[lineIndex] = (lines[lineIndex] + "]");
				carry = 1;
			} else {
				carry = 0;
			}
			lineIndex++;
			curWidth = 0;
			// The break character is consumed, so "a||b" gives the lines "a", "" and "b".
			if ((pos < source.length()) && ((source.charAt(pos) == '|') || (source.charAt(pos) == '\n'))) {
				pos++;
			}
			start = pos;
		}
		return lines;
	}

	/**
	 * Drops references to images, parent, state and the parameter arrays. After this, load or
	 * paint would fail on the null arrays.
	 */
	public void release() {
		this.image = null;
		this.parent = null;
		this.state = null;
		this.shortParams = null;
		this.intParams = null;
		this.flags = null;
		this.shortTables = null;
	}

	/**
	 * The unchecked cast lets a checked exception leave a method that does not declare it. The
	 * return type lets callers write throw, which shows that control does not continue.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
