import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable
{
	/**
	 * Every screen below draws through this one Graphics, which is taken from frameImage once,
	 * when the canvas is built.
	 */
	private Graphics g = frameImage.getGraphics();
	private int curColor = 0;
	private int lineHeight = 23;
	private int loadProgress = 0;
	private int barHeight = 18;
	private Sprite logo;
	Sprite[] dialogImages = new Sprite[1];
	Sprite[] ballImages = new Sprite[7];
	Sprite[] actorSprites = new Sprite[15];
	Sprite[] buttonImages = new Sprite[11];
	Sprite[] arrowImages = new Sprite[5];
	Sprite[] checkImages = new Sprite[2];
	Sprite[] buttonSprites = new Sprite[6];
	Sprite[] bulletSprites = new Sprite[4];
	Sprite[] charSprites = new Sprite[14];
	Sprite[] effectSprites = new Sprite[14];
	Sprite[] markSprites = new Sprite[2];
	Sprite[] speedSprites = new Sprite[11];
	Sprite[] menuSprites = new Sprite[7];
	Sprite[] frameSprites = new Sprite[130];
	Sprite[] directionImages = new Sprite[4];
	Sprite blankImage;
	byte[] levelData = new byte[3100];
	byte[][] levelScripts = new byte[42][200];
	/**
	 * Entries 10 and 14, each times 9, give the frameSprites bases 45 and 108 that screen 13 tests
	 * against.
	 */
	private static final int[] eventTable =
	{ 0, 4, 9, 1, 6, 3, 4, 1, 10, 1, 5, 1, 11, 1, 12, 1, 0, 1 };
	/**
	 * One full wave in 32 steps with a peak of 21. Callers mask the index with 037 to keep it in
	 * range, and adding 8 shifts the phase by a quarter wave.
	 */
	private static final int[] sineTable =
	{ 0, 4, 8, 11, 15, 17, 19, 20, 21, 20, 19, 17, 15, 11, 8, 4, 0, -4, -8,
			-11, -15, -17, -19, -20, -21, -20, -19, -17, -15, -11, -8, -4 };
	int[] pendingParams = new int[8];
	int coins;
	int frameCounter;
	int frameTick;
	int originX, originY;
	int pointerX, pointerY;
	int centerX, centerY;
	int[] cursorPos = new int[2];
	int menuCursor;
	int mode;
	int carsSpawned;
	int columnCount;
	int[][] cellTable = new int[10][7];
	int[] activeCell = new int[2];
	int displayMode;
	int[] hitFlags = new int[5];
	int animTimer;
	/**
	 * bullets, bulletTable and particles hold positions in quarter pixels, so drawing shifts them
	 * right by 2.
	 */
	int[][] bullets = new int[12][4];
	int effectCount;
	int[][] bulletTable = new int[32][4];
	byte[] textBuffer = new byte[100], messageBuffer = new byte[100];
	int barWidth, dropX;
	int[] stateVars = new int[9];
	int[][] actors = new int[4][4];
	int alarmTimer;
	byte[][] chunkBuffers = new byte[8][200];
	int[] progress = new int[3];
	int bonusTimer;
	int[][] effects = new int[4][4];
	int cursorVisible, cellSize, blockCount;
	int[][] blocks = new int[17][14];
	int clock;
	int[][] particles = new int[60][4];
	/**
	 * Page table used by screen 19. Slot [0] is lines per page, [1] columns per line, [2] the
	 * current page, [3] the entry count and [4] where the per-entry indices start. Each entry's
	 * record holds a page count, a title offset, then page start offsets, so a page ends where the
	 * next one starts.
	 */
	int[] colorCache = new int[255];
	int[] configValues = new int[30];
	/**
	 * Sixteen vertical offsets for the hop animation. Every use masks the index with & 0xf.
	 */
	private static final int[] bounceTable =
	{ -3, -3, -2, -2, -2, -2, -2, -2, -3, -3, -4, -4, -4, -4, -4, -4 };
	int[] animOffset = new int[2];
	private static final Font smallFont = Font.getFont(0, 1, 16);
	private static final byte[] encodedLabelA =
	{ -26, -104, -81 };
	private static final byte[] encodedLabelB =
	{ -27, -112, -90 };
	// printf-style "%d/%d" pattern
	private static final byte[] encodedLabelC =
	{ 37, 100, 47, 37, 100 };
	private static final byte[] encodedLabelF =
	{ -27, -73, -90, -24, -67, -84, 32, 32, 32, 32, -27, -113, -77, -24, -67, -84 };
	private static final byte[] encodedLabelG =
	{ -27, -122, -115, -26, -99, -91, -28, -72, -128, -23, -127, -115, 63 };

	/**
	 * Draws one frame of the screen chosen by type. Most cases first copy the work image to the
	 * frame, then paint the moving parts on top of it.
	 */
	private void drawScreen(int type)
	{
		int col = 0, pad = 0, baseY = 0;
		switch (type)
		{
			case 1:
			case 7:
			{
				blitWorkToFrame();
				if (mode == 0) hitFlags[4] = 0;
				if (mode == 0)
				{
					// In these two levels the row count is drawn at a fixed x, and sprites are
					// pushed right instead of packed after the count.
					if (coins == 15 || coins == 13)
					{
						int rowY = originY + 24;
						for (int i = 0; i < columnCount; ++i, rowY += 22)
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
									if (coins == 13) { drawSprite(x + spriteX(frameSprites[k]) + 40, rowY + spriteY(frameSprites[k]), frameSprites[k]); x += spriteWidth(frameSprites[k]) - 2; }
									else { drawSprite(x + spriteX(frameSprites[k]) + 20, rowY + spriteY(frameSprites[k]), frameSprites[k]); x += spriteWidth(frameSprites[k]) - 2; }
								}
							}
							if (cellTable[i][1] > 0)
							{
								dropX = cellTable[i][0];
								int total = cellTable[i][1];
								// The active row keeps its counts scaled by cellSize. For example,
								// with cellSize 8, values 40 and 80 display as "5/10".
								if (i == activeCell[0]) { dropX /= cellSize; total /= cellSize; }
								formatPair(textBuffer, encodedLabelC, dropX, total);
								// The active row's counter blinks on odd ticks only when fewer
								// than 10 remain. With 5/10, exactly 5 remain, so it blinks.
								if (i != activeCell[0] || total - dropX >= 10 || (frameTick & 1) == 0) drawNumber(109, rowY + 2);
							}
						}
					}
					else
					{
						int rowY = originY + 24;
						for (int i = 0; i < columnCount; ++i, rowY += 22)
						{
							int x = originX;
							if (cellTable[i][2] > 0) { formatInt(textBuffer, cellTable[i][2]); x += drawNumber(x, rowY + 2); }
							for (int j = 3; j < 7; ++j)
							{
								int k;
								if ((k = cellTable[i][j]) > 0)
								{
									// Effect 13 (after the decrement) is drawn only in levels 21,
									// 30 and 39. Anywhere else it is skipped and takes no width.
									if (--k != 13 || coins == 21 || coins == 30 || coins == 39)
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
					// The pointer offset from 240 is scaled down by 8. For example, pointerX 320
					// moves the label 10 px right.
					int x = originX + (pointerX - 240) / 8 + 2;
					int y = originY + (pointerY - 240) / 8 + 6;
					formatInt(textBuffer, coins + 1);
					drawNumber(x + 48, y);
					// The clip grows upward as animTimer rises, and the division by 5 happens
					// first. animTimer 100 gives 100/5*18/100 = 3 px of the sprite. Below 250 the
					// sprite blinks on odd ticks.
					if (animTimer > 10 && (animTimer >= 250 || (frameTick & 1) == 0)) { x += 18; y += 22; setClip(x, y + 36 - animTimer / 5 * 18 / 100, x + 50, y + 36); drawSprite(x, y, buttonSprites[5]); resetClip(); }
					x = centerX + 72;
					y = originY + (pointerY - 240) / 8 + 10;
					formatInt(textBuffer, frameCounter);
					drawNumber(x - 20, y);
					y += 20;
					int best = max(frameCounter, configValues[6]);
					formatInt(textBuffer, best);
					drawNumber(x - 20, y);
				}
				if (cursorVisible == 1) { if (animOffset[0] == 4) drawSpriteWithMode(centerX + 52, centerY + 62, buttonImages[2], 1); else drawSprite(centerX + 52, centerY + 62, buttonImages[animOffset[0]]); }
				boolean hasBonus = false;
				// This is found before drawing, because a type-3 block hides its marker whenever
				// no type-5 block exists anywhere.
				for (int i = 0; i < blockCount; ++i) { if (blocks[i][3] == 5) { hasBonus = true; break; } }
				for (int i = 0; i < blockCount; ++i)
				{
					int cellX = blocks[i][0], cellY = blocks[i][1], hpCounter = blocks[i][7];
					int blockType;
					if ((blockType = blocks[i][3]) == 7)
					{
						if (blocks[i][10] < 2) setColor(curColor); else setColor(curColor);
						drawSprite(cellX, cellY + 2, blankImage);
						// The hop offset repeats every 16 ticks, while the frame cycles through 21
						// frames starting at blocks[i][8].
						drawSprite(cellX, cellY + bounceTable[hpCounter & 0xf], frameSprites[blocks[i][8] + hpCounter % 21]);
						setColor(curColor);
						continue;
					}
					// Division binds before &, so the sprite alternates every cellSize/2 ticks.
					if (blockType == 8) { drawSprite(cellX, cellY + 2, blankImage); drawSprite(cellX, cellY + bounceTable[hpCounter & 0xf], bulletSprites[hpCounter / (cellSize >> 1) & 1]); continue; }
					// + binds before &, so the sum is masked to 0..31 and halved to 0..15. Values
					// above 8 reuse frame base+16-idx mirrored. For example, 12 draws frame base+4
					// flipped.
					int colorIdx = (blocks[i][2] + blocks[i][9] & 037) >> 1;
					int base = blocks[i][8];
					if (displayMode != 1) { if (colorIdx > 8) drawSpriteWithMode(cellX, cellY, frameSprites[base + 16 - colorIdx], 1); else drawSprite(cellX, cellY, frameSprites[base + colorIdx]); }
					// Each direction owns four dirOffsets entries: two x/y pairs.
					int dir = blocks[i][2] >> 1 << 2;
					int w;
					// A value of -1 suppresses the marker. Value 0 uses the first offset pair and
					// value 2 uses the second.
					if ((w = (blockType == 3 && !hasBonus) || blocks[i][10] >= 5 ? -1 : blocks[i][5]) == 0) drawSprite(cellX + dirOffsets[dir], cellY + dirOffsets[dir + 1], directionImages[2 + (hpCounter & 1)]);
					else if (w == 2) drawSprite(cellX + dirOffsets[dir + 2], cellY + dirOffsets[dir + 3], directionImages[2 + (hpCounter & 1)]);
					if (blockType == 5)
					{
						int spread = blocks[i][2] >> 1 << 2;
						int dirIdx;
						// The spark is visible only on the first two of every four ticks, and the
						// second of those uses the next offset pair.
						if ((dirIdx = hpCounter & 3) <= 1) { if (dirIdx == 1) spread += 2; drawSprite(cellX + spreadOffsets[spread], cellY + spreadOffsets[spread + 1], directionImages[dirIdx]); }
					}
					if (blocks[i][10] == 0) drawSprite(cellX, cellY, checkImages[hpCounter % 10 == 1 ? 1 : 0]);
					if (hitFlags[4] > 1 && blocks[i][13] == 1) drawSprite(cellX, cellY, bulletSprites[2 + (frameTick & 1)]);
				}
				for (int i = 0; i < effectCount; ++i)
				{
					// A state of 3 or more draws a ball that alternates by parity. States 1 and 2
					// pick markSprites[state-1]. State 0 draws nothing.
					if (bulletTable[i][3] > 2) drawSprite(bulletTable[i][0] >> 2, bulletTable[i][1] >> 2, ballImages[bulletTable[i][3] & 1]);
					else if (bulletTable[i][3] > 0) drawSprite(bulletTable[i][0] >> 2, bulletTable[i][1] >> 2, markSprites[max(0, bulletTable[i][3] - 1)]);
				}
				for (int i = 0; i < bonusTimer; ++i) drawSprite(effects[i][1], effects[i][2], menuSprites[effects[i][0]]);
				if (carsSpawned > 0)
				{
					int levelY = centerY - 40 + carsSpawned;
					g.setColor(0x000000);
					g.drawString("\u5347\u7ea7!", centerX, levelY, Graphics.TOP | Graphics.HCENTER);
					int startX = centerX - 54;
					levelY -= 20;
					int phase = carsSpawned;
					int starIdx = 4;
					int starX = startX + 12 * (starIdx - 1);
					// Draws four stars from startX+36, 12 px apart, each lifted 2 px on alternate
					// phases so they ripple.
					for (++phase; starIdx < 4 + 4; ++starIdx, starX += 12, ++phase)
						g.drawString("*", starX, levelY + ((phase & 1) << 1), Graphics.TOP | Graphics.HCENTER);
				}
				if (type == 1)
				{
					setPenAndAlign(0, 3, 0, 0x01);
					g.drawString("\u6d4b\u8bd5\u901f\u5ea6", centerX, centerY - 14, Graphics.TOP | Graphics.HCENTER);
					setFillColor(3);
					drawHLine(centerX - 54 + 2, centerY - 1, centerY + 1);
					drawHLine(centerX + 53 - 2, centerY - 1, centerY + 1);
					drawVLine(centerX - 52 + 2, centerX - 52 + 2 + barWidth, centerY);
				}
				break;
			}
			case 2:
			{
				g.setClip(0, 0, 176, 208);
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, 176, 208);
				g.drawImage(logo.image, 88 - logo.image.getWidth() / 2, 41, 0);
				int barW = 10 * 8;
				int barH = 8;
				g.setColor(0);
				g.drawRect(88 - barW / 2, 164, barW, barH);
				g.setColor(0xFF0000);
				// Fill width is barW*100/lineHeight*loadProgress/100 - 1. At loadProgress 23 this
				// is 80*100/23 = 347, then 347*23/100 = 79, minus 1 gives 78 px inside the 80 px
				// outline. At 0 the width is -1, and fillRect draws nothing.
				g.fillRect(88 - barW / 2 + 1, 164 + 1, (barW * 100 / lineHeight) * loadProgress / 100 - 1, barH - 1);
				// The loading screen stays until loadProgress reaches lineHeight exactly.
				if (loadProgress == lineHeight)
					switchScreen(configValues[0] == 0 ? 1 : 3);
				break;
			}
			case 3:
			{
				blitWorkToFrame();
				int textY = min(208, centerY + 150) - 18 - 20;
				setPenAndAlign(0, 97, 0, 0x01);
				// The prompt shows for 6 of every 10 ticks.
				if (frameTick / 2 % 5 < 3)
				{
					g.setColor(0);
					g.setFont(smallFont);
					g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", centerX, 172, Graphics.TOP | Graphics.HCENTER);
				}
				textY += 20;
				break;
			}
			case 8:
				// Only the first tick paints the background. Later ticks reuse the work image.
				if (frameTick == 0) fillScreen(paletteColors[0]);
				else blitWorkToFrame();
				for (int i = 0; i < "\u606d\u559c\u8fc7\u5173!".length(); ++i)
				{
					int x = centerX - 36 + i * 18;
					// Character i jumps 4 px when frameTick%8 equals i and 2 px on the next tick,
					// making a wave that repeats every 8 ticks.
					int y = centerY + (frameTick % 8 == i ? -4 : frameTick % 8 == i + 1 ? -2 : 0) - 10;
					g.setColor(0x000000);
					g.drawString("\u606d\u559c\u8fc7\u5173!".substring(i, i + 1), x, y, 0);
				}
				setPenAndAlign(2, 3, 0, 2);
				if (frameTick / (cellSize / 2) % 2 == 0) { setPenAndAlign(2, 3, 0, 0x01); copyString(textBuffer, messageBuffer); g.setColor(0x000000); drawText(centerX + 8, centerY - 42, textBuffer); }
				drawSprite(centerX + 52, centerY + 62, buttonImages[6 + (frameTick / (cellSize >> 1) & 1)]);
				break;
			case 9:
			case 14:
			{
				if (frameTick == 0) fillScreen(paletteColors[109]);
				else blitWorkToFrame();
				int cell = activeCell[0];
				// cell is checked for >= 0 before indexing. The arrows appear only once the active
				// row's count has reached its total.
				if (type == 9 && mode == 0 && cell >= 0 && cellTable[cell][0] >= cellTable[cell][1])
				{
					// Selects one of four 12-entry groups in pathTable: ticks below 8 use groups 0
					// and 1, later ticks groups 2 and 3, alternating by parity. The first two
					// arrows are also drawn mirrored, so one group holds 2+2+2+2+2+2 = 12 values.
					int p = ((frameTick < 8 ? 0 : 2) + (frameTick & 1)) * 12;
					for (int j = 0; j < 4; ++j)
					{
						// The last arrow's y minus 1 anchors the line and the final sprite below.
						if (j == 3) baseY = pathTable[p + 1] - 1;
						drawSprite(centerX + pathTable[p], centerY + pathTable[p + 1], arrowImages[j]);
						p += 2;
						if (j < 2) { drawSpriteWithMode(centerX + pathTable[p], centerY + pathTable[p + 1], arrowImages[j], 1); p += 2; }
					}
					setFillColor(26);
					// % binds before <<, so q runs over 48..62, past the four arrow groups.
					int q = 48 + (frameTick % 8 << 1);
					drawLine(centerX, centerY + baseY, centerX + pathTable[q], centerY + pathTable[q + 1] + baseY);
					drawSprite(centerX, centerY + baseY + 1, arrowImages[4]);
				}
				if (frameTick < 11) setOffset(0, randomRange(-2, 3), randomRange(-2, 3));
				drawSprite(centerX + 50 + ((frameTick & 1) << 2), centerY + 60, buttonImages[4]);
				if (mode == 1 && animTimer <= 0)
				{
					// The breaks stop later phases from drawing over the current one.
					for (int i = 0; i < 8; ++i) drawSprite(bullets[i][0] >> 2, bullets[i][1] >> 2, bulletSprites[2]);
					break;
				}
				if (frameTick < 4)
				{
					// Ticks 0-3 show ballImages 0-3. Ticks 4-10 show max(4, tick-4), reaching
					// ballImages[6], the last of 7.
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
					// wave is 0..28 in steps of 4. Shifting right by 3 shrinks the peak of 21 to 2
					// px. The +8 & 037 on y gives a circular motion.
					int wave = (i - frameTick & 7) << 2;
					int x = centerX + (sineTable[wave] >> 3) - 30 + i * 18;
					int y = centerY + (sineTable[wave + 8 & 037] >> 3) - 10;
					g.setColor(0x000000);
					g.drawString("\u6e38\u620f\u7ed3\u675f".substring(i, i + 1), x, y, 0);
				}
				int phase = frameTick & 037;
				// << binds before &, and the sprite is unmirrored only while phase is 8..23.
				drawSpriteWithMode(centerX + 60 + sineTable[phase], centerY + 70 + sineTable[frameTick << 2 & 037] / 5, buttonImages[8], phase >= 8 && phase < 24 ? 0 : 1);
				break;
			}
			case 4:
			{
				blitWorkToFrame();
				int itemHeight = -10;
				itemHeight += 28;
				int i = 0;
				g.setFont(smallFont);
				while (i < 6)
				{
					formatInt(textBuffer, i + 1);
					// Item 2 sits 2 px lower than the others, and the selected item dips 2 px once
					// every 8 ticks.
					drawNumber(55, itemHeight + (i == 2 ? -3 : -5) + (i == menuCursor && frameTick % 8 == 7 ? 2 : 0));
					switch (i)
					{
						case 0:
							g.drawString("\u5f00\u59cb", 80, itemHeight + (i == 2 ? -3 : -5) + (i == menuCursor && frameTick % 8 == 7 ? 2 : 0), 0
							);
							break;
						case 1:
							g.drawString("\u5e2e\u52a9", 80, itemHeight + (i == 2 ? -3 : -5) + (i == menuCursor && frameTick % 8 == 7 ? 2 : 0), 0
							);
							break;
						case 2:
							g.drawString("\u9009\u9879", 80, itemHeight + (i == 2 ? -3 : -5) + (i == menuCursor && frameTick % 8 == 7 ? 2 : 0), 0
							);
							break;
						case 3:
							g.drawString("\u9ad8\u5206\u699c", 80, itemHeight + (i == 2 ? -3 : -5) + (i == menuCursor && frameTick % 8 == 7 ? 2 : 0), 0
							);
							break;
						case 4:
							g.drawString("\u5173\u4e8e", 80, itemHeight + (i == 2 ? -3 : -5) + (i == menuCursor && frameTick % 8 == 7 ? 2 : 0), 0
							);
							break;
						case 5:
							g.drawString("\u9000\u51fa\u6e38\u620f", 80, itemHeight + (i == 2 ? -3 : -5) + (i == menuCursor && frameTick % 8 == 7 ? 2 : 0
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
				// frameCounter selects one of the choices, 52 px apart.
				drawSprite(centerX - 58 + 28 + frameCounter * 52, ly + 44, buttonImages[9 + frameTick / (cellSize / 2) % 2]);
				break;
			}
			case 13:
			{
				blitWorkToFrame();
				for (int i = 0; i < clock; ++i)
				{
					int x = particles[i][0] >> 2;
					int y = particles[i][1] >> 2;
					int dir = particles[i][2];
					int base;
					// eventTable[14]*9 = 108 is the hopping sprite set, which uses 21 frames.
					// Other sets use frames 0..8 and mirror 9..15.
					if ((base = particles[i][3]) == eventTable[14] * 9)
					{
						drawSprite(x, y, frameSprites[base + frameTick % 21]);
					}
					else
					{
						if (dir > 8) drawSpriteWithMode(x, y, frameSprites[base + 16 - dir], 1);
						else drawSprite(x, y, frameSprites[base + dir]);
					}
					// eventTable[10]*9 = 45 also gets the spark drawn half of the time.
					if (base == eventTable[10] * 9)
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
				int leftX = centerX - 112;
				max(4, centerY - 112);
				drawSprite(4, 4, buttonSprites[1]);
				formatInt(textBuffer, clock - 2);
				int leftNumX = leftX + 22 + 2;
				drawNumber(28, 4);
				int rightX = centerX + 120 - 64;
				drawSprite(128, 4, buttonSprites[2]);
				formatInt(textBuffer, max(clock - 2, configValues[16]));
				int rightNumX = rightX + 22 + 2;
				drawNumber(152, 4);
				if (coins > 0)
				{
					// Rounds up to tens: coins 11 shows 2. The number then drops into place as
					// coins%10 falls below 5.
					formatInt(textBuffer, (coins + 9) / 10);
					drawNumber(centerX - 3, centerY + max(0, 5 - coins % 10));
					setPenAndAlign(2, 3, 0, 0x01);
					int labelY = centerY - 30;
					drawSprite(centerX - 24 - 8, labelY, charSprites[2]);
					drawSprite(centerX - 12 - 8, labelY, charSprites[6]);
					drawSprite(centerX + 8, labelY, charSprites[7]);
					drawSprite(centerX + 12 + 8, labelY, charSprites[3]);
					copyString(textBuffer, encodedLabelF);
					g.setColor(0);
					drawText(centerX + 6, labelY + 14, textBuffer);
				}
				break;
			}
			case 25:
			{
				blitWorkToFrame();
				formatInt(textBuffer, coins + 1);
				// The first call only measures. Its returned width centres the second call.
				int numWidth = drawNumber(176, 0);
				drawNumber(centerX - numWidth / 2, centerY);
				// True during the second half of every cellSize-tick cycle.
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
				// Each pass builds one line of up to 25 columns. A 0 byte ends the text, and '|'
				// ends a line.
				while (ch != 0)
				{
					textBuffer = resetBuffer(textBuffer, 25 + 1);
					for (col = 0; col < 25; ++col)
					{
						ch = byteValueAt(levelScripts[coins], pos++);
						// A space at column 0 is dropped, and col stays 0.
						if (col == 0 && ch == 32) { --col; continue; }
						if (ch == 0 || ch == 0x7C) break;
						if (ch == 0x5C)
						{
							// px and top+5 are undone at the end of this branch so left and top
							// keep their line values.
							int px = left + (col * 6 + (6));
							top += 5;
							// Escape digits 0-9, then A upward as 10 and beyond, select a sprite
							// set of 9 frames (ch*9). Set 12 is the hopping one at 108.
							if ((ch = byteValueAt(levelScripts[coins], pos++)) >= 0x41) ch = ch - 0x41 + 10;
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
								drawSprite(px + frameTick % 10 * 10 + (6), top - 2, markSprites[frameTick % 10 == 0 ? 0 : 1]);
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
							// Two blank columns reserve room for the sprite. The for loop adds the
							// second step.
							setByte(textBuffer, col++, 0x20);
							setByte(textBuffer, col, 0x20);
						}
						else if (ch == 0x23)
						{
							ch = byteValueAt(levelScripts[coins], pos++) - 0x30;
							drawSprite(left + col * 6, top, charSprites[12 + ch]);
							setByte(textBuffer, col++, 0x20);
							setByte(textBuffer, col, 0x20);
						}
						else
						{
							if (ch == 0x5F) ch = 0x20;
							setByte(textBuffer, col, ch);
							// multi-byte character: copy its two trailing bytes
							if (ch < 0 || ch > 127) { ++col; setByte(textBuffer, col, byteValueAt(levelScripts[coins], pos++)); ++col; setByte(textBuffer, col, byteValueAt(levelScripts[coins], pos++)); }
						}
					}
					// Empty lines are not drawn and do not advance the 22 px line step.
					if (col > 0) { setByte(textBuffer, col, 0); drawText(left, top, textBuffer); top += 22; }
				}
				if (col == 0) top += 14;
				int blink = frameTick & 2;
				int iconX = 176 - actorSprites[8].image.getWidth();
				int iconY = 208;
				int anchor = 1;
				// The icon alternates every 16 ticks, shifting 1 px on one of the phases.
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
						setColor(curColor);
						break;
					}

					blitWorkToFrame();
					if (stateVars[6] == 4 || stateVars[6] == 5 || stateVars[6] == 8)
					{
						int i = stateVars[4];
						if (actors[i][2] > stateVars[3]) setColor(curColor);
						int flip = (actors[i][0] > centerX ? 1 : 0);
						// The bubble goes on the side of the actor facing the screen centre (x
						// 88).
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
						setColor(curColor);
					}
					if (alarmTimer > 0)
					{
						drawOutlineTriangle(actors[stateVars[4]][0] < 88 ? actors[stateVars[4]][0] + 20 : actors[stateVars[4]][0] - 40, actors[stateVars[4]][1] - 90 - 30 + 6, 5);
						setPenAndAlign(2, 3, 0, 0x00);
						int left = 8;
						int top = actors[stateVars[4]][1] - 128 + 32 - 28 + 6 - stateVars[7] * 18;
						int line;
						for (line = 0; line < progress[0]; ++line)
						{
							// The first line is hidden while progress[2] is nonzero. The other
							// lines are drawn shifted by it.
							if (line > 0 || progress[2] == 0)
								drawText(left, top + progress[2], chunkBuffers[line]);
							top += 18;
						}
						if (line < alarmTimer && progress[1] > 0)
						{
							int last;
							int charLen;
							// progress[1] counts bytes shown. A last byte in 0..127 is one ASCII
							// character, anything else a three-byte character.
							if ((last = byteValueAt(chunkBuffers[line], progress[1] - 1)) >= 0 && last <= 127) charLen = 1;
							else charLen = 3;
							if (progress[1] > charLen)
							{
								// Everything but the newest character is drawn normally. The
								// newest is drawn in the second pen, 6 px per byte along. For
								// example, with 7 bytes and a three-byte last character, 4 bytes
								// are drawn, then the last at left+24.
								copyCString(textBuffer, chunkBuffers[line], 0, progress[1] - charLen);
								drawText(left, top, textBuffer);
							}
							setPenAndAlign(2, 3 + 115, 0, 0x00);
							copyCString(textBuffer, chunkBuffers[line], progress[1] - charLen, charLen);
							drawText(left + (progress[1] - charLen) * 6, top, textBuffer);
						}
						else if (progress[0] >= alarmTimer)
						{
							int blink = frameTick & 2;
						}
					}
					if (stateVars[2] != 5)
					{
						setFillColor(125);
						g.fillRect(0, 208 - barHeight, 176, barHeight);
						// Level 42 shows only the middle footer label.
						if (coins == 42) drawFooter(null, "\u5feb\u8fdb", null);
						else drawFooter("\u8df3\u8fc7\u5168\u90e8", "\u5feb\u8fdb", "\u8df3\u8fc7\u672c\u6bb5");
					}
					setColor(curColor);
				}
				break;
			case 17:
			{
				blitWorkToFrame();
				int infoY = 38;
				infoY += 28;
				int i = 0;
				g.setFont(smallFont);
				while (i < 3)
				{
					formatInt(textBuffer, i + 1);
					drawNumber(55, infoY + (i == 2 ? -3 : -5) + (i == mode && frameTick % 8 == 7 ? 2 : 0));
					switch (i)
					{
						case 0:
							g.drawString("\u4efb\u52a1", 80, infoY + (i == 2 ? -3 : -5) + (i == mode && frameTick % 8 == 7 ? 2 : 0), 0);
							break;
						case 1:
							g.drawString("\u6311\u6218\u6a21\u5f0f", 80, infoY + (i == 2 ? -3 : -5) + (i == mode && frameTick % 8 == 7 ? 2 : 0
							), 0);
							break;
						case 2:
							g.drawString("\u8d2a\u5403\u86c7", 80, infoY + (i == 2 ? -3 : -5) + (i == mode && frameTick % 8 == 7 ? 2 : 0), 0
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
				for (g.setColor(0x000000); i < 3; ++i, infoY += 28)
				{
					switch (i)
					{
						case 0:
							g.drawString("\u58f0\u97f3", 70, infoY + (frameTick % 8 == 0 && i == menuCursor ? -2 : 0), 0);
							break;
						case 1:
							g.drawString("\u6e38\u620f\u901f\u5ea6", 70, infoY + (frameTick % 8 == 0 && i == menuCursor ? -2 : 0), 0);
							break;
						case 2:
							g.drawString("\u6e38\u620f\u91cd\u7f6e", 70, infoY + (frameTick % 8 == 0 && i == menuCursor ? -2 : 0), 0);
							break;
						default:
							break;
					}
					if (i == 0)
					{
						if (configValues[1] == 0) g.drawString("\u5173", 120, infoY, 0);
						else g.drawString("\u5f00", 120, infoY, 0);
					}
					else if (i == 1)
					{
						g.drawImage(speedSprites[configValues[3] + 2].image, 140, infoY, 0);
					}
					if (i == menuCursor) drawSprite(centerX - 58, infoY + 10, buttonImages[9 + frameTick / (cellSize / 2) % 2]);
				}
				break;
			}
			case 19:
			{
				blitWorkToFrame();
				int pageCount;
				if ((pageCount = colorCache[colorCache[colorCache[4] + menuCursor]]) > 1)
				{
					setFillColor(0x72);
					int barX = 168;
					drawRect(barX, 36, barX + 5, 172);
					drawSprite(barX, 28, dialogImages[0]);
					drawSpriteWithMode(barX, 176, dialogImages[0], -1);
					// The thumb covers 136/pageCount px. For example, with 4 pages on page 1 it
					// spans y 72..102.
					fillRect(barX + 2, 36 + 136 * colorCache[2] / pageCount + 2, barX + 3, 36 + 136 * (colorCache[2] + 1) / pageCount - 2);
				}
				int titlePos = colorCache[colorCache[colorCache[4] + menuCursor] + 1];
				textBuffer = resetBuffer(textBuffer, 20);
				int ch = 0;
				int n;
				// The title stops after 18 bytes or after ']', which is itself copied.
				for (n = 0; n < 18 && ch != 0x5D; ++n)
				{ ch = byteValueAt(levelData, titlePos++); setByte(textBuffer, n, ch); }
				setByte(textBuffer, n, 0);
				setPenAndAlign(2, 3, 0, 0x01);
				drawText(centerX + 8, 4, textBuffer);
				int idx = colorCache[colorCache[4] + menuCursor] + 2 + colorCache[2];
				int pos = colorCache[idx];
				int end = colorCache[idx + 1];
				int line = 0;
				setPenAndAlign(2, 3, 0, 0x00);
				while (pos < end)
				{
					textBuffer = resetBuffer(textBuffer, colorCache[1] + 1);
					int column = 0;
					while (column < colorCache[1] && pos < end)
					{
						int c = byteValueAt(levelData, pos++);
						// skip leading spaces of a line
						if (column == 0 && c == 32) continue;
						// A carriage return ends the line early.
						if (c == 0x0D) break;
						if (c == 0x5C)
						{
							int esc;
							if ((esc = byteValueAt(levelData, pos++)) == 0x70)
							{
								// Sprite escapes fill three columns: two increments here plus the
								// one at the end of the loop.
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
									drawSprite(18 + column * 6 + frameTick % 10 * 10, 30 + 22 * line, markSprites[frameTick % 10 == 0 ? 0 : 1]);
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
							int flag = byteValueAt(levelData, pos++) - 0x30;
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
							int icon = byteValueAt(levelData, pos++);
							if (icon >= 0x41) icon = icon - 0x41 + 10;
							else icon -= 0x30;
							// Icons 8 and above reserve their two columns but draw nothing.
							if (icon < 8)
								drawSprite(column * 6 + 4, 26 + 22 * line, charSprites[icon]);
							setByte(textBuffer, column++, 0x20);
							setByte(textBuffer, column, 0x20);
						}
						else if (c == 0x24)
						{
							// The parameter byte is read only to step past it.
							byteValueAt(levelData, pos++);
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
							if (c < 0 || c > 127) { ++column; setByte(textBuffer, column, byteValueAt(levelData, pos++)); ++column; setByte(textBuffer, column, byteValueAt(levelData, pos++)); }
						}
						++column;
					}
					if (column != 0)
					{
						setByte(textBuffer, column, 0);
						drawText(4, 26 + 22 * line, textBuffer);
						++line;
						// Stops once the page's line limit is reached.
						if (line >= colorCache[0]) break;
					}
				}
				formatPair(textBuffer, encodedLabelC, menuCursor + 1, colorCache[3]);
				int numWidth = drawNumber(176, 0);
				drawNumber(18 - numWidth / 2 + 2, 192);
				setFillColor(0x72);
				// The arrows show only when a previous or next entry exists.
				if (menuCursor > 0) drawRightArrow(68, 198, 8);
				if (menuCursor < colorCache[3] - 1) drawLeftArrow(108, 198, 8);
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
					g.setColor(0x000000);
					g.drawString("\u6311\u6218\u6a21\u5f0f", centerX, 10, Graphics.TOP | Graphics.HCENTER);
					g.drawString("\u6392\u540d", 5, top, 0);
					g.drawString("\u5206\u6570", 76, top, 0);
					g.drawString("\u7b49\u7ea7", 140, top, 0);

					int rank;
					// The fresh rank is highlighted unless pendingParams[0] is 4. The +1 skips the
					// header row.
					if ((rank = configValues[21]) >= 0 && pendingParams[0] != 4)
					{
						setFillColor((frameTick & 1) == 0 ? 0x81 : 0x64);
						int offset = (rank + 1) * step - 1;
						fillRect(left - 20, top + offset, left + 166, top + offset + 18);
					}
					// configValues 6..15 hold five score/level pairs. Each value is right-aligned
					// by subtracting its measured width.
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
					g.setColor(0x000000);
					g.drawString("\u8d2a\u5403\u86c7", centerX, 10, Graphics.TOP | Graphics.HCENTER);
					g.drawString("\u6392\u540d", 20, top, 0);
					g.drawString("\u5206\u6570", 120, top, 0);

					int rank;
					if ((rank = configValues[22]) >= 0 && pendingParams[0] != 4)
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
						// The second board reads five scores from configValues 16..20.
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
					if (i == menuCursor) { setFillColor(0x1e); g.fillRoundRect(30, 30 + i * 30, 116, 25, 12, 12); }
					formatInt(textBuffer, i + 1);
					drawNumber(35, 40 + i * 30 + (i == menuCursor && frameTick % 8 == 7 ? -2 : -4));
					g.setColor(0);
					g.setFont(smallFont);
					switch (i)
					{
						case 0:
							g.drawString("\u8fd4\u56de\u6e38\u620f", 60, 38 + 30 * i + (i == menuCursor && frameTick % 8 == 7 ? -2 : -4), 0
							);
							break;
						case 1:
							g.drawString("\u5e2e\u52a9", 60, 38 + 30 * i + (i == menuCursor && frameTick % 8 == 7 ? -2 : -4), 0);
							break;
						case 2:
							g.drawString("\u58f0\u97f3", 60, 38 + 30 * i + (i == menuCursor && frameTick % 8 == 7 ? -2 : -4), 0);
							if (configValues[1] > 0) g.drawString("\u5f00", 120, 34 + 30 * i, 0);
							else g.drawString("\u5173", 120, 34 + 30 * i, 0);
							break;
						case 3:
							g.drawString("\u4e3b\u83dc\u5355", 60, 38 + 30 * i + (i == menuCursor && frameTick % 8 == 7 ? -2 : -4), 0
							);
							break;
						case 4:
							g.drawString("\u9000\u51fa\u6e38\u620f", 60, 38 + 30 * i + (i == menuCursor && frameTick % 8 == 7 ? -2 : -4), 0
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
				g.fillRect(0, 208 - barHeight, 176, barHeight);
				drawFooter("\u9009\u62e9", null, "\u8fd4\u56de");
				break;
			}
			case 30:
				blitWorkToFrame();
				g.setFont(smallFont);
				g.setColor(0);
				g.drawString("\u5ba2\u670d\u7535\u8bdd", 88, 40, Graphics.BOTTOM | Graphics.HCENTER);
				g.drawString("010-00000000", 88, 60, Graphics.BOTTOM | Graphics.HCENTER);
				g.drawString("\u7535\u5b50\u90ae\u4ef6", 88, 80, Graphics.BOTTOM | Graphics.HCENTER);
				g.drawString("support@studio.example", 88, 100, Graphics.BOTTOM | Graphics.HCENTER);
				g.drawString("\u516c\u53f8\u7f51\u7ad9", 88, 120, Graphics.BOTTOM | Graphics.HCENTER);
				g.drawString("www.studio.example", 88, 140, Graphics.BOTTOM | Graphics.HCENTER);
				g.drawString("GAMESOFT", centerX - 16, 170, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString("\u661f\u8fb0\u8f6f\u4ef6", centerX - 4, 170, Graphics.BOTTOM | Graphics.LEFT);
				break;
			default:
				break;
		}
	}
}
