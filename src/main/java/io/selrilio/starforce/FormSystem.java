/*
 * Builds and switches Mega Man transformation mods for the three supported games. Each game
 * profile has its own table of Spec records, and find looks a form up by id. apply checks that the
 * form's source ROM is present, gathers model, overworld palette and field sprite assets into an
 * ordered map, and pairs them with the cheat text from code. It installs the result as a mod named
 * PREFIX plus the id, then calls disablePrefix with that mod's name. off and active work on the
 * same PREFIX-named mods, so the mod name is the only link between install, removal and lookup;
 * the single-argument overloads all default to the Leo profile.
 */
package io.selrilio.starforce;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Mega Man transformations: a generated mod per form, made of overlay assets
 * plus an autorun cheat that starts each battle transformed.
 */
final class FormSystem {
    /** One transformation. host = the form index the cheat forces; charge
     *  and element are written only when they are not -1; tribeBit is the
     *  Tribe On bit for Zerker &amp; Ninja hosts. model null means no model
     *  work. */
    static final class Spec {
        /**
         * Profile whose form table holds this spec; it selects the cheat branch in code and the
         * host ROM used by apply.
         */
        final GameProfile target;
        final String id, name, game, model, hostModel, summary;
        /**
         * host is always 0 for Zerker & Ninja specs, because zn passes 0 and code ignores it
         * there; tribeBit is always 0 for Leo and Black Ace specs.
         */
        final int host, charge, element, tribeBit;

        Spec(GameProfile target, String id, String name, String game,
             String model, int host, int charge, int element, int tribeBit,
             String hostModel, String summary) {
            this.target = target;
            this.id = id;
            this.name = name;
            this.game = game;
            this.model = model;
            this.host = host;
            this.charge = charge;
            this.element = element;
            this.tribeBit = tribeBit;
            this.hostModel = hostModel;
            this.summary = summary;
        }

        /**
         * Always false for Black Ace specs and for the four tribe entries of Zerker & Ninja, since
         * they pass a null model, so apply adds no model assets for them.
         */
        boolean needsModel() {
            return model != null;
        }
    }

    /**
     * Leo specs never carry a tribe bit or a host model; charge and element may be -1 to leave
     * those values out of the cheat.
     */
    private static Spec leo(String id, String name, String game, String model,
                            int host, int charge, int element, String summary) {
        return new Spec(GameProfile.LEO, id, name, game, model, host, charge,
                element, 0, null, summary);
    }

    /**
     * Zerker & Ninja specs use -1 for charge and element and 0 for host; code reads only tribeBit
     * for them.
     */
    private static Spec zn(String id, String name, String game, String model,
                           int tribeBit, String hostModel, String summary) {
        return new Spec(GameProfile.ZERKER_NINJA, id, name, game, model, 0, -1,
                -1, tribeBit, hostModel, summary);
    }

    /**
     * Black Ace specs always come from sf3 with no model, so source resolves to the Black Ace ROM
     * itself.
     */
    private static Spec ba(String id, String name, int host, String summary) {
        return new Spec(GameProfile.BLACK_ACE, id, name, "sf3", null, host, -1,
                -1, 0, null, summary);
    }

    /**
     * Mod names are PREFIX plus the form id, e.g. transform.leo; apply, off and active all find
     * transformation mods through this prefix.
     */
    static final String PREFIX = "transform.";

    /**
     * Host values at or above FINALIZE_BLACK_ACE take the Finalize branch in code, and smaller
     * ones take the Noise Change branch.
     */
    static final int FINALIZE_BLACK_ACE = 12;
    static final int FINALIZE_RED_JOKER = 13;

