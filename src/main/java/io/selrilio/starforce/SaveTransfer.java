/*
 * Moves battery saves between a stream and a profile's battery.sav. Export copies the file out
 * unchanged. Import buffers at most MAX_SAVE bytes, strips an ARDS wrapper, checks the size with
 * validSize and, for LEO, passes the data through convertToLeo. The result is written to
 * battery.sav.tmp, synced, and renamed into place after the old save moves to battery.sav.bak.
 */
package io.selrilio.starforce;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Exports and imports DS battery saves. Imports unwrap Action Replay files
 * and keep the previous save as a .bak.
 */
final class SaveTransfer {
    /**
     * Limit on the raw input, counted before the ARDS header is stripped.
     */
    static final int MAX_SAVE = 2 * 1024 * 1024;
    static final int ARDS_HEADER = 500;

    private SaveTransfer() {}

    /** Streams the current save out through {@code out}. */
    static String exportSave(OutputStream out, File profiledRoot) throws IOException {
        return exportSave(out, profiledRoot, GameProfile.LEO);
    }

    static String exportSave(OutputStream out, File profiledRoot, GameProfile game) throws IOException {
        if (out == null) throw new IOException("Cannot open destination");
        File save = RomImporter.saveFile(profiledRoot, game);
        if (!save.isFile()) throw new IOException("No save yet");
        try (InputStream in = new FileInputStream(save)) {
            byte[] buf = new byte[1 << 16];
            for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
        }
        // Integer division, so a 524,288-byte save reports 512 KiB and anything under 1024 bytes
        // reports 0.
        return "Save exported (" + (save.length() / 1024) + " KiB).";
    }

    /** Validates, unwraps and installs an imported save as battery.sav. */
    static String importSave(InputStream in, File profiledRoot) throws IOException {
        return importSave(in, profiledRoot, GameProfile.LEO);
    }

    static String importSave(InputStream in, File profiledRoot, GameProfile game) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        byte[] buffer = new byte[1 << 16];
        // The limit is checked before each write, so exactly MAX_SAVE bytes is accepted and one
        // byte more is not.
        for (int n; (n = in.read(buffer)) > 0;) {
            if (raw.size() + n > MAX_SAVE) throw new IOException("Save files are at most 2 MiB");
            raw.write(buffer, 0, n);
        }
        byte[] data = raw.toByteArray();
        StringBuilder note = new StringBuilder();
        // Unwrapping comes before the size check, so a 500-byte header plus a 512 KiB save passes
        // validSize.
        data = unwrap(data, note);
        if (!validSize(data.length))
            throw new IOException("Not a DS save (size " + data.length + " bytes)");
        if (game == GameProfile.LEO) convertToLeo(data, note);
        File save = RomImporter.saveFile(profiledRoot, game);
        File parentDirectory = save.getParentFile();
        if (parentDirectory != null && !parentDirectory.isDirectory() && !parentDirectory.mkdirs())
            throw new IOException("Import the ROM first");
        File backup = new File(save.getPath() + ".bak"), tmp = new File(save.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
            // Syncing before the renames puts the new save on disk before the old one is moved
            // aside.
            out.getFD().sync();
        }
        if (save.isFile()) { backup.delete(); save.renameTo(backup); }
        if (!tmp.renameTo(save)) throw new IOException("Could not install save");
        return "Save imported" + note + ". The previous save was kept as battery.sav.bak.";
    }

    /**
     * Strips the fixed 500-byte header only when the data is longer than the header and starts
     * with ASCII ARDS; for example, 524,788 bytes become 524,288.
     */
    static byte[] unwrap(byte[] data, StringBuilder note) {
        if (data.length > ARDS_HEADER
                && new String(data, 0, 4, StandardCharsets.US_ASCII).equals("ARDS")) {
            note.append(" (Action Replay file unwrapped)");
            return Arrays.copyOfRange(data, ARDS_HEADER, data.length);
        }
        return data;
    }

    /**
     * Saves under 100 bytes pass unchanged. A header that does not match the pattern is allowed
     * only for an all-0xff save, and one already marked 'l' is left alone. Otherwise byte 4
     * becomes 'l', and bytes 14–15 are zeroed and then set to the low 16 bits of the complement of
     * the sum of the first 100 bytes, low byte first. For example, a sum of 5000 (0x1388) stores
     * 0x77 then 0xec.
     */
    static void convertToLeo(byte[] data, StringBuilder note) throws IOException {
        if (data.length < 100) return;
        String header = new String(data, 0, 11, StandardCharsets.US_ASCII);
        if (!header.matches("rr1_[pld]061026")) {
            if (!allFf(data)) throw new IOException("This isn't a Mega Man Star Force 1 save");
            return;
        }
        char version = header.charAt(4);
        if (version == 'l') return;
        data[4] = 'l';
        data[14] = 0;
        data[15] = 0;
        int total = 0;
        for (int i = 0; i < 100; i++) total += data[i] & 0xff;
        int checksum = (~total) & 0xffff;
        data[14] = (byte) checksum;
        data[15] = (byte) (checksum >> 8);
        note.append(version == 'p' ? " (converted from Pegasus)" : " (converted from Dragon)");
    }

    private static boolean allFf(byte[] data) {
        for (byte b : data) if (b != (byte)0xff) return false;
        return true;
    }

    /** DS saves are a power of two of at least 512 bytes, optionally followed by a 0x7a-byte footer. */
    static boolean validSize(int n) {
        // A 524,410-byte input minus the 0x7a footer leaves 524,288, a power of two, so it is
        // valid. For 1024 the core would be 902, which is not a power of two, so 1024 itself is
        // tested and passes; 256 fails the 0x200 minimum.
        if (n > 0x7a) { int core = n - 0x7a; if (Integer.bitCount(core) == 1) n = core; }
        return n >= 0x200 && Integer.bitCount(n) == 1;
    }
}
