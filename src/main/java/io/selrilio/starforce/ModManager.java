/*
 * Keeps a per-game library of mods under one directory: each mod sits in a subdirectory named by
 * its id, and state.json records the display order and the set of enabled ids. Packages are
 * unpacked into a shared .staging directory, checked by parse against the schema and the path
 * rules, and only then renamed into place. installed and launchConfig re-read every mod.json in
 * the stored order on each call, so the files on disk stay the source of truth. Every public
 * operation is synchronized on the manager, because staging, backup and state files are shared.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** On-device library of per-game mods. */
final class ModManager {
    /**
     * Manifest version that parse accepts; installGenerated writes this value so its own output
     * passes parse.
     */
    static final int SCHEMA = 2;
    /**
     * Upper bound on the total uncompressed bytes extracted by install, counted across all zip
     * entries together.
     */
    static final long MAX_PACKAGE = 256L * 1024L * 1024L;
    /**
     * Lowercase ids of 1 to 64 characters that start with a letter or digit and contain no slash,
     * so new File(root, id) is always a direct child of root.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9][a-z0-9._-]{0,63}");
    /**
     * Accepts either '#' followed by one to four digits, or a slash-separated path of one to eight
     * segments made of letters, digits, '_', '.' and '-'.
     */
    private static final Pattern ROM_PATH = Pattern.compile(
            "(#[0-9]{1,4})|([A-Za-z0-9_.-]+(/[A-Za-z0-9_.-]+){0,7})");
    /**
     * Paths inside a package: the same segment rule as the second ROM_PATH form, with no '#' form.
     */
    private static final Pattern ZIP_PATH = Pattern.compile(
            "[A-Za-z0-9_.-]+(/[A-Za-z0-9_.-]+){0,7}");
    private final File root;
    private final GameProfile game;

    /**
     * One parsed manifest; files maps a ROM path, or "archive@entry" for archive entries, to a
     * path relative to the mod's directory.
     */
    static final class Mod {
        final String game, id, name, version, author, description;
        final Map<String, String> files;
        final List<LaunchConfig.Cheat> cheats;

        Mod(String game, String id, String name, String version, String author,
                String description, Map<String, String> files, List<LaunchConfig.Cheat> cheats) {
            this.game = game; this.id = id; this.name = name; this.version = version;
            this.author = author; this.description = description;
            this.files = files; this.cheats = cheats;
        }

        /**
         * Keys holding '@' come only from the manifest's "entries" block, so they are counted as
         * assets; for example 2 plain keys, 1 '@' key and 3 cheats give "2 files • 1 asset • 3
         * codes", and empty groups are left out.
         */
        String summary() {
            List<String> parts = new ArrayList<>();
            long assets = files.keySet().stream().filter(k -> k.contains("@")).count();
            long direct = files.size() - assets;
            if (direct > 0) parts.add(direct + (direct == 1 ? " file" : " files"));
            if (assets > 0) parts.add(assets + (assets == 1 ? " asset" : " assets"));
            if (!cheats.isEmpty()) parts.add(cheats.size()
                    + (cheats.size() == 1 ? " code" : " codes"));
            return String.join(" • ", parts);
        }
    }

    ModManager(File storage) {
        this(storage, GameProfile.LEO);
    }

    /**
     * The LEO profile keeps the plain "mods" directory, and every other game gets "mods-<id>", so
     * each game's mods and state.json stay apart.
     */
    ModManager(File storage, GameProfile game) {
        this.game = game;
        this.root = new File(storage, game == GameProfile.LEO ? "mods"
                : "mods-" + game.id);
    }

