/*
 * Turns card-pack JSON files into one generated mod for a game: each pack lists standard cards to
 * overwrite with a new name, damage, element or picture. parse checks a pack; build resolves each
 * card against the ROM's name table and emits cheat-code text plus, when names change, a rewritten
 * name table in either the byte-coded or the GSM format chosen by the game's Layout. Installed
 * packs and an enabled.txt list live in a per-game folder. install, setEnabled and remove update
 * those files and then call rebuild, which merges every enabled pack into the single mod and
 * installs it or removes it. These instance methods are synchronized on the CardPacks object.
 */
package io.selrilio.starforce;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Custom cards are one generated mod: a rewritten card name table plus
 * cheat codes that set each card's element, damage and picture.
 */
final class CardPacks {
    /**
     * The one mod id that rebuild installs or removes; all enabled packs for a game are merged
     * into this mod rather than installed one per pack.
     */
    static final String MOD_ID = "battle-cards";

    /**
     * base names the standard card to overwrite, by number or by name; a null name, element or
     * picture and a damage of -1 leave that part of the card unchanged.
     */
    static final class Card {
        final String base, name, element, picture;
        final int damage;
        Card(String base, String name, int damage, String element, String picture) {
            this.base = base; this.name = name; this.damage = damage; this.element = element;
            this.picture = picture;
        }
    }

    static final class Pack {
        final String id, name, author, description;
        final List<Card> cards;
        /**
         * Holds the raw game id from the pack file (default "leo"); install and rebuild compare it
         * with the layout's game id.
         */
        final String game;
        Pack(String id, String name, String author, String description, List<Card> cards,
                String game) {
            this.id = id; this.name = name; this.author = author; this.description = description;
            this.cards = cards; this.game = game;
        }
    }

    /** Per-game addresses of the card records and where the card names live. */
    static final class Layout {
        final GameProfile game;
        final int table;      // address of card record 0
        final int record;     // bytes per card record
        final int last;       // highest standard card id
        final int namesEntry; // entry of namesFile holding the card names
        /**
         * element, damage and picture are byte offsets inside one card record, and pictureLength
         * is how many bytes cardCode copies from the picture card.
         */
        final int element;
        final int damage;
        final int picture;
        final int pictureLength;
        final String namesFile;
        /**
         * Selects the GSM name-table format and the read-modify-write element code in cardCode
         * instead of a direct write.
         */
        final boolean gsm;

        Layout(GameProfile game, int table, int record, int last, int namesEntry,
                int element, int damage, int picture, int pictureLength) {
            // Games using this constructor keep their names in NAMES_FILE in the byte-coded
            // format.
            this(game, table, record, last, namesEntry, element, damage, picture,
                    pictureLength, NAMES_FILE, false);
        }

        Layout(GameProfile game, int table, int record, int last, int namesEntry,
                int element, int damage, int picture, int pictureLength, String namesFile,
                boolean gsm) {
            this.game = game; this.table = table; this.record = record; this.last = last;
            this.namesEntry = namesEntry; this.element = element; this.damage = damage;
            this.picture = picture; this.pictureLength = pictureLength; this.namesFile = namesFile;
            this.gsm = gsm;
        }
    }

    /**
     * A null result marks a game without card support; parse and the constructor turn it into an
     * error.
     */
    static Layout layout(GameProfile game) {
        if (game == GameProfile.LEO) return LEO;
        if (game == GameProfile.ZERKER_NINJA) return ZERKER_NINJA;
        if (game == GameProfile.BLACK_ACE) return BLACK_ACE;
        return null; // no card layout for this game
    }

    static final Layout LEO = new Layout(GameProfile.LEO,
            34311804, 0x2C, 149, 1249, 0x00, 0x06, 0x24, 0x0008);

    static final Layout ZERKER_NINJA = new Layout(GameProfile.ZERKER_NINJA,
            34323096, 0x18, 149, 1056, 0x00, 0x0E, 0x08, 0x0004);

    /**
     * The only layout with GSM names, read from a different file than NAMES_FILE.
     */
    static final Layout BLACK_ACE = new Layout(GameProfile.BLACK_ACE,
            34412732, 0x10, 397, 15, 0x00, 0x08, 0x04, 0x0004,
            "datbin/eng/mess_static.bin", true);

