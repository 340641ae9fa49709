import com.nokia.mid.ui.FullCanvas;

// Game canvas: holds the game state and the per-tick update routine.
public class GameCanvas extends FullCanvas implements Runnable {
    private static final int MODE_TIME = 0;
    private static final int MODE_ENDLESS = 1;

    private int menuIndex = 0;       // currently selected item
    boolean introShown = false;

    /**
     * One script per row, indexed by stateVars[0], with a matching levelLengths entry.
     */
    byte[][] levelData2 = new byte[7][2500]; // level text data

    /**
     * [0] is the speed gain per tick; [1..3] are the speed caps for kinds 0..2.
     */
    private static final int[] rewardTable = { 400, 2000, 2500, 1500 };
    /**
     * One sine period in 32 steps with amplitude 21. (index + 24) & 31 gives the other axis.
     */
    private static final int[] sineTable = { 0, 4, 8, 11, 15, 17, 19, 20, 21, 20, 19, 17, 15, 11, 8, 4, 0, -4, -8, -11,
            -15, -17, -19, -20, -21, -20, -19, -17, -15, -11, -8, -4 };
    private static final int[] levelLengths = { 14, 19, 24, 30, 36, 42, 42 };
    int eventCount = 0;               // number of queued events
    int[] eventQueue = new int[30];   // queued events
    int[] enemyStates = new int[5];
    int state = 0; // current game state
    int coins = 0;
    int frameCounter = 0;
    int frameTick = 0; // ticks within the current state
    int[] dieRanges = new int[4];
    int[] dieValues = new int[4];
    int originX = 0; // origin X of level
    int originY = 0; // origin Y of level
    int pointerX = 0; // level width
    int pointerY = 0; // level height
    int centerX = 0; // level center X
    int centerY = 0; // level center Y
    int[] cursorPos = new int[2]; // [x, y]
    int mode = 0; // MODE_TIME or MODE_ENDLESS
    int allowedMask = 0;
    int[] rangeBounds = new int[2];
    int carsSpawned = 0;
    int columnCount = 0;
    int[][] cellTable = new int[10][7];
    int[] activeCell = new int[2];
    int bonusSlot = 0;
    int[] blockerTypes = new int[2];
    int bossPhase = 0;
    int[] hitFlags = new int[5];
    int animTimer = 0;
    int comboTimer = 0;
    int[][] bullets = new int[12][4];
    int effectCount = 0;
    int[][] bulletTable = new int[32][4]; // effect table: [x,y,direction,phase]
    int[] coinSlots = new int[4];
    int[] currentTime = new int[4];
    int blinkTimer = 0;
    int index = 0; // generic loop index
    int currentChar = 0;
    int dropY = 0;
    int[] stateVars = new int[9]; // script interpreter state
    int[][] actors = new int[4][4];
    int alarmTimer = 0;
    byte[][] chunkBuffers = new byte[8][200];
    int[] progress = new int[3];
    int bonusTimer = 0;
    int[][] effects = new int[4][4]; // effect queue
    int cellSize = 0;
    int blockCount = 0; // number of active blocks
    int[][] blocks = new int[17][14];
    int clock = 0;
    /**
     * Chain entries [x, y, dir], positions << 2. The last entry is the target.
     */
    int[][] particles = new int[60][4];
    int[][] enemyPool = new int[60][3];
    int[][] itemPool = new int[60][3];
    int[][] effectPool = new int[60][3];
    int[][] particlePool = new int[60][3];
    int[] configValues = new int[30];
    int currentSound = -1; // current sound being played (-1 = none)
    int[] grid = new int[240]; // loaded grid values
    int[] animOffset = new int[2]; // [offset, delta] animation offsets
    private static final byte[] encodedLabelB = { (byte) 0xe5, (byte) 0x90, (byte) 0xa6 };

