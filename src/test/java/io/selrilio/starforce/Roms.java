/*
 * Builds small game images for the tests and writes them where the importer keeps an imported
 * game. place gathers the archive files the jobs read: fieldobj, models, and a name table whose
 * file and entry depend on the game. It hands them to image, which lays out a header, a two-part
 * file name table, an allocation table and the file bodies. place then pads the file to the
 * profile's size and writes an import.json beside it. archive and entryAt produce the offset-table
 * archives; the other builders produce entry contents, and sheet returns pixels that are never
 * written to disk.
 */
package io.selrilio.starforce;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Game images made for the tests: a DS header, a NitroFS holding the archives and model files
 * the jobs read, padded to 32 MiB, placed with import.json as a verified import leaves them.
 */
final class Roms {
    /** Bones of the fixture models: pl010 has more than a Zerker × Ninja host (19). */
    static final Map<String, Integer> MODELS = new LinkedHashMap<>();
    static {
        // The LinkedHashMap keeps insertion order, and models() emits entries in that order. A
        // model's index in models.bin therefore follows from its place here: pl000 is 0, its
        // texture 1, and so on up to pl010 at 10 and pl00f00 at 11.
        MODELS.put("pl000", 19);
        MODELS.put("pl001", 17);
        MODELS.put("pl002", 17);
        MODELS.put("pl003", 17);
        MODELS.put("pl00a", 19);
        // pl010 is also the one model that models() writes without a texture entry after it.
        MODELS.put("pl010", 24);
        MODELS.put("pl00f00", 18);
    }

    /**
     * Returns the path RomImporter.romFile gives for the game, after writing the image, padding it
     * and writing the import record beside it.
     */
    static File place(File files, GameProfile game) throws IOException {
        Map<String, byte[]> fs = new LinkedHashMap<>();
        fs.put("datbin/com/fieldobj.bin", fieldobj());
        fs.put("datbin/com/models.bin", models());
        // Black Ace gets a GSM table of 398 names as entry 15 of mess_static.bin. Every other game
        // gets 150 plain names at the entry its CardPacks layout names.
        if (game == GameProfile.BLACK_ACE) fs.put("datbin/eng/mess_static.bin", entryAt(15, gsmNames(398)));
        else fs.put("datbin/eng/mess.bin", entryAt(CardPacks.layout(game).namesEntry, names(150)));
        File rom = RomImporter.romFile(files, game);
        rom.getParentFile().mkdirs();
        write(rom, image(game.code, fs));
        // setLength extends the image to the full binary size. The built image must stay below
        // GameProfile.BINARY_SIZE, or this would cut it short.
        try (RandomAccessFile f = new RandomAccessFile(rom, "rw")) {
            f.setLength(GameProfile.BINARY_SIZE);
        }
        // The hash is copied from the profile rather than computed from the file, so the fixture
        // reads as a verified import without matching bytes.
        write(new File(rom.getParentFile(), "import.json"), ("{\"schema\":2,\"game\":\"" + game.id
                + "\",\"sha256\":\"" + game.sha256 + "\"}").getBytes(StandardCharsets.UTF_8));
        return rom;
    }