    static final String NAMES_FILE = "datbin/eng/mess.bin";
    /**
     * The array index is the element number that cardCode writes: "none" is 0 and "wood" is 4.
     */
    static final String[] ELEMENTS = {"none", "fire", "aqua", "elec", "wood"};
    /**
     * Counts encoded bytes, one per character, so it limits names to ten characters.
     */
    static final int NAME_MAX = 10;

    /**
     * Pack ids start with a lowercase letter or digit and allow up to 63 more of those, dot,
     * underscore or hyphen; they become file names and enabled.txt lines.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9][a-z0-9._-]{0,63}");
    private final File storage;
    private final Layout layout;
    /**
     * Per-game folder inside storage that holds the pack files and enabled.txt.
     */
    private final File dir;

    CardPacks(File storage) {
        this(storage, GameProfile.LEO);
    }

    CardPacks(File storage, GameProfile game) {
        this.storage = storage;
        this.layout = layout(game);
        // Fails early for games with no Layout so that every later method can rely on a non-null
        // layout.
        if (layout == null) throw new IllegalArgumentException(
                "Custom cards aren't supported for " + game.label + " yet");
        this.dir = new File(storage, assetDir(game));
    }

    /** Storage and bundled-asset folder per game. */
    static String assetDir(GameProfile game) {
        // Leo keeps the plain "cards" folder; other games get "cards-" plus the game id, and
        // installBundled looks for an asset folder of the same name.
        return game == GameProfile.LEO ? "cards" : "cards-" + game.id;
    }

    /** Parses a card-pack file (the starforce-cards format). */
    static Pack parse(String text) throws Exception {
        JSONObject o = new JSONObject(text);
        if (!"starforce-cards".equals(o.optString("format")))
            throw new IOException("Not a card pack (format must be \"starforce-cards\")");
        // Packs without a game are for Leo.
        String gameId = o.optString("game", "leo");
        GameProfile game;
        try { game = GameProfile.fromId(gameId); }
        catch (IllegalArgumentException e) {
            throw new IOException("Unknown game " + gameId);
        }
        if (layout(game) == null)
            throw new IOException("Custom cards aren't supported for " + game.label + " yet");
        String name = o.optString("name", "");
        // Without an id the name is slugged: "Fire Pack!" becomes "fire-pack-", and the trimming
        // of leading and trailing hyphens leaves "fire-pack".
        String id = o.optString("id", name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-"))
                .replaceAll("^-+|-+$", "");
        if (!ID.matcher(id).matches())
            throw new IOException("Card pack needs an id (a-z, 0-9, . _ -)");
        JSONArray arr = o.optJSONArray("cards");
        if (arr == null || arr.length() == 0) throw new IOException("Card pack has no cards");
        // Caps a pack at 149 cards even for layouts whose last is higher.
        if (arr.length() > 149) throw new IOException("Too many cards");
        List<Card> cards = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject c = arr.getJSONObject(i);
            String base = c.optString("base", "");
            if (base.isEmpty()) throw new IOException("Card " + (i + 1) + " needs a \"base\" card");
            String cname = c.has("name") ? c.getString("name") : null;
            // The encoded bytes are discarded; the call only throws on bad characters or length so
            // that a broken name fails at install time.
            if (cname != null) encodeName(cname); // validate now, not at patch time
            // -1 marks "damage unchanged"; cardCode writes damage only when it is zero or more.
            int damage = c.has("damage") ? c.getInt("damage") : -1;
            if (c.has("damage") && (damage < 0 || damage > 999))
                throw new IOException("Damage must be 0-999");
            String element = c.has("element") ? c.getString("element").toLowerCase(Locale.ROOT) : null;
            if (element != null && index(ELEMENTS, element) < 0)
                throw new IOException("Unknown element " + element);
            // toString accepts a number or a name; lookup resolves it later against the ROM's
            // standard cards.
            String picture = c.has("picture") ? c.get("picture").toString() : null;
            cards.add(new Card(base, cname, damage, element, picture));
        }
        // The display name falls back to the id, and the game is stored as the raw id rather than
        // the resolved profile.
        return new Pack(id, o.optString("name", id), o.optString("author", ""),
                o.optString("description", ""), cards, gameId);
    }

