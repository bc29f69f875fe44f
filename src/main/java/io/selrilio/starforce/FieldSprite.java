/*
 * Turns an edited ARGB pose sheet into a replacement field sprite, and stores that sheet on disk.
 * fromSheet splits a sheet into 8 rows by 7 columns of poses, scales them to one height and
 * reduces them to one shared 14-colour palette. withPoses then cuts each pose into OBJ pieces
 * through encodePose, keeps the source sprite's shadow piece and the tiles of frames 85 and up,
 * and assemble rewrites the binary with new section offsets. fit retries over shorter HEIGHTS and
 * fewer RUN_COLS until the tile count fits the source sprite's tileCount. assets joins the saved
 * sheet to the archive entries that mainEntries lists.
 */
package io.selrilio.starforce;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Reads and writes one playable character's map sprite (datbin/com/fieldobj.bin entries). */
final class FieldSprite {

    // OBJ sizes in pixels {width, height}, by shape (square, wide, tall) and size.
    private static final int[][][] OAM = {{{8, 8}, {16, 16}, {32, 32}, {64, 64}},
            {{16, 8}, {32, 8}, {32, 16}, {64, 32}}, {{8, 16}, {8, 32}, {16, 32}, {32, 64}}};
    // {shape, size} pairs in the order pieces are tried, larger sizes first.
    static final int[][] ORDER = {{0, 2}, {1, 2}, {2, 2}, {0, 1}, {1, 1}, {2, 1}, {1, 0}, {2, 0}, {0, 0}};
    /**
     * IDLE gives the standing frame for each of the 8 facings (sheet rows) and BLINK_OF gives its
     * blink frame, or -1; both draw column 0 of that row, so frames 2 and 3 both come from row 2,
     * column 0.
     */
    static final int[] IDLE = {0, 1, 2, 4, 6, 8, 10, 12}, BLINK_OF = {-1, -1, 3, 5, 7, 9, 11, -1};
    /**
     * Walk frames come in runs of six starting at WALK_FIRST, only for the facings in WALK_DIR;
     * frame 20 lies in the run starting at 19, so it draws row 3, column 2.
     */
    static final int[] WALK_DIR = {1, 3, 5, 7}, WALK_FIRST = {13, 19, 25, 31};
    /**
     * Pose heights tried by fit, tallest first, each 4 pixels shorter than the one before.
     */
    static final int[] HEIGHTS = {46, 42, 38, 34, 30, 26};
    /** Sheet columns drawn for the six step frames, from all distinct to fewer distinct poses. */
    static final int[][] RUN_COLS = {{1, 2, 3, 4, 5, 6}, {1, 3, 5, 1, 3, 5}, {1, 4, 1, 4, 1, 4}};
    /**
     * Run frames 37 to 84 are eight blocks of six, one block per facing; 37 + 48 = 85 is the first
     * frame whose own tiles are kept unchanged.
     */
    static final int RUN_FIRST = 37, TARGET_HEIGHT = 46;

    /**
     * The source entry; its header holds four u32 section offsets at bytes 0, 4, 8 and 12, and the
     * constructor requires them to rise strictly.
     */
    final byte[] data;
    final int tileSectionOffset, paletteOffset, paletteEnd, frameTableOffset;
    /**
     * budget is the u16 at the start of the tile section, and withPoses checks each frame's tile
     * count against it; frames is the count from the frame table.
     */
    final int budget, tileOffset, frames;
    /**
     * runs[i] is {tile count, first tile} of frame i, read from the tile section's run table.
     */
    final int[][] runs;
    /**
     * pieces[i] holds frame i's raw 8-byte piece entries.
     */
    final List<byte[]> pieces;

    /** The fieldobj.bin entries replaced for each game; empty when there are none. */
    static int[] mainEntries(GameProfile profile) {
        // Each listed entry is fitted separately by assets; any other profile yields an empty
        // array, and assets then returns nothing.
        if (profile == GameProfile.LEO) return new int[]{73};
        if (profile == GameProfile.ZERKER_NINJA) return new int[]{58, 301, 302};
        if (profile == GameProfile.BLACK_ACE) return new int[]{88};
        return new int[0];
    }

    // ---- the editable part: a gzipped sheet, 8 rows (facings) x 7 columns (poses) of ARGB ----

    static File sheetFile(File dataDir, GameProfile profile, String name) {
        // Sheets sit under dataDir as sprites/<profile id>/<name>.sheet.
        return new File(dataDir, "sprites/" + profile.id + "/" + name + ".sheet");
    }

