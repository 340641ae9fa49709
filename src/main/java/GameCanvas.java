import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends FullCanvas
  implements Runnable
{
  private Class resourceClass;
  /**
   * Off-screen frames. The graphics and directGraphics fields below draw into these images, not
   * onto the screen.
   */
  private Image frameImage = Image.createImage(176, 208);
  private Image backBuffer = Image.createImage(176, 208);
  private Graphics graphics = this.frameImage.getGraphics();
  private Graphics backGraphics = this.backBuffer.getGraphics();
  /**
   * Wraps graphics, so DirectGraphics operations also land in frameImage.
   */
  private DirectGraphics directGraphics = DirectUtils.getDirectGraphics(this.graphics);
  private int currentSlot = 0;
  private int menuIndex = 0;
  private int penColor = 0;
  private int fillColor = 0;
  private Random random;
  private int[] cooldowns = new int[3];
  private int[] delays = new int[3];
  private int[] heldKeys = new int[3];
  private boolean loading = true;
  private int lineHeight = 23;
  private int loadProgress = 0;
  private int barHeight = 18;
  boolean introShown = false;
  private Sprite logo;
  private boolean hidden = false;
  private int queueTail = 0;
  private int queueHead = 0;
  private int[] keyQueue = new int[20];
  private int offsetX = 0;
  private int lives = 0;
  private int cameraX = 0;
  private int cameraY = 0;
  int[] argBuffer = new int[4];
  byte[] numberBuffer = new byte[100];

  private byte[][] mapData = null;
  private Sound music = null;

  Sprite[] dialogImages = new Sprite[1];

  Sprite[] menuSprites2 = new Sprite[1];

  Sprite[] ballImages = new Sprite[7];

  Sprite[] logoSprites = new Sprite[1];

  Sprite[] actorSprites = new Sprite[15];

  Sprite[] buttonImages = new Sprite[11];

  Sprite[] arrowImages = new Sprite[5];

  Sprite[] borderSprites = new Sprite[2];

  Sprite[] checkImages = new Sprite[2];

  Sprite[] buttonSprites = new Sprite[6];

  Sprite[] bulletSprites = new Sprite[4];

  Sprite[] charSprites = new Sprite[14];

  Sprite[] effectSprites = new Sprite[14];

  Sprite[] hudSprites = new Sprite[2];

  Sprite[] bannerSprites = new Sprite[2];

  Sprite[] pieceSprites = new Sprite[11];

  Sprite[] heroSprites = new Sprite[7];

  Sprite[] bossSprites = new Sprite[1];

  Sprite[] particleSprites = new Sprite[5];

  Sprite[] menuSprites = new Sprite[7];

  Sprite[] fontSprites = new Sprite[1];

  Sprite[] frameSprites = new Sprite[130];

  Sprite[] directionImages = new Sprite[4];

  Sprite blankImage;

  byte[][] levelData2 = new byte[7][2500];

  byte[] levelData = new byte[3100];

  byte[][] levelScripts = new byte[42][200];
  private static final int[] rewardTable = { 400, 2000, 2500, 1500 };

  private static final int[] eventTable = { 0, 4, 9, 1, 6, 3, 4, 1, 10, 1, 5, 1, 11, 1, 12, 1, 0, 1 };

  private static final int[] damageTable = { 7, 4, 3, 2, 1, 1, 1, 1 };

  /**
   * One full cycle in 32 steps, peaking at ±21. For example, index 4 gives 15, close to
   * 21·sin(45°) ≈ 14.8.
   */
  private static final int[] sineTable = { 0, 4, 8, 11, 15, 17, 19, 20, 21, 20, 19, 17, 15, 11, 8, 4, 0, -4, -8, -11, -15, -17, -19, -20, -21, -20, -19, -17, -15, -11, -8, -4 };

  private static final int[] levelLengths = { 14, 19, 24, 30, 36, 42, 42 };
  int eventCount = 0;

  int[] enemyStates = new int[30];
  int enemyCount = 0;

  int[] laneOrder = new int[6];
  int cursorIndex = 0;

  int[] choiceSlots = new int[5];

  int state = 0;
  int[] pendingParams = new int[8];
  int lastTileKind = 0;
  int coins = 0;
  int frameCounter = 0;
  int frameTick = 0;
  int[] dieRanges = new int[4];
  int[] dieValues = new int[4];

  int originX = 0;

  int originY = 0;

  int pointerX = 0;

  int pointerY = 0;

  int centerX = 0;

  int centerY = 0;
  int[] cursorPos = new int[2];

  int menuCursor = 0;

  int mode = 0;
  int allowedMask = 0;
  int[] rangeBounds = new int[2];
  int carsSpawned = 0;
  int columnCount = 0;
  int[][] cellTable = new int[10][7];
  int pieceCount = 0;
  int[][] gridCells = new int[5][5];
  int[] activeCell = new int[2];

  int bonus = 0;
  int[] currentRow = new int[5];
  int linkCount = 0;
  int[][] links = new int[8][3];
  int displayMode = 0;
  int hasStop = 0;
  int[] levelList = new int[5];
  int blinkTimer = 0;
  int bonusSlot = 0;
  int[] blockerTypes = new int[2];

  int bossPhase = 0;
  int[] hitFlags = new int[5];
  int animTimer = 0;
  int comboTimer = 0;
  int[][] bullets = new int[12][4];
  int effectCount = 0;
  int[][] bulletTable = new int[32][4];

  byte[] textBuffer = new byte[100];

  byte[] messageBuffer = new byte[100];

  int[] coinSlots = new int[4];
  int[] currentTime = new int[4];
  int barWidth = 0;
  int index = 0;

  int currentChar = 0;

  int dropX = 0;

  int dropY = 0;
  int[] stateVars = new int[9];
  int[][] actors = new int[4][4];
  int actorCount = 0;
  byte[][] chunkBuffers = new byte[8][200];
  int[] progress = new int[3];
  int bonusTimer = 0;

  int[][] effects = new int[4][4];
  int cursorVisible = 0;
  int cellSize = 0;
  int blockCount = 0;
  int[][] blocks = new int[17][14];
  int clock = 0;
  int[][] particles = new int[60][4];

  int[][] enemyPool = new int[60][3];

  int[][] itemPool = new int[60][3];

  int[][] effectPool = new int[60][3];

  int[][] particlePool = new int[60][3];

  int[] colorCache = new int[255];

  int[] configValues = new int[30];
  private static final int[] levelThresholds = { 14, 5, 8, 26, 16 };
  int currentSound = -1;

  int[] grid = new int[240];
  private static final int[] spreadOffsets = { -6, -8, 6, -8, -2, -10, 9, -5, 1, -10, 10, -1, 5, -9, 10, 2, 8, -6, 8, 6, 10, -2, 5, 9, 10, 1, 1, 10, 9, 5, -2, 10, 6, 8, -6, 8, 2, 10, -9, 5, -1, 10, -10, 1, -5, 9, -10, -2, -8, 6, -8, -6, -10, 2, -5, -9, -10, -1, -1, -10, -9, -5, 2, -10 };
  private static final int[] dirOffsets = { -3, -3, 3, -3, -3, -4, 1, -1, -2, -4, 1, -1, -2, -4, 0, -1, -1, -5, -1, -1, 1, -5, -1, -1, 1, -4, -2, -1, 3, -2, -2, -1, 2, -1, -4, -1, 2, -1, -2, -4, 1, -1, -2, -4, 1, -1, -1, -4, 0, -1, 0, -5, -3, -1, -1, -5, -3, -1, 0, -4, -4, -1, 1, -2 };
  private static final int[] bounceTable = { -3, -3, -2, -2, -2, -2, -2, -2, -3, -3, -4, -4, -4, -4, -4, -4 };
  private static final int[] pathTable = { 0, 0, 0, 0, 1, 1, -1, 1, 0, 0, 0, 0, -1, 0, 1, 0, 2, 3, -2, 3, 0, 1, 0, 1, 0, -1, 0, -1, 0, -1, -2, 2, 0, -1, 0, -1, -1, 0, 1, 0, 2, 3, 0, 1, 0, 3, 0, 1, 0, -5, 4, -4, 5, 0, 4, 4, 0, 5, -4, 4, -5, 0, -4, -4 };

  int[] animOffset = new int[2];
  private static final int[] colorKeys = { 99, 68, 127, 126, 98, 96 };

  int[] candidateTypes = new int[8];

  private static final int[] stageConfig = { -10, -66, 46, 16, -10, -35, 23, 14, 0, -14, 20, 12, 14, 0, 25, 10, 37, 10, 80, 8, 200, 10, 0, 0, -10, -66, 46, 16, -10, -35, 120, 16, -10, 200, 0, 0, -10, -66, 46, 16, -10, -35, 16, 18, -14, -20, 8, 20, -20, -14, 16, 22, -35, -10, 80, 24, -200, -10, 0, 0 };
  public static final byte[] defaultCodes = { 0, 1, 2, 3 };
  private static final int[] paletteColors = { 16777215, 12632256, 8421504, 0, 16711935, 11447982, 11447952, 11447904, 11447840,
      11440302, 11440272, 11440224, 11440160, 11428014, 11427984, 11427936, 128, 192, 255, 16384, 16512, 16576,
      16639, 32768, 32896, 32960, 33023, 40960, 41088, 41152, 41215, 49152, 49280, 49344, 49407, 57344, 57472,
      57536, 57599, 61440, 61568, 61632, 61695, 65280, 65408, 65472, 65535, 8388608, 8388736, 8388800, 8388863,
      8404992, 8405120, 8405184, 8405247, 8421376, 8421568, 8421631, 8429568, 8429696, 8429760, 8429823, 8437760,
      8437888, 8437952, 8438015, 8445952, 8446080, 8446144, 8446207, 8450048, 8450176, 8450240, 8450303, 8453888,
      8454016, 8454080, 8454143, 12582912, 12583040, 12583104, 12583167, 12599296, 12599424, 12599488, 12599551,
      12615680, 12615808, 12615872, 12615935, 12623872, 12624000, 12624064, 12624127, 12632064, 12632192,
      12632319, 12640256, 12640384, 12640448, 12640511, 12644352, 12644480, 12644544, 12644607, 12648192,
      12648320, 12648384, 12648447, 16711680, 16711808, 16711872, 16711935, 16728064, 16728192, 16728256,
      16728319, 16744448, 16744576, 16744640, 16744703, 16752640, 16752768, 16752832, 16752895, 16760832,
      16760960, 16761024, 16761087, 16769024, 16769152, 16769216, 16769279, 16773120, 16773248, 16773312,
      16773375, 16776960, 16777088, 16777152, 16769152, 16769216, 16769279, 16773120, 16773248, 16773312,
      16773375, 16776960, 16777088, 16777152, 16769152, 16769216, 16769279, 16773120, 16773248, 16773312,
      16773375, 16776960, 16777088, 16777152, 16769152, 16769216, 16769279, 16773120, 16773248, 16773312,
      16773375, 16776960, 16777088, 16777152, 16769152, 16769216, 16769279, 16773120, 16773248, 16773312,
      16773375, 16776960, 16777088, 16777152, 16769152, 16769216, 16769279, 16773120, 16773248, 16773312,
      16773375, 16776960, 16777088, 16777152, 65535 };

  /**
   * The arguments select the system face, bold style and large size, despite the field's name.
   */
  private static final Font smallFont = Font.getFont(0, 1, 16);

  private static final byte[] encodedLabelA = new byte[] { -26, -104, -81 };

  private static final byte[] encodedLabelB = new byte[] { -27, -112, -90 };

  private static final byte[] encodedLabelC = new byte[] { 37, 100, 47, 37, 100 };

  private static final byte[] encodedLabelD = new byte[] { -26, -116, -111, -26, -120, -104, -26, -88, -95, -27, -68, -113, -27, -68, -128, -27, -112, -81 };

  private static final byte[] encodedLabelE = new byte[] { -24, -76, -86, -27, -112, -125, -24, -101, -121, -26, -88, -95, -27, -68, -113, -27, -68, -128, -27, -112, -81 };

  private static final byte[] encodedLabelF = new byte[] { -27, -73, -90, -24, -67, -84, 32, 32, 32, 32, -27, -113, -77, -24, -67, -84 };

  private static final byte[] encodedLabelG = new byte[] { -27, -122, -115, -26, -99, -91, -28, -72, -128, -23, -127, -115, 63 };
  public Display display;
  private Thread thread;
  private MIDlet midlet;

  public GameCanvas(MIDlet midlet)
  {
    this.midlet = midlet;
    this.display = Display.getDisplay(midlet);
    this.random = new Random();
    this.resourceClass = getClass();
    initialize();
  }

  /**
   * In states 7 and 13, the current state is pushed onto pendingParams. Entries shift up one
   * place, pendingParams[7] is dropped, and then the state switches to 22.
   */
  protected void showNotify()
  {
    if ((this.state == 7) || (this.state == 13)) {
      for (int k = 7; k > 0; k--) {
        this.pendingParams[k] = this.pendingParams[(k - 1)];
      }
      this.pendingParams[0] = this.state;
      this.state = 22;
      this.frameTick = 0;
      drawState();
    }
    this.hidden = false;

    repaint();
    // Blocks until the queued paint has finished, so the screen is redrawn before the method
    // returns.
    serviceRepaints();
  }

  protected void hideNotify() {
    // introShown is set only if the canvas is hidden while state is below 3.
    if (this.state < 3) {
      this.introShown = true;
    }
    stopSound();
    this.hidden = true;
  }

  /**
   * Data loads before the thread starts, and loading is cleared first, so run() never sees it
   * still set. loadResources runs after start(), at the same time as the thread. An IOException
   * skips every later step, including starting the thread.
   */
  private void initialize() {
    this.display.setCurrent(this);
    for (int k = 0; k < 3; k++) {
      // -1 is the initial value for each of the three delays.
      this.delays[k] = -1;
    }
    try {
      loadPackFile();
      loadIdfData();
      loadSounds();
      loadLevel();
      this.loading = false;
      if (this.thread == null) {
        this.thread = new Thread(this);
        this.thread.start();
      }
      loadResources();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  private void loadIdfData()
    throws IOException
  {
    // Absolute path, resolved from the root of the resource jar.
    InputStream stream = this.resourceClass.getResourceAsStream("/idf.dat");
    loadAllData(stream);
    stream.close();
  }

  /**
   * The file has no headers or offsets: blocks are read in this exact order and at these exact
   * sizes. Changing any length shifts every later block. Each length fits its buffer (2500, 3100
   * or 200 bytes).
   */
  private void loadAllData(InputStream stream) throws IOException {
    readBlock(this.levelData2[0], 2206, stream);
    readBlock(this.levelData2[1], 606, stream);
    readBlock(this.levelData2[2], 1264, stream);
    readBlock(this.levelData2[3], 1021, stream);
    readBlock(this.levelData2[4], 796, stream);
    readBlock(this.levelData2[5], 777, stream);
    readBlock(this.levelData2[6], 772, stream);
    readBlock(this.levelData, 2865, stream);

    readBlock(this.levelScripts[0], 114, stream);
    readBlock(this.levelScripts[1], 54, stream);
    readBlock(this.levelScripts[2], 54, stream);
    readBlock(this.levelScripts[3], 111, stream);
    readBlock(this.levelScripts[4], 69, stream);
    readBlock(this.levelScripts[5], 69, stream);
    readBlock(this.levelScripts[6], 63, stream);
    readBlock(this.levelScripts[7], 72, stream);
    readBlock(this.levelScripts[8], 78, stream);
    readBlock(this.levelScripts[9], 72, stream);
    readBlock(this.levelScripts[10], 81, stream);
    readBlock(this.levelScripts[11], 48, stream);
    readBlock(this.levelScripts[12], 75, stream);
    readBlock(this.levelScripts[13], 89, stream);
    readBlock(this.levelScripts[14], 104, stream);
    readBlock(this.levelScripts[15], 65, stream);
    readBlock(this.levelScripts[16], 66, stream);
    readBlock(this.levelScripts[17], 118, stream);
    readBlock(this.levelScripts[18], 61, stream);
    readBlock(this.levelScripts[19], 82, stream);
    readBlock(this.levelScripts[20], 75, stream);
    readBlock(this.levelScripts[21], 80, stream);
    readBlock(this.levelScripts[22], 100, stream);
    readBlock(this.levelScripts[23], 117, stream);
    readBlock(this.levelScripts[24], 50, stream);
    readBlock(this.levelScripts[25], 66, stream);
    readBlock(this.levelScripts[26], 73, stream);
    readBlock(this.levelScripts[27], 69, stream);
    readBlock(this.levelScripts[28], 125, stream);
    readBlock(this.levelScripts[29], 63, stream);
    readBlock(this.levelScripts[30], 47, stream);
    readBlock(this.levelScripts[31], 97, stream);
    readBlock(this.levelScripts[32], 120, stream);
    readBlock(this.levelScripts[33], 50, stream);
    readBlock(this.levelScripts[34], 81, stream);
    readBlock(this.levelScripts[35], 76, stream);
    readBlock(this.levelScripts[36], 85, stream);
    readBlock(this.levelScripts[37], 102, stream);
    readBlock(this.levelScripts[38], 57, stream);
    readBlock(this.levelScripts[39], 44, stream);
    readBlock(this.levelScripts[40], 100, stream);
    readBlock(this.levelScripts[41], 94, stream);
  }

  private void readBlock(byte[] buffer, int length, InputStream stream)
    throws IOException {
    // Reads one byte at a time. At the end of the stream read() returns -1, which is stored as
    // byte -1. The length must not exceed buffer.length.
    for (int k = 0; k < length; k++)
      buffer[k] = ((byte)(0xFF & stream.read()));
  }

  /**
   * Block layout is a 4-byte big-endian payload length, then the payload, then 2 trailer bytes.
   * Returns null only when the stream is already at its end. The caller's header and trailer
   * arrays are overwritten on every call.
   */
  private byte[] readPackedBlock(InputStream stream, byte[] header, byte[] trailer)
  {
    try {
      int read = stream.read(header);
      if (read != -1) {
        byte[] block = new byte[readInt(header)];
        stream.read(block);
        stream.read(trailer);
        return block;
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
    return null;
  }

  private void skipBlock(InputStream stream)
  {
    try {
      byte[] lengthBytes = new byte[4];
      stream.read(lengthBytes);
      // The extra 2 skips the trailer bytes, matching the layout readPackedBlock reads.
      stream.skip(readInt(lengthBytes) + 2);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Big-endian, most significant byte first. For example, 0x01020304 becomes {1, 2, 3, 4}.
   */
  public void writeInt(int value, byte[] buffer)
  {
    buffer[0] = ((byte)(value >> 24 & 0xFF));
    buffer[1] = ((byte)(value >> 16 & 0xFF));
    buffer[2] = ((byte)(value >> 8 & 0xFF));
    buffer[3] = ((byte)(value & 0xFF));
  }

  private int readInt(byte[] buffer)
  {
    int result = 0;
    // The & 0xFF stops sign extension. Without it, byte -1 would set all the high bits instead of
    // adding 255.
    result |= (buffer[0] & 0xFF) << 24;
    result |= (buffer[1] & 0xFF) << 16;
    result |= (buffer[2] & 0xFF) << 8;
    return result |= buffer[3] & 0xFF;
  }

  private Sprite readSprite(InputStream stream, byte[] header, byte[] trailer)
  {
    byte[] data = readPackedBlock(stream, header, trailer);
    return createSprite(data, trailer);
  }

  private Sprite createSprite(byte[] data, byte[] trailer)
  {
    Sprite sprite = new Sprite();
    sprite.image = Image.createImage(data, 0, data.length);
    // The trailer bytes are copied out here because the same trailer array is reused for the next
    // block.
    sprite.frame = trailer[0];
    sprite.speed = trailer[1];
    return sprite;
  }

  private Sprite loadRecoloredSprite(byte[] data, byte[] trailer, byte[][] fromColors, byte[][] toColors)
  {
    // Recolours a copy, so the caller's data stays unchanged and can be recoloured again with
    // other colours.
    byte[] copy = new byte[data.length];
    System.arraycopy(data, 0, copy, 0, data.length);
    replacePalette(copy, fromColors, toColors);
    return createSprite(copy, trailer);
  }

  // Swaps colours in the PNG's PLTE chunk and rewrites the chunk's CRC.
  private void replacePalette(byte[] data, byte[][] fromColors, byte[][] toColors)
  {
    // The bytes 80, 76, 84, 69 are the ASCII chunk type "PLTE". The scan keeps going after a
    // match, so the last match in the data is the one used.
    int paletteStart = 0;
    byte[] palette = null;
    for (int pos = 0; pos < data.length; pos++) {
      if (data[pos] == 80) {
        pos++;
        if (data[pos] == 76) {
          pos++;
          if (data[pos] == 84) {
            pos++;
            if (data[pos] == 69) {
              // Steps back over the other three type bytes and the 4-byte big-endian length field,
              // so paletteStart points at the chunk's length.
              paletteStart = pos - 7;
              byte[] lengthBytes = new byte[4];
              System.arraycopy(data, paletteStart, lengthBytes, 0, 4);
              palette = new byte[paletteStart + 4 + readInt(lengthBytes) + 4 - paletteStart];
              System.arraycopy(data, paletteStart, palette, 0, palette.length);
            }
          }
        }
      }
    }if (palette != null) {
      // Each from/to pair replaces at most one palette entry, the first one that matches. Pairs
      // run in order, so a later pair can match a colour that an earlier pair wrote.
      for (int pos = 0; pos < fromColors.length; pos++)
        for (int k = 8; k < palette.length - 4; k += 3)
          if ((palette[k] == fromColors[pos][0]) && (palette[(k + 1)] == fromColors[pos][1]) && (palette[(k + 2)] == fromColors[pos][2])) {
            palette[k] = toColors[pos][0];
            palette[(k + 1)] = toColors[pos][1];
            palette[(k + 2)] = toColors[pos][2];
            break;
          }
      // Builds the standard reflected CRC-32 table (polynomial 0xEDB88320), the checksum PNG uses.
      // Without a matching CRC, Image.createImage can reject the data.
      int[] crcTable = new int[256];
      for (int pos = 0; pos < 256; pos++) {
        int c = pos;
        for (int bit = 0; bit < 8; bit++) {
          if ((c & 0x1) == 1) {
            c = 0xEDB88320 ^ c >>> 1;
          }
          else
            c >>>= 1;
        }
        crcTable[pos] = c;
      }
      int crc = -1;

      // The CRC starts at offset 4, after the length field, so the chunk type bytes are included.
      for (int k = 4; k < palette.length - 4; k++) {
        crc = crcTable[((crc ^ palette[k]) & 0xFF)] ^ crc >>> 8;
      }
      int crcValue = ~crc;
      byte[] crcBytes = new byte[4];
      writeInt(crcValue, crcBytes);
      System.arraycopy(crcBytes, 0, palette, palette.length - 4, 4);

      // Writes the edited chunk back in place. Its length is unchanged, so no other offsets in the
      // image data move.
      System.arraycopy(palette, 0, data, paletteStart, palette.length);
    }
  }
  private void loadPackFile()
    throws IOException {
    byte[] header = new byte[4];
    byte[] trailer = new byte[2];
    // No leading slash, so Class.getResourceAsStream resolves this relative to the class's
    // package. Only the first block in the file is read.
    InputStream stream = this.resourceClass.getResourceAsStream("pack.dat");
    this.logo = readSprite(stream, header, trailer);
    stream.close();
  }

}
