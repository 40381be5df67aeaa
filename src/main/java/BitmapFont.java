/*
 * Draws bitmap glyphs and text from images cut out of one shared resource blob. loadData must run
 * first, because it fills the static data array that load copies image bytes and metrics tables
 * out of, using GameScreen.resourceOffsets. Some resources are decoded several times with
 * different palette blocks, giving one image per variant. setFrame or drawFrame selects a glyph in
 * static fields; getGlyphWidth, getGlyphHeight and drawFrame then read it. measureText and
 * drawText map characters from 32 upward to glyph indices.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class BitmapFont {
    public int resourceIndex;
    
    public Image[] images;
    public Image currentImage;
    public int imageIndex;
    
    // Font metrics data
    public byte[] metrics;
    /**
     * Read from signed bytes, so a stored value above 127 becomes negative. setFrame indexes it at
     * frameIndex + 1.
     */
    public short[] frameOffsets;
    /**
     * Four bytes per entry; setFrame reads the entry's first byte as the glyph index.
     */
    public byte[] frameTable;
    /**
     * Source x and y of each glyph in the image, one pair per four metric bytes.
     */
    public short[] glyphX;
    public short[] glyphY;
    
    /**
     * These are static, so setFrame or drawFrame on any font changes the glyph that getGlyphWidth and
     * getGlyphHeight of every font read.
     */
    public static int glyphIndex;
    public static int entryOffset;
    
    public static int pageOffset;
    public static int pageX;
    public static int pageY;
    
    /**
     * When set, the size getters and setFrame use glyph 0 regardless of the selection.
     */
    public boolean disabled = false;
    public boolean loaded = false;
    
    // Static members
    public static Graphics graphics;
    public static int lineCount;
    /**
     * The whole resource blob. Its length is the last entry of GameScreen.resourceOffsets, and
     * each resource i spans offsets i to i + 1.
     */
    public static byte[] data;
    /**
     * Results of the last measureText call, read by drawText for alignment.
     */
    public static int textWidth;
    public static int textHeight;
    
    public BitmapFont() {
        reset();
    }
    
    /**
     * Zeroes shared statics, so constructing any font also resets the glyph selection of every
     * other font.
     */
    public void reset() {
        glyphIndex = 0;
        pageOffset = 0;
        entryOffset = 0;
        pageX = 0;
        pageY = 0;
    }
    
    /**
     * metrics holds four bytes per glyph: width and height (read unsigned), then x and y offsets
     * that drawFrame subtracts from the draw position.
     */
    public int getGlyphWidth() {
        return (disabled ? metrics[0] : metrics[glyphIndex * 4]) & 0xFF;
    }
    
    public int getGlyphHeight() {
        return (disabled ? metrics[1] : metrics[glyphIndex * 4 + 1]) & 0xFF;
    }
    
    /**
     * For example, frameOffsets[frameIndex + 1] of 3 with subIndex 2 gives entryOffset 20, and
     * glyphIndex is then frameTable[20].
     */
    public void setFrame(int frameIndex, int subIndex) {
        if (!disabled) {
            entryOffset = (frameOffsets[frameIndex + 1] + subIndex) * 4;
            glyphIndex = frameTable[entryOffset];
        } else {
            entryOffset = 0;
            glyphIndex = 0;
        }
    }
    
    /**
     * glyphIdx -1 reuses the glyph left by setFrame or the previous draw. Any exception, such as
     * an out-of-range glyph or a missing image, skips drawing.
     */
    public void drawFrame(int glyphIdx, int x, int y, int flags) {
        glyphIndex = (glyphIdx == -1) ? glyphIndex : glyphIdx;
        int offset = glyphIndex * 4;
        
        try {
            x -= metrics[offset + 2];
            y -= metrics[offset + 3];
            
            int srcX = glyphX[glyphIndex];
            int srcY = glyphY[glyphIndex];
            int srcW = metrics[glyphIndex * 4] & 0xFF;
            int srcH = metrics[glyphIndex * 4 + 1] & 0xFF;
            
            currentImage = images[imageIndex];
            
            int transform = flags;
            // Flags 1 and 2 are exchanged, so 1 draws as Sprite.TRANS_MIRROR (value 2) and 2 as
            // TRANS_MIRROR_ROT180 (value 1). Other values pass through as the transform.
            switch (flags) {
                case 1: // TRANS_MIRROR_ROT180
                    transform = Sprite.TRANS_MIRROR;
                    break;
                case 2: // TRANS_MIRROR
                    transform = Sprite.TRANS_MIRROR_ROT180;
                    break;
            }
            
            graphics.drawRegion(currentImage, srcX, srcY, srcW, srcH, transform, x, y, 0); // TOP | LEFT
        } catch (Exception e) {
            // Silent exception handling
        }
    }
    
    /**
     * Copies the resource bytes, decodes them into images, then reads the metrics tables from
     * resource metricsIdx. Each stage catches its own exceptions, so a failure leaves later fields
     * unset instead of throwing.
     */
    public void load(int resourceIdx, int metricsIdx) {
        System.gc();
        loaded = true;
        this.resourceIndex = resourceIdx;
        
        int dataSize = 0;
        byte[] imageData = null;
        
        try {
            try {
                // The size is the gap to the next offset. For example, offsets 1000 and 1500 give
                // 500 bytes.
                dataSize = GameScreen.resourceOffsets[resourceIdx + 1] - GameScreen.resourceOffsets[resourceIdx];
                imageData = new byte[dataSize];
                System.arraycopy(data, GameScreen.resourceOffsets[resourceIdx], imageData, 0, dataSize);
            } catch (Exception e) {
                // Silent exception handling
            }
            
            try {
                // These resources are split into paletteCount + 1 images, one per palette. All other
                // resources decode as a single image.
                switch (resourceIdx) {
                    case 7:
                        splitPalettes(imageData, 4, 41, 68, 5);
                        break;
                    case 9:
                        splitPalettes(imageData, 1, 41, 68, 5);
                        break;
                    case 22:
                        splitPalettes(imageData, 2, 41, 101, 16);
                        break;
                    case 25:
                        splitPalettes(imageData, 2, 41, 125, 24);
                        break;
                    case 26:
                        splitPalettes(imageData, 2, 41, 98, 15);
                        break;
                    case 27:
                        splitPalettes(imageData, 2, 41, 95, 14);
                        break;
                    case 28:
                        splitPalettes(imageData, 2, 41, 119, 22);
                        break;
                    case 29:
                        splitPalettes(imageData, 2, 41, 110, 19);
                        break;
                    case 30:
                        splitPalettes(imageData, 2, 41, 95, 14);
                        break;
                    case 31:
                        splitPalettes(imageData, 2, 41, 98, 15);
                        break;
                    case 32:
                        splitPalettes(imageData, 2, 41, 125, 24);
                        break;
                    case 33:
                        splitPalettes(imageData, 1, 41, 89, 12);
                        break;
                    case 43:
                        splitPalettes(imageData, 1, 41, 62, 3);
                        break;
                    case 44:
                        splitPalettes(imageData, 1, 41, 65, 4);
                        break;
                    default:
                        // Single image; imageIndex 0 selects it in drawFrame.
                        this.images = new Image[1];
                        imageIndex = 0;
                        images[0] = Image.createImage(imageData, 0, dataSize);
                        break;
                }
            } catch (Exception e) {
                // Silent exception handling
            }
        } catch (Exception e) {
            // Silent exception handling
        }
        
        try {
            // With no metrics resource, the whole first image becomes glyph 0 at source (0, 0).
            // Its size is stored in bytes, so it is read back modulo 256.
            if (metricsIdx == -1) {
                this.metrics = new byte[4];
                metrics[0] = (byte) images[0].getWidth();
                metrics[1] = (byte) images[0].getHeight();
                metrics[2] = metrics[3] = 0;
                this.glyphX = glyphY = new short[1];
                glyphY[0] = glyphX[0] = 0;
                glyphIndex = 0;
                return;
            }
            
            // Layout: a two-byte length, the metric bytes, a two-byte length, frame offsets, a
            // two-byte length, the frame table, then two position bytes per glyph. ptr advances
            // past each part in that order.
            int ptr = GameScreen.resourceOffsets[metricsIdx];
            
            byte[] lengthBytes = new byte[2];
            
            System.arraycopy(data, ptr, lengthBytes, 0, 2);
            int totalMetricsSize = (short)GameScreen.readUnsigned(lengthBytes);
            
            metrics = new byte[totalMetricsSize];
            System.arraycopy(data, ptr += 2, metrics, 0, metrics.length);
            
            System.arraycopy(data, ptr += metrics.length, lengthBytes, 0, 2);
            int frameOffsetsSize = (short)GameScreen.readUnsigned(lengthBytes);
            
            byte[] frameOffsetBytes = new byte[frameOffsetsSize];
            frameOffsets = new short[frameOffsetBytes.length];
            System.arraycopy(data, ptr += 2, frameOffsetBytes, 0, frameOffsets.length);
            
            for (int j = 0; j < frameOffsets.length; j++) {
                frameOffsets[j] = frameOffsetBytes[j];
            }
            
            System.arraycopy(data, ptr += frameOffsets.length, lengthBytes, 0, 2);
            
            frameTable = new byte[(short)GameScreen.readUnsigned(lengthBytes)];
            System.arraycopy(data, ptr += 2, frameTable, 0, frameTable.length);
            
            // Glyph count is the metric size divided by four. For example, 64 metric bytes give 16
            // glyphs and 32 position bytes.
            this.glyphX = new short[totalMetricsSize / 4];
            this.glyphY = new short[totalMetricsSize / 4];
            
            byte[] positionBytes = new byte[totalMetricsSize / 2];
            System.arraycopy(data, ptr += frameTable.length, positionBytes, 0, positionBytes.length);
            
            for (int j = 0; j < totalMetricsSize / 4; j++) {
                glyphX[j] = (short)(positionBytes[j * 2] & 0xFF);
                glyphY[j] = (short)(positionBytes[j * 2 + 1] & 0xFF);
            }
        } catch (Exception e) {
            // Silent exception handling
        }
    }
    
    /**
     * Index 0 gets the data unchanged. Index i gets a copy with palette block i - 1 patched in.
     */
    private void splitPalettes(byte[] data, int paletteCount, int paletteStart, int variantsStart, int colourCount) {
        // Builds paletteCount + 1 images; imageIndex chooses among them when drawing.
        this.images = new Image[paletteCount + 1];
        
        for (int i = 0; i <= paletteCount; i++) {
            images[i] = buildImage(data, paletteCount, paletteStart, variantsStart, colourCount, i - 1);
        }
    }
    
    private Image buildImage(byte[] data, int paletteCount, int paletteStart, int variantsStart, int colourCount, int selectedPalette) {
        System.gc();
        Image image = null;
        
        try {
            // Gives the block size; for example, colourCount 5 gives 5 * 3 + 4 = 19 bytes.
            int paletteSize = colourCount * 3 + 4;
            // For resource 7 (colourCount 5, paletteCount 4), paletteSize is 19, so the result is
            // 4 * 19 + 4 = 80 bytes shorter than the input. The gap runs from byte 41 to 60, and
            // the tail is copied from byte 68 + 76 + 4 = 148.
            byte[] newData = new byte[data.length - paletteSize * paletteCount - 4];
            
            int ptr = 0;
            // Keeps the first paletteStart bytes and leaves a paletteSize gap after them for the
            // selected block.
            System.arraycopy(data, 0, newData, ptr, paletteStart);
            ptr += paletteStart + paletteSize;
            
            System.arraycopy(data, ptr, newData, ptr, variantsStart - 8 - ptr);
            ptr += variantsStart - 8 - ptr;
            // Skips the run of palette blocks at variantsStart plus four more bytes, then appends
            // the rest.
            System.arraycopy(data, variantsStart + paletteCount * paletteSize + 4, newData, ptr, data.length - (variantsStart + paletteCount * paletteSize + 4));
            
            if (selectedPalette > -1) {
                // Fills the gap after paletteStart with palette block selectedPalette, read from
                // variantsStart + selectedPalette * paletteSize.
                System.arraycopy(data, variantsStart + selectedPalette * paletteSize, newData, paletteStart, paletteSize);
            } else {
                // With no palette selected, the original bytes are decoded unchanged.
                newData = data;
            }
            
            image = Image.createImage(newData, 0, newData.length);
        } catch (Exception e) {
            // Silent exception handling
        }
        
        return image;
    }
    
    public static void loadData() {
        try {
            InputStream stream = new String().getClass().getResourceAsStream("/file.c");
            // Sizes the buffer to the end offset of the last resource, so every resource range
            // fits.
            data = new byte[GameScreen.resourceOffsets[GameScreen.resourceOffsets.length - 1]];
            // One read may return only part of the file, so the whole length is read in full.
            new DataInputStream(stream).readFully(data);
            stream.close();
        } catch (Exception e) {
            // Silent exception handling
        }
    }
    
    public void measureText(String text) {
        textWidth = 0;
        // Height starts at one line of glyph 0's height and grows by one line per newline.
        textHeight = metrics[1];
        
        int width = 0;
        
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            
            // In hudDigitMode, a space is measured as glyph 0 instead.
            if (c == ' ' && !GameScreen.hudDigitMode) {
                // A space advances by glyph 0's width plus its x offset, which serves as the
                // letter gap.
                width += metrics[0] + metrics[2];
            } else if (c == '\n') {
                if (width > textWidth) {
                    textWidth = width;
                }
                width = 0;
                textHeight += metrics[1];
            } else if (c >= 32) {
                if (c >= 'a' && c <= 'z') {
                    c = (char)(c - 97 + 65);
                }
                // Lowercase is folded to uppercase first. For example, 'a' becomes 'A' (65),
                // giving glyph 33 and metric offset 132.
                int offset = (c - 32) * 4;
                width += (metrics[offset] & 0xFF) - metrics[offset + 2] + metrics[2];
            }
        }
        
        if (width > textWidth) {
            textWidth = width;
        }
        
        if (textWidth > 0) {
            // Removes the gap added after the last character.
            textWidth -= metrics[2];
        }
    }
    
    public void drawText(Graphics g, String text, int x, int y, int flags) {
        // Shifts by glyph 0's y offset.
        y -= metrics[3];
        
        // Measuring is needed only for right, centre, bottom or vertical-centre anchors; left and
        // top use x and y as given.
        if ((flags & (Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER)) != 0) {
            measureText(text);
            
            if ((flags & Graphics.RIGHT) != 0) {
                x -= textWidth;
            } else if ((flags & Graphics.HCENTER) != 0) {
                x -= textWidth / 2;
            }
            
            if ((flags & Graphics.BOTTOM) != 0) {
                y -= textHeight;
            } else if ((flags & Graphics.VCENTER) != 0) {
                y -= textHeight / 2;
            }
        }
        
        if (GameScreen.hudDigitMode) {
            // Shifts right by one pixel per character, which offsets the one pixel each advance
            // loses below.
            x += text.length();
        }
        
        int startXPos = x;
        
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            
            // In either digit mode a space is drawn as glyph 0 instead of skipped.
            if (c == ' ' && !GameScreen.hudDigitMode && !GameScreen.digitFontMode) {
                x += metrics[0] + metrics[2];
            } else if (c == '\n') {
                x = startXPos;
                y += metrics[1];
            } else if (c >= 32) {
                if (c >= 'a' && c <= 'z') {
                    c = (char)(c - 97 + 65);
                }
                int glyphIdx = c - 32;
                drawFrame(glyphIdx, x, y, Sprite.TRANS_NONE);
                int charWidth = (metrics[glyphIdx * 4] & 0xFF) - metrics[glyphIdx * 4 + 2] + metrics[2];
                // Digit modes pack glyphs one pixel tighter.
                if (GameScreen.hudDigitMode || GameScreen.digitFontMode) {
                    charWidth--;
                }
                x += charWidth;
            }
        }
    }
}