    /**
     * Runs one tick: schedules the next one, advances the current state, then repaints. cellSize
     * is the measured tick rate (6..10) that scales speeds and durations.
     */
    private void updateState() {
        int delay;
        // Tick delay is 1000 / cellSize in play (100 at cellSize 10, 166 at 6), 10 during
        // calibration and 110 elsewhere. setTimer is called before the tick's work.
        if (state == 7)
            delay = 1000 / cellSize;
        else if (state == 1)
            delay = 10;
        else
            delay = 110;
        setTimer(delay, 0);

        if (currentSound >= 0 && currentSound <= 4) {
            getTimeParts(currentTime);

            // Subtracts the start time in coinSlots with borrowing: index 2 takes 60 from index 1,
            // and index 1 takes 60 from index 0.
            if (currentTime[2] < coinSlots[2]) {
                currentTime[2] += 60;
                currentTime[1] -= 1;
            }
            if (currentTime[1] < coinSlots[1]) {
                currentTime[1] += 60;
                currentTime[0] -= 1;
            }
        }
        switch (state) {
            case 1:
                blinkTimer++;
                if (blinkTimer >= 100) {
                    stopSound();

                    getTimeParts(currentTime);
                    if (currentTime[2] < coinSlots[2]) {
                        currentTime[2] += 60;
                        currentTime[1] -= 1;
                    }
                    if (currentTime[1] < coinSlots[1]) {
                        currentTime[1] += 60;
                        currentTime[0] -= 1;
                    }

                    // Elapsed seconds of the calibration run give the frame rate
                    index = ((currentTime[1] - coinSlots[1]) * 60 + (currentTime[2] - coinSlots[2]));
                    // Calibration lasts 100 ticks. Two seconds are discounted, and at least 1 is
                    // kept so the division cannot be by zero. For example, 12 s gives 100 / 10 =
                    // 10, and 25 s gives 4, clamped up to 6. The hour part is not used.
                    index = max(1, index - 2);
                    cellSize = (100) / index;
                    cellSize = max(6, min(10, cellSize));
                    configValues[0] = cellSize;
                    loadSaveData();
                    mode = configValues[5] == 0 ? MODE_TIME : MODE_ENDLESS;
                    switchScreen(3);
                    System.out.println("FPS: " + cellSize);
                    break;
                }
                // falls through: the calibration run uses the game update

            case 7:
                // frameTick wraps to 20 after 100, so frameTick % cellSize keeps cycling while the
                // counter stays bounded.
                if (++frameTick > 100) {
                    frameTick = 20;
                }
                // While carsSpawned counts down, the whole update below is skipped.
                if (carsSpawned > 0) {
                    carsSpawned--;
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
                        // half-to-full dieRanges. The ranges start at 2 * cellSize and shrink by
                        // one per tick down to cellSize, so spawns get denser.
                        for (index = 0; index < 4; index++) {
                            dieValues[index]--;
                            if (dieValues[index] < 0) {
                                dieValues[index] += randomRange(dieRanges[index] >> 1, dieRanges[index]);
                                spawnVehicle(index, -1);
                            }
                            if (dieRanges[index] > cellSize) {
                                dieRanges[index]--;
                            }
                        }
                    } else {
                        // Sound 3 plays while no blocker is set and the active cell is absent or
                        // at least 10 * cellSize from its limit; otherwise sound 4.
                        index = activeCell[0];
                        if (state == 7)
                            playSoundIfChanged(
                                    (blockerTypes[0] < 0)
                                            && ((index < 0)
                                                    || ((cellTable[index][1] - cellTable[index][0]) >= (10 * cellSize)))
                                                            ? 3
                                                            : 4);

                        // Waves 0..10 are scripted and start only on an empty board. index + 2 & 3
                        // parses as (index + 2) & 3, the lane two away, so 3 → 1.
                        if (coins < 0xb) {
                            if (blockCount == 0) {
                                index = frameCounter >> 1;
                                switch (coins) {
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
                            // With a blocker set, a new block comes only on an empty board, or
                            // when the single block has passed its second segment and lived over
                            // cellSize ticks.
                            if (blockCount == 0 ||
                                    (blockCount == 1 &&
                                            blocks[0][10] > 1 &&
                                            blocks[0][7] > cellSize)) {
                                spawnVehicle(-1, -1);
                            }
                        } else if (bossPhase != 1) {
                            // Each of four countdowns spawns every cellSize to 2 * cellSize ticks.
                            // bossPhase 1 instead keeps up to 6 blocks.
                            for (index = 0; index < 4; index++) {
                                dieValues[index]--;
                                if (dieValues[index] < 0) {
                                    dieValues[index] += randomRange(cellSize, cellSize << 1);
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
                    // hitFlags), 5 kind, 6 speed (read as score below), 7 age, 9 added to shot
                    // direction, 10 segments entered, 11 grid index, 12 step into segment, 13
                    // near-centre flag. Step grows by speed / cellSize / 24 per tick, so 2400 at
                    // cellSize 10 moves 10 units. A negative speed marks removal.
                    for (index = 0; index < blockCount; index++) {
                        int score;
                        if ((score = blocks[index][6]) < 0)
                            continue;
                        int x = blocks[index][0]; // x
                        int y = blocks[index][1]; // y
                        int flags = blocks[index][2];
                        int level = blocks[index][10]; // current segment count along the path
                        int kind = blocks[index][5]; // type
                        int age = blocks[index][7]; // lifetime
                        int type = blocks[index][3]; // effect/behavior type
                        int group = blocks[index][4]; // group id
                        int pathIndex = blocks[index][11]; // current path segment index
                        int step = blocks[index][12]; // progress along current segment
                        age++;
                        // A type 7 block still on its first segment after 6 * cellSize ticks is
                        // removed. One past its second segment and more than 8 into the next is
                        // removed and credited in time mode, or counted toward the level in
                        // endless mode.
                        if (type == 0x7) {
                            if ((level == 0) && ((age / cellSize) >= 0x6)) {
                                if (mode == MODE_TIME)
                                    triggerLinkAt(index);

                                blocks[index][6] = -1;
                                continue;
                            } else {
                                if ((level > 0x1) && (step > 0x8)) {
                                    if (mode == MODE_TIME) {
                                        updateCounters(index);
                                        triggerLinkAt(index);
                                    } else {
                                        frameCounter++;
                                        rangeBounds[0]++;
                                    }
                                    blocks[index][6] = -1;
                                    continue;
                                }
                            }
                        }
                        int newScore;
                        // Before leaving its first segment, a block's speed follows its distance
                        // to the segment end. It stops under 8 and halves under 16. From 24 on, if
                        // far enough or no faster than 1500, it gains rewardTable[0] (400) up to
                        // rewardTable[2] (2500). Otherwise it slows to 3/4.
                        if (level <= 0) {
                            dropY = distance(x, y, grid[pathIndex + 0x4], grid[pathIndex + 0x5]);
                            if (dropY < 0x8)
                                newScore = 0;
                            else if (dropY < 16)
                                newScore = score >> 1;
                            else if (dropY >= 24 && (dropY >= (400 / cellSize) || score <= 1500))
                                newScore = min(rewardTable[0x2], score + rewardTable[0]);
                            else
                                newScore = (score * 3) / 4;
                            // Within 100 of that point, a speed above 2 * cellSize is replaced by
                            // (distance - 7) * cellSize / 24 whenever the per-tick advance would
                            // exceed distance - 7.
                            if (dropY < 100) {
                                dropY -= 7;
                                if (newScore > 2 * cellSize && dropY > 0 && newScore / cellSize / 24 > dropY)
                                    newScore = dropY * cellSize / 24;
                            }
                            // Below 2 * cellSize a block counts as waiting: speed 0 while age
                            // still grows. With a blocker set, a block waiting over cellSize + 2
                            // ticks is cleared if its type equals blockerTypes[1], and cell
                            // blockerTypes[0] is credited. Any other type marks its position and
                            // ends the round via screen 9.
                            if (newScore < 2 * cellSize) {
                                blocks[index][6] = 0;
                                blocks[index][7]++;
                                if (blockerTypes[0] >= 0 && age > cellSize + 2) {
                                    if (blockerTypes[1] == type) {
                                        cellTable[blockerTypes[0]][0]++;
                                        blocks[index][6] = -1;
                                        // bulletTable keeps positions << 2, two fractional bits.
                                        // Phase 3 is a burst that does not move. At most 32
                                        // entries fit, and further effects are dropped.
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
                            // Each group is counted once per tick in hitFlags[4] if any of its
                            // blocks is within 44 of the centre.
                            if (dropY < 0x2c && hitFlags[group] == 0) {
                                hitFlags[group] = 1;
                                hitFlags[4]++;
                            }

                            blocks[index][13] = dropY < 0x2c ? 1 : 0;

                            // Speed caps come from rewardTable by kind: kind 0 → 2000, 1 → 2500, 2
                            // → 1500, so kind must be 0..2. A block on a segment whose low three
                            // flag bits are clear, more than 21 from the centre and past its
                            // second segment, gains 1000 up to 5000 instead.
                            if ((flags & 0x7) == 0 && dropY > 0x15 && level > 0x1)
                                newScore = min(5000, score + 1000);
                            else
                                newScore = min(rewardTable[kind + 1], score + rewardTable[0]);
                        }

                        // Find the previous block of the same group
                        currentChar = index - 1;
                        while (currentChar >= 0 && blocks[currentChar][4] != group) {
                            currentChar--;
                        }

                        // Only a lower-indexed block can lead, so the order kept by the compaction
                        // below matters. When this block would be at least as fast as its leader,
                        // it waits this tick if closer than 27. Closer than 40 it takes the
                        // average speed. Closer than 400 / cellSize, with speed above 1500, it
                        // drops to 3/4. Within 100 the speed is then limited against the gap minus
                        // 16.
                        if (currentChar >= 0) {
                            dropY = distance(x, y, blocks[currentChar][0], blocks[currentChar][1]);
                            if (newScore >= blocks[currentChar][6]) {
                                if (dropY < 0x1b) {
                                    blocks[index][6] = 0;
                                    blocks[index][7]++; // age++
                                    continue;
                                } else if (dropY < 0x28) {
                                    newScore = (newScore + blocks[currentChar][6]) >> 1;
                                } else if (dropY < (400 / cellSize) && newScore > 0x5dc) {
                                    newScore = (newScore * 0x3) / 0x4;
                                }
                                if (dropY < 0x64) {
                                    dropY = dropY - 16;
                                    if (dropY > 0x0 && (((newScore / cellSize) / 24) > dropY))
                                        newScore = (dropY) * cellSize / 24;
                                }
                            }
                        }
                        if (newScore > -20000)
                            newScore = max(0x0, newScore);

                        // bossPhase 1 holds type 7 blocks still.
                        if ((bossPhase == 1) && (type == 0x7))
                            newScore = 0x0;
                        if (newScore > 0x0) {
                            step += (((newScore / cellSize) / 24));
                            // grid holds the path as 4-int segments [startX, startY, length,
                            // flags], so pathIndex + 4 and + 5 are the next point. Leftover step
                            // carries into the next segment, and level counts segments entered.
                            // Every segment length must be positive, or this loop never ends.
                            while (step >= grid[pathIndex + 2]) {
                                step -= grid[pathIndex + 2];
                                pathIndex += 4;
                                level++;
                            }
                            flags = grid[pathIndex + 3];
                            currentChar = grid[pathIndex + 4] - grid[pathIndex];
                            int startX = grid[pathIndex];
                            dropY = 0x0;
                            // The X delta is halved until it lies within ±160, scaled by step /
                            // length, then shifted back, so the product stays small at the cost of
                            // low bits. A delta of 401 is used as 100, so the result is (100 *
                            // step / length) << 2, always a multiple of 4.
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
                            // through updateCounters; endless mode adds it to rangeBounds[0].
                            if (x <= (originX - 0x8) || x >= (originX + pointerX) + 0x8 || y <= (originY - 0x8)
                                    || y >= originY + pointerY + 0x8) {
                                frameCounter++;
                                newScore = -0x1;
                                if (mode == MODE_TIME)
                                    updateCounters(index);
                                else
                                    rangeBounds[0]++;
                            }
                        }
                        // Type 6 blocks on the path fire twice per cellSize ticks. At cellSize 10
                        // they fire at ages 0, 1, 5, 6, 10, 11. The direction is the segment flags
                        // plus column 9, masked to the 32 table steps.
                        if ((type == 0x6) && (level > 0) && ((age % cellSize) < 2 || (((age + (cellSize >> 1)) % cellSize)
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
                        blocks[index][6] = newScore;
                        blocks[index][10] = level;
                        blocks[index][7] = age;
                        blocks[index][11] = pathIndex;
                        blocks[index][12] = step;
                    } // for loop Blocks
                    if (mode == MODE_ENDLESS) {
                        // rangeBounds[0] counts toward the target in rangeBounds[1]. The target
                        // grows by 2 each level, and any excess carries over.
                        if (rangeBounds[0] >= rangeBounds[1]) {
                            coins++;
                            rangeBounds[0] -= rangeBounds[1];
                            rangeBounds[1] += 2;
                            // allowedMask widens one bit per level: coins 1 → 0x03, 3 → 0x0f, 7 or
                            // more → 0xff. Spawning and movement then pause for cellSize ticks.
                            allowedMask = 0xff >> max(0x0, 0x7 - coins);
                            carsSpawned = cellSize;
                            drawState();
                        }
                    }

                    // Check for block collisions
                    dropY = 0;
                    if (state != 1) {
                        index = 0;
                        // dropY is reused here as a stop flag. The break below only leaves the
                        // inner loop, and dropY = 1 ends this one, so at most one fatal collision
                        // is handled per tick. Only pairs that have entered the path, are alive,
                        // belong to different groups and are closer than 14 count, and only when
                        // their midpoint lies inside the level.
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
                                                && cursorPos[0] < (originX + pointerX)
                                                && cursorPos[1] >= originY
                                                && cursorPos[1] < (originY + pointerY)) {
                                            // The collision is harmless when either block
                                            // satisfies checkLinkHit, or when both share a type
                                            // while bonusSlot >= 0 (both are removed and the cell
                                            // is credited). It is also harmless when either block
                                            // is type 8 (removed, animTimer + 200). Otherwise the
                                            // round ends via screen 9.
                                            int type = 0;
                                            if (checkLinkHit(index) == 0x1)
                                                type = 0x1;
                                            if (checkLinkHit(currentChar) == 0x1)
                                                type = 0x1;
                                            if ((bonusSlot >= 0) && (blocks[index][3] == blocks[currentChar][3])) {
                                                blocks[index][6] = -1;
                                                blocks[currentChar][6] = -1;
                                                if (effectCount < 32) {
                                                    bulletTable[effectCount][0] = cursorPos[0] << 2;
                                                    bulletTable[effectCount][1] = cursorPos[1] << 2;
                                                    bulletTable[effectCount][2] = 0x0;
                                                    bulletTable[effectCount][3] = 0x3;
                                                    effectCount++;
                                                }
                                                cellTable[bonusSlot][0]++;
                                                type = 0x1;
                                            }
                                            if (blocks[index][3] == 0x8) {
                                                blocks[index][6] = -1;
                                                animTimer += 200;
                                                addEntry(x, y);
                                                type = 0x1;
                                            }
                                            if (blocks[currentChar][3] == 0x8) {
                                                blocks[currentChar][6] = -1;
                                                animTimer += 200;
                                                addEntry(otherX, otherY);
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
                        // Column 3 is the phase. Phases 0 and 1 step up each tick while the shot
                        // moves, and phase 2 stays and keeps moving. Phase 3 and above (a burst)
                        // counts up and is removed once past 6. A direction of -1 marks an entry
                        // for removal.
                        if (bulletTable[index][3] != 0x2 && ++bulletTable[index][3] > 0x6) {
                            bulletTable[index][2] = -0x1;
                        } else if (bulletTable[index][3] <= 0x2) {
                            int x = bulletTable[index][0];
                            int y = bulletTable[index][1];
                            int type = bulletTable[index][2];
                            // Step per tick is sine * (80 / cellSize) / 4 * 3 / 2 in stored units.
                            // At cellSize 10 and amplitude 21 that is 63 (15 after >> 2). The shot
                            // moves two such steps, and both the midpoint and the end are tested,
                            // so a fast shot cannot jump over a block.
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

                            if (cx <= (originX - 0x2) || cx >= (originX + pointerX) + 0x2
                                    || cy <= (originY - 0x2) || cy >= (originY + pointerY) + 0x2) {
                                bulletTable[index][2] = -0x1;
                                continue;
                            }
                            if (bulletTable[index][2] < 0x0 || bulletTable[index][3] > 0x2)
                                continue;
                            for (currentChar = 0; currentChar < blockCount; currentChar++) {
                                // Removed blocks are not hit, and neither are type 6 blocks faster
                                // than 5000. Hitting a type 8 raises animTimer by 200 and leaves
                                // the shot flying. Any other hit adds 40, keeps animTimer at most
                                // 1000, and turns the shot into a burst at the block.
                                if ((blocks[currentChar][6] < 0x0) ||
                                        ((blocks[currentChar][3] == 0x6) && (blocks[currentChar][6] > 5000)))
                                    continue;
                                if ((distance(blocks[currentChar][0], blocks[currentChar][1], cx, cy) < 11) ||
                                        (distance(blocks[currentChar][0], blocks[currentChar][1], x, y) < 11)) {
                                    frameCounter++;
                                    blocks[currentChar][6] = -1;
                                    if (blocks[currentChar][3] == 0x8) {
                                        animTimer = min(1000, animTimer + 200);
                                        addEntry(blocks[currentChar][0], blocks[currentChar][1]);
                                        break;
                                    } else {
                                        animTimer = min(1000, animTimer + 40);
                                        updateCounters(currentChar);
                                        checkLinkHit(currentChar);
                                    }
                                    bulletTable[index][0] = blocks[currentChar][0] << 2;
                                    bulletTable[index][1] = blocks[currentChar][1] << 2;
                                    bulletTable[index][3] = 0x3;
                                    break;
                                }
                            }
                        }
                    }
                    for (index = 0; index < bonusTimer; index++) {
                        if (++effects[index][0] <= 0x6) {
                            int type = effects[index][3];

                        } else {
                            effects[index][0] = -0x1;
                        }
                    }

                    // Remove finished effects
                    dropY = 0;
                    for (index = 0; index < bonusTimer; index++) {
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
                    bonusTimer = dropY;

                    // Remove destroyed blocks
                    dropY = 0;
                    for (index = 0; index < blockCount; index++) {
                        if (blocks[index][6] < 0)
                            continue;
                        // Compaction is in place and keeps order, which the leader search above
                        // relies on.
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

                    // In time mode the active cell's counter rises each tick, and reaching its
                    // limit ends the round at the centre. The break leaves the switch, so the
                    // endless-only code below never runs in time mode.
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
                        // columnCount only when all of them are full.
                        for (index = 0; index < columnCount; index++) {
                            if (index == activeCell[0])
                                continue;
                            if ((cellTable[index][0]) < (cellTable[index][1]))
                                break;
                        }
                        if (index == columnCount)
                            switchScreen(8);
                        break;
                    }
                    comboTimer--;
                    if (comboTimer < 0) {
                        // Event 8 recurs every 15..30 times cellSize ticks. eventQueue holds 30
                        // entries.
                        comboTimer = randomRange(15, 30) * cellSize;
                        eventQueue[eventCount++] = 8;
                    }
                    // Each group near the centre beyond the first adds 200 / cellSize per tick, up
                    // to 1000.
                    dropY = max(0, hitFlags[4] - 1);
                    if (dropY > 0) {
                        animTimer = min(0x3e8, (animTimer + ((dropY * 200) / cellSize)));
                    }
                    // Once per cellSize ticks animTimer drains by 20 + coins² while coins is under
                    // 24 (45 at coins 5), and by 600 + coins after that. Reaching 0 ends the run
                    // via screen 9.
                    if ((frameTick % cellSize) == 0) {
                        if (coins < 24)
                            animTimer = max(0x0, (animTimer - (0x14 + coins * coins)));
                        else
                            animTimer = max(0x0, (animTimer - 600 - coins));
                        if (animTimer <= 0) {
                            switchScreen(9);
                        }
                    }
                }
                break;

            case 3:
                if (++frameTick > 1000)
                    frameTick = 100;
                // The intro sound plays on the first tick only, unless introShown is set.
                if (frameTick == 1 && introShown == false)
                    playSoundIfChanged(8);
                // Velocity grows by 1 per tick. On reaching 0 faster than 4, the motion reflects
                // with a third of the speed; otherwise it settles at 0.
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
                // After 3.5 * cellSize ticks (35 at cellSize 10), time mode goes to screen 11.
                // Endless mode resumes play if animTimer is left, clearing blocks and shots;
                // otherwise it goes to screen 10.
                if (frameTick > (cellSize * 7) / (2)) {
                    if (mode == MODE_TIME) {
                        switchScreen(11);
                        break;
                    }
                    if (animTimer > 0) {
                        for (index = 0; index < 4; index++) {
                            dieRanges[index] = 2 * cellSize;
                            dieValues[index] = randomRange(0, 2 * cellSize);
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
                        // 12 pieces fall with +4 gravity and bounce at centerY << 2, their
                        // position reflected and their speed halved.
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
                        // 8 pieces spiral: each moves along its direction, turns 2 of 32 steps and
                        // loses a quarter of its speed per tick.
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
                // The last entry (clock - 1) is never shifted, and only its frame cycles 0..15.
                // The head coming within 17 of it calls spawnSprite.
                index = clock - 1;
                particles[index][2] = (particles[index][2] + 1) & 0xf;

                if (coins > 0) {
                    coins--;
                    break; // wait before sliding
                }

                // Shift the chain along the buffer selected by the head block
                int kind;
                // Four history buffers take turns. Each tick only the one chosen by blocks[0][10]
                // shifts and receives the new head, so chain entry i trails the head by about 4 *
                // i ticks. The shift runs downward so each entry reads its predecessor before that
                // one is overwritten.
                if ((kind = blocks[0][10]) == 0) {
                    for (index = clock - 2; index > 0; index--) {
                        enemyPool[index][0] =
                                particles[index][0] = enemyPool[index - 1][0];
                        enemyPool[index][1] =
                                particles[index][1] = enemyPool[index - 1][1];
                        enemyPool[index][2] =
                                particles[index][2] = enemyPool[index - 1][2];
                    }
                } else if (kind == 1) {
                    for (index = clock - 2; index > 0; index--) {
                        itemPool[index][0] =
                                particles[index][0] = itemPool[index - 1][0];
                        itemPool[index][1] =
                                particles[index][1] = itemPool[index - 1][1];
                        itemPool[index][2] =
                                particles[index][2] = itemPool[index - 1][2];
                    }
                } else if (kind == 2) {
                    for (index = clock - 2; index > 0; index--) {
                        effectPool[index][0] =
                                particles[index][0] = effectPool[index - 1][0];
                        effectPool[index][1] =
                                particles[index][1] = effectPool[index - 1][1];
                        effectPool[index][2] =
                                particles[index][2] = effectPool[index - 1][2];
                    }
                } else {
                    for (index = clock - 2; index > 0; index--) {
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
                // and doubled to index the 32-step table.
                int type = ((particles[0][2] + blocks[0][2]) & 0xf) << 1;
                // The divisor adds up to 20, so the step is at most 21 * 27 / 20 = 28 stored
                // units, or 7 after >> 2.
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

                    // The entries nearest the head are skipped. Any other closer than 15 ends the
                    // run at the midpoint.
                    for (index = 4; index < clock - 1; index++) {
                        if (distance(x, y, particles[index][0] >> 2, particles[index][1] >> 2) < 0xf) {
                            cursorPos[0] = (x + (particles[index][0] >> 2)) >> 1;
                            cursorPos[1] = (y + (particles[index][1] >> 2)) >> 1;
                            switchScreen(14);
                            break;
                        }
                    }
                }

                index = clock - 1;
                if (distance(x, y, particles[index][0] >> 2, particles[index][1] >> 2) < 0x11) {
                    spawnSprite();
                }
                break;
            }

            case 14:
                // After 3 * cellSize ticks this moves on to screen 15.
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
                        // The actor slides 4+3+2+1 = 10 toward the centre as its frame goes 6→3.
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
                        // The actor moves away by 0+1+2+3 = 6 with frames 3→6 and is then hidden
                        // (y = -1).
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
                        // progress[0] is the line and [1] the byte. Each tick reveals up to the
                        // next non-space character, moving three bytes for a byte outside 0..127.
                        // With the page full and lines waiting, progress[2] scrolls by 4 per tick
                        // to -12, and then the lines move up one.
                        if (progress[0] < alarmTimer) {
                            if (progress[0] >= stateVars[7]) {
                                if (progress[2] <= -12) {
                                    progress[2] = 0;
                                    for (index = 0; index < alarmTimer - 1; index++) {
                                        copyString(chunkBuffers[index], chunkBuffers[index + 1]);

                                    }
                                    alarmTimer--;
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
                        // The start was set 10 short of the target, so 4+3+2+1 = 10 lands exactly
                        // on it. progress[0] gives the direction.
                        if (frameTick < 4)
                            actors[stateVars[4]][0] += (4 - frameTick) * progress[0];
                        else
                            stateVars[5] = 0;
                        break;

                }
                frameTick++;
                if (frameTick > 1000)
                    frameTick = 100;
                // When not busy, reads the next command unless text is continuing, then runs it
                // and restarts frameTick.
                if (stateVars[5] != 1) {
                    if (stateVars[8] == 0) {
                        stateVars[6] = byteValueAt(levelData2[stateVars[0]], stateVars[1]++);
                        alarmTimer = 0;
                        progress[0] = 0;
                        progress[1] = 0;
                    }
                    switch (stateVars[6]) {
                        case 0:
                            // Once coins reaches this script's levelLengths entry, progress resets
                            // and screen 3 opens. Otherwise a time-mode level starts.
                            if (coins >= levelLengths[stateVars[0]]) {
                                coins = configValues[23] = 0;
                                loadSaveData();
                                switchScreen(3);
                                break;
                            }
                            mode = 0;
                            initLevel();
                            switchScreen(6);
                            break;
                        case 1:
                            stateVars[2] = byteValueAt(levelData2[stateVars[0]], stateVars[1]++);
                            for (index = 0; index < 4; index++)
                                actors[index][1] = -1;
                            // Argument 6 keeps the command busy.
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
                            stateVars[4] = byteValueAt(levelData2[stateVars[0]], stateVars[1]++);
                            index = byteValueAt(levelData2[stateVars[0]], stateVars[1]++);
                            // Slot offsets from centerX: 0 → -104, 1 → -48, 2 → 48, 3 → 104. Poses
                            // above 4 fall back to 2.
                            if (index < 2)
                                index = (index - 1) * 56 - 48;
                            else
                                index = (index - 2) * 56 + 48;
                            actors[stateVars[4]][0] = centerX + index;
                            actors[stateVars[4]][1] = centerY + 120 - 22;
                            actors[stateVars[4]][2] = 6;
                            actors[stateVars[4]][3] = byteValueAt(levelData2[stateVars[0]], stateVars[1]++);
                            if (actors[stateVars[4]][3] > 4)
                                actors[stateVars[4]][3] = 2;
                            stateVars[5] = 1;
                            break;
                        case 5:
                            stateVars[4] = byteValueAt(levelData2[stateVars[0]], stateVars[1]++);
                            stateVars[5] = 1;
                            break;
                        case 6:
                            if (stateVars[8] == 0) {
                                stateVars[4] = byteValueAt(levelData2[stateVars[0]], stateVars[1]++);
                            }
                            dropY = 1;
                            // Fills up to stateVars[7] lines from alarmTimer, which must stay
                            // within the 8 buffers. Each line holds at most 30 bytes. A leading
                            // space is dropped, and a byte outside 0..127 brings two more bytes
                            // with it.
                            for (index = alarmTimer; index < (alarmTimer + stateVars[7]) && dropY != 0; index++) {
                                chunkBuffers[index] = resetBuffer(chunkBuffers[index], 34);
                                for (currentChar = 0; currentChar < 30; currentChar++) {
                                    dropY = byteValueAt(levelData2[stateVars[0]], stateVars[1]++);
                                    if (dropY == 0)
                                        break;

                                    if (currentChar == 0 && dropY == 32)
                                        currentChar--;
                                    else {
                                        setByte(chunkBuffers[index], currentChar, dropY);
                                        if ((dropY < 0) || (dropY > 127)) {
                                            setByte(chunkBuffers[index], ++currentChar,
                                                    byteValueAt(levelData2[stateVars[0]], stateVars[1]++));
                                            setByte(chunkBuffers[index], ++currentChar,
                                                    byteValueAt(levelData2[stateVars[0]], stateVars[1]++));

                                        }
                                    }
                                }

                                // A line ends at a zero byte or after 30 bytes. An empty line, or
                                // any zero byte, stops further lines.
                                if (currentChar != 0) {
                                    setByte(chunkBuffers[index], currentChar, 0);
                                    continue;
                                }
                                break;
                            }

                            // A nonzero dropY means the page filled before the text ended, so the
                            // next fetch continues this text. alarmTimer becomes the number of
                            // filled lines.
                            stateVars[8] = ((dropY != 0) ? 1 : 0);
                            alarmTimer = index;
                            stateVars[5] = 1;

                            break;

                        // Sets an actor's pose without waiting.
                        case 7:
                            stateVars[4] = byteValueAt(levelData2[stateVars[0]], stateVars[1]++);
                            actors[stateVars[4]][3] = byteValueAt(levelData2[stateVars[0]], stateVars[1]++);
                            if (actors[stateVars[4]][3] > 4)
                                actors[stateVars[4]][3] = 0x2;
                            break;

                        case 8:
                            stateVars[4] = byteValueAt(levelData2[stateVars[0]], stateVars[1]++);
                            index = byteValueAt(levelData2[stateVars[0]], stateVars[1]++);
                            // Slot offsets here: 0 → -84, 1 → -28, 2 → 28, 3 → 84. The actor
                            // starts 10 before the target on its approach side.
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

}
