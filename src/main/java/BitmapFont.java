import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Glyph sheet font. Each glyph takes four bytes in metrics: unsigned width, unsigned height, then
 * signed x and y offsets that are subtracted from the draw position. Glyph 0 also serves as the
 * space, and its x offset is the gap added after every character.
 */
public class BitmapFont {
    public int resourceIndex;
    
    public Image[] images;
    public Image currentImage;
    public int imageIndex;
    
    // Font metrics data
    public byte[] metrics;
    public short[] frameOffsets;
    public byte[] frameTable;
    public short[] glyphX;
    public short[] glyphY;
    
    /**
     * These are static, so setFrame or drawFrame on any font changes the glyph that getWidth2 and
     * getHeight2 of every font read.
     */
    public static int glyphIndex;
    public static int glyphOffset;
    
    public static int pageOffset;
    public static int pageX;
    public static int pageY;
    
    public boolean disabled = false;
    public boolean loaded = false;
    
    // Static members
    public static Graphics graphics;
    public static int lineCount;
    /**
     * Holds the whole resource file, filled by loadData. load slices images and metrics out of it,
     * so loadData must run first.
     */
    public static byte[] data;
    public static int textWidth;
    public static int textHeight;
    
    public BitmapFont() {
        reset();
    }
    
    public void reset() {
        glyphIndex = 0;
        pageOffset = 0;
        glyphOffset = 0;
        pageX = 0;
        pageY = 0;
    }
    
    /**
     * A disabled font always reports glyph 0.
     */
    public int getWidth2() {
        return (disabled ? metrics[0] : metrics[glyphIndex * 4]) & 0xFF;
    }
    
    public int getHeight2() {
        return (disabled ? metrics[1] : metrics[glyphIndex * 4 + 1]) & 0xFF;
    }
    
    /**
     * Frame table entries are four bytes long and start with a glyph index.
     * frameOffsets[frameIndex + 1] is the first entry of the frame.
     */
    public void setFrame(int frameIndex, int subIndex) {
        if (!disabled) {
            glyphOffset = (frameOffsets[frameIndex + 1] + subIndex) * 4;
            glyphIndex = frameTable[glyphOffset];
        } else {
            glyphOffset = 0;
            glyphIndex = 0;
        }
    }
    
