/*
 * Builds the game's four data files in memory, writes them into the resources folder, then checks
 * the offsets table the game uses to find each resource inside file.c. resources turns each id
 * into either a PNG (ids 0-51, through png, palette and chunk) or a metrics record (ids 52-80,
 * through grid, anims and rec). main concatenates these and records where each one starts, while
 * sounds, strings and levels each build one whole file. All multi-byte numbers go out big-endian
 * through u16 and u32.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the placeholder data files into src/main/resources: file.c, s.dat, strings.str and
 * levels.dat (run from the project root: java tools/MakeData.java). Art and sound are missing,
 * so images are flat single-colour PNGs, tunes are silent MIDI files and texts are plain labels.
 * Prints the GameScreen.resourceOffsets initialiser and exits with 1 when GameScreen.java holds
 * another one.
 */
public class MakeData {
    /**
     * Every output name is appended to this, so it must keep its trailing slash.
     */
    static final String OUT = "src/main/resources/";

    // Image sizes of ids 0-51
    static final int[] W = {110, 110, 110, 110, 110, 96, 96, 17, 96, 8, 40, 40, 40, 40, 40, 48, 14,
        10, 3, 10, 8, 6, 32, 8, 48, 24, 24, 24, 24, 24, 24, 24, 24, 14, 33, 33, 33, 33, 33, 33, 64, 7,
        128, 236, 236, 164, 120, 120, 120, 120, 120, 96};
    /**
     * W and H are indexed by image id and need 52 entries each, one per PNG that resources builds.
     */
    static final int[] H = {103, 103, 103, 103, 103, 40, 40, 4, 40, 7, 40, 40, 40, 40, 40, 16, 5, 5,
        3, 5, 8, 6, 24, 6, 106, 16, 16, 16, 16, 16, 16, 16, 16, 28, 12, 12, 12, 12, 12, 12, 37, 5, 116,
        5, 6, 7, 12, 12, 12, 12, 12, 40};
    // Split images: {id, paletteCount, colourCount} as BitmapFont.load calls splitPalettes
    static final int[][] SPLIT = {{7, 4, 5}, {9, 1, 5}, {22, 2, 16}, {25, 2, 24}, {26, 2, 15},
        {27, 2, 14}, {28, 2, 22}, {29, 2, 19}, {30, 2, 14}, {31, 2, 15}, {32, 2, 24}, {33, 1, 12},
        {43, 1, 3}, {44, 1, 4}};

    public static void main(String[] args) throws IOException {
        Files.createDirectories(Paths.get(OUT));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // 82 slots for 81 resources: slot i is where resource i starts and slot 81 is the total
        // size, so resource i spans offsets[i] to offsets[i + 1].
        int[] offsets = new int[82];
        byte[][] res = resources();
        // Each offset is taken before its resource is written, so the first is 0 and each later
        // one is the sum of the earlier sizes.
        for (int i = 0; i < 81; i++) {
            offsets[i] = file.size();
            file.write(res[i]);
        }
        offsets[81] = file.size();
        write("file.c", file.toByteArray());
        write("s.dat", sounds());
        write("strings.str", strings());
        write("levels.dat", levels());

        // This exact declaration line is both printed and compared against GameScreen.java.
        StringBuilder sb = new StringBuilder("    public static int[] resourceOffsets = {");
        for (int i = 0; i < offsets.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(offsets[i]);
        }
        String line = sb.append("};").toString();
        System.out.println(line);

        // A different table in GameScreen.java is stale
        Path gs = Paths.get("src/main/java/GameScreen.java");
        // The check runs only when the source file exists; with no matching declaration line
        // nothing fails.
        if (Files.exists(gs)) {
            for (String l : Files.readAllLines(gs)) {
                // Whitespace is stripped from both sides, so only a change in numbers or tokens
                // exits with 1, after all four files are already written.
                if (l.matches(".*int\\s*\\[\\]\\s*resourceOffsets\\s*=.*")
                        && !l.replaceAll("\\s", "").equals(line.replaceAll("\\s", ""))) {
                    System.err.println("GameScreen.java holds a different resourceOffsets line");
                    System.exit(1);
                }
            }
        }
    }