    static final Spec[] BA_FORMS = {
        ba("black-ace", "Black Ace", FINALIZE_BLACK_ACE,
            "Finalize • Black Ace's own moves"),
        ba("red-joker", "Red Joker", FINALIZE_RED_JOKER,
            "Finalize • Red Joker's own moves"),
        ba("libra", "Libra Noise", 1, "Noise Change • the game's own Libra form"),
        ba("corvus", "Corvus Noise", 2, "Noise Change • the game's own Corvus form"),
        ba("cancer", "Cancer Noise", 3, "Noise Change • the game's own Cancer form"),
        ba("gemini", "Gemini Noise", 4, "Noise Change • the game's own Gemini form"),
        ba("ophiuca", "Ophiuca Noise", 5, "Noise Change • the game's own Ophiuca form"),
        ba("cygnus", "Cygnus Noise", 6, "Noise Change • the game's own Cygnus form"),
        ba("taurus", "Taurus Noise", 7, "Noise Change • the game's own Taurus form"),
        ba("virgo", "Virgo Noise", 8, "Noise Change • the game's own Virgo form"),
        ba("crown", "Crown Noise", 9, "Noise Change • the game's own Crown form"),
        ba("wolf", "Wolf Noise", 10, "Noise Change • the game's own Wolf form"),
        ba("rogue", "Rogue Noise", 11, "Noise Change • the game's own Rogue form"),
    };

    /**
     * Bit positions that code shifts into the Tribe On mask as 1 << tribeBit.
     */
    static final int
        ZN_ZERKER = 13,
        ZN_NINJA = 14,
        ZN_SAURIAN = 15,
        ZN_TRIBE_KING = 17;

    /**
     * Table order matters to active, which reports the first enabled entry.
     */
    static final Spec[] FORMS = {
        leo("pegasus", "Ice Pegasus", "sf1", null, 1, -1, -1, "Aqua • Ice Slash • weak to Elec"),
        leo("leo", "Fire Leo", "sf1", null, 2, -1, -1, "Fire • Flame Burner • weak to Aqua"),
        leo("dragon", "Green Dragon", "sf1", null, 3, -1, -1, "Wood • Woody Shot • weak to Fire"),
        leo("zerker", "Zerker", "sf2", "pl001", 2, 4, 3, "Elec • slashing wave • from Star Force 2"),
        leo("ninja", "Ninja", "sf2", "pl002", 2, 8, 4, "Wood • multi-hit shot • from Star Force 2"),
        leo("saurian", "Saurian", "sf2", "pl003", 2, 5, 1, "Fire • missile cannon • from Star Force 2"),
        leo("black-ace", "Black Ace", "sf3", "pl010", 2, 6, 0,
            "No element • spinning rings • from Star Force 3"),
        leo("red-joker", "Red Joker", "sf3", "pl00f00", 2, 7, 0,
            "No element • orb blast • from Star Force 3"),
    };

    // Zerker & Ninja forms: the tribes themselves, plus other games' looks
    // riding on a tribe's moves.
    static final Spec[] ZN_FORMS = {
        zn("zerker", "Zerker", "sf2", null, ZN_ZERKER, "pl001",
            "Elec • Tribe On • Zerker's own moves"),
        zn("ninja", "Ninja", "sf2", null, ZN_NINJA, "pl002",
            "Wood • Tribe On • Ninja's own moves"),
        zn("saurian", "Saurian", "sf2", null, ZN_SAURIAN, "pl003",
            "Fire • Tribe On • Saurian's own moves"),
        zn("tribe-king", "Tribe King", "sf2", null, ZN_TRIBE_KING, "pl00a",
            "Tribe King • all three tribes' power"),
        zn("pegasus", "Ice Pegasus", "sf1", "pl001", ZN_ZERKER, "pl001",
            "Pegasus's look on Zerker's moves • from Leo"),
        zn("leo", "Fire Leo", "sf1", "pl003", ZN_SAURIAN, "pl003",
            "Leo's look on Saurian's fire moves • from Leo"),
        zn("dragon", "Green Dragon", "sf1", "pl002", ZN_NINJA, "pl002",
            "Dragon's look on Ninja's wood moves • from Leo"),
        zn("black-ace", "Black Ace", "sf3", "pl010", ZN_TRIBE_KING, "pl00a",
            "Black Ace's look on Tribe King's moves • from Star Force 3"),
        zn("red-joker", "Red Joker", "sf3", "pl00f00", ZN_TRIBE_KING, "pl00a",
            "Red Joker's look on Tribe King's moves • from Star Force 3"),
    };

