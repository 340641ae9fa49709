import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

public class GameCanvas extends FullCanvas implements Runnable {
	
	// ===== FIELDS WITH JAVADOCS =====
	/** Randomizer used for all in-game rolls. */
	private Random random;
	
	/** Raw text data, split into pages by {@code loadLevel()}. */
	byte[] levelData = new byte[3100];
	
	/** Per-level script bytes; {@link #coins} selects the current one. */
	byte[][] levelScripts = new byte[42][200];
	
	/** Base values; entry 2 initialises field 6 of each new vehicle. */
	private static final int[] rewardTable = new int[]{400, 2000, 2500, 1500};
	
	/** Per-type base values (pairs: base, random range). */
	private static final int[] eventTable = new int[]{0, 4, 9, 1, 6, 3, 4, 1, 10, 1, 5, 1, 11, 1, 12, 1, 0, 1};
	
	/** Per-type spawn weights. */
	private static final int[] damageTable = new int[]{7, 4, 3, 2, 1, 1, 1, 1};
	
	/** Number of active entries in {@link #enemyStates} (type IDs). */
	int eventCount = 0;
	
	/** Shuffled type IDs for the current spawn wave. */
	int[] enemyStates = new int[30];
	
	/** Number of entries remaining in {@link #laneOrder}. */
	int enemyCount = 0;
	
	/** Shuffled entry points (0-3) for new vehicles. */
	int[] laneOrder = new int[6];
	
	/** Number of entries remaining in {@link #choiceSlots}. */
	int cursorIndex = 0;
	
	/** Shuffled lane slots (0-2) for new vehicles. */
	int[] choiceSlots = new int[5];
	
	/** Active screen state. */
	int state = 0;
	
	/** Last tile kind; -1 when none. */
	int lastTileKind = 0;
	
	/** Index of the current level script in {@link #levelScripts}. */
	int coins = 0;
	
	/** Frame counter, reset on level start. */
	int frameCounter = 0;
	
	/** Unscripted play: per-position timer ranges. */
	int[] dieRanges = new int[4];
	
	/** Per-position timer values, randomised at level start. */
	int[] dieValues = new int[4];
	
	/** Pixel X offset of the playfield origin (adjusted for screen centering). */
	int originX = 0;
	
	/** Pixel Y offset of the playfield origin. */
	int originY = 0;
	
	/** Playfield width in pixels. */
	int pointerX = 0;
	
	/** Playfield height in pixels. */
	int pointerY = 0;
	
	/** X coordinate of the playfield midpoint. */
	int centerX = 0;
	
	/** Y coordinate of the playfield midpoint. */
	int centerY = 0;
	
	/** Currently highlighted menu entry. */
	int menuCursor = 0;
	
	/** Game mode: 0 = scripted levels, 1 = unscripted play. */
	int mode = 0;
	
	/** Bitmask of allowed types for the current level. */
	int allowedMask = 0;
	
	/** Range pair set for unscripted play. */
	int[] rangeBounds = new int[2];
	
	/** Spawn counter, reset on level start. */
	int carsSpawned = 0;
	
	/** Row index of the level script's end marker; -1 while parsing. */
	int columnCount = 0;
	
	/** Per-row script data: {@code [row][field]}. */
	int[][] cellTable = new int[10][7];
	
	/** Number of entries in {@link #gridCells}. */
	int pieceCount = 0;
	
	/** Script opcode-0 entries: {@code [entry][row, d0, d1, d2, d3]}; -1 = unused. */
	int[][] gridCells = new int[5][5];
	
	/** Row index of the script opcode-1 entry, or -1. */
	int[] activeCell = new int[2];
	
	/** Number of pending entries in {@link #currentRow} (at most 3). */
	int bonus = 0;
	
	/** Script opcode-2 entry: {@code [row, kind, pending0, pending1, pending2]}; row is -1 if none. */
	int[] currentRow = new int[5];
	
	/** Number of entries in {@link #links}. */
	int linkCount = 0;
	
	/** Script opcode-3 entries: {@code [entry][row, type, value]}. */
	int[][] links = new int[8][3];
	
