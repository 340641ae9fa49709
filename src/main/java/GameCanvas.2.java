import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

    private static final String SAVE_RECORD = "traphic";
    /**
     * RMS gives the first record added to a store the ID 1, so the one record written by addRecord
     * is the one later read and overwritten here.
     */
    private static final short RECORD_ID = 1;

    private MIDlet midlet;
    private Class resourceClass;
    private Graphics graphics = frameImage.getGraphics();
    private Random random;
    private int counter = 0;
    int[] argBuffer = new int[4];
    byte[] numberBuffer = new byte[100];
    private byte[][] mapData = null;
    private Sound music = null;
    Sprite[] bgSprites = new Sprite[11];
    private static final int[] eventTable = { 0, 4, 9, 1, 6, 3, 4, 1, 10, 1, 5, 1, 11, 1, 12, 1, 0, 1 };
    private static final int[] levelLengths = { 14, 19, 24, 30, 36, 42, 42 };
    int[] choiceSlots = new int[5];
    int state = 0;
    int[] pendingParams = new int[8];
    int lastTileKind = 0;
    int coins = 0;
    int frameCounter = 0;
    int frameTick = 0;
    int originX = 0;
    int originY = 0;
    int pointerX = 0;
    int pointerY = 0;
    int centerX = 0;
    int centerY = 0;
    int[] cursorPos = new int[2];
    int menuCursor = 0;
    int mode = 0;
    int blinkTimer = 0;
    int[] blockerTypes = new int[2];
    int[] hitFlags = new int[5];
    int animTimer = 0;
    int[][] bullets = new int[12][4];
    byte[] textBuffer = new byte[100];
    byte[] messageBuffer = new byte[100];
    int[] coinSlots = new int[4];
    int barWidth = 0;
    int index = 0;
    int[] stateVars = new int[9];
    int[][] actors = new int[4][4];
    int alarmTimer = 0;
    int cellSize = 0;
    int[][] blocks = new int[17][14];
    int clock = 0;
    int[][] particles = new int[60][4];
    int[] colorCache = new int[255];
    int[] configValues = new int[30];
    int currentSound = -1;
    int[] animOffset = new int[2];
    /**
     * MIDP Font constants: face 0 is system, style 1 is bold, size 16 is large.
     */
    private static final Font smallFont = Font.getFont(0, 1, 16);
    private static final byte[] encodedLabelD = { -26, -116, -111, -26, -120, -104, -26, -88, -95, -27, -68, -113, -27, -68, -128, -27, -112, -81 };
    private static final byte[] encodedLabelE = { -24, -76, -86, -27, -112, -125, -24, -101, -121, -26, -88, -95, -27, -68, -113, -27, -68, -128, -27, -112, -81 };

    /**
     * Stores each value as two bytes, low byte first, so only the low 16 bits survive; 300 becomes
     * {44, 1}. The first save adds the record and later saves overwrite record 1. Exceptions are
     * ignored, so a failed save leaves the previous record in place.
     */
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

    /**
     * The high byte is sign-extended, so values come back as signed 16-bit numbers; bytes {-1, -1}
     * read as -1. If the store cannot be read, every value is set to 0.
     */
    private void loadIntArray(int[] values, int count, String name) {
        try {
            RecordStore store;
            byte[] record = (store = RecordStore.openRecordStore(name, true)).getRecord(RECORD_ID);
            store.closeRecordStore();
            for (int k = 0; k < count; k++) {
                if (record != null && record.length >= k << 1) {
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

    /**
     * For high > low the result lies in [low, high). A random value is drawn even when low ==
     * high.
     */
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

    /**
     * Writes decimal text into buf with no leading zeros and ends it with a 0 byte; -305 gives
     * '-', '3', '0', '5', 0. This needs up to 12 bytes.
     */
    private void formatInt(byte[] buf, int value) {
        int pos = -1;
        if (value != 0) {
            if (value < 0) {
                int rest = -value;
                pos++;
                buf[pos] = 45;
                int divisor;
                // This loop only skips leading zeros until the first digit is written. Its update
                // step has already moved divisor to the next place, so the loop below writes the
                // remaining digits, including inner zeros.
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
        byte[] template = src;
        while (i < template.length) {
            if (template[i] < 128 && template[i] >= 0) {
                // Each %d takes the next element of args in order, so args must hold at least as
                // many values as the template has %d.
                if (template[i] == 37 && template[i + 1] == 100) {
                    formatInt(this.numberBuffer, args[argIndex++]);
                    int k = 0;
                    while (this.numberBuffer[k] != 0) {
                        dst[o++] = this.numberBuffer[k++];
                    }
                    i += 2;
                }
                else {
                    dst[o++] = template[i++];
                }
            }
            else {
                dst[o++] = template[i++];
                dst[o++] = template[i++];
            }
        }
        // dst needs room for the expanded text plus this terminator.
        dst[o] = 0;
    }

    /**
     * Overwrites argBuffer[0] and [1], so the template may use at most two %d.
     */
    private void formatPair(byte[] dst, byte[] src, int first, int second) {
        this.argBuffer[0] = first;
        this.argBuffer[1] = second;
        this.formatString(dst, src, this.argBuffer);
    }

    /**
     * Copying stops at the first 0 byte or at the end of src, and a terminator is then written, so
     * dst must be one byte longer than the text. An empty src yields an empty string, which is how
     * messageBuffer is cleared.
     */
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

    /**
     * Packs bytes big-endian into 16-bit slots: an even position (k + offset) sets the high byte
     * and an odd one sets the low byte, and the other byte is kept. With offset 0, {0x12, 0x34}
     * gives 0x1234; with offset 1, writing starts at the low byte of shorts[0].
     */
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

    /**
     * A buffer that is large enough is reused as an empty string. Otherwise a new 100-byte array
     * is returned, and the caller must keep the returned reference.
     */
    private byte[] resetBuffer(byte[] buf, int size) {
        if (buf != null && buf.length >= size) {
            buf[0] = 0;
            return buf;
        }
        return new byte[100];
    }

    /**
     * Returns the length up to the first 0 byte, or the whole array length if there is none.
     */
    private int cStringLength(byte[] data) {
        int i;
        for (i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                return i;
            }
        }
        return i;
    }

    /**
     * Copies at most maxLen bytes starting at src[offset], so dst needs maxLen + 1 bytes.
     */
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
        return sprite.frame;
    }

    private int spriteY(Sprite sprite) {
        return sprite.speed;
    }

    private int abs(int value) {
        if (value < 0) {
            return -1 * value;
        }
        return value;
    }

    /**
     * A chunk is a 4-byte header, whose length is decoded by readInt, followed by that many bytes.
     * Returns null at the end of the stream.
     */
    private byte[] readChunk(InputStream stream, byte[] header) {
        try {
            if (stream.read(header) != -1) {
                byte[] chunk = new byte[this.readInt(header)];
                stream.read(chunk);
                return chunk;
            }
            return null;
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * snd.dat is read as consecutive chunks into nine slots, and more than nine chunks do not fit.
     * One Sound object is built from clip 0, and later clips are swapped in through init.
     */
    private void loadSounds() {
        this.mapData = new byte[9][];
        byte[] header = new byte[4];
        InputStream resourceAsStream = this.resourceClass.getResourceAsStream("snd.dat");
        int count = 0;
        byte[] chunk;
        while ((chunk = this.readChunk(resourceAsStream, header)) != null) {
            this.mapData[count] = chunk;
            ++count;
        }
        this.music = new Sound(this.mapData[0], 1);
    }

    private void playSound(byte[] data, int loops) {
        // Stopping first makes a clip that is still playing get replaced. Format 1 matches the one
        // used by the constructor.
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
     * Plays only when configValues[1] is non-zero. Clips 0–4 also clear coinSlots.
     */
    private void playSoundClip(int clip) {
        if (configValues[1] != 0) {
            this.playSound(this.mapData[clip], 1);
            this.currentSound = clip;
            if (clip <= 4) {
                resetSlots(coinSlots);
            }
        }
    }

    private void playSoundIfChanged(int clip) {
        // A clip from 0–4 is not restarted while it is current; higher clips always restart.
        if (clip > 4 || clip != this.currentSound) {
            this.playSoundClip(clip);
        }
    }

    private void stopSoundIfPlaying() {
        if (currentSound != -1) {
            try {
                // currentSound is cleared before stop, so it still reads as stopped if stop
                // throws.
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
        // Points on the same row or column return the exact difference, without the 120 cap.
        if (dx == 0) {
            return dy;
        }
        if (dy == 0) {
            return dx;
        }
        if (dx > 120 || dy > 120) {
            return 120;
        }
        // Both deltas are at most 120, so the sum is at most 28800. The bit starts at 16384, the
        // largest power of four not above that, so the loop yields the floor square root; for
        // deltas 3 and 4, 25 gives 5.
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
     * taken from the eventTable pair for kinds 0–7, so a spread of 1 gives exactly base; kind 0
     * gives 0, 9, 18 or 27.
     */
    private void spawnSprite() {
        if (clock < 60) {
            particles[clock][2] = 0;
            int kind = randomRange(0, 8);
            particles[clock][3] = (eventTable[kind << 1] + randomRange(0, eventTable[(kind << 1) + 1])) * 9;
            // The number of tries falls as the list fills: 10 at first, 1 from particle 54 on.
            // Positions are in quarter units and must be at least 30 from every earlier particle.
            for (int count = max(1, 10 - clock / 6); count > 0; --count) {
                particles[clock][0] = randomRange(20, 156) << 2;
                particles[clock][1] = randomRange(20, 188) << 2;
                int other;
                for (other = 0; other < clock && this.distance(particles[clock][0] >> 2, particles[clock][1] >> 2, particles[other][0] >> 2, particles[other][1] >> 2) >= 30; ++other) {}
                if (other >= clock) {
                    clock++;
                    return;
                }
            }
            // When no try fits, the particle reuses the position from two slots back.
            particles[clock][0] = particles[clock - 2][0];
            particles[clock][1] = particles[clock - 2][1];
            clock++;
        }
    }

    private void loadSaveData() {
        // Writes all 30 config values, each limited to 16 bits.
        saveIntArray(configValues, 30, SAVE_RECORD);
    }

    private void resetGameState() {
        stateVars[1] = 0;
        stateVars[2] = -1;
        stateVars[3] = 6;
        index = 0;
        // The field index is used as the loop counter and is left at 4.
        while (index < 4) {
            actors[index][1] = -1;
            actors[index][2] = 6;
            index++;
        }
        stateVars[4] = -1;
        alarmTimer = 0;
        stateVars[8] = 0;
        stateVars[6] = 0;
        stateVars[5] = 0;
    }

    private void switchScreen(int newState) {
        // This resets currentSound, so every playSoundIfChanged below starts its clip.
        stopSoundIfPlaying();
        // pendingParams holds the last eight states, newest at index 0; the oldest is dropped.
        for (int k = 7; k > 0; k--) {
            pendingParams[k] = pendingParams[k - 1];
        }
        pendingParams[0] = state;
        state = newState;
        frameTick = 0;
        switch (newState) {
            case 1: {
                mode = 1;
                resetState(1);
                cellSize = 10;
                initLevel();
                barWidth = 0;
                resetSlots(coinSlots);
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
                resetState((mode == 0) ? 0 : 1);
                if (mode == 2) {
                    clock = 1;
                    particles[0][0] = centerX << 2;
                    particles[0][1] = centerY + 30 << 2;
                    particles[0][2] = 0;
                    particles[0][3] = 0;
                    blocks[0][2] = 0;
                    coins = 30;
                    spawnSprite();
                    state = 13;
                    playSoundIfChanged(3);
                }
                else if (mode == 0) {
                    configValues[23] = coins;
                    loadSaveData();
                    // Unless coming from state 12, this finds the first level length that is not
                    // below coins. An equal length leads to state 16 with stateVars[0] on the next
                    // index (19 gives 2). A larger length leads to state 6 (20 gives 2). Above 42
                    // nothing matches and the state stays 5.
                    if (pendingParams[0] != 12) {
                        for (stateVars[0] = 0; stateVars[0] < 7; ++stateVars[0]) {
                            if (coins == 0) {
                                state = 16;
                                break;
                            }
                            if (coins == levelLengths[stateVars[0]]) {
                                state = 16;
                                stateVars[0]++;
                                break;
                            }
                            if (coins < levelLengths[stateVars[0]]) {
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
                if (mode != 1) {
                    playSoundIfChanged((blockerTypes[0] >= 0) ? 4 : 3);
                    break;
                }
                break;
            }
            case 8: {
                ++coins;
                // The best and current counts are stored only while coins is under 42.
                if (coins < 42) {
                    configValues[24] = max(configValues[24], coins);
                    configValues[23] = coins;
                }
                // messageBuffer stays empty unless a one-time flag below fires for the first time.
                copyString(messageBuffer, new byte[0]);
                lastTileKind = -1;
                if (coins == levelLengths[0]) {
                    if (configValues[4] == 0) {
                        copyString(messageBuffer, encodedLabelD);
                        configValues[4] = 1;
                    }
                }
                else if (coins >= 42 && configValues[5] == 0) {
                    copyString(messageBuffer, encodedLabelE);
                    configValues[5] = 1;
                }
                loadSaveData();
                playSoundIfChanged(5);
                break;
            }
            case 9:
            case 14: {
                playSoundIfChanged(6);
                if (mode == 1) {
                    // The reduction is 160 plus 10 per coin, floored at 0; 5 coins subtract 210.
                    animTimer = max(0, animTimer - 160 - coins * 10);
                }
                if (mode == 1 && animTimer <= 0) {
                    cursorPos[0] = this.originX + (this.pointerX - 120) / 8 + 1 + 7 + 2 + 13;
                    cursorPos[1] = this.originY + (this.pointerY - 118) / 8 + 3 + 8 + 2 + 18;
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
                mode = 0;
                break;
            }
            case 18: {
                playSoundIfChanged(2);
                // Returning from state 21 places the cursor on item 2.
                if (pendingParams[0] == 21) {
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
                colorCache[2] = 0;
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

    /**
     * Goes to the entry steps back. switchScreen pushes the current state, and the shift below
     * makes the history resume just past the target. Going back 1 from X with history [A, B, C,
     * ...] reaches A and leaves [B, C, ...].
     */
    private void goBackSteps(int steps) {
        this.switchScreen(this.pendingParams[steps - 1]);
        for (int i = 0; i + steps < 7; i++) {
            this.pendingParams[i] = this.pendingParams[i + steps + 1];
        }
    }

    private void goBack() {
        this.goBackSteps(1);
    }

    /**
     * Digits use bgSprites 0–9 and any other byte uses sprite 10. Each glyph advances by width -
     * 1, so neighbours overlap by one pixel. Returns the drawn width.
     */
    private int drawNumber(int x, int y) {
        final int startX = x;
        for (int k = 0; k < cStringLength(textBuffer); k++) {
            int idx;
            if ((idx = byteValueAt(textBuffer, k) - 48) < 0 || idx > 9) {
                idx = 10;
            }
            drawSprite(x, y, bgSprites[idx]);
            x += spriteWidth(bgSprites[idx]) - 1;
        }
        return x - startX;
    }

    /**
     * Anchors 36, 33 and 40 are BOTTOM combined with LEFT, HCENTER and RIGHT, placed at x 0, 88
     * and 176.
     */
    private void drawFooter(final String left, final String center, final String right) {
        this.graphics.setFont(GameCanvas.smallFont);
        this.graphics.setColor(0);
        if (left != null) {
            this.graphics.drawString(left, 0, 208, 36);
        }
        if (center != null) {
            this.graphics.drawString(center, 88, 208, 33);
        }
        if (right != null) {
            this.graphics.drawString(right, 176, 208, 40);
        }
    }

    /**
     * The apex is at (x, y) and the vertical base at x + size spans y ± size. The loop fills the
     * triangle by moving the apex toward the base.
     */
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

    /**
     * The apex is at (x, y) and the base is at x - size.
     */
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

    /**
     * Draws a downward triangle with a white top edge from x to x + 2*size, black sides meeting at
     * (x + size, y + size), and a white interior filled inside the outline.
     */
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

}