    public void drawFrame(int glyphIdx, int x, int y, int flags) {
        // -1 keeps the glyph chosen earlier, for example by setFrame.
        glyphIndex = (glyphIdx == -1) ? glyphIndex : glyphIdx;
        int offset = glyphIndex * 4;
        
        // A glyph out of range or a missing image is swallowed, and nothing is drawn.
        try {
            x -= metrics[offset + 2];
            y -= metrics[offset + 3];
            
            int srcX = glyphX[glyphIndex];
            int srcY = glyphY[glyphIndex];
            int srcW = metrics[glyphIndex * 4] & 0xFF;
            int srcH = metrics[glyphIndex * 4 + 1] & 0xFF;
            
            currentImage = images[imageIndex];
            
            int transform = flags;
            // Flag values 1 and 2 are swapped before drawing. Every other transform passes through
            // unchanged.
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
    
    public void load(int resourceIdx, int frameIdx) {
        // Frees memory before the resource bytes and decoded images are allocated.
        System.gc();
        loaded = true;
        this.resourceIndex = resourceIdx;
        
        int dataSize = 0;
        byte[] imageData = null;
        
        try {
            try {
                // A resource spans from its own start offset up to the next entry's.
                dataSize = GameScreen.frameOffsets[resourceIdx + 1] - GameScreen.frameOffsets[resourceIdx];
                imageData = new byte[dataSize];
                System.arraycopy(data, GameScreen.frameOffsets[resourceIdx], imageData, 0, dataSize);
            } catch (Exception e) {
                // Silent exception handling
            }
            
            try {
                // These resources are split into frameCount + 1 images. All other resources decode
                // as a single image.
                switch (resourceIdx) {
                    case 7:
                        splitFrames(imageData, 4, 41, 68, 5);
                        break;
                    case 9:
                        splitFrames(imageData, 1, 41, 68, 5);
                        break;
                    case 22:
                        splitFrames(imageData, 2, 41, 101, 16);
                        break;
                    case 25:
                        splitFrames(imageData, 2, 41, 125, 24);
                        break;
                    case 26:
                        splitFrames(imageData, 2, 41, 98, 15);
                        break;
                    case 27:
                        splitFrames(imageData, 2, 41, 95, 14);
                        break;
                    case 28:
                        splitFrames(imageData, 2, 41, 119, 22);
                        break;
                    case 29:
                        splitFrames(imageData, 2, 41, 110, 19);
                        break;
                    case 30:
                        splitFrames(imageData, 2, 41, 95, 14);
                        break;
                    case 31:
                        splitFrames(imageData, 2, 41, 98, 15);
                        break;
                    case 32:
                        splitFrames(imageData, 2, 41, 125, 24);
                        break;
                    case 33:
                        splitFrames(imageData, 1, 41, 89, 12);
                        break;
                    case 43:
                        splitFrames(imageData, 1, 41, 62, 3);
                        break;
                    case 44:
                        splitFrames(imageData, 1, 41, 65, 4);
                        break;
                    default:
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
            // -1 makes the whole image one glyph with zero offsets. Sizes are stored as bytes and
            // read back unsigned, so they come back modulo 256.
            if (frameIdx == -1) {
                this.metrics = new byte[4];
                metrics[0] = (byte) images[0].getWidth();
                metrics[1] = (byte) images[0].getHeight();
                metrics[2] = metrics[3] = 0;
                // Both names point at one array, which holds only the zero pair.
                this.glyphX = glyphY = new short[1];
                glyphY[0] = glyphX[0] = 0;
                glyphIndex = 0;
                return;
            }
            
            int ptr = GameScreen.frameOffsets[frameIdx];
            
            // The record is three blocks, each with a 2-byte length (metrics, frame offsets, frame
            // table), followed by one x/y byte pair per glyph.
            byte[] vShort = new byte[2];
            
            System.arraycopy(data, ptr, vShort, 0, 2);
            int totalMetricsSize = (short)GameScreen.readUnsigned(vShort);
            
            metrics = new byte[totalMetricsSize];
            System.arraycopy(data, ptr += 2, metrics, 0, metrics.length);
            
            System.arraycopy(data, ptr += metrics.length, vShort, 0, 2);
            int frameOffsetsSize = (short)GameScreen.readUnsigned(vShort);
            
            byte[] unsignedFrameOffsets = new byte[frameOffsetsSize];
            frameOffsets = new short[unsignedFrameOffsets.length];
            System.arraycopy(data, ptr += 2, unsignedFrameOffsets, 0, frameOffsets.length);
            
            for (int j = 0; j < frameOffsets.length; j++) {
                // Each offset is widened from a signed byte.
                frameOffsets[j] = unsignedFrameOffsets[j];
            }
            
            System.arraycopy(data, ptr += frameOffsets.length, vShort, 0, 2);
            
            frameTable = new byte[(short)GameScreen.readUnsigned(vShort)];
            System.arraycopy(data, ptr += 2, frameTable, 0, frameTable.length);
            
            // There are four metric bytes per glyph, so 40 bytes give 10 glyphs, 20 pair bytes and
            // 10 sheet positions.
            this.glyphX = new short[totalMetricsSize / 4];
            this.glyphY = new short[totalMetricsSize / 4];
            
            byte[] metricsPairs = new byte[totalMetricsSize / 2];
            System.arraycopy(data, ptr += frameTable.length, metricsPairs, 0, metricsPairs.length);
            
            for (int j = 0; j < totalMetricsSize / 4; j++) {
                // Each sheet coordinate is read unsigned.
                glyphX[j] = (short)(metricsPairs[j * 2] & 0xFF);
                glyphY[j] = (short)(metricsPairs[j * 2 + 1] & 0xFF);
            }
        } catch (Exception e) {
            // Silent exception handling
        }
    }
    
    /**
     * Index 0 gets the data unchanged. Index i gets a copy with frame block i - 1 patched in.
     */
    private void splitFrames(byte[] data, int frameCount, int metricsSize, int fullImageIndex, int extraFrames) {
        this.images = new Image[frameCount + 1];
        
        for (int i = 0; i <= frameCount; i++) {
            images[i] = buildImage(data, frameCount, metricsSize, fullImageIndex, extraFrames, i - 1);
        }
    }
    
    /**
     * Returns null if copying or decoding fails.
     */
    private Image buildImage(byte[] data, int frameCount, int metricsSize, int fullImageIndex, int extraFrames, int selectedFrame) {
        System.gc();
        Image image = null;
        
        try {
            // Gives the block size; for example, extraFrames 5 gives 5 * 3 + 4 = 19 bytes.
            int frameSize = extraFrames * 3 + 4;
            byte[] newData = new byte[data.length - frameSize * frameCount - 4];
            
            int ptr = 0;
            // Keeps the first metricsSize bytes and leaves a frameSize gap after them for the
            // selected block.
            System.arraycopy(data, 0, newData, ptr, metricsSize);
            ptr += metricsSize + frameSize;
            
            System.arraycopy(data, ptr, newData, ptr, fullImageIndex - 8 - ptr);
            ptr += fullImageIndex - 8 - ptr;
            // Skips the run of frame blocks at fullImageIndex plus four more bytes, then appends
            // the rest.
            System.arraycopy(data, fullImageIndex + frameCount * frameSize + 4, newData, ptr, data.length - (fullImageIndex + frameCount * frameSize + 4));
            
            if (selectedFrame > -1) {
                // Fills the gap with the chosen block, read from the original data.
                System.arraycopy(data, fullImageIndex + selectedFrame * frameSize, newData, metricsSize, frameSize);
            } else {
                // With no frame selected, the original bytes are decoded unchanged.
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
            // The last offset entry is the total file size.
            data = new byte[GameScreen.frameOffsets[GameScreen.frameOffsets.length - 1]];
            // One read may return only part of the file, so the whole length is read in full.
            new DataInputStream(stream).readFully(data);
            stream.close();
        } catch (Exception e) {
            // Silent exception handling
        }
    }
    
    /**
     * Sets the static textWidth and textHeight. For example, glyphs 5 and 6 wide with zero offsets
     * and a gap of 1 make "AB" 5 + 1 + 6 + 1 - 1 = 12 wide.
     */
    public void measureText(String text) {
        textWidth = 0;
        textHeight = metrics[1];
        
        int width = 0;
        
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            
            // In hudDigitMode, a space is measured as glyph 0 instead.
            if (c == ' ' && !GameScreen.hudDigitMode) {
                width += metrics[0] + metrics[2];
            } else if (c == '\n') {
                if (width > textWidth) {
                    textWidth = width;
                }
                width = 0;
                textHeight += metrics[1];
            } else if (c >= 32) {
                // Only upper-case glyphs exist, and the glyph index is the character code minus
                // 32.
                if (c >= 'a' && c <= 'z') {
                    c = (char)(c - 97 + 65);
                }
                int frameIndex = (c - 32) * 4;
                width += (metrics[frameIndex] & 0xFF) - metrics[frameIndex + 2] + metrics[2];
            }
        }
        
        if (width > textWidth) {
            textWidth = width;
        }
        
        // Removes the gap after the last character.
        if (textWidth > 0) {
            textWidth -= metrics[2];
        }
    }
    
    /**
     * Flags follow the Graphics anchor bits: 8 right, 1 horizontal centre, 32 bottom, 2 vertical
     * centre. Without them, x and y are the top-left corner.
     */
    public void drawText(Graphics g, String text, int x, int y, int flags) {
        y -= metrics[3];
        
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
        
        // Each advance below loses one pixel in this mode, so the start moves right by one pixel
        // per character.
        if (GameScreen.hudDigitMode) {
            x += text.length();
        }
        
        int startXPos = x;
        
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            
            if (c == ' ' && !GameScreen.hudDigitMode && !GameScreen.digitFontMode) {
                x += metrics[0] + metrics[2];
            } else if (c == '\n') {
                // Each new line restarts at the aligned x, not at the x passed in.
                x = startXPos;
                y += metrics[1];
            } else if (c >= 32) {
                if (c >= 'a' && c <= 'z') {
                    c = (char)(c - 97 + 65);
                }
                int frameIndex = c - 32;
                drawFrame(frameIndex, x, y, Sprite.TRANS_NONE);
                int charWidth = (metrics[frameIndex * 4] & 0xFF) - metrics[frameIndex * 4 + 2] + metrics[2];
                if (GameScreen.hudDigitMode || GameScreen.digitFontMode) {
                    charWidth--;
                }
                x += charWidth;
            }
        }
    }
}
