/*
 * Static helpers for the game: integer clamping and index wrap-around, inclusive random integers
 * from one shared generator, fixed-point trigonometry scaled by 256, shuffled copies of id arrays,
 * text splitting and wrapping against GameCanvas.font, outlined text, and MIDI background music.
 * The music state lives in musicEnabled, bgmTrack, bgmLoop and the private bgm player. playBgm
 * always stops the current player first, then records the request, and starts a new player only
 * when music is on. tryUnlock hands the charge to SmsBilling.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// 数学、文字、随机数与音乐的工具
public class MathUtil {
  /**
   * The single generator behind randomInt, and through it shuffleCopy.
   */
  private static Random random = new Random();
  // 音乐开关
  public static boolean musicEnabled = true;
  // 当前乐曲
  public static int bgmTrack = -1;
  // 当前乐曲是否循环
  public static boolean bgmLoop = true;
  /**
   * Set by playBgm and cleared by stopBgm; null while nothing is playing.
   */
  private static Player bgm;

  public static int clamp(int value, int min, int max) {
    // Reversed bounds are swapped, so clamp(15, 10, 0) still returns 10.
    if (min > max) {
      int t = min;
      min = max;
      max = t;
    }
    return value < min ? min : (value > max ? max : value);
  }

  // 超出范围时回到另一端
  public static int clampIndex(int value, int min, int max) {
    // This jumps to the opposite end instead of wrapping by distance: with range 0..3, -1 gives 3,
    // and both 4 and 6 give 0.
    if (value < min) {
      return max;
    }
    return value > max ? min : value;
  }

  // 含两端
  public static int randomInt(int min, int max) {
    // An empty or reversed range returns min rather than passing a non-positive bound to nextInt,
    // which would throw; randomInt(2, 4) is 2 + nextInt(3), so 2, 3 or 4.
    if (max <= min) {
      return min;
    }
    return min + random.nextInt(max - min + 1);
  }

  public static void copyArray(Object src, int srcPos, Object dst, int dstPos, int length) {
    System.arraycopy(src, srcPos, dst, dstPos, length);
  }

  // 角度制，256 = 1.0
  public static int sin(int degree) {
    // The remainder keeps its sign, so sin(-90) is -256 and sin(90) is 256; the cast drops
    // fractions toward zero.
    return (int) (Math.sin(Math.toRadians(degree % 360)) * 256);
  }

  public static int cos(int degree) {
    // cos(0) is 256, and cos(90) truncates to 0.
    return (int) (Math.cos(Math.toRadians(degree % 360)) * 256);
  }

  public static short[] shuffleCopy(short[] ids, boolean shuffle) {
    // The copy leaves the caller's array untouched; with shuffle false it is a plain copy.
    short[] out = new short[ids.length];
    copyArray(ids, 0, out, 0, ids.length);
    // A Fisher-Yates pass from the end in which each i swaps with a random index from 0 to i
    // inclusive; arrays of length 0 or 1 skip the loop.
    for (int i = out.length - 1; shuffle && i > 0; i--) {
      int j = randomInt(0, i);
      short t = out[i];
      out[i] = out[j];
      out[j] = t;
    }
    return out;
  }

  // 按分隔符拆行，再按像素宽度折行(0 = 不折行)
  public static String[] splitText(String text, char separator, int width) {
    Vector lines = new Vector();
    Font font = GameCanvas.font;
    int start = 0;
    // Using <= makes trailing and empty text yield an empty final line: "a|b|" splits into "a",
    // "b" and "".
    while (start <= text.length()) {
      int end = text.indexOf(separator, start);
      if (end < 0) {
        end = text.length();
      }
      String line = text.substring(start, end);
      // The length guard leaves a single over-wide character as its own line, and the inner search
      // never goes below n = 1, so every pass moves at least one character and the loop ends.
      while (width > 0 && line.length() > 1 && font.stringWidth(line) > width) {
        int n = line.length() - 1;
        while (n > 1 && font.substringWidth(line, 0, n) > width) {
          n--;
        }
        lines.addElement(line.substring(0, n));
        line = line.substring(n);
      }
      lines.addElement(line);
      // Steps past the separator itself.
      start = end + 1;
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  // 描边文字
  public static void drawText(Graphics g, String text, int x, int y, int outline, int color, int anchor) {
    // Four one-pixel offsets in the outline colour, then the text on top; g is left set to color.
    g.setColor(outline);
    g.drawString(text, x - 1, y, anchor);
    g.drawString(text, x + 1, y, anchor);
    g.drawString(text, x, y - 1, anchor);
    g.drawString(text, x, y + 1, anchor);
    g.setColor(color);
    g.drawString(text, x, y, anchor);
  }

  /**
   * Starts a MIDI player for a classpath resource with the given loop count (-1 repeats without
   * end). Any failure, a missing resource included, is printed, whatever was opened is closed, and
   * null is returned.
   */
  static Player play(String path, int loops) {
    InputStream in = null;
    Player p = null;
    try {
      in = MathUtil.class.getResourceAsStream(path);
      p = Manager.createPlayer(in, "audio/midi");
      p.setLoopCount(loops);
      p.start();
      return p;
    } catch (Exception e) {
      System.out.println("no music: " + path + " " + e);
      try {
        if (p != null) {
          p.close();
        }
        if (in != null) {
          in.close();
        }
      } catch (Exception e2) {}
    }
    return null;
  }

  public static void playBgm(int track, boolean loop) {
    // Stopping first keeps two tracks from sounding at once.
    stopBgm();
    // Track and loop are stored even when music is off or the track is negative, so bgmTrack
    // reports the last request.
    bgmTrack = track;
    bgmLoop = loop;
    if (musicEnabled && track >= 0) {
      // Track 3 becomes "/m3.mid"; a negative track only stops the music.
      bgm = play("/m" + track + ".mid", loop ? -1 : 1);
    }
  }

  public static void stopBgm() {
    if (bgm != null) {
      try {
        // Close errors are ignored, and bgm is cleared either way.
        bgm.close();
      } catch (Exception e) {}
      bgm = null;
    }
  }

  // 计费点：经短信计费确认
  public static boolean tryUnlock(int point) {
    // Returns only what the SMS charge reports.
    return SmsBilling.charge(point);
  }
}