    /**
     * Overwrites any existing file; sizes go to standard error so standard output holds only the
     * initialiser line.
     */
    static void write(String name, byte[] b) throws IOException {
        Files.write(Paths.get(OUT + name), b);
        System.err.println(name + ": " + b.length + " bytes");
    }

    // ---- file.c ----

    static byte[][] resources() throws IOException {
        // The array index is the resource id that the file.c offsets follow.
        byte[][] r = new byte[81][];
        for (int id = 0; id < 52; id++) {
            // Defaults make a plain image, one palette entry and no extra palettes; a SPLIT row
            // for the id replaces both.
            int fc = 0, n = 1;
            for (int[] s : SPLIT) {
                if (s[0] == id) {
                    fc = s[1];
                    n = s[2];
                }
            }
            r[id] = png(id, W[id], H[id], n, fc);
        }
        int[][] none = {};
        // Columns = (48 - 6) / 6 + 1 = 8, so glyph i sits at x = 6i on the top row of the 48x16
        // sheet, centred by offset 3,3.
        int[][] ball = grid(8, 6, 6, 3, 3, 6, 48, 16);
        ball[2] = new int[] {9, 9, 4, 4, 12, 0}; // big ball
        ball[6] = new int[] {9, 9, 4, 4, 36, 0}; // fire ball
        // Columns = (236 - 3) / 4 + 1 = 59, so all 59 glyphs fit one row, glyph i at x = 4i;
        // records 72 and 73 share this table.
        int[][] font = grid(59, 3, 5, 0, 0, 4, 236, 5);
        font[0] = new int[] {3, 5, 1, 0, 0, 0}; // space: width 3, line height 5, gap 1
        // Columns = (164 - 3) / 4 + 1 = 41, one row of the 164x7 sheet.
        int[][] digits = grid(41, 3, 7, 0, 0, 4, 164, 7);
        digits[0] = new int[] {4, 7, 1, 0, 0, 0}; // '0', its x offset is the gap 1
        // The pieces sit side by side: x 0, 4, 9 and 13 follow their widths 4, 5, 4 and 4.
        r[52] = rec(new int[][] {{4, 4, 0, 0, 0, 0}, {5, 4, 0, 0, 4, 0}, {4, 4, 0, 0, 9, 0},
            {4, 4, 0, 0, 13, 0}}, none); // walls: corner, top, corner, side
        r[53] = rec(new int[][] {{64, 37, 0, 0, 0, 0}, {64, 37, 0, 0, 0, 0}, {3, 3, 0, 0, 0, 0}}, none);
        // anims(8, 4) gives each ball glyph its own one-entry animation of 4 ticks.
        r[54] = rec(ball, anims(8, 4)); // 0 normal .. 7 held by boss
        // The last animation chains glyphs 2, 1, 0, 1, 2, so the start table reads [5, 0, 1, 2, 3,
        // 4, 9].
        r[55] = rec(new int[][] {{7, 7, 3, 3, 0, 9}, {5, 5, 2, 2, 7, 9}, {3, 3, 1, 1, 12, 9}},
            new int[][] {{0, 0, 0, 4}, {0, 0, 0, 4}, {1, 0, 0, 4}, {2, 0, 0, 4},
                {2, 0, 0, 2, 1, 0, 0, 2, 0, 0, 0, 3, 1, 0, 0, 2, 2, 0, 0, 2}}); // 4 one-shot
        // Four columns ((48 - 10) / 10 + 1) by three rows (16 / 5) hold 12 tiles; tile 12 wraps
        // back to 0,0 since y = 12 / 4 % 3 * 5 = 0.
        r[56] = rec(grid(25, 10, 5, 0, 0, 10, 48, 16), none); // block tiles by type
        r[57] = rec(new int[][] {{10, 5, 0, 0, 0, 0}, {2, 5, 0, 0, 10, 0}, {2, 5, 0, 0, 12, 0}}, none);
        // An x step of 0 gives one column, so both glyphs lie at 0,0.
        r[58] = rec(grid(2, 10, 5, 0, 0, 0, 10, 5),
            new int[][] {{0, 0, 0, 1}, {1, 0, 0, 2, 1, 0, 0, 2, 0, 0, 0, 3}}); // catch ends
        r[59] = rec(new int[][] {{3, 3, 1, 1, 0, 0}}, anims(1, 1)); // motion arrow
        r[60] = rec(grid(14, 10, 5, 0, 0, 0, 10, 5), anims(14, 1)); // capsules, anim = kind
        r[61] = rec(new int[][] {{8, 8, 0, 0, 0, 0}}, anims(1, 1));
        // Negative offsets are written as their low byte, -2 as 0xFE.
        r[62] = rec(new int[][] {{6, 6, -2, 0, 0, 0}, {4, 4, -3, -1, 1, 1}, {2, 2, -4, -2, 2, 2}},
            new int[][] {{0, 0, 0, 3, 1, 0, 0, 3, 2, 0, 0, 3}}); // debris, one-shot
        r[63] = rec(new int[][] {{32, 24, 16, 12, 0, 0}}, none); // boss, centred
        r[64] = rec(new int[][] {{8, 6, 4, 0, 0, 0}}, none); // beam
        r[65] = rec(grid(2, 14, 28, 13, 28, 0, 14, 28),
            new int[][] {{0, 0, 0, 4, 1, 0, 0, 4}, {1, 0, 0, 5}}); // walker: walk, drop
        r[66] = rec(new int[][] {{33, 12, 16, 0, 0, 0}}, none); // slot body
        r[67] = rec(grid(2, 25, 8, 12, 0, 0, 33, 12), none); // top
        r[68] = rec(grid(2, 13, 8, 6, 0, 13, 33, 12), none); // head
        r[69] = rec(grid(5, 3, 12, 0, 0, 3, 33, 12), none); // lever
        r[70] = rec(grid(2, 33, 4, 16, 0, 0, 33, 12), none); // base
        r[71] = rec(grid(4, 6, 6, 0, 0, 6, 33, 12), none); // reel symbols
        r[72] = rec(font, none);
        r[73] = rec(font, none);
        r[74] = rec(digits, none);
        r[75] = rec(grid(2, 7, 5, 0, 0, 0, 7, 5), new int[][] {{0, 0, 0, 1}, {1, 0, 0, 2}}); // lasers
        // Ids 76-80 get the same ten-glyph strip, one 12x12 cell every 12 pixels across 120.
        for (int i = 76; i <= 80; i++) {
            r[i] = rec(grid(10, 12, 12, 0, 0, 12, 120, 12), none); // collectibles
        }
        return r;
    }