	/** Set to 1 by script opcode 4. */
	int displayMode = 0;
	
	/** Set to 1 by script opcode 5. */
	int hasStop = 0;
	
	/** {@code [count, entry0, entry1, ...]}: entry points whose new vehicles get flag 10 set. */
	int[] levelList = new int[5];
	
	/** Set to 1 by script opcode 7; in scripted mode new vehicles then use lane slot 1. */
	int blinkTimer = 0;
	
	/** Row index of the script opcode-8 entry, or -1. */
	int bonusSlot = 0;
	
	/** Script opcode-9 entry: {@code [row, type]}; row is -1 if none. */
	int[] blockerTypes = new int[2];
	
	/** Set to 1 by script opcode 10; new vehicles are then type 6 or 7 placed around the centre. */
	int bossPhase = 0;
	
	/** Level-start timer, set to 1000 on level start. */
	int animTimer = 0;
	
	/** Unscripted play: random timer set at level start. */
	int comboTimer = 0;
	
	/** Effect counter, reset on level start. */
	int effectCount = 0;
	
	/** Scratch buffer: time parts for seeding, then column/line counters while paging text. */
	int[] coinSlots = new int[4];
	
	/** Shared loop/scan cursor. */
	int index = 0;
	
	/** Current text byte while paging. */
	int currentChar = 0;
	
	/** Scratch value used while scaling coordinates, parsing scripts and paging text. */
	int dropX = 0;
	
	/** Scratch value used while scaling coordinates, parsing scripts and paging text. */
	int dropY = 0;
	
	/** Small reusable state block. */
	int[] stateVars = new int[9];
	
	/** Timer, reset on level start. */
	int bonusTimer = 0;
	
	/** Set to 1 once loading finishes. */
	int cursorVisible = 0;
	
	/** Effective cell size from the saved settings. */
	int cellSize = 0;
	
	/** Number of active entries in {@link #blocks}. */
	int blockCount = 0;
	
	/** Vehicle state, 14 ints each: x, y, heading, type, entry point, lane slot, ... */
	int[][] blocks = new int[17][14];
	
	/**
	 * Text page index: [0] lines per page, [1] columns per line, [3] section count,
	 * [4] end of the break list; page breaks from index 5, section markers after them.
	 */
	int[] colorCache = new int[255];
	
	/** Persistent settings loaded from the "traphic" record. */
	int[] configValues = new int[30];
	
	/** Entry geometry for the four sides, 60 ints each, in groups of four. */
	int[] grid = new int[240];
	
	/** Pair of offsets, reset on level start. */
	int[] animOffset = new int[2];
	
	/** Candidate types used while filling pending entries. */
	int[] candidateTypes = new int[8];
	
