/*
 * Implements a complete game on one full-screen canvas. Construction reads idf.dat, snd.dat, the
 * saved settings and pack.dat, builds the playfield paths, and starts a thread whose run loop
 * fires one-shot ticks into updateState and passes queued key codes to handleKeyInput. Both
 * handlers share the state number and many other fields, and change screens through switchScreen,
 * which records stateHistory, runs entry actions and calls drawState. drawState paints a state's
 * static backdrop and saves it into backBuffer through presentFrame; each later tick, drawScreen
 * restores that backdrop with blitWorkToFrame, adds the moving parts, and flushScreen has paint
 * copy frameImage to the display. Play covers scripted levels parsed from levelScripts by
 * initLevel, an endless variant with timed spawns, a chain game in state 13, and a story
 * interpreter over storyScripts in state 16.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that draws into a 176x208 off-screen image and runs a single loop thread.
 * That thread drives three countdown timers and drains a queue of key presses. paint only copies
 * the finished buffer to the screen.
 */
// Game canvas: holds the game state and the per-tick update routine.
public class GameCanvas extends FullCanvas
  implements Runnable
{
  /**
   * Class whose getResourceAsStream opens idf.dat, pack.dat and snd.dat; the constructor sets it
   * to getClass() before initialize reads any of them.
   */
  private Class resourceClass;
  /**
   * All drawing goes through graphics and directGraphics into this buffer. paint blits it, so nothing reaches
   * the display until a repaint.
   */
  private Image frameImage = Image.createImage(176, 208);
  /**
   * Holds a saved copy of the buffer, made by presentFrame and redrawn by blitWorkToFrame.
   */
  private Image backBuffer = Image.createImage(176, 208);
  /**
   * Drawing context of frameImage. Every helper here, such as fillRect, drawSprite and drawText,
   * draws through it, so output stays off screen until paint copies the buffer.
   */
  private Graphics graphics = this.frameImage.getGraphics();
  /**
   * Context for backBuffer only; presentFrame uses it to save the finished backdrop that
   * blitWorkToFrame restores on later ticks.
   */
  private Graphics backGraphics = this.backBuffer.getGraphics();
  /**
   * Nokia DirectGraphics wrapper around the same buffer context; drawSpriteWithMode uses it for
   * mirrored and flipped sprites, which plain Graphics cannot draw here.
   */
  private DirectGraphics directGraphics = DirectUtils.getDirectGraphics(this.graphics);
  /**
   * Written by run before each call: the firing timer channel (0 to 2) before updateState, and the
   * dequeued key code before handleKeyInput; keyPressed also writes it. handleKeyInput reads it as
   * a key code.
   */
  private int currentSlot = 0;
  // alignment of drawText: 0 left, 1 and 2 shift the text left
  private int textAlign = 0;
  /**
   * RGB colour that drawText switches to for the length of one call; set from paletteColors by
   * setPenAndAlign and setPenColor.
   */
  private int penColor = 0;
  /**
   * Last colour chosen through setFillColor; many drawing paths call setColor(fillColor)
   * afterwards to put the pen back to it.
   */
  private int fillColor = 0;
  /** Randomizer used for all in-game rolls. */
  private Random random;
  /**
   * Per-channel timer state for channels 0 to 2. delays is the period (negative means off), cooldowns
   * the time left, and repeats zero means fire once.
   */
  private int[] cooldowns = new int[3];
  /**
   * initialize sets every period to -1, so no channel fires until setTimer arms channel 0.
   */
  private int[] delays = new int[3];
  private int[] repeats = new int[3];
  /**
   * While true, paint returns without drawing anything; initialize clears it after loadLevel and
   * before the loop thread starts.
   */
  private boolean loading = true;
  /**
   * Divisor for the loading bar in drawScreen(2); loadResources sets it to 23, the last
   * loadProgress value it reaches, so a full bar means every counted group is read.
   */
  private int loadSteps = 23;
  /**
   * Raised by loadResources from 0 to 23 as each sprite group is read; drawScreen(2) leaves the
   * loading screen only when it equals loadSteps.
   */
  private int loadProgress = 0;
  /**
   * Height in pixels of the soft-key strip at the bottom of story scenes; backgrounds and actors
   * are lifted by it so the strip does not cover them.
   */
  private int barHeight = 18;
  /**
   * Set by hideNotify while the state is below 3; the title screen plays clip 8 on its first tick
   * only while this is still false.
   */
  boolean introShown = false;
  /**
   * Read by loadPackFile from the first pack.dat entry and drawn on the loading screen;
   * loadResources later skips that entry so it is not read twice.
   */
  private Sprite logo;
  /**
   * volatile because hideNotify and showNotify run on the UI thread while the loop thread polls
   * it; while true, timers and keys are not processed.
   */
  private volatile boolean hidden = false;
  /**
   * volatile so the loop thread sees each advance made by keyPressed on the UI thread; only
   * keyPressed writes it.
   */
  private volatile int queueTail = 0;
  /**
   * Advanced only by run on the loop thread; equal to queueTail means the queue is empty.
   */
  private int queueHead = 0;
  /**
   * Ring buffer written by keyPressed at queueTail and read by run at queueHead. One slot always stays
   * empty, so at most 19 keys wait.
   */
  private int[] keyQueue = new int[20];
  /**
   * Screen translation that paint applies to the whole frame; setOffset(0, ...) sets it for the
   * shake on crash screens and flushScreen zeroes it after each synchronous paint.
   */
  private int offsetX = 0;
  private int offsetY = 0;
  /**
   * Offset at which blitWorkToFrame redraws backBuffer; presentFrame zeroes it and setOffset with
   * a non-zero first argument sets it.
   */
  private int cameraX = 0;
  private int cameraY = 0;
  /**
   * Argument list that formatPair fills with its two values before calling formatString; its four
   * slots allow up to four %d markers in one pattern.
   */
  int[] argBuffer = new int[4];
  /**
   * Scratch output of formatInt used by formatString for each %d; a number takes at most 12 bytes
   * including a minus sign and the terminator.
   */
  byte[] numberBuffer = new byte[100];

  /**
   * Raw clip bytes read from snd.dat by loadSounds, one per slot; the slot number is the clip
   * index passed to playSoundClip.
   */
  private byte[][] soundClips = null;
  /**
   * One Sound object plays every clip: playSound stops it and reinitialises it with the next
   * clip's bytes.
   */
  private Sound music = null;

  /**
   * Scroll-bar end cap on the help screen, drawn as is at the top of the track and flipped
   * vertically at the bottom.
   */
  Sprite[] dialogImages = new Sprite[1];

  /**
   * Image drawn centred at the top of story scenes whose background number, stateVars[2], is 5.
   */
  Sprite[] centerSprites = new Sprite[1];

  /**
   * Explosion frames: crash screens draw 0 to 3 at the crash point and 4 to 6 on the flying
   * pieces, while shot effects alternate 0 and 1.
   */
  Sprite[] ballImages = new Sprite[7];

  /**
   * Base image drawn at 0,0 by drawGameBoard under the crossing bands.
   */
  Sprite[] logoSprites = new Sprite[1];

  /**
   * Story and intro figures: actor 0 is stacked from several layers, and indices 10 to 14 are
   * picked by an actor's expression value 0 to 4.
   */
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

  /**
   * One script per row, indexed by stateVars[0], with a matching levelLengths entry.
   */
  // story text data
  /**
   * One story script per row; the seven rows match the seven entries of levelLengths, and both
   * are indexed by stateVars[0].
   */
  byte[][] storyScripts = new byte[7][2500];

  /** Raw text data, split into pages by {@code loadLevel()}. */
  byte[] helpText = new byte[3100];

  /** Per-level script bytes; {@link #level} selects the current one. */
  byte[][] levelScripts = new byte[42][200];
  /** Base values; entry 2 initialises field 6 of each new vehicle. */
  private static final int[] speedTable = { 400, 2000, 2500, 1500 };

  /** Per-type base values (pairs: base, random range). */
  private static final int[] spriteBases = { 0, 4, 9, 1, 6, 3, 4, 1, 10, 1, 5, 1, 11, 1, 12, 1, 0, 1 };

  /** Per-type spawn weights. */
  private static final int[] spawnWeights = { 7, 4, 3, 2, 1, 1, 1, 1 };

  private static final int[] sineTable = { 0, 4, 8, 11, 15, 17, 19, 20, 21, 20, 19, 17, 15, 11, 8, 4, 0, -4, -8, -11, -15, -17, -19, -20, -21, -20, -19, -17, -15, -11, -8, -4 };

  private static final int[] levelLengths = { 14, 19, 24, 30, 36, 42, 42 };
  // number of queued events
  /** Number of active entries in {@link #typePool} (type IDs). */
  int typeCount = 0;

  // queued events
  /** Shuffled type IDs for the current spawn wave. */
  int[] typePool = new int[30];
  /** Number of entries remaining in {@link #laneOrder}. */
  int laneOrderCount = 0;

  /** Shuffled entry points (0-3) for new vehicles. */
  int[] laneOrder = new int[6];
  /** Number of entries remaining in {@link #choiceSlots}. */
  int choiceSlotCount = 0;

  /** Shuffled lane slots (0-2) for new vehicles. */
  int[] choiceSlots = new int[5];

  // current game state
  /** Active screen state. */
  int state = 0;
  int[] stateHistory = new int[8];
  /** Screen queued for when the level-end screen is left; -1 when none. */
  int queuedScreen = 0;
  /** Index of the current level script in {@link #levelScripts}. */
  int level = 0;
  /** Frame counter, reset on level start. */
  int frameCounter = 0;
  // ticks within the current state
  int frameTick = 0;
  /** Unscripted play: per-position timer ranges. */
  int[] spawnRanges = new int[4];
  /** Per-position timer values, randomised at level start. */
  int[] spawnCountdowns = new int[4];

  // origin X of level
  /** Pixel X offset of the playfield origin (adjusted for screen centering). */
  int originX = 0;

  // origin Y of level
  /** Pixel Y offset of the playfield origin. */
  int originY = 0;

  // level width
  /** Playfield width in pixels. */
  int levelWidth = 0;

  // level height
  /** Playfield height in pixels. */
  int levelHeight = 0;

  // level center X
  /** X coordinate of the playfield midpoint. */
  int centerX = 0;

  // level center Y
  /** Y coordinate of the playfield midpoint. */
  int centerY = 0;
  // [x, y]
  int[] cursorPos = new int[2];

  /** Currently highlighted menu entry. */
  int menuCursor = 0;

  // MODE_TIME or MODE_ENDLESS
  /** Game mode: 0 = scripted levels, 1 = unscripted play. */
  int mode = 0;
  /** Bitmask of allowed types for the current level. */
  int allowedMask = 0;
  /** Range pair set for unscripted play. */
  int[] rangeBounds = new int[2];
  /** Level-up pause in challenge mode: set to cellSize, counted down, reset on level start. */
  int levelUpTimer = 0;
  /** Row index of the level script's end marker; -1 while parsing. */
  int rowCount = 0;
  /**
   * Each row keeps a counter in column 0 and a target in column 1; the counter is compared
   * against the target plus pendingCount.
   */
  /** Per-row script data: {@code [row][field]}. */
  int[][] cellTable = new int[10][7];
  /** Number of entries in {@link #gridCells}. */
  int pieceCount = 0;
  /** Script opcode-0 entries: {@code [entry][row, d0, d1, d2, d3]}; -1 = unused. */
  int[][] gridCells = new int[5][5];
  /** Row index of the script opcode-1 entry, or -1. */
  int[] activeCell = new int[2];

  /** Number of pending entries in {@link #currentRow} (at most 3). */
  int pendingCount = 0;
  /** Script opcode-2 entry: {@code [row, kind, pending0, pending1, pending2]}; row is -1 if none. */
  int[] currentRow = new int[5];
  /** Number of entries in {@link #links}. */
  int linkCount = 0;
  /** Script opcode-3 entries: {@code [entry][row, type, value]}. */
  int[][] links = new int[8][3];
  /** Set to 1 by script opcode 4. */
  int displayMode = 0;
  /** Set to 1 by script opcode 5. */
  int reverseKeys = 0;
  /** {@code [count, entry0, entry1, ...]}: entry points whose new vehicles get flag 10 set. */
  int[] levelList = new int[5];
  /** Set to 1 by script opcode 7; in scripted mode new vehicles then use lane slot 1. */
  int straightOnly = 0;
  /** Row index of the script opcode-8 entry, or -1. */
  int sameTypeCrashRow = 0;
  /** Script opcode-9 entry: {@code [row, type]}; row is -1 if none. */
  int[] blockerTypes = new int[2];

  /** Set to 1 by script opcode 10; new vehicles are then type 6 or 7 placed around the centre. */
  int centerSpawn = 0;
  int[] hitFlags = new int[5];
  /** Level-start timer, set to 1000 on level start. */
  int animTimer = 0;
  /** Unscripted play: random timer set at level start. */
  int bonusCarTimer = 0;
  int[][] bullets = new int[12][4];
  /** Effect counter, reset on level start. */
  int effectCount = 0;
  // effect table: [x,y,direction,phase]
  int[][] bulletTable = new int[32][4];

  byte[] textBuffer = new byte[100];

  byte[] messageBuffer = new byte[100];

  /** Scratch buffer: time parts for seeding, then column/line counters while paging text. */
  int[] timeParts = new int[4];
  int[] currentTime = new int[4];
  int barWidth = 0;
  // generic loop index
  /** Shared loop/scan cursor. */
  int index = 0;

  /** Current text byte while paging. */
  int currentChar = 0;

  /** Scratch value used while scaling coordinates, parsing scripts and paging text. */
  int dropX = 0;

  /** Scratch value used while scaling coordinates, parsing scripts and paging text. */
  int dropY = 0;
  // script interpreter state
  /** Small reusable state block. */
  int[] stateVars = new int[9];
  int[][] actors = new int[4][4];
  int actorCount = 0;
  byte[][] chunkBuffers = new byte[8][200];
  int[] progress = new int[3];
  /** Timer, reset on level start. */
  int markerCount = 0;

  // effect queue
  int[][] effects = new int[4][4];
  /** Set to 1 once loading finishes. */
  int cursorVisible = 0;
  /** Effective cell size from the saved settings. */
  int cellSize = 0;
  // number of active blocks
  /** Number of active entries in {@link #blocks}. */
  int blockCount = 0;
  /** Vehicle state, 14 ints each: x, y, heading, type, entry point, lane slot, ... */
  int[][] blocks = new int[17][14];
  int particleCount = 0;
  int[][] particles = new int[60][4];

  int[][] enemyPool = new int[60][3];

  int[][] itemPool = new int[60][3];

  int[][] effectPool = new int[60][3];

  int[][] particlePool = new int[60][3];

  /**
   * Text page index: [0] lines per page, [1] columns per line, [3] section count,
   * [4] end of the break list; page breaks from index 5, section markers after them.
   */
  int[] pageTable = new int[255];

  /** Persistent settings loaded from the "traphic" record. */
  int[] configValues = new int[30];
  private static final int[] levelThresholds = { 14, 5, 8, 26, 16 };
  // current sound being played (-1 = none)
  int currentSound = -1;

  // loaded grid values
  /** Entry geometry for the four sides, 60 ints each, in groups of four. */
  int[] grid = new int[240];
  private static final int[] spreadOffsets = { -6, -8, 6, -8, -2, -10, 9, -5, 1, -10, 10, -1, 5, -9, 10, 2, 8, -6, 8, 6, 10, -2, 5, 9, 10, 1, 1, 10, 9, 5, -2, 10, 6, 8, -6, 8, 2, 10, -9, 5, -1, 10, -10, 1, -5, 9, -10, -2, -8, 6, -8, -6, -10, 2, -5, -9, -10, -1, -1, -10, -9, -5, 2, -10 };
  private static final int[] dirOffsets = { -3, -3, 3, -3, -3, -4, 1, -1, -2, -4, 1, -1, -2, -4, 0, -1, -1, -5, -1, -1, 1, -5, -1, -1, 1, -4, -2, -1, 3, -2, -2, -1, 2, -1, -4, -1, 2, -1, -2, -4, 1, -1, -2, -4, 1, -1, -1, -4, 0, -1, 0, -5, -3, -1, -1, -5, -3, -1, 0, -4, -4, -1, 1, -2 };
  private static final int[] bounceTable = { -3, -3, -2, -2, -2, -2, -2, -2, -3, -3, -4, -4, -4, -4, -4, -4 };
  private static final int[] pathTable = { 0, 0, 0, 0, 1, 1, -1, 1, 0, 0, 0, 0, -1, 0, 1, 0, 2, 3, -2, 3, 0, 1, 0, 1, 0, -1, 0, -1, 0, -1, -2, 2, 0, -1, 0, -1, -1, 0, 1, 0, 2, 3, 0, 1, 0, 3, 0, 1, 0, -5, 4, -4, 5, 0, 4, 4, 0, 5, -4, 4, -5, 0, -4, -4 };

  // [offset, delta] animation offsets
  /** Pair of offsets, reset on level start. */
  int[] animOffset = new int[2];
  private static final int[] colorKeys = { 99, 68, 127, 126, 98, 96 };

  /** Candidate types used while filling pending entries. */
  int[] candidateTypes = new int[8];

  private static final int[] gridTemplate = { -10, -66, 46, 16, -10, -35, 23, 14, 0, -14, 20, 12, 14, 0, 25, 10, 37, 10, 80, 8, 200, 10, 0, 0, -10, -66, 46, 16, -10, -35, 120, 16, -10, 200, 0, 0, -10, -66, 46, 16, -10, -35, 16, 18, -14, -20, 8, 20, -20, -14, 16, 22, -35, -10, 80, 24, -200, -10, 0, 0 };
  /** Default bytes written to the settings record on first run. */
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

  private static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

  private static final byte[] encodedLabelA = new byte[] { -26, -104, -81 };

  private static final byte[] encodedLabelB = new byte[] { -27, -112, -90 };

  // printf-style "%d/%d" pattern
  private static final byte[] encodedLabelC = new byte[] { 37, 100, 47, 37, 100 };

  private static final byte[] encodedLabelD = new byte[] { -26, -116, -111, -26, -120, -104, -26, -88, -95, -27, -68, -113, -27, -68, -128, -27, -112, -81 };

  private static final byte[] encodedLabelE = new byte[] { -24, -76, -86, -27, -112, -125, -24, -101, -121, -26, -88, -95, -27, -68, -113, -27, -68, -128, -27, -112, -81 };

  private static final byte[] encodedLabelF = new byte[] { -27, -73, -90, -24, -67, -84, 32, 32, 32, 32, -27, -113, -77, -24, -67, -84 };

  private static final byte[] encodedLabelG = new byte[] { -27, -122, -115, -26, -99, -91, -28, -72, -128, -23, -127, -115, 63 };

    private static final byte[] LABEL_BYTES = {-27, -112, -90};
    private static final String SAVE_RECORD = "traphic";
    private static final short RECORD_ID = 1;
    private static final int MODE_TIME = 0;
    private static final int MODE_ENDLESS = 1;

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
   * In states 7 and 13, the current state is pushed onto stateHistory. Entries shift up one
   * place, stateHistory[7] is dropped, and then the state switches to 22.
   */
  protected void showNotify()
  {
    if ((this.state == 7) || (this.state == 13)) {
      for (int k = 7; k > 0; k--) {
        this.stateHistory[k] = this.stateHistory[(k - 1)];
      }
      this.stateHistory[0] = this.state;
      this.state = 22;
      this.frameTick = 0;
      drawState();
    }
    this.hidden = false;

    repaint();
    serviceRepaints();
  }

  protected void hideNotify() {
    if (this.state < 3) {
      this.introShown = true;
    }
    stopSoundIfPlaying();
    this.hidden = true;
  }

  private void initialize() {
    this.display.setCurrent(this);
    for (int k = 0; k < 3; k++) {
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
    InputStream stream = this.resourceClass.getResourceAsStream("/idf.dat");
    loadAllData(stream);
    stream.close();
  }

  private void loadAllData(InputStream stream) throws IOException {
    readBlock(this.storyScripts[0], 2206, stream);
    readBlock(this.storyScripts[1], 606, stream);
    readBlock(this.storyScripts[2], 1264, stream);
    readBlock(this.storyScripts[3], 1021, stream);
    readBlock(this.storyScripts[4], 796, stream);
    readBlock(this.storyScripts[5], 777, stream);
    readBlock(this.storyScripts[6], 772, stream);
    readBlock(this.helpText, 2865, stream);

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
    for (int k = 0; k < length; k++)
      buffer[k] = ((byte)(0xFF & stream.read()));
  }

  private byte[] readPackedBlock(InputStream stream, byte[] header, byte[] trailer)
  {
    try {
      // A stream may return fewer bytes than asked for, so each part is read to its full size.
      DataInputStream data = new DataInputStream(stream);
      int read = data.read(header);
      if (read != -1) {
        data.readFully(header, read, header.length - read);
        byte[] block = new byte[readInt(header)];
        data.readFully(block);
        data.readFully(trailer);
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
      DataInputStream data = new DataInputStream(stream);
      data.readFully(lengthBytes);
      data.skipBytes(readInt(lengthBytes) + 2);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Throws t as it is, checked or not. The return type lets a caller write "throw sneakyThrow(t)"
   * where the compiler wants a throw.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
  {
    throw (T) t;
  }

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
    sprite.anchorX = trailer[0];
    sprite.anchorY = trailer[1];
    return sprite;
  }

  private Sprite loadRecoloredSprite(byte[] data, byte[] trailer, byte[][] fromColors, byte[][] toColors)
  {
    byte[] copy = new byte[data.length];
    System.arraycopy(data, 0, copy, 0, data.length);
    replacePalette(copy, fromColors, toColors);
    return createSprite(copy, trailer);
  }

  // Swaps colours in the PNG's PLTE chunk and rewrites the chunk's CRC.
  private void replacePalette(byte[] data, byte[][] fromColors, byte[][] toColors)
  {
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
              paletteStart = pos - 7;
              byte[] lengthBytes = new byte[4];
              System.arraycopy(data, paletteStart, lengthBytes, 0, 4);
              palette = new byte[paletteStart + 8 + readInt(lengthBytes) + 4 - paletteStart];
              System.arraycopy(data, paletteStart, palette, 0, palette.length);
            }
          }
        }
      }
    }if (palette != null) {
      for (int pos = 0; pos < fromColors.length; pos++)
        for (int k = 8; k < palette.length - 4; k += 3)
          if ((palette[k] == fromColors[pos][0]) && (palette[(k + 1)] == fromColors[pos][1]) && (palette[(k + 2)] == fromColors[pos][2])) {
            palette[k] = toColors[pos][0];
            palette[(k + 1)] = toColors[pos][1];
            palette[(k + 2)] = toColors[pos][2];
            break;
          }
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

      for (int k = 4; k < palette.length - 4; k++) {
        crc = crcTable[((crc ^ palette[k]) & 0xFF)] ^ crc >>> 8;
      }
      int crcValue = ~crc;
      byte[] crcBytes = new byte[4];
      writeInt(crcValue, crcBytes);
      System.arraycopy(crcBytes, 0, palette, palette.length - 4, 4);

      System.arraycopy(palette, 0, data, paletteStart, palette.length);
    }
  }
  private void loadPackFile()
    throws IOException {
    byte[] header = new byte[4];
    byte[] trailer = new byte[2];
    InputStream stream = this.resourceClass.getResourceAsStream("pack.dat");
    this.logo = readSprite(stream, header, trailer);
    stream.close();
  }

    //Load pack.dat
    private void loadResources()
        throws IOException
    {
        byte header[] = new byte[4];
        byte trailer[] = new byte[2];
        InputStream is = resourceClass.getResourceAsStream("pack.dat");
        loadSteps = 23;
        loadProgress = 0;
        int index = 0;

        while(index < 1)
        {
            index++;
            skipBlock(is);
        }
        loadProgress = 1;
        index = 0;
        while(index < (dialogImages.length))
        {
            dialogImages[index] = readSprite(is, header, trailer);
            index++;
        }
        repaint();
        loadProgress = 2;
        index = 0;
        while(index < (centerSprites.length))
        {
            centerSprites[index] = readSprite(is, header, trailer);
            index++;
        }
        repaint();
        loadProgress = 3;
        index = 0;
        while(index < (ballImages.length))
        {
            ballImages[index] = readSprite(is, header, trailer);
            index++;
        }
        repaint();
        loadProgress = 4;
        index = 0;
        while(index < (logoSprites.length))
        {
            logoSprites[index] = readSprite(is, header, trailer);
            index++;
        }
        repaint();
        loadProgress = 5;
        byte source1[][] = new byte[9][];
        byte source2[][] = new byte[9][];
        byte source3[] = null;
        index = 0;
        while(index < (frameSprites.length))
        {
            if((index >= 0) && (index <= 8))
            {
                source1[index] = readPackedBlock(is, header, trailer);
                frameSprites[index] = createSprite(source1[index], trailer);
            } else
            {
                // recoloured copies reuse the source image of the same position in a block of nine
                int imageIndex = index % 9;

                if((index >= 9) && (index <= 17))
                {
                    byte fromColors[][] = {
                        {-1, -1, -1},
                        {-128, -96, -128},
                        {0, -128, -128},
                        {-64, -64, -64},
                        {0, -96, -1}
                    };
                    byte toColors[][] = {
                        {0, -64, -1},
                        {0, -128, -1},
                        {0, 64, -1},
                        {0, -64, -1},
                        {0, -128, -1}
                    };
                    // The copy takes anchorX and anchorY from its source so both draw at the same
                    // offset. The byte cast keeps them exact only within -128..127.
                    frameSprites[index] = loadRecoloredSprite(source1[imageIndex], new byte[] {
                        (byte)frameSprites[imageIndex].anchorX, (byte)frameSprites[imageIndex].anchorY
                    }, fromColors, toColors);
                } else
                if((index >= 18) && (index <= 26))
                {
                    byte fromColors[][] = {
                        {-1, -1, -1},
                        {-128, -96, -128},
                        {0, -128, -128},
                        {-64, -64, -64},
                        {0, -96, -1}
                    };
                    byte toColors[][] = {
                        {0, -32, -64},
                        {0, -103, -103},
                        {0, -128, -128},
                        {0, -64, 0},
                        {0, -103, -103}
                    };
                    frameSprites[index] = loadRecoloredSprite(source1[imageIndex], new byte[] {
                        (byte)frameSprites[imageIndex].anchorX, (byte)frameSprites[imageIndex].anchorY
                    }, fromColors, toColors);
                } else
                if((index >= 27) && (index <= 35))
                {
                    byte fromColors[][] = {
                        {-1, -1, -1},
                        {-128, -96, -128},
                        {0, -128, -128},
                        {-64, -64, -64},
                        {0, -96, -1}
                    };
                    byte toColors[][] = {
                        {-1, -96, -128},
                        {-1, 64, 0},
                        {-64, 0, 0},
                        {-1, -96, -128},
                        {-1, 64, 0}
                    };
                    frameSprites[index] = loadRecoloredSprite(source1[imageIndex], new byte[] {
                        (byte)frameSprites[imageIndex].anchorX, (byte)frameSprites[imageIndex].anchorY
                    }, fromColors, toColors);
                } else
                if((index >= 63) && (index <= 71))
                {
                    source2[index - 63] = readPackedBlock(is, header, trailer);
                    frameSprites[index] = createSprite(source2[index - 63], trailer);
                } else
                {
                    byte fromColors[][];
                    byte toColors[][];
                    // This block recolours source2, and its anchorX and anchorY come from 63 +
                    // imageIndex. Example: index 75 gives imageIndex 3, so it copies entry 66.
                    if((index >= 72) && (index <= 80))
                    {
                        fromColors = (new byte[][] {
                            {-1, -1, -1},
                            {0, -96, -128},
                            {-128, -64, -128},
                            {-128, -96, -128},
                            {0, 64, -128},
                            {-128, -1, -1},
                            {0, -64, -1},
                            {0, -128, -64}
                        });
                        toColors = (new byte[][] {
                            {-1, -96, -128},
                            {-1, -32, -64},
                            {-1, 64, 0},
                            {-64, 0, 0},
                            {77, 77, 77},
                            {-25, -25, -25},
                            {-1, -1, -1},
                            {-67, -67, -67}
                        });
                        frameSprites[index] = loadRecoloredSprite(source2[imageIndex], new byte[] {
                            (byte)frameSprites[63 + imageIndex].anchorX, (byte)frameSprites[63 + imageIndex].anchorY
                        }, fromColors, toColors);
                    } else
                    if(index == 108)
                    {
                        source3 = readPackedBlock(is, header, trailer);
                        frameSprites[index] = createSprite(source3, trailer);
                    } else
                    if((index >= 109) && (index <= 128))
                    {
                        fromColors = (new byte[][] {
                            {0, -16, -1},
                            {0, -64, -1},
                            {0, -96, -1},
                            {0, -128, -64},
                            {-1, -128, 0},
                            {-1, -64, 0},
                            {0, -64, 0},
                            {0, -64, 0}
                        });
                        toColors = (new byte[][] {
                            {-1, -1, 0},
                            {-1, -64, 0},
                            {-1, -128, 0},
                            {-1, 0, 0},
                            {-1, 0, 0},
                            {-1, -128, 0},
                            {0, -16, -1},
                            {0, -128, -64}
                        });
                        if(index % 3 == 0)
                            frameSprites[index] = loadRecoloredSprite(source3, new byte[] {
                                (byte)frameSprites[108].anchorX, (byte)frameSprites[108].anchorY
                            }, fromColors, toColors);
                        else
                            frameSprites[index] = loadRecoloredSprite(source3, new byte[] {
                                (byte)frameSprites[108].anchorX, (byte)frameSprites[108].anchorY
                            }, new byte[0][], new byte[0][]);
                    } else
                    {
                        frameSprites[index] = readSprite(is, header, trailer);
                    }
                }
            }
            index++;
        }

        repaint();
        loadProgress = 6;
        index = 0;
        while(index < (actorSprites.length))
        {
            actorSprites[index] = readSprite(is, header, trailer);
            index++;
        }
        repaint();
        loadProgress = 7;
        index = 0;
        while(index < (buttonImages.length))
        {
            buttonImages[index] = readSprite(is, header, trailer);
            index++;
        }
        repaint();
        loadProgress = 8;
        index = 0;
        while(index < (arrowImages.length))
        {
            arrowImages[index] = readSprite(is, header, trailer);
            index++;
        }
        repaint();
        loadProgress = 9;
        index = 0;
        while(index < (borderSprites.length))
        {
            borderSprites[index] = readSprite(is, header, trailer);
            index++;
        }
        repaint();
        loadProgress = 10;
        index = 0;
        while(index < (checkImages.length))
        {
            checkImages[index] = readSprite(is, header, trailer);
            index++;
        }
        repaint();
        loadProgress = 11;
        index = 0;
        while(index < (buttonSprites.length))
        {
            buttonSprites[index] = readSprite(is, header, trailer);
            index++;
        }
        repaint();
        loadProgress = 12;
        index = 0;
        while(index < (bulletSprites.length))
        {
            bulletSprites[index] = readSprite(is, header, trailer);
            index++;
        }
        repaint();
        loadProgress = 13;

        for(int i = 0; i < (charSprites.length); i++)
        {
            switch(i)
            {
            case 8:
            case 9:
            case 10:
            case 11:
                break;
            default:
                charSprites[i] = readSprite(is, header, trailer);
                break;
            }
        }
        repaint();
        loadProgress = 14;
        index = 0;
        while(index < (directionImages.length))
        {
            directionImages[index] = readSprite(is, header, trailer);
            index++;
        }
        repaint();
        loadProgress = 15;
        index = 0;
        while(index < (effectSprites.length))
        {
            // Every slot comes from the pack: goal rows draw icons 0 to 13.
            effectSprites[index] = readSprite(is, header, trailer);
            index++;
        }
        repaint();
        loadProgress = 16;
        index = 0;
        while(index < (hudSprites.length))
        {
            hudSprites[index] = readSprite(is, header, trailer);
            index++;
        }
        repaint();
        loadProgress = 17;
        index = 0;
        while(index < (bannerSprites.length))
        {
            bannerSprites[index] = readSprite(is, header, trailer);
            index++;
        }
        repaint();
        loadProgress = 18;
        index = 0;
        while(index < (pieceSprites.length))
        {
            pieceSprites[index] = readSprite(is, header, trailer);
            index++;
        }
        repaint();
        loadProgress = 19;
        index = 0;
        while(index < (heroSprites.length))
        {
            heroSprites[index] = readSprite(is, header, trailer);
            index++;
        }
        repaint();
        loadProgress = 20;
        index = 0;
        while(index < (bossSprites.length))
        {
            bossSprites[index] = readSprite(is, header, trailer);
            index++;
        }
        repaint();
        loadProgress = 21;
        index = 0;
        while(index < (particleSprites.length))
        {
            switch(index)
            {
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
                break;
            default:
                particleSprites[index] = readSprite(is, header, trailer);
                break;
            }
            index++;
        }
        repaint();
        loadProgress = 22;
        index = 0;
        while(index < (menuSprites.length))
        {
            menuSprites[index] = readSprite(is, header, trailer);
            index++;
        }
        repaint();
        index = 0;
        while(index < (fontSprites.length))
        {
            fontSprites[index] = readSprite(is, header, trailer);
            index++;
        }
        loadProgress = 23;
        repaint();
        blankImage = readSprite(is, header, trailer);
        is.close();
        repaint();
    }

    public void run()
    {
        int nextWait = 0;
        int plannedWait = 0;
        long lastTime = System.currentTimeMillis();
        long now;
        // While paused, neither timers nor keys are handled, and lastTime is not refreshed. The
        // first check after resuming therefore sees the whole pause as elapsed.
        do
        {
            if(!hidden)
            {
                now = System.currentTimeMillis();
                // nextWait is the wait until the earliest channel is due. Each pass subtracts that
                // planned wait (plannedWait) rather than the measured time. Example: periods 50 and 120
                // give a wait of 50, leaving the second channel at 70.
                if(nextWait < (now - lastTime))
                {
                    lastTime = now;
                    nextWait = 10000;
                    for(int i = 0; i < 3; i++)
                    {
                        if(delays[i] < 0)
                            continue;
                        cooldowns[i] -= plannedWait;
                        if(cooldowns[i] <= 0)
                        {
                            // A one-shot channel is switched off before updateState runs, so updateState can re-arm
                            // it through setTimer.
                            if(repeats[i] == 0)
                                delays[i] = -1;
                            // updateState learns which channel fired through currentSlot, holding 0 to 2 here.
                            currentSlot = i;
                            updateState();
                            // The reload reads delays after updateState, so a period that updateState changes takes
                            // effect on this firing.
                            if(delays[i] > 0)
                            {
                                cooldowns[i] = delays[i];
                                if(cooldowns[i] < nextWait)
                                    nextWait = cooldowns[i];
                            }
                        } else
                        if(cooldowns[i] < nextWait)
                            nextWait = cooldowns[i];
                    }
                    if(nextWait >= 10000)
                        nextWait = 100;
                    plannedWait = nextWait;
                }
                while(queueTail != queueHead)
                {
                    currentSlot = keyQueue[queueHead++];
                    handleKeyInput();
                    // queueHead wraps only after reading, so it indexes slot 19 before returning to 0.
                    if(queueHead >= 20)
                        queueHead = 0;
                }
                try
                {
                    Thread.yield();
                }
                catch(Exception exception) { }
            }
        } while(true);
    }

    /**
     * Only channel 0 is set here. Passing repeat as 0 makes it fire once and then disable itself.
     */
    private void setTimer(int period, int repeat)
    {
        delays[0] = period;
        cooldowns[0] = period;
        repeats[0] = repeat;
    }

    protected void paint(Graphics screen)
    {
        if(loading)
            return;
        screen.translate(offsetX, offsetY);
        screen.setColor(0);
        screen.fillRect(-10, -10, 196, 228);
        screen.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        screen.translate(0, 0);

        if(state == 16 && stateVars[6] == 10)
        {
            // One more character appears every 4 frames. Example: frameTick 9 shows 2 characters,
            // and the count is capped at the string length so substring stays in range.
            int k = Math.min(frameTick / 4, "\u5267  \u7ec8".length());
            screen.setColor(0xffffff);
            screen.drawString("\u5267  \u7ec8".substring(0, k), centerX - 18, 180, Graphics.BASELINE | Graphics.LEFT);
        }
    }

    /**
     * currentSlot is set at once, but handleKeyInput sees the key only when run dequeues it.
     */
    protected void keyPressed(int keyCode)
    {
        currentSlot = keyCode;
        int k = queueTail;
        int next = k + 1;
        if(next >= 20)
            next = 0;
        // If advancing queueTail would reach queueHead the queue is full, and the key is dropped.
        // queueTail moves only once the key is stored, since run reads a slot as soon as
        // queueTail passes it.
        if(next != queueHead)
        {
            keyQueue[k] = keyCode;
            queueTail = next;
        }
    }

    private void flushScreen()
    {
        repaint();
        serviceRepaints();
        offsetX = 0;
        offsetY = 0;
    }

    private void presentFrame()
    {
        cameraX = 0;
        cameraY = 0;
        // Saves the current buffer into backBuffer. The cameraX/cameraY reset means a later blitWorkToFrame
        // redraws it unshifted unless setOffset moves it.
        backGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private void blitWorkToFrame()
    {
        graphics.translate(cameraX, cameraY);
        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.translate(0, 0);
    }

    private void fillScreen(int color)
    {
        int oldcolor = graphics.getColor();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(oldcolor);
    }

    private void drawText(int x, int y, byte text[])
    {
        int oldColor;
        if((oldColor = graphics.getColor()) != penColor)
            setColor(penColor);
        int k = cStringLength(text);

        switch(textAlign)
        {
        case 1:
            x -= k * 3;
            break;

        case 2:
            x -= k * 6;
            break;

        default:
            break;
        }
        try
        {
            graphics.drawString(new String(text, 0, k, "UTF-8"), x, y, Graphics.TOP | Graphics.LEFT);
        }
        catch(UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        graphics.setColor(oldColor);
    }

    private void fillRect(int x1, int y1, int x2, int y2)
    {
        if(x1 > x2)
        {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        if(y1 > y2)
        {
            int tmp = y1;
            y1 = y2;
            y2 = tmp;
        }
        graphics.fillRect(x1, y1, ((x2 - x1) + 1), ((y2 - y1) + 1));
    }

    private void drawRect(int x1, int y1, int x2, int y2)
    {
        if(x1 > x2)
        {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        if(y1 > y2)
        {
            int tmp = y1;
            y1 = y2;
            y2 = tmp;
        }
        graphics.drawRect(x1, y1, x2 - x1, y2 - y1);
    }

    private void drawVLine(int xFrom, int yFrom, int yTo)
    {
        graphics.drawLine(xFrom, yFrom, xFrom, yTo);
    }

    private void drawHLine(int xFrom, int xTo, int yFrom)
    {
        graphics.drawLine(xFrom, yFrom, xTo, yFrom);
    }

    private void drawLine(int xFrom, int yFrom, int xTo, int yTo)
    {
        graphics.drawLine(xFrom, yFrom, xTo, yTo);
    }

    /**
     * v == 0 moves the whole frame at the next paint, reset by flushScreen. Any other v moves
     * where blitWorkToFrame draws the saved background.
     */
    private void setOffset(int v, int x, int y)
    {
        if(v == 0)
        {
            offsetX = x;
            offsetY = y;
        } else
        {
            cameraX = x;
            cameraY = y;
        }
    }

    private void fillRoundBox(int x1, int y1, int x2, int y2, int h)
    {
        if(x1 > x2)
        {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        if(y1 > y2)
        {
            int tmp = y1;
            y1 = y2;
            y2 = tmp;
        }
        graphics.fillRoundRect(x1, y1, ((x2 - x1) + 1), ((y2 - y1) + 1), h, h);
    }

    private void drawRoundBox(int x1, int y1, int x2, int y2, int h)
    {
        if(x1 > x2)
        {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        if(y1 > y2)
        {
            int tmp = y1;
            y1 = y2;
            y2 = tmp;
        }
        graphics.drawRoundRect(x1, y1, x2 - x1, y2 - y1, h, h);
    }

    private void getTimeParts(int timer[])
    {
        long millis = System.currentTimeMillis();
        timer[0] = (int)(millis / 3600000L);
        millis %= 3600000L;
        timer[1] = (int)(millis / 60000L);
        millis %= 60000L;
        timer[2] = (int)(millis / 1000L);
        millis %= 1000L;
        timer[0] = (int)millis;
    }

    private void setFillColor(int colorIndex)
    {
        // colorIndex is an index into paletteColors, not a colour.
        fillColor = paletteColors[colorIndex];
        setColor(fillColor);
    }

    private void setColor(int color)
    {
        graphics.setColor(color);
    }

    private void setTextAlign(int align)
    {
        textAlign = align;
    }

    private void setPenAndAlign(int v, int colorIndex, int l, int align)
    {
        // Sets the colour and alignment that drawText uses; v and l are not read.
        penColor = paletteColors[colorIndex];
        textAlign = align;
    }

    private void setPenColor(int colorIndex, int l)
    {
        penColor = paletteColors[colorIndex];
    }

    private void setClip(int xFrom, int yFrom, int xTo, int yTo)
    {
        graphics.setClip(xFrom, yFrom, (xTo - xFrom) + 1, (yTo - yFrom) + 1);
    }

    private void resetClip()
    {
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * anchorX and anchorY are subtracted as the sprite's anchor. Example: (100,50) with anchorX 8
     * and anchorY 12 draws at 92,38.
     */
    private void drawSprite(int x, int y, Sprite sprite)
    {
        graphics.drawImage(sprite.image, x - sprite.anchorX, y - sprite.anchorY, 0);
    }

    // 0 draws as is, -1 and any other value draw a mirrored image
    private void drawSpriteWithMode(int x, int y, Sprite sprite, int flip)
    {
        switch(flip)
        {
        case 0:
            graphics.drawImage(sprite.image, x - sprite.anchorX, y - sprite.anchorY, 0);
            break;

        case -1:
            // The image is flipped top to bottom with the same anchor as case 0.
            directGraphics.drawImage(sprite.image, x - sprite.anchorX, y - sprite.anchorY, 0,
                       DirectGraphics.FLIP_VERTICAL);
            break;

        default:
            // Flipped left to right. The x anchor is mirrored so the same point
            // stays fixed. Example: width 20, anchorX 5 and x 100 draw from x 85.
            directGraphics.drawImage(sprite.image, ((x - sprite.image.getWidth()) + sprite.anchorX), y - sprite.anchorY,
                       0, DirectGraphics.FLIP_HORIZONTAL);
            break;
        }
    }

    private void saveIntArray(int[] values, int count, String name) {
        try {
            byte[] data = new byte[count << 1];
            for (int k = 0; k < count; k++) {
                data[k << 1] = (byte) (values[k] & 0xff);
                data[(k << 1) + 1] = (byte) (values[k] >> 8 & 0xff);
            }
            RecordStore store;
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() <= 0) {
                store.addRecord(data, 0, data.length);
            }
            else {
                store.setRecord(RECORD_ID, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e) {}
    }

    private void loadIntArray(int[] values, int count, String name) {
        try {
            RecordStore store;
            // A new store has no record yet: its values load as 0 and the store is still closed.
            byte[] record = (store = RecordStore.openRecordStore(name, true)).getNumRecords() > 0
                ? store.getRecord(RECORD_ID) : null;
            store.closeRecordStore();
            for (int k = 0; k < count; k++) {
                if (record != null && record.length >= (k << 1) + 2) {
                    values[k] = (record[k << 1] & 0xff) | (record[(k << 1) + 1] << 8);
                }
                else {
                    values[k] = 0;
                }
            }
        }
        catch (Exception e) {
            for (int k = 0; k < count; k++) {
                values[k] = 0;
            }
        }
    }

    private int randomRange(int low, int high) {
        int nextInt = this.random.nextInt();
        if (low == high) {
            return low;
        }
        if (nextInt > 0) {
            return nextInt % (high - low) + low;
        }
        return -nextInt % (high - low) + low;
    }

    private int min(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    private int max(int a, int b) {
        if (a < b) {
            return b;
        }
        return a;
    }

    private void formatInt(byte[] buf, int value) {
        int pos = -1;
        if (value != 0) {
            if (value < 0) {
                int rest = -value;
                pos++;
                buf[pos] = 45;
                int divisor;
                for (divisor = 1000000000; divisor > 0 && pos == 0; divisor /= 10) {
                    int digit;
                    if ((digit = rest / divisor) > 0) {
                        pos++;
                        buf[pos] = (byte) (digit + 48);
                    }
                    rest %= divisor;
                }
                while (divisor > 0) {
                    pos++;
                    buf[pos] = (byte) (rest / divisor + 48);
                    rest %= divisor;
                    divisor /= 10;
                }
            }
            else {
                int divisor;
                for (divisor = 1000000000; divisor > 0 && pos == -1; divisor /= 10) {
                    int digit;
                    if ((digit = value / divisor) > 0) {
                        pos++;
                        buf[pos] = (byte) (digit + 48);
                    }
                    value %= divisor;
                }
                while (divisor > 0) {
                    pos++;
                    buf[pos] = (byte) (value / divisor + 48);
                    value %= divisor;
                    divisor /= 10;
                }
            }
        }
        else {
            pos++;
            buf[pos] = 48;
        }
        pos++;
        buf[pos] = 0;
    }

    // Copies src into dst, replacing each "%d" with the next value of args; multi-byte characters are copied in pairs.
    private void formatString(byte[] dst, byte[] src, int[] args) {
        int i = 0;
        int o = 0;
        int argIndex = 0;
        while (i < src.length) {
            if (src[i] < 128 && src[i] >= 0) {
                if (src[i] == 37 && src[i + 1] == 100) {
                    formatInt(this.numberBuffer, args[argIndex++]);
                    int k = 0;
                    while (this.numberBuffer[k] != 0) {
                        dst[o++] = this.numberBuffer[k++];
                    }
                    i += 2;
                }
                else {
                    dst[o++] = src[i++];
                }
            }
            else {
                dst[o++] = src[i++];
                dst[o++] = src[i++];
            }
        }
        dst[o] = 0;
    }

    private void formatPair(byte[] dst, byte[] src, int first, int second) {
        this.argBuffer[0] = first;
        this.argBuffer[1] = second;
        this.formatString(dst, src, this.argBuffer);
    }

    private void copyString(byte[] dst, byte[] src) {
        int i;
        for (i = 0; i < src.length && src[i] != 0; i++) {
            dst[i] = src[i];
        }
        dst[i] = 0;
    }

    private int byteAt(byte[] data, int idx) {
        return data[idx];
    }

    private void packBytesToShorts(int[] shorts, int offset, byte[] bytes, int len) {
        for (int k = 0; k < len; k++) {
            if ((k + offset) % 2 == 0) {
                shorts[(k + offset) / 2] = (shorts[(k + offset) / 2] & 0xff | (bytes[k] << 8 & 0xffffff00));
            }
            else {
                shorts[(k + offset) / 2] = (shorts[(k + offset) / 2] & 0xffffff00 | (bytes[k] & 0xff));
            }
        }
    }

    private int byteValueAt(byte[] data, int idx) {
        return this.byteAt(data, idx);
    }

    private void setByte(byte[] data, int idx, int value) {
        data[idx] = (byte) value;
    }

    private byte[] resetBuffer(byte[] buf, int size) {
        if (buf != null && buf.length >= size) {
            buf[0] = 0;
            return buf;
        }
        return new byte[100];
    }

    private int cStringLength(byte[] data) {
        int i;
        for (i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                return i;
            }
        }
        return i;
    }

    private void copyCString(byte[] dst, byte[] src, int offset, int maxLen) {
        int k = 0;
        while (k < maxLen) {
            dst[k] = src[k + offset];
            if (dst[k] == 0) {
                break;
            }
            k++;
        }
        dst[k] = 0;
    }

    private int spriteWidth(Sprite sprite) {
        return sprite.image.getWidth();
    }

    private int spriteHeight(Sprite sprite) {
        return sprite.image.getHeight();
    }

    private int spriteX(Sprite sprite) {
        return sprite.anchorX;
    }

    private int spriteY(Sprite sprite) {
        return sprite.anchorY;
    }

    private int abs(int value) {
        if (value < 0) {
            return -1 * value;
        }
        return value;
    }

    private byte[] readChunk(InputStream stream, byte[] header) {
        try {
            DataInputStream data = new DataInputStream(stream);
            int read = data.read(header);
            if (read != -1) {
                data.readFully(header, read, header.length - read);
                byte[] chunk = new byte[this.readInt(header)];
                data.readFully(chunk);
                return chunk;
            }
            return null;
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private void loadSounds() throws IOException {
        this.soundClips = new byte[9][];
        byte[] header = new byte[4];
        InputStream stream = this.resourceClass.getResourceAsStream("snd.dat");
        int count = 0;
        byte[] chunk;
        while ((chunk = this.readChunk(stream, header)) != null) {
            this.soundClips[count] = chunk;
            ++count;
        }
        stream.close();
        this.music = new Sound(this.soundClips[0], 1);
    }

    private void playSound(byte[] data, int loops) {
        this.music.stop();
        this.music.init(data, 1);
        this.music.play(loops);
    }

    private void exitGame() {
        this.stopSoundIfPlaying();
        this.midlet.notifyDestroyed();
        try {
            Thread.sleep(10000L);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays only when configValues[1] is non-zero. Clips 0–4 also take their start time into timeParts.
     */
    private void playSoundClip(int clip) {
        if (configValues[1] != 0) {
            this.playSound(this.soundClips[clip], 1);
            this.currentSound = clip;
            if (clip <= 4) {
                getTimeParts(timeParts);
            }
        }
    }

    private void playSoundIfChanged(int clip) {
        if (clip > 4 || clip != this.currentSound) {
            this.playSoundClip(clip);
        }
    }

    private void stopSoundIfPlaying() {
        if (currentSound != -1) {
            try {
                currentSound = -1;
                this.music.stop();
            }
            catch (Exception e) {}
        }
    }

    // Approximate distance between two points, capped at 120, using an integer square root.
    private int distance(int x1, int y1, int x2, int y2) {
        int dx = this.abs(x1 - x2);
        int dy = this.abs(y1 - y2);
        if (dx == 0) {
            return dy;
        }
        if (dy == 0) {
            return dx;
        }
        if (dx > 120 || dy > 120) {
            return 120;
        }
        int remainder = dx * dx + dy * dy;
        int root = 0;
        int bit = 16384;
        while (bit != 0) {
            int trial = root + bit;
            root >>= 1;
            if (trial <= remainder) {
                remainder -= trial;
                root += bit;
            }
            bit >>= 2;
        }
        return root;
    }

    /**
     * Adds one particle per call, up to 60. Slot 3 is (base + random value below the spread) * 9,
     * taken from the spriteBases pair for kinds 0–7, so a spread of 1 gives exactly base; kind 0
     * gives 0, 9, 18 or 27.
     */
    private void spawnSprite() {
        if (particleCount < 60) {
            particles[particleCount][2] = 0;
            int kind = randomRange(0, 8);
            particles[particleCount][3] = (spriteBases[kind << 1] + randomRange(0, spriteBases[(kind << 1) + 1])) * 9;
            for (int count = max(1, 10 - particleCount / 6); count > 0; --count) {
                particles[particleCount][0] = randomRange(20, 156) << 2;
                particles[particleCount][1] = randomRange(20, 188) << 2;
                int other;
                for (other = 0; other < particleCount && this.distance(particles[particleCount][0] >> 2, particles[particleCount][1] >> 2, particles[other][0] >> 2, particles[other][1] >> 2) >= 30; ++other) {}
                if (other >= particleCount) {
                    particleCount++;
                    return;
                }
            }
            particles[particleCount][0] = particles[particleCount - 2][0];
            particles[particleCount][1] = particles[particleCount - 2][1];
            particleCount++;
        }
    }

    private void saveConfig() {
        saveIntArray(configValues, 30, SAVE_RECORD);
    }

    private void resetGameState() {
        stateVars[1] = 0;
        stateVars[2] = -1;
        stateVars[3] = 6;
        index = 0;
        while (index < 4) {
            actors[index][1] = -1;
            actors[index][2] = 6;
            index++;
        }
        stateVars[4] = -1;
        actorCount = 0;
        stateVars[8] = 0;
        stateVars[6] = 0;
        stateVars[5] = 0;
    }

    private void switchScreen(int newState) {
        stopSoundIfPlaying();
        // stateHistory holds the last eight states, newest at index 0; the oldest is dropped.
        for (int k = 7; k > 0; k--) {
            stateHistory[k] = stateHistory[k - 1];
        }
        stateHistory[0] = state;
        state = newState;
        frameTick = 0;
        switch (newState) {
            case 1: {
                mode = MODE_ENDLESS;
                resetState(1);
                cellSize = 10;
                initLevel();
                barWidth = 0;
                getTimeParts(timeParts);
                break;
            }
            case 3: {
                animOffset[0] = -60;
                animOffset[1] = 10;
                menuCursor = 0;
                break;
            }
            case 4:
            case 20:
            case 22: {
                playSoundIfChanged(2);
                break;
            }
            case 5: {
                resetState((mode == MODE_TIME) ? 0 : 1);
                if (mode == 2) {
                    particleCount = 1;
                    particles[0][0] = centerX << 2;
                    particles[0][1] = centerY + 30 << 2;
                    particles[0][2] = 0;
                    particles[0][3] = 0;
                    blocks[0][2] = 0;
                    level = 30;
                    spawnSprite();
                    state = 13;
                    playSoundIfChanged(3);
                }
                else if (mode == MODE_TIME) {
                    configValues[23] = level;
                    saveConfig();
                    // Unless coming from state 12, this finds the first level length that is not
                    // below level. An equal length leads to state 16 with stateVars[0] on the next
                    // index (19 gives 2). A larger length leads to state 6 (20 gives 2). Above 42
                    // nothing matches and the state stays 5.
                    if (stateHistory[0] != 12) {
                        for (stateVars[0] = 0; stateVars[0] < 7; ++stateVars[0]) {
                            if (level == 0) {
                                state = 16;
                                break;
                            }
                            if (level == levelLengths[stateVars[0]]) {
                                state = 16;
                                stateVars[0]++;
                                break;
                            }
                            if (level < levelLengths[stateVars[0]]) {
                                state = 6;
                                playSoundIfChanged(1);
                                break;
                            }
                        }
                    }
                    else {
                        state = 6;
                        playSoundIfChanged(1);
                    }
                    if (state == 16) {
                        playSoundIfChanged(0);
                        resetGameState();
                    }
                }
                else {
                    state = 7;
                    playSoundIfChanged(3);
                }
                initLevel();
                break;
            }
            case 6: {
                playSoundIfChanged(1);
                break;
            }
            case 7:
            case 13: {
                if (mode != MODE_ENDLESS) {
                    playSoundIfChanged((blockerTypes[0] >= 0) ? 4 : 3);
                    break;
                }
                break;
            }
            case 8: {
                ++level;
                // The best and current counts are stored only while level is under 42.
                if (level < 42) {
                    configValues[24] = max(configValues[24], level);
                    configValues[23] = level;
                }
                copyString(messageBuffer, new byte[0]);
                queuedScreen = -1;
                if (level == levelLengths[0]) {
                    if (configValues[4] == 0) {
                        copyString(messageBuffer, encodedLabelD);
                        configValues[4] = 1;
                    }
                }
                else if (level >= 42 && configValues[5] == 0) {
                    copyString(messageBuffer, encodedLabelE);
                    configValues[5] = 1;
                }
                saveConfig();
                playSoundIfChanged(5);
                break;
            }
            case 9:
            case 14: {
                playSoundIfChanged(6);
                if (mode == MODE_ENDLESS) {
                    // The reduction is 160 plus 10 per level, floored at 0; level 5 subtracts 210.
                    animTimer = max(0, animTimer - 160 - level * 10);
                }
                if (mode == MODE_ENDLESS && animTimer <= 0) {
                    cursorPos[0] = this.originX + (this.levelWidth - 120) / 8 + 1 + 7 + 2 + 13;
                    cursorPos[1] = this.originY + (this.levelHeight - 118) / 8 + 3 + 8 + 2 + 18;
                    for (int k = 0; k < 12; k++) {
                        bullets[k][0] = cursorPos[0] << 2;
                        bullets[k][1] = cursorPos[1] << 2;
                        bullets[k][2] = randomRange(2, 16);
                        bullets[k][3] = randomRange(-8, -24);
                    }
                }
                else {
                    for (int l = 0; l < 8; l++) {
                        bullets[l][0] = cursorPos[0] << 2;
                        bullets[l][1] = cursorPos[1] << 2;
                        bullets[l][2] = l << 2;
                        bullets[l][3] = 120;
                    }
                }
                animOffset[0] = 0;
                hitFlags[4] = 0;
                break;
            }
            case 10:
            case 11:
            case 15: {
                playSoundIfChanged(7);
                break;
            }
            case 12: {
                frameCounter = 0;
                playSoundIfChanged(2);
                break;
            }
            case 16: {
                playSoundIfChanged(0);
                break;
            }
            case 17: {
                playSoundIfChanged(2);
                mode = MODE_TIME;
                break;
            }
            case 18: {
                playSoundIfChanged(2);
                if (stateHistory[0] == 21) {
                    menuCursor = 2;
                    break;
                }
                menuCursor = 0;
                break;
            }
            case 19:
            case 30: {
                playSoundIfChanged(2);
                menuCursor = 0;
                pageTable[2] = 0;
                break;
            }
            case 21: {
                frameCounter = 1;
                break;
            }
            default:
                break;
        }
        this.drawState();
    }

    private void goBackSteps(int steps) {
        this.switchScreen(this.stateHistory[steps - 1]);
        for (int i = 0; i + steps < 7; i++) {
            this.stateHistory[i] = this.stateHistory[i + steps + 1];
        }
    }

    private void goBack() {
        this.goBackSteps(1);
    }

    /**
     * Digits use pieceSprites 0–9 and any other byte uses sprite 10. Each glyph advances by width -
     * 1, so neighbours overlap by one pixel. Returns the drawn width.
     */
    private int drawNumber(int x, int y) {
        final int startX = x;
        for (int k = 0; k < cStringLength(textBuffer); k++) {
            int idx;
            if ((idx = byteValueAt(textBuffer, k) - 48) < 0 || idx > 9) {
                idx = 10;
            }
            drawSprite(x, y, pieceSprites[idx]);
            x += spriteWidth(pieceSprites[idx]) - 1;
        }
        return x - startX;
    }

    /**
     * Anchored at the bottom edge: left at x 0, centred at 88 and right at 176.
     */
    private void drawFooter(final String left, final String center, final String right) {
        this.graphics.setFont(GameCanvas.largeFont);
        this.graphics.setColor(0);
        if (left != null) {
            this.graphics.drawString(left, 0, 208, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (center != null) {
            this.graphics.drawString(center, 88, 208, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (right != null) {
            this.graphics.drawString(right, 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private void drawRightArrow(int x, int y, int size) {
        int xEnd = x + size;
        int yDown = y + size;
        int yUp = y - size;
        graphics.drawLine(xEnd, yDown, xEnd, yUp);
        while (x < xEnd) {
            graphics.drawLine(x, y, xEnd, yDown);
            graphics.drawLine(x, y, xEnd, yUp);
            x++;
            yDown--;
            yUp++;
        }
    }

    private void drawLeftArrow(int x, int y, int size) {
        int xEnd = x - size;
        int yDown = y + size;
        int yUp = y - size;
        graphics.drawLine(xEnd, yDown, xEnd, yUp);
        while (x > xEnd) {
            graphics.drawLine(x, y, xEnd, yDown);
            graphics.drawLine(x, y, xEnd, yUp);
            x--;
            yDown--;
            yUp++;
        }
    }

    private void drawOutlineTriangle(int x, int y, int size) {
        int xRight = x + (size << 1);
        int xMid = x + size;
        int yBase = y + size;

        graphics.setColor(0xFFFFFF);
        graphics.drawLine(x, y, xRight, y);

        graphics.setColor(0x000000);
        graphics.drawLine(x, y, xMid, yBase);
        graphics.drawLine(xRight, y, xMid, yBase);

        x++;
        xRight--;
        yBase--;

        graphics.setColor(0xFFFFFF);
        while (x < xRight) {
            graphics.drawLine(x, y, xMid, yBase);
            graphics.drawLine(xRight, y, xMid, yBase);
            x++;
            xRight--;
            yBase--;
        }
    }

    private void repaintScreen() {
        this.drawScreen(this.state);
    }

	private void drawScreen(int type)
	{
		int col = 0, pad = 0, baseY = 0;
		switch (type)
		{
			case 1:
			case 7:
			{
				blitWorkToFrame();
				if (mode == MODE_TIME) hitFlags[4] = 0;
				if (mode == MODE_TIME)
				{
					if (level == 15 || level == 13)
					{
						int rowY = originY + 24;
						for (int i = 0; i < rowCount; ++i, rowY += 22)
						{
							int x = originX;
							if (cellTable[i][2] > 0) { formatInt(textBuffer, cellTable[i][2]); x += drawNumber(110, rowY + 2); }
							for (int j = 3; j < 7; ++j)
							{
								int k;
								if ((k = cellTable[i][j]) > 0)
								{
									--k;
									if (j != 3) drawSprite(x, rowY, effectSprites[k]);
									else drawSprite(x + 48, rowY, effectSprites[k]);
									x += spriteWidth(effectSprites[k]);
								}
								else if (k < 0)
								{
									k = -k;
									if (level == 13) { drawSprite(x + spriteX(frameSprites[k]) + 40, rowY + spriteY(frameSprites[k]), frameSprites[k]); x += spriteWidth(frameSprites[k]) - 2; }
									else { drawSprite(x + spriteX(frameSprites[k]) + 20, rowY + spriteY(frameSprites[k]), frameSprites[k]); x += spriteWidth(frameSprites[k]) - 2; }
								}
							}
							if (cellTable[i][1] > 0)
							{
								dropX = cellTable[i][0];
								int total = cellTable[i][1];
								if (i == activeCell[0]) { dropX /= cellSize; total /= cellSize; }
								formatPair(textBuffer, encodedLabelC, dropX, total);
								if (i != activeCell[0] || total - dropX >= 10 || (frameTick & 1) == 0) drawNumber(109, rowY + 2);
							}
						}
					}
					else
					{
						int rowY = originY + 24;
						for (int i = 0; i < rowCount; ++i, rowY += 22)
						{
							int x = originX;
							if (cellTable[i][2] > 0) { formatInt(textBuffer, cellTable[i][2]); x += drawNumber(x, rowY + 2); }
							for (int j = 3; j < 7; ++j)
							{
								int k;
								if ((k = cellTable[i][j]) > 0)
								{
									if (--k != 13 || level == 21 || level == 30 || level == 39)
									{
										drawSprite(x, rowY, effectSprites[k]);
										x += spriteWidth(effectSprites[k]);
									}
								}
								else if (k < 0) { k = -k; drawSprite(x + spriteX(frameSprites[k]), rowY + spriteY(frameSprites[k]), frameSprites[k]); x += spriteWidth(frameSprites[k]); }
							}
							if (cellTable[i][1] > 0)
							{
								dropX = cellTable[i][0];
								int total = cellTable[i][1];
								if (i == activeCell[0]) { dropX /= cellSize; total /= cellSize; }
								formatPair(textBuffer, encodedLabelC, dropX, total);
								if (i != activeCell[0] || total - dropX >= 10 || (frameTick & 1) == 0) drawNumber(x, rowY + 2);
							}
						}
					}
				}
				else
				{
					// The size past 240 is scaled down by 8. For example, levelWidth 320
					// moves the label 10 px right.
					int x = originX + (levelWidth - 240) / 8 + 2;
					int y = originY + (levelHeight - 240) / 8 + 6;
					formatInt(textBuffer, level + 1);
					drawNumber(x + 48, y);
					if (animTimer > 10 && (animTimer >= 250 || (frameTick & 1) == 0)) { x += 18; y += 22; setClip(x, y + 36 - animTimer / 5 * 18 / 100, x + 50, y + 36); drawSprite(x, y, buttonSprites[5]); resetClip(); }
					x = centerX + 72;
					y = originY + (levelHeight - 240) / 8 + 10;
					formatInt(textBuffer, frameCounter);
					drawNumber(x - 20, y);
					y += 20;
					int best = max(frameCounter, configValues[6]);
					formatInt(textBuffer, best);
					drawNumber(x - 20, y);
				}
				if (cursorVisible == 1) { if (animOffset[0] == 4) drawSpriteWithMode(centerX + 52, centerY + 62, buttonImages[2], 1); else drawSprite(centerX + 52, centerY + 62, buttonImages[animOffset[0]]); }
				boolean hasBonus = false;
				for (int i = 0; i < blockCount; ++i) { if (blocks[i][3] == 5) { hasBonus = true; break; } }
				for (int i = 0; i < blockCount; ++i)
				{
					int cellX = blocks[i][0], cellY = blocks[i][1], age = blocks[i][7];
					int blockType;
					if ((blockType = blocks[i][3]) == 7)
					{
						if (blocks[i][10] < 2) setColor(fillColor); else setColor(fillColor);
						drawSprite(cellX, cellY + 2, blankImage);
						drawSprite(cellX, cellY + bounceTable[age & 0xf], frameSprites[blocks[i][8] + age % 21]);
						setColor(fillColor);
						continue;
					}
					if (blockType == 8) { drawSprite(cellX, cellY + 2, blankImage); drawSprite(cellX, cellY + bounceTable[age & 0xf], bulletSprites[age / (cellSize >> 1) & 1]); continue; }
					int colorIdx = (blocks[i][2] + blocks[i][9] & 037) >> 1;
					int base = blocks[i][8];
					if (displayMode != 1) { if (colorIdx > 8) drawSpriteWithMode(cellX, cellY, frameSprites[base + 16 - colorIdx], 1); else drawSprite(cellX, cellY, frameSprites[base + colorIdx]); }
					int dir = blocks[i][2] >> 1 << 2;
					int w;
					if ((w = (blockType == 3 && !hasBonus) || blocks[i][10] >= 5 ? -1 : blocks[i][5]) == 0) drawSprite(cellX + dirOffsets[dir], cellY + dirOffsets[dir + 1], directionImages[2 + (age & 1)]);
					else if (w == 2) drawSprite(cellX + dirOffsets[dir + 2], cellY + dirOffsets[dir + 3], directionImages[2 + (age & 1)]);
					if (blockType == 5)
					{
						int spread = blocks[i][2] >> 1 << 2;
						int dirIdx;
						if ((dirIdx = age & 3) <= 1) { if (dirIdx == 1) spread += 2; drawSprite(cellX + spreadOffsets[spread], cellY + spreadOffsets[spread + 1], directionImages[dirIdx]); }
					}
					if (blocks[i][10] == 0) drawSprite(cellX, cellY, checkImages[age % 10 == 1 ? 1 : 0]);
					if (hitFlags[4] > 1 && blocks[i][13] == 1) drawSprite(cellX, cellY, bulletSprites[2 + (frameTick & 1)]);
				}
				for (int i = 0; i < effectCount; ++i)
				{
					// A state of 3 or more draws a ball that alternates by parity. States 1 and 2
					// pick bannerSprites[state-1]. State 0 draws nothing.
					if (bulletTable[i][3] > 2) drawSprite(bulletTable[i][0] >> 2, bulletTable[i][1] >> 2, ballImages[bulletTable[i][3] & 1]);
					else if (bulletTable[i][3] > 0) drawSprite(bulletTable[i][0] >> 2, bulletTable[i][1] >> 2, bannerSprites[max(0, bulletTable[i][3] - 1)]);
				}
				for (int i = 0; i < markerCount; ++i) drawSprite(effects[i][1], effects[i][2], menuSprites[effects[i][0]]);
				if (levelUpTimer > 0)
				{
					int levelY = centerY - 40 + levelUpTimer;
					graphics.setColor(0x000000);
					graphics.drawString("\u5347\u7ea7!", centerX, levelY, Graphics.TOP | Graphics.HCENTER);
					int startX = centerX - 54;
					levelY -= 20;
					int phase = levelUpTimer;
					int starIdx = 4;
					int starX = startX + 12 * (starIdx - 1);
					for (++phase; starIdx < 4 + 4; ++starIdx, starX += 12, ++phase)
						graphics.drawString("*", starX, levelY + ((phase & 1) << 1), Graphics.TOP | Graphics.HCENTER);
				}
				if (type == 1)
				{
					setPenAndAlign(0, 3, 0, 0x01);
					graphics.drawString("\u6d4b\u8bd5\u901f\u5ea6", centerX, centerY - 14, Graphics.TOP | Graphics.HCENTER);
					setFillColor(3);
					drawVLine(centerX - 54 + 2, centerY - 1, centerY + 1);
					drawVLine(centerX + 53 - 2, centerY - 1, centerY + 1);
					drawHLine(centerX - 52 + 2, centerX - 52 + 2 + barWidth, centerY);
				}
				break;
			}
			case 2:
			{
				graphics.setClip(0, 0, 176, 208);
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0, 0, 176, 208);
				graphics.drawImage(logo.image, 88 - logo.image.getWidth() / 2, 41, 0);
				int barW = 10 * 8;
				int barH = 8;
				graphics.setColor(0);
				graphics.drawRect(88 - barW / 2, 164, barW, barH);
				graphics.setColor(0xFF0000);
				// Fill width is barW*100/loadSteps*loadProgress/100 - 1. At loadProgress 23 this
				// is 80*100/23 = 347, then 347*23/100 = 79, minus 1 gives 78 px inside the 80 px
				// outline. At 0 the width is -1, and fillRect draws nothing.
				graphics.fillRect(88 - barW / 2 + 1, 164 + 1, (barW * 100 / loadSteps) * loadProgress / 100 - 1, barH - 1);
				// The loading screen stays until loadProgress reaches loadSteps exactly.
				if (loadProgress == loadSteps)
					switchScreen(configValues[0] == 0 ? 1 : 3);
				break;
			}
			case 3:
			{
				blitWorkToFrame();
				setPenAndAlign(0, 97, 0, 0x01);
				if (frameTick / 2 % 5 < 3)
				{
					graphics.setColor(0);
					graphics.setFont(largeFont);
					graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", centerX, 172, Graphics.TOP | Graphics.HCENTER);
				}
				break;
			}
			case 8:
				if (frameTick == 0) fillScreen(paletteColors[0]);
				else blitWorkToFrame();
				for (int i = 0; i < "\u606d\u559c\u8fc7\u5173!".length(); ++i)
				{
					int x = centerX - 36 + i * 18;
					int y = centerY + (frameTick % 8 == i ? -4 : frameTick % 8 == i + 1 ? -2 : 0) - 10;
					graphics.setColor(0x000000);
					graphics.drawString("\u606d\u559c\u8fc7\u5173!".substring(i, i + 1), x, y, 0);
				}
				setPenAndAlign(2, 3, 0, 2);
				if (frameTick / (cellSize / 2) % 2 == 0) { setPenAndAlign(2, 3, 0, 0x01); copyString(textBuffer, messageBuffer); graphics.setColor(0x000000); drawText(centerX + 8, centerY - 42, textBuffer); }
				drawSprite(centerX + 52, centerY + 62, buttonImages[6 + (frameTick / (cellSize >> 1) & 1)]);
				break;
			case 9:
			case 14:
			{
				if (frameTick == 0) fillScreen(paletteColors[109]);
				else blitWorkToFrame();
				int cell = activeCell[0];
				if (type == 9 && mode == MODE_TIME && cell >= 0 && cellTable[cell][0] >= cellTable[cell][1])
				{
					int p = ((frameTick < 8 ? 0 : 2) + (frameTick & 1)) * 12;
					for (int j = 0; j < 4; ++j)
					{
						if (j == 3) baseY = pathTable[p + 1] - 1;
						drawSprite(centerX + pathTable[p], centerY + pathTable[p + 1], arrowImages[j]);
						p += 2;
						if (j < 2) { drawSpriteWithMode(centerX + pathTable[p], centerY + pathTable[p + 1], arrowImages[j], 1); p += 2; }
					}
					setFillColor(26);
					int q = 48 + (frameTick % 8 << 1);
					drawLine(centerX, centerY + baseY, centerX + pathTable[q], centerY + pathTable[q + 1] + baseY);
					drawSprite(centerX, centerY + baseY + 1, arrowImages[4]);
				}
				if (frameTick < 11) setOffset(0, randomRange(-2, 3), randomRange(-2, 3));
				drawSprite(centerX + 50 + ((frameTick & 1) << 2), centerY + 60, buttonImages[4]);
				if (mode == MODE_ENDLESS && animTimer <= 0)
				{
					for (int i = 0; i < 8; ++i) drawSprite(bullets[i][0] >> 2, bullets[i][1] >> 2, bulletSprites[2]);
					break;
				}
				if (frameTick < 4)
				{
					drawSprite(cursorPos[0], cursorPos[1], ballImages[frameTick]);
					break;
				}
				if (frameTick < 11)
				{
					for (int i = 0; i < 8; ++i) drawSprite(bullets[i][0] >> 2, bullets[i][1] >> 2, ballImages[max(4, frameTick - 4)]);
					break;
				}
				break;
			}
			case 10:
			case 11:
			case 15:
			{
				blitWorkToFrame();
				for (int i = 0; i < "\u6e38\u620f\u7ed3\u675f".length(); ++i)
				{
					int wave = (i - frameTick & 7) << 2;
					int x = centerX + (sineTable[wave] >> 3) - 30 + i * 18;
					int y = centerY + (sineTable[wave + 8 & 037] >> 3) - 10;
					graphics.setColor(0x000000);
					graphics.drawString("\u6e38\u620f\u7ed3\u675f".substring(i, i + 1), x, y, 0);
				}
				int phase = frameTick & 037;
				drawSpriteWithMode(centerX + 60 + sineTable[phase], centerY + 70 + sineTable[frameTick << 2 & 037] / 5, buttonImages[8], phase >= 8 && phase < 24 ? 0 : 1);
				break;
			}
			case 4:
			{
				blitWorkToFrame();
				int itemHeight = -10;
				itemHeight += 28;
				int i = 0;
				graphics.setFont(largeFont);
				while (i < 6)
				{
					formatInt(textBuffer, i + 1);
					drawNumber(55, itemHeight + (i == 2 ? -3 : -5) + (i == menuCursor && frameTick % 8 == 7 ? 2 : 0));
					switch (i)
					{
						case 0:
							graphics.drawString("\u5f00\u59cb", 80, itemHeight + (i == 2 ? -3 : -5) + (i == menuCursor && frameTick % 8 == 7 ? 2 : 0), 0
							);
							break;
						case 1:
							graphics.drawString("\u5e2e\u52a9", 80, itemHeight + (i == 2 ? -3 : -5) + (i == menuCursor && frameTick % 8 == 7 ? 2 : 0), 0
							);
							break;
						case 2:
							graphics.drawString("\u9009\u9879", 80, itemHeight + (i == 2 ? -3 : -5) + (i == menuCursor && frameTick % 8 == 7 ? 2 : 0), 0
							);
							break;
						case 3:
							graphics.drawString("\u9ad8\u5206\u699c", 80, itemHeight + (i == 2 ? -3 : -5) + (i == menuCursor && frameTick % 8 == 7 ? 2 : 0), 0
							);
							break;
						case 4:
							graphics.drawString("\u5173\u4e8e", 80, itemHeight + (i == 2 ? -3 : -5) + (i == menuCursor && frameTick % 8 == 7 ? 2 : 0), 0
							);
							break;
						case 5:
							graphics.drawString("\u9000\u51fa\u6e38\u620f", 80, itemHeight + (i == 2 ? -3 : -5) + (i == menuCursor && frameTick % 8 == 7 ? 2 : 0
							), 0);
							break;
						default:
							break;
					}
					if (i == menuCursor) drawSprite(centerX - 62, itemHeight + 3, buttonImages[9 + frameTick / (cellSize / 2) % 2]);
					++i;
					itemHeight += 28;
				}
				break;
			}
			case 12:
			{
				blitWorkToFrame();
				setPenAndAlign(2, 0, 0, 0x01);
				copyString(textBuffer, encodedLabelG);
				setPenColor(3, 3);
				drawText(centerX + 8, centerY - 18, textBuffer);
				int lx = centerX - 59;
				int ly = centerY + 2;
				setTextAlign(0);
				drawSprite(lx + 24, ly, charSprites[12]);
				copyString(textBuffer, encodedLabelA);
				drawText(lx + 38, ly, textBuffer);
				drawSprite(lx + 62, ly, charSprites[4]);
				copyString(textBuffer, encodedLabelB);
				drawText(lx + 76, ly, textBuffer);
				drawSprite(centerX - 58 + 28 + frameCounter * 52, ly + 44, buttonImages[9 + frameTick / (cellSize / 2) % 2]);
				break;
			}
			case 13:
			{
				blitWorkToFrame();
				for (int i = 0; i < particleCount; ++i)
				{
					int x = particles[i][0] >> 2;
					int y = particles[i][1] >> 2;
					int dir = particles[i][2];
					int base;
					// spriteBases[14]*9 = 108 is the hopping sprite set, which uses 21 frames.
					// Other sets use frames 0..8 and mirror 9..15.
					if ((base = particles[i][3]) == spriteBases[14] * 9)
					{
						drawSprite(x, y, frameSprites[base + frameTick % 21]);
					}
					else
					{
						if (dir > 8) drawSpriteWithMode(x, y, frameSprites[base + 16 - dir], 1);
						else drawSprite(x, y, frameSprites[base + dir]);
					}
					// spriteBases[10]*9 = 45 also gets the spark drawn half of the time.
					if (base == spriteBases[10] * 9)
					{
						int animFrame = dir << 2;
						int dirIdx;
						if ((dirIdx = frameTick & 3) <= 1)
						{
							if (dirIdx == 1) animFrame += 2;
							drawSprite(x + spreadOffsets[animFrame], y + spreadOffsets[animFrame + 1], directionImages[dirIdx]);
						}
					}
				}
				drawSprite(4, 4, buttonSprites[1]);
				formatInt(textBuffer, particleCount - 2);
				drawNumber(28, 4);
				drawSprite(128, 4, buttonSprites[2]);
				formatInt(textBuffer, max(particleCount - 2, configValues[16]));
				drawNumber(152, 4);
				if (level > 0)
				{
					// Rounds up to tens: level 11 shows 2. The number then drops into place as
					// level%10 falls below 5.
					formatInt(textBuffer, (level + 9) / 10);
					drawNumber(centerX - 3, centerY + max(0, 5 - level % 10));
					setPenAndAlign(2, 3, 0, 0x01);
					int labelY = centerY - 30;
					drawSprite(centerX - 24 - 8, labelY, charSprites[2]);
					drawSprite(centerX - 12 - 8, labelY, charSprites[6]);
					drawSprite(centerX + 8, labelY, charSprites[7]);
					drawSprite(centerX + 12 + 8, labelY, charSprites[3]);
					copyString(textBuffer, encodedLabelF);
					graphics.setColor(0);
					drawText(centerX + 6, labelY + 14, textBuffer);
				}
				break;
			}
			case 25:
			{
				blitWorkToFrame();
				formatInt(textBuffer, level + 1);
				int numWidth = drawNumber(176, 0);
				drawNumber(centerX - numWidth / 2, centerY);
				if (frameTick % cellSize / (cellSize >> 1) > 0)
				{
					setFillColor(114);
					drawRightArrow(centerX - 25, centerY + 8, 6);
					drawLeftArrow(centerX + 25, centerY + 8, 6);
				}
				break;
			}
			case 6:
			{
				blitWorkToFrame();
				int left = centerX - 84 + 7, top = centerY - 72 + 7;
				setPenAndAlign(2, 3, 0, 0x00);
				int pos = 0;
				int ch = 1;
				while (ch != 0)
				{
					textBuffer = resetBuffer(textBuffer, 25 + 1);
					for (col = 0; col < 25; ++col)
					{
						ch = byteValueAt(levelScripts[level], pos++);
						if (col == 0 && ch == 32) { --col; continue; }
						if (ch == 0 || ch == 0x7C) break;
						if (ch == 0x5C)
						{
							int px = left + (col * 6 + (6));
							top += 5;
							if ((ch = byteValueAt(levelScripts[level], pos++)) >= 0x41) ch = ch - 0x41 + 10;
							else ch -= 0x30;
							if (ch == 12)
							{
								drawSprite(px, top + 4, blankImage);
								drawSprite(px, top + bounceTable[frameTick & 0xf] + 2, frameSprites[108 + frameTick % 21]);
							}
							else
							{
								dropX = (ch != 11 && ch != 5) ? (frameTick + ch & 0xf) : 4;
								if (dropX > 8) drawSpriteWithMode(px, top, frameSprites[ch * 9 + 16 - dropX], 1);
								else drawSprite(px, top, frameSprites[ch * 9 + dropX]);
							}
							if (ch == 11)
								drawSprite(px + frameTick % 10 * 10 + (6), top - 2, bannerSprites[frameTick % 10 == 0 ? 0 : 1]);
							else if (ch == 5)
							{
								ch = 16;
								dropX = frameTick & 3;
								if (dropX <= 1)
								{
									if (dropX == 1) ch += 2;
									drawSprite(px + spreadOffsets[ch], top + spreadOffsets[ch + 1], directionImages[dropX]);
								}
							}
							left = px - (col * 6 + (6));
							top -= 5;
							setByte(textBuffer, col++, 0x20);
							setByte(textBuffer, col, 0x20);
						}
						else if (ch == 0x23)
						{
							ch = byteValueAt(levelScripts[level], pos++) - 0x30;
							drawSprite(left + col * 6, top, charSprites[12 + ch]);
							setByte(textBuffer, col++, 0x20);
							setByte(textBuffer, col, 0x20);
						}
						else
						{
							if (ch == 0x5F) ch = 0x20;
							setByte(textBuffer, col, ch);
							// multi-byte character: copy its two trailing bytes
							if (ch < 0 || ch > 127) { ++col; setByte(textBuffer, col, byteValueAt(levelScripts[level], pos++)); ++col; setByte(textBuffer, col, byteValueAt(levelScripts[level], pos++)); }
						}
					}
					if (col > 0) { setByte(textBuffer, col, 0); drawText(left, top, textBuffer); top += 22; }
				}
				if (col == 0) top += 14;
				int iconX = 176 - actorSprites[8].image.getWidth();
				int iconY = 208;
				int anchor = 1;
				drawSpriteWithMode(iconX + ((frameTick >> 4 & 1) == 0 ? 1 : 0), iconY, actorSprites[(frameTick >> 4 & 1) == 0 ? 12 : 11], anchor);
				drawSpriteWithMode(iconX, iconY, actorSprites[8], anchor);
				break;
			}
			case 16:
				if (stateVars[3] < 6 && stateVars[6] != 0 && stateVars[6] != 1 && stateVars[6] != 2 && stateVars[6] != 3 && stateVars[6] != 7)
				{
					if (stateVars[6] == 9)
					{
						fillScreen(0xFFFFFF);
						setColor(fillColor);
						break;
					}

					blitWorkToFrame();
					if (stateVars[6] == 4 || stateVars[6] == 5 || stateVars[6] == 8)
					{
						int i = stateVars[4];
						if (actors[i][2] > stateVars[3]) setColor(fillColor);
						int flip = (actors[i][0] > centerX ? 1 : 0);
						int left = actors[i][0] + (actors[i][0] > 88 ? -30 : 30);
						int top = actors[i][1] + 8 - (barHeight + 3);
						switch (i)
						{
							case 0:
								drawSpriteWithMode(left, top, actorSprites[4], flip);
								switch (stateVars[2])
								{
									case 1:
										drawSpriteWithMode(left, top, actorSprites[5], flip);
										break;

									case 4:
										drawSpriteWithMode(left, top, actorSprites[8], flip);
										break;

									case 2:
									case 3:
										drawSpriteWithMode(left, top, actorSprites[7], flip);
										break;

									default:
										break;
								}
								drawSpriteWithMode(left, top, actorSprites[10 + actors[i][3]], flip);
								switch (stateVars[2])
								{
									case 4:
										drawSpriteWithMode(left, top, actorSprites[9], flip);
										break;

									case 1:
										drawSpriteWithMode(left, top, actorSprites[6], flip);
										break;

									default:
										break;
								}
								break;
							case 1:
								drawSpriteWithMode(left, top, actorSprites[1], flip);
								break;
							case 2:
								drawSpriteWithMode(left, top, actorSprites[2], flip);
								if (actors[i][3] == 1) drawSpriteWithMode(left, top, actorSprites[3], flip);
								break;
							case 3:
								drawSpriteWithMode(left, top, actorSprites[0], flip);
								break;
							default:
								break;
						}
						setColor(fillColor);
					}
					if (actorCount > 0)
					{
						drawOutlineTriangle(actors[stateVars[4]][0] < 88 ? actors[stateVars[4]][0] + 20 : actors[stateVars[4]][0] - 40, actors[stateVars[4]][1] - 90 - 30 + 6, 5);
						setPenAndAlign(2, 3, 0, 0x00);
						int left = 8;
						int top = actors[stateVars[4]][1] - 128 + 32 - 28 + 6 - stateVars[7] * 18;
						int line;
						for (line = 0; line < progress[0]; ++line)
						{
							if (line > 0 || progress[2] == 0)
								drawText(left, top + progress[2], chunkBuffers[line]);
							top += 18;
						}
						if (line < actorCount && progress[1] > 0)
						{
							int last;
							int charLen;
							if ((last = byteValueAt(chunkBuffers[line], progress[1] - 1)) >= 0 && last <= 127) charLen = 1;
							else charLen = 3;
							if (progress[1] > charLen)
							{
								copyCString(textBuffer, chunkBuffers[line], 0, progress[1] - charLen);
								drawText(left, top, textBuffer);
							}
							setPenAndAlign(2, 3 + 115, 0, 0x00);
							copyCString(textBuffer, chunkBuffers[line], progress[1] - charLen, charLen);
							drawText(left + (progress[1] - charLen) * 6, top, textBuffer);
						}
					}
					if (stateVars[2] != 5)
					{
						setFillColor(125);
						graphics.fillRect(0, 208 - barHeight, 176, barHeight);
						if (level == 42) drawFooter(null, "\u5feb\u8fdb", null);
						else drawFooter("\u8df3\u8fc7\u5168\u90e8", "\u5feb\u8fdb", "\u8df3\u8fc7\u672c\u6bb5");
					}
					setColor(fillColor);
				}
				break;
			case 17:
			{
				blitWorkToFrame();
				int infoY = 38;
				infoY += 28;
				int i = 0;
				graphics.setFont(largeFont);
				while (i < 3)
				{
					formatInt(textBuffer, i + 1);
					drawNumber(55, infoY + (i == 2 ? -3 : -5) + (i == mode && frameTick % 8 == 7 ? 2 : 0));
					switch (i)
					{
						case 0:
							graphics.drawString("\u4efb\u52a1", 80, infoY + (i == 2 ? -3 : -5) + (i == mode && frameTick % 8 == 7 ? 2 : 0), 0);
							break;
						case 1:
							graphics.drawString("\u6311\u6218\u6a21\u5f0f", 80, infoY + (i == 2 ? -3 : -5) + (i == mode && frameTick % 8 == 7 ? 2 : 0
							), 0);
							break;
						case 2:
							graphics.drawString("\u8d2a\u5403\u86c7", 80, infoY + (i == 2 ? -3 : -5) + (i == mode && frameTick % 8 == 7 ? 2 : 0), 0
							);
							break;
						default:
							break;
					}
					if (i == mode) drawSprite(centerX - 62, infoY + 3, buttonImages[9 + frameTick / (cellSize / 2) % 2]);
					++i;
					infoY += 28;
				}
				break;
			}
			case 18:
			{
				blitWorkToFrame();
				int infoY = 58;
				int i = 0;
				for (graphics.setColor(0x000000); i < 3; ++i, infoY += 28)
				{
					switch (i)
					{
						case 0:
							graphics.drawString("\u58f0\u97f3", 70, infoY + (frameTick % 8 == 0 && i == menuCursor ? -2 : 0), 0);
							break;
						case 1:
							graphics.drawString("\u6e38\u620f\u901f\u5ea6", 70, infoY + (frameTick % 8 == 0 && i == menuCursor ? -2 : 0), 0);
							break;
						case 2:
							graphics.drawString("\u6e38\u620f\u91cd\u7f6e", 70, infoY + (frameTick % 8 == 0 && i == menuCursor ? -2 : 0), 0);
							break;
						default:
							break;
					}
					if (i == 0)
					{
						if (configValues[1] == 0) graphics.drawString("\u5173", 120, infoY, 0);
						else graphics.drawString("\u5f00", 120, infoY, 0);
					}
					else if (i == 1)
					{
						graphics.drawImage(pieceSprites[configValues[3] + 2].image, 140, infoY, 0);
					}
					if (i == menuCursor) drawSprite(centerX - 58, infoY + 10, buttonImages[9 + frameTick / (cellSize / 2) % 2]);
				}
				break;
			}
			case 19:
			{
				blitWorkToFrame();
				int pageCount;
				if ((pageCount = pageTable[pageTable[pageTable[4] + menuCursor]]) > 1)
				{
					setFillColor(0x72);
					int barX = 168;
					drawRect(barX, 36, barX + 5, 172);
					drawSprite(barX, 28, dialogImages[0]);
					drawSpriteWithMode(barX, 176, dialogImages[0], -1);
					fillRect(barX + 2, 36 + 136 * pageTable[2] / pageCount + 2, barX + 3, 36 + 136 * (pageTable[2] + 1) / pageCount - 2);
				}
				int titlePos = pageTable[pageTable[pageTable[4] + menuCursor] + 1];
				textBuffer = resetBuffer(textBuffer, 20);
				int ch = 0;
				int n;
				for (n = 0; n < 18 && ch != 0x5D; ++n)
				{ ch = byteValueAt(helpText, titlePos++); setByte(textBuffer, n, ch); }
				setByte(textBuffer, n, 0);
				setPenAndAlign(2, 3, 0, 0x01);
				drawText(centerX + 8, 4, textBuffer);
				int idx = pageTable[pageTable[4] + menuCursor] + 2 + pageTable[2];
				int pos = pageTable[idx];
				int end = pageTable[idx + 1];
				int line = 0;
				setPenAndAlign(2, 3, 0, 0x00);
				while (pos < end)
				{
					textBuffer = resetBuffer(textBuffer, pageTable[1] + 1);
					int column = 0;
					while (column < pageTable[1] && pos < end)
					{
						int c = byteValueAt(helpText, pos++);
						// skip leading spaces of a line
						if (column == 0 && c == 32) continue;
						if (c == 0x0D) break;
						if (c == 0x5C)
						{
							int esc;
							if ((esc = byteValueAt(helpText, pos++)) == 0x70)
							{
								drawSprite(column * 6 + 4, 26 + 22 * line, buttonSprites[1]);
								setByte(textBuffer, column++, 0x20);
								setByte(textBuffer, column++, 0x20);
								setByte(textBuffer, column, 0x20);
								setByte(textBuffer, column, 0x20);
							}
							else if (esc == 0x77)
							{
								drawSprite(column * 6 + 4, 26 + 22 * line, buttonSprites[2]);
								setByte(textBuffer, column++, 0x20);
								setByte(textBuffer, column++, 0x20);
								setByte(textBuffer, column, 0x20);
								setByte(textBuffer, column, 0x20);
							}
							else
							{
								if (esc >= 0x41) esc = esc - 0x41 + 10;
								else esc -= 0x30;
								if (esc == 12)
								{
									drawSprite(8 + column * 6, 35 + 22 * line, blankImage);
									drawSprite(8 + column * 6, 33 + 22 * line + bounceTable[frameTick & 0xf], frameSprites[108 + frameTick % 21]);
								}
								else
								{
									dropX = (esc != 11 && esc != 5) ? (frameTick + esc & 0xf) : 4;
									if (dropX > 8) drawSpriteWithMode(8 + column * 6, 31 + 22 * line, frameSprites[esc * 9 + 16 - dropX], 1);
									else drawSprite(8 + column * 6, 31 + 22 * line, frameSprites[esc * 9 + dropX]);
								}
								if (esc == 11)
									drawSprite(18 + column * 6 + frameTick % 10 * 10, 30 + 22 * line, bannerSprites[frameTick % 10 == 0 ? 0 : 1]);
								else if (esc == 5)
								{
									int animFrame = 16;
									dropX = frameTick & 3;
									if (dropX <= 1)
									{
										if (dropX == 1) animFrame += 2;
										drawSprite(8 + column * 6 + spreadOffsets[animFrame], 31 + 22 * line + spreadOffsets[animFrame + 1], directionImages[dropX]);
									}
								}
								setByte(textBuffer, column++, 0x20);
								setByte(textBuffer, column++, 0x20);
								setByte(textBuffer, column, 0x20);
								setByte(textBuffer, column, 0x20);
							}
						}
						else if (c == 0x40)
						{
							int flag = byteValueAt(helpText, pos++) - 0x30;
							drawSprite(8 + column * 6 + 4, 31 + 22 * line, frameSprites[22]);
							if (flag > 0)
								drawSprite(8 + column * 6 + 4, 31 + 22 * line, checkImages[(frameTick % 4 == 0 ? 1 : 0)]);
							setByte(textBuffer, column++, 0x20);
							setByte(textBuffer, column++, 0x20);
							setByte(textBuffer, column, 0x20);
							setByte(textBuffer, column, 0x20);
						}
						else if (c == 0x23)
						{
							int icon = byteValueAt(helpText, pos++);
							if (icon >= 0x41) icon = icon - 0x41 + 10;
							else icon -= 0x30;
							if (icon < 8)
								drawSprite(column * 6 + 4, 26 + 22 * line, charSprites[icon]);
							setByte(textBuffer, column++, 0x20);
							setByte(textBuffer, column, 0x20);
						}
						else if (c == 0x24)
						{
							byteValueAt(helpText, pos++);
							drawSprite(8 + column * 6, 35 + 22 * line, blankImage);
							drawSprite(8 + column * 6, 33 + 22 * line + bounceTable[frameTick & 0xf], bulletSprites[frameTick % 4 == 0 ? 1 : 0]);
							setByte(textBuffer, column++, 0x20);
							setByte(textBuffer, column++, 0x20);
							setByte(textBuffer, column, 0x20);
							setByte(textBuffer, column, 0x20);
						}
						else if (c == 0x26)
						{
							drawSprite(6 + column * 6, 45 + 22 * line, bulletSprites[2 + (frameTick & 1)]);
							setByte(textBuffer, column, 0x20);
						}
						else
						{
							if (c == 0x5F) c = 0x20;
							setByte(textBuffer, column, c);
							// multi-byte character: copy its two trailing bytes
							if (c < 0 || c > 127) { ++column; setByte(textBuffer, column, byteValueAt(helpText, pos++)); ++column; setByte(textBuffer, column, byteValueAt(helpText, pos++)); }
						}
						++column;
					}
					if (column != 0)
					{
						setByte(textBuffer, column, 0);
						drawText(4, 26 + 22 * line, textBuffer);
						++line;
						if (line >= pageTable[0]) break;
					}
				}
				formatPair(textBuffer, encodedLabelC, menuCursor + 1, pageTable[3]);
				int numWidth = drawNumber(176, 0);
				drawNumber(18 - numWidth / 2 + 2, 192);
				setFillColor(0x72);
				if (menuCursor > 0) drawRightArrow(68, 198, 8);
				if (menuCursor < pageTable[3] - 1) drawLeftArrow(108, 198, 8);
				drawFooter(null, null, "\u8fd4\u56de");
				break;
			}
			case 20:
			{
				blitWorkToFrame();
				int step = 20;
				if (menuCursor == 0)
				{
					if (configValues[5] == 1) { setFillColor(0x72); drawLeftArrow(108, 198, 8); }
					int left = centerX - 72;
					int top = centerY - 56;
					graphics.setColor(0x000000);
					graphics.drawString("\u6311\u6218\u6a21\u5f0f", centerX, 10, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("\u6392\u540d", 5, top, 0);
					graphics.drawString("\u5206\u6570", 76, top, 0);
					graphics.drawString("\u7b49\u7ea7", 140, top, 0);

					int rank;
					// The fresh rank is highlighted unless stateHistory[0] is 4. The +1 skips the
					// header row.
					if ((rank = configValues[21]) >= 0 && stateHistory[0] != 4)
					{
						setFillColor((frameTick & 1) == 0 ? 0x81 : 0x64);
						int offset = (rank + 1) * step - 1;
						fillRect(left - 20, top + offset, left + 166, top + offset + 18);
					}
					for (int i = 0; i < 10; i += 2)
					{
						top += step;
						formatInt(textBuffer, i / 2 + 1);
						drawNumber(left, top);
						formatInt(textBuffer, configValues[6 + i]);
						drawNumber(left + 88 - drawNumber(176, 0), top);
						formatInt(textBuffer, configValues[7 + i]);
						drawNumber(left + 152 - drawNumber(176, 0), top);
					}
				}
				else
				{
					if (configValues[5] == 1) { setFillColor(0x72); drawRightArrow(68, 198, 8); }
					int left = centerX - 76 + 16;
					int top = centerY - 56;
					graphics.setColor(0x000000);
					graphics.drawString("\u8d2a\u5403\u86c7", centerX, 10, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("\u6392\u540d", 20, top, 0);
					graphics.drawString("\u5206\u6570", 120, top, 0);

					int rank;
					if ((rank = configValues[22]) >= 0 && stateHistory[0] != 4)
					{
						setFillColor((frameTick & 1) == 0 ? 0x81 : 0x64);
						int offset = (rank + 1) * step - 2;
						fillRect(left - 20, top + offset, left + 132, top + offset + step);
					}
					for (int i = 0; i < 5; ++i)
					{
						top += step;
						formatInt(textBuffer, i + 1);
						drawNumber(left, top);
						formatInt(textBuffer, configValues[16 + i]);
						drawNumber(left + 116 - drawNumber(176, 0), top);
					}
				}
				break;
			}
			case 21:
				blitWorkToFrame();
				drawSprite(centerX - 58 + 28 + frameCounter * 52, centerY + 56 + 4, buttonImages[9 + frameTick / (cellSize / 2) % 2]);
				break;
			case 22:
			{
				blitWorkToFrame();
				int rowY = 56;
				int i = 0;
				while (i < 5)
				{
					if (i == menuCursor) { setFillColor(0x1e); graphics.fillRoundRect(30, 30 + i * 30, 116, 25, 12, 12); }
					formatInt(textBuffer, i + 1);
					drawNumber(35, 40 + i * 30 + (i == menuCursor && frameTick % 8 == 7 ? -2 : -4));
					graphics.setColor(0);
					graphics.setFont(largeFont);
					switch (i)
					{
						case 0:
							graphics.drawString("\u8fd4\u56de\u6e38\u620f", 60, 38 + 30 * i + (i == menuCursor && frameTick % 8 == 7 ? -2 : -4), 0
							);
							break;
						case 1:
							graphics.drawString("\u5e2e\u52a9", 60, 38 + 30 * i + (i == menuCursor && frameTick % 8 == 7 ? -2 : -4), 0);
							break;
						case 2:
							graphics.drawString("\u58f0\u97f3", 60, 38 + 30 * i + (i == menuCursor && frameTick % 8 == 7 ? -2 : -4), 0);
							if (configValues[1] > 0) graphics.drawString("\u5f00", 120, 34 + 30 * i, 0);
							else graphics.drawString("\u5173", 120, 34 + 30 * i, 0);
							break;
						case 3:
							graphics.drawString("\u4e3b\u83dc\u5355", 60, 38 + 30 * i + (i == menuCursor && frameTick % 8 == 7 ? -2 : -4), 0
							);
							break;
						case 4:
							graphics.drawString("\u9000\u51fa\u6e38\u620f", 60, 38 + 30 * i + (i == menuCursor && frameTick % 8 == 7 ? -2 : -4), 0
							);
							break;
						default:
							break;
					}
					++i;
					rowY += 28;
				}
				int x = centerX - pad / 2 + 8, y = centerY - 46;
				setFillColor(125);
				graphics.fillRect(0, 208 - barHeight, 176, barHeight);
				drawFooter("\u9009\u62e9", null, "\u8fd4\u56de");
				break;
			}
			case 30:
				blitWorkToFrame();
				graphics.setFont(largeFont);
				graphics.setColor(0);
				graphics.drawString("\u5ba2\u670d\u7535\u8bdd", 88, 40, Graphics.BOTTOM | Graphics.HCENTER);
				graphics.drawString("010-00000000", 88, 60, Graphics.BOTTOM | Graphics.HCENTER);
				graphics.drawString("\u7535\u5b50\u90ae\u4ef6", 88, 80, Graphics.BOTTOM | Graphics.HCENTER);
				graphics.drawString("support@studio.example", 88, 100, Graphics.BOTTOM | Graphics.HCENTER);
				graphics.drawString("\u516c\u53f8\u7f51\u7ad9", 88, 120, Graphics.BOTTOM | Graphics.HCENTER);
				graphics.drawString("www.studio.example", 88, 140, Graphics.BOTTOM | Graphics.HCENTER);
				graphics.drawString("GAMESOFT", centerX - 16, 170, Graphics.BOTTOM | Graphics.RIGHT);
				graphics.drawString("\u661f\u8fb0\u8f6f\u4ef6", centerX - 4, 170, Graphics.BOTTOM | Graphics.LEFT);
				break;
			default:
				break;
		}
	}

    private void drawMenuBackground() {
        drawSprite(0, 0, heroSprites[6]);
    }

    private void drawGameBoard() {
        fillScreen(16777215);
        drawSprite(0, 0, logoSprites[0]);
        setFillColor(mode == MODE_TIME ? 130 : colorKeys[level % 6]);
        fillRect(0, centerY - 22, 176, centerY + 21);
        fillRect(centerX - 22, 0, centerX + 21, 208);
        fillRect(centerX - 22 - 10, centerY - 22 - 10, centerX - 22, centerY - 22);
        fillRect(centerX - 22 - 10, centerY + 21, centerX - 22, centerY + 21 + 10);
        fillRect(centerX + 21, centerY - 22 - 10, centerX + 21 + 10, centerY - 22);
        fillRect(centerX + 21, centerY + 22, centerX + 21 + 10, centerY + 22 + 10);
        setFillColor(1);
        fillRect(0, centerY - 21 - 3, centerX - 21 - 14, centerY - 21);
        fillRect(centerX + 21 + 12, centerY - 21 - 3, 176, centerY - 21);
        // decorative marks on the horizontal band
        for (int i = 48; i < 88; i += 34) {
            setFillColor(0);
            fillRect(centerX + i, centerY - 2, centerX + i + 10, centerY + 1);
            fillRect(centerX - i, centerY - 2, centerX - i - 10, centerY + 1);
            setFillColor(1);
            drawHLine(centerX + i, centerX + i + 10, centerY + 2);
            drawHLine(centerX - i, centerX - i - 10, centerY + 2);
        }
        // decorative marks on the vertical band
        for (int i = 48; i < 104; i += 34) {
            setFillColor(0);
            fillRect(centerX - 2, centerY - i - 10, centerX + 1, centerY - i);
            fillRect(centerX - 2, centerY + i + 10, centerX + 1, centerY + i);
            setFillColor(1);
            drawHLine(centerX - 2, centerX + 1, centerY - i + 2);
            drawHLine(centerX - 2, centerX + 1, centerY + i + 12);
        }
        drawSprite(centerX + 8, centerY + 6, borderSprites[0]);
        drawSpriteWithMode(centerX - 8, centerY + 6, borderSprites[0], 1);
        drawSprite(centerX + 9, centerY - 9, borderSprites[1]);
        drawSpriteWithMode(centerX - 9, centerY - 9, borderSprites[1], 1);
    }

    private void drawSceneBackground() {
        drawSprite(0, 0, bossSprites[0]);
    }

    private void drawState() {
        switch (state) {
            case 1:
            case 7:
            case 8:
                // State 8 always draws the board; only states 1 and 7 honour displayMode.
                if (state != 8 && displayMode == 1) {
                    fillScreen(0);
                } else {
                    drawGameBoard();
                }
                if (mode == MODE_TIME) {
                    if (level != 15 && level != 13) {
                        int x = this.originX;
                        int y = originY + 1;
                        drawSprite(x, y, buttonSprites[3]);
                        x += 60;
                        // hudSprites[0] is used below level 9; otherwise [1].
                        drawSprite(x - 18, y, hudSprites[level < 9 ? 0 : 1]);
                        formatInt(textBuffer, level + (state == 8 ? 0 : 1));
                        drawNumber(x + 2 - 18, y + 4);
                    } else {
                        int x = this.originX + 20;
                        int y = originY + 1;
                        drawSprite(x, y, buttonSprites[3]);
                        x += 107;
                        drawSprite(x - 18, y, hudSprites[level < 9 ? 0 : 1]);
                        formatInt(textBuffer, level + (state == 8 ? 0 : 1));
                        drawNumber(111, y + 4);
                    }
                } else {
                    // Integer division truncates toward zero: levelWidth = 256 shifts by +2, levelWidth
                    // = 200 by -5.
                    int x = this.originX + (levelWidth - 240) / 8 + 2;
                    int y = originY + (levelHeight - 240) / 8 + 6;
                    drawSprite(x + 20, y, buttonSprites[0]);
                    x += 14;
                    y += 18;
                    drawSprite(x, y, buttonSprites[4]);
                    y += 12;
                    int rightX = centerX + 44;
                    int rightY = originY + (levelHeight - 240) / 8 + 10;
                    drawSprite(rightX - 20 - 1, rightY, buttonSprites[1]);
                    rightY += 20;
                    drawSprite(rightX - 20, rightY, buttonSprites[2]);
                }
                drawSprite(centerX + 52, centerY + 62, buttonImages[5]);
                break;
            case 3:
                drawSprite(0, 0, fontSprites[0]);
                break;
            case 4:
                {
                    drawMenuBackground();
                    int y = 20;
                    for (int row = 0; row < 6; row++) {
                        drawSprite(centerX + 8, y, heroSprites[5]);
                        // The sixth row (row = 5) reuses heroSprites[1]. heroSprites[5] is
                        // the backing drawn under every row.
                        drawSprite(centerX + 10, y, heroSprites[row > 4 ? row - 4 : row]);
                        y += 28;
                    }
                    drawFooter("\u9009\u62e9", null, null);
                    break;
                }
            case 6:
                {
                    setColor(fillColor);
                    drawGameBoard();
                    setColor(fillColor);
                    int left = 0;
                    int right = 176;
                    int top = centerY - 80;
                    int bottom = centerY + 48;
                    setFillColor(78);
                    fillRoundBox(left, top, right, bottom, 8);
                    setFillColor(118);
                    fillRoundBox(left, top, right - 1, bottom - 1, 8);
                    setFillColor(78);
                    fillRoundBox(left + 3, top + 3, right - 4, bottom - 4, 6);
                    setFillColor(0);
                    fillRoundBox(left + 4, top + 4, right - 4, bottom - 4, 6);
                    if (level != 15 && level != 13) {
                        int x = this.originX;
                        int y = originY + 1;
                        drawSprite(x, y, buttonSprites[3]);
                        x += 60;
                        drawSprite(x - 18, y, hudSprites[level < 9 ? 0 : 1]);
                        // state is 6 here, so the ternary always adds 1.
                        formatInt(textBuffer, level + (state == 8 ? 0 : 1));
                        drawNumber(x + 2 - 18, y + 4);
                    } else {
                        int x = this.originX + 20;
                        int y = originY + 1;
                        drawSprite(x, y, buttonSprites[3]);
                        x += 107;
                        drawSprite(x - 18, y, hudSprites[level < 9 ? 0 : 1]);
                        formatInt(textBuffer, level + (state == 8 ? 0 : 1));
                        drawNumber(111, y + 4);
                    }
                    // Right-aligned to the 176-wide screen using actorSprites[8]'s width. All
                    // three sprites share that one position.
                    int x = 176 - actorSprites[8].image.getWidth();
                    int y = 208;
                    int flip = 1;
                    drawSpriteWithMode(x, y, actorSprites[4], flip);
                    drawSpriteWithMode(x, y, actorSprites[8], flip);
                    drawSpriteWithMode(x, y, actorSprites[9], flip);
                    break;
                }
            case 9:
                drawGameBoard();
                if (mode == MODE_TIME) {
                    int x = this.originX;
                    int y = originY + 1;
                    drawSprite(x, y, buttonSprites[3]);
                    formatInt(textBuffer, level + 1);
                    drawNumber(x + 30, y + 2);
                } else {
                    int x = centerX + 20;
                    int y = originY + 1;
                    drawSprite(x, y, buttonSprites[1]);
                    y += 8;
                    drawSprite(x, y, buttonSprites[2]);
                }
                // cursorVisible is 0 only while overlay 7 is drawn and is left at 1 afterward.
                cursorVisible = 0;
                drawScreen(7);
                cursorVisible = 1;
                break;
            case 10:
            case 11:
                drawGameBoard();
                break;
            case 12:
                if (mode == 2) {
                    drawSceneBackground();
                    break;
                }
                drawGameBoard();
                break;
            case 13:
                drawSceneBackground();
                break;
            case 14:
                drawSceneBackground();
                drawScreen(13);
                break;
            case 15:
                drawSceneBackground();
                break;
            case 16:
                {
                    // Once stateVars[3] reaches 6, the whole scene is replaced by a plain fill
                    // and nothing else in this case is drawn.
                    if (stateVars[3] >= 6) {
                        fillScreen(0);
                        break;
                    }
                    setColor(fillColor);
                    if (stateVars[6] == 9) {
                        setColor(fillColor);
                        fillScreen(16777215);
                        break;
                    }
                    int i;
                    // A negative stateVars[2] draws no background. Value 5 draws a centred image
                    // and later suppresses the bottom strip.
                    if ((i = stateVars[2]) >= 0) {
                        if (i == 5) {
                            // x = 88 centres the image on the 176-wide screen.
                            graphics.drawImage(centerSprites[0].image, 88, 20, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            switch (i) {
                                case 0:
                                case 6:
                                    // tile the background over the whole screen
                                    for (int x = 0; x < 176; x += spriteWidth(particleSprites[0])) {
                                        for (int y = 0; y < 208; y += spriteHeight(particleSprites[0])) {
                                            drawSprite(x, y, particleSprites[0]);
                                        }
                                    }
                                    break;
                                case 1:
                                    // These backgrounds are raised by barHeight so the bottom strip
                                    // does not cover their lower edge.
                                    drawSprite(0, -barHeight, particleSprites[1]);
                                    break;
                                case 2:
                                    drawSprite(0, -barHeight, particleSprites[2]);
                                    break;
                                case 3:
                                    drawSprite(0, -barHeight, particleSprites[3]);
                                    break;
                                case 4:
                                    drawSprite(0, -barHeight, particleSprites[4]);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    for (int actor = 0; actor < 4; actor++) {
                        // && binds tighter than ||, so every actor is drawn except actor
                        // stateVars[4] while stateVars[6] is 4, 5 or 8.
                        if (actor != stateVars[4] || stateVars[6] != 4 && stateVars[6] != 5 && stateVars[6] != 8) {
                            if (actors[actor][2] > stateVars[3]) {
                                setColor(fillColor);
                            }
                            int flip = actors[actor][0] > centerX ? 1 : 0;
                            int actorX = actors[actor][0];
                            int actorY = actors[actor][1];
                            int x = actorX + (actors[actor][0] > 88 ? -30 : 30);
                            // A y of -1 skips the +8. Otherwise y = 50 lands at 50 + 8 - 21 = 37
                            // with barHeight 18.
                            int y = actorY + (actorY == -1 ? 0 : 8) - (barHeight + 3);
                            switch (actor) {
                                case 0:
                                    drawSpriteWithMode(x, y, actorSprites[4], flip);
                                    switch (stateVars[2]) {
                                        case 1:
                                            drawSpriteWithMode(x, y, actorSprites[5], flip);
                                            break;
                                        case 2:
                                        case 3:
                                            drawSpriteWithMode(x, y, actorSprites[7], flip);
                                            break;
                                        case 4:
                                            drawSpriteWithMode(x, y, actorSprites[8], flip);
                                            break;
                                        default:
                                            break;
                                    }
                                    // actorSprites has 15 slots, so actors[0][3] must stay within
                                    // 0 to 4.
                                    drawSpriteWithMode(x, y, actorSprites[10 + actors[actor][3]], flip);
                                    switch (stateVars[2]) {
                                        case 1:
                                            drawSpriteWithMode(x, y, actorSprites[6], flip);
                                            break;
                                        case 4:
                                            drawSpriteWithMode(x, y, actorSprites[9], flip);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 1:
                                    drawSpriteWithMode(x, y, actorSprites[1], flip);
                                    break;
                                case 2:
                                    drawSpriteWithMode(x, y, actorSprites[2], flip);
                                    if (actors[actor][3] == 1) {
                                        drawSpriteWithMode(x, y, actorSprites[3], flip);
                                    }
                                    break;
                                case 3:
                                    drawSpriteWithMode(x, y, actorSprites[0], flip);
                                    break;
                                default:
                                    break;
                            }
                            setColor(fillColor);
                        }
                    }
                    if (actorCount > 0) {
                        int left = 4;
                        int top = 4;
                        int right = 172;
                        // The box bottom follows the speaking actor: y = 200 gives 86.
                        // stateVars[4] must index one of the four actors.
                        int bottom = actors[stateVars[4]][1] - 120 + 6;
                        setFillColor(0);
                        fillRoundBox(left, top, right, bottom, 16);
                        setFillColor(3);
                        drawRoundBox(left, top, right + 1, bottom + 1, 8);
                    }
                    if (stateVars[2] != 5) {
                        setFillColor(125);
                        // This strip spans y = 190 to 208 with barHeight 18. Level 42 leaves out the
                        // outer soft-key labels.
                        graphics.fillRect(0, 208 - barHeight, 176, barHeight);
                        if (level == 42) {
                            drawFooter(null, "\u5feb\u8fdb", null);
                        } else {
                            drawFooter("\u8df3\u8fc7\u5168\u90e8", "\u5feb\u8fdb", "\u8df3\u8fc7\u672c\u6bb5");
                        }
                    }
                    setColor(fillColor);
                    break;
                }
            case 17:
                {
                    drawMenuBackground();
                    dropX = 3;
                    int y = centerY - 28 * dropX / 2 + 8;
                    for (int row = 0; row < dropX; row++) {
                        drawSprite(centerX + 8, y, heroSprites[5]);
                        drawSprite(centerX + 10, y, heroSprites[row]);
                        y += 28;
                    }
                    drawFooter("\u9009\u62e9", null, "\u8fd4\u56de");
                    break;
                }
            case 18:
                {
                    if (stateHistory[0] == 22) {
                        setColor(fillColor);
                        if (mode == 2) {
                            drawSceneBackground();
                        } else {
                            drawGameBoard();
                        }
                        setColor(fillColor);
                        break;
                    }
                    drawMenuBackground();
                    int y = 68;
                    for (int row = 0; row < 3; row++) {
                        drawSprite(centerX + 8, y, heroSprites[5]);
                        drawSprite(centerX + 10, y, heroSprites[row]);
                        y += 28;
                    }
                    drawFooter("\u9009\u62e9", null, "\u8fd4\u56de");
                    break;
                }
            case 19:
                setColor(fillColor);
                drawMenuBackground();
                setColor(fillColor);
                break;
            case 20:
                setColor(fillColor);
                drawMenuBackground();
                setColor(fillColor);
                drawFooter(null, null, "\u8fd4\u56de");
                break;
            case 21:
                {
                    setColor(fillColor);
                    drawMenuBackground();
                    setColor(fillColor);
                    setPenAndAlign(2, 3, 0, 0);
                    int x = centerX - 59;
                    int y = 64;
                    graphics.setColor(0);
                    graphics.drawString("\u6e38\u620f\u91cd\u7f6e", 88, y + 20, Graphics.TOP | Graphics.HCENTER);
                    // This loop only adds 42 to y, leaving the key row at y = 64 + 42 + 6 = 112.
                    for (int step = 0; step < 3; step++) {
                        y += 14;
                    }
                    y += 6;
                    graphics.setColor(0);
                    drawSprite(x + 24, y, charSprites[12]);
                    graphics.drawString("\u662f", x + 38, y, 0);
                    drawSprite(x + 62, y, charSprites[4]);
                    graphics.drawString("\u5426", x + 76, y, 0);
                    break;
                }
            case 22:
                setColor(fillColor);
                if (mode == 2) {
                    drawSceneBackground();
                } else {
                    drawGameBoard();
                }
                setColor(fillColor);
                setFillColor(69);
                graphics.fillRoundRect(25, 25, 126, 154, 16, 16);
                break;
            case 23:
                setColor(fillColor);
                drawMenuBackground();
                setColor(fillColor);
                graphics.setColor(0);
                graphics.drawString("\u6311\u6218\u6a21\u5f0f\u5c1a\u672a\u5f00\u542f", centerX, centerY, Graphics.TOP | Graphics.HCENTER);
                break;
            case 24:
                setColor(fillColor);
                drawMenuBackground();
                setColor(fillColor);
                graphics.setColor(0);
                graphics.drawString("\u8d2a\u5403\u86c7\u6a21\u5f0f\u5c1a\u672a\u5f00\u542f", centerX, centerY, Graphics.TOP | Graphics.HCENTER);
                break;
            case 25:
                drawMenuBackground();
                setPenAndAlign(2, 3, 0, 1);
                graphics.drawString("\u9009\u62e9\u4efb\u52a1", 88, centerY - 20, Graphics.TOP | Graphics.HCENTER);
                drawFooter("\u9009\u62e9", null, "\u8fd4\u56de");
                break;
            case 30:
                setColor(fillColor);
                drawMenuBackground();
                setColor(fillColor);
                drawFooter(null, null, "\u8fd4\u56de");
                break;
            default:
                break;
        }
        resetClip();
        flushScreen();
        presentFrame();
    }

    private void addMarker(int x, int y) {
        if (markerCount < 4) {
            effects[markerCount][0] = 0;
            effects[markerCount][1] = x;
            effects[markerCount][2] = y;
            markerCount++;
        }
    }

    // counts the block toward every matching goal condition unless its type is excluded
    private void countConditions(int i) {
        int type = blocks[i][3];
        int side = blocks[i][4];
        int lane = blocks[i][5];
        int excluded = 0;
        while (true) {
            // levelList[0] is the entry count and the types sit in slots 1 to count, so at
            // most four fit. Any match breaks out of the loop, and the block then counts toward no
            // condition.
            if (excluded >= levelList[0]) {
                if (pieceCount > 0) {
                    for (int row = 0; row < pieceCount; row++) {
                        if (cellTable[gridCells[row][0]][0] < cellTable[gridCells[row][0]][1] && (gridCells[row][1] < 0 || type == gridCells[row][1])
                                && (gridCells[row][2] < 0 || side == gridCells[row][2])
                                && (gridCells[row][3] < 0 || (side + 1 + lane & 3) == gridCells[row][3])
                                && (gridCells[row][4] < 0 || lane == gridCells[row][4])) {
                            cellTable[gridCells[row][0]][0]++;
                        }
                    }
                    return;
                }
                return;
            }
            if (levelList[excluded + 1] == side) {
                break;
            }
            excluded++;
        }
    }

    private int matchTarget(int i) {
        for (int target = 0; target < linkCount; target++) {
            if (links[target][1] == blocks[i][3]) {
                blocks[i][6] = -1;
                if (cellTable[links[target][0]][0] < cellTable[links[target][0]][1]) {
                    cellTable[links[target][0]][0]++;
                }
                if (effectCount < 32) {
                    bulletTable[effectCount][0] = blocks[i][0] << 2;
                    bulletTable[effectCount][1] = blocks[i][1] << 2;
                    bulletTable[effectCount][2] = 0;
                    bulletTable[effectCount][3] = 3;
                    effectCount++;
                }
                return 1;
            }
        }
        return 0;
    }

    private void triggerTargetEvent(int i) {
        for (int target = 0; target < linkCount; target++) {
            if (links[target][2] == 0 && links[target][1] == blocks[i][3]) {
                cursorPos[0] = blocks[i][0];
                cursorPos[1] = blocks[i][1];
                switchScreen(9);
                return;
            }
        }
    }

    private void updateState() {
        int delay;
        if (state == 7)
            delay = 1000 / cellSize;
        else if (state == 1)
            delay = 10;
        else
            delay = 110;
        setTimer(delay, 0);

        if (currentSound >= 0 && currentSound <= 4) {
            getTimeParts(currentTime);

            // Subtracts the start time in timeParts with borrowing: index 2 takes 60 from index 1,
            // and index 1 takes 60 from index 0.
            if (currentTime[2] < timeParts[2]) {
                currentTime[2] += 60;
                currentTime[1] -= 1;
            }
            if (currentTime[1] < timeParts[1]) {
                currentTime[1] += 60;
                currentTime[0] -= 1;
            }
        }
        switch (state) {
            case 1:
                barWidth++;
                if (barWidth >= 100) {
                    stopSoundIfPlaying();

                    getTimeParts(currentTime);
                    if (currentTime[2] < timeParts[2]) {
                        currentTime[2] += 60;
                        currentTime[1] -= 1;
                    }
                    if (currentTime[1] < timeParts[1]) {
                        currentTime[1] += 60;
                        currentTime[0] -= 1;
                    }

                    // Elapsed seconds of the calibration run give the frame rate
                    index = ((currentTime[1] - timeParts[1]) * 60 + (currentTime[2] - timeParts[2]));
                    index = max(1, index - 2);
                    cellSize = (100) / index;
                    cellSize = max(6, min(10, cellSize));
                    configValues[0] = cellSize;
                    saveConfig();
                    mode = configValues[5] == 0 ? MODE_TIME : MODE_ENDLESS;
                    switchScreen(3);
                    System.out.println("FPS: " + cellSize);
                    break;
                }
                // falls through: the calibration run uses the game update

            case 7:
                if (++frameTick > 100) {
                    frameTick = 20;
                }
                // While levelUpTimer counts down, the whole update below is skipped.
                if (levelUpTimer > 0) {
                    levelUpTimer--;
                } else {

                    if (animOffset[1] >= 0) {
                        if (animOffset[1] == 0)
                            animOffset[0] = 0;
                        animOffset[1]--;
                    }
                    if (mode == MODE_ENDLESS) { // Endless Mode Code
                        if (state == 7)
                            playSoundIfChanged(animTimer < 250 ? 4 : 3);
                        // Each lane spawns when its countdown goes negative, then waits a random
                        // half-to-full spawnRanges. The ranges start at 2 * cellSize and shrink by
                        // one per tick down to cellSize, so spawns get denser.
                        for (index = 0; index < 4; index++) {
                            spawnCountdowns[index]--;
                            if (spawnCountdowns[index] < 0) {
                                spawnCountdowns[index] += randomRange(spawnRanges[index] >> 1, spawnRanges[index]);
                                spawnVehicle(index, -1);
                            }
                            if (spawnRanges[index] > cellSize) {
                                spawnRanges[index]--;
                            }
                        }
                    } else {
                        index = activeCell[0];
                        if (state == 7)
                            playSoundIfChanged(
                                    (blockerTypes[0] < 0)
                                            && ((index < 0)
                                                    || ((cellTable[index][1] - cellTable[index][0]) >= (10 * cellSize)))
                                                            ? 3
                                                            : 4);

                        if (level < 0xb) {
                            if (blockCount == 0) {
                                index = frameCounter >> 1;
                                switch (level) {
                                    case 0:
                                        spawnVehicle(frameCounter, 0x1);
                                        break;
                                    case 0x1:
                                        spawnVehicle(frameCounter, 0x0);
                                        break;
                                    case 0x2:
                                        spawnVehicle(frameCounter, 0x2);
                                        break;
                                    case 0x3:
                                        spawnVehicle(index, 0x1);
                                        spawnVehicle(index + 0x2 & 0x3, 0x1);
                                        break;
                                    case 0x4:
                                        spawnVehicle(0x0, 0x2);
                                        spawnVehicle(0x1, 0x2);
                                        spawnVehicle(0x2, 0x2);
                                        spawnVehicle(0x3, 0x2);
                                        break;
                                    case 0x5:
                                        spawnVehicle(0x0, 0x0);
                                        spawnVehicle(0x1, 0x2);
                                        spawnVehicle(0x2, 0x0);
                                        spawnVehicle(0x3, 0x2);
                                        break;
                                    case 0x6:
                                        spawnVehicle(0x0, 0x2);
                                        spawnVehicle(0x1, 0x0);
                                        spawnVehicle(0x2, 0x2);
                                        spawnVehicle(0x3, 0x0);
                                        break;
                                    case 0x7:
                                        spawnVehicle(index, 0x2);
                                        spawnVehicle(index + 0x1 & 0x3, 0x1);
                                        break;
                                    case 0x8:
                                        spawnVehicle(index, 0x0);
                                        spawnVehicle(index + 0x2 & 0x3, 0x2);
                                        break;
                                    case 0x9:
                                        spawnVehicle(index, 0x1);
                                        spawnVehicle(index + 0x1 & 0x3, 0x1);
                                        break;
                                    case 0xa:
                                        spawnVehicle(0x0, 0x1);
                                        spawnVehicle(0x1, 0x1);
                                        spawnVehicle(0x2, 0x1);
                                        spawnVehicle(0x3, 0x1);
                                        break;
                                }
                            }
                        } else if (blockerTypes[0] >= 0) {
                            if (blockCount == 0 ||
                                    (blockCount == 1 &&
                                            blocks[0][10] > 1 &&
                                            blocks[0][7] > cellSize)) {
                                spawnVehicle(-1, -1);
                            }
                        } else if (centerSpawn != 1) {
                            // Each of four countdowns spawns every cellSize to 2 * cellSize ticks.
                            // centerSpawn 1 instead keeps up to 6 blocks.
                            for (index = 0; index < 4; index++) {
                                spawnCountdowns[index]--;
                                if (spawnCountdowns[index] < 0) {
                                    spawnCountdowns[index] += randomRange(cellSize, cellSize << 1);
                                    spawnVehicle(-1, -1);
                                }
                            }
                        } else {
                            if (blockCount < 6)
                                spawnVehicle(-1, -1);
                        }
                    }

                    // Update blocks
                    for (index = 0; index < 4; index++) {
                        hitFlags[index] = 0;
                    }
                    hitFlags[4] = 0;
                    // Block row: 0 x, 1 y, 2 segment flags, 3 type, 4 group (0..3, indexes
                    // hitFlags), 5 kind, 6 speed, 7 age, 9 added to shot
                    // direction, 10 segments entered, 11 grid index, 12 step into segment, 13
                    // near-centre flag. Step grows by speed / cellSize / 24 per tick, so 2400 at
                    // cellSize 10 moves 10 units. A negative speed marks removal.
                    for (index = 0; index < blockCount; index++) {
                        int speed;
                        if ((speed = blocks[index][6]) < 0)
                            continue;
                        int x = blocks[index][0]; // x
                        int y = blocks[index][1]; // y
                        int flags = blocks[index][2];
                        int segments = blocks[index][10]; // current segment count along the path
                        int kind = blocks[index][5]; // type
                        int age = blocks[index][7]; // lifetime
                        int type = blocks[index][3]; // effect/behavior type
                        int group = blocks[index][4]; // group id
                        int pathIndex = blocks[index][11]; // current path segment index
                        int step = blocks[index][12]; // progress along current segment
                        age++;
                        if (type == 0x7) {
                            if ((segments == 0) && ((age / cellSize) >= 0x6)) {
                                if (mode == MODE_TIME)
                                    triggerTargetEvent(index);

                                blocks[index][6] = -1;
                                continue;
                            } else {
                                if ((segments > 0x1) && (step > 0x8)) {
                                    if (mode == MODE_TIME) {
                                        countConditions(index);
                                        triggerTargetEvent(index);
                                    } else {
                                        frameCounter++;
                                        rangeBounds[0]++;
                                    }
                                    blocks[index][6] = -1;
                                    continue;
                                }
                            }
                        }
                        int newSpeed;
                        // Before leaving its first segment, a block's speed follows its distance
                        // to the segment end. It stops under 8 and halves under 16. From 24 on, if
                        // far enough or no faster than 1500, it gains speedTable[0] (400) up to
                        // speedTable[2] (2500). Otherwise it slows to 3/4.
                        if (segments <= 0) {
                            dropY = distance(x, y, grid[pathIndex + 0x4], grid[pathIndex + 0x5]);
                            if (dropY < 0x8)
                                newSpeed = 0;
                            else if (dropY < 16)
                                newSpeed = speed >> 1;
                            else if (dropY >= 24 && (dropY >= (400 / cellSize) || speed <= 1500))
                                newSpeed = min(speedTable[0x2], speed + speedTable[0]);
                            else
                                newSpeed = (speed * 3) / 4;
                            if (dropY < 100) {
                                dropY -= 7;
                                if (newSpeed > 2 * cellSize && dropY > 0 && newSpeed / cellSize / 24 > dropY)
                                    newSpeed = dropY * cellSize / 24;
                            }
                            if (newSpeed < 2 * cellSize) {
                                blocks[index][6] = 0;
                                blocks[index][7]++;
                                if (blockerTypes[0] >= 0 && age > cellSize + 2) {
                                    if (blockerTypes[1] == type) {
                                        cellTable[blockerTypes[0]][0]++;
                                        blocks[index][6] = -1;
                                        if (effectCount < 32) {
                                            bulletTable[effectCount][0] = x << 2;
                                            bulletTable[effectCount][1] = y << 2;
                                            bulletTable[effectCount][2] = 0;
                                            bulletTable[effectCount][3] = 3;
                                            effectCount++;
                                        }
                                    } else {
                                        cursorPos[0] = x;
                                        cursorPos[1] = y;
                                        switchScreen(9);
                                    }
                                }
                                continue;
                            }
                        } else {
                            dropY = distance(x, y, centerX, centerY);
                            if (dropY < 0x2c && hitFlags[group] == 0) {
                                hitFlags[group] = 1;
                                hitFlags[4]++;
                            }

                            blocks[index][13] = dropY < 0x2c ? 1 : 0;

                            // Speed caps come from speedTable by kind: kind 0 → 2000, 1 → 2500, 2
                            // → 1500, so kind must be 0..2. A block on a segment whose low three
                            // flag bits are clear, more than 21 from the centre and past its
                            // second segment, gains 1000 up to 5000 instead.
                            if ((flags & 0x7) == 0 && dropY > 0x15 && segments > 0x1)
                                newSpeed = min(5000, speed + 1000);
                            else
                                newSpeed = min(speedTable[kind + 1], speed + speedTable[0]);
                        }

                        // Find the previous block of the same group
                        currentChar = index - 1;
                        while (currentChar >= 0 && blocks[currentChar][4] != group) {
                            currentChar--;
                        }

                        if (currentChar >= 0) {
                            dropY = distance(x, y, blocks[currentChar][0], blocks[currentChar][1]);
                            if (newSpeed >= blocks[currentChar][6]) {
                                if (dropY < 0x1b) {
                                    blocks[index][6] = 0;
                                    blocks[index][7]++; // age++
                                    continue;
                                } else if (dropY < 0x28) {
                                    newSpeed = (newSpeed + blocks[currentChar][6]) >> 1;
                                } else if (dropY < (400 / cellSize) && newSpeed > 0x5dc) {
                                    newSpeed = (newSpeed * 0x3) / 0x4;
                                }
                                if (dropY < 0x64) {
                                    dropY = dropY - 16;
                                    if (dropY > 0x0 && (((newSpeed / cellSize) / 24) > dropY))
                                        newSpeed = (dropY) * cellSize / 24;
                                }
                            }
                        }
                        if (newSpeed > -20000)
                            newSpeed = max(0x0, newSpeed);

                        // centerSpawn 1 holds type 7 blocks still.
                        if ((centerSpawn == 1) && (type == 0x7))
                            newSpeed = 0x0;
                        if (newSpeed > 0x0) {
                            step += (((newSpeed / cellSize) / 24));
                            // grid holds the path as 4-int segments [startX, startY, length,
                            // flags], so pathIndex + 4 and + 5 are the next point. Leftover step
                            // carries into the next segment, and segments counts those entered.
                            // Every segment length must be positive, or this loop never ends.
                            while (step >= grid[pathIndex + 2]) {
                                step -= grid[pathIndex + 2];
                                pathIndex += 4;
                                segments++;
                            }
                            flags = grid[pathIndex + 3];
                            currentChar = grid[pathIndex + 4] - grid[pathIndex];
                            int startX = grid[pathIndex];
                            dropY = 0x0;
                            while (currentChar > 0xa0 || currentChar < -0xa0) {
                                currentChar >>= 1;
                                dropY++;
                            }
                            if (currentChar != 0x0)
                                currentChar = currentChar * step / grid[pathIndex + 2];
                            while (dropY > 0x0) {
                                currentChar = currentChar << 1;
                                dropY--;
                            }
                            x = startX + currentChar;

                            currentChar = grid[pathIndex + 0x5] - grid[pathIndex + 0x1];
                            int startY = grid[pathIndex + 0x1];
                            dropY = 0x0;
                            while (currentChar > 0xa0 || currentChar < -0xa0) {
                                currentChar = currentChar >> 1;
                                dropY += 1;
                            }
                            if (currentChar != 0x0)
                                currentChar = currentChar * step / grid[pathIndex + 2];
                            while (dropY > 0x0) {
                                currentChar = currentChar << 1;
                                dropY -= 1;
                            }
                            y = startY + currentChar;
                            // A block more than 8 outside any level edge is counted in
                            // frameCounter and given speed -1 for removal. Time mode reports it
                            // through countConditions; endless mode adds it to rangeBounds[0].
                            if (x <= (originX - 0x8) || x >= (originX + levelWidth) + 0x8 || y <= (originY - 0x8)
                                    || y >= originY + levelHeight + 0x8) {
                                frameCounter++;
                                newSpeed = -0x1;
                                if (mode == MODE_TIME)
                                    countConditions(index);
                                else
                                    rangeBounds[0]++;
                            }
                        }
                        if ((type == 0x6) && (segments > 0) && ((age % cellSize) < 2 || (((age + (cellSize >> 1)) % cellSize)
                                < 2))) {
                            if (effectCount < 32) {
                                bulletTable[effectCount][0] = x << 2;
                                bulletTable[effectCount][1] = y << 2;
                                bulletTable[effectCount][2] = flags + blocks[index][9] & 0x1f;
                                bulletTable[effectCount][3] = 0;
                                effectCount++;
                            }
                        }
                        blocks[index][0] = x;
                        blocks[index][1] = y;
                        blocks[index][2] = flags;
                        blocks[index][6] = newSpeed;
                        blocks[index][10] = segments;
                        blocks[index][7] = age;
                        blocks[index][11] = pathIndex;
                        blocks[index][12] = step;
                    } // for loop Blocks
                    if (mode == MODE_ENDLESS) {
                        if (rangeBounds[0] >= rangeBounds[1]) {
                            level++;
                            rangeBounds[0] -= rangeBounds[1];
                            rangeBounds[1] += 2;
                            // allowedMask widens one bit per level: level 1 → 0x03, 3 → 0x0f, 7 or
                            // more → 0xff. Spawning and movement then pause for cellSize ticks.
                            allowedMask = 0xff >> max(0x0, 0x7 - level);
                            levelUpTimer = cellSize;
                            drawState();
                        }
                    }

                    // Check for block collisions
                    dropY = 0;
                    if (state != 1) {
                        index = 0;
                        while (index < (blockCount - 1) && dropY == 0) {
                            if ((blocks[index][10] >= 0x1) && (blocks[index][6] >= 0x0)) {
                                int x = blocks[index][0];
                                int y = blocks[index][1];
                                for (currentChar = index + 1; currentChar < blockCount; currentChar++) {
                                    if ((blocks[currentChar][10] < 0x1) || (blocks[currentChar][6] < 0x0)
                                            || (blocks[index][4] == blocks[currentChar][4]))
                                        continue;
                                    int otherX = blocks[currentChar][0];
                                    int otherY = blocks[currentChar][1];
                                    if (distance(x, y, otherX, otherY) < 0xe) {
                                        cursorPos[0] = (x + otherX) >> 1;
                                        cursorPos[1] = (y + otherY) >> 1;
                                        if (cursorPos[0] >= originX
                                                && cursorPos[0] < (originX + levelWidth)
                                                && cursorPos[1] >= originY
                                                && cursorPos[1] < (originY + levelHeight)) {
                                            // The collision is harmless when either block
                                            // satisfies matchTarget, or when both share a type
                                            // while sameTypeCrashRow >= 0 (both are removed and the cell
                                            // is credited). It is also harmless when either block
                                            // is type 8 (removed, animTimer + 200). Otherwise the
                                            // round ends via screen 9.
                                            int type = 0;
                                            if (matchTarget(index) == 0x1)
                                                type = 0x1;
                                            if (matchTarget(currentChar) == 0x1)
                                                type = 0x1;
                                            if ((sameTypeCrashRow >= 0) && (blocks[index][3] == blocks[currentChar][3])) {
                                                blocks[index][6] = -1;
                                                blocks[currentChar][6] = -1;
                                                if (effectCount < 32) {
                                                    bulletTable[effectCount][0] = cursorPos[0] << 2;
                                                    bulletTable[effectCount][1] = cursorPos[1] << 2;
                                                    bulletTable[effectCount][2] = 0x0;
                                                    bulletTable[effectCount][3] = 0x3;
                                                    effectCount++;
                                                }
                                                cellTable[sameTypeCrashRow][0]++;
                                                type = 0x1;
                                            }
                                            if (blocks[index][3] == 0x8) {
                                                blocks[index][6] = -1;
                                                animTimer += 200;
                                                addMarker(x, y);
                                                type = 0x1;
                                            }
                                            if (blocks[currentChar][3] == 0x8) {
                                                blocks[currentChar][6] = -1;
                                                animTimer += 200;
                                                addMarker(otherX, otherY);
                                                type = 0x1;
                                            }

                                            if (type != 0x1) {
                                                dropY = 1;
                                                switchScreen(9);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            index++;
                        }
                    }

                    // Update effects
                    for (index = 0; index < effectCount; index++) {
                        if (bulletTable[index][3] != 0x2 && ++bulletTable[index][3] > 0x6) {
                            bulletTable[index][2] = -0x1;
                        } else if (bulletTable[index][3] <= 0x2) {
                            int x = bulletTable[index][0];
                            int y = bulletTable[index][1];
                            int type = bulletTable[index][2];
                            dropY = sineTable[type] * (0x50 / cellSize) / 0x4 * 3 / 2;
                            x += dropY;
                            int cx = x + dropY;
                            dropY = sineTable[(type + 0x18 & 0x1f)] * (0x50 / cellSize) / 0x4 * 3 / 2;
                            y += dropY;
                            int cy = y + dropY;

                            bulletTable[index][0] = cx;
                            bulletTable[index][1] = cy;
                            x >>= 2;
                            y >>= 2;
                            cx >>= 2;
                            cy >>= 2;

                            if (cx <= (originX - 0x2) || cx >= (originX + levelWidth) + 0x2
                                    || cy <= (originY - 0x2) || cy >= (originY + levelHeight) + 0x2) {
                                bulletTable[index][2] = -0x1;
                                continue;
                            }
                            if (bulletTable[index][2] < 0x0 || bulletTable[index][3] > 0x2)
                                continue;
                            for (currentChar = 0; currentChar < blockCount; currentChar++) {
                                if ((blocks[currentChar][6] < 0x0) ||
                                        ((blocks[currentChar][3] == 0x6) && (blocks[currentChar][6] > 5000)))
                                    continue;
                                if ((distance(blocks[currentChar][0], blocks[currentChar][1], cx, cy) < 11) ||
                                        (distance(blocks[currentChar][0], blocks[currentChar][1], x, y) < 11)) {
                                    frameCounter++;
                                    blocks[currentChar][6] = -1;
                                    if (blocks[currentChar][3] == 0x8) {
                                        animTimer = min(1000, animTimer + 200);
                                        addMarker(blocks[currentChar][0], blocks[currentChar][1]);
                                        break;
                                    } else {
                                        animTimer = min(1000, animTimer + 40);
                                        countConditions(currentChar);
                                        matchTarget(currentChar);
                                    }
                                    bulletTable[index][0] = blocks[currentChar][0] << 2;
                                    bulletTable[index][1] = blocks[currentChar][1] << 2;
                                    bulletTable[index][3] = 0x3;
                                    break;
                                }
                            }
                        }
                    }
                    for (index = 0; index < markerCount; index++) {
                        if (++effects[index][0] <= 0x6) {
                            int type = effects[index][3];

                        } else {
                            effects[index][0] = -0x1;
                        }
                    }

                    // Remove finished effects
                    dropY = 0;
                    for (index = 0; index < markerCount; index++) {
                        if (effects[index][0] < 0)
                            continue;
                        if (dropY < index) {
                            currentChar = 0;
                            while (currentChar < 4) {
                                effects[dropY][currentChar] = effects[index][currentChar];
                                currentChar++;
                            }
                        }
                        dropY++;
                    }
                    markerCount = dropY;

                    // Remove destroyed blocks
                    dropY = 0;
                    for (index = 0; index < blockCount; index++) {
                        if (blocks[index][6] < 0)
                            continue;
                        if (dropY < index) {
                            currentChar = 0;
                            while (currentChar < 14) {
                                blocks[dropY][currentChar] = blocks[index][currentChar];
                                currentChar++;
                            }
                        }
                        dropY++;
                    }
                    blockCount = dropY;

                    dropY = 0;
                    for (index = 0; index < effectCount; index++) {
                        if (bulletTable[index][2] < 0)
                            continue;
                        if (dropY < index) {
                            currentChar = 0;
                            while (currentChar < 4) {
                                bulletTable[dropY][currentChar] = bulletTable[index][currentChar];
                                currentChar++;
                            }
                        }
                        dropY++;
                    }
                    effectCount = dropY;

                    if (mode == MODE_TIME) {
                        index = activeCell[0];
                        if (index >= 0) {
                            cellTable[index][0]++;

                            if (cellTable[index][0] >= cellTable[index][1]) {
                                cellTable[index][0] = cellTable[index][1];
                                cursorPos[0] = centerX;
                                cursorPos[1] = centerY;
                                switchScreen(9);
                                break;
                            }
                        }

                        // Stops at the first other cell below its limit, so index reaches
                        // rowCount only when all of them are full.
                        for (index = 0; index < rowCount; index++) {
                            if (index == activeCell[0])
                                continue;
                            if ((cellTable[index][0]) < (cellTable[index][1]))
                                break;
                        }
                        if (index == rowCount)
                            switchScreen(8);
                        break;
                    }
                    bonusCarTimer--;
                    if (bonusCarTimer < 0) {
                        // Event 8 recurs every 15..30 times cellSize ticks. typePool holds 30
                        // entries.
                        bonusCarTimer = randomRange(15, 30) * cellSize;
                        typePool[typeCount++] = 8;
                    }
                    dropY = max(0, hitFlags[4] - 1);
                    if (dropY > 0) {
                        animTimer = min(0x3e8, (animTimer + ((dropY * 200) / cellSize)));
                    }
                    // Once per cellSize ticks animTimer drains by 20 + level² while level is under
                    // 24 (45 at level 5), and by 600 + level after that. Reaching 0 ends the run
                    // via screen 9.
                    if ((frameTick % cellSize) == 0) {
                        if (level < 24)
                            animTimer = max(0x0, (animTimer - (0x14 + level * level)));
                        else
                            animTimer = max(0x0, (animTimer - 600 - level));
                        if (animTimer <= 0) {
                            switchScreen(9);
                        }
                    }
                }
                break;

            case 3:
                if (++frameTick > 1000)
                    frameTick = 100;
                if (frameTick == 1 && introShown == false)
                    playSoundIfChanged(8);
                animOffset[0] += animOffset[1];
                animOffset[1]++;
                if (animOffset[0] >= 0) {
                    if (animOffset[1] > 4) {
                        animOffset[0] = -animOffset[0];
                        animOffset[1] = -animOffset[1] / 3;

                    } else {
                        animOffset[0] = 0;
                        animOffset[1] = 0;
                    }

                }
                break;

            case 4:
            case 6:
            case 8:
            case 10:
            case 11:
            case 15:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 25:
            case 30:
                if (++frameTick > 1000)
                    frameTick = 100;
                break;

            case 9:
                if (frameTick > (cellSize * 7) / (2)) {
                    if (mode == MODE_TIME) {
                        switchScreen(11);
                        break;
                    }
                    if (animTimer > 0) {
                        for (index = 0; index < 4; index++) {
                            spawnRanges[index] = 2 * cellSize;
                            spawnCountdowns[index] = randomRange(0, 2 * cellSize);
                        }
                        blockCount = 0;
                        effectCount = 0;
                        switchScreen(7);
                    } else
                        switchScreen(10);
                } else {
                    if (++frameTick > 100)
                        frameTick = 40;

                    if (mode == MODE_ENDLESS && animTimer <= 0) {
                        for (index = 0; index < 12; index++) {
                            bullets[index][0] += bullets[index][2];
                            bullets[index][1] += bullets[index][3];
                            if (bullets[index][1] > centerY << 2) {
                                bullets[index][1] = (centerY << 2 << 1) - bullets[index][1];
                                bullets[index][3] = -bullets[index][3] / 2;
                            }
                            bullets[index][3] = bullets[index][3] + 0x4;
                        }
                    } else {
                        for (index = 0; index < 8; index++) {
                            bullets[index][0] = bullets[index][0]
                                    + (bullets[index][3] * sineTable[bullets[index][2]] >> 0x5);
                            bullets[index][1] = bullets[index][1]
                                    + (bullets[index][3] * sineTable[bullets[index][2] + 0x18 & 0x1f] >> 0x5);
                            bullets[index][2] = bullets[index][2] + 0x2;
                            bullets[index][2] &= 0x1f;
                            bullets[index][3] = bullets[index][3] * 3;
                            bullets[index][3] = bullets[index][3] >> 2;
                        }

                    }
                }
                break;

            case 12:
                if (++frameTick > 1000)
                    frameTick = 100;
                break;

            case 13: {
                if (++frameTick > 2100)
                    frameTick = 0;
                // The last entry (particleCount - 1) is never shifted, and only its frame cycles 0..15.
                // The head coming within 17 of it calls spawnSprite.
                index = particleCount - 1;
                particles[index][2] = (particles[index][2] + 1) & 0xf;

                if (level > 0) {
                    level--;
                    break; // wait before sliding
                }

                // Shift the chain along the buffer selected by the head block
                int kind;
                if ((kind = blocks[0][10]) == 0) {
                    for (index = particleCount - 2; index > 0; index--) {
                        enemyPool[index][0] =
                                particles[index][0] = enemyPool[index - 1][0];
                        enemyPool[index][1] =
                                particles[index][1] = enemyPool[index - 1][1];
                        enemyPool[index][2] =
                                particles[index][2] = enemyPool[index - 1][2];
                    }
                } else if (kind == 1) {
                    for (index = particleCount - 2; index > 0; index--) {
                        itemPool[index][0] =
                                particles[index][0] = itemPool[index - 1][0];
                        itemPool[index][1] =
                                particles[index][1] = itemPool[index - 1][1];
                        itemPool[index][2] =
                                particles[index][2] = itemPool[index - 1][2];
                    }
                } else if (kind == 2) {
                    for (index = particleCount - 2; index > 0; index--) {
                        effectPool[index][0] =
                                particles[index][0] = effectPool[index - 1][0];
                        effectPool[index][1] =
                                particles[index][1] = effectPool[index - 1][1];
                        effectPool[index][2] =
                                particles[index][2] = effectPool[index - 1][2];
                    }
                } else {
                    for (index = particleCount - 2; index > 0; index--) {
                        particlePool[index][0] =
                                particles[index][0] = particlePool[index - 1][0];
                        particlePool[index][1] =
                                particles[index][1] = particlePool[index - 1][1];
                        particlePool[index][2] =
                                particles[index][2] = particlePool[index - 1][2];
                    }
                }

                // new head position
                int x = particles[0][0];
                int y = particles[0][1];
                // 16 headings: the current heading plus the turn in blocks[0][2], masked to 0..15
                // and doubled to index the 32-step table. The turn is used once, so one key
                // press turns the head by one heading.
                int type = ((particles[0][2] + blocks[0][2]) & 0xf) << 1;
                blocks[0][2] = 0;
                x += ((sineTable[type] * 27) / (0xf + 1 + 0x4));
                y += ((sineTable[type + 0x18 & 0x1f] * 27) / (0xf + 1 + 0x4));
                int dir = type >> 1; // new direction

                if (kind == 0) {
                    enemyPool[0][0] = x;
                    enemyPool[0][1] = y;
                    enemyPool[0][2] = dir;
                } else if (kind == 1) {
                    itemPool[0][0] = x;
                    itemPool[0][1] = y;
                    itemPool[0][2] = dir;
                } else if (kind == 2) {
                    effectPool[0][0] = x;
                    effectPool[0][1] = y;
                    effectPool[0][2] = dir;
                } else {
                    particlePool[0][0] = x;
                    particlePool[0][1] = y;
                    particlePool[0][2] = dir;
                }

                kind++;
                if (kind > 3)
                    kind = 0; // wrap buffers
                blocks[0][10] = kind;

                particles[0][0] = x;
                particles[0][1] = y;
                particles[0][2] = dir;

                x >>= 2;
                y >>= 2;
                if ((x < 8 || x > 168 || y < 8 || y > 200)) { // out of bounds
                    cursorPos[0] = x;
                    cursorPos[1] = y;
                    switchScreen(14);
                } else { // collision of the head with the chain

                    for (index = 4; index < particleCount - 1; index++) {
                        if (distance(x, y, particles[index][0] >> 2, particles[index][1] >> 2) < 0xf) {
                            cursorPos[0] = (x + (particles[index][0] >> 2)) >> 1;
                            cursorPos[1] = (y + (particles[index][1] >> 2)) >> 1;
                            switchScreen(14);
                            break;
                        }
                    }
                }

                index = particleCount - 1;
                if (distance(x, y, particles[index][0] >> 2, particles[index][1] >> 2) < 0x11) {
                    spawnSprite();
                }
                break;
            }

            case 14:
                if (frameTick > 3 * cellSize) {
                    switchScreen(15);
                } else {
                    frameTick++;
                    if (frameTick > 100)
                        frameTick = 40;
                    for (index = 0; index < 8; index++) {
                        bullets[index][0] = bullets[index][0]
                                + (bullets[index][3] * sineTable[bullets[index][2]] >> 0x5);
                        bullets[index][1] = bullets[index][1]
                                + (bullets[index][3] * sineTable[bullets[index][2] + 0x18 & 0x1f] >> 0x5);
                        bullets[index][2] = bullets[index][2] + 0x2;
                        bullets[index][2] &= 0x1f;
                        bullets[index][3] = bullets[index][3] * 3;
                        bullets[index][3] = bullets[index][3] >> 2;
                    }
                }
                break;

            case 16:
                // Level script interpreter
                switch (stateVars[6]) {
                    case 2:
                        if (frameTick < 4)
                            stateVars[3] = 6 - frameTick;
                        else
                            stateVars[5] = 0;
                        drawState();
                        break;
                    case 3:
                        if (frameTick < 4)
                            stateVars[3] = 3 + frameTick;

                        else
                            stateVars[5] = 0;
                        drawState();
                        break;
                    case 4:
                        if (frameTick < 4) {
                            actors[stateVars[4]][2] = 6 - frameTick;
                            if (actors[stateVars[4]][0] < centerX)
                                actors[stateVars[4]][0] += 4 - frameTick;
                            else
                                actors[stateVars[4]][0] -= 4 - frameTick;
                        } else
                            stateVars[5] = 0;
                        break;
                    case 5:
                        if (frameTick < 4) {
                            actors[stateVars[4]][2] = 3 + frameTick;
                            if (actors[stateVars[4]][0] < centerX)
                                actors[stateVars[4]][0] -= frameTick;
                            else
                                actors[stateVars[4]][0] += frameTick;

                        } else {
                            actors[stateVars[4]][1] = -1;
                            stateVars[5] = 0;
                        }
                        break;
                    case 6:
                        if (progress[0] < actorCount) {
                            if (progress[0] >= stateVars[7]) {
                                if (progress[2] <= -12) {
                                    progress[2] = 0;
                                    for (index = 0; index < actorCount - 1; index++) {
                                        copyString(chunkBuffers[index], chunkBuffers[index + 1]);

                                    }
                                    actorCount--;
                                    progress[0]--;

                                } else
                                    progress[2] -= 4;
                                break;
                            }
                            for (currentChar = 1; currentChar == 1;) {
                                index = byteValueAt(chunkBuffers[progress[0]], progress[1]);
                                if (index != 32)
                                    currentChar = 0;
                                if ((index < 0) || (index > 127))
                                    progress[1] += (1 + 2);
                                else
                                    progress[1]++;
                                if (cStringLength(chunkBuffers[progress[0]]) > progress[1])
                                    continue;
                                progress[0]++;
                                progress[1] = 0;
                                break;
                            }
                        }
                        break;

                    case 8:
                        if (frameTick < 4)
                            actors[stateVars[4]][0] += (4 - frameTick) * progress[0];
                        else
                            stateVars[5] = 0;
                        break;

                }
                frameTick++;
                if (frameTick > 1000)
                    frameTick = 100;
                if (stateVars[5] != 1) {
                    if (stateVars[8] == 0) {
                        stateVars[6] = byteValueAt(storyScripts[stateVars[0]], stateVars[1]++);
                        actorCount = 0;
                        progress[0] = 0;
                        progress[1] = 0;
                    }
                    switch (stateVars[6]) {
                        case 0:
                            // Once level reaches this script's levelLengths entry, progress resets
                            // and screen 3 opens. Otherwise a time-mode level starts.
                            if (level >= levelLengths[stateVars[0]]) {
                                level = configValues[23] = 0;
                                saveConfig();
                                switchScreen(3);
                                break;
                            }
                            mode = MODE_TIME;
                            initLevel();
                            switchScreen(6);
                            break;
                        case 1:
                            stateVars[2] = byteValueAt(storyScripts[stateVars[0]], stateVars[1]++);
                            for (index = 0; index < 4; index++)
                                actors[index][1] = -1;
                            if (stateVars[2] == 6)
                                stateVars[5] = 1;
                            break;
                        case 2:
                            stateVars[3] = 6;
                            stateVars[5] = 1;
                            break;
                        case 3:
                            stateVars[3] = 3;
                            stateVars[5] = 1;
                            break;
                        case 4:
                            stateVars[4] = byteValueAt(storyScripts[stateVars[0]], stateVars[1]++);
                            index = byteValueAt(storyScripts[stateVars[0]], stateVars[1]++);
                            if (index < 2)
                                index = (index - 1) * 56 - 48;
                            else
                                index = (index - 2) * 56 + 48;
                            actors[stateVars[4]][0] = centerX + index;
                            actors[stateVars[4]][1] = centerY + 120 - 22;
                            actors[stateVars[4]][2] = 6;
                            actors[stateVars[4]][3] = byteValueAt(storyScripts[stateVars[0]], stateVars[1]++);
                            if (actors[stateVars[4]][3] > 4)
                                actors[stateVars[4]][3] = 2;
                            stateVars[5] = 1;
                            break;
                        case 5:
                            stateVars[4] = byteValueAt(storyScripts[stateVars[0]], stateVars[1]++);
                            stateVars[5] = 1;
                            break;
                        case 6:
                            if (stateVars[8] == 0) {
                                stateVars[4] = byteValueAt(storyScripts[stateVars[0]], stateVars[1]++);
                            }
                            dropY = 1;
                            // Fills up to stateVars[7] lines from actorCount, which must stay
                            // within the 8 buffers. Each line holds at most 30 bytes. A leading
                            // space is dropped, and a byte outside 0..127 brings two more bytes
                            // with it.
                            for (index = actorCount; index < (actorCount + stateVars[7]) && dropY != 0; index++) {
                                chunkBuffers[index] = resetBuffer(chunkBuffers[index], 34);
                                for (currentChar = 0; currentChar < 30; currentChar++) {
                                    dropY = byteValueAt(storyScripts[stateVars[0]], stateVars[1]++);
                                    if (dropY == 0)
                                        break;

                                    if (currentChar == 0 && dropY == 32)
                                        currentChar--;
                                    else {
                                        setByte(chunkBuffers[index], currentChar, dropY);
                                        if ((dropY < 0) || (dropY > 127)) {
                                            setByte(chunkBuffers[index], ++currentChar,
                                                    byteValueAt(storyScripts[stateVars[0]], stateVars[1]++));
                                            setByte(chunkBuffers[index], ++currentChar,
                                                    byteValueAt(storyScripts[stateVars[0]], stateVars[1]++));

                                        }
                                    }
                                }

                                if (currentChar != 0) {
                                    setByte(chunkBuffers[index], currentChar, 0);
                                    continue;
                                }
                                break;
                            }

                            // A nonzero dropY means the page filled before the text ended, so the
                            // next fetch continues this text. actorCount becomes the number of
                            // filled lines.
                            stateVars[8] = ((dropY != 0) ? 1 : 0);
                            actorCount = index;
                            stateVars[5] = 1;

                            break;

                        case 7:
                            stateVars[4] = byteValueAt(storyScripts[stateVars[0]], stateVars[1]++);
                            actors[stateVars[4]][3] = byteValueAt(storyScripts[stateVars[0]], stateVars[1]++);
                            if (actors[stateVars[4]][3] > 4)
                                actors[stateVars[4]][3] = 0x2;
                            break;

                        case 8:
                            stateVars[4] = byteValueAt(storyScripts[stateVars[0]], stateVars[1]++);
                            index = byteValueAt(storyScripts[stateVars[0]], stateVars[1]++);
                            if (index < 2)
                                index = ((index - 1) * 56) - 28;
                            else
                                index = ((index - 0x2) * (56)) - (-28);
                            index += centerX;
                            if (actors[stateVars[4]][0] < index) {
                                progress[0] = 1;
                                index -= 10;
                            } else {
                                progress[0] = -1;
                                index += 10;
                            }
                            actors[stateVars[4]][0] = index;
                            stateVars[5] = 1;
                            break;

                        case 10:
                            stateVars[5] = 1;
                            break;
                    }
                    frameTick = 0;
                    drawState();
                }
                break;
            default:
                break;
        }

        // Update the screen
        repaintScreen();
        flushScreen();
    }

    // Reacts to the last key (or timer tick) for the current screen.
    private void handleKeyInput() {
        switch (state) {
            case 3:
                if (frameTick > 2) {
                    switchScreen(4);
                    return;
                }
                break;
            case 4:
                switch (currentSlot) {
                    case KEY_NUM1:
                    case KEY_NUM2:
                    case KEY_NUM3:
                    case KEY_NUM4:
                    case KEY_NUM5:
                    case KEY_NUM6:
                        menuCursor = currentSlot - KEY_NUM1;
                        repaintScreen();
                        // falls through to select the item
                    case -6: // Left Soft Key
                    case -5:
                        switch (menuCursor) {
                            case 0:
                                switchScreen(17);
                                return;
                            case 1:
                                switchScreen(19);
                                return;
                            case 2:
                                switchScreen(18);
                                return;
                            case 3:
                                menuCursor = 0;
                                switchScreen(20);
                                return;
                            case 4:
                                switchScreen(30);
                                return;
                            case 5:
                                exitGame();
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2: // Down
                        if (++menuCursor >= 6) {
                            menuCursor = 0;
                            return;
                        }
                        break;
                    case -1: // Up
                        if (--menuCursor < 0) {
                            menuCursor = 5;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                if (frameTick > 2) {
                    switchScreen(7);
                    return;
                }
                break;
            case 7:
                currentChar = -1;
                switch (currentSlot) {
                    case -6: // Left Soft Key
                    case KEY_STAR:
                        switchScreen(22);
                        break;
                    case -4: // Right
                    case KEY_NUM6:
                        currentChar = 1;
                        break;
                    case -3: // Left
                    case KEY_NUM4:
                        currentChar = 3;
                        break;
                    case -2: // Down
                    case KEY_NUM8:
                        currentChar = 2;
                        break;
                    case -1: // Up
                    case KEY_NUM2:
                        currentChar = 0;
                        break;
                    case KEY_NUM1:
                        index = 0;
                        while (index < blockCount) {
                            if (blocks[index][3] == 6) {
                                if (blocks[index][9] > 0) {
                                    blocks[index][9] -= 2;
                                } else {
                                    blocks[index][9] = 30;
                                }
                            }
                            index++;
                        }
                        break;
                    case KEY_NUM3:
                        index = 0;
                        while (index < blockCount) {
                            if (blocks[index][3] == 6) {
                                if (blocks[index][9] < 30) {
                                    blocks[index][9] += 2;
                                } else {
                                    blocks[index][9] = 2;
                                }
                            }
                            index++;
                        }
                        break;
                    default:
                        break;
                }

                if (currentChar >= 0) {
                    animOffset[0] = currentChar + 1;
                    animOffset[1] = max(2, cellSize >> 2);

                    if (reverseKeys == 1) {
                        currentChar = currentChar + 2 & 3;
                    }

                    dropY = -1;
                    index = 0;
                    while (index < blockCount) {
                        if (blocks[index][4] == currentChar && blocks[index][10] == 0) {
                            dropY = index;
                            break;
                        }
                        index++;
                    }

                    if (dropY >= 0) {
                        if (blockerTypes[0] >= 0 && blockerTypes[1] == blocks[dropY][3]) {
                            cursorPos[0] = blocks[dropY][0];
                            cursorPos[1] = blocks[dropY][1];
                            switchScreen(9);
                            return;
                        }

                        blocks[dropY][10] = 1;

                        if (mode == MODE_ENDLESS) {
                            spawnRanges[currentChar] += cellSize;
                            return;
                        }

                        index = blocks[dropY][3];
                        dropX = blocks[dropY][4];
                        dropY = blocks[dropY][5];

                        if (currentRow[0] >= 0 && cellTable[currentRow[0]][0] < cellTable[currentRow[0]][1]) {
                            currentChar = 0;

                            switch (currentRow[1]) {
                                case 0:
                                    if (index == currentRow[2]) {
                                        currentChar = 1;
                                    }
                                    break;
                                case 1:
                                    if (dropX == currentRow[2]) {
                                        currentChar = 1;
                                    }
                                    break;
                                case 2:
                                    if ((dropX + 1 + dropY & 3) == currentRow[2]) {
                                        currentChar = 1;
                                    }
                                    break;
                                case 3:
                                    if (dropY == currentRow[2]) {
                                        currentChar = 1;
                                    }
                                    break;
                                default:
                                    break;
                            }

                            if (currentChar == 1) {
                                cellTable[currentRow[0]][0]++;
                                popPendingPiece();

                                // The pending entries count toward the target. With a target of 5 and
                                // one pending, no new piece is loaded once the counter reaches 4.
                                if (cellTable[currentRow[0]][0] + pendingCount < cellTable[currentRow[0]][1]) {
                                    loadPendingPiece();
                                    return;
                                }
                            }
                        }
                    }
                }
                break;
            case 8:
                if (frameTick > 2) {
                    if (queuedScreen >= 0) {
                        switchScreen(queuedScreen);
                        queuedScreen = -1;
                        return;
                    }
                    if (level >= levelLengths[stateVars[0]]) {
                        stateVars[0]++;
                        resetGameState();
                        switchScreen(16);
                        return;
                    }
                    initLevel();
                    switchScreen(6);
                    return;
                }
                break;
            case 10:
                if (frameTick > 2) {
                    // Insert the result into the score table (value/level pairs)
                    index = 0;
                    while (index < 10) {
                        if (frameCounter > configValues[6 + index]) {
                            currentChar = 8;
                            while (currentChar > index) {
                                configValues[6 + currentChar] = configValues[6 + currentChar - 2];
                                configValues[7 + currentChar] = configValues[7 + currentChar - 2];
                                currentChar -= 2;
                            }
                            configValues[6 + index] = frameCounter;
                            configValues[7 + index] = level + 1;
                            configValues[21] = index / 2;
                            saveConfig();
                            state = 12;
                            menuCursor = 0;
                            switchScreen(20);
                            return;
                        }
                        index += 2;
                    }
                    switchScreen(12);
                    return;
                }
                break;
            case 11:
                if (frameTick > 2) {
                    switchScreen(12);
                    return;
                }
                break;
            case 12:
                switch (currentSlot) {
                    case -5: // Enter
                        break;
                    case -4: // Right
                    case -3: // Left
                        frameCounter = (frameCounter == 0) ? 1 : 0;
                        return;
                    case KEY_NUM1:
                    case KEY_NUM2:
                        frameCounter = currentSlot - KEY_NUM1;
                        break;
                    default:
                        return;
                }
                if (frameCounter == 0) {
                    switchScreen(5);
                    return;
                }
                switchScreen(3);
                break;
            case 13:
                switch (currentSlot) {
                    case -6:
                        switchScreen(22);
                        break;
                    case -5:
                        level = -100;
                        return;
                    case -4: // Right
                    case KEY_NUM6:
                        // Column 2 of block 0 can only be set while level is zero or below, for
                        // example after Enter has set it to -100.
                        if (level <= 0) {
                            blocks[0][2] = 1;
                            return;
                        }
                        break;
                    case -3: // Left
                    case KEY_NUM4:
                        if (level <= 0) {
                            blocks[0][2] = 15;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 15:
                if (frameTick > 2) {
                    // Insert the result into the five-entry table
                    index = 0;
                    while (index < 5) {
                        // The stored value is particleCount - 2, so a particleCount of 12 enters as 10. Entries
                        // shift one slot at a time, and the value in slot 20 is dropped.
                        if (particleCount - 2 > configValues[16 + index]) {
                            currentChar = 4;
                            while (currentChar > index) {
                                configValues[16 + currentChar] = configValues[16 + currentChar - 1];
                                currentChar--;
                            }
                            configValues[16 + index] = particleCount - 2;
                            configValues[22] = index;
                            saveConfig();
                            state = 12;
                            menuCursor = 1;
                            switchScreen(20);
                            return;
                        }
                        index++;
                    }
                    switchScreen(12);
                    return;
                }
                break;
            case 16:
                switch (currentSlot) {
                    case -7:
                        if (level < 41 && stateVars[6] != 10 && stateVars[6] != 3 && stateVars[3] == 3) {
                            stateVars[6] = 0;
                            progress[2] = 0;
                            stateVars[3] = 6;
                            if (stateVars[8] == 1) {
                                stateVars[8] = 0;
                                // skip to the end of the zero-terminated entry
                                while (byteValueAt(storyScripts[stateVars[0]], stateVars[1]++) != 0) {
                                }
                            }
                            // step over the level commands until a stop command
                            index = 1;
                            while (index == 1) {
                                switch (byteValueAt(storyScripts[stateVars[0]], stateVars[1])) {
                                    case 0:
                                        index = 0;
                                        mode = MODE_TIME;
                                        switchScreen(6);
                                        break;
                                    case 1:
                                    case 5:
                                        stateVars[1] += 2;
                                        break;
                                    case 2:
                                    case 9:
                                        stateVars[1]++;
                                        break;
                                    case 3:
                                        index = 0;
                                        break;
                                    case 4:
                                        stateVars[1] += 4;
                                        break;
                                    case 6:
                                        stateVars[1] += 2;
                                        while (byteValueAt(storyScripts[stateVars[0]], stateVars[1]++) != 0) {
                                        }
                                        break;
                                    case 7:
                                    case 8:
                                        stateVars[1] += 3;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            stateVars[5] = 0;
                        }
                        break;
                    case -6:
                        if (level < 41) {
                            if (level >= levelLengths[stateVars[0]]) {
                                level = 0;
                                configValues[23] = 0;
                                saveConfig();
                                switchScreen(3);
                                return;
                            }
                            mode = MODE_TIME;
                            initLevel();
                            switchScreen(6);
                            return;
                        }
                        break;
                    case -5:
                        if (stateVars[6] == 6) {
                            // Raises progress[0] to actorCount. Any excess over stateVars[7] is
                            // removed by copying between buffer i and buffer i + excess. For
                            // example, actorCount 8 with stateVars[7] 6 pairs 0 with 2 through 5
                            // with 7, then both counts drop to 6. The highest buffer reached is
                            // actorCount - 1, so actorCount must not exceed the 8 buffers.
                            if (progress[0] < actorCount) {
                                progress[0] = actorCount;
                                progress[1] = 0;
                                progress[2] = 0;
                                dropY = progress[0] - stateVars[7];
                                if (dropY > 0) {
                                    index = 0;
                                    while (index < stateVars[7]) {
                                        copyString(chunkBuffers[index], chunkBuffers[index + dropY]);
                                        index++;
                                    }
                                    progress[0] = actorCount = stateVars[7];
                                    return;
                                }
                                break;
                            }
                            stateVars[5] = 0;
                            return;
                        }
                        if (stateVars[6] == 1 && stateVars[2] == 6) {
                            stateVars[5] = 0;
                            return;
                        }
                        if (stateVars[6] == 10 && frameTick > 100) {
                            stateVars[5] = 0;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 17:
                switch (currentSlot) {
                    case -7: // Back
                        switchScreen(4);
                        break;
                    case KEY_NUM1:
                    case KEY_NUM2:
                    case KEY_NUM3:
                        mode = currentSlot - KEY_NUM1;
                        // falls through to select the mode
                    case -6: // Left Soft Key
                    case -5:
                        switch (mode) {
                            case 0:
                                level = configValues[23];
                                switchScreen(configValues[24] > 0 ? 25 : 5);
                                return;
                            case 1:
                                switchScreen(configValues[4] == 0 ? 23 : 5);
                                return;
                            case 2:
                                switchScreen(configValues[5] == 0 ? 24 : 5);
                                break;
                            default:
                                break;
                        }
                        return;
                    case -2: // Down
                        if (++mode >= 3) {
                            mode = MODE_TIME;
                            return;
                        }
                        break;
                    case -1: // Up
                        if (--mode < 0) {
                            mode = 2;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 18:
                switch (currentSlot) {
                    case -7: // Back
                        saveConfig();
                        if (stateHistory[0] == 4) {
                            menuCursor = 2;
                        } else if (stateHistory[0] == 22) {
                            menuCursor = 2;
                        }
                        goBack();
                        break;
                    case -6: // Left Soft Key
                    case -5:
                        switch (menuCursor) {
                            case 0:
                                if (configValues[1] == 0) {
                                    configValues[1]++;
                                } else {
                                    configValues[1] = 0;
                                }
                                if (configValues[1] != 0) {
                                    playSoundIfChanged(2);
                                    return;
                                }
                                stopSoundIfPlaying();
                                return;
                            case 1:
                                if (configValues[3] < 1) {
                                    configValues[3]++;
                                } else {
                                    configValues[3] = -1;
                                }
                                cellSize = configValues[0] - (configValues[3] << 1);
                                return;
                            case 2:
                                switchScreen(21);
                                break;
                            default:
                                break;
                        }
                        return;
                    case -2: // Down
                        do {
                            if (++menuCursor >= 3) {
                                menuCursor = 0;
                            }
                            if (stateHistory[0] != 22) {
                                return;
                            }
                        } while (menuCursor == 1 || menuCursor == 2);
                        return;
                    case -1: // Up
                        do {
                            if (--menuCursor < 0) {
                                menuCursor = 2;
                            }
                            if (stateHistory[0] != 22) {
                                return;
                            }
                        } while (menuCursor == 1 || menuCursor == 2);
                        return;
                    default:
                        break;
                }
                return;
            case 19:
                switch (currentSlot) {
                    case -7: // Back
                    case -5: // Enter
                        if (stateHistory[0] == 4) {
                            menuCursor = 1;
                        } else if (stateHistory[0] == 22) {
                            menuCursor = 1;
                        }
                        goBack();
                        break;
                    case -4: // Right
                        // menuCursor selects a page out of pageTable[3] pages, and pageTable[2]
                        // is the line within that page. Changing page resets the line to 0.
                        if (menuCursor < pageTable[3] - 1) {
                            menuCursor++;
                            pageTable[2] = 0;
                            return;
                        }
                        break;
                    case -3: // Left
                        if (menuCursor > 0) {
                            menuCursor--;
                            pageTable[2] = 0;
                            return;
                        }
                        break;
                    case -2: // Down
                        // pageTable[pageTable[4] + menuCursor] holds a further index. The value
                        // at that index is the line count of the page, and the line stays below
                        // it.
                        if (menuCursor < pageTable[3]
                                && pageTable[2] < pageTable[pageTable[pageTable[4] + menuCursor]] - 1) {
                            pageTable[2]++;
                            return;
                        }
                        break;
                    case -1: // Up
                        if (menuCursor < pageTable[3] && pageTable[2] > 0) {
                            pageTable[2]--;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 20:
                switch (currentSlot) {
                    case -7: // Back
                    case -5: // Enter
                        if (stateHistory[0] == 4) {
                            menuCursor = 3;
                        }
                        goBack();
                        break;
                    case -4: // Right
                        if (configValues[5] == 1) {
                            menuCursor = 1;
                            return;
                        }
                        break;
                    case -3: // Left
                        menuCursor = 0;
                        return;
                    default:
                        break;
                }
                return;
            case 21:
                switch (currentSlot) {
                    case KEY_NUM1:
                    case KEY_NUM2:
                        frameCounter = currentSlot - KEY_NUM1;
                        // falls through to confirm
                    case -5: // Enter
                        if (frameCounter == 0) {
                            // reset all stored settings and records
                            index = 0;
                            while (index < 30) {
                                configValues[index] = 0;
                                index++;
                            }
                            configValues[1] = 1;
                            configValues[2] = 1;
                            configValues[21] = -1;
                            configValues[22] = -1;
                            configValues[29] = 24522;
                            packBytesToShorts(configValues, 50, defaultCodes, cStringLength(defaultCodes));
                            menuCursor = 0;
                            stopSoundIfPlaying();
                            switchScreen(1);
                            return;
                        }
                        goBack();
                        break;
                    case -4: // Right
                    case -3: // Left
                        frameCounter = (frameCounter == 0) ? 1 : 0;
                        return;
                    default:
                        break;
                }
                return;
            case 22:
                switch (currentSlot) {
                    case -7: // Back
                        menuCursor = 0;
                        saveConfig();
                        goBack();
                        break;
                    case KEY_NUM1:
                    case KEY_NUM2:
                    case KEY_NUM3:
                    case KEY_NUM4:
                    case KEY_NUM5:
                        menuCursor = currentSlot - KEY_NUM1;
                        // falls through to select the item
                    case -6: // Left Soft Key
                    case -5:
                        switch (menuCursor) {
                            case 0:
                                menuCursor = 0;
                                saveConfig();
                                goBack();
                                return;
                            case 1:
                                switchScreen(19);
                                return;
                            case 2:
                                configValues[1] = (configValues[1] > 0) ? 0 : 1;
                                if (configValues[1] != 0) {
                                    playSoundIfChanged(2);
                                    return;
                                }
                                stopSoundIfPlaying();
                                return;
                            case 3:
                                menuCursor = 0;
                                switchScreen(4);
                                return;
                            case 4:
                                exitGame();
                                break;
                            default:
                                break;
                        }
                        return;
                    case -2: // Down
                        if (++menuCursor >= 5) {
                            menuCursor = 0;
                            return;
                        }
                        break;
                    case -1: // Up
                        if (--menuCursor < 0) {
                            menuCursor = 4;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 23:
                goBack();
                return;
            case 24:
                goBack();
                return;
            case 25:
                switch (currentSlot) {
                    case -7: // Back
                        goBack();
                        break;
                    case -6: // Left Soft Key
                    case -5:
                        switchScreen(5);
                        return;
                    case -4: // Right
                        if (level < configValues[24]) {
                            level++;
                            return;
                        }
                        level = 0;
                        return;
                    case -3: // Left
                        if (level > 0) {
                            level--;
                            return;
                        }
                        level = configValues[24];
                        return;
                    default:
                        break;
                }
                return;
            case 30:
                switch (currentSlot) {
                    case -7: // Back
                    case -5: // Enter
                        if (stateHistory[0] == 4) {
                            menuCursor = 4;
                        }
                        goBack();
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

	/**
	 * Spawn a new vehicle from the supplied entry point.
	 *
	 * @param entryPoint side 0-3; negative = random
	 * @param cellIndex lane slot 0-2; negative = random
	 */
	private void spawnVehicle(int entryPoint, int cellIndex) {
		if(blockCount >= 17) {
			return;
		}
		
		// Refill the entry-point shuffle pool if needed
		if(laneOrderCount <= 0) {
			for(int i = 0; i < 6; ++i) {
				laneOrder[i] = i < 4 ? i : randomRange(0, 4);
			}
			
			int remaining = 6;
			while(remaining > 0) {
				int bound = remaining--;
				int pick = randomRange(0, bound);
				int swap = laneOrder[pick];
				laneOrder[pick] = laneOrder[remaining];
				laneOrder[remaining] = swap;
			}
			laneOrderCount = 6;
		}
		
		// Refill the lane slot shuffle pool if needed
		if(choiceSlotCount <= 0) {
			for(int i = 0; i < 5; ++i) {
				choiceSlots[i] = i < 3 ? i : randomRange(0, 3);
			}
			
			int remaining = 5;
			while(remaining > 0) {
				int bound = remaining--;
				int pick = randomRange(0, bound);
				int swap = choiceSlots[pick];
				choiceSlots[pick] = choiceSlots[remaining];
				choiceSlots[remaining] = swap;
			}
			choiceSlotCount = 5;
		}
		
		// Refill the type pool from the allowed types if needed
		if(this.typeCount <= 0) {
			this.typeCount = 0;
			
			for(int type = 0; type < 8; ++type) {
				if((allowedMask & 1 << type) != 0) {
					// Each allowed type is added its weight plus a random extra. The weights sum
					// to 20, so with all eight types allowed the extras must total at most 10 to
					// fit the 30 slots of typePool.
					for(int copies = spawnWeights[type] + randomRange(0, 2); copies > 0; --copies) {
						typePool[this.typeCount++] = type;
					}
				}
			}
			
			int remaining = this.typeCount;
			while(remaining > 0) {
				int bound = remaining--;
				int pick = randomRange(0, bound);
				int swap = typePool[pick];
				typePool[pick] = typePool[remaining];
				typePool[remaining] = swap;
			}
		}
		
		// Pick the type (or a forced type 6/7 while centerSpawn is set)
		int type;
		if(centerSpawn == 1) {
			int count = 0;
			
			for(int i = 0; i < blockCount; ++i) {
				if(blocks[i][3] == 7) {
					++count;
				}
			}
			
			type = count <= blockCount / 2 ? 7 : 6;
		} else {
			type = typePool[--this.typeCount];
		}
		
		// Fall back to the first allowed type
		if(type == 8 && mode == MODE_TIME || type != 8 && (1 << type & allowedMask) == 0) {
			for(type = 0; type < 8 && ((1 << type & allowedMask) == 0); ++type) {
			}
		}
		
		// Place vehicle at its origin cell (already in pixel coords)
		blocks[blockCount][3] = type;
		blocks[blockCount][6] = speedTable[2];
		int typeOffset = type << 1;
		blocks[blockCount][8] = (spriteBases[typeOffset] + randomRange(0, spriteBases[typeOffset + 1])) * 9;
		if(entryPoint < 0) {
			entryPoint = laneOrder[--laneOrderCount];
		}
		
		if(cellIndex < 0) {
			cellIndex = choiceSlots[--choiceSlotCount];
		}
		
		int tempY;
		int tempX;
		tempX = tempY = (type == 8 || type == 7 || (mode == MODE_TIME && straightOnly == 1)) ? 1 : cellIndex;
		
		blocks[blockCount][5] = tempX;
		tempX = entryPoint * 60 + (tempY == 0 ? 0 : (tempY + 1) * 12);
		blocks[blockCount][11] = tempX;
		blocks[blockCount][12] = 0;
		blocks[blockCount][0] = this.grid[tempX];
		blocks[blockCount][1] = this.grid[tempX + 1];
		
		// Hold back while the previous vehicle from this entry point is still near the edge
		int other;
		for(other = blockCount - 1; other >= 0 && (blocks[other][4] != entryPoint); --other) {
		}
		
		if(other >= 0) {
			tempX = blocks[other][0];
			tempY = blocks[other][1];
			if(tempX <= this.originX + 12 || tempX >= this.originX + this.levelWidth - 12 || tempY <= this.originY + 12 || tempY >= this.originY + this.levelHeight - 12) {
				++this.typeCount;
				return;
			}
		}
		
		blocks[blockCount][2] = (entryPoint + 2 & 3) << 3;
		blocks[blockCount][4] = entryPoint;
		blocks[blockCount][10] = (state == 1) ? 1 : 0;
		blocks[blockCount][7] = 0;
		blocks[blockCount][9] = 0;
		blocks[blockCount][13] = 0;
		if(mode == MODE_TIME) {
			for(other = 0; other < levelList[0]; ++other) {
				if(entryPoint == levelList[other + 1]) {
					blocks[blockCount][10] = 1;
					break;
				}
			}
		}
		
		if(centerSpawn == 1) {
			if(blocks[blockCount][3] == 7) {
				blocks[blockCount][4] = -1;
				// Retry random spots near the centre until none is closer than 10 to another vehicle
				do {
					int offsetX;
					switch(randomRange(0, 2)) {
						case 0:
							offsetX = 54;
							tempY = -54;
							break;
						case 1:
							offsetX = -54;
							tempY = 54;
							break;
						
						default:
							offsetX = tempX;
					}
					
					tempX = this.centerX + offsetX + randomRange(-24, 24);
					tempY = this.centerY + tempY + randomRange(-24, 24);
					
					for(other = 0; other < blockCount && (distance(tempX, tempY, blocks[other][0], blocks[other][1]) >= 10); ++other) {
					}
				} while(other < blockCount);
				
				blocks[blockCount][0] = tempX;
				blocks[blockCount][1] = tempY;
			}
		}
		
		++blockCount;
	}

	/** Reset per-level counters, optionally also the level index. */
	private void resetState(int resetLevel) {
		this.frameCounter = 0;
		if(resetLevel != 0) {
			this.level = 0;
		}
		
		this.menuCursor = 0;
	}

	/** Append a randomly chosen pending entry to the active row. */
	private void loadPendingPiece() {
		int value = 0;
		if(this.pendingCount <= 2) {
			
			int type;
			switch(this.currentRow[1]) {
				
				case 0:
					int count = 0;
					
					for(type = 0; type < 8; ++type) {
						if((this.allowedMask & 1 << type) != 0) {
							this.candidateTypes[count++] = type;
						}
					}
					
					type = this.currentRow[2 + this.pendingCount] = this.candidateTypes[this.randomRange(0, count)];
					value = -spriteBases[type << 1] * 9 - 4;
					break;
				case 1:
					type = this.currentRow[2 + this.pendingCount] = this.randomRange(0, 4);
					value = type + 1;
					break;
				case 2:
					type = this.currentRow[2 + this.pendingCount] = this.randomRange(0, 4);
					value = type + 5;
					break;
				
				case 3:
					type = this.currentRow[2 + this.pendingCount] = this.randomRange(0, 3);
					value = type + 9;
			}
			
			this.cellTable[this.currentRow[0]][3 + this.pendingCount] = value;
			++this.pendingCount;
		}
	}

	/** Remove the first pending entry from the active row. */
	private void popPendingPiece() {
		if(this.pendingCount > 0) {
			int i;
			for(i = 0; i < this.pendingCount - 1; ++i) {
				// Every later pending entry is shifted forward one place.
				this.currentRow[2 + i] = this.currentRow[3 + i];
				this.cellTable[this.currentRow[0]][3 + i] = this.cellTable[this.currentRow[0]][4 + i];
			}
			
			// i is pendingCount - 1 here, so this clears the column of the last pending entry.
			this.cellTable[this.currentRow[0]][3 + i] = 0;
			--this.pendingCount;
		}
	}

	/** Initialise per-level runtime state (script rows, counters, etc.). */
	private void initLevel() {
		this.animTimer = 1000;
		this.levelUpTimer = 0;
		this.blockCount = 0;
		this.typeCount = 0;
		this.laneOrderCount = 0;
		this.choiceSlotCount = 0;
		this.effectCount = 0;
		this.pendingCount = 0;
		this.currentRow[0] = -1;
		this.levelList[0] = 0;
		this.reverseKeys = 0;
		this.displayMode = 0;
		this.straightOnly = 0;
		this.blockerTypes[0] = -1;
		this.centerSpawn = 0;
		this.pieceCount = 0;
		this.linkCount = 0;
		this.sameTypeCrashRow = -1;
		this.activeCell[0] = -1;
		this.markerCount = 0;
		this.animOffset[0] = 0;
		this.animOffset[1] = 0;
		if(this.mode == MODE_TIME) {
			this.frameCounter = 0;
			int pos = 0;
			
			// Skip the zero-terminated header
			while(byteValueAt(this.levelScripts[this.level], pos++) != 0) {
			}
			
			this.allowedMask = byteValueAt(this.levelScripts[this.level], pos++);
			
			// One opcode per row; opcodes 4-7 and 10 only set flags and take no row
			int row = 0;
			// Parsing runs until opcode 11 stores its row in rowCount. The end marker must fall
			// within the 10 rows of cellTable.
			for(this.rowCount = -1; this.rowCount < 0;) {
				int slot;
				for(slot = 0; slot < 7; ++slot) {
					this.cellTable[row][slot] = 0;
				}
				
				switch(byteValueAt(this.levelScripts[this.level], pos++)) {
					case 0:
						this.cellTable[row][1] = byteValueAt(this.levelScripts[this.level], pos++);
						this.gridCells[this.pieceCount][0] = row;
						
						for(slot = 1; slot < 5; ++slot) {
							this.dropY = byteValueAt(this.levelScripts[this.level], pos++);
							if(this.dropY == 255) {
								this.dropY = -1;
							}
							
							this.gridCells[this.pieceCount][slot] = this.dropY;
						}
						
						if(this.gridCells[this.pieceCount][1] >= 0) {
							this.cellTable[row][3] = -spriteBases[this.gridCells[this.pieceCount][1] << 1] * 9 - 4;
						} else {
							this.cellTable[row][3] = -129;
						}
						
						slot = 4;
						if(this.gridCells[this.pieceCount][2] >= 0) {
							this.cellTable[row][slot++] = this.gridCells[this.pieceCount][2] + 1;
						}
						
						if(this.gridCells[this.pieceCount][3] >= 0) {
							this.cellTable[row][slot++] = this.gridCells[this.pieceCount][3] + 5;
						}
						
						if(this.gridCells[this.pieceCount][4] >= 0) {
							this.cellTable[row][slot++] = this.gridCells[this.pieceCount][4] + 9;
						}
						
						++this.pieceCount;
						break;
					case 1:
						this.cellTable[row][1] = byteValueAt(this.levelScripts[this.level], pos++) * this.cellSize;
						this.activeCell[0] = row;
						this.cellTable[row][3] = 12;
						break;
					case 2:
						this.cellTable[row][1] = byteValueAt(this.levelScripts[this.level], pos++);
						this.currentRow[0] = row;
						this.currentRow[1] = byteValueAt(this.levelScripts[this.level], pos++);
						break;
					case 3: {
						this.links[this.linkCount][0] = row;
						int type;
						this.links[this.linkCount][1] = type = byteValueAt(this.levelScripts[this.level], pos++);
						this.cellTable[row][1] = byteValueAt(this.levelScripts[this.level], pos++);
						this.links[this.linkCount][2] = byteValueAt(this.levelScripts[this.level], pos++);
						this.cellTable[row][3] = 14;
						this.cellTable[row][4] = -spriteBases[type << 1] * 9 - 4;
						++this.linkCount;
						break;
					}
					case 4:
						this.displayMode = 1;
						--row;
						break;
					case 5:
						this.reverseKeys = 1;
						--row;
						break;
					
					case 6:
						this.levelList[this.levelList[0] + 1] = byteValueAt(this.levelScripts[this.level], pos++);
						++this.levelList[0];
						--row;
						break;
					
					case 7:
						this.straightOnly = 1;
						--row;
						break;
					case 8:
						this.sameTypeCrashRow = row;
						this.cellTable[row][1] = byteValueAt(this.levelScripts[this.level], pos++);
						this.cellTable[row][3] = 14;
						break;
					case 9: {
						this.blockerTypes[0] = row;
						int type;
						this.blockerTypes[1] = type = byteValueAt(this.levelScripts[this.level], pos++);
						this.cellTable[row][1] = byteValueAt(this.levelScripts[this.level], pos++);
						this.cellTable[row][3] = 14;
						this.cellTable[row][4] = -spriteBases[type << 1] * 9 - 4;
						break;
					}
					case 10:
						this.centerSpawn = 1;
						--row;
						break;
					case 11:
						this.rowCount = row;
				}
				
				++row;
			}
			
			for(int i = 0; i < 4; ++i) {
				this.spawnCountdowns[i] = this.randomRange(0, this.cellSize);
			}
		} else {
			this.allowedMask = 1;
			this.rangeBounds[0] = 0;
			this.rangeBounds[1] = 10;
			
			for(int i = 0; i < 4; ++i) {
				this.spawnRanges[i] = 2 * this.cellSize;
				this.spawnCountdowns[i] = this.randomRange(0, this.spawnRanges[i]);
			}
			
			this.bonusCarTimer = this.randomRange(15, 30) * this.cellSize;
		}
		
		if(this.currentRow[0] >= 0) {
			this.loadPendingPiece();
			this.loadPendingPiece();
		}
	}

	/** Seed the randomizer, lay out the playfield, load settings and page the text data. */
	private void loadLevel() {
		this.getTimeParts(this.timeParts);
		this.random.setSeed(this.timeParts[0] + this.timeParts[1] + this.timeParts[2] + this.timeParts[3]);
		this.levelWidth = 176;
		this.levelHeight = 208;
		
		// Screen layout
		this.originX = (176 - this.levelWidth) >> 1;
		this.originY = (208 - this.levelHeight) >> 1;
		this.centerX = this.originX + this.levelWidth / 2;
		this.centerY = this.originY + this.levelHeight / 2;
		
		// Copy the first side's geometry, then rotate it for the other three sides
		int span;
		for(this.index = 0; this.index < 60; ++this.index) {
			this.grid[this.index] = gridTemplate[this.index];
		}
		
		while(this.index < 240) {
			this.grid[this.index] = -this.grid[this.index - 60 + 1];
			this.grid[this.index + 1] = (this.grid[this.index - 60]);
			this.grid[this.index + 2] = this.grid[this.index - 60 + 2];
			this.grid[this.index + 3] = this.grid[this.index - 60 + 3] + 8 & 31;
			this.index += 4;
		}
		
		// Scale marker coordinates to the playfield size
		for(this.index = 0; this.index < 240; this.index += 4) {
			this.dropX = this.grid[this.index];
			this.dropY = this.grid[this.index + 1];
			if(abs(this.dropX) == 66) {
				this.dropX = ((this.levelWidth >> 1) + 6) * (this.dropX / 66);
			} else if(abs(this.dropX) == 200) {
				this.dropX = ((this.levelWidth >> 1) + 56) * (this.dropX / 200);
			}
			
			if(abs(this.dropY) == 66) {
				this.dropY = ((this.levelHeight >> 1) + 6) * (this.dropY / 66);
			} else if(abs(this.dropY) == 200) {
				this.dropY = ((this.levelHeight >> 1) + 56) * (this.dropY / 200);
			}
			
			this.grid[this.index] = this.dropX + this.centerX;
			this.grid[this.index + 1] = this.dropY + this.centerY;
			if(this.grid[this.index + 2] == 46) {
				span = (this.index / 60 % 2 == 0) ? this.levelHeight : this.levelWidth;
				this.grid[this.index + 2] = span / 2 - 20 + 6;
			} else if(this.grid[this.index + 2] == 80) {
				span = (this.index / 60 % 2 == 0) ? this.levelHeight : this.levelWidth;
				this.grid[this.index + 2] = span / 2 - 20 + 56;
			} else if(this.grid[this.index + 2] == 120) {
				span = (this.index / 60 % 2 == 0) ? this.levelHeight : this.levelWidth;
				this.grid[this.index + 2] = span / 2 + 40 + 56;
			}
		}
		
		// Load settings blob (traphic record); reset it to defaults if the check value is missing
		loadIntArray(this.configValues, 30, SAVE_RECORD);
		if(this.configValues[29] != 24522) {
			for(this.index = 0; this.index < 30; ++this.index) {
				this.configValues[this.index] = 0;
			}
			
			this.configValues[1] = 1;
			this.configValues[2] = 1;
			this.configValues[21] = -1;
			this.configValues[22] = -1;
			this.configValues[29] = 24522;
			packBytesToShorts(this.configValues, 50, defaultCodes, cStringLength(defaultCodes));
		}
		
		this.stateVars[7] = min(4, 11);
		this.menuCursor = 0;
		
		// Split the text data into pages: 7 lines of up to 30 columns each;
		// '[' starts a new section, marked by -1 in the page list
		this.pageTable[0] = 7;
		this.pageTable[1] = 30;
		
		this.dropY = 0;
		this.timeParts[0] = 0;
		this.timeParts[1] = -1;
		this.dropX = 5;
		this.index = 0;
		
		while(this.dropX < 255) {
			
			this.currentChar = byteValueAt(this.helpText, this.index);
			if(this.currentChar == 0) break;
			if(this.currentChar < 0 || currentChar > 127) {
				// Non-ASCII value: three bytes, counted as three columns
				this.index += 3;
				this.timeParts[0] += 3;
			} else {
				
				if(this.currentChar == '[') {
					if(this.timeParts[1] == 0) {
						--this.dropX;
					}
					
					if(this.dropX > 5) {
						this.pageTable[this.dropX++] = this.index;
					}
					
					this.pageTable[this.dropX++] = -1;
					this.pageTable[this.dropX++] = this.index;
					
					this.dropY = 1;
					this.timeParts[1] = -1;
				}
				++this.index;
				if(this.timeParts[0] > 0 || (!(this.currentChar == ' ' || this.currentChar == '\r'))) {
					++this.timeParts[0];
				}
			}
			
			if((this.timeParts[0] > 0 && (this.currentChar == '\r')) || (this.timeParts[0] >= this.pageTable[1])) {
				this.timeParts[0] = 0;
				++this.timeParts[1];
				if(this.dropY != 1 && this.timeParts[1] < this.pageTable[0]) continue;
				this.dropY = 0;
				this.timeParts[1] = 0;
				this.pageTable[this.dropX++] = this.index;
			}
		}
		
		this.pageTable[this.dropX++] = this.index;
		
		// Append the indices of the section markers after the page list
		this.dropY = 0;
		
		for(this.index = 5; this.index < this.dropX; ++this.index) {
			if(this.pageTable[this.index] < 0) {
				this.pageTable[this.dropX + this.dropY] = this.index;
				++this.dropY;
			}
		}
		
		this.pageTable[3] = this.dropY;
		this.pageTable[4] = this.dropX;
		this.dropY = 0;
		
		// Replace each section marker with its page count
		for(this.index = this.dropX - 1; this.index >= 5; --this.index) {
			if(this.pageTable[this.index] < 0) {
				this.pageTable[this.index] = this.dropY - 2;
				this.dropY = 0;
			} else {
				++this.dropY;
			}
		}
		this.cursorVisible = 1;
		
		// Cell size from the settings
		this.cellSize = this.configValues[0] - (this.configValues[3] << 1);
		
		// mode
		this.mode = (this.configValues[5] == 0) ? MODE_TIME : MODE_ENDLESS;
		
		this.switchScreen(2);
		
		// -1 marks that no screen is queued yet.
		this.queuedScreen = -1;
		
		this.setTimer(10, 0);
	}
}