    // n glyphs {w, h, xoff, yoff, x, y}, x step sx, wrapping inside a sw x sh sheet
    static int[][] grid(int n, int w, int h, int xo, int yo, int sx, int sw, int sh) {
        int[][] g = new int[n][];
        // Both counts are at least 1, so the modulo below never divides by zero.
        int cols = sx == 0 ? 1 : Math.max(1, (sw - w) / sx + 1), rows = Math.max(1, sh / h);
        for (int i = 0; i < n; i++) {
            // Glyphs fill a row left to right, then move down; past the last row, i / cols % rows
            // wraps back to the top.
            g[i] = new int[] {w, h, xo, yo, i % cols * sx, i / cols % rows * h};
        }
        return g;
    }

    // n animations, animation k shows glyph k
    static int[][] anims(int n, int ticks) {
        // Each animation holds one entry: glyph k, no offset, shown for ticks.
        int[][] a = new int[n][];
        for (int k = 0; k < n; k++) {
            a[k] = new int[] {k, 0, 0, ticks};
        }
        return a;
    }

    // Metrics record as BitmapFont.load reads it; each animation holds entries {glyph, dx, dy, ticks}
    static byte[] rec(int[][] g, int[][] a) {
        // m holds w, h, xoff, yoff per glyph; pos holds x, y; t holds animation entries; o holds
        // the finished record.
        ByteArrayOutputStream m = new ByteArrayOutputStream(), t = new ByteArrayOutputStream();
        ByteArrayOutputStream pos = new ByteArrayOutputStream(), o = new ByteArrayOutputStream();
        for (int[] q : g) {
            for (int k = 0; k < 4; k++) {
                // write keeps only the low 8 bits, so every value must fit a byte.
                m.write(q[k]);
            }
            pos.write(q[4]);
            pos.write(q[5]);
        }
        // The start table counts entries of four values, not bytes; with no animations it is empty
        // and only its length 0 is written.
        byte[] fo = new byte[a.length == 0 ? 0 : a.length + 2]; // [n, starts.., end]
        int e = 0;
        for (int k = 0; k < a.length; k++) {
            fo[0] = (byte) a.length;
            fo[k + 1] = (byte) e;
            for (int v : a[k]) {
                t.write(v);
            }
            // e grows by the entry count, so fo[k + 2] is both the end of animation k and the
            // start of k + 1.
            e += a[k].length / 4;
            fo[k + 2] = (byte) e;
        }
        // Layout: u16 size and metrics, u16 size and start table, u16 size and entries, then two
        // position bytes per glyph with no length, since the glyph count follows from metrics size
        // / 4.
        u16(o, m.size());
        o.writeBytes(m.toByteArray());
        u16(o, fo.length);
        o.writeBytes(fo);
        u16(o, t.size());
        o.writeBytes(t.toByteArray());
        o.writeBytes(pos.toByteArray());
        return o.toByteArray();
    }