	/** Default bytes written to the settings record on first run. */
	public static final byte[] defaultCodes = new byte[]{0, 1, 2, 3};
	/**
	 * Spawn a new vehicle from the supplied entry point.
	 *
	 * @param entryPoint side 0-3; negative = random
	 * @param cellIndex lane slot 0-2; negative = random
	 */
	private void spawnVehicle(int entryPoint, int cellIndex) {
		// 17 is the number of rows in blocks.
		if(blockCount >= 17) {
			return;
		}
		
		// Refill the entry-point shuffle pool if needed
		if(enemyCount <= 0) {
			// Every side appears once plus two random repeats, so any six spawns from one pool use
			// each side at least once.
			for(int i = 0; i < 6; ++i) {
				laneOrder[i] = i < 4 ? i : randomRange(0, 4);
			}
			
			// Shuffles the filled entries in place, swapping a randomly picked entry into each
			// position from the end.
			int remaining = 6;
			while(remaining > 0) {
				int bound = remaining--;
				int pick = randomRange(0, bound);
				int swap = laneOrder[pick];
				laneOrder[pick] = laneOrder[remaining];
				laneOrder[remaining] = swap;
			}
			enemyCount = 6;
		}
		
		// Refill the lane slot shuffle pool if needed
		if(cursorIndex <= 0) {
			// Each lane slot 0-2 appears once plus two random repeats.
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
			cursorIndex = 5;
		}
		
		// Refill the type pool from the allowed types if needed
		if(this.eventCount <= 0) {
			this.eventCount = 0;
			
			for(int type = 0; type < 8; ++type) {
				if((allowedMask & 1 << type) != 0) {
					// Each allowed type is added its weight plus a random extra. The weights sum
					// to 20, so with all eight types allowed the extras must total at most 10 to
					// fit the 30 slots of enemyStates.
					for(int copies = damageTable[type] + randomRange(0, 2); copies > 0; --copies) {
						enemyStates[this.eventCount++] = type;
					}
				}
			}
			
			int remaining = this.eventCount;
			while(remaining > 0) {
				int bound = remaining--;
				int pick = randomRange(0, bound);
				int swap = enemyStates[pick];
				enemyStates[pick] = enemyStates[remaining];
				enemyStates[remaining] = swap;
			}
		}
		
		// Pick the type (or a forced type 6/7 while bossPhase is set)
		int state;
		if(bossPhase == 1) {
			int count = 0;
			
			for(int i = 0; i < blockCount; ++i) {
				if(blocks[i][3] == 7) {
					++count;
				}
			}
			
			// Type 7 is picked while type-7 vehicles number at most half the fleet. With 5
			// vehicles, 2 of them type 7, 2 <= 5 / 2 picks 7 again.
			state = count <= blockCount / 2 ? 7 : 6;
		} else {
			state = enemyStates[this.eventCount--];
		}
		
		// Fall back to the first allowed type
		if(state == 8 && mode == 0 || state != 8 && (1 << state & allowedMask) == 0) {
			// Type 8 is kept only in unscripted mode, and any other type must be in allowedMask.
			// With an empty mask the loop leaves the type at 8.
			for(state = 0; state < 8 && ((1 << state & allowedMask) == 0); ++state) {
			}
		}
		
		// Place vehicle at its origin cell (already in pixel coords)
		blocks[blockCount][3] = state;
		blocks[blockCount][6] = rewardTable[2];
		int typeOffset = state << 1;
		// Type 1 has base 9, so a roll of 0 gives 9 * 9 = 81.
		blocks[blockCount][8] = (eventTable[typeOffset] + randomRange(0, eventTable[typeOffset + 1])) * 9;
		if(entryPoint < 0) {
			entryPoint = laneOrder[--enemyCount];
		}
		
		if(cellIndex < 0) {
			cellIndex = choiceSlots[--cursorIndex];
		}
		
		int tempY;
		int tempX;
		// Types 7 and 8, and scripted levels with opcode 7, always use lane slot 1. tempY keeps
		// the slot for the grid index below.
		tempX = tempY = (state == 8 || state == 7 || (mode == 0 && blinkTimer == 1)) ? 1 : cellIndex;
		
		blocks[blockCount][5] = tempX;
		// Grid index of the first four-int group. Lane slot 0 starts the side's 60-int block, slot
		// 1 sits at +24 and slot 2 at +36. Entry 2, slot 2 gives 120 + 36 = 156.
		tempX = entryPoint * 60 + (tempY == 0 ? 0 : (tempY + 1) * 12);
		blocks[blockCount][11] = tempX;
		blocks[blockCount][12] = 0;
		blocks[blockCount][0] = this.grid[tempX];
		blocks[blockCount][1] = this.grid[tempX + 1];
		
		// Hold back while the previous vehicle from this entry point is still near the edge
		int other;
		// Finds the latest vehicle from the same side. Type-7 vehicles placed during the boss
		// phase have side -1 and never match.
		for(other = blockCount - 1; other >= 0 && (blocks[other][4] != entryPoint); --other) {
		}
		
		if(other >= 0) {
			tempX = blocks[other][0];
			tempY = blocks[other][1];
			// Within 12 pixels of any playfield edge counts as near the edge.
			if(tempX <= this.originX + 12 || tempX >= this.originX + this.pointerX - 12 || tempY <= this.originY + 12 || tempY >= this.originY + this.pointerY - 12) {
				// Leaves without advancing blockCount, so the partly written slot is overwritten
				// by the next spawn. The type pool count is raised by one first.
				++this.eventCount;
				return;
			}
		}
		
		// Heading points at the opposite side in steps of 8 out of 32, the same step as the +8 &
		// 31 rotation in loadLevel. Entry 1 gives (3 & 3) << 3 = 24.
		blocks[blockCount][2] = (entryPoint + 2 & 3) << 3;
		blocks[blockCount][4] = entryPoint;
		// this.state is the screen state, not the local type.
		blocks[blockCount][10] = (this.state == 1) ? 1 : 0;
		blocks[blockCount][7] = 0;
		blocks[blockCount][9] = 0;
		blocks[blockCount][13] = 0;
		if(mode == 0) {
			for(other = 0; other < levelList[0]; ++other) {
				if(entryPoint == levelList[other + 1]) {
					blocks[blockCount][10] = 1;
					break;
				}
			}
		}
		
		if(bossPhase == 1) {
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
					
					// Stops at the first vehicle closer than 10. other == blockCount means the
					// spot is clear.
					for(other = 0; other < blockCount && (distance(tempX, tempY, blocks[other][0], blocks[other][1]) >= 10); ++other) {
					}
				} while(other < blockCount);
				
				blocks[blockCount][0] = tempX;
				blocks[blockCount][1] = tempY;
			}
		}
		
		// The vehicle only counts from here. Every earlier return leaves blockCount unchanged.
		++blockCount;
	}
	
	/** Reset per-level counters, optionally also the level index. */
	private void resetState(int resetLevel) {
		this.frameCounter = 0;
		if(resetLevel != 0) {
			this.coins = 0;
		}
		
		this.menuCursor = 0;
	}
	
	/** Append a randomly chosen pending entry to the active row. */
	private void loadPendingPiece() {
		int value = 0;
		// At most three pending entries, kept in currentRow[2..4] and cell columns 3-5.
		// currentRow[0] must be a valid row.
		if(this.bonus <= 2) {
			
			int type;
			switch(this.currentRow[1]) {
				
				case 0:
					int count = 0;
					
					for(type = 0; type < 8; ++type) {
						if((this.allowedMask & 1 << type) != 0) {
							this.candidateTypes[count++] = type;
						}
					}
					
					type = this.currentRow[2 + this.bonus] = this.candidateTypes[this.randomRange(0, count)];
					// Kind 0 stores a type as -(base * 9) - 4, the encoding opcode 0 also uses;
					// type 1 gives -85. Kinds 1-3 map to 1-4, 5-8 and 9-11.
					value = -eventTable[type << 1] * 9 - 4;
					break;
				case 1:
					type = this.currentRow[2 + this.bonus] = this.randomRange(0, 4);
					value = type + 1;
					break;
				case 2:
					type = this.currentRow[2 + this.bonus] = this.randomRange(0, 4);
					value = type + 5;
					break;
				
				case 3:
					type = this.currentRow[2 + this.bonus] = this.randomRange(0, 3);
					value = type + 9;
			}
			
			this.cellTable[this.currentRow[0]][3 + this.bonus] = value;
			++this.bonus;
		}
	}
	
	/** Remove the first pending entry from the active row. */
	private void popPendingPiece() {
		if(this.bonus > 0) {
			int i;
			for(i = 0; i < 1; ++i) {
				// Runs once, so only the first pending entry is shifted forward.
				this.currentRow[2 + i] = this.currentRow[3 + i];
				this.cellTable[this.currentRow[0]][3 + i] = this.cellTable[this.currentRow[0]][4 + i];
			}
			
			// i is 1 here, so this clears column 4.
			this.cellTable[this.currentRow[0]][3 + i] = 0;
			--this.bonus;
		}
	}
	
	/** Initialise per-level runtime state (script rows, counters, etc.). */
	private void initLevel() {
		this.animTimer = 1000;
		this.carsSpawned = 0;
		this.blockCount = 0;
		this.eventCount = 0;
		this.enemyCount = 0;
		this.cursorIndex = 0;
		this.effectCount = 0;
		this.bonus = 0;
		// -1 means the level has no opcode-2 row; checked at the end of initLevel.
		this.currentRow[0] = -1;
		this.levelList[0] = 0;
		this.hasStop = 0;
		this.displayMode = 0;
		this.blinkTimer = 0;
		this.blockerTypes[0] = -1;
		this.bossPhase = 0;
		this.pieceCount = 0;
		this.linkCount = 0;
		this.bonusSlot = -1;
		this.activeCell[0] = -1;
		this.bonusTimer = 0;
		this.animOffset[0] = 0;
		this.animOffset[1] = 0;
		if(this.mode == 0) {
			this.frameCounter = 0;
			int pos = 0;
			
			// Skip the zero-terminated header
			while(byteValueAt(this.levelScripts[this.coins], pos++) != 0) {
			}
			
			// The allowed-type byte follows the zero-terminated header.
			this.allowedMask = byteValueAt(this.levelScripts[this.coins], pos++);
			
			// One opcode per row; opcodes 4-7 and 10 only set flags and take no row
			int row = 0;
			// Parsing runs until opcode 11 stores its row in columnCount. The end marker must fall
			// within the 10 rows of cellTable.
			for(this.columnCount = -1; this.columnCount < 0;) {
				int slot;
				for(slot = 0; slot < 7; ++slot) {
					this.cellTable[row][slot] = 0;
				}
				
				// Flag opcodes step row back, so the next opcode reuses the same row. An unknown
				// opcode leaves a zeroed row.
				switch(byteValueAt(this.levelScripts[this.coins], pos++)) {
					case 0:
						this.cellTable[row][1] = byteValueAt(this.levelScripts[this.coins], pos++);
						this.gridCells[this.pieceCount][0] = row;
						
						for(slot = 1; slot < 5; ++slot) {
							this.dropY = byteValueAt(this.levelScripts[this.coins], pos++);
							// A byte of 255 marks an absent value, stored as -1.
							if(this.dropY == 255) {
								this.dropY = -1;
							}
							
							this.gridCells[this.pieceCount][slot] = this.dropY;
						}
						
						if(this.gridCells[this.pieceCount][1] >= 0) {
							this.cellTable[row][3] = -eventTable[this.gridCells[this.pieceCount][1] << 1] * 9 - 4;
						} else {
							this.cellTable[row][3] = -129;
						}
						
						slot = 4;
						// Present values fill columns 4 onward without gaps, so a column's meaning
						// depends on which values are present.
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
						this.cellTable[row][1] = byteValueAt(this.levelScripts[this.coins], pos++) * this.cellSize;
						this.activeCell[0] = row;
						this.cellTable[row][3] = 12;
						break;
					case 2:
						this.cellTable[row][1] = byteValueAt(this.levelScripts[this.coins], pos++);
						this.currentRow[0] = row;
						this.currentRow[1] = byteValueAt(this.levelScripts[this.coins], pos++);
						break;
					case 3: {
						this.links[this.linkCount][0] = row;
						int type;
						this.links[this.linkCount][1] = type = byteValueAt(this.levelScripts[this.coins], pos++);
						this.cellTable[row][1] = byteValueAt(this.levelScripts[this.coins], pos++);
						this.links[this.linkCount][2] = byteValueAt(this.levelScripts[this.coins], pos++);
						this.cellTable[row][3] = 14;
						this.cellTable[row][4] = -eventTable[type << 1] * 9 - 4;
						++this.linkCount;
						break;
					}
					case 4:
						this.displayMode = 1;
						--row;
						break;
					case 5:
						this.hasStop = 1;
						--row;
						break;
					
					case 6:
						// levelList holds at most four sides after its count.
						this.levelList[this.levelList[0] + 1] = byteValueAt(this.levelScripts[this.coins], pos++);
						++this.levelList[0];
						--row;
						break;
					
					case 7:
						this.blinkTimer = 1;
						--row;
						break;
					case 8:
						this.bonusSlot = row;
						this.cellTable[row][1] = byteValueAt(this.levelScripts[this.coins], pos++);
						this.cellTable[row][3] = 14;
						break;
					case 9: {
						this.blockerTypes[0] = row;
						int type;
						this.blockerTypes[1] = type = byteValueAt(this.levelScripts[this.coins], pos++);
						this.cellTable[row][1] = byteValueAt(this.levelScripts[this.coins], pos++);
						this.cellTable[row][3] = 14;
						this.cellTable[row][4] = -eventTable[type << 1] * 9 - 4;
						break;
					}
					case 10:
						this.bossPhase = 1;
						--row;
						break;
					case 11:
						this.columnCount = row;
				}
				
				++row;
			}
			
			for(int i = 0; i < 4; ++i) {
				this.dieValues[i] = this.randomRange(0, this.cellSize);
			}
		} else {
			this.allowedMask = 1;
			this.rangeBounds[0] = 0;
			this.rangeBounds[1] = 10;
			
			for(int i = 0; i < 4; ++i) {
				this.dieRanges[i] = 2 * this.cellSize;
				this.dieValues[i] = this.randomRange(0, this.dieRanges[i]);
			}
			
			// With cellSize 6 this is between 90 and 180 or so.
			this.comboTimer = this.randomRange(15, 30) * this.cellSize;
		}
		
		// A level with an opcode-2 row starts with two pending entries.
		if(this.currentRow[0] >= 0) {
			this.loadPendingPiece();
			this.loadPendingPiece();
		}
	}
	
	/** Seed the randomizer, lay out the playfield, load settings and page the text data. */
	private void loadLevel() {
		this.getTimeParts(this.coinSlots);
		this.random.setSeed(this.coinSlots[0] + this.coinSlots[1] + this.coinSlots[2] + this.coinSlots[3]);
		this.pointerX = 176;
		this.pointerY = 208;
		
		// Screen layout
		this.originX = (176 - this.pointerX) >> 1;
		// For the fixed 176 by 208 playfield the origin is (0, 0) and the centre (88, 104).
		this.originY = (208 - this.pointerY) >> 1;
		this.centerX = this.originX + this.pointerX / 2;
		this.centerY = this.originY + this.pointerY / 2;
		
		// Copy the first side's geometry, then rotate it for the other three sides
		int span;
		for(this.index = 0; this.index < 60; ++this.index) {
			this.grid[this.index] = gridTemplate[this.index];
		}
		
		while(this.index < 240) {
			// Each side is the previous side turned a quarter: (x, y) becomes (-y, x), field 2 is
			// kept and the heading advances by 8 modulo 32.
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
			// Only coordinates of exactly ±66 or ±200 are rescaled, and they keep their sign. On a
			// 176 by 208 playfield, x = 66 becomes 94 and y = -200 becomes -160, before the centre
			// is added.
			if(absoluteValue(this.dropX) == 66) {
				this.dropX = ((this.pointerX >> 1) + 6) * (this.dropX / 66);
			} else if(absoluteValue(this.dropX) == 200) {
				this.dropX = ((this.pointerX >> 1) + 56) * (this.dropX / 200);
			}
			
			if(absoluteValue(this.dropY) == 66) {
				this.dropY = ((this.pointerY >> 1) + 6) * (this.dropY / 66);
			} else if(absoluteValue(this.dropY) == 200) {
				this.dropY = ((this.pointerY >> 1) + 56) * (this.dropY / 200);
			}
			
			this.grid[this.index] = this.dropX + this.centerX;
			this.grid[this.index + 1] = this.dropY + this.centerY;
			if(this.grid[this.index + 2] == 46) {
				// Sides 0 and 2 scale field 2 by the playfield height, sides 1 and 3 by the width.
				// A 46 on side 0 becomes 208 / 2 - 20 + 6 = 90.
				span = (this.index / 60 % 2 == 0) ? this.pointerY : this.pointerX;
				this.grid[this.index + 2] = span / 2 - 20 + 6;
			} else if(this.grid[this.index + 2] == 80) {
				span = (this.index / 60 % 2 == 0) ? this.pointerY : this.pointerX;
				this.grid[this.index + 2] = span / 2 - 20 + 56;
			} else if(this.grid[this.index + 2] == 120) {
				span = (this.index / 60 % 2 == 0) ? this.pointerY : this.pointerX;
				this.grid[this.index + 2] = span / 2 + 40 + 56;
			}
		}
		
		// Load settings blob (traphic record); reset it to defaults if the check value is missing
		loadIntArray(this.configValues, 30, "traphic");
		// Any value other than 24522 in slot 29 resets all 30 settings to defaults.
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
		this.colorCache[0] = 7;
		this.colorCache[1] = 30;
		
		this.dropY = 0;
		this.coinSlots[0] = 0;
		this.coinSlots[1] = -1;
		this.dropX = 5;
		this.index = 0;
		
		// The page list starts at index 5 and is only checked here. A '[' can add three entries in
		// one step and a page end adds one.
		while(this.dropX < 255) {
			
			this.currentChar = byteValueAt(this.levelData, this.index);
			if(this.currentChar == 0) break;
			// Values outside 0-127 start a three-byte sequence that is skipped whole and counted
			// as three columns.
			if(this.currentChar < 0 || currentChar > 127) {
				// Non-ASCII value: three bytes, counted as three columns
				this.index += 3;
				this.coinSlots[0] += 3;
			} else {
				
				if(this.currentChar == '[') {
					// A section that starts right after a page break drops that break, so no empty
					// page is left in front of it.
					if(this.coinSlots[1] == 0) {
						--this.dropX;
					}
					
					if(this.dropX > 5) {
						this.colorCache[this.dropX++] = this.index;
					}
					
					this.colorCache[this.dropX++] = -1;
					this.colorCache[this.dropX++] = this.index;
					
					this.dropY = 1;
					this.coinSlots[1] = -1;
				}
				++this.index;
				// Spaces and carriage returns at the start of a line take no column.
				if(this.coinSlots[0] > 0 || (!(this.currentChar == ' ' || this.currentChar == '\r'))) {
					++this.coinSlots[0];
				}
			}
			
			// A line ends at a carriage return after some text, or at 30 columns. A page ends
			// after 7 lines, and the line holding a '[' always closes its page.
			if((this.coinSlots[0] > 0 && (this.currentChar == '\r')) || (this.coinSlots[0] >= this.colorCache[1])) {
				this.coinSlots[0] = 0;
				++this.coinSlots[1];
				if(this.dropY != 1 && this.coinSlots[1] < this.colorCache[0]) continue;
				this.dropY = 0;
				this.coinSlots[1] = 0;
				this.colorCache[this.dropX++] = this.index;
			}
		}
		
		this.colorCache[this.dropX++] = this.index;
		
		// Append the indices of the section markers after the page list
		this.dropY = 0;
		
		// Marker positions are appended right after the page list. Their count goes in [3] and the
		// list end in [4].
		for(this.index = 5; this.index < this.dropX; ++this.index) {
			if(this.colorCache[this.index] < 0) {
				this.colorCache[this.dropX + this.dropY] = this.index;
				++this.dropY;
			}
		}
		
		this.colorCache[3] = this.dropY;
		this.colorCache[4] = this.dropX;
		this.dropY = 0;
		
		// Replace each section marker with its page count
		for(this.index = this.dropX - 1; this.index >= 5; --this.index) {
			// Walking backwards, each marker becomes the number of entries before the next marker,
			// less 2. A marker followed by four entries stores 2.
			if(this.colorCache[this.index] < 0) {
				this.colorCache[this.index] = this.dropY - 2;
				this.dropY = 0;
			} else {
				++this.dropY;
			}
		}
		this.cursorVisible = 1;
		
		// Cell size from the settings
		this.cellSize = this.configValues[0] - (this.configValues[3] << 1);
		
		// mode
		this.mode = (this.configValues[5] == 0) ? 0 : 1;
		
		this.switchScreen(2);
		
		// -1 marks that no tile kind has been seen yet.
		this.lastTileKind = -1;
		
		this.setTimer(10, 0);
	}
	
}
