/*
 * Emulates a memory-mapped display and an eight-row keyboard on a canvas. Writes into the display
 * region (addresses 16384 to 23295) push changed offsets onto two linked lists, one for the 6144
 * bitmap bytes and one for the 768 attribute bytes. Each repainted frame walks both lists and
 * redraws only the four-pixel halves whose bits differ from a shadow copy, using cached tile
 * images placed in a scaled back buffer that is rotated in portrait mode and centred inside a
 * border fill. Port reads return active-low key rows, which updateFrame clears every frame and
 * rebuilds from game keys, the last keypad key and queued typed text. updateFrame also times every
 * fifth frame and tunes frame skipping.
 */
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GlyphGridCanvas extends BufferedCanvas implements IntOp {
    private Graphics screenGraphics = null;
    private Graphics bufferGraphics = null;
    private Image backBuffer = null;

    private int bufferWidth;
    private int bufferHeight;
    /**
     * True draws the picture unrotated; false rotates it a quarter turn so it fills a tall screen.
     */
    private boolean landscape = false;
    private boolean fullScreen = false;
    /**
     * needsRedraw is set by any display change; fullRedraw also forces a border fill and
     * whole-cell redraws, and is set only by rebuildLayout.
     */
    private boolean needsRedraw = true;

    /**
     * Indexed by keypad character minus '#', so 23 slots cover '#' (35) to '9' (57), e.g. '*' at 7
     * and '0' at 13; 'N' marks an unassigned key, which pressChar ignores.
     */
    private char[] keyLabels;
    private int offsetX;
    private int offsetY;

    /**
     * Latest written border colour; repaintDirtyCells repaints the border whenever it differs from
     * shownBorderColor.
     */
    private int borderColor;
    private int shownBorderColor;
    /**
     * Number of frames skipped between repaints, kept between 0 and 2 by updateFrame;
     * frameSkipCounter counts down to the next repaint.
     */
    private int frameSkip = 0;
    private int frameSkipCounter = 0;
    private boolean fullRedraw = true;
    private Throttle throttle;

    /**
     * Ring buffer of typed characters: head == tail means empty. queueLock is 0 when free, 2 while
     * enqueueText writes and 1 while dequeueChar reads.
     */
    private char[] inputQueue;
    private int queueHead = 0;
    private int queueTail = 0;
    private int queueLock = 0;
    /**
     * Last code from keyPressed or keyRepeated, consumed and cleared by the next updateFrame, so
     * only the latest one per frame counts.
     */
    private int pendingKey = 0;
    private int frameCount = 0;
    private int fpsFrameCount = 0;
    private int fps = 0;

    private Date lastFpsSample;
    private boolean initialized = false;
    private int keyPollCounter = 0;

    /**
     * Picture scale in percent, never above 100, chosen so the 256x192 picture (or 192x256 when
     * rotated) fits the canvas.
     */
    private int scalePercent;

    /**
     * Indexed by bright bit times 8 plus a 3-bit colour: 0-7 are the dim colours and 8-15 the
     * bright ones, so entries 0 and 8 are both black.
     */
    private final static RgbColor[] colorPalette = {
        new RgbColor(0, 0, 0),         // 0
        new RgbColor(0, 0, 198),       // 1
        new RgbColor(198, 0, 0),       // 2
        new RgbColor(198, 0, 198),     // 3
        new RgbColor(0, 195, 0),       // 4
        new RgbColor(0, 195, 198),     // 5
        new RgbColor(198, 195, 0),     // 6
        new RgbColor(198, 195, 198),   // 7
        new RgbColor(0, 0, 0),         // 8
        new RgbColor(0, 0, 255),       // 9
        new RgbColor(255, 0, 0),       // 10
        new RgbColor(255, 0, 255),     // 11
        new RgbColor(0, 255, 0),       // 12
        new RgbColor(0, 255, 255),     // 13
        new RgbColor(255, 255, 0),     // 14
        new RgbColor(255, 255, 255)    // 15
    };

    /**
     * Heads of two lists threaded through dirtyLinks, -1 when empty: the low list holds bitmap
     * offsets 0-6143, the high list attribute offsets 6144-6911.
     */
    private int dirtyHeadLow = -1;
    private int dirtyHeadHigh = -1;
    /**
     * Value each display byte (offset from 16384) had when last drawn; repaintDirtyCells redraws
     * only bits that differ from memory. Other code stores complements here to force a redraw.
     */
    private final int shownScreen[] = new int[6912];
    /**
     * Next offset in the list this offset belongs to; -1 marks both "not linked" and the end of a
     * list.
     */
    private final int dirtyLinks[] = new int[6912];
    private boolean blinkPhase = false;

    /**
     * Tiles keyed by their four packed colours, so attribute values that resolve to the same
     * colours share one image.
     */
    private Hashtable tileCache;
    /**
     * Direct lookup indexed by (attribute & 0x7F) << 4 | four-bit mask, 2048 entries, filled
     * lazily from tileCache.
     */
    private Image tileImages[];
    private final int pixelColors[] = new int[4];

    /**
     * Active-low: a cleared bit means that key is held. readKeyboard answers keyRow0 when port bit
     * 15 is clear, down to keyRow7 for port bit 8.
     */
    private int keyRow0 = 0xff;
    private int keyRow1 = 0xff;
    private int keyRow2 = 0xff;
    private int keyRow3 = 0xff;
    private int keyRow4 = 0xff;
    private int keyRow5 = 0xff;
    private int keyRow6 = 0xff;
    private int keyRow7 = 0xff;

    ////////////////////////////////////////////////////////////////

    public GlyphGridCanvas() {
        super(3500, 50);
        // One slot per character from '#' to '9'.
        keyLabels = new char[11 + 12];
        for (int i = 0; i < keyLabels.length; i++) {
            keyLabels[i] = 'N';
        }
        shownBorderColor = 7;
        borderColor = shownBorderColor;
        inputQueue = new char[256];
        throttle = new Throttle(3500);
        // landscape starts false, so this builds the layout now only for a wide canvas; otherwise
        // onStart builds it.
        setLandscape(getWidth() > getHeight());
    }

    public final int getShownBorderColor() {
        return shownBorderColor;
    }

    public final void setLandscape(boolean isLandscape) {
        // Layout and caches are rebuilt only on a real change, since rebuilding forces a full
        // repaint.
        if (isLandscape != landscape) {
            landscape = isLandscape;
            rebuildLayout();
        }
    }

    public final void setFullScreenMode(boolean isFullScreen) {
        if (isFullScreen != fullScreen) {
            super.setFullScreenMode(isFullScreen);
            this.fullScreen = isFullScreen;
            rebuildLayout();
        }
    }

    public final int getFps() {
        return fps;
    }

    public final void setKeyLabels(String labels) {
        // Character i of labels goes to the i-th keypad key in the order 1-9, *, 0, #; a shorter
        // string leaves the rest unchanged, e.g. "qaop" sets only keys 1 to 4.
        setKeyLabelAt(labels, '1', 0);
        setKeyLabelAt(labels, '2', 1);
        setKeyLabelAt(labels, '3', 2);
        setKeyLabelAt(labels, '4', 3);
        setKeyLabelAt(labels, '5', 4);
        setKeyLabelAt(labels, '6', 5);
        setKeyLabelAt(labels, '7', 6);
        setKeyLabelAt(labels, '8', 7);
        setKeyLabelAt(labels, '9', 8);
        setKeyLabelAt(labels, '*', 9);
        setKeyLabelAt(labels, '0', 10);
        setKeyLabelAt(labels, '#', 11);
    }

    private void setKeyLabelAt(String labels, int key, int index) {
        if (index < labels.length()) {
            keyLabels[key - '#'] = labels.charAt(index);
        }
    }

    public final void setKeyLabel(int key, char label) {
        // key must lie between '#' and '9', or the index falls outside keyLabels.
        keyLabels[key - '#'] = label;
    }

    public final char getKeyLabel(int key) {
        return keyLabels[key - '#'];
    }

    ////////////////////////////////////////////////////////////////

    public final int readPort(int port) {
        return readKeyboard(port);
    }

    public final void writePort(int port, int value) {
        writeBorder(port, value);
    }

    public final int readKeyboard(int port) {
        // Even ports only; each clear bit in the high byte selects a row and ANDs it in. Example:
        // port 0xFEFE clears only bit 8, giving keyRow7; an odd port or one selecting no row reads
        // 255.
        int result = 255;
        if ((port & 1) == 0) {
            if ((port & 0x8000) == 0) result = keyRow0 & 0xff;
            if ((port & 0x4000) == 0) result &= keyRow1;
            if ((port & 0x2000) == 0) result &= keyRow2;
            if ((port & 0x1000) == 0) result &= keyRow3;
            if ((port & 0x0800) == 0) result &= keyRow4;
            if ((port & 0x0400) == 0) result &= keyRow5;
            if ((port & 0x0200) == 0) result &= keyRow6;
            if ((port & 0x0100) == 0) result &= keyRow7;
        }
        return result;
    }

    public final void writeBorder(int port, int value) {
        if ((port & 1) == 0) {
            // The low three bits pick the border colour; bits 3 and 4 go to the throttle with the
            // elapsed count.
            borderColor = value & 7;
            throttle.update((byte) ((value >> 3) & 3), elapsedTStates());
        }
    }

    public final void writeByte(int address, int value) {
        if (address >= 23296) {
            // Above the display memory: no redraw needed
            memory[address] = value;
        } else if (address < 16384) {
            // Lower memory, which is protected
            return;
        } else {
            // Display memory
            if (memory[address] != value) {
                markDirty(address);
                memory[address] = value;
            }
        }
    }

    /**
     * Stores the low byte at address and the high byte at address + 1.
     */
    public final void writeWord(int address, int value) {
        if (address >= 23296) {
            // Above the display memory: no redraw needed
            memory[address] = (value & 0xff);
            // At 65535 the high byte is dropped instead of indexing past the end.
            if (++address != 65536) {
                memory[address] = (value >> 8);
            }

        } else if (address < 16384) {
            // Lower memory, which is protected
            return;

        } else {
            // Display memory
            int t = value & 0xff;
            if (memory[address] != t) {
                markDirty(address);
                memory[address] = t;
            }
            t = (value >> 8);
            ++address;
            // A word at 23295 puts its high byte at 23296, above the display, so it is stored at
            // the end without a comparison or dirty mark.
            if (address != 23296) {
                if (memory[address] == t) {
                    // Same value: skip both the dirty mark and the store.
                    return;
                } else {
                    markDirty(address);
                }
            }
            memory[address] = t;
        }
    }

    ////////////////////////////////////////////////////////////////

    public final int updateFrame() {
        frameCount++;

        fpsFrameCount++;
        // Every five frames, time them: the 100 ms target equals 20 ms per frame. Example: 80 ms
        // gives fps 62 and drift -20; 125 ms gives fps 40 and drift 25.
        if (fpsFrameCount >= 5) {
            Date now = new Date();
            long idle = now.getTime() - lastFpsSample.getTime();
            long drift = idle - 100;
            if (idle > 0) {
                fps = (int) (5 * 1000 / idle);
            }
            if (drift < -10) {
                System.out.println("Too fast! [" + drift + "]");
                if (worker != null) {
                    try {
                        // Sleeps the shortfall plus 10 ms, e.g. drift -20 sleeps 30 ms, and only
                        // when worker is set.
                        Thread.sleep(10 - drift);
                    } catch (Exception e) {
                        ErrorReporter.showError(e);
                    }
                }
                if (frameSkip > 0) {
                    --frameSkip;
                    System.out.println("Reduced frame skip to " + frameSkip);
                }
            }
            // Running slow adds a skipped frame, capped at two, i.e. one repaint every third
            // frame.
            if (frameSkip < 2 && drift > 10) {
                ++frameSkip;
                System.out.println("Increasing frame skip to " + frameSkip);
            }
            fpsFrameCount = 0;
            lastFpsSample = now;
        }

        // Blinking attributes flip every 16 frames.
        if ((frameCount % 16) == 0) {
            toggleBlink();
        }
        if (frameSkipCounter == 0) {
            repaintDirtyCells();
            frameSkipCounter = frameSkip;
        } else {
            --frameSkipCounter;
        }

        waitWhilePaused();
        // Every key row is released before this frame's presses are applied, so each press holds
        // its key for exactly one frame.
        releaseKeys();
        int keyState = getKeyStates();

        if (keyState != 0 || pendingKey != 0) {
            // In portrait the picture is rotated, so device directions are remapped: left presses
            // the key bound to '8', right '2', up '4', down '6'.
            if ((keyState & LEFT_PRESSED) != 0 || pendingKey == '4') {
                if (landscape) {
                    pressKey('4', true);
                } else {
                    pressKey('8', true);
                }
            }
            if ((keyState & RIGHT_PRESSED) != 0 || pendingKey == '6') {
                if (landscape) {
                    pressKey('6', true);
                } else {
                    pressKey('2', true);
                }
            }
            if ((keyState & UP_PRESSED) != 0 || pendingKey == '2') {
                if (landscape) {
                    pressKey('2', true);
                } else {
                    pressKey('4', true);
                }
            }
            if ((keyState & DOWN_PRESSED) != 0 || pendingKey == '8') {
                if (landscape) {
                    pressKey('8', true);
                } else {
                    pressKey('6', true);
                }
            }
            if ((keyState & FIRE_PRESSED) != 0 || pendingKey == '5') {
                pressKey('5', true);
            }
            if (pendingKey > 0) {
                // Any other keypad key from '#' to '9' is pressed as it stands; the direction and
                // fire digits are left out because the branches above already handled them.
                if (pendingKey >= '#' && pendingKey <= '9' && "24568".indexOf(pendingKey) < 0) {
                    pressKey(pendingKey, true);
                }
                pendingKey = 0;
            }
        }

        // One queued character is typed every fifth frame.
        if (++keyPollCounter >= 5) {
            keyPollCounter = 0;
            char key = dequeueChar();
            if (key != 0) {
                pressChar(key, true, true);
            }
        }

        throttle.tick(elapsedTStates());
        return super.updateFrame();
    }
    
    public final void hideScreen() {
        // Releasing here keeps no key stuck down while the screen is hidden.
        releaseKeys();
        super.hideScreen();
    }

    public final void showScreen() {
        super.showScreen();
    }

    ////////////////////////////////////////////////////////////////

    private void rebuildLayout() {
        needsRedraw = true;
        fullRedraw = true;
        // Storing each bitmap byte's complement makes every bit differ, so every nibble redraws;
        // the low list links each offset to the one below, head 6143, ending at 0.
        for (int i = 0; i < 6144; i++) {
            dirtyLinks[i] = i - 1;
            shownScreen[i] = ~memory[i + 16384] & 0xff;
        }
        // Attributes are stored as shown and left unlinked; the full bitmap redraw already fetches
        // every attribute.
        for (int i = 6144; i < 6912; i++) {
            dirtyLinks[i] = -1;
            shownScreen[i] = memory[i + 16384];
        }
        dirtyHeadLow = 6144 - 1;
        dirtyHeadHigh = -1;

        // Example: a 176x208 canvas in portrait gives 17600/192 = 91 and 20800/256 = 81, so
        // scalePercent is 81.
        int new_scalePercentX = (landscape ? 256 : 192);
        int new_scalePercentY = (landscape ? 192 : 256);
        new_scalePercentX = (getWidth() * 100) / new_scalePercentX;
        new_scalePercentY = (getHeight() * 100) / new_scalePercentY;
        if (new_scalePercentX >= 100 && new_scalePercentY >= 100) {
            scalePercent = 100;
        } else if (new_scalePercentX < new_scalePercentY) {
            scalePercent = new_scalePercentX;
        } else {
            scalePercent = new_scalePercentY;
        }

        if (landscape) {
            // Each side is its full size times scalePercent / 100, truncated; at 81 percent in
            // portrait that is 155x207.
            backBuffer = Image.createImage((256 * scalePercent * 5) / 500, (192 * scalePercent * 3) / 300);
        } else {
            backBuffer = Image.createImage((192 * scalePercent * 3) / 300, (256 * scalePercent * 5) / 500);
        }
        bufferGraphics = backBuffer.getGraphics();
        screenGraphics = getGraphics();

        bufferWidth = backBuffer.getWidth();
        bufferHeight = backBuffer.getHeight();
        // Centres the buffer, e.g. (176 - 155) / 2 = 10 and (208 - 207) / 2 = 0.
        offsetX = (getWidth() - bufferWidth) / 2;
        offsetY = (getHeight() - bufferHeight) / 2;

        // Tiles are 4x1 or 1x4 depending on orientation, so both caches must be dropped.
        createCaches();
        System.gc();
    }

    private final void toggleBlink() {
        blinkPhase = !blinkPhase;

        for (int i = 6144; i < 6912; i++) {
            int t = memory[i + 16384];
            if ((t & 0x80) != 0) {
                needsRedraw = true;

                // Storing the complement makes every attribute bit differ, bit 7 included, so
                // repaintDirtyCells redraws all eight bitmap bytes of the cell and blinkPhase then
                // decides their inversion.
                shownScreen[i] = ~t & 0xff;

                // Link only if not already queued; a cell is never linked twice.
                if (dirtyLinks[i] == -1) {
                    dirtyLinks[i] = dirtyHeadHigh;
                    dirtyHeadHigh = i;
                }
            }
        }
    }

    private final void markDirty(int address) {
        address -= 16384;
        // address is now an offset 0-6911; offsets below 6144 are bitmap bytes, the rest
        // attributes.
        if (dirtyLinks[address] == -1) {
            if (address < 6144) {
                dirtyLinks[address] = dirtyHeadLow;
                dirtyHeadLow = address;
            } else {
                dirtyLinks[address] = dirtyHeadHigh;
                dirtyHeadHigh = address;
            }
        }
        needsRedraw = true;
    }

    private void createCaches() {
        tileCache = new Hashtable();
        tileImages = new Image[16 * 128]; // 16 pixel patterns for each of 128 attribute values
    }

    protected final void onStart() {
        fpsFrameCount = 0;
        lastFpsSample = new Date();
        rebuildLayout();
        super.onStart();
    }

    ////////////////////////////////////////////////////////////////

    private synchronized Image getTileImage(int rawValue, int mask) {
        Image tileImage;
        // On OutOfMemoryError both caches are dropped and rebuilt and the tile is built once more;
        // a second failure propagates. Callers store the tile into the fresh tileImages array,
        // because they read the field after this returns.
        try {
            tileImage = buildTileImage(rawValue, mask);
        } catch (OutOfMemoryError e) {
            // Full reset: Slow to recover, not user-friendly...
            tileCache = null;
            tileImages = null;
            System.gc();
            createCaches();
            System.out.println("Ran out of memory!");
            tileImage = buildTileImage(rawValue, mask);
        }
        return tileImage;
    }

    private Image buildTileImage(int rawValue, int mask) {
        Image result;

        // Bit 6 of the attribute moves to bit 3 to select the bright half of colorPalette; set
        // mask bits use bits 0-2, clear ones bits 3-5.
        int bright = (rawValue >> 3) & 8;
        int color1 = bright | (rawValue & 7);
        int color0 = bright | ((rawValue >> 3) & 7);
        int key = 0;

        // Mask bit 0 is the rightmost pixel. Example: attribute 0x38 and mask 1010 give colours 0
        // and 7, pixels 0,7,0,7 left to right, and key 0x0707.
        for (int off = 0; off < 4; ++off) {
            int color = ((mask & (1 << off)) != 0) ? color1 : color0;
            pixelColors[3 - off] = color;
            key |= (color << (off << 2));
        }

        Integer i_key = new Integer(key);

        if ((result = (Image) tileCache.get(i_key)) == null) {
            // The tile is four unscaled pixels: a row when landscape, a column when rotated.
            if (landscape) {
                result = Image.createImage(4, 1);
            } else {
                result = Image.createImage(1, 4);
            }

            // Fill each run of equal colors with a single rectangle
            Graphics g = result.getGraphics();
            // Fills each run of equal colours with one rectangle; 0,7,0,7 takes four fills,
            // 7,7,7,7 just the final one.
            int currentColor = pixelColors[0];
            int currentSize = 1;
            for (int off = 1; off < 4; ++off) {
                if (pixelColors[off] != currentColor) {
                    g.setColor(colorPalette[currentColor].red,
                        colorPalette[currentColor].green,
                        colorPalette[currentColor].blue);
                    if (landscape) {
                        g.fillRect(off - currentSize, 0, currentSize, 1);
                    } else {
                        g.fillRect(0, off - currentSize, 1, currentSize);
                    }
                    currentColor = pixelColors[off];
                    currentSize = 1;
                } else {
                    currentSize++;
                }
            }
            g.setColor(colorPalette[currentColor].red,
                colorPalette[currentColor].green,
                colorPalette[currentColor].blue);
            if (landscape) {
                g.fillRect(4 - currentSize, 0, currentSize, 1);
            } else {
                g.fillRect(0, 4 - currentSize, 1, currentSize);
            }
            tileCache.put(i_key, result);
        }
        return result;
    }

    private void repaintDirtyCells() {
        if ((!needsRedraw) && (!fullRedraw)) {
            return;
        }

        // Pass one walks the attribute list first, because it can push bitmap bytes onto the low
        // list for the second pass.
        for (int address = dirtyHeadHigh; address >= 0;) {
            int oldRawValue = shownScreen[address];
            int rawValue = memory[address + 16384];
            shownScreen[address] = rawValue;

            // Bit 6 is in both of the first two masks, so a brightness change makes both true and
            // takes the whole-cell branch.
            boolean changedPaper = fullRedraw || (oldRawValue & 0x47) != (rawValue & 0x47);
            boolean changedInk = fullRedraw || (oldRawValue & 0x78) != (rawValue & 0x78);
            boolean changedBright = fullRedraw || (oldRawValue & 0x80) != (rawValue & 0x80);

            if (changedPaper || changedInk || changedBright) {
                if ((changedPaper && changedInk) || changedBright) {
                    int poff = (address & 0x300) << 3;
                    int lo = address & 0xff;
                    lo |= poff;
                    for (int i = 8; i != 0; --i, lo += 256) {
                        // The complement forces both nibbles of every line to redraw.
                        shownScreen[lo] = (~memory[lo + 16384]) & 0xff;
                        if (dirtyLinks[lo] == -1) {
                            dirtyLinks[lo] = dirtyHeadLow;
                            dirtyHeadLow = lo;
                        }
                    }

                } else if (changedPaper) {
                    int poff = (address & 0x300) << 3;
                    int lo = address & 0xff;
                    lo |= poff;

                    for (int i = 8; i != 0; --i, lo += 256) {
                        oldRawValue = shownScreen[lo];
                        rawValue = memory[lo + 16384];
                        // Only the colour for set bits changed, so set bits of raw are marked as
                        // differing while earlier pending differences are kept; bits clear in both
                        // stay equal.
                        int t = (oldRawValue ^ rawValue) | rawValue;
                        if (t != 0) {
                            shownScreen[lo] = t ^ rawValue;
                            if (dirtyLinks[lo] == -1) {
                                dirtyLinks[lo] = dirtyHeadLow;
                                dirtyHeadLow = lo;
                            }
                        }
                    }

                } else /* changed ink */ {
                    int poff = (address & 0x300) << 3;
                    int lo = address & 0xff;
                    lo |= poff;
                    for (int i = 8; i != 0; --i, lo += 256) {
                        oldRawValue = shownScreen[lo];
                        rawValue = memory[lo + 16384];
                        // Only the colour for clear bits changed, so clear bits of raw are marked
                        // as differing in the same way.
                        int t = (oldRawValue ^ rawValue) | (~rawValue & 0xff);
                        if (t != 0) {
                            shownScreen[lo] = t ^ rawValue;
                            if (dirtyLinks[lo] == -1) {
                                dirtyLinks[lo] = dirtyHeadLow;
                                dirtyHeadLow = lo;
                            }
                        }
                    }
                }
            }

            // Unlinks each entry as it is visited, so later writes can queue it again.
            int t = dirtyLinks[address];
            dirtyLinks[address] = -1;
            address = t;
        }
        dirtyHeadHigh = -1;

        if (dirtyHeadLow < 0) {
            return;
        }

        for (int address = dirtyHeadLow; address >= 0;) {
            int oldRawValue = shownScreen[address];
            int rawValue = memory[address + 16384];

            int diff = oldRawValue ^ rawValue;
            shownScreen[address] = rawValue;
            // Decodes the interleaved layout: x = column * 8 and y = third * 64 + row-in-third * 8
            // + line. Example: offset 2085 gives x 40, y 72.
            int startX = (address & 0x1f) << 3;
            int startY = (address & 0xe0) >> 2;      // character row within the third, times 8
            startY += (address & 0x700) >> 8;        // pixel line within the character
            startY += (address & 0x1800) >> 5;       // third of the screen, times 64

            // The cell's attribute sits at 22528 + column + (y / 8) * 32.
            int attr = memory[22528 + (address & 0x1f) + ((startY >> 3) << 5)];
            // Scales both coordinates by scalePercent / 100, truncated.
            startX = (startX * scalePercent * 5) / 500;
            startY = (startY * scalePercent * 3) / 300;

            // Inverting the bits swaps the two colours; bit 7 is excluded from the tile index, so
            // blinking cells reuse the same tiles.
            if (blinkPhase && (attr & 0x80) != 0) {
                rawValue = (~rawValue) & 0xff;
            }

            // The high nibble is the left four pixels; a nibble is drawn only when its bits
            // changed.
            if ((diff & 0xF0) != 0)
            {
                int mask = (rawValue & 0xF0) >> 4;
                int index16 = (attr & 0x7F) << 4;
                int index = index16 | mask;

                Image tileImage;
                if ((tileImage = tileImages[index]) == null) {
                    tileImage = getTileImage(attr, mask);
                    tileImages[index] = tileImage;
                }
                if (landscape) {
                    bufferGraphics.drawImage(tileImage, startX, startY, Graphics.TOP | Graphics.LEFT);
                } else {
                    // Rotated: the row becomes the buffer column counted from the right edge, the
                    // column becomes the buffer row.
                    bufferGraphics.drawImage(tileImage, bufferWidth - startY - 1, startX, Graphics.TOP | Graphics.LEFT);
                }
            }

            if ((diff & 0x0F) != 0)
            {
                int mask = (rawValue & 0x0F);
                int index16 = (attr & 0x7F) << 4;
                int index = index16 | mask;

                Image tileImage;
                if ((tileImage = tileImages[index]) == null) {
                    tileImage = getTileImage(attr, mask);
                    tileImages[index] = tileImage;
                }

                if (landscape) {
                    // The second half starts four buffer pixels after the first, matching the tile
                    // width.
                    bufferGraphics.drawImage(tileImage, startX + 4, startY, Graphics.TOP | Graphics.LEFT);
                } else {
                    bufferGraphics.drawImage(tileImage, bufferWidth - startY - 1, startX+4, Graphics.TOP | Graphics.LEFT);
                }
            }

            int t = dirtyLinks[address];
            dirtyLinks[address] = -1;
            address = t;
        }
        dirtyHeadLow = -1;

        boolean changed = false;
        // The border fill covers the whole canvas, so the buffer is drawn over it afterwards.
        if (shownBorderColor != borderColor || fullRedraw) {
            screenGraphics.setColor(colorPalette[borderColor].red,
                colorPalette[borderColor].green,
                colorPalette[borderColor].blue);
            screenGraphics.fillRect(0, 0, getWidth(), getHeight());
            shownBorderColor = borderColor;
            changed = true;
        }
        this.screenGraphics.drawImage(backBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);

        if (!changed) {
            // Without a border change only the buffer area needs flushing.
            flushGraphics(offsetX, offsetY, bufferWidth, bufferHeight);
        } else {
            flushGraphics(0, 0, getWidth(), getHeight());
        }

        needsRedraw = false;
        fullRedraw = false;
    }

    ////////////////////////////////////////////////////////////////

    private void releaseKeys() {
        // 0xff in every row means no key is held.
        keyRow0 = 0xff;
        keyRow1 = 0xff;
        keyRow2 = 0xff;
        keyRow3 = 0xff;
        keyRow4 = 0xff;
        keyRow5 = 0xff;
        keyRow6 = 0xff;
        keyRow7 = 0xff;
    }

    ////////////////////////////////////////////////////////////////

    public final char[] getKeyLabels() {
        // Returns the live array, so changes by the caller take effect at once.
        return keyLabels;
    }

    public final void setKeyLabelArray(char[] labels) {
        // The array must have at least 23 entries, since it is indexed by key minus '#'.
        this.keyLabels = labels;
    }

    protected final void keyPressed(int keyCode) {
        // Only the latest code is kept until updateFrame consumes it; there is no release handler
        // because keys are released every frame.
        pendingKey = keyCode;
    }

    protected final void keyRepeated(int keyCode) {
        pendingKey = keyCode;
    }
    
    /**
     * Queues each character of the text to be typed as a simulated keypress.
     * @param text The characters to enqueue for typing.
     */
    public final void enqueueText(String text) {
        // NUL characters are skipped; the rest queue for updateFrame to type one every fifth
        // frame.
        for (int key, i = 0; i < text.length(); i++) {
            if ((key = text.charAt(i)) != '\0') {
                while (queueLock != 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                    }
                }
                queueLock = 2;
                inputQueue[queueTail] = (char) key;
                if (++queueTail >= inputQueue.length) {
                    queueTail = 0;
                }
                queueLock = 0;
            }
        }
    }

    /**
     * Returns '\0' when empty and clears each slot it takes.
     */
    private char dequeueChar() {
        while (queueLock != 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
        }
        queueLock = 1;
        if (queueHead == queueTail) {
            queueLock = 0;
            return '\0';
        }

        char key = inputQueue[queueHead];
        inputQueue[queueHead] = '\0';
        if (++queueHead >= inputQueue.length) {
            queueHead = 0;
        }
        queueLock = 0;
        return key;
    }

    private void pressKey(int keyCode, boolean pressed) {
        // Presses whatever character is bound to the keypad key, untyped, so uppercase labels keep
        // their special meanings.
        pressChar(keyLabels[keyCode - '#'], true, false);
    }

    private void pressChar(char key, boolean pressed, boolean typed) {
        switch (key) {
            // 'N' marks an unassigned key.
            case 'N':
            case '\0':
                return;
        }

        char keychar;
        // Typed capitals become lower case with Caps Shift held; untyped 'C', 'S', 'E' and 'B'
        // instead hit the special cases below.
        if (typed && (key >= 'A') && (key <= 'Z')) {
            keychar = String.valueOf(key).toLowerCase().charAt(0);
            setCapsShift(pressed);
        } else {
            keychar = key;
        }
        // Punctuation from '!' to '/', ':' to '@', the pound sign and '_' also hold Symbol Shift,
        // e.g. '"' presses Symbol Shift with the same bit as 'p'.
        if ((key >= '!' && key <= '/') || (key >= ':' && key <= '@') || key == 0xA3 || key == '_') {
            setSymbolShift(pressed);
        }

        // Rows: 0 space, symbol shift, m, n, b; 1 enter, l, k, j, h; 2 p, o, i, u, y; 3 0, 9, 8,
        // 7, 6; 4 1-5; 5 q-t; 6 a-g; 7 caps shift, z, x, c, v, each from bit 0 upward.
        switch (keychar) {
            case 'C': // Caps Shift
                setCapsShift(pressed);
                return;
            case 'S': // Symbol Shift
                setSymbolShift(pressed);
                return;

            case 'a':
                keyRow6 = pressed ? (keyRow6 & ~0x01) : (keyRow6 | 0x01);
                break;
            case 'q':
                keyRow5 = pressed ? (keyRow5 & ~0x01) : (keyRow5 | 0x01);
                break;
            case 'w':
                keyRow5 = pressed ? (keyRow5 & ~0x02) : (keyRow5 | 0x02);
                break;
            case 'e':
                keyRow5 = pressed ? (keyRow5 & ~0x04) : (keyRow5 | 0x04);
                break;
            case 'r':
            case '<':
                keyRow5 = pressed ? (keyRow5 & ~0x08) : (keyRow5 | 0x08);
                break;
            case 't':
            case '>':
                keyRow5 = pressed ? (keyRow5 & ~0x10) : (keyRow5 | 0x10);
                break;
            case 'd':
                keyRow6 = pressed ? (keyRow6 & ~0x04) : (keyRow6 | 0x04);
                break;
            case 's':
                keyRow6 = pressed ? (keyRow6 & ~0x02) : (keyRow6 | 0x02);
                break;
            case 'f':
                keyRow6 = pressed ? (keyRow6 & ~0x08) : (keyRow6 | 0x08);
                break;
            case 'g':
                keyRow6 = pressed ? (keyRow6 & ~0x10) : (keyRow6 | 0x10);
                break;
            case 'h':
                keyRow1 = pressed ? (keyRow1 & ~0x10) : (keyRow1 | 0x10);
                break;
            case 'j':
            case '-':
                keyRow1 = pressed ? (keyRow1 & ~0x08) : (keyRow1 | 0x08);
                break;
            case 'k':
            case '+':
                keyRow1 = pressed ? (keyRow1 & ~0x04) : (keyRow1 | 0x04);
                break;
            case 'l':
            case '=':
                keyRow1 = pressed ? (keyRow1 & ~0x02) : (keyRow1 | 0x02);
                break;
            case 'E':
            case '\n':
            case '\r':
                keyRow1 = pressed ? (keyRow1 & ~0x01) : (keyRow1 | 0x01);
                break;
            case 'p':
            case '"':
                keyRow2 = pressed ? (keyRow2 & ~0x01) : (keyRow2 | 0x01);
                break;
            case 'o':
            case ';':
                keyRow2 = pressed ? (keyRow2 & ~0x02) : (keyRow2 | 0x02);
                break;
            case 'i':
                keyRow2 = pressed ? (keyRow2 & ~0x04) : (keyRow2 | 0x04);
                break;
            case 'u':
                keyRow2 = pressed ? (keyRow2 & ~0x08) : (keyRow2 | 0x08);
                break;
            case 'y':
                keyRow2 = pressed ? (keyRow2 & ~0x10) : (keyRow2 | 0x10);
                break;
            case '0':
            case '_':
                keyRow3 = pressed ? (keyRow3 & ~0x01) : (keyRow3 | 0x01);
                break;
            case '9':
            case ')':
                keyRow3 = pressed ? (keyRow3 & ~0x02) : (keyRow3 | 0x02);
                break;
            case '8':
            case '(':
                keyRow3 = pressed ? (keyRow3 & ~0x04) : (keyRow3 | 0x04);
                break;
            case '7':
            case '\'':
                keyRow3 = pressed ? (keyRow3 & ~0x08) : (keyRow3 | 0x08);
                break;
            case '6':
            case '&':
                keyRow3 = pressed ? (keyRow3 & ~0x10) : (keyRow3 | 0x10);
                break;
            case '5':
            case '%':
                keyRow4 = pressed ? (keyRow4 & ~0x10) : (keyRow4 | 0x10);
                break;
            case '4':
            case '$':
                keyRow4 = pressed ? (keyRow4 & ~0x08) : (keyRow4 | 0x08);
                break;
            case '3':
            case '#':
                keyRow4 = pressed ? (keyRow4 & ~0x04) : (keyRow4 | 0x04);
                break;
            case '2':
            case '@':
                keyRow4 = pressed ? (keyRow4 & ~0x02) : (keyRow4 | 0x02);
                break;
            case '1':
            case '!':
                keyRow4 = pressed ? (keyRow4 & ~0x01) : (keyRow4 | 0x01);
                break;
            case 'z':
            case ':':
                keyRow7 = pressed ? (keyRow7 & ~0x02) : (keyRow7 | 0x02);
                break;
            case 'x':
            case 0xA3 /* pound */:
                keyRow7 = pressed ? (keyRow7 & ~0x04) : (keyRow7 | 0x04);
                break;
            case 'c':
            case '?':
                keyRow7 = pressed ? (keyRow7 & ~0x08) : (keyRow7 | 0x08);
                break;
            case 'v':
            case '/':
                keyRow7 = pressed ? (keyRow7 & ~0x10) : (keyRow7 | 0x10);
                break;
            case 'b':
            case '*':
                keyRow0 = pressed ? (keyRow0 & ~0x10) : (keyRow0 | 0x10);
                break;
            case 'n':
            case ',':
                keyRow0 = pressed ? (keyRow0 & ~0x08) : (keyRow0 | 0x08);
                break;
            case 'm':
            case '.':
                keyRow0 = pressed ? (keyRow0 & ~0x04) : (keyRow0 | 0x04);
                break;
            case ' ':
            case 'B':
                keyRow0 = pressed ? (keyRow0 & ~0x01) : (keyRow0 | 0x01);
                break;
        }
    }

    private final void setCapsShift(boolean pressed) {
        keyRow7 = pressed ? (keyRow7 & ~0x01) : (keyRow7 | 0x01);
    }

    private final void setSymbolShift(boolean pressed) {
        keyRow0 = pressed ? (keyRow0 & ~0x02) : (keyRow0 | 0x02);
    }
}
