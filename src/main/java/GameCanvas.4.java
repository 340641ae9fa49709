import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Initialised at construction, so frameImage must already exist when a GameCanvas is created.
     */
    private Graphics work = frameImage.getGraphics();
    private int reservedValue = 0;
    private int bufferFlag = 0;
    private int titleH = 18;
    Sprite[] centerSprites = new Sprite[1];
    Sprite[] Sprites = new Sprite[1];
    Sprite[] storySprites = new Sprite[15];
    Sprite[] uiSprites = new Sprite[11];
    Sprite[] menuSprites = new Sprite[2];
    Sprite[] hudSprites = new Sprite[6];
    Sprite[] keySprites = new Sprite[14];
    Sprite[] labelSprites = new Sprite[2];
    Sprite[] menuItemSprites = new Sprite[7];
    Sprite[] sceneSprites = new Sprite[1];
    Sprite[] cutsceneBackgrounds = new Sprite[5];
    Sprite[] splashSprites = new Sprite[1];
    int gameState = 0;
    int[] stateHistory = new int[8];
    int level = 0;
    int hudX = 0;
    int hudY = 0;
    int scrollX = 0;
    int scrollY = 0;
    int centerX = 0;
    int centerY = 0;
    int[] eventPoint = new int[2];
    int gameMode = 0;
    int[][] goalProgress = new int[10][7];
    int conditionCount = 0;
    int[][] conditions = new int[5][5];
    int targetCount = 0;
    int[][] targets = new int[8][3];
    int blankScreen = 0;
    int[] excludedTypes = new int[5];
    int effectCount = 0;
    int[][] effects = new int[32][4];
    byte[] numberBuffer = new byte[100];
    int menuItemCount = 0;
    int[] sceneState = new int[9];
    int[][] actors = new int[4][4];
    int dialogActive = 0;
    int markerCount = 0;
    int[][] markers = new int[4][4];
    int overlayFlag = 0;
    int[][] blocks = new int[17][14];
    int[] cellBuffer = new int[240];
    /**
     * Six entries, indexed by level % 6.
     */
    private static final int[] blockcolors = {99, 68, 127, 126, 98, 96};

    private void drawMenuBackground() {
        drawSprite(0, 0, menuItemSprites[6]);
    }

    private void drawGameBoard() {
        fillScreen(16777215);
        drawSprite(0, 0, Sprites[0]);
        // Mode 0 uses one fixed colour. Other modes cycle through blockcolors by level, e.g. level
        // 7 uses index 1.
        setFillColor(gameMode == 0 ? 130 : blockcolors[level % 6]);
        // Two bands cross at (centerX, centerY), spanning -22 to +21 around the centre.
        fillRect(0, centerY - 22, 176, centerY + 21);
        fillRect(centerX - 22, 0, centerX + 21, 208);
        // These four 10-pixel squares fill the corners around the crossing.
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
        drawSprite(centerX + 8, centerY + 6, menuSprites[0]);
        drawSpriteWithMode(centerX - 8, centerY + 6, menuSprites[0], 1);
        drawSprite(centerX + 9, centerY - 9, menuSprites[1]);
        drawSpriteWithMode(centerX - 9, centerY - 9, menuSprites[1], 1);
    }

    private void drawSceneBackground() {
        drawSprite(0, 0, sceneSprites[0]);
    }

    private void render() {
        switch (gameState) {
            case 1:
            case 7:
            case 8:
                // State 8 always draws the board; only states 1 and 7 honour blankScreen.
                if (gameState != 8 && blankScreen == 1) {
                    fillScreen(0);
                } else {
                    drawGameBoard();
                }
                if (gameMode == 0) {
                    // Levels 13 and 15 use a shifted HUD with the number at a fixed x of 111.
                    if (level != 15 && level != 13) {
                        int x = this.hudX;
                        int i = hudY + 1;
                        drawSprite(x, i, hudSprites[3]);
                        x += 60;
                        // labelSprites[0] is used below level 9; otherwise [1].
                        drawSprite(x - 18, i, labelSprites[level < 9 ? 0 : 1]);
                        // States 1 and 7 show level + 1, and state 8 shows level itself.
                        formatNumber(numberBuffer, level + (gameState == 8 ? 0 : 1));
                        drawNumber(x + 2 - 18, i + 4);
                    } else {
                        int i = this.hudX + 20;
                        int i1 = hudY + 1;
                        drawSprite(i, i1, hudSprites[3]);
                        i += 107;
                        drawSprite(i - 18, i1, labelSprites[level < 9 ? 0 : 1]);
                        formatNumber(numberBuffer, level + (gameState == 8 ? 0 : 1));
                        drawNumber(111, i1 + 4);
                    }
                } else {
                    // Integer division truncates toward zero: scrollX = 256 shifts by +2, scrollX
                    // = 200 by -5.
                    int i = this.hudX + (scrollX - 240) / 8 + 2;
                    int i1 = hudY + (scrollY - 240) / 8 + 6;
                    drawSprite(i + 20, i1, hudSprites[0]);
                    i += 14;
                    i1 += 18;
                    drawSprite(i, i1, hudSprites[4]);
                    i1 += 12;
                    int i2 = centerX + 44;
                    int i3 = hudY + (scrollY - 240) / 8 + 10;
                    drawSprite(i2 - 20 - 1, i3, hudSprites[1]);
                    i3 += 20;
                    drawSprite(i2 - 20, i3, hudSprites[2]);
                }
                drawSprite(centerX + 52, centerY + 62, uiSprites[5]);
                if (gameState != 7 && gameState == 8) {}
                break;
            case 3:
                drawSprite(0, 0, splashSprites[0]);
                break;
            case 4:
                {
                    drawMenuBackground();
                    int i = 20;
                    for (int i1 = 0; i1 < 6; i1++) {
                        drawSprite(centerX + 8, i, menuItemSprites[5]);
                        // The sixth row (i1 = 5) reuses menuItemSprites[1]. menuItemSprites[5] is
                        // the backing drawn under every row.
                        drawSprite(centerX + 10, i, menuItemSprites[i1 > 4 ? i1 - 4 : i1]);
                        i += 28;
                    }
                    drawSoftKeys("\u9009\u62e9", null, null);
                    break;
                }
            case 6:
                {
                    switchBuffer(bufferFlag);
                    drawGameBoard();
                    switchBuffer(bufferFlag);
                    int i = 0;
                    int i1 = 176;
                    int i2 = centerY - 80;
                    int i3 = centerY + 48;
                    setFillColor(78);
                    fillRoundBox(i, i2, i1, i3, 8);
                    setFillColor(118);
                    fillRoundBox(i, i2, i1 - 1, i3 - 1, 8);
                    setFillColor(78);
                    fillRoundBox(i + 3, i2 + 3, i1 - 4, i3 - 4, 6);
                    setFillColor(0);
                    fillRoundBox(i + 4, i2 + 4, i1 - 4, i3 - 4, 6);
                    if (level != 15 && level != 13) {
                        int x = this.hudX;
                        int i4 = hudY + 1;
                        drawSprite(x, i4, hudSprites[3]);
                        x += 60;
                        drawSprite(x - 18, i4, labelSprites[level < 9 ? 0 : 1]);
                        // gameState is 6 here, so the ternary always adds 1.
                        formatNumber(numberBuffer, level + (gameState == 8 ? 0 : 1));
                        drawNumber(x + 2 - 18, i4 + 4);
                    } else {
                        int i4 = this.hudX + 20;
                        int i5 = hudY + 1;
                        drawSprite(i4, i5, hudSprites[3]);
                        i4 += 107;
                        drawSprite(i4 - 18, i5, labelSprites[level < 9 ? 0 : 1]);
                        formatNumber(numberBuffer, level + (gameState == 8 ? 0 : 1));
                        drawNumber(111, i5 + 4);
                    }
                    // Right-aligned to the 176-wide screen using storySprites[8]'s width. All
                    // three sprites share that one position.
                    int i4 = 176 - storySprites[8].image.getWidth();
                    int i5 = 208;
                    int i6 = 1;
                    drawSpriteWithMode(i4, i5, storySprites[4], i6);
                    drawSpriteWithMode(i4, i5, storySprites[8], i6);
                    drawSpriteWithMode(i4, i5, storySprites[9], i6);
                    break;
                }
            case 9:
                drawGameBoard();
                if (gameMode == 0) {
                    int x = this.hudX;
                    int i = hudY + 1;
                    drawSprite(x, i, hudSprites[3]);
                    formatNumber(numberBuffer, level + 1);
                    drawNumber(x + 30, i + 2);
                } else {
                    int i = centerX + 20;
                    int i1 = hudY + 1;
                    drawSprite(i, i1, hudSprites[1]);
                    i1 += 8;
                    drawSprite(i, i1, hudSprites[2]);
                }
                // overlayFlag is 0 only while overlay 7 is drawn and is left at 1 afterward.
                overlayFlag = 0;
                drawStateOverlay(7);
                overlayFlag = 1;
                break;
            case 10:
            case 11:
                drawGameBoard();
                break;
            case 12:
                if (gameMode == 2) {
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
                drawStateOverlay(13);
                break;
            case 15:
                drawSceneBackground();
                break;
            case 16:
                {
                    // Once sceneState[3] reaches 6, the whole scene is replaced by a plain fill
                    // and nothing else in this case is drawn.
                    if (sceneState[3] >= 6) {
                        fillScreen(0);
                        break;
                    }
                    switchBuffer(bufferFlag);
                    if (sceneState[6] == 9) {
                        switchBuffer(bufferFlag);
                        fillScreen(16777215);
                        break;
                    }
                    int i;
                    // A negative sceneState[2] draws no background. Value 5 draws a centred image
                    // and later suppresses the bottom strip.
                    if ((i = sceneState[2]) >= 0) {
                        if (i == 5) {
                            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so x = 88 centres the
                            // image on the 176-wide screen.
                            work.drawImage(centerSprites[0].image, 88, 20, 17);
                        } else {
                            switch (i) {
                                case 0:
                                case 6:
                                    // tile the background over the whole screen
                                    for (int i1 = 0; i1 < 176; i1 += spriteWidth(cutsceneBackgrounds[0])) {
                                        for (int i2 = 0; i2 < 208; i2 += spriteHeight(cutsceneBackgrounds[0])) {
                                            drawSprite(i1, i2, cutsceneBackgrounds[0]);
                                        }
                                    }
                                    break;
                                case 1:
                                    // These backgrounds are raised by titleH so the bottom strip
                                    // does not cover their lower edge.
                                    drawSprite(0, -titleH, cutsceneBackgrounds[1]);
                                    break;
                                case 2:
                                    drawSprite(0, -titleH, cutsceneBackgrounds[2]);
                                    break;
                                case 3:
                                    drawSprite(0, -titleH, cutsceneBackgrounds[3]);
                                    break;
                                case 4:
                                    drawSprite(0, -titleH, cutsceneBackgrounds[4]);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    for (int i1 = 0; i1 < 4; i1++) {
                        // && binds tighter than ||, so every actor is drawn except actor
                        // sceneState[4] while sceneState[6] is 4, 5 or 8.
                        if (i1 != sceneState[4] || sceneState[6] != 4 && sceneState[6] != 5 && sceneState[6] != 8) {
                            if (actors[i1][2] > sceneState[3]) {
                                switchBuffer(bufferFlag);
                            }
                            // Actors right of centerX are drawn in mode 1, others in mode 0.
                            int i2 = actors[i1][0] > centerX ? 1 : 0;
                            int i3 = actors[i1][0];
                            int i4 = actors[i1][1];
                            // Side is decided against the fixed 88 rather than centerX. An actor
                            // at x = 100 is drawn at 70, one at x = 60 at 90.
                            int i5 = i3 + (actors[i1][0] > 88 ? -30 : 30);
                            // A y of -1 skips the +8. Otherwise y = 50 lands at 50 + 8 - 21 = 37
                            // with titleH 18.
                            int i6 = i4 + (i4 == -1 ? 0 : 8) - (titleH + 3);
                            switch (i1) {
                                case 0:
                                    drawSpriteWithMode(i5, i6, storySprites[4], i2);
                                    switch (sceneState[2]) {
                                        case 1:
                                            drawSpriteWithMode(i5, i6, storySprites[5], i2);
                                            break;
                                        case 2:
                                        case 3:
                                            drawSpriteWithMode(i5, i6, storySprites[7], i2);
                                            break;
                                        case 4:
                                            drawSpriteWithMode(i5, i6, storySprites[8], i2);
                                            break;
                                        default:
                                            break;
                                    }
                                    // storySprites has 15 slots, so actors[0][3] must stay within
                                    // 0 to 4.
                                    drawSpriteWithMode(i5, i6, storySprites[10 + actors[i1][3]], i2);
                                    switch (sceneState[2]) {
                                        case 1:
                                            drawSpriteWithMode(i5, i6, storySprites[6], i2);
                                            break;
                                        case 4:
                                            drawSpriteWithMode(i5, i6, storySprites[9], i2);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 1:
                                    drawSpriteWithMode(i5, i6, storySprites[1], i2);
                                    break;
                                case 2:
                                    drawSpriteWithMode(i5, i6, storySprites[2], i2);
                                    if (actors[i1][3] == 1) {
                                        drawSpriteWithMode(i5, i6, storySprites[3], i2);
                                    }
                                    break;
                                case 3:
                                    drawSpriteWithMode(i5, i6, storySprites[0], i2);
                                    break;
                                default:
                                    break;
                            }
                            switchBuffer(bufferFlag);
                        }
                    }
                    if (dialogActive > 0) {
                        int i1 = 4;
                        int i2 = 4;
                        int i3 = 172;
                        // The box bottom follows the speaking actor: y = 200 gives 86.
                        // sceneState[4] must index one of the four actors.
                        int i4 = actors[sceneState[4]][1] - 120 + 6;
                        setFillColor(0);
                        fillRoundBox(i1, i2, i3, i4, 16);
                        setFillColor(3);
                        drawRoundBox(i1, i2, i3 + 1, i4 + 1, 8);
                    }
                    if (sceneState[2] != 5) {
                        setFillColor(125);
                        // This strip spans y = 190 to 208 with titleH 18. Level 42 leaves out the
                        // outer soft-key labels.
                        work.fillRect(0, 208 - titleH, 176, titleH);
                        if (level == 42) {
                            drawSoftKeys(null, "\u5feb\u8fdb", null);
                        } else {
                            drawSoftKeys("\u8df3\u8fc7\u5168\u90e8", "\u5feb\u8fdb", "\u8df3\u8fc7\u672c\u6bb5");
                        }
                    }
                    switchBuffer(bufferFlag);
                    break;
                }
            case 17:
                {
                    drawMenuBackground();
                    menuItemCount = 3;
                    // Precedence gives 28 * 3 / 2 = 42, so with centerY = 104 the first row starts
                    // at y = 70.
                    int i = centerY - 28 * menuItemCount / 2 + 8;
                    for (int i1 = 0; i1 < menuItemCount; i1++) {
                        drawSprite(centerX + 8, i, menuItemSprites[5]);
                        drawSprite(centerX + 10, i, menuItemSprites[i1]);
                        i += 28;
                    }
                    drawSoftKeys("\u9009\u62e9", null, "\u8fd4\u56de");
                    break;
                }
            case 18:
                {
                    // When the previous state is 22, only its background is redrawn, without the
                    // box.
                    if (stateHistory[0] == 22) {
                        switchBuffer(bufferFlag);
                        if (gameMode == 2) {
                            drawSceneBackground();
                        } else {
                            drawGameBoard();
                        }
                        switchBuffer(bufferFlag);
                        break;
                    }
                    drawMenuBackground();
                    int i = 68;
                    for (int i1 = 0; i1 < 3; i1++) {
                        drawSprite(centerX + 8, i, menuItemSprites[5]);
                        drawSprite(centerX + 10, i, menuItemSprites[i1]);
                        i += 28;
                    }
                    drawSoftKeys("\u9009\u62e9", null, "\u8fd4\u56de");
                    break;
                }
            case 19:
                switchBuffer(bufferFlag);
                drawMenuBackground();
                switchBuffer(bufferFlag);
                break;
            case 20:
                switchBuffer(bufferFlag);
                drawMenuBackground();
                switchBuffer(bufferFlag);
                drawSoftKeys(null, null, "\u8fd4\u56de");
                break;
            case 21:
                {
                    switchBuffer(bufferFlag);
                    drawMenuBackground();
                    switchBuffer(bufferFlag);
                    drawPanel(2, 3, 0, 0);
                    int i = centerX - 59;
                    int i1 = 64;
                    work.setColor(0);
                    work.drawString("\u6e38\u620f\u91cd\u7f6e", 88, i1 + 20, 17);
                    // This loop only adds 42 to i1, leaving the key row at y = 64 + 42 + 6 = 112.
                    for (int i2 = 0; i2 < 3; i2++) {
                        i1 += 14;
                    }
                    i1 += 6;
                    work.setColor(0);
                    drawSprite(i + 24, i1, keySprites[12]);
                    work.drawString("\u662f", i + 38, i1, 0);
                    drawSprite(i + 62, i1, keySprites[4]);
                    work.drawString("\u5426", i + 76, i1, 0);
                    break;
                }
            case 22:
                switchBuffer(bufferFlag);
                if (gameMode == 2) {
                    drawSceneBackground();
                } else {
                    drawGameBoard();
                }
                switchBuffer(bufferFlag);
                setFillColor(69);
                work.fillRoundRect(25, 25, 126, 154, 16, 16);
                break;
            case 23:
                switchBuffer(bufferFlag);
                drawMenuBackground();
                switchBuffer(bufferFlag);
                work.setColor(0);
                work.drawString("\u6311\u6218\u6a21\u5f0f\u5c1a\u672a\u5f00\u542f", centerX, centerY, 17);
                break;
            case 24:
                switchBuffer(bufferFlag);
                drawMenuBackground();
                switchBuffer(bufferFlag);
                work.setColor(0);
                work.drawString("\u8d2a\u5403\u86c7\u6a21\u5f0f\u5c1a\u672a\u5f00\u542f", centerX, centerY, 17);
                break;
            case 25:
                drawMenuBackground();
                drawPanel(2, 3, 0, 1);
                work.drawString("\u9009\u62e9\u4efb\u52a1", 88, centerY - 20, 17);
                drawSoftKeys("\u9009\u62e9", null, "\u8fd4\u56de");
                break;
            case 30:
                switchBuffer(bufferFlag);
                drawMenuBackground();
                switchBuffer(bufferFlag);
                drawSoftKeys(null, null, "\u8fd4\u56de");
                break;
            default:
                break;
        }
        // These run after every state, including ones with no case.
        drawEffects();
        drawPopups();
        presentFrame();
    }

    private void addMarker(int i, int i1) {
        if (markerCount < 4) {
            // Slot [3] of a reused row is not reset. Past four markers, calls are ignored.
            markers[markerCount][0] = 0;
            markers[markerCount][1] = i;
            markers[markerCount][2] = i1;
            markerCount++;
        }
    }

    // counts the block toward every matching goal condition unless its type is excluded
    private void countConditions(int i) {
        int i1 = blocks[i][3];
        int i2 = blocks[i][4];
        int i3 = blocks[i][5];
        int i4 = 0;
        while (true) {
            // excludedTypes[0] is the entry count and the types sit in slots 1 to count, so at
            // most four fit. Any match breaks out of the loop, and the block then counts toward no
            // condition.
            if (i4 >= excludedTypes[0]) {
                if (conditionCount > 0) {
                    for (int i5 = 0; i5 < conditionCount; i5++) {
                        // Each condition row holds a goal index in [0] and four filters in
                        // [1]..[4]; a negative filter matches anything. A goal only advances while
                        // its count [0] is below its cap [1], so repeated matches stop at the cap.
                        if (goalProgress[conditions[i5][0]][0] < goalProgress[conditions[i5][0]][1] && (conditions[i5][1] < 0 || i1 == conditions[i5][1])
                                && (conditions[i5][2] < 0 || i2 == conditions[i5][2])
                                && (conditions[i5][3] < 0 || (i2 + 1 + i3 & 3) == conditions[i5][3])
                                && (conditions[i5][4] < 0 || i3 == conditions[i5][4])) {
                            goalProgress[conditions[i5][0]][0]++;
                        }
                    }
                    return;
                }
                return;
            }
            if (excludedTypes[i4 + 1] == i2) {
                break;
            }
            i4++;
        }
    }

    private int matchTarget(int i) {
        for (int i1 = 0; i1 < targetCount; i1++) {
            if (targets[i1][1] == blocks[i][3]) {
                // The block is flagged -1 on a type match even when the goal is already capped or
                // the effect list is full.
                blocks[i][6] = -1;
                if (goalProgress[targets[i1][0]][0] < goalProgress[targets[i1][0]][1]) {
                    goalProgress[targets[i1][0]][0]++;
                }
                if (effectCount < 32) {
                    // Block coordinates are scaled by 4 for the effect, so a block at (10, 7)
                    // starts its effect at (40, 28). Once 32 effects exist, new ones are silently
                    // dropped.
                    effects[effectCount][0] = blocks[i][0] << 2;
                    effects[effectCount][1] = blocks[i][1] << 2;
                    effects[effectCount][2] = 0;
                    effects[effectCount][3] = 3;
                    effectCount++;
                }
                // Only the first target with this type is counted, even if later targets share it.
                return 1;
            }
        }
        return 0;
    }

    private void triggerTargetEvent(int i) {
        for (int i1 = 0; i1 < targetCount; i1++) {
            // Only targets whose flag [2] is 0 fire the event. The block's position is saved
            // before the state change, so state 9 can use it.
            if (targets[i1][2] == 0 && targets[i1][1] == blocks[i][3]) {
                eventPoint[0] = blocks[i][0];
                eventPoint[1] = blocks[i][1];
                enterState(9);
                return;
            }
        }
    }
}
