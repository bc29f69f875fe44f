package io.selrilio.starforce;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a game's own data: files of the ROM's file system (NitroFS), entries of the game's .bin
 * archives and the Nitro model files in models.bin, and builds the model files that
 * transformations and battle-model swaps put into another game's models.bin.
 */
final class FormBuilder {
    static final String MODELS = "datbin/com/models.bin";

    /** A base model that the battle-model swap offers: a game's own Mega Man. */
    static final class Form {
        final String game, model, label;

        Form(String game, String model, String label) {
            this.game = game;
            this.model = model;
            this.label = label;
        }
    }

    static final Form[] FORMS = {
        new Form("sf1", "pl000", "Leo Mega Man"),
        new Form("sf2", "pl000", "Zerker × Ninja Mega Man"),
        new Form("sf3", "pl000", "Black Ace Mega Man"),
    };

    private FormBuilder() {}

    static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    static long u32(byte[] b, int at) {
        return (u16(b, at) | (long) u16(b, at + 2) << 16);
    }

    static void put16(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    static void put32(byte[] b, int at, int v) {
        put16(b, at, v);
        put16(b, at + 2, v >>> 16);
    }

    /**
     * One file of the ROM's file system. The header gives the file name table (0x40) and the
     * file allocation table (0x48); each directory's sub-table lists its files, whose ids count
     * up from the directory's first id, and its sub-directories (id 0xF000 + n).
     */
    static byte[] readRomFile(File rom, String path) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(rom, "r")) {
            byte[] header = read(f, 0, 0x50);
            long fnt = u32(header, 0x40), fat = u32(header, 0x48);
            String[] parts = path.split("/");
            int dir = 0;
            for (int p = 0; p < parts.length; p++) {
                byte[] main = read(f, fnt + dir * 8L, 8);
                long at = fnt + u32(main, 0);
                int id = u16(main, 4), found = -1;
                boolean last = p == parts.length - 1;
                for (int type; (type = read(f, at++, 1)[0] & 0xFF) != 0; ) {
                    String name = new String(read(f, at, type & 0x7F), StandardCharsets.US_ASCII);
                    at += type & 0x7F;
                    int next = type > 0x80 ? u16(read(f, at, 2), 0) & 0xFFF : id++;
                    if (type > 0x80) at += 2;
                    if (name.equals(parts[p]) && last == (type < 0x80)) {
                        found = next;
                        break;
                    }
                }
                if (found < 0) throw new IOException("Not in the ROM: " + path);
                if (!last) {
                    dir = found;
                    continue;
                }
                byte[] span = read(f, fat + found * 8L, 8);
                return read(f, u32(span, 0), (int) (u32(span, 4) - u32(span, 0)));
            }
            throw new IOException("Not in the ROM: " + path);
        }
    }

    private static byte[] read(RandomAccessFile f, long at, int length) throws IOException {
        if (at < 0 || length < 0 || at + length > f.length()) throw new IOException("ROM is cut short");
        byte[] out = new byte[length];
        f.seek(at);
        f.readFully(out);
        return out;
    }

    /**
     * A .bin archive starts with a table of u32 offsets, one per entry; the first offset ends
     * the table, so it is four times the entry count. Each entry runs up to the next offset and
     * the last one to the end of the file.
     */
    static List<byte[]> archiveEntries(byte[] archive) throws IOException {
        int count = archive.length < 4 ? 0 : (int) (u32(archive, 0) / 4);
        if (count < 1 || count * 4L > archive.length) throw new IOException("Bad archive");
        List<byte[]> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            long start = u32(archive, i * 4), end = i + 1 < count ? u32(archive, i * 4 + 4) : archive.length;
            if (start < count * 4L || end < start || end > archive.length) throw new IOException("Bad archive");
            out.add(Arrays.copyOfRange(archive, (int) start, (int) end));
        }
        return out;
    }

    /**
     * The blocks of a Nitro file by their magic: a 16-byte header (magic, byte order 0xFEFF,
     * version, file size, header size, block count), then one u32 offset per block; each block
     * starts with its magic and its size.
     */
    static Map<String, byte[]> blocks(byte[] file) throws IOException {
        if (file.length < 16 || u16(file, 4) != 0xFEFF) throw new IOException("Not a Nitro file");
        int count = u16(file, 14);
        if (16 + count * 4 > file.length) throw new IOException("Bad Nitro file");
        Map<String, byte[]> out = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            long at = u32(file, 16 + i * 4);
            long size = at + 8 <= file.length ? u32(file, (int) at + 4) : -1;
            if (size < 8 || at + size > file.length) throw new IOException("Bad Nitro block");
            out.put(new String(file, (int) at, 4, StandardCharsets.US_ASCII),
                    Arrays.copyOfRange(file, (int) at, (int) (at + size)));
        }
        return out;
    }

    static byte[] nitro(String magic, byte[]... blocks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = new byte[16 + blocks.length * 4];
        System.arraycopy(magic.getBytes(StandardCharsets.US_ASCII), 0, header, 0, 4);
        put16(header, 4, 0xFEFF);
        put16(header, 6, 2);
        put16(header, 12, 16);
        put16(header, 14, blocks.length);
        int at = header.length;
        for (int i = 0; i < blocks.length; i++) {
            put32(header, 16 + i * 4, at);
            at += blocks[i].length;
        }
        put32(header, 8, at);
        out.write(header, 0, header.length);
        for (byte[] block : blocks) out.write(block, 0, block.length);
        return out.toByteArray();
    }

    /**
     * Where a model block's first model starts. The block's dictionary follows its 8-byte head:
     * count at +1, a tree part of 12 + 4 per entry, then the entry size and its data (each
     * model's offset in the block), then a 16-byte name per entry.
     */
    private static int dataAt(byte[] mdl0) throws IOException {
        if (mdl0.length < 24 || mdl0[9] == 0) throw new IOException("No model in MDL0");
        return 8 + 16 + 4 * (mdl0[9] & 0xFF);
    }

    private static int nameAt(byte[] mdl0) throws IOException {
        int data = dataAt(mdl0);
        return data + (mdl0[9] & 0xFF) * u16(mdl0, data - 4);
    }

    private static int modelAt(byte[] mdl0) throws IOException {
        long at = u32(mdl0, dataAt(mdl0));
        if (at + 0x24 > mdl0.length) throw new IOException("Bad MDL0");
        return (int) at;
    }

    /** The node count (byte 0x17 of the model's head) of the first model in an MDL0 block. */
    static int boneCount(byte[] mdl0) throws IOException {
        if (mdl0 == null) throw new IOException("No MDL0 block");
        return mdl0[modelAt(mdl0) + 0x17] & 0xFF;
    }

    private static String modelName(byte[] entry) {
        try {
            byte[] mdl0 = blocks(entry).get("MDL0");
            int at = nameAt(mdl0);
            return new String(mdl0, at, 16, StandardCharsets.US_ASCII).replace("\0", "");
        } catch (IOException | RuntimeException notAModel) {
            return null;
        }
    }

    private static int find(List<byte[]> models, String name) throws IOException {
        for (int i = 0; i < models.size(); i++) if (name.equals(modelName(models.get(i)))) return i;
        throw new IOException("No model " + name + " in models.bin");
    }

    static int findModelEntry(File rom, String name) throws IOException {
        return find(archiveEntries(readRomFile(rom, MODELS)), name);
    }

    /** The texture files (BTX0) that follow the model at entry in models.bin. */
    static int[] textureEntries(File rom, int entry) throws IOException {
        return textureEntries(archiveEntries(readRomFile(rom, MODELS)), entry);
    }

    private static int[] textureEntries(List<byte[]> models, int entry) {
        int end = entry + 1;
        while (end < models.size() && models.get(end).length >= 4
                && new String(models.get(end), 0, 4, StandardCharsets.US_ASCII).equals("BTX0")) end++;
        int[] out = new int[end - entry - 1];
        for (int i = 0; i < out.length; i++) out[i] = entry + 1 + i;
        return out;
    }

    /** A texture file (BTX0) holding the textures (TEX0) of a built model. */
    static byte[] textureContainer(byte[] model) throws IOException {
        byte[] tex = blocks(model).get("TEX0");
        if (tex == null) throw new IOException("The model has no textures");
        return nitro("BTX0", tex);
    }

    /**
     * The model file for a target's models.bin slot that the game finds by its host model's name
     * (hostModel) and animates with that model's bones: the named model of rom, renamed to
     * hostModel, carrying its own textures. A model with more bones than the host has is refused,
     * since the host's animations move only its first bones. scaleShift doubles the model's size
     * that many times (0 keeps it).
     */
    static byte[] build(File rom, String model, String hostModel, int bones, int scaleShift) throws IOException {
        List<byte[]> models = archiveEntries(readRomFile(rom, MODELS));
        int entry = find(models, model);
        Map<String, byte[]> parts = blocks(models.get(entry));
        byte[] mdl0 = parts.get("MDL0").clone();
        int have = boneCount(mdl0);
        if (have > bones)
            throw new IOException(model + " has " + have + " bones; " + hostModel + " has only " + bones);
        int name = nameAt(mdl0);
        if (name + 16 > mdl0.length) throw new IOException("Bad MDL0");
        Arrays.fill(mdl0, name, name + 16, (byte) 0);
        byte[] host = hostModel.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(host, 0, mdl0, name, Math.min(16, host.length));
        // posScale (fx32 at 0x1C) and its inverse (0x20).
        int at = modelAt(mdl0);
        put32(mdl0, at + 0x1C, (int) u32(mdl0, at + 0x1C) << scaleShift);
        put32(mdl0, at + 0x20, (int) u32(mdl0, at + 0x20) >> scaleShift);
        byte[] tex = parts.get("TEX0");
        // A model without its own textures takes them from the texture file after it.
        int[] slots = textureEntries(models, entry);
        if (tex == null && slots.length > 0) tex = blocks(models.get(slots[0])).get("TEX0");
        return tex == null ? nitro("BMD0", mdl0) : nitro("BMD0", mdl0, tex);
    }

    /**
     * The model file for a slot that the target game loads by its number (Leo's models.bin
     * entry 157): the named model keeps its own name and bones.
     */
    static byte[] build(File rom, String model, int slot, int scaleShift) throws IOException {
        try {
            // A node count is one byte, so any model's bones fit.
            return build(rom, model, model, 255, scaleShift);
        } catch (IOException e) {
            throw new IOException("Cannot build models.bin@" + slot + ": " + e.getMessage(), e);
        }
    }
}