    /**
     * An unknown profile gets an empty array, so supports is false, find returns null and ids is
     * empty.
     */
    static Spec[] forms(GameProfile target) {
        if (target == GameProfile.LEO) return FORMS;
        if (target == GameProfile.ZERKER_NINJA) return ZN_FORMS;
        if (target == GameProfile.BLACK_ACE) return BA_FORMS;
        return new Spec[0];
    }

    static boolean supports(GameProfile target) {
        return forms(target).length > 0;
    }

    private FormSystem() {
    }

    static Spec find(String id) {
        return find(GameProfile.LEO, id);
    }

    /**
     * Linear scan of one profile's table only; the same id, such as black-ace, appears in all
     * three tables, so the profile decides which spec is returned. Returns null when nothing
     * matches.
     */
    static Spec find(GameProfile target, String id) {
        for (Spec form : forms(target)) if (form.id.equals(id)) return form;
        return null;
    }

    // the ROM a form's model comes from: the host's own ROM when there is no
    // model, the Leo ROM for sf1 models, otherwise the imported extra ROM
    static File source(File internal, Spec form) {
        if (form.model == null) return RomImporter.romFile(internal, form.target);
        // E.g. the Zerker & Ninja pegasus entry has model pl001 from sf1, so it reads the Leo ROM,
        // while Leo's own zerker entry reads the imported sf2 ROM.
        return form.game.equals("sf1")
            ? RomImporter.romFile(internal, GameProfile.LEO)
            : RomImporter.extraRom(internal, form.game);
    }

    /**
     * Only checks that the source file exists; apply refuses the form when it does not.
     */
    static boolean available(File internal, Spec form) {
        return source(internal, form).isFile();
    }

    // The cheat that forces the form at battle start, guarded so it only
    // runs once the battle overlay is loaded.
    static String code(Spec form) {
        StringBuilder code = new StringBuilder();
        if (form.target == GameProfile.ZERKER_NINJA) {
            // The tribe bit is shifted into place: Ninja's 14 gives 00004000, and Tribe King's 17
            // gives 00020000.
            code.append("# ").append(form.name).append(": start battles in Tribe On (")
                .append("guarded: battle overlay loaded)\n")
                .append("52143B3C D1052804\n")
                .append("D9000000 0219D2E4\n")
                .append("D4000002 FFFC1FFF\n")
                .append(String.format(Locale.ROOT, "D4000001 %08X\n", 1 << form.tribeBit))
                .append("D6000000 0219D2E4\n")
                .append("D2000000 00000000\n");
        } else if (form.target == GameProfile.BLACK_ACE) {
            // hosts 12 and up are the Finalize forms, the rest Noise Change
            if (form.host >= FINALIZE_BLACK_ACE) {
                // The Finalize index is host minus 12, so Black Ace writes 00000000 and Red Joker
                // writes 00000001.
                code.append("# ").append(form.name).append(": start battles in ")
                    .append("Finalize (guarded: battle overlay loaded)\n")
                    .append("52163D94 1C0CB538\n")
                    .append("12163DA0 0000220C\n")
                    .append("12163DA8 0000210C\n")
                    .append(String.format(Locale.ROOT,
                            "221897C2 %08X\n", form.host - FINALIZE_BLACK_ACE));
            } else {
                // Noise Change writes the host number directly, e.g. Wolf's 10 becomes 0000000A.
                code.append("# ").append(form.name).append(": start battles in ")
                    .append("Noise Change (guarded: battle overlay loaded)\n")
                    .append("52141F20 B089B5F0\n")
                    .append(String.format(Locale.ROOT,
                            "22189876 %08X\n", form.host));
            }
            // Both Black Ace branches end with this same closing line.
            code.append("D2000000 00000000\n");
        } else {
            // Leo forms write the host number, e.g. Fire Leo writes 00000002.
            code.append("# ").append(form.name).append(": start battles transformed (")
                .append("guarded: battle overlay loaded)\n")
                .append("5217600C 1C05B570\n")
                .append(String.format(Locale.ROOT,
                    "221AF1BF %08X\n", form.host));
            // E.g. Zerker (charge 4, element 3) adds the guard line and then 00000004 and
            // 00000003, while Pegasus (both -1) skips the whole block.
            if (form.charge >= 0 || form.element >= 0) {
                // only while transformed (current form != 0)
                code.append("# while transformed (current form != 0)\n")
                    .append("A21AF022 00FF0000\n");
                if (form.charge >= 0)
                    code.append(String.format(Locale.ROOT, "221AF022 %08X\n", form.charge));
                if (form.element >= 0)
                    code.append(String.format(Locale.ROOT, "221ADC95 %08X\n", form.element));
            }
            code.append("D2000000 00000000\n");
        }
        return code.toString();
    }