    // Flat colour of image id, variant v (fonts light)
    static int colour(int id, int v) {
        // The font and digit sheets get 0xF0F0F0 for variant 0 and 0xFFD040 for every other
        // variant.
        if (id == 43 || id == 44 || id == 45) {
            return v == 0 ? 0xF0F0F0 : 0xFFD040;
        }
        // The mask keeps each channel below 0x80, so adding 0x404040 gives 0x40-0xBF with no
        // carry; id 1, variant 0: 0x2B1D47 + 0x404040 = 0x6B5D87.
        return 0x404040 + ((id * 0x2B1D47 + v * 0x4F6A13) & 0x7F7F7F);
    }

    // 8-bit indexed PNG, all pixels index 0; a split image gets the extra chunk of fc palette blocks
    static byte[] png(int id, int w, int h, int n, int fc) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        u32(ihdr, w);
        u32(ihdr, h);
        // Bit depth 8, colour type 3 (indexed), then default compression, filter and interlace.
        ihdr.writeBytes(new byte[] {8, 3, 0, 0, 0});
        chunk(o, "IHDR", ihdr.toByteArray());
        // All n entries repeat one colour, and every pixel uses index 0.
        chunk(o, "PLTE", palette(n, colour(id, 0)));
        // Each extra block is an n-entry palette plus the CRC it would carry as a PLTE chunk; the
        // type's lowercase first letter marks the chunk ancillary, so standard PNG decoders skip
        // it.
        if (fc > 0) {
            ByteArrayOutputStream blocks = new ByteArrayOutputStream();
            for (int v = 1; v <= fc; v++) {
                byte[] p = palette(n, colour(id, v));
                blocks.writeBytes(p);
                u32(blocks, crc("PLTE", p));
            }
            chunk(o, "vaRs", blocks.toByteArray());
        }
        Deflater d = new Deflater(9);
        // Each row is filter byte 0 followed by w index bytes of 0; Deflater's default zlib
        // wrapper is the format IDAT holds.
        d.setInput(new byte[(w + 1) * h]); // filter byte 0 and index 0 on every row
        d.finish();
        byte[] buf = new byte[(w + 1) * h + 64];
        int len = d.deflate(buf);
        chunk(o, "IDAT", Arrays.copyOf(buf, len));
        chunk(o, "IEND", new byte[0]);
        return o.toByteArray();
    }

    static byte[] palette(int n, int rgb) {
        byte[] p = new byte[3 * n];
        for (int i = 0; i < p.length; i++) {
            // Byte i takes channel i % 3 by shifting 16, 8 or 0, so 0x6B5D87 yields 6B 5D 87
            // repeated n times.
            p[i] = (byte) (rgb >> (16 - i % 3 * 8));
        }
        return p;
    }

    /**
     * PNG chunk: length of the data only, type, data, then CRC-32 over type and data.
     */
    static void chunk(ByteArrayOutputStream o, String type, byte[] data) {
        u32(o, data.length);
        o.writeBytes(type.getBytes());
        o.writeBytes(data);
        u32(o, crc(type, data));
    }

    static int crc(String type, byte[] data) {
        CRC32 c = new CRC32();
        c.update(type.getBytes());
        c.update(data);
        // The cast keeps all 32 CRC bits; u32 writes them back unchanged even when the int is
        // negative.
        return (int) c.getValue();
    }

    static void u16(ByteArrayOutputStream o, int v) {
        // write drops all but the low 8 bits, so v >> 8 needs no mask.
        o.write(v >> 8);
        o.write(v);
    }

    static void u32(ByteArrayOutputStream o, int v) {
        // >>> keeps sign bits out of the high half.
        u16(o, v >>> 16);
        u16(o, v & 0xFFFF);
    }

    // ---- s.dat ----

    static final int[] SOUND = {1831, 700, 184, 0, 173, 112, 1744};
    /**
     * SOUND holds the exact byte size of each file; index 3 is 0 and gets no file, so its empty
     * label is never used.
     */
    static final String[] TUNE = {"level start", "stage won", "menu move", "", "ball lost",
        "confirm", "title"};

    // Silent format 0 MIDI files: tempo, a text event padding to size, end of track
    static byte[] sounds() {
        // Files are appended back to back with no index, each starting at its MThd header.
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < SOUND.length; i++) {
            if (SOUND[i] == 0) {
                continue;
            }
            // Fixed bytes total 36: 14 file header, 8 track header, 7 tempo, 3 text event prefix,
            // 4 end.
            int rest = SOUND[i] - 36; // length bytes + text
            // One length byte holds up to 127; 1831 gives rest 1795, vl 2, tl 1793, written 0x8E
            // 0x01 since 14 * 128 + 1 = 1793, while 112 gives vl 1, tl 75.
            int vl = rest - 1 < 128 ? 1 : 2, tl = rest - vl;
            byte[] text = new byte[tl];
            Arrays.fill(text, (byte) ' ');
            // The label is cut to tl or padded with spaces, so each file keeps its exact size.
            byte[] label = ("silent placeholder: " + TUNE[i]).getBytes();
            System.arraycopy(label, 0, text, 0, Math.min(label.length, tl));
            // Format 0, one track, 96 ticks per quarter note.
            o.writeBytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
            o.writeBytes(new byte[] {'M', 'T', 'r', 'k'});
            // Track length: 7 tempo + 3 prefix + vl + tl + 4 end = 14 + vl + tl.
            u32(o, 14 + vl + tl);
            o.writeBytes(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20}); // 120 bpm
            o.writeBytes(new byte[] {0, (byte) 0xFF, 0x01});
            if (vl == 2) {
                o.write(0x80 | tl >> 7);
            }
            o.write(tl & 0x7F);
            o.writeBytes(text);
            // 96 ticks is one quarter note, half a second at 120 bpm.
            o.writeBytes(new byte[] {0x60, (byte) 0xFF, 0x2F, 0}); // end after 96 ticks
        }
        return o.toByteArray();
    }

    // ---- strings.str ----

    static final String[] TEXT = {
        "0 New game", "1 Start game", "2 Continue", "5 : on", "6 : off", "7 Help", "8 Help",
        "9 About", "10 Quit", "34 Locked", "35 Level", "36 Press fire to launch",
        "37 Continue this level?", "38 Pick yes or no", "39 Yes", "40 No", "42 Shop",
        "75 The last special stage", "76 Duel 1", "77 D 2", "78 D 3", "79 D4", "80 Duel 5",
        "96 Time ", "97 Money ",
        "98 Move the paddle left and right to keep the ball in play. Press fire to launch it.",
        "99 Break every block on the board to finish a level. Each block pays money.",
        "100 Catch falling capsules with the paddle to get a power up for a while.",
        "101 Each level hides one item. Collect them all, or buy missing ones in the shop.",
        "102 Your fortune", "103 Money saved up so far:", "104 The end",
        "105 Every world is cleared. Thank you for playing. Your money:",
        "106 Win every duel once*to clear the practice.", "107 Practice", "108 Win",
        "109 more duels", "110 All five duels won", "111 How to play", "112 Fortune",
        "114 Resume", "115 Sound", "116 Main menu", "117 Quit", "118 Challenge failed",
        "119 Challenge done", "120 Level complete", "121 Practice complete",
        "122 Bonus: no life lost", "123 Item found", "124 Item missed", "125 Back",
        "128 all unlocked", "129 lives kept", "130 Select", "131 Next",
        "132 About", "133 Block breaking game", "134 Placeholder data files", "135 Program",
        "136 Version", "137 All art is missing", "138 Controls", "139 Left, right: move paddle",
        "140 Fire or 5: launch ball", "141 Up, down: menus", "142 Soft keys: back, select",
        "143 Sound", "144 Music and effects", "206 are silent in this", "207 placeholder build",
        "145 Money", "146 Every block pays", "147 Capsules", "148 Catch them with the paddle",
        "208 Items", "209 One hidden in each level", "149 Shop", "150 Spend money on items",
        "225 Worlds", "226 Five worlds of ten levels", "370 Special stages",
        "227 One after each world", "371 Win it to go on", "210 Practice", "372 Five duels",
        "373 Win all of them", "374 to clear the practice", "369 Good luck",
        "360 Images", "361 Flat placeholders", "362 Texts", "363 Plain labels", "364 Sounds",
        "365 Silent tunes", "366 Levels", "367 Simple layouts",
        "153 Are you sure", "154 Yes", "155 No", "159 Extra life", "161 Free play pass",
        "163 Bought an extra life", "164 Not enough money", "165 Free play is now open",
        "166 Already bought", "167 Skip", "168 Paid", "169 Price", "170 Locked", "171 Owned",
        "172 For sale", "173 You own this item already", "174 Bought",
        "175 Added to your items", "176 Its world is not open yet", "177 : on", "178 : off",
        "179 Homing: hold fire to steer", "181 Lose no life", "182 Finish with*120 seconds left",
        "183 Miss no capsule", "184 Challenge", "185 Reward", "189 Stage cleared",
        "191 Next world", "197 Items found: ", "199 Not open yet", "200 All worlds cleared",
        "202 Reset progress", "203 Options", "204 Done", "205 Break every block*with the ball",
        "221 Catch capsules for*power ups, find the*hidden item in each level",
        "222 Losing the ball*costs a life*Time left at the end*is paid out as money*"
            + "Spend it in the shop",
        "211 you want to quit", "212 Duel prize", "213 Prize ", "219 World end",
        "228 This deletes all*saved progress", "229 Progress was reset", "230 Next",
        "231 Replay any level", "232 Five duels with prizes", "233 Free play",
        "234 Buy free play in the shop", "235 Finish world 2 to open",
        "238 World 5 costs $1000000", "264 Items", "265 Rank: ", "266 Press fire",
        "272 Beginner", "273 Regular", "274 Expert", "275 Master", "276 Well done",
        "277 Resetting progress"};
    static final String[] CAPSULE = {"Extra life", "Faster ball", "Slower ball", "Catch",
        "Shrink paddle", "Two more balls", "Grow paddle", "Big ball", "Homing ball", "Barrier",
        "Blinking paddle", "Bonus 500", "Fire ball", "Laser"};
    static final String[] SLOT = {"World 1", "Shop", "World 2", "Practice", "World 3", "World 4",
        "World 5", "Free play"};

    static byte[] strings() {
        // Any index that nothing below fills reads (unused).
        String[] t = new String[375];
        Arrays.fill(t, "(unused)");
        for (String s : TEXT) {
            // Each TEXT entry is its index, a space, then the text, so "5 : on" goes to index 5 as
            // ": on"; a repeated index keeps the later text.
            int k = s.indexOf(' ');
            t[Integer.parseInt(s.substring(0, k))] = s.substring(k + 1);
        }
        // These loops run after TEXT, so they win over any TEXT entry in their ranges: 11-24
        // capsules, 25-32 map slots, 46-50 hints.
        for (int i = 0; i < 14; i++) {
            t[11 + i] = CAPSULE[i];
        }
        for (int i = 0; i < 8; i++) {
            t[25 + i] = SLOT[i];
        }
        for (int i = 0; i < 5; i++) {
            t[46 + i] = "Hint " + (i + 1);
        }
        // Per world w (0-4): pairs at 52 + 2w and 86 + 2w, single entries at 62, 81, 214 and 267
        // plus w, three cleared notes at 239 + 3w, ten item names at 310 + 10w; w 1 puts "Levels
        // 11 to 20" at 256.
        for (int w = 0; w < 5; w++) {
            String n = "world " + (w + 1);
            t[52 + 2 * w] = "Welcome to " + n;
            t[53 + 2 * w] = "Clear every block to go on";
            t[62 + w] = "Halfway through " + n;
            t[81 + w] = "Item found, more in " + n;
            t[86 + 2 * w] = "All items of " + n + " found";
            t[87 + 2 * w] = "The " + n + " set is complete";
            t[214 + w] = "World " + (w + 1);
            t[254 + 2 * w] = "Levels " + (w * 10 + 1) + " to " + (w * 10 + 10);
            t[267 + w] = "for " + n;
            for (int k = 0; k < 3; k++) {
                t[239 + 3 * w + k] = "Level " + (new int[] {3, 7, 9})[k] + " of " + n + " cleared";
            }
            for (int k = 0; k < 10; k++) {
                t[310 + w * 10 + k] = "World " + (w + 1) + " item " + (k + 1);
            }
            // Only the first four worlds announce a next one, so 67-74 hold four pairs.
            if (w < 4) {
                t[67 + 2 * w] = "World " + (w + 2) + " is now open";
                t[68 + 2 * w] = "Pick it on the map";
            }
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        u16(o, t.length);
        for (String s : t) {
            // The length counts chars, which equals bytes here because every text is ASCII.
            u16(o, s.length());
            o.writeBytes(s.getBytes());
        }
        return o.toByteArray();
    }

    // ---- levels.dat ----

    static final int[] TYPES = {2, 3, 5, 6, 7, 8}; // plain block types

    static byte[] levels() {
        // Levels 0-49 and 60-69 share the plain layout; 50-59 take the special layouts below.
        byte[][] r = new byte[70][];
        for (int n = 0; n < 70; n++) {
            if (n == 50) {
                r[n] = level(9, 16, 1, 4, 2, 0, -1); // walker: blocks in the top two rows
            } else if (n == 51 || n == 53) {
                r[n] = level(11, 2, 0, 2, 2, n, -1); // boss, slot machine: two rows at the top
            } else if (n == 52) {
                r[n] = level(11, 16, 0, 4, 0, 0, -1); // rising rows start empty
            } else if (n > 53 && n < 60) {
                r[n] = level(11, 1, 0, 3, 0, 0, -1); // duels: no blocks
            } else {
                // 3 + n % 5 gives 3 to 7 full rows of 11 columns; 60-69 pass collect 0, so their
                // drop cells still get capsules but no item 29.
                r[n] = level(11, 3 + n % 5, 0, 3, 99, n, n < 50 ? 29 : 0);
            }
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Layout: u16 record count, 70 u32 record sizes, then the records in order, so record n
        // starts after the sum of the earlier sizes.
        u16(o, 70);
        for (byte[] b : r) {
            u32(o, b.length);
        }
        for (byte[] b : r) {
            o.writeBytes(b);
        }
        return o.toByteArray();
    }

    // Record: columns, rows, offsetColumn, offsetRow, types and drops column-major; the first
    // `full` rows hold blocks (99 = all); n picks types and drops; collect 29 adds the item
    static byte[] level(int cols, int rows, int oc, int or, int full, int n, int collect) {
        // Four header bytes, then one type byte and one drop byte per cell.
        byte[] b = new byte[4 + 2 * cols * rows];
        b[0] = (byte) cols;
        b[1] = (byte) rows;
        b[2] = (byte) oc;
        b[3] = (byte) or;
        for (int c = 0; c < cols; c++) {
            // Rows past full stay 0; full 99 fills every row, full 0 none.
            for (int r = 0; r < Math.min(rows, full); r++) {
                // Index c * rows + r keeps each column together; types cycle through TYPES shifted
                // by n, so n 0 gives 2, 3, 5 down the rows.
                b[4 + c * rows + r] = (byte) TYPES[(r + n) % TYPES.length];
            }
        }
        if (collect != -1) {
            // The four drop cells sit at n * 7 plus 3, 9, 17 and 25, mod the cell count; the gaps
            // are at most 22 and every layout reaching this has at least 33 cells, so they never
            // overlap. Level 0 gets item 29 at 3, capsule 1 at 9, capsule 6 at 17 and 20 at 25.
            int d = 4 + cols * rows, cells = cols * rows;
            b[d + (n * 7 + 3) % cells] = (byte) collect;
            b[d + (n * 7 + 9) % cells] = (byte) (n % 14 + 1); // capsules
            b[d + (n * 7 + 17) % cells] = (byte) ((n + 5) % 14 + 1);
            b[d + (n * 7 + 25) % cells] = 20; // random capsule
        }
        return b;
    }
}
