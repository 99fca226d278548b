/*
 * Shows a splash image, stored encrypted as a resource, for about two seconds of on-screen time,
 * then hands control to the GameMIDlet. The constructor decrypts the image through readDecrypted
 * and decryptPayload, which derive an RC4 key with an in-class SHA-1, decrypt the body and check
 * its SHA-1 value. The run thread repaints every 50 ms, decoding one keyTable entry per frame, and
 * finally calls notifyLoaded. RC4 and SHA-1 state live in shared instance fields, so resetSha1
 * must precede each hash and initRc4 each decryption.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class ImageSplashCanvas extends Canvas
  implements Runnable
{
  /**
   * frameLimit is the target frame time in ms and duration the total shown time; elapsed grows
   * only while the canvas is shown.
   */
  private int frameLimit;
  private long duration;
  private long elapsed;
  public static MIDlet midlet;
  private Image splashImage;
  private byte version = 2;
  /**
   * The RC4 permutation and its two indices persist between rc4Transform calls, so consecutive
   * calls continue one keystream.
   */
  private final byte[] rc4State = new byte[256];
  private int rc4I;
  private int rc4J;
  /**
   * SHA-1 chaining words, the count of hashed bits (512 per block), and the pending partial block
   * with its 80-word schedule.
   */
  private int hashA;
  private int hashB;
  private int hashC;
  private int hashD;
  private int hashE;
  private long byteCount;
  private int bufferLength;
  private byte[] buffer;
  private int[] wordBuffer;
  private static String[] strings;
  public static int[] keyTable = {
  41450676, 
  386445948, 
  990075863, 
  -1861110055, 
  279289964, 
  996373434, 
  386445948, 
  -1271677994, 
  588485470, 
  -1227288411, 
  -2128407661, 
  -2126838949, 
  588485470, 
  -1620671196, 
  996373434, 
  1817173080, 
  1480220124, 
  1574704904, 
  -113689957, 
  -623403775 };
  private int keyIndex = 0;
  
  static
  {
    // Each string is unmasked once at class load and passed through decodeString again where it is
    // used.
    String[] decoded = new String[3];
    decoded[0] = unmaskString("\000\007\134\065\131");
    decoded[1] = unmaskString("\144\073\175\023\155\176\047\004");
    decoded[2] = unmaskString("\144\073\175\023\155\176\047\005");
    strings = decoded;
  }
  
  // XORs every char with a repeating five-value mask
  private static String unmaskString(String text)
  {
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 48;
          break;
        case 1:
          mask = 105;
          break;
        case 2:
          mask = 50;
          break;
        case 3:
          mask = 80;
          break;
        default:
          mask = 53;
          break;
      }
      // Example: at position 7, i % 5 is 2, so the char is XORed with 50.
      chars[i] = (char) (chars[i] ^ mask);
    }
    String result = new String(chars);
    System.out.println("good");
    return result;
  }
  
  // RC4 key schedule
  private final void initRc4(byte[] key)
  {
    int ch1;
    for (ch1 = 0; ch1 < 256; ch1++) {
      rc4State[ch1] = ((byte)ch1);
    }
    int state = ch1 = 0;
    while (ch1 < 256) {
      // Java adds before applying & 0xFF, so state stays in 0 to 255 even though the table bytes
      // are signed.
      state = state + rc4State[ch1] + key[(ch1 % key.length)] & 0xFF;
      byte temp = rc4State[ch1];
      rc4State[ch1] = rc4State[state];
      rc4State[state] = temp;
      ch1++;
    }
    rc4I = (this.rc4J = 0);
  }
  
  private final void rc4Crypt(byte[] data, int offset, int length)
  {
    rc4Transform(data, offset, data, offset, length);
  }
  
  private final void rc4Transform(byte[] inData, int inOffset, byte[] outData, int outOffset, int length) { byte temp;
    byte i = (byte)this.rc4I;
    byte j = (byte)this.rc4J;
    for (int n = 0; n < length; n++) {
      // i and j are held as bytes, so every index is masked with 0xFF to stay non-negative.
      i = (byte)(i + 1 & 0xFF);
      j = (byte)(j + rc4State[(i & 0xFF)] & 0xFF);
      temp = rc4State[(i & 0xFF)];
      rc4State[(i & 0xFF)] = rc4State[(j & 0xFF)];
      rc4State[j & 0xFF] = temp;
      int k = rc4State[(i & 0xFF)] + rc4State[(j & 0xFF)] & 0xFF;
      int t = rc4State[k & 0xFF];
      int u = inData[(inOffset++)];
      int v = outOffset++;
      // Each output byte is the input XOR the keystream byte, so the same call both encrypts and
      // decrypts.
      int m = (byte)(u ^ t);
      outData[v] = ((byte)m);
    }
    
    this.rc4I = (i & 0xFF);
    this.rc4J = (j & 0xFF);
  }
  
  private final void resetSha1()
  {
    // Standard SHA-1 initial values; buffer holds up to 64 pending bytes and wordBuffer the
    // 80-word message schedule.
    hashA = 1732584193;
    hashB = -271733879;
    hashC = -1732584194;
    hashD = 271733878;
    hashE = -1009589776;
    byteCount = 0L;
    bufferLength = 0;
    buffer = new byte['@'];
    wordBuffer = new int['P'];
  }
  
  private final void updateSha1(byte[] data, int offset, int length) {
    // A partial block is topped up first, and if the new data cannot fill it, all of it is
    // appended below instead. Example: 10 pending and 60 new bytes fill the block with 54, process
    // it, and leave 6 pending.
    if (bufferLength > 0) {
      int k = 64 - bufferLength;
      if (length >= k) {
        System.arraycopy(data, offset, buffer, bufferLength, k);
        processBlock(buffer, 0);
        bufferLength = 0;
        offset += k;
        length -= k;
      }
    }
    while (length >= 64) {
      processBlock(data, offset);
      offset += 64;
      length -= 64;
    }
    System.arraycopy(data, offset, buffer, bufferLength, length);
    bufferLength += length;
  }
  
  private final byte[] digest() {
    byte[] out = new byte[20];
    finishDigest(out, 0);
    return out;
  }
  
  // Pads the pending block once, then writes the 20-byte hash at the given offset
  private final void finishDigest(byte[] out, int ch1) {
    if (buffer != null) {
      byte[] buf = buffer;
      int len = this.bufferLength;
      // byteCount already holds bits, so only the pending bytes are converted.
      long bits = byteCount + (len << 3);
      buf[(len++)] = -128;
      // Example: with 60 pending bytes the 0x80 marker lands at 60, leaving no room for the 8-byte
      // length, so this block is zero-filled and processed and the length goes into a fresh block.
      if (len > 56) {
        for (; len < 64; len++) {
          buf[len] = 0;
        }
        processBlock(buf, 0);
        len = 0;
      }
      for (; len < 56; len++) {
        buf[len] = 0;
      }
      writeInt(buf, 56, (int)(bits >> 32));
      writeInt(buf, 60, (int)bits);
      processBlock(buf, 0);
      // With the buffers nulled, updateSha1 fails until resetSha1 runs again.
      buffer = null;
      wordBuffer = null;
    }
    writeInt(out, ch1, hashA);
    writeInt(out, ch1 + 4, hashB);
    writeInt(out, ch1 + 8, hashC);
    writeInt(out, ch1 + 12, hashD);
    writeInt(out, ch1 + 16, hashE);
  }
  
  private final void processBlock(byte[] block, int offset)
  {
    int[] w = wordBuffer;
    int h0 = 0;
    while (h0 < 16) {
      // Loads 16 big-endian words, then expands them to 80 with a one-bit left rotation.
      w[h0] = ((block[(offset++)] & 0xFF) << 24 | (block[(offset++)] & 0xFF) << 16 | (block[(offset++)] & 0xFF) << 8 | block[(offset++)] & 0xFF);h0++;
    }
    for (h0 = 16; h0 < 80; h0++) {
      int t = w[(h0 - 3)] ^ w[(h0 - 8)] ^ w[(h0 - 14)] ^ w[(h0 - 16)];
      w[h0] = (t << 1 | t >>> 31);
    }
    int a = hashA;
    int b = hashB;
    int c = hashC;
    int d = hashD;
    int e = hashE;
    int temp;
    int i;
    for (i = 0; i < 20; i++) {
      // Four rounds of 20 steps, each with its own mixing function and constant; b ^ 0xFFFFFFFF is
      // the bitwise complement of b.
      temp = (a << 5 | a >>> 27) + (b & c | (b ^ 0xFFFFFFFF) & d) + e + w[i] + 1518500249;
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = temp;
    }
    for (i = 20; i < 40; i++) {
      temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] + 1859775393;
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = temp;
    }
    for (i = 40; i < 60; i++) {
      temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[i] - 1894007588;
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = temp;
    }
    for (i = 60; i < 80; i++) {
      temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] - 899497514;
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = temp;
    }
    hashA += a;
    hashB += b;
    hashC += c;
    hashD += d;
    hashE += e;
    byteCount += 512L;
  }
  
  private static void writeInt(byte[] dst, int off, int val) {
    dst[off] = ((byte)(val >>> 24));
    dst[(off + 1)] = ((byte)(val >>> 16));
    dst[(off + 2)] = ((byte)(val >>> 8));
    dst[(off + 3)] = ((byte)val);
  }
  
  public ImageSplashCanvas()
  {
  }
  
  public ImageSplashCanvas(MIDlet midlet)
  {
    frameLimit = 50;
    duration = 2000L;
    elapsed = 0L;
    





    ImageSplashCanvas.midlet = midlet;
    loadImage();
    setFullScreenMode(true);
    Display.getDisplay(midlet).setCurrent(this); }
  
  /**
   * Returns the current displayable, or null when there is none or when it is this splash canvas.
   */
  public static Displayable getOtherDisplayable() { return Display.getDisplay(midlet).getCurrent() == null ? null : Display.getDisplay(midlet).getCurrent() instanceof ImageSplashCanvas ? null : Display.getDisplay(midlet).getCurrent();
  }
  
  public final void startThread() {
    Thread poll_thread = new Thread(this);
    poll_thread.start();
  }
  
  public final void run() {
    // Example: a frame taking 20 ms sleeps 30 and adds 30 to elapsed, a 70 ms frame adds 50, and
    // time spent hidden adds nothing.
    while (elapsed <= duration)
      if (isShown()) {
        long startTime = System.currentTimeMillis();
        decodeKeyChar();
        repaint();
        serviceRepaints();
        int time = (int)(System.currentTimeMillis() - startTime);
        if (time < frameLimit) {
          try {
            Thread.sleep(frameLimit - time);
          } catch (Exception e) {}
          elapsed += frameLimit - time;
        } else {
          elapsed += frameLimit;
        }
      } else {
        // wait for the display to show the splash
        Thread.yield();
      }
    onFinish();
    try
    {
      notifyLoaded();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  private final void onFinish()
  {
  }
  
  private final void loadImage() {
    try {
      InputStream temp_stream = "".getClass().getResourceAsStream(decodeString(strings[0]));
      byte[] data = readDecrypted(temp_stream);
      // If readDecrypted returns null, data.length throws and the catch below ends the MIDlet.
      splashImage = Image.createImage(data, 0, data.length);
    } catch (Exception e) {
      e.printStackTrace();
      midlet.notifyDestroyed();
    }
  }
  
  public final byte[] readDecrypted(InputStream stream) {
    byte[] b = new byte['Ѐ'];int read = -1;
    
    try
    {
      ByteArrayOutputStream data_stream = new ByteArrayOutputStream();
      // Reads the whole resource in 1024-byte chunks before decrypting.
      while ((read = stream.read(b)) > 0) {
        data_stream.write(b, 0, read);
      }
      b = new byte[16];
      // The 16-byte key is the first 8 bytes of each of two decoded strings; a shorter string
      // makes arraycopy throw, and any failure yields null.
      System.arraycopy(decodeString(strings[2]).getBytes(), 0, b, 0, 8);
      System.arraycopy(decodeString(strings[1]).getBytes(), 0, b, 8, 8);
      return decryptPayload(b, data_stream.toByteArray());
    }
    catch (Exception e) {}
    return null;
  }
  
  // Decodes one table entry per frame
  private final void decodeKeyChar()
  {
    if (keyIndex < keyTable.length)
      keyTable[keyIndex] = decodeString(new StringBuffer().append("").append((char)keyTable[keyIndex]).toString()).charAt(0);
    keyIndex += 1;
  }
  
  public final void notifyLoaded() throws Exception {
    ((GameMIDlet)midlet).initInstance();
    ((GameMIDlet)midlet).startGame();
  }
  
  protected final void paint(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setColor(16777215);
    if (splashImage != null) {
      g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
    }
  }
  
  // Layout: version byte, 7 salt bytes, RC4-encrypted body ending in a SHA-1 check value
  private final byte[] decryptPayload(byte[] key, byte[] data) {
    int length = data.length;
    // Needs at least 36 bytes: 8 clear header bytes, an 8-byte inner header and a 20-byte SHA-1
    // value, with the first byte equal to version.
    if ((length < 36) || (data[0] != version)) {
      throw new IllegalArgumentException();
    }
    
    // The RC4 key is the SHA-1 of byte 1, bytes 2 to 7 and the 16-byte key; byte 0 is not mixed
    // in.
    byte[] tmp = new byte['\001'];
    tmp[0] = (data[1]);
    resetSha1();
    updateSha1(tmp, 0, 1);
    updateSha1(data, 2, 6);
    updateSha1(key, 0, key.length);
    tmp = digest();
    initRc4(tmp);
    byte[] sectionBuffer = new byte[length - 8];
    rc4Transform(data, 8, sectionBuffer, 0, length - 8);
    // The check value covers the 8 clear header bytes and all decrypted bytes before the final 20,
    // which must equal the new digest.
    resetSha1();
    updateSha1(data, 0, 8);
    updateSha1(sectionBuffer, 0, length - 28);
    tmp = digest();
    for (int i = 0; i < 20; i++) {
      if (tmp[i] != sectionBuffer[(length - 28 + i)]) {
        throw new IllegalArgumentException();
      }
    }
    
    // In the decrypted body, bytes 0 to 3 give the output length and bytes 4 to 7 must be -1.
    int dataLength = readInt(sectionBuffer, 0);
    if (readInt(sectionBuffer, 4) != -1)
    {
      throw new IllegalArgumentException();
    }
    
    // Example: a 100-byte input gives 92 decrypted bytes, of which 72 are hashed and 64 are copied
    // from offset 8; a dataLength under 64 makes arraycopy throw, and a larger one leaves trailing
    // zeros.
    byte[] res = new byte[dataLength];
    System.arraycopy(sectionBuffer, 8, res, 0, length - 36);
    return res;
  }
  
  private static int readInt(byte[] src, int offset) {
    return (src[offset] & 0xFF) << 24 | (src[(offset + 1)] & 0xFF) << 16 | (src[(offset + 2)] & 0xFF) << 8 | src[(offset + 3)] & 0xFF;
  }
  


  // Each char is decremented and XORed with its position
  public static String decodeString(String str)
  {
    char[] cData = new char[str.length()];
    str.getChars(0, str.length(), cData, 0);
    
    char countProcess = '\000';
    
    for (int i = 0; i < cData.length; i++)
    {
      // Subtraction binds before XOR. Example: "bc" becomes "ac", since 'b'-1 XOR 0 is 'a' and
      // 'c'-1 XOR 1 is 'c'.
      cData[i] = ((char)(cData[i] - '\001' ^ countProcess++));
    }
    return new String(cData);
  }
}