    // Install one form (or revert with off()). Model-less specs still merge
    // the overworld palette and field sprites.
    static String apply(File internal, String id) throws Exception {
        return apply(internal, GameProfile.LEO, id);
    }

    static String apply(File internal, GameProfile target, String id)
        throws Exception {
        // Unknown ids fail before any file is read or written.
        Spec form = find(target, id);
        if (form == null) throw new IllegalArgumentException("Unknown form " + id);
        // The message names the ROM from form.game: sf1 means Leo, sf2 means Zerker × Ninja, and
        // anything else means Black Ace. For model-less specs, available checks the host ROM
        // instead.
        if (!available(internal, form))
            throw new IllegalStateException("Import your " + (form.game.equals("sf1") ? "Leo" : form.game.equals("sf2") ? "Zerker × Ninja" : "Black Ace") + " ROM first");
        // Insertion order is kept, and the later putAll calls replace any key already present, so
        // palette and sprite entries win over model entries that share a key.
        Map<String, byte[]> assets = new LinkedHashMap<>();
        if (form.needsModel()) {
            if (target == GameProfile.LEO) {
                // On Leo the rebuilt mesh always goes into model entry 157, whatever the form.
                assets.put(FormBuilder.MODELS + "@" + 157,
                    FormBuilder.build(source(internal, form), form.model,
                        157, 0));
            } else {
                File host = RomImporter.romFile(internal, target);
                // Other profiles look up the entry holding hostModel in the host ROM and store the
                // rebuilt mesh under that entry.
                int entry = FormBuilder.findModelEntry(host, form.hostModel);
                byte[] mesh = FormBuilder.build(source(internal, form),
                    form.model, form.hostModel, 19, 0);
                assets.put(FormBuilder.MODELS + "@" + entry, mesh);
                byte[] textures = FormBuilder.textureContainer(mesh);
                // The same texture container array is stored under every texture slot tied to that
                // entry.
                for (int slot : FormBuilder.textureEntries(host, entry))
                    assets.put(FormBuilder.MODELS + "@" + slot, textures);
            }
        }
        assets.putAll(OverworldPalette.assets(RomImporter.romFile(internal, target),
            target, form.id));
        assets.putAll(FieldSprite.assets(internal, target, form.id));
        // Each mod carries exactly one cheat, named after the form.
        List<LaunchConfig.Cheat> cheats = Collections.singletonList(
            new LaunchConfig.Cheat(form.name, code(form)));
        ModManager manager = new ModManager(internal, target);
        String mod = PREFIX + form.id;
        manager.installGenerated(mod, "Transformation: " + form.name, form.summary,
            assets, cheats);
        // Runs only after the install succeeds and passes the new mod's name, whereas off passes
        // null.
        manager.disablePrefix(PREFIX, mod);
        return form.name + " is active. Mega Man starts each battle transformed.";
    }

    static void off(File internal) throws Exception {
        off(internal, GameProfile.LEO);
    }

    static void off(File internal, GameProfile target) throws Exception {
        new ModManager(internal, target).disablePrefix(PREFIX, null);
    }

    static String active(File internal) {
        return active(internal, GameProfile.LEO);
    }

    static String active(File internal, GameProfile target) {
        // Returns the id of the first form, in table order, whose mod is enabled, or null if none
        // is enabled.
        ModManager mods = new ModManager(internal, target);
        for (Spec form : forms(target))
            if (mods.isEnabled(PREFIX + form.id)) return form.id;
        return null;
    }

    /**
     * Ids come in table order, in a new list on each call.
     */
    static List<String> ids(GameProfile target) {
        List<String> ids = new ArrayList<>();
        for (Spec form : forms(target)) ids.add(form.id);
        return ids;
    }
}
