/*
 * Verifies a cartridge image and installs it under root/<profile directory>. importGame streams
 * the input into a -staging directory while hashing and counting it, then reads the four bytes at
 * offset 12 as a code, and the profile's matches decides whether to accept it. Only then is
 * import.json written. Save and state files are copied over from the live directory, the live
 * directory is renamed to -backup, and staging is renamed into its place. importGame is
 * synchronized on the class, so imports run one at a time, and overloads without a profile use
 * LEO.
 */
package io.selrilio.starforce;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;

/** Imports NDS cartridge images into per-profile directories. */
public final class RomImporter {
    /** SHA-256 of the accepted Leo ROM. */
    public static final String LEO_SHA256 =
        "defbc6f639fb0bcd11a229d1a0c7c9f595447034ae25d3ba4a97e1268156c5d6";

    private RomImporter() {}

    static File romFile(File root) { return romFile(root, GameProfile.LEO); }
    static File saveFile(File root) { return saveFile(root, GameProfile.LEO); }
    static File stateFile(File root, int i) { return stateFile(root, GameProfile.LEO, i); }
    static boolean isPlayable(File root) { return isPlayable(root, GameProfile.LEO); }

    static File romFile(File root, GameProfile game) {
        return new File(root, game.directory + "/game.nds");
    }
    static File saveFile(File root, GameProfile game) {
        return new File(root, game.directory + "/battery.sav");
    }
    static File stateFile(File root, GameProfile game, int i) {
        return new File(root, game.directory + "/state" + i + ".sst.gz");
    }
    /**
     * import.json is written only after verification, so its presence together with the exact size
     * marks a finished import; a missing ROM has length 0.
     */
    static boolean isPlayable(File root, GameProfile game) {
        return romFile(root, game).length() == GameProfile.BINARY_SIZE
            && new File(root, game.directory + "/import.json").isFile();
    }

    public static String importLeo(InputStream in, File root) throws Exception {
        return importGame(in, root, GameProfile.LEO);
    }

    /**
     * Any value other than "sf2" selects BLACK_ACE.
     */
    static File extraRom(File root, String game) {
        return romFile(root, game.equals("sf2") ? GameProfile.ZERKER_NINJA : GameProfile.BLACK_ACE);
    }

    static String importExtra(InputStream in, File root, String game) throws Exception {
        return importGame(in, root, game.equals("sf2") ? GameProfile.ZERKER_NINJA : GameProfile.BLACK_ACE);
    }

    static synchronized String importGame(InputStream in, File root, GameProfile game) throws Exception {
        File staging = new File(root, game.directory + "-staging");
        File dir = new File(root, game.directory);
        File backup = new File(root, game.directory + "-backup");
        // Recovers from a run that renamed the live directory to -backup and then failed to
        // commit, by restoring the backup before anything else is checked.
        if (!dir.exists() && backup.exists() && !backup.renameTo(dir))
            throw new IOException("Cannot recover previous import");
        // Returns before reading in, so importing an already playable profile again does nothing.
        if (isPlayable(root, game)) return game.label + " is already imported.";
        delete(staging);
        delete(backup);
        if (!staging.mkdirs()) throw new IOException("Cannot create import directory");
        try {
            File target = new File(staging, "game.nds");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[1 << 16];
                // The running total is checked before each chunk is written, so the staged file
                // never grows beyond BINARY_SIZE.
                for (int n; (n = in.read(buffer)) != -1;) {
                    total += n;
                    if (total > GameProfile.BINARY_SIZE)
                        throw new IOException("Expected the 32 MiB US " + game.label + " ROM");
                    digest.update(buffer, 0, n);
                    out.write(buffer, 0, n);
                }
            }
            StringBuilder sha = new StringBuilder();
            // Lowercase hex, two digits per byte; Locale.ROOT keeps the output independent of the
            // device locale.
            for (byte b : digest.digest()) sha.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            String code = "";
            // The code is read from bytes 12–15 only when at least 16 bytes arrived.
            if (total >= 16)
                try (RandomAccessFile raf = new RandomAccessFile(target, "r")) {
                    raf.seek(12);
                    byte[] raw = new byte[4];
                    raf.readFully(raw);
                    code = new String(raw, StandardCharsets.US_ASCII);
                }
            if (!game.matches(total, code, sha.toString()))
                throw new IOException("Wrong ROM for " + game.label + ". Select the profiled US dump (" + game.code + ").");
            String metadata = "{\"schema\":2,\"game\":\"" + game.id + "\",\"sha256\":\"" + sha + "\"}";
            try (OutputStream out = new FileOutputStream(new File(staging, "import.json"))) {
                out.write(metadata.getBytes(StandardCharsets.UTF_8));
            }
            // Only .sav, .sav.bak and .sst.gz files carry over, so saves and states survive a
            // re-import. listFiles returns null when the live directory does not exist, and then
            // nothing is copied.
            File[] persistent = dir.listFiles((d,n) -> n.endsWith(".sav") || n.endsWith(".sav.bak") || n.endsWith(".sst.gz"));
            if (persistent != null) for (File file : persistent)
                Files.copy(file.toPath(), new File(staging, file.getName()).toPath());
            // Two renames commit the import. If the second one fails, the backup is renamed back;
            // if that also fails, the next importGame call restores it in its first step.
            if (dir.exists() && !dir.renameTo(backup)) throw new IOException("Cannot retain previous import");
            if (!staging.renameTo(dir)) {
                if (backup.exists() && !backup.renameTo(dir)) throw new IOException("Import needs recovery");
                throw new IOException("Cannot commit imported ROM");
            }
            delete(backup);
            return game.label + " verified and ready to play.";
        } finally {
            delete(staging);
        }
    }

    /**
     * Deletes children depth-first because File.delete only removes empty directories; any failure
     * throws.
     */
    private static void delete(File file) throws IOException {
        if (!file.exists()) return;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) throw new IOException("Cannot inspect staging directory");
            for (File child : children) delete(child);
        }
        if (!file.delete()) throw new IOException("Cannot clean staging data");
    }
}