    /**
     * Replaces any existing content of the file.
     */
    static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** A DS image: header (game code, boot-logo CRC), file name table, allocation table, files. */
    static byte[] image(String code, Map<String, byte[]> files) {
        // Directories in order of first use; root is 0.
        List<String> dirs = new ArrayList<>();
        // The root directory is the empty path and always has index 0.
        dirs.add("");
        Map<String, List<String>> children = new LinkedHashMap<>();
        children.put("", new ArrayList<>());
        // Each path is split into parts, and each prefix is listed once under its parent. Every
        // prefix but the full path becomes a directory, appended in first-seen order. For example,
        // datbin/com/fieldobj.bin adds directories 1 (datbin) and 2 (datbin/com); models.bin only
        // adds a child; datbin/eng/mess.bin adds directory 3.
        for (String path : files.keySet()) {
            String parent = "";
            for (String part : path.split("/")) {
                String full = parent.isEmpty() ? part : parent + "/" + part;
                if (!children.get(parent).contains(full)) children.get(parent).add(full);
                if (!full.equals(path) && !children.containsKey(full)) {
                    children.put(full, new ArrayList<>());
                    dirs.add(full);
                }
                parent = full;
            }
        }
        // Files get ids in the order they are met in the sub-table. The allocation table and the
        // file bodies follow this same order.
        List<String> order = new ArrayList<>();
        ByteArrayOutputStream sub = new ByteArrayOutputStream();
        // Eight bytes per directory: a u32 offset of its sub-table list, counted from the start of
        // this table, then the u16 id of its first file and a u16 parent slot.
        byte[] main = new byte[dirs.size() * 8];
        for (int d = 0; d < dirs.size(); d++) {
            FormBuilder.put32(main, d * 8, main.length + sub.size());
            FormBuilder.put16(main, d * 8 + 4, order.size());
            FormBuilder.put16(main, d * 8 + 6, d == 0 ? dirs.size() : 0xF000);
            for (String child : children.get(dirs.get(d))) {
                byte[] name = child.substring(child.lastIndexOf('/') + 1).getBytes(StandardCharsets.US_ASCII);
                boolean dir = children.containsKey(child);
                // Each entry is the name length, with bit 7 set for a directory, then the ASCII
                // name. A directory entry is followed by its id, 0xF000 | index, low byte first.
                sub.write(name.length | (dir ? 0x80 : 0));
                sub.write(name, 0, name.length);
                if (dir) {
                    int id = 0xF000 | dirs.indexOf(child);
                    sub.write(id);
                    sub.write(id >> 8);
                } else order.add(child);
            }
            // A zero byte ends each directory's list.
            sub.write(0);
        }
        // The name table sits right after the 0x200-byte header, and the allocation table is
        // rounded up to a multiple of 4. An end of 0x2A3 gives (4 − 3) % 4 = 1, hence 0x2A4; an
        // aligned end adds 0.
        int fnt = 0x200, fat = fnt + main.length + sub.size();
        fat += (4 - fat % 4) % 4;
        // File data begins right after the allocation table, which takes 8 bytes per file.
        int at = fat + order.size() * 8;
        byte[] header = new byte[0x200];
        // The code must have at least four ASCII characters, or arraycopy throws.
        System.arraycopy(code.getBytes(StandardCharsets.US_ASCII), 0, header, 12, 4);
        FormBuilder.put32(header, 0x40, fnt);
        FormBuilder.put32(header, 0x48, fat);
        // All other header fields, the logo bytes included, stay zero.
        FormBuilder.put16(header, 0x15C, 0xCF56);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header, 0, header.length);
        out.write(main, 0, main.length);
        out.write(sub.toByteArray(), 0, sub.size());
        while (out.size() < fat) out.write(0);
        byte[] table = new byte[order.size() * 8];
        // Each entry holds a start offset and an exclusive end, with files packed back to back. A
        // 100-byte first file at X gets X and X + 100, and the next file starts at X + 100.
        for (int i = 0; i < order.size(); i++) {
            FormBuilder.put32(table, i * 8, at);
            at += files.get(order.get(i)).length;
            FormBuilder.put32(table, i * 8 + 4, at);
        }
        out.write(table, 0, table.length);
        for (String path : order) out.write(files.get(path), 0, files.get(path).length);
        return out.toByteArray();
    }

    /** A .bin archive: u32 offsets, then the entries. */
    static byte[] archive(List<byte[]> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] table = new byte[entries.size() * 4];
        // Offsets count from the archive's start, so the first entry begins right after the table.
        // Three entries of lengths 0, 0 and 5 give offsets 12, 12 and 12. No count or end offset
        // is stored.
        int at = table.length;
        for (int i = 0; i < entries.size(); i++) {
            FormBuilder.put32(table, i * 4, at);
            at += entries.get(i).length;
        }
        out.write(table, 0, table.length);
        for (byte[] e : entries) out.write(e, 0, e.length);
        return out.toByteArray();
    }

    /**
     * Pads with empty entries so that data sits at the given index. entryAt(15, x) yields 16
     * offsets; the first fifteen all equal 64, which is where x begins.
     */
    static byte[] entryAt(int index, byte[] data) {
        List<byte[]> entries = new ArrayList<>();
        for (int i = 0; i < index; i++) entries.add(new byte[0]);
        entries.add(data);
        return archive(entries);
    }

    /** A mess.bin name table: u16 offsets, then names "Card n" in the game's charset. */
    static byte[] names(int count) throws IOException {
        // Each name is followed by a 0xE6 byte, which RulesTest expects to find after a renamed
        // card's text.
        List<byte[]> entries = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            byte[] text = CardPacks.encodeName("Card " + i);
            byte[] entry = new byte[text.length + 1];
            System.arraycopy(text, 0, entry, 0, text.length);
            entry[text.length] = (byte) 0xE6;
            entries.add(entry);
        }
        return CardPacks.joinNames(entries);
    }

    /** A GSM name table with names "Card n". */
    static byte[] gsmNames(int count) throws IOException {
        // A 12-byte head plus 4 bytes per name. Bytes 1–3 spell GSM, and the name count is stored
        // as a u16 at byte 6.
        byte[] table = new byte[12 + count * 4];
        table[1] = 'G';
        table[2] = 'S';
        table[3] = 'M';
        FormBuilder.put16(table, 6, count);
        List<byte[]> entries = new ArrayList<>();
        for (int i = 0; i < count; i++) entries.add(CardPacks.gsmEncode("Card " + i));
        return CardPacks.gsmJoin(table, entries);
    }

    /** fieldobj.bin: every palette entry the recolour reads, with a blue colour in it, and a
     *  field sprite at each main entry of every game, long enough to hold those palettes too. */
    static byte[] fieldobj() throws IOException {
        List<byte[]> entries = new ArrayList<>();
        // Indexes 0 to 580 exist, so any row index above 580 would make entries.get throw.
        for (int i = 0; i <= 580; i++) entries.add(new byte[0]);
        try {
            for (String table : new String[]{"LEO_ENTRIES", "ZERKER_NINJA_ENTRIES", "BLACK_ACE_ENTRIES"}) {
                // The tables are read by reflection from OverworldPalette's declared fields. A
                // missing field surfaces as an IOException.
                java.lang.reflect.Field f = OverworldPalette.class.getDeclaredField(table);
                f.setAccessible(true);
                // row[0] is the entry index and row[1] a byte offset. The entry is sized to reach
                // 32 bytes past the offset and is never shorter than the one it replaces.
                for (int[] row : (int[][]) f.get(null)) {
                    byte[] e = new byte[Math.max(entries.get(row[0]).length, row[1] + 32)];
                    // Packs 5-bit fields 4, 12 and 31 at bits 0, 5 and 10, giving 0x7D84, into the
                    // second u16 past the offset.
                    FormBuilder.put16(e, row[1] + 2, 4 | 12 << 5 | 31 << 10);
                    entries.set(row[0], e);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
        byte[] sprite = sprite();
        // Set after the palettes, so at every main entry the one shared sprite array replaces
        // whatever was there.
        for (GameProfile g : GameProfile.ALL) for (int i : FieldSprite.mainEntries(g)) entries.set(i, sprite);
        return archive(entries);
    }

    /** A field sprite: 85 frames, each the 16x8 shadow on tiles 0 and 1, 3700 blank tiles. */
    static byte[] sprite() {
        // With these counts, head = 85·4 + 8 = 348, palettes = 16 + 348 + 3700·32 = 118764, table
        // = 118764 + 72 = 118836, and the sprite is 118836 + 4 + 340 + 680 = 119860 bytes.
        int frames = 85, tiles = 3700, tileSection = 16;
        int head = frames * 4 + 8, palettes = tileSection + head + tiles * 32, table = palettes + 4 + 64 + 4;
        byte[] out = new byte[table + 4 + frames * 4 + frames * 8];
        // Four u32 offsets open the sprite: the tile section, the palettes, the word before the
        // frame table, and the frame table.
        FormBuilder.put32(out, 0, tileSection);
        FormBuilder.put32(out, 4, palettes);
        FormBuilder.put32(out, 8, table - 4);
        FormBuilder.put32(out, 12, table);
        FormBuilder.put16(out, tileSection, 64);
        FormBuilder.put16(out, tileSection + 2, tiles);
        FormBuilder.put32(out, tileSection + 4, head);
        // Each frame's 4-byte record in the tile section starts with the u16 value 2.
        for (int i = 0; i < frames; i++) FormBuilder.put16(out, tileSection + 8 + i * 4, 2);
        FormBuilder.put32(out, table, frames);
        // The frame table is a u32 count, then one u32 offset per frame counted from the table,
        // pointing at 8-byte records after the list. The first record is at 4 + 340 = 344.
        for (int i = 0; i < frames; i++) {
            int at = 4 + frames * 4 + i * 8;
            FormBuilder.put32(out, table + 4 + i * 4, at);
            out[table + at + 4] = 1;
            out[table + at + 6] = 1;
        }
        return out;
    }

    /** models.bin: each fixture model (MDL0 only), all but pl010 followed by a texture file. */
    static byte[] models() {
        // Seven models and six textures make 13 entries.
        List<byte[]> entries = new ArrayList<>();
        for (Map.Entry<String, Integer> m : MODELS.entrySet()) {
            entries.add(FormBuilder.nitro("BMD0", mdl0(m.getKey(), m.getValue())));
            if (!m.getKey().equals("pl010")) entries.add(FormBuilder.nitro("BTX0", block("TEX0", 24)));
        }
        return archive(entries);
    }

    /**
     * After the magic and the u32 size, bytes hold their own index, wrapping after 255. The magic
     * must have at least four ASCII characters.
     */
    static byte[] block(String magic, int size) {
        byte[] b = new byte[size];
        System.arraycopy(magic.getBytes(StandardCharsets.US_ASCII), 0, b, 0, 4);
        FormBuilder.put32(b, 4, size);
        for (int i = 8; i < size; i++) b[i] = (byte) i;
        return b;
    }

    /** An MDL0 block with one named model whose head gives its node count and scale. */
    static byte[] mdl0(String name, int bones) {
        // 48 + 64 = 112 bytes. Head bytes not written below keep block's filler; for example, byte
        // 48 holds 48.
        byte[] b = block("MDL0", 48 + 0x40);
        b[9] = 1;
        FormBuilder.put16(b, 24, 4);
        // The u32 at 28 points at the head at byte 48. The name is zero-padded into 16 bytes at
        // 32, so a name longer than 16 characters throws.
        FormBuilder.put32(b, 28, 48);
        byte[] text = new byte[16];
        System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, text, 0, name.length());
        System.arraycopy(text, 0, b, 32, 16);
        // The bone count fits one byte.
        b[48 + 0x17] = (byte) bones;
        // Both scale words get the same value.
        FormBuilder.put32(b, 48 + 0x1C, 0x1000);
        FormBuilder.put32(b, 48 + 0x20, 0x1000);
        return b;
    }

    /** An ARGB sprite sheet: 8 rows x 7 columns of 24 x 40 figures in 32 x 48 cells. */
    static int[] sheet() {
        // 224 × 384 is 7 columns of 32 by 8 rows of 48. A pixel is filled only when x % 32 lies in
        // [4, 28) and y % 48 in [4, 44), which leaves 4-pixel margins. Red grows with x, green
        // with y, and blue is fixed. For example, x = 112 and y = 192 give red 127 and green 127.
        // Margin pixels stay 0.
        int[] px = new int[224 * 384];
        for (int y = 0; y < 384; y++)
            for (int x = 0; x < 224; x++)
                if (x % 32 >= 4 && x % 32 < 28 && y % 48 >= 4 && y % 48 < 44)
                    px[y * 224 + x] = 0xFF000000 | (x * 255 / 224) << 16 | (y * 255 / 384) << 8 | 0x60;
        return px;
    }
}
