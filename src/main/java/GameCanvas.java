/*
 * Full-screen MIDP canvas that owns a screen-sized offscreen image. Callers draw into it through
 * getGraphics or drawImageRegion, and refresh puts it on screen, shifted sideways while a shake
 * countdown runs. Key events become bit masks in heldKeys, and updateInputState, called once per
 * tick, works out which keys were newly pressed since the previous tick. Screen size, font, the
 * saved clip and all input state are static, so one instance is assumed; the constructor records
 * it in instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {

    public static GameCanvas instance;
    public static int spriteClipTop;
    public static int spriteClipBottom = 0;
    public static int screenWidth;
    public static int screenHeight;
    public static int fontLineHeight;
    public static Font font;

    private Image offscreenImage;
    private Graphics offscreenGraphics;

    public static int shakeTicks = 0;
    public static int shakeOffset = 0;

    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;

    private static int tickCount = 0;
    public static int heldKeys = 0;
    private static int justPressed = 0;
    private static int prevHeld = 0;
    private static int justReleased = 0;
    /**
     * These per-key tables are indexed by bitIndex of a key mask, so the masks 1 through 8192 map
     * to indexes 0 to 13.
     */
    public static int[] keyPressTime = new int[14];
    public static boolean[] keyTimed = new boolean[14];
    public static int[] keyHoldFrames = new int[14];
    public static boolean trackKeyTimes = false;
    public static boolean swapSoftKeys = false;

    public GameCanvas() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        spriteClipBottom = screenHeight;
        // The static initializer has already set font, because it runs before any constructor;
        // each line gets 2 extra pixels.
        fontLineHeight = font.getHeight() + 2;
        offscreenImage = Image.createImage(screenWidth, screenHeight);
        offscreenGraphics = offscreenImage.getGraphics();
        offscreenGraphics.setFont(font);
        instance = this;
    }

    public Graphics getGraphics() {
        return offscreenGraphics;
    }

    public void paint(Graphics g) {
        // Each paint uses up one shake tick and picks the offset from the parity of what remains:
        // starting at 2 gives -3, then +3, and the paint after that is unshifted.
        if (shakeTicks > 0) {
            shakeTicks--;
            shakeOffset = (shakeTicks & 1) == 0 ? 3 : -3;
            g.drawImage(offscreenImage, shakeOffset, 0, 0);
        } else {
            g.drawImage(offscreenImage, 0, 0, 0);
        }
    }

    /**
     * Only one clip is saved, so a second pushClip before restoreClip overwrites the first saved
     * rectangle.
     */
    public static void pushClip(Graphics g, int x, int y, int w, int h) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        g.setClip(x, y, w, h);
        g.clipRect(x, y, w, h);
    }

    public static void restoreClip(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(clipX, clipY, clipWidth, clipHeight);
    }

    public void refresh() {
        // serviceRepaints blocks until the pending paint has run, so the offscreen image is on
        // screen when refresh returns.
        repaint();
        serviceRepaints();
    }

    // Overlap test of the boxes (ax,ay)-(bx,by) and (cx,cy)-(dx,dy)
    public static boolean rectIntersects(int ax, int ay, int bx, int by,
                                         int cx, int cy, int dx, int dy) {
        // Edges are inclusive: (0,0)-(10,10) and (10,5)-(20,20) share the line x = 10 and count as
        // overlapping.
        return ax <= dx && bx >= cx
                && ay <= dy && by >= cy;
    }

    /**
     * The results are MIDP Sprite transforms: 2 mirrors horizontally, 1 (mirror plus 180-degree
     * rotation) flips vertically, and 3 (180-degree rotation) does both.
     */
    public static int flipTransform(boolean h, boolean v) {
        if (h) {
            return v ? 3 : 2;
        }
        return v ? 1 : 0;
    }

    public void drawImageRegion(Image img, int sx, int sy, int sw, int sh, int transform,
                                int dx, int dy, int anchor) {
        offscreenGraphics.drawRegion(img, sx, sy, sw, sh, transform, dx, dy, anchor);
    }

    public static void clearInputState() {
        heldKeys = 0;
        justPressed = 0;
        prevHeld = 0;
        justReleased = 0;
    }

    public static void updateInputState() {
        // A key counts as just pressed only on the first tick it is seen held, because prevHeld
        // then excludes it until it is released and pressed again.
        justPressed = ~prevHeld & heldKeys;
        prevHeld = heldKeys;
        tickCount++;
    }

    public static void clearReleased() {
        // Removes keys whose release arrived before a tick saw them held; when this runs after
        // updateInputState, such a key still counts as pressed for that one tick.
        heldKeys &= ~justReleased;
        justReleased = 0;
    }

    public void keyPressed(int keyCode) {
        int mappedKey = keyCodeToMask(keyCode);
        heldKeys |= mappedKey;
        // For the keys mapping to 64, 1, 16 and 4, keyHoldFrames gets the ticks since that key's
        // previous press: the two -5 terms cancel, so presses at ticks 20 and 26 store 6.
        if (trackKeyTimes && (mappedKey == 64 || mappedKey == 1
                || mappedKey == 16 || mappedKey == 4)) {
            int bitIdx = bitIndex(mappedKey);
            keyHoldFrames[bitIdx] = tickCount - 5 - keyPressTime[bitIdx];
            keyPressTime[bitIdx] = tickCount - 5;
            keyTimed[bitIdx] = true;
        }
    }

    public void keyReleased(int keyCode) {
        int mappedKey = keyCodeToMask(keyCode);
        // A key released before its press was seen is cleared on the next tick
        if ((prevHeld & mappedKey) != 0) {
            heldKeys &= ~mappedKey;
        } else {
            justReleased |= mappedKey;
        }
    }

    public static boolean isHeld(int key) {
        return (heldKeys & key) != 0;
    }

    public static boolean isPressed(int key) {
        return (justPressed & key) != 0;
    }

    /**
     * Returns the position of the highest set bit, so 64 gives 6; 0 and 1 both give 0.
     */
    public static int bitIndex(int mask) {
        int idx = 0;
        while ((mask >> 1) != 0) {
            mask >>= 1;
            idx++;
        }
        return idx;
    }

    public static boolean anyKeyPressed() {
        // 16383 has bits 0 to 13 set, which covers every mask keyCodeToMask returns.
        return isPressed(16383);
    }

    private static int keyCodeToMask(int keyCode) {
        // Negative codes are folded to positive, so -3 and 3 both give 64. Unlisted codes give 0,
        // which sets no bit.
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
            case 49:
                return 128;
            case 50:
            case 1:
                return 1;
            case 51:
                return 2;
            case 52:
            case 3:
                return 64;
            case 53:
            case 5:
                return 256;
            case 54:
            case 4:
                return 4;
            case 55:
                return 32;
            case 56:
            case 2:
                return 16;
            case 57:
                return 8;
            case 35:
                return 512;
            case 48:
                return 1024;
            case 42:
                return 2048;
            case 6:
                return 4096;
            case 7:
                return 8192;
            default:
                return 0;
        }
    }

    public static boolean isBackPressed() {
        // swapSoftKeys swaps which of 4096 and 8192 means back; confirm takes the other one and
        // also accepts 256.
        return swapSoftKeys ? isPressed(4096) : isPressed(8192);
    }

    public static boolean isConfirmPressed() {
        return isPressed((swapSoftKeys ? 8192 : 4096) | 0x100);
    }

    static {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
}