    /** Encodes a card name in the game's character set. */
    static byte[] encodeName(String s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (char c : s.toCharArray()) {
            // Letters and digits are shifted into the game's code range: 'A' becomes 0x21, 'a'
            // becomes 0x41, '0' becomes 0x10, space 0x00 and hyphen 0x0D; anything else throws.
            if (c >= 'A' && c <= 'Z') out.write(c - ('A' - 0x21));
            else if (c >= 'a' && c <= 'z') out.write(c - ('a' - 0x41));
            else if (c >= '0' && c <= '9') out.write(c - ('0' - 0x10));
            else if (c == ' ') out.write(0x00);
            else if (c == '-') out.write(0x0D);
            else throw new IOException("Card names may use letters, digits, space and - only: " + s);
        }
        // An empty name fails here as well as one longer than NAME_MAX.
        if (out.size() < 1 || out.size() > NAME_MAX)
            throw new IOException("Card names must be 1-" + NAME_MAX + " characters: " + s);
        return out.toByteArray();
    }

    static int textEnd(byte[] name) {
        // Bytes 0xE0 and above start the control-code tail of an entry, so the index returned is
        // where the visible text ends; the full length means the entry has no tail.
        for (int i = 0; i < name.length; i++) if ((name[i] & 0xFF) >= 0xE0) return i;
        return name.length;
    }

    /** Decodes the text of a name entry up to its first control code. */
    static String decodeName(byte[] name, int from, int to) {
        StringBuilder out = new StringBuilder();
        for (int i = from; i < to; i++) {
            int c = name[i] & 0xFF;
            if (c >= 0xE0) break;
            // Reverses encodeName by adding 32: 0x21 gives 'A', 0x41 gives 'a' and 0x10 gives '0';
            // unknown codes decode as '?'.
            if (c >= 0x21 && c <= 0x3A) out.append((char) (c + 32));
            else if (c >= 0x41 && c <= 0x5A) out.append((char) (c + 32));
            else if (c >= 0x10 && c <= 0x19) out.append((char) (c + 32));
            else if (c == 0x00) out.append(' ');
            else if (c == 0x0D) out.append('-');
            else out.append('?');
        }
        return out.toString();
    }

