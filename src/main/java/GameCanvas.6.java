import com.nokia.mid.ui.FullCanvas;

/**
 * Full-screen Nokia canvas whose per-screen key handling is driven by state; the key code being
 * handled is held in currentSlot.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    private int currentSlot = 0;
    private int cameraY = 0;

    /**
     * One byte script per level; the seven rows match the seven entries of levelLengths, and both
     * are indexed by stateVars[0].
     */
    byte[][] levelData2 = new byte[7][2500];

    private static final int[] levelLengths = { 14, 19, 24, 30, 36, 42, 42 };

    int[] choiceSlots = new int[5];
    int state = 0;

    int[] pendingParams = new int[8];

    int lastTileKind = 0;
    int coins = 0;
    int frameCounter = 0;

    int frameTick = 0;

    int[] dieRanges = new int[4];
    int[] cursorPos = new int[2];
    int menuCursor = 0;

    int mode = 0;
    /**
     * Each row keeps a counter in column 0 and a target in column 1; the counter is compared
     * against the target plus bonus.
     */
    int[][] cellTable = new int[10][7];
    int bonus = 0;

    int[] currentRow = new int[5];
    int hasStop = 0;
    int[] blockerTypes = new int[2];
    int[] coinSlots = new int[4];
    int index = 0;
    int currentChar = 0;
    int dropX = 0;
    int dropY = 0;

    int[] stateVars = new int[9];
    int alarmTimer = 0;

    byte[][] chunkBuffers = new byte[8][200];
    int[] progress = new int[3];

    int cellSize = 0;
    int blockCount = 0;

    /**
     * Columns used here: 0 and 1 are copied into cursorPos, 3 is the type, 4 and 5 are matched by
     * the current row, 9 is a value stepped by keys 1 and 3, and 10 is a used flag. Only the first
     * blockCount rows are scanned, so blockCount must not exceed 17.
     */
    int[][] blocks = new int[17][14];
    int clock = 0;

    int[] colorCache = new int[255];
    /**
     * Layout as used here: 1 is the sound flag, 0 and 3 give cellSize, 6..15 hold five score/level
     * pairs, 16..20 hold a second five-entry table, 21 and 22 hold the rank last written to each
     * table (-1 for none), and 23 and 24 hold the stored and maximum level.
     */
    int[] configValues = new int[30];

    int[] animOffset = new int[2];

    public static final byte[] defaultCodes = {0, 1, 2, 3};

    // Reacts to the last key (or timer tick) for the current screen.
    private void handleKeyInput() {
        // Digit keys arrive as their character codes, so 49 is '1' and 42 is '*'; negative codes
        // are the device keys noted per case.
        switch (state) {
            case 3:
                if (frameTick > 2) {
                    switchScreen(4);
                    return;
                }
                break;
            case 4:
                switch (currentSlot) {
                    case 49: // 1
                    case 50: // 2
                    case 51: // 3
                    case 52: // 4
                    case 53: // 5
                    case 54: // 6
                        menuCursor = currentSlot - 49;
                        repaintScreen();
                        // falls through to select the item
                    case -6: // Enter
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
                        // Wrapping returns and the other path breaks, but both reach the return
                        // after this switch.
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
                // -1 means no direction key was pressed. Directions run clockwise: 0 up, 1 right,
                // 2 down, 3 left.
                currentChar = -1;
                switch (currentSlot) {
                    case -6: // Right Soft Key
                    case 42:
                        switchScreen(22);
                        break;
                    case -4: // Right
                    case 54:
                        currentChar = 1;
                        break;
                    case -3: // Left
                    case 52:
                        currentChar = 3;
                        break;
                    case -2: // Down
                    case 56:
                        currentChar = 2;
                        break;
                    case -1: // Up
                    case 50:
                        currentChar = 0;
                        break;
                    // Steps column 9 of every type-6 block down by 2: 4 → 2 → 0 → 30.
                    case 49: // 1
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
                    // Steps column 9 up by 2: 28 → 30 → 2.
                    case 51: // 3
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
                    // Stored as direction + 1 (1..4) before any reversal, so it keeps the key that
                    // was pressed. The step is a quarter cell, but never below 2: cellSize 12
                    // gives 3, cellSize 6 gives 2.
                    animOffset[0] = currentChar + 1;
                    animOffset[1] = max(2, cellSize >> 2);

                    if (hasStop == 1) {
                        // Parsed as (currentChar + 2) & 3, which reverses the direction: right 1
                        // becomes left 3, and left 3 becomes right 1.
                        currentChar = currentChar + 2 & 3;
                    }

                    // dropY is borrowed as a row index here; -1 means no unused block faces this
                    // direction.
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
                        // A matching blocker sends the game to screen 9 at that block's position
                        // without marking the block as used.
                        if (blockerTypes[0] >= 0 && blockerTypes[1] == blocks[dropY][3]) {
                            cursorPos[0] = blocks[dropY][0];
                            cursorPos[1] = blocks[dropY][1];
                            switchScreen(9);
                            return;
                        }

                        blocks[dropY][10] = 1;

                        if (mode == 1) {
                            // In mode 1 a move only adds one cell to that direction's range. Note
                            // that currentChar is the direction after any reversal.
                            dieRanges[currentChar] += cellSize;
                            return;
                        }

                        // These scratch variables are reused. dropY must be assigned last, because
                        // it is still the row index while dropX is read.
                        index = blocks[dropY][3];
                        dropX = blocks[dropY][4];
                        dropY = blocks[dropY][5];

                        if (currentRow[0] >= 0 && cellTable[currentRow[0]][0] < cellTable[currentRow[0]][1]) {
                            currentChar = 0;

                            // The criterion chosen by currentRow[1] is: 0 compares the type, 1
                            // compares column 4, 2 compares (column 4 + 1 + column 5) & 3, and 3
                            // compares column 5. For example, column 4 = 2 and column 5 = 3 give 6
                            // & 3 = 2.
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

                                // The bonus counts toward the target. With a target of 5 and a
                                // bonus of 1, no new piece is loaded once the counter reaches 4.
                                if (cellTable[currentRow[0]][0] + bonus < cellTable[currentRow[0]][1]) {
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
                    // A queued screen takes priority over level progression and is cleared to -1
                    // once it has been used.
                    if (lastTileKind >= 0) {
                        switchScreen(lastTileKind);
                        lastTileKind = -1;
                        return;
                    }
                    // When the level count is reached, the game moves to the next level. Otherwise
                    // the same level is set up again.
                    if (coins >= levelLengths[stateVars[0]]) {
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
                    // Pairs are kept in descending order and scanned two slots at a time. The
                    // strict > keeps an older equal score ahead of the new one.
                    while (index < 10) {
                        if (frameCounter > configValues[6 + index]) {
                            currentChar = 8;
                            // Shifts pairs one place toward the end, starting from the last pair,
                            // which is dropped. For a hit at index 2, the values in 8/9 move to
                            // 10/11 and the old 14/15 are lost.
                            while (currentChar > index) {
                                configValues[6 + currentChar] = configValues[6 + currentChar - 2];
                                configValues[7 + currentChar] = configValues[7 + currentChar - 2];
                                currentChar -= 2;
                            }
                            configValues[6 + index] = frameCounter;
                            configValues[7 + index] = coins + 1;
                            // Rank 0..4 of the new entry.
                            configValues[21] = index / 2;
                            loadSaveData();
                            // menuCursor 0 selects this table on screen 20; the second table uses
                            // 1.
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
                        // Left and Right toggle between 0 and 1. Keys '1' and '2' choose directly,
                        // and Enter confirms. Any other key leaves the choice untouched.
                        frameCounter = (frameCounter == 0) ? 1 : 0;
                        return;
                    case 49: // 1
                    case 50: // 2
                        frameCounter = currentSlot - 49;
                        break;
                    default:
                        return;
                }
                // Choice 0 goes to screen 5 and choice 1 goes to screen 3.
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
                        coins = -100;
                        return;
                    case -4: // Right
                    case 54:
                        // Column 2 of block 0 can only be set while coins is zero or below, for
                        // example after Enter has set it to -100.
                        if (coins <= 0) {
                            blocks[0][2] = 1;
                            return;
                        }
                        break;
                    case -3: // Left
                    case 52:
                        if (coins <= 0) {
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
                        // The stored value is clock - 2, so a clock of 12 enters as 10. Entries
                        // shift one slot at a time, and the value in slot 20 is dropped.
                        if (clock - 2 > configValues[16 + index]) {
                            currentChar = 4;
                            while (currentChar > index) {
                                configValues[16 + currentChar] = configValues[16 + currentChar - 1];
                                currentChar--;
                            }
                            configValues[16 + index] = clock - 2;
                            configValues[22] = index;
                            loadSaveData();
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
                        if (coins < 41 && stateVars[6] != 10 && stateVars[6] != 3 && stateVars[3] == 3) {
                            stateVars[6] = 0;
                            progress[2] = 0;
                            stateVars[3] = 6;
                            // Steps past the rest of a zero-terminated entry, including its
                            // terminating zero, before the command scan begins.
                            if (stateVars[8] == 1) {
                                stateVars[8] = 0;
                                // skip to the end of the zero-terminated entry
                                while (readLevelByte(levelData2[stateVars[0]], stateVars[1]++) != 0) {
                                }
                            }
                            // step over the level commands until a stop command
                            index = 1;
                            // Each advance covers the command byte and its operands. Commands 2
                            // and 9 take no operands, 1, 5 and 6 take one, 7 and 8 take two, and 4
                            // takes three. Command 6 is also followed by a zero-terminated run.
                            // Commands 0 and 3 end the scan without advancing, so the offset is
                            // left on them.
                            while (index == 1) {
                                switch (readLevelByte(levelData2[stateVars[0]], stateVars[1])) {
                                    case 0:
                                        index = 0;
                                        // Command 0 ends the script, so the level restarts in mode
                                        // 0 on screen 6.
                                        mode = 0;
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
                                        while (readLevelByte(levelData2[stateVars[0]], stateVars[1]++) != 0) {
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
                        if (coins < 41) {
                            // A finished level count resets both the live and the stored level,
                            // then saves. Otherwise the current level is replayed.
                            if (coins >= levelLengths[stateVars[0]]) {
                                coins = 0;
                                configValues[23] = 0;
                                loadSaveData();
                                switchScreen(3);
                                return;
                            }
                            mode = 0;
                            initLevel();
                            switchScreen(6);
                            return;
                        }
                        break;
                    case -5:
                        if (stateVars[6] == 6) {
                            // Raises progress[0] to alarmTimer. Any excess over stateVars[7] is
                            // removed by copying between buffer i and buffer i + excess. For
                            // example, alarmTimer 8 with stateVars[7] 6 pairs 0 with 2 through 5
                            // with 7, then both counts drop to 6. The highest buffer reached is
                            // alarmTimer - 1, so alarmTimer must not exceed the 8 buffers.
                            if (progress[0] < alarmTimer) {
                                progress[0] = alarmTimer;
                                progress[1] = 0;
                                progress[2] = 0;
                                dropY = progress[0] - stateVars[7];
                                if (dropY > 0) {
                                    index = 0;
                                    while (index < stateVars[7]) {
                                        copyChunk(chunkBuffers[index], chunkBuffers[index + dropY]);
                                        index++;
                                    }
                                    progress[0] = alarmTimer = stateVars[7];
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
                    case 49: // 1
                    case 50: // 2
                    case 51: // 3
                        mode = currentSlot - 49;
                        // falls through to select the mode
                    case -6: // Enter
                    case -5:
                        switch (mode) {
                            case 0:
                                // Mode 0 resumes from the stored level. If a maximum level is
                                // recorded, the level picker on screen 25 is shown first.
                                coins = configValues[23];
                                switchScreen(configValues[24] > 0 ? 25 : 5);
                                return;
                            case 1:
                                // Modes 1 and 2 show screen 23 or 24 first while their flag in
                                // configValues is still 0.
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
                            mode = 0;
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
                        loadSaveData();
                        // Item 2 of screen 4 opens this screen, so the cursor is put back on it.
                        if (pendingParams[0] == 4) {
                            menuCursor = 2;
                        } else if (pendingParams[0] == 22) {
                            menuCursor = 2;
                        }
                        goBack();
                        break;
                    case -6: // Enter
                    case -5:
                        switch (menuCursor) {
                            case 0:
                                // Toggles between 0 and 1, then starts or stops sound to match.
                                if (configValues[1] == 0) {
                                    configValues[1]++;
                                } else {
                                    configValues[1] = 0;
                                }
                                if (configValues[1] != 0) {
                                    playSoundIfChanged(2);
                                    return;
                                }
                                stopSound();
                                return;
                            case 1:
                                // configValues[3] cycles -1 → 0 → 1 → -1. cellSize shrinks by
                                // twice that value: with configValues[0] = 12 it becomes 14, 12 or
                                // 10.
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
                        // When entered from screen 22, items 1 and 2 are skipped, so the cursor
                        // always settles on 0. From anywhere else it moves one step with wrap.
                        do {
                            if (++menuCursor >= 3) {
                                menuCursor = 0;
                            }
                            if (pendingParams[0] != 22) {
                                return;
                            }
                        } while (menuCursor == 1 || menuCursor == 2);
                        return;
                    case -1: // Up
                        do {
                            if (--menuCursor < 0) {
                                menuCursor = 2;
                            }
                            if (pendingParams[0] != 22) {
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
                        // Item 1 opens this screen from both screen 4 and screen 22, so the cursor
                        // is restored to it.
                        if (pendingParams[0] == 4) {
                            menuCursor = 1;
                        } else if (pendingParams[0] == 22) {
                            menuCursor = 1;
                        }
                        goBack();
                        break;
                    case -4: // Right
                        // menuCursor selects a page out of colorCache[3] pages, and colorCache[2]
                        // is the line within that page. Changing page resets the line to 0.
                        if (menuCursor < colorCache[3] - 1) {
                            menuCursor++;
                            colorCache[2] = 0;
                            return;
                        }
                        break;
                    case -3: // Left
                        if (menuCursor > 0) {
                            menuCursor--;
                            colorCache[2] = 0;
                            return;
                        }
                        break;
                    case -2: // Down
                        // colorCache[colorCache[4] + menuCursor] holds a further index. The value
                        // at that index is the line count of the page, and the line stays below
                        // it.
                        if (menuCursor < colorCache[3]
                                && colorCache[2] < colorCache[colorCache[colorCache[4] + menuCursor]] - 1) {
                            colorCache[2]++;
                            return;
                        }
                        break;
                    case -1: // Up
                        if (menuCursor < colorCache[3] && colorCache[2] > 0) {
                            colorCache[2]--;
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
                        if (pendingParams[0] == 4) {
                            menuCursor = 3;
                        }
                        goBack();
                        break;
                    case -4: // Right
                        // The second table can only be selected once configValues[5] is 1.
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
                    case 49: // 1
                    case 50: // 2
                        frameCounter = currentSlot - 49;
                        // falls through to confirm
                    case -5: // Enter
                        if (frameCounter == 0) {
                            // reset all stored settings and records
                            index = 0;
                            // Wipes every setting and record, then sets the non-zero defaults:
                            // sound on, value 2 set to 1, and no highlighted rank in either table.
                            while (index < 30) {
                                configValues[index] = 0;
                                index++;
                            }
                            configValues[1] = 1;
                            configValues[2] = 1;
                            configValues[21] = -1;
                            configValues[22] = -1;
                            configValues[29] = 24522;
                            // The reset values are written immediately, and the game restarts at
                            // screen 1 with sound stopped.
                            saveRecords(configValues, 50, defaultCodes, checksum(defaultCodes));
                            menuCursor = 0;
                            stopSound();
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
                        loadSaveData();
                        goBack();
                        break;
                    case 49: // 1
                    case 50: // 2
                    case 51: // 3
                    case 52: // 4
                    case 53: // 5
                        menuCursor = currentSlot - 49;
                        // falls through to select the item
                    case -6: // Enter
                    case -5:
                        switch (menuCursor) {
                            case 0:
                                menuCursor = 0;
                                loadSaveData();
                                goBack();
                                return;
                            case 1:
                                switchScreen(19);
                                return;
                            case 2:
                                // Toggles sound between 0 and 1, just as item 0 of screen 18 does.
                                configValues[1] = (configValues[1] > 0) ? 0 : 1;
                                if (configValues[1] != 0) {
                                    playSoundIfChanged(2);
                                    return;
                                }
                                stopSound();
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
                    case -6: // Enter
                    case -5:
                        switchScreen(5);
                        return;
                    case -4: // Right
                        // Cycles through 0..configValues[24] inclusive, wrapping at both ends.
                        // With a maximum of 3, Right goes 3 → 0 and Left goes 0 → 3.
                        if (coins < configValues[24]) {
                            coins++;
                            return;
                        }
                        coins = 0;
                        return;
                    case -3: // Left
                        if (coins > 0) {
                            coins--;
                            return;
                        }
                        coins = configValues[24];
                        return;
                    default:
                        break;
                }
                return;
            case 30:
                switch (currentSlot) {
                    case -7: // Back
                    case -5: // Enter
                        if (pendingParams[0] == 4) {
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
}