    /**
     * Stores the sheet rather than the encoded sprite, so assets can redo the fitting against each
     * entry's own budget.
     */
    static void saveSheet(File dataDir, GameProfile profile, String name,
                          int[] pixels, int width, int height) throws IOException {
        // Validate the poses before overwriting whatever works already.
        fromSheet(pixels, width, height, TARGET_HEIGHT);
        // Writing to a .tmp sibling and renaming it afterwards leaves the previous sheet in place
        // if the write throws part way through.
        File file = sheetFile(dataDir, profile, name), temp = new File(file.getPath() + ".tmp");
        File folder = file.getParentFile();
        // The folder counts as missing only when it is not a directory and mkdirs also reports
        // failure.
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create sprite folder");
        }
        // Layout: width and height as big-endian ints, then width*height ARGB ints, all gzipped;
        // assets reads them back in the same order.
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(
                new FileOutputStream(temp)))) {
            out.writeInt(width);
            out.writeInt(height);
            for (int pixel : pixels) {
                out.writeInt(pixel);
            }
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Cannot save sprite sheet");
        }
    }

    /** The character with its saved sheet drawn, or nothing when no sheet or sprite goes in. */
    static Map<String, byte[]> assets(File dataDir, GameProfile profile, String name) throws IOException {
        Map<String, byte[]> out = new LinkedHashMap<>();
        File file = sheetFile(dataDir, profile, name);
        int[] entries = mainEntries(profile);
        // A missing sheet, or a profile without entries, gives an empty map rather than an error.
        if (!file.isFile() || entries.length == 0) {
            return out;
        }
        int width, height;
        int[] pixels;
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(
                new FileInputStream(file)))) {
            width = in.readInt();
            height = in.readInt();
            // The product is taken as a long so that a huge width and height cannot wrap to a
            // small int and pass; above 16,000,000 pixels the file is refused.
            if (width <= 0 || height <= 0 || (long) width * height > 16_000_000L) { // wrong file
                throw new IOException("Bad sprite sheet");
            }
            pixels = new int[width * height];
            for (int k = 0; k < pixels.length; k++) {
                pixels[k] = in.readInt();
            }
        }
        // The archive is read once and its entries are then picked by number for each index.
        List<byte[]> files = FormBuilder.archiveEntries(FormBuilder.readRomFile(
                RomImporter.romFile(dataDir, profile), OverworldPalette.FILE));
        for (int index : entries) {
            // fit runs per entry because each entry brings its own tile count as the budget.
            out.put(OverworldPalette.FILE + "@" + index, fit(new FieldSprite(files.get(index)), pixels, width, height));
        }
        return out;
    }

    /** Tries smaller heights and fewer distinct step poses until the sprite fits the original
     *  tile count. */
    static byte[] fit(FieldSprite character, int[] pixels, int width, int height) throws IOException {
        // The source entry's tile count caps the output, so the new sprite never holds more tiles
        // than the one it replaces.
        int budget = character.tileCount();
        // For each height all three RUN_COLS patterns are tried before going shorter, so height 46
        // with fewer step poses is preferred to height 42 with all six.
        for (int poseHeight : HEIGHTS) {
            Object[] both = fromSheet(pixels, width, height, poseHeight);
            for (int[] cols : RUN_COLS) {
                // withPoses gives null when one frame's tiles exceed the header budget field or
                // when the total tile count exceeds the budget passed in.
                byte[] result = character.withPoses((Pose[][]) both[0], (int[]) both[1], cols, budget);
                if (result != null) {
                    return result;
                }
            }
        }
        // Reached after all 18 combinations (6 heights by 3 column patterns) fail.
        throw new IOException("This sprite sheet is too large for the game's memory even when shrunk; use narrower poses");
    }

    FieldSprite(byte[] data) throws IOException {
        this.data = data;
        // 32 bytes is the smallest length accepted before the header offsets are read.
        if (data.length < 32) {
            throw new IOException("Not a field sprite");
        }
        tileSectionOffset = (int) FormBuilder.u32(data, 0);
        paletteOffset = (int) FormBuilder.u32(data, 4);
        paletteEnd = (int) FormBuilder.u32(data, 8);
        frameTableOffset = (int) FormBuilder.u32(data, 12);
        // The sections must appear in the order tiles, palettes, gap, frame table, each starting
        // before the next.
        if (tileSectionOffset >= paletteOffset || paletteOffset >= paletteEnd
                || paletteEnd >= frameTableOffset || frameTableOffset >= data.length) {
            throw new IOException("Not a field sprite");
        }
        // Tile section layout: u16 budget, u16 tile count, u32 offset of the tile data from the
        // section start, then 4 bytes {u16 count, u16 first tile} per frame.
        budget = FormBuilder.u16(data, tileSectionOffset);
        tileOffset = (int) FormBuilder.u32(data, tileSectionOffset + 4);
        frames = (int) FormBuilder.u32(data, frameTableOffset);
        // The tile data must follow the run table directly, and there must be at least 85 frames,
        // because withPoses rewrites frames 0 to 84.
        if (frames < 85 || frames > 1024 || tileOffset != frames * 4 + 8) {
            throw new IOException("Unexpected field sprite layout");
        }
        runs = new int[frames][];
        for (int i = 0; i < frames; i++) {
            runs[i] = new int[]{
                    FormBuilder.u16(data, tileSectionOffset + 8 + i * 4),
                    FormBuilder.u16(data, tileSectionOffset + 10 + i * 4)};
        }
        pieces = new ArrayList<>();
        for (int i = 0; i < frames; i++) {
            // Frame table: a u32 count, then u32 offsets from the table start; each frame ends
            // where the next begins, and the last one ends at the end of data.
            int start = frameTableOffset + (int) FormBuilder.u32(data, frameTableOffset + 4 + i * 4);
            int end = i + 1 < frames ? frameTableOffset + (int) FormBuilder.u32(data, frameTableOffset + 8 + i * 4)
                    : data.length;
            // Each frame must be whole 8-byte piece entries.
            if (start > end || end > data.length || (end - start) % 8 != 0) {
                throw new IOException("Bad frame table");
            }
            pieces.add(Arrays.copyOfRange(data, start, end));
        }
    }

    /**
     * The second u16 of the tile section, after the budget.
     */
    int tileCount() {
        return FormBuilder.u16(data, tileSectionOffset + 2);
    }

    byte[] tile(int index) {
        // Tiles are 32 bytes, an 8x8 grid at 4 bits per pixel; tile t starts 32t bytes into the
        // tile data.
        int at = tileSectionOffset + tileOffset + index * 32;
        return Arrays.copyOfRange(data, at, at + 32);
    }

    /**
     * Palette sections start with 4 bytes that are skipped, then 32-byte palettes of sixteen u16
     * colours.
     */
    int[] palette(int index) {
        int[] out = new int[16];
        for (int i = 0; i < 16; i++) {
            out[i] = FormBuilder.u16(data, paletteOffset + 4 + index * 32 + i * 2);
        }
        return out;
    }

    int paletteCount() {
        // A section of 68 bytes holds (68 - 4) / 32 = 2 palettes.
        return (paletteEnd - paletteOffset - 4) / 32;
    }

    /** Frame 0's shadow: a 16x8 piece drawn only in colours 0 and 1, and its two tiles. */
    private Object[] shadow() throws IOException {
        // A piece matches when byte 3 (size) is 0 and byte 4 (shape) is 1, which in OAM is the
        // 16x8 wide shape.
        byte[] reference = pieces.get(0);
        for (int at = 0; at < reference.length; at += 8) {
            int tile = reference[at] & 255;
            if (reference[at + 3] != 0 || reference[at + 4] != 1) {
                continue;
            }
            // Piece byte 0 counts tile pairs from the frame's first tile, so entry byte 0 = 2 on a
            // frame starting at tile 10 means tiles 14 and 15.
            byte[][] tiles = {tile(runs[0][1] + tile * 2), tile(runs[0][1] + tile * 2 + 1)};
            boolean quiet = true;
            for (byte[] art : tiles) {
                for (byte b : art) {
                    // Both 4-bit pixels of every byte are checked, so a single pixel in any other
                    // colour rejects the piece.
                    int low = b & 15, high = b >> 4 & 15;
                    if ((low != 0 && low != 1) || (high != 0 && high != 1)) {
                        quiet = false;
                    }
                }
            }
            if (quiet) {
                // Returns {8-byte piece entry, first tile, second tile}, which withPoses adds to
                // every rebuilt frame.
                return new Object[]{Arrays.copyOfRange(reference, at, at + 8), tiles[0], tiles[1]};
            }
        }
        throw new IOException("No shadow piece in frame 0");
    }

    /** The sprite with every pose swapped in, or null when a pose cannot fit. */
    byte[] withPoses(Pose[][] poses, int[] palette) throws IOException {
        // The idle column and all six step columns are drawn as they are, with no tile limit.
        return withPoses(poses, palette, new int[]{1, 2, 3, 4, 5, 6}, Integer.MAX_VALUE);
    }

    /** turns gives the sheet column drawn for each step column; null when a pose or the whole
     *  sprite goes over its tile budget. */
    byte[] withPoses(Pose[][] poses, int[] palette, int[] turns, int budget) throws IOException {
        Object[] shadow = shadow();
        byte[] shadowHead = (byte[]) shadow[0];
        // Works on copies so that this object stays unchanged across the repeated attempts made by
        // fit.
        int[][] runs = new int[frames][];
        // Frames 85 and up keep their original piece entries; frames 0 to 84 are overwritten
        // below.
        List<byte[]> out = new ArrayList<>(pieces);
        for (int i = 0; i < frames; i++) {
            runs[i] = this.runs[i].clone();
        }
        // Frames from 85 on keep their own tiles, renumbered without the replaced ones.
        List<byte[]> kept = new ArrayList<>();
        int total = tileCount();
        boolean[] isKept = new boolean[total];
        for (int frame = 85; frame < frames; frame++) {
            // A run is clipped at the tile count, so a run reaching past the last tile marks only
            // tiles that exist.
            for (int t = this.runs[frame][1]; t < this.runs[frame][1] + this.runs[frame][0] && t < total; t++) {
                isKept[t] = true;
            }
        }
        // remap[t] is the number of kept tiles before t, so kept tiles 10, 11 and 40 become 0, 1
        // and 2.
        int[] remap = new int[total];
        for (int t = 0; t < total; t++) {
            remap[t] = kept.size();
            if (isKept[t]) {
                kept.add(tile(t));
            }
        }
        for (int frame = 85; frame < frames; frame++) {
            int[] run = this.runs[frame];
            // Empty runs keep their old first-tile value, since nothing is drawn from it.
            if (run[0] > 0) {
                runs[frame] = new int[]{run[0], remap[run[1]]};
            }
        }
        Map<String, int[]> done = new HashMap<>();
        List<byte[]> encoded = new ArrayList<>();
        // New tiles go after the kept ones, so the renumbered runs of frames 85 and up stay valid.
        for (int frame = 0; frame <= 84; frame++) {
            int[] source = sourceOf(frame);
            if (source[1] > 0) {
                // Step columns 1 to 6 go through turns; with {1, 4, 1, 4, 1, 4}, column 3 becomes
                // column 1.
                source[1] = turns[source[1] - 1];
            }
            // Frames that share a pose, such as idle and blink or repeated step columns, reuse one
            // tile run and one encoded frame through this cache.
            int[] ready = done.get(source[0] + "," + source[1]);
            if (ready == null) {
                List<byte[]> parts = new ArrayList<>();
                ByteArrayOutputStream one = new ByteArrayOutputStream();
                // Each frame starts with a copy of frame 0's shadow entry.
                byte[] head = shadowHead.clone();
                byte[][] poseEntries = encodePose(poses[source[0]][source[1]], parts);
                // encodePose leaves parts even, so the shadow's tile pair lands at index
                // parts.size()/2; a pose using 6 tiles gives byte 0 = 3, pointing at tiles 6 and
                // 7.
                head[0] = (byte) (parts.size() / 2);
                parts.add((byte[]) shadow[1]);
                parts.add((byte[]) shadow[2]);
                // Clears the last-piece flag that frame 0's copy may carry.
                head[6] = 0x00;
                one.write(head, 0, 8);
                for (byte[] part : poseEntries) {
                    one.write(part, 0, 8);
                }
                // Byte 6 is set only on the frame's last piece.
                byte[] joined = one.toByteArray();
                // joined.length - 2 is byte 6 of the final 8-byte entry.
                joined[joined.length - 2] = 1;
                // This compares against the header budget field, per frame; the method's budget
                // parameter caps the total further down.
                if (parts.size() > this.budget) {
                    return null;
                }
                // {tile count, first tile in kept, index into encoded}.
                ready = new int[]{parts.size(), kept.size(), encoded.size()};
                kept.addAll(parts);
                encoded.add(joined);
                done.put(source[0] + "," + source[1], ready);
            }
            runs[frame] = new int[]{ready[0], ready[1]};
            out.set(frame, encoded.get(ready[2]));
        }
        // Counts kept tiles from frames 85 and up as well as the new ones.
        if (kept.size() > budget) {
            return null;
        }
        // The tile count is written as a u16.
        if (kept.size() > 65535) {
            throw new IOException("Too many tiles");
        }
        return assemble(kept, runs, out, palette);
    }

    /** {row, column} of the sheet pose drawn for a frame: idle and blink frames use column 0,
     *  walk and run frames columns 1 to 6. */
    static int[] sourceOf(int frame) {
        // Frames 0 to 12 are idle or blink frames and use column 0 of their facing's row.
        for (int dir = 0; dir < 8; dir++) {
            if (IDLE[dir] == frame || BLINK_OF[dir] == frame) {
                return new int[]{dir, 0};
            }
        }
        for (int dir = 0; dir < 4; dir++) {
            if (frame >= WALK_FIRST[dir] && frame < WALK_FIRST[dir] + 6) {
                return new int[]{WALK_DIR[dir], frame + 1 - WALK_FIRST[dir]};
            }
        }
        // Run frames: six per direction, for all eight directions.
        if (frame >= RUN_FIRST && frame < 85) {
            // Frame 50 gives 13, so it is row 2, column 2.
            int cycle = (frame - RUN_FIRST) / 6, pose = (frame - RUN_FIRST) % 6;
            return new int[]{cycle, pose + 1};
        }
        // Every frame from 0 to 84 matches one of the cases above, so only other numbers reach
        // this line.
        throw new IllegalArgumentException("frame " + frame);
    }

    /** Covers the pose's non-empty 8x8 tiles with pieces, larger shapes first; adds their tiles
     *  to tiles and returns the 8-byte piece entries. */
    static byte[][] encodePose(Pose pose, List<byte[]> tiles) {
        // The pose is rounded up to whole tiles; 20x46 becomes 3x6 tiles.
        int tilesWide = (pose.w + 7) / 8, tilesTall = (pose.h + 7) / 8;
        // Centres the pose on x and puts its bottom at y = 3; for 3x6 tiles offsetX is -12 and
        // offsetY is 3 - 48 = -45.
        int offsetX = (-tilesWide * 8) / 2, offsetY = 3 - tilesTall * 8;
        // Spare width is split between both sides, and all spare height goes on top so the pose's
        // bottom row meets the grid's bottom; 20x46 gives padX 2 and padY 2.
        int padX = (tilesWide * 8 - pose.w) / 2, padY = tilesTall * 8 - pose.h;
        // used marks tiles already under a piece; filled marks tiles with any non-zero pixel.
        boolean[][] used = new boolean[tilesTall][tilesWide], filled = new boolean[tilesTall][tilesWide];
        for (int y = 0; y < tilesTall; y++) {
            for (int x = 0; x < tilesWide; x++) {
                filled[y][x] = !tileEmpty(pose, x, y, padX, padY);
            }
        }
        List<byte[]> sprites = new ArrayList<>();
        // The last shape in ORDER is 8x8 with no coverage rule, so every filled tile left over is
        // covered at the end.
        for (int[] shape : ORDER) {
            int[] size = OAM[shape[0]][shape[1]];
            int runWide = size[0] / 8, runTall = size[1] / 8;
            for (int y = 0; y + runTall <= tilesTall; y++) {
                for (int x = 0; x + runWide <= tilesWide; x++) {
                    int free = 0, painted = 0;
                    for (int j = y; j < y + runTall; j++) {
                        for (int i = x; i < x + runWide; i++) {
                            if (!used[j][i]) free++;
                            if (filled[j][i] && !used[j][i]) painted++;
                        }
                    }
                    // Only on free tiles, and from 4 tiles up only when three quarters hold pixels.
                    if (free == runWide * runTall && painted != 0
                            && (runWide * runTall < 4 || painted * 4 >= runWide * runTall * 3)) {
                        for (int j = y; j < y + runTall; j++) {
                            for (int i = x; i < x + runWide; i++) {
                                used[j][i] = true;
                            }
                        }
                        // A piece's first tile must sit on an even index, because its entry stores
                        // the tile pair, index / 2.
                        if (tiles.size() % 2 == 1) {
                            tiles.add(new byte[32]);
                        }
                        int from = tiles.size() / 2;
                        for (int j = y; j < y + runTall; j++) {
                            for (int i = x; i < x + runWide; i++) {
                                // A piece's tiles are stored row by row across the piece.
                                tiles.add(tileBytes(pose, i, j, padX, padY));
                            }
                        }
                        // Entry bytes: {tile pair, x, y, size, shape, 0, 0, 0}, with x and y as
                        // signed bytes relative to the frame origin.
                        sprites.add(new byte[]{(byte) from, (byte) (offsetX + x * 8), (byte) (offsetY + y * 8),
                                (byte) shape[1], (byte) shape[0], 0, 0, 0});
                    }
                }
            }
        }
        // Keep the tile count even.
        if (tiles.size() % 2 == 1) {
            // withPoses relies on the even count to place the shadow's tile pair right after the
            // pose.
            tiles.add(new byte[32]);
        }
        return sprites.toArray(new byte[0][]);
    }

    /** Palette index of a pixel of the pose, or 0 outside it. */
    private static int at(Pose pose, int x, int y) {
        // Only the low 4 bits are read, so px values stay palette indices 0 to 15.
        return x < 0 || y < 0 || x >= pose.w || y >= pose.h ? 0 : (pose.px[y * pose.w + x] & 15);
    }

    private static boolean tileEmpty(Pose pose, int tileX, int tileY, int padX, int padY) {
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                // Coordinates are shifted by the padding, so the padded border reads as colour 0.
                if (at(pose, tileX * 8 + x - padX, tileY * 8 + y - padY) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    private static byte[] tileBytes(Pose pose, int tileX, int tileY, int padX, int padY) {
        byte[] out = new byte[32];
        for (int y = 0; y < 8; y++) {
            // Each row is 4 bytes holding two pixels each.
            for (int x = 0; x < 8; x += 2) {
                int left = at(pose, tileX * 8 + x - padX, tileY * 8 + y - padY);
                int right = at(pose, tileX * 8 + x + 1 - padX, tileY * 8 + y - padY);
                out[y * 4 + x / 2] = (byte) (left | right << 4); // low nibble is the left pixel
            }
        }
        return out;
    }

    private byte[] assemble(List<byte[]> tiles, int[][] runs, List<byte[]> frames, int[] palette) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // These 16 bytes are patched once the final section offsets are known.
        out.write(new byte[16], 0, 16); // the offsets get placed at the end
        // The new tile section keeps the source budget, then the new tile count, the data offset
        // and the run table, as the constructor reads them.
        byte[] head = new byte[frames.size() * 4 + 8];
        FormBuilder.put16(head, 0, budget);
        FormBuilder.put16(head, 2, tiles.size());
        FormBuilder.put32(head, 4, frames.size() * 4 + 8);
        for (int i = 0; i < frames.size(); i++) {
            FormBuilder.put16(head, 8 + i * 4, runs[i][0]);
            FormBuilder.put16(head, 10 + i * 4, runs[i][1]);
        }
        // Bytes between the header and the tile section are copied unchanged.
        byte[] gap = Arrays.copyOfRange(data, 16, tileSectionOffset);
        out.write(gap, 0, gap.length);
        int tileSection = out.size();
        out.write(head, 0, head.length);
        for (byte[] tile : tiles) {
            out.write(tile, 0, 32);
        }
        int paletteStart = out.size();
        // Every palette, with its 4-byte prefix, is copied and then gets the new colours in slots
        // 2 to 15, while slots 0 and 1 come from the source's palette 0.
        byte[] palettes = Arrays.copyOfRange(data, paletteOffset, paletteEnd);
        int[] old = palette(0);
        for (int p = 0; p < paletteCount(); p++) {
            for (int i = 0; i < 16; i++) {
                int v = i == 1 ? old[1] : i == 0 ? old[0] : palette[i];
                FormBuilder.put16(palettes, p * 32 + 4 + i * 2, v);
            }
        }
        out.write(palettes, 0, palettes.length);
        int paletteStop = out.size();
        // Bytes between the palette section and the frame table are copied unchanged.
        out.write(data, paletteEnd, frameTableOffset - paletteEnd);
        int frameTable = out.size();
        // Offsets count from the table start, and the first frame follows the table directly,
        // matching what the constructor reads.
        byte[] table = new byte[frames.size() * 4 + 4];
        FormBuilder.put32(table, 0, frames.size());
        int at = table.length;
        for (int i = 0; i < frames.size(); i++) {
            FormBuilder.put32(table, 4 + i * 4, at);
            at += frames.get(i).length;
        }
        out.write(table, 0, table.length);
        for (byte[] frame : frames) {
            out.write(frame, 0, frame.length);
        }
        byte[] result = out.toByteArray();
        // Fills in the section offsets left as zero at the start.
        FormBuilder.put32(result, 0, tileSection);
        FormBuilder.put32(result, 4, paletteStart);
        FormBuilder.put32(result, 8, paletteStop);
        FormBuilder.put32(result, 12, frameTable);
        return result;
    }

    // ---- sheet reading ----

    final static class Pose {
        final int w, h;
        /**
         * 0 marks a clear pixel; fromSheet fills the rest with slots 2 to 15.
         */
        final byte[] px; // palette indices, row-major

        Pose(int w, int h, byte[] px) {
            this.w = w;
            this.h = h;
            this.px = px;
        }
    }

    /** The sheet's 8 x 7 poses scaled to targetHeight and mapped to one shared palette, as
     *  {poses, palette}. One scale for the whole sheet, so the character keeps its proportions. */
    static Object[] fromSheet(int[] pixels, int width, int height, int targetHeight) throws IOException {
        // Gaps are found across the whole sheet, so a column of poses must be clear of ink from
        // top to bottom to count as a gap.
        int[][] cols = spans(pixels, width, height, true), rows = spans(pixels, width, height, false);
        if (cols.length != 7 || rows.length != 8) {
            throw new IOException("Expected 8 rows x 7 columns of poses with clear gaps; found "
                    + rows.length + " x " + cols.length);
        }
        int[][][] box = new int[8][7][];
        // Starting at 1 keeps the scale finite.
        int tallest = 1;
        for (int ry = 0; ry < 8; ry++) {
            for (int rx = 0; rx < 7; rx++) {
                // Each cell is the crossing of one column span and one row span, trimmed to its
                // opaque pixels.
                int[] b = bbox(pixels, width, cols[rx][0], rows[ry][0], cols[rx][1], rows[ry][1]);
                if (b == null) {
                    throw new IOException("Empty pose at row " + (ry + 1) + ", column " + (rx + 1));
                }
                box[ry][rx] = b;
                tallest = Math.max(tallest, b[3] - b[1]);
            }
        }
        // A tallest pose of 92 with a target of 46 gives 0.5, so a 40x80 pose becomes 20x40.
        double scale = (double) targetHeight / tallest;
        int[][][] small = new int[8][7][];
        int[][] size = new int[56][];
        for (int ry = 0; ry < 8; ry++) {
            for (int rx = 0; rx < 7; rx++) {
                int w = Math.max(1, (int) Math.round((box[ry][rx][2] - box[ry][rx][0]) * scale));
                int h = Math.max(1, (int) Math.round((box[ry][rx][3] - box[ry][rx][1]) * scale));
                small[ry][rx] = downscale(pixels, width, box[ry][rx], w, h);
                size[ry * 7 + rx] = new int[]{w, h};
            }
        }
        // 14 colours fill slots 2 to 15; slots 0 and 1 stay 0 in this palette.
        int[] palette = quantise(small, 14);
        Pose[][] poses = new Pose[8][7];
        for (int ry = 0; ry < 8; ry++) {
            for (int rx = 0; rx < 7; rx++) {
                int w = size[ry * 7 + rx][0], h = size[ry * 7 + rx][1];
                byte[] px = new byte[w * h];
                for (int i = 0; i < px.length; i++) {
                    int argb = small[ry][rx][i];
                    // Alpha below 128 becomes the clear index 0, matching the threshold used for
                    // spans, bbox and quantise.
                    px[i] = (byte) (argb >>> 24 < 128 ? 0 : nearest(palette, argb));
                }
                poses[ry][rx] = new Pose(w, h, px);
            }
        }
        return new Object[]{poses, palette};
    }

    /** Runs of at least 4 columns (or rows) that each hold an opaque pixel. */
    private static int[][] spans(int[] pixels, int width, int height, boolean vertical) {
        int length = vertical ? width : height;
        List<int[]> out = new ArrayList<>();
        int from = -1;
        // i goes one past the end so that a span touching the far edge is still closed and
        // recorded.
        for (int i = 0; i <= length; i++) {
            boolean ink = false;
            if (i < length) {
                int along = vertical ? height : width;
                for (int a = 0; a < along && !ink; a++) {
                    int argb = vertical ? pixels[a * width + i] : pixels[i * width + a];
                    ink = argb >>> 24 >= 128;
                }
            }
            if (ink && from < 0) {
                from = i;
            }
            if (!ink && from >= 0) {
                // Runs of ink narrower than 4 are dropped, so stray specks do not count as poses.
                if (i - from >= 4) {
                    out.add(new int[]{from, i});
                }
                from = -1;
            }
        }
        return out.toArray(new int[0][]);
    }

    /**
     * Returns {left, top, right, bottom} with right and bottom exclusive, or null when no pixel
     * has alpha 128 or more.
     */
    private static int[] bbox(int[] pixels, int width, int x0, int y0, int x1, int y1) {
        int left = Integer.MAX_VALUE, right = -1, top = Integer.MAX_VALUE, bottom = -1;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (pixels[y * width + x] >>> 24 >= 128) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        return right < 0 ? null : new int[]{left, top, right + 1, bottom + 1};
    }

    /** Downscales an ARGB cell (alpha-aware) into dw x dh pixels. */
    private static int[] downscale(int[] pixels, int width, int[] s, int dw, int dh) {
        int[] out = new int[dw * dh];
        // Each output pixel averages a source rectangle; x1 and y1 stay at least one past x0 and
        // y0, so enlarging still samples one pixel.
        double ratioX = (double) (s[2] - s[0]) / dw, ratioY = (double) (s[3] - s[1]) / dh;
        for (int y = 0; y < dh; y++) {
            for (int x = 0; x < dw; x++) {
                int x0 = s[0] + (int) Math.floor(x * ratioX), x1 = Math.max(x0 + 1, s[0] + (int) Math.floor((x + 1) * ratioX));
                int y0 = s[1] + (int) Math.floor(y * ratioY), y1 = Math.max(y0 + 1, s[1] + (int) Math.floor((y + 1) * ratioY));
                long alpha = 0, red = 0, green = 0, blue = 0, count = 0;
                for (int j = y0; j < y1; j++) {
                    for (int i = x0; i < x1; i++) {
                        int argb = pixels[j * width + i], a = argb >>> 24;
                        alpha += a;
                        // Colour is weighted by alpha so that clear pixels do not darken the
                        // edges.
                        red += (argb >> 16 & 255) * a;
                        green += (argb >> 8 & 255) * a;
                        blue += (argb & 255) * a;
                        count++;
                    }
                }
                // Four pixels with alphas 255, 255, 0 and 0 give alpha 127 and the average colour
                // of the two opaque ones.
                int outA = (int) (alpha / count);
                out[y * dw + x] = alpha == 0 ? 0 : outA << 24 | (int) (red / alpha) << 16
                        | (int) (green / alpha) << 8 | (int) (blue / alpha);
            }
        }
        return out;
    }

    /** Median-cut down to `wanted` colours in slots 2 and up, darkest first; slots 0 and 1 stay 0. */
    static int[] quantise(int[][][] blocks, int wanted) {
        List<int[]> points = new ArrayList<>();
        for (int[][] block : blocks) {
            for (int[] row : block) {
                for (int argb : row) {
                    // Only pixels that fromSheet will draw count towards the palette.
                    if (argb >>> 24 >= 128) {
                        points.add(new int[]{argb >> 16 & 255, argb >> 8 & 255, argb & 255});
                    }
                }
            }
        }
        List<List<int[]>> buckets = new ArrayList<>();
        buckets.add(points);
        while (buckets.size() < wanted) {
            // Each round splits the bucket and channel with the widest range, among buckets of at
            // least 2 points.
            int best = -1, axis = 0, widest = -1;
            for (int b = 0; b < buckets.size(); b++) {
                if (buckets.get(b).size() < 2) {
                    continue;
                }
                for (int channel = 0; channel < 3; channel++) {
                    int lo = 255, hi = 0;
                    for (int[] c : buckets.get(b)) {
                        lo = Math.min(lo, c[channel]);
                        hi = Math.max(hi, c[channel]);
                    }
                    if (hi - lo > widest) {
                        widest = hi - lo;
                        best = b;
                        axis = channel;
                    }
                }
            }
            // When no bucket can be split, the loop stops with fewer colours than wanted.
            if (best < 0 || widest <= 0) {
                break;
            }
            List<int[]> split = buckets.remove(best);
            int at = axis;
            // The full tie-break on all channels makes the split the same for the same input.
            split.sort((x, y) -> x[at] != y[at] ? Integer.compare(x[at], y[at])
                    : x[0] != y[0] ? Integer.compare(x[0], y[0]) : x[1] != y[1] ? Integer.compare(x[1], y[1])
                    : Integer.compare(x[2], y[2]));
            // Splitting at half the count puts equal numbers of points on both sides, one more on
            // the second for odd counts.
            buckets.add(new ArrayList<>(split.subList(0, split.size() / 2)));
            buckets.add(new ArrayList<>(split.subList(split.size() / 2, split.size())));
        }
        List<int[]> means = new ArrayList<>();
        for (List<int[]> bucket : buckets) {
            if (bucket.isEmpty()) {
                continue;
            }
            long red = 0, green = 0, blue = 0;
            for (int[] c : bucket) {
                red += c[0];
                green += c[1];
                blue += c[2];
            }
            means.add(new int[]{(int) (red / bucket.size()), (int) (green / bucket.size()), (int) (blue / bucket.size())});
        }
        // Sorted by luma with weights 299, 587 and 114, so slot 2 is the darkest.
        means.sort((a, b) -> Integer.compare(a[0] * 299 + a[1] * 587 + a[2] * 114, b[0] * 299 + b[1] * 587 + b[2] * 114));
        int[] palette = new int[16];
        for (int i = 0; i < means.size() && i < 14; i++) {
            int[] c = means.get(i);
            // Five bits per channel, with red in the low bits and blue in the high bits.
            palette[2 + i] = (c[0] >> 3) | (c[1] >> 3) << 5 | (c[2] >> 3) << 10;
        }
        for (int i = 2 + means.size(); i < 16; i++) { // pad with the last (brightest) colour
            // With no colours at all, slot 2 stays 0 and every slot is padded with 0.
            palette[i] = palette[Math.max(2, means.size() + 1)];
        }
        return palette;
    }

    /** Nearest palette entry by weighted distance, among slots 2 to 15. */
    static int nearest(int[] palette, int argb) {
        // Slot 2 is the fallback answer.
        int red = argb >> 16 & 255, green = argb >> 8 & 255, blue = argb & 255, best = 2;
        long bestDistance = Long.MAX_VALUE;
        // Starts at 2 so that 0 (clear) and 1 are never chosen.
        for (int i = 2; i < 16; i++) {
            // Palette channels go back to 8 bits by shifting left 3, to compare at the same scale
            // as the pixel.
            int r = (palette[i] & 31) << 3, g = (palette[i] >> 5 & 31) << 3, b = (palette[i] >> 10 & 31) << 3;
            // Green counts most and blue least; on a tie the lower slot is kept, because only a
            // strictly smaller distance replaces the best.
            long distance = 3L * (red - r) * (red - r) + 4L * (green - g) * (green - g) + 2L * (blue - b) * (blue - b);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }
}