    /** Splits a mess.bin into its name entries. */
    static List<byte[]> splitNames(byte[] mess) throws IOException {
        if (mess.length < 2) throw new IOException("Bad name table");
        // The first offset points just past the offset table, which has two bytes per entry, so
        // halving it gives the entry count; a first offset of 0x10 means eight entries.
        int count = FormBuilder.u16(mess, 0) / 2;
        if (count < 1 || count * 2 > mess.length) throw new IOException("Bad name table");
        List<byte[]> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int start = FormBuilder.u16(mess, i * 2);
            int end = i + 1 < count ? FormBuilder.u16(mess, (i + 1) * 2) : mess.length;
            // Each entry runs from its own offset to the next entry's offset, and the last entry
            // runs to the end of the file; offsets inside the table, decreasing offsets or offsets
            // past the end are rejected.
            if (start < count * 2 || end < start || end > mess.length)
                throw new IOException("Bad name table");
            byte[] entry = new byte[end - start];
            System.arraycopy(mess, start, entry, 0, entry.length);
            entries.add(entry);
        }
        return entries;
    }

    /** Rebuilds a mess.bin from its (possibly replaced) name entries. */
    static byte[] joinNames(List<byte[]> entries) throws IOException {
        // The text starts right after the two-byte offset table. For three entries of 4, 5 and 6
        // bytes, the offsets written are 6, 10 and 15, and the total size is 21.
        int offset = entries.size() * 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] e : entries) {
            out.write(offset & 0xFF);
            out.write(offset >> 8);
            offset += e.length;
        }
        // Offsets are stored in 16 bits, so a table whose end passes 0xFFFF cannot be addressed.
        if (offset > 0xFFFF) throw new IOException("Name table too large");
        for (byte[] e : entries) out.write(e);
        return out.toByteArray();
    }

    /** Reads a mess.bin into its card names. */
    static List<String> names(byte[] mess) throws IOException {
        List<String> out = new ArrayList<>();
        for (byte[] e : splitNames(mess)) out.add(decodeName(e, 0, e.length));
        return out;
    }

    /** Splits a GSM name table into its entries. */
    static List<byte[]> gsmSplit(byte[] table) throws IOException {
        if (table.length < 12 || table[1] != 'G' || table[2] != 'S' || table[3] != 'M')
            throw new IOException("Bad GSM table");
        // The header is 12 bytes with the count at byte 6, followed by four bytes per entry: a
        // start offset and a length counted in 16-bit units.
        int count = FormBuilder.u16(table, 6);
        if (12 + count * 4 > table.length) throw new IOException("Bad GSM table");
        List<byte[]> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int start = FormBuilder.u16(table, 12 + i * 4);
            // The length is in 16-bit characters, so it is doubled to get the end byte; the
            // terminator after the entry is not included.
            int end = start + FormBuilder.u16(table, 14 + i * 4) * 2;
            if (end > table.length) throw new IOException("Bad GSM table");
            entries.add(Arrays.copyOfRange(table, start, end));
        }
        return entries;
    }

    /** Decodes a GSM name entry (16-bit characters XORed with 0x5555). */
    static String gsmText(byte[] entry) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i + 1 < entry.length; i += 2) {
            // Undoes the 0x5555 XOR and shows the table's '_' glyph (0x5F) as a space, matching
            // gsmEncode.
            int c = FormBuilder.u16(entry, i) ^ 0x5555;
            out.append(c == 0x5F ? ' ' : (char) c);
        }
        return out.toString();
    }

    /** Encodes a name for a GSM entry: 16-bit characters XORed with 0x5555. */
    static byte[] gsmEncode(String s) throws IOException {
        encodeName(s); // same alphabet as the standard charset
        byte[] units = new byte[s.length() * 2];
        // Spaces are replaced after validation, since encodeName accepts space but rejects '_'.
        String encoded = s.replace(' ', '_'); // the table's space is a '_' glyph
        for (int i = 0; i < encoded.length(); i++) {
            // Every allowed character is below 0x80, so the high byte of each unit is zero and
            // becomes 0x55 after the XOR; the low byte carries the character XORed with 0x55.
            units[i * 2] = (byte) ((encoded.charAt(i) & 0xFF) ^ 0x55);
            units[i * 2 + 1] = (byte) 0x55;
        }
        return units;
    }

    /** Rebuilds a GSM name table around the given entries: the header is kept,
     *  offsets and lengths are rewritten and the longest-entry field is raised. */
    static byte[] gsmJoin(byte[] table, List<byte[]> entries) throws IOException {
        // The new size is the header, the index, and each entry plus its two-byte terminator;
        // largest starts from the existing field at byte 8 so it can only grow.
        int count = entries.size(), pos = 12 + count * 4, largest = FormBuilder.u16(table, 8);
        for (byte[] e : entries) {
            pos += e.length + 2;
            largest = Math.max(largest, e.length / 2);
        }
        if (pos > 0xFFFF) throw new IOException("Name table too large");
        byte[] out = new byte[pos];
        // Copies the header and the old index; the index slots are overwritten below. This relies
        // on the entries coming from gsmSplit of this same table, so the count matches.
        System.arraycopy(table, 0, out, 0, 12 + count * 4);
        FormBuilder.put16(out, 8, largest);
        pos = 12 + count * 4;
        for (int i = 0; i < count; i++) {
            byte[] entry = entries.get(i);
            FormBuilder.put16(out, 12 + i * 4, pos);
            FormBuilder.put16(out, 14 + i * 4, entry.length / 2);
            System.arraycopy(entry, 0, out, pos, entry.length);
            out[pos + entry.length] = 0x55;     // terminator $0000, XORed
            out[pos + entry.length + 1] = 0x55;
            pos += entry.length + 2;
        }
        return out;
    }

    /** Reads any game's card names as text (uniform view over both name formats). */
    static List<String> names(Layout layout, byte[] mess) throws IOException {
        // Byte-coded layouts decode with names(byte[]); GSM layouts split with gsmSplit and
        // XOR-decode each entry, so entry i is card i in both formats.
        if (!layout.gsm) return names(mess);
        List<String> out = new ArrayList<>();
        for (byte[] e : gsmSplit(mess)) out.add(gsmText(e));
        return out;
    }

    /** The card-names entry extracted from a title's ROM. */
    static byte[] namesEntry(File rom, Layout layout) throws IOException {
        // The names file is itself an archive, and layout.namesEntry selects the sub-entry that
        // holds the card names.
        List<byte[]> root = FormBuilder.archiveEntries(FormBuilder.readRomFile(rom, layout.namesFile));
        if (root.size() <= layout.namesEntry)
            throw new IOException("Card names not found; is this " + layout.game.label + "?");
        return root.get(layout.namesEntry);
    }

    /** Resolves a card by number or by name among the standard cards 1..{@code last}. */
    static int lookup(List<String> names, String base, int last) throws IOException {
        int idx;
        // All-digit input is taken as a card number without checking names; any other input is
        // matched case-insensitively against entries 1 to last, and the first match wins.
        if (base.matches("\\d+")) idx = Integer.parseInt(base);
        else {
            idx = -1;
            for (int i = 1; i <= last && i < names.size(); i++)
                if (names.get(i).equalsIgnoreCase(base)) { idx = i; break; }
        }
        // Card 0 and ids above last are rejected, as are names that were not found.
        if (idx < 1 || idx > last)
            throw new IOException("Unknown standard card: " + base);
        return idx;
    }

    /** Cheat code text that rewrites one card's record. */
    static String cardCode(Layout layout, int idx, int damage, String element, int photo) {
        // Each card record sits at table plus idx times record; for Leo card 2 that is 34311804 +
        // 2 × 0x2C = 34311892.
        int rec = layout.table + idx * layout.record;
        StringBuilder code = new StringBuilder("# card ").append(idx).append('\n');
        // Lookup never returns 0, so a photo of -1 (no picture) skips the copy; otherwise the
        // offset is set to the source card's picture field, pictureLength bytes are copied to this
        // record's picture field, and the block is closed with D2.
        if (photo > 0) {
            // Copy the picture fields of the card named as picture into this record.
            int srcAddr = layout.table + photo * layout.record + layout.picture;
            code.append(String.format(Locale.ROOT, "D3000000 %08X\n", srcAddr));
            code.append(String.format(Locale.ROOT, "%08X %08X\n",
                    0xF0000000 | (rec + layout.picture), layout.pictureLength));
            code.append("D2000000 00000000\n");
        }
        if (element != null) {
            if (layout.gsm) {
                // Read the field, set its low half to $00E3 + element*4, write it back.
                code.append(String.format(Locale.ROOT, "DB000000 %08X\n", rec + layout.element));
                code.append("D4000002 000000E3\n");
                // For "elec" (index 3) this adds 12 to the $00E3 set just before; the non-GSM
                // branch below writes 3 × 4 + 1 = 13.
                code.append(String.format(Locale.ROOT, "D4000001 %08X\n", index(ELEMENTS, element) * 4));
                code.append(String.format(Locale.ROOT, "D8000000 %08X\n", rec + layout.element));
                code.append("D2000000 00000000\n");
            } else {
                // 0x20 = 16-bit write of the element.
                code.append(String.format(Locale.ROOT, "%08X %08X\n",
                        0x20000000 | (rec + layout.element), index(ELEMENTS, element) * 4 + 1));
            }
        }
        // Damage goes last as its own line with the damage value as data; -1 leaves it out.
        if (damage >= 0)
            code.append(String.format(Locale.ROOT, "%08X %08X\n",
                    0x10000000 | (rec + layout.damage), damage));
        return code.toString();
    }

    /**
     * Builds the mod from the given packs: returns the cheat-code text
     * (element/damage/picture) and the rewritten name table, or null in its
     * place if no card is renamed.
     */
    static Object[] build(Layout layout, byte[] source, List<Pack> packs) throws IOException {
        // Names are decoded for lookup, while entries keeps the raw bytes that renames replace in
        // place.
        List<String> names = names(layout, source);
        List<byte[]> entries = layout.gsm ? gsmSplit(source) : splitNames(source);
        Map<Integer, String> codes = new LinkedHashMap<>();
        boolean patchNames = false;
        for (Pack pack : packs) {
            for (Card card : pack.cards) {
                int idx = lookup(names, card.base, layout.last);
                int photo = card.picture == null ? -1 : lookup(names, card.picture, layout.last);
                // Removing first makes a later card for the same id replace the earlier code and
                // move it to the end of the output, so later packs and cards win.
                codes.remove(idx);
                codes.put(idx, cardCode(layout, idx, card.damage, card.element, photo));
                if (card.name != null && layout.gsm) {
                    // GSM entries hold the whole name; replace the entry directly.
                    entries.set(idx, gsmEncode(card.name));
                    patchNames = true;
                    continue;
                }
                if (card.name != null) {
                    // Keep the entry's control-code tail intact; only the text
                    // before it is replaced.
                    byte[] current = entries.get(idx);
                    byte[] visible = encodeName(card.name);
                    // A non-GSM entry keeps everything from its first control code on; only the
                    // visible text in front is swapped.
                    int sep = textEnd(current);
                    // When the entry has no control code, a single 0xE6 byte is added as its tail.
                    byte[] tail = sep < current.length ? Arrays.copyOfRange(current, sep, current.length)
                            : new byte[]{(byte) 0xE6};
                    byte[] joined = new byte[visible.length + tail.length];
                    System.arraycopy(visible, 0, joined, 0, visible.length);
                    System.arraycopy(tail, 0, joined, visible.length, tail.length);
                    entries.set(idx, joined);
                    patchNames = true;
                }
            }
        }
        StringBuilder code = new StringBuilder();
        for (String part : codes.values()) code.append(part);
        // No rename means no table: mess is null so rebuild leaves the names file untouched.
        byte[] mess = !patchNames ? null
                : layout.gsm ? gsmJoin(source, entries) : joinNames(entries);
        return new Object[]{code.toString(), mess};
    }

    // ---- installed packs ----------------------------------------------------

    /** Card packs stored for this game, sorted by file name; unreadable files are skipped. */
    synchronized List<Pack> installed() {
        List<Pack> out = new ArrayList<>();
        // listFiles returns null when the folder is missing or unreadable, which yields an empty
        // list; sorting the File objects orders packs by path, which sets build's override order.
        File[] files = dir.listFiles((d, n) -> n.endsWith(".json"));
        if (files == null) return out;
        Arrays.sort(files);
        for (File file : files) {
            try {
                // Any file that fails to read or parse is dropped without notice.
                out.add(parse(read(new FileInputStream(file))));
            } catch (Exception ignored) { }
        }
        return out;
    }

    synchronized Set<String> enabled() {
        Set<String> out = new LinkedHashSet<>();
        try {
            // A missing enabled.txt reads as an empty set; lines are trimmed, blank lines skipped,
            // and file order is kept.
            for (String line : read(new FileInputStream(new File(dir, "enabled.txt"))).split("\n"))
                if (!line.trim().isEmpty()) out.add(line.trim());
        } catch (IOException ignored) { }
        return out;
    }

    private void saveEnabled(Set<String> ids) throws IOException {
        // Creates the folder on first use; the whole set is rewritten one id per line.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create cards folder");
        try (OutputStream out = new FileOutputStream(new File(dir, "enabled.txt"))) {
            out.write(String.join("\n", ids).getBytes(StandardCharsets.UTF_8));
        }
    }

    synchronized Pack install(String text) throws Exception {
        Pack pack = parse(text);
        // A pack for another game is refused before anything is written.
        if (!pack.game.equals(layout.game.id))
            throw new IOException("This card pack is for " + GameProfile.fromId(pack.game).label
                    + ", not " + layout.game.label);
        // Validate against this title's card list before keeping the file.
        build(layout, namesEntry(RomImporter.romFile(storage, layout.game), layout),
                Collections.singletonList(pack));
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create cards folder");
        // The file is named by pack id, so installing a pack with an existing id replaces that
        // pack.
        try (OutputStream out = new FileOutputStream(new File(dir, pack.id + ".json"))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // A newly installed pack is switched on at once, then the mod is regenerated.
        Set<String> on = enabled();
        on.add(pack.id);
        saveEnabled(on);
        rebuild();
        return pack;
    }

    /** Copies the bundled card packs for this game into storage, leaving
     *  existing files alone. */
    synchronized void installBundled(AssetManager assets) {
        try {
            // Asset folder and storage folder share a name; a missing listing or folder that
            // cannot be created ends quietly, as does any I/O error below.
            String[] files = assets.list(dir.getName());
            if (files == null || (!dir.isDirectory() && !dir.mkdirs())) return;
            for (String name : files) {
                File target = new File(dir, name);
                // Existing files are kept, so a user's edited or deleted-then-reinstalled copy is
                // not overwritten on the next run.
                if (target.exists() || !name.endsWith(".json")) continue;
                try (InputStream in = assets.open(dir.getName() + "/" + name);
                        OutputStream out = new FileOutputStream(target)) {
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                }
            }
        } catch (IOException ignored) { }
    }

    /**
     * Adding an id already present or removing an absent one still rewrites enabled.txt and
     * rebuilds.
     */
    synchronized void setEnabled(String id, boolean on) throws Exception {
        Set<String> set = enabled();
        if (on) set.add(id); else set.remove(id);
        saveEnabled(set);
        rebuild();
    }

    synchronized void remove(String id) throws Exception {
        // Ids that do not match the pack id pattern are ignored with no change.
        if (!ID.matcher(id).matches()) return;
        Set<String> set = enabled();
        set.remove(id);
        saveEnabled(set);
        // enabled.txt is already saved without the id, so if deletion fails the pack stays on disk
        // disabled and rebuild is not run.
        if (!new File(dir, id + ".json").delete()) throw new IOException("Could not remove " + id);
        rebuild();
    }

    /** Rewrites the one mod that carries all enabled cards. */
    synchronized void rebuild() throws Exception {
        // Reads enabled ids and installed packs fresh from disk each time, so the mod always
        // reflects the current files.
        ModManager mods = new ModManager(storage, layout.game);
        Set<String> on = enabled();
        List<Pack> active = new ArrayList<>();
        for (Pack p : installed())
            if (on.contains(p.id) && p.game.equals(layout.game.id)) active.add(p);
        if (active.isEmpty()) { mods.remove(MOD_ID); return; }
        // Names are always rebuilt from the ROM's original table, not from a previously patched
        // one, so disabled renames disappear.
        Object[] built = build(layout, namesEntry(RomImporter.romFile(storage, layout.game), layout), active);
        Map<String, byte[]> files = new LinkedHashMap<>();
        // The key joins the names file and entry index with '@' to name the one archive entry the
        // mod replaces.
        if (built[1] != null) files.put(layout.namesFile + "@" + layout.namesEntry, (byte[]) built[1]);
        // A code of "# card N" comments alone (cards that only rename, or change nothing) is no code.
        List<LaunchConfig.Cheat> cheats = ((String) built[0]).replaceAll("#.*", "").trim().isEmpty()
                ? Collections.emptyList()
                : Collections.singletonList(new LaunchConfig.Cheat("Battle cards", (String) built[0]));
        // With no renamed names and no real codes the mod would do nothing, so any old one is
        // removed instead.
        if (files.isEmpty() && cheats.isEmpty()) { mods.remove(MOD_ID); return; }
        StringBuilder label = new StringBuilder();
        // The mod's description lists the active packs' names, comma-separated, in installed
        // order.
        for (Pack p : active) label.append(label.length() == 0 ? "" : ", ").append(p.name);
        mods.installGenerated(MOD_ID, "Battle cards", label.toString(), files, cheats);
    }

    /**
     * Returns the position of v in xs using exact, case-sensitive equals, or -1 when absent; parse
     * lowercases elements before checking.
     */
    private static int index(String[] xs, String v) {
        for (int i = 0; i < xs.length; i++) if (xs[i].equals(v)) return i;
        return -1;
    }

    /**
     * Always closes the stream passed in, and decodes the bytes as UTF-8.
     */
    static String read(InputStream in) throws IOException {
        try (InputStream source = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = source.read(buf)) > 0; ) {
                // Input over 256 KiB is refused before it is buffered, which bounds memory for any
                // pack file or enabled list.
                if (out.size() + n > 256 * 1024) throw new IOException("Card pack too large");
                out.write(buf, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