    /** Parse and validate a complete mod package before it can be committed. */
    static Mod parse(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        // getInt and getString throw JSONException when a key is missing or has the wrong type, so
        // "schema", "game", "id" and "name" are all required.
        if (o.getInt("schema") != SCHEMA) throw new IOException("Game mods need \"schema\": " + SCHEMA);
        String modGame = o.getString("game");
        try {
            // Called only to check that the game id is known; the exception's message is passed on
            // as an IOException.
            GameProfile.fromId(modGame);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
        String id = o.getString("id");
        if (!ID.matcher(id).matches()) throw new IOException("Invalid mod id (use a-z, 0-9, '.', '_' or '-')");
        String name = o.getString("name").trim();
        if (name.isEmpty() || name.length() > 64) throw new IOException("Mod name must be 1–64 characters");

        Map<String, String> files = new LinkedHashMap<>();
        JSONObject f = o.optJSONObject("files");
        if (f != null) for (Iterator<String> it = f.keys(); it.hasNext(); ) {
            String path = it.next(), value = f.getString(path);
            // Both sides are checked: the key as a ROM path and the value as a file inside the
            // package.
            if (!validRomPath(path)) throw new IOException("Invalid ROM path: " + path);
            if (!validZipPath(value)) throw new IOException("Invalid package path: " + value);
            files.put(path, value);
        }
        JSONObject entries = o.optJSONObject("entries");
        if (entries != null) for (Iterator<String> archives = entries.keys(); archives.hasNext(); ) {
            String fileName = archives.next();
            // arm9 and arm7 are allowed as plain file targets but rejected as archives.
            if (!validRomPath(fileName) || fileName.equals("arm9") || fileName.equals("arm7"))
                throw new IOException("Invalid archive path: " + fileName);
            JSONObject entryList = entries.getJSONObject(fileName);
            for (Iterator<String> keys = entryList.keys(); keys.hasNext(); ) {
                String entry = keys.next(), value = entryList.getString(entry);
                if (!entry.matches("[0-9]{1,5}")) throw new IOException("Invalid archive entry: " + entry);
                if (!validZipPath(value)) throw new IOException("Invalid package path: " + value);
                // parseInt drops leading zeros, so "007" and "7" both become "file@7", and the
                // later one replaces the earlier in the map.
                files.put(fileName + "@" + Integer.parseInt(entry), value);
            }
        }

        List<LaunchConfig.Cheat> cheats = new ArrayList<>();
        JSONArray cheatArray = o.optJSONArray("cheats");
        if (cheatArray != null) {
            // The count is checked before any code is validated, so a long array fails fast.
            if (cheatArray.length() > 256) throw new IOException("Too many codes");
            for (int i = 0; i < cheatArray.length(); i++) {
                JSONObject cheat = cheatArray.getJSONObject(i);
                String code = cheat.getString("code");
                validateCheat(code);
                // Unnamed codes get a 1-based label, for example "code 3" for index 2.
                String cheatName = cheat.optString("name", "code " + (i + 1));
                cheats.add(new LaunchConfig.Cheat(cheatName, code));
            }
        }
        // A manifest must contribute at least one file, entry or code.
        if (files.isEmpty() && cheats.isEmpty())
            throw new IOException("Mod has no files or codes");
        return new Mod(modGame, id, name, o.optString("version", ""), o.optString("author", ""),
                o.optString("description", ""), files, cheats);
    }

    static boolean validRomPath(String path) {
        return path.equals("arm9") || path.equals("arm7")
                || (ROM_PATH.matcher(path).matches() && !path.contains(".."));
    }

    static boolean validZipPath(String path) {
        return ZIP_PATH.matcher(path).matches() && !path.contains("..")
                && !path.equals("mod.json");
    }

    /**
     * Text after '#' or ';' on a line is dropped, and the remaining words must each be exactly 8
     * hex digits; for example "02000000 0000FFFF ; note" counts as 2 words and passes, while three
     * words fail the pairing rule.
     */
    static void validateCheat(String code) throws IOException {
        int words = 0;
        for (String line : code.split("\n")) {
            int comment = line.indexOf('#');
            if (comment >= 0) line = line.substring(0, comment);
            int semicolon = line.indexOf(';');
            if (semicolon >= 0) line = line.substring(0, semicolon);
            for (String word : line.trim().split("\\s+")) {
                if (word.isEmpty()) continue;
                if (!word.matches("[0-9A-Fa-f]{8}"))
                    throw new IOException("Code word must be 8 hex digits: " + word);
                words++;
            }
        }
        if (words == 0 || words % 2 != 0)
            throw new IOException("Codes must be pairs of 8-digit hex words");
        // 8192 words means at most 4096 pairs.
        if (words > 8192) throw new IOException("Code list too long");
    }

    /** Extract a mod package into staging and commit it by renaming. */
    synchronized Mod install(InputStream source) throws Exception {
        // Any earlier staging directory is wiped first; a leftover one would otherwise mix old
        // files into this package.
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Cannot create mod directory");
        File staging = new File(root, ".staging");
        erase(staging);
        if (!staging.mkdirs()) throw new IOException("Cannot create staging directory");
        try {
            Set<String> seen = new HashSet<>();
            long total = 0;
            byte[] buffer = new byte[65536];
            try (ZipInputStream zip = new ZipInputStream(source)) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    if (e.isDirectory()) continue;
                    String path = e.getName();
                    // mod.json is the only name allowed outside validZipPath. Paths that repeat
                    // are rejected, and so is a 4097th distinct path.
                    if (!path.equals("mod.json") && !validZipPath(path) || !seen.add(path) || seen.size() > 4096)
                        throw new IOException("Invalid or duplicate package path: " + path);
                    File out = new File(staging, path);
                    File parent = out.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                        throw new IOException("Cannot create " + path);
                    try (OutputStream fos = new FileOutputStream(out)) {
                        for (int n; (n = zip.read(buffer)) > 0; ) {
                            total += n;
                            if (total > MAX_PACKAGE) throw new IOException("Mod exceeds 256 MiB");
                            // out.length() is the size already written to this entry, so the check
                            // stops mod.json before it passes 65536 bytes.
                            if (path.equals("mod.json") && out.length() + n > 65536)
                                throw new IOException("mod.json exceeds 64 KiB");
                            fos.write(buffer, 0, n);
                        }
                    }
                }
            }
            File metadata = new File(staging, "mod.json");
            if (!metadata.isFile()) throw new IOException("Package has no mod.json");
            // Parsing comes after extraction because the manifest can only be checked against
            // files that are already on disk.
            Mod mod = parse(readText(metadata));
            if (!game.id.equals(mod.game))
                throw new IOException("This mod targets " + mod.game + ", not " + game.label);
            // Only paths named by the manifest must exist; extra files in the package are kept but
            // unused.
            for (String path : mod.files.values())
                if (!new File(staging, path).isFile()) throw new IOException("Package is missing " + path);

            File target = new File(root, mod.id), backup = new File(root, ".backup");
            erase(backup);
            // An existing version is moved to .backup rather than deleted, so it can be put back
            // if the commit rename fails.
            if (target.exists() && !target.renameTo(backup))
                throw new IOException("Cannot replace previous version");
            if (!staging.renameTo(target)) {
                if (backup.exists()) backup.renameTo(target);
                throw new IOException("Cannot commit mod");
            }
            erase(backup);
            State state = state();
            // A new id is appended at the end of the order and enabled; reinstalling an existing
            // id keeps its position and its enabled flag.
            if (!state.order.contains(mod.id)) { state.order.add(mod.id); state.enabled.add(mod.id); }
            save(state);
            return mod;
        } finally {
            // After a successful commit the staging directory has been renamed away, so this only
            // cleans up after failures.
            erase(staging);
        }
    }

    /** Commit an internally generated mod. */
    synchronized Mod installGenerated(String id, String name, String description, Map<String, byte[]> payloads) throws Exception {
        return installGenerated(id, name, description, payloads, Collections.emptyList());
    }

    /**
     * Each payload key is split at its last '@' into archive name and entry; every key must
     * contain '@'. Each payload is written as files/assetN.bin. The generated manifest then goes
     * through parse, so generated mods obey the same rules as downloaded ones.
     */
    synchronized Mod installGenerated(String id, String name, String description,
            Map<String, byte[]> payloads, List<LaunchConfig.Cheat> cheats) throws Exception {
        if (!ID.matcher(id).matches()) throw new IOException("Invalid mod id");
        JSONObject files = new JSONObject();
        File staging = new File(root, ".staging");
        erase(staging);
        File filesDir = new File(staging, "files");
        if (!filesDir.mkdirs()) throw new IOException("Cannot create staging directory");
        try {
            int index = 0;
            for (Map.Entry<String, byte[]> payload : payloads.entrySet()) {
                String key = payload.getKey();
                int at = key.lastIndexOf('@');
                String relative = "files/asset" + index++ + ".bin";
                try (OutputStream out = new FileOutputStream(new File(staging, relative))) {
                    out.write(payload.getValue());
                }
                JSONObject bucket = files.optJSONObject(key.substring(0, at));
                if (bucket == null) files.put(key.substring(0, at), bucket = new JSONObject());
                // Groups entries by archive; for example keys "a@1" and "a@2" become {"a": {"1":
                // "files/asset0.bin", "2": "files/asset1.bin"}} when they come first in the map.
                bucket.put(key.substring(at + 1), relative);
            }
            JSONObject manifest = new JSONObject();
            manifest.put("schema", SCHEMA).put("id", id).put("name", name)
                    .put("game", game.id)
                    .put("version", "generated").put("author", "Star Force Recomp")
                    .put("description", description);
            if (files.length() > 0) manifest.put("entries", files);
            if (!cheats.isEmpty()) {
                JSONArray codes = new JSONArray();
                for (LaunchConfig.Cheat cheat : cheats)
                    codes.put(new JSONObject().put("name", cheat.name).put("code", cheat.code));
                manifest.put("cheats", codes);
            }
            try (OutputStream out = new FileOutputStream(new File(staging, "mod.json"))) {
                out.write(manifest.toString(2).getBytes(StandardCharsets.UTF_8));
            }
            Mod parsed = parse(readText(new File(staging, "mod.json")));
            File target = new File(root, id);
            // The old directory is erased outright, with no .backup step, before the rename.
            erase(target);
            if (!staging.renameTo(target)) throw new IOException("Cannot commit mod");
            State state = state();
            if (!state.order.contains(id)) state.order.add(id);
            // Unlike install, the id is enabled even when it was already in the order.
            state.enabled.add(id); save(state);
            return parsed;
        } finally {
            erase(staging);
        }
    }

    synchronized void disablePrefix(String prefix, String keep) throws IOException {
        State state = state();
        // Only the enabled set changes; matching ids keep their place in the order.
        state.enabled.removeIf(id -> id.startsWith(prefix) && !id.equals(keep));
        save(state);
    }

    /**
     * Ids whose mod.json is missing, unreadable, invalid or made for another game are skipped, and
     * the others are returned in stored order.
     */
    synchronized List<Mod> installed() {
        List<Mod> result = new ArrayList<>();
        for (String id : state().order) {
            try {
                Mod mod = parse(readText(new File(new File(root, id), "mod.json")));
                if (game.id.equals(mod.game)) result.add(mod);
            } catch (Exception ignored) {
                // Keep broken directories out of the result; remove() can still delete them by id.
            }
        }
        return result;
    }

    synchronized boolean isEnabled(String id) { return state().enabled.contains(id); }

    synchronized void setEnabled(String id, boolean enabled) throws IOException {
        State state = state();
        if (enabled) state.enabled.add(id); else state.enabled.remove(id);
        save(state);
    }

    /** Swap a mod with the one {@code direction} places away in the order. */
    synchronized void move(String id, int direction) throws IOException {
        // direction -1 moves a mod one place earlier; for example order [a, b, c] with move("c",
        // -1) becomes [a, c, b].
        State state = state(); int from = state.order.indexOf(id), to = from + direction;
        // Unknown ids and moves past either end do nothing and save nothing.
        if (from < 0 || to < 0 || to >= state.order.size()) return;
        Collections.swap(state.order, from, to); save(state);
    }

    synchronized void remove(String id) throws IOException {
        // Ids outside the ID pattern are ignored, so the later erase only ever targets a direct
        // child of root.
        if (!ID.matcher(id).matches()) return;
        State state = state(); state.order.remove(id); state.enabled.remove(id); save(state);
        erase(new File(root, id));
    }

    /**
     * Enabled mods are applied in stored order, and each cheat name is prefixed with its mod's
     * name, as in "Mod: code 1".
     */
    synchronized LaunchConfig launchConfig() {
        LaunchConfig result = new LaunchConfig();
        State state = state();
        for (Mod mod : installed()) {
            if (!state.enabled.contains(mod.id)) continue;
            result.activeMods.add(mod.name); File dir = new File(root, mod.id);
            for (Map.Entry<String, String> file : mod.files.entrySet())
                result.addFile(file.getKey(), new File(dir, file.getValue()).getPath(), mod.id);
            for (LaunchConfig.Cheat cheat : mod.cheats)
                result.addCheat(mod.name + ": " + cheat.name, cheat.code);
        }
        return result;
    }

    /** Mod order and enabled ids, as stored in state.json. */
    private static final class State {
        final List<String> order = new ArrayList<>();
        final Set<String> enabled = new LinkedHashSet<>();
    }

    /**
     * Ids that fail the ID pattern or repeat are dropped, and enabled ids are kept only when they
     * also appear in the order. A missing file gives empty state.
     */
    private State state() {
        State result = new State(); File file = new File(root, "state.json");
        if (!file.isFile()) return result;
        try {
            JSONObject object = new JSONObject(readText(file));
            JSONArray order = object.getJSONArray("order"), enabled = object.getJSONArray("enabled");
            for (int i = 0; i < order.length(); i++) {
                String id = order.getString(i);
                if (ID.matcher(id).matches() && !result.order.contains(id)) result.order.add(id);
            }
            for (int i = 0; i < enabled.length(); i++)
                if (result.order.contains(enabled.getString(i))) result.enabled.add(enabled.getString(i));
        } catch (Exception ignored) {
            // A damaged state file yields whatever could be read so far.
        }
        return result;
    }

    /**
     * The JSON is written to state.json.tmp and then renamed, so a failed write leaves the
     * previous state.json untouched.
     */
    private void save(State state) throws IOException {
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Cannot create mod directory");
        JSONObject object = new JSONObject();
        try { object.put("order", new JSONArray(state.order)); object.put("enabled", new JSONArray(new ArrayList<>(state.enabled))); }
        catch (JSONException e) { throw new IOException(e); }
        File temporary = new File(root, "state.json.tmp");
        try (OutputStream out = new FileOutputStream(temporary)) { out.write(object.toString().getBytes(StandardCharsets.UTF_8)); }
        if (!temporary.renameTo(new File(root, "state.json"))) throw new IOException("Cannot save mod state");
    }

    /**
     * Files over 1 MiB are refused before reading; the bytes are decoded as UTF-8.
     */
    static String readText(File file) throws IOException {
        if (file.length() > 1024 * 1024) throw new IOException("File too large: " + file.getName());
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192]; for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Deletes children first because File.delete only removes empty directories; failed deletes
     * are not reported.
     */
    static void erase(File file) {
        if (!file.exists()) return;
        File[] children; if (file.isDirectory() && (children = file.listFiles()) != null)
            for (File child : children) erase(child);
        file.delete();
    }
}
