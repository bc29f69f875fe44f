/*
 * Exercises the ROM and archive readers, the model builder, screen layout, 3D touch mapping and
 * the JSON formats. It runs them against fixtures from Roms and against files under
 * src/main/assets and docs, so its expected numbers are those of that content. Robolectric runs
 * the tests so the Android classes they touch, such as org.json, work on the JVM. Each test that
 * needs a ROM passes the rule's temporary folder to Roms.place.
 */
package io.selrilio.starforce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on, where they live: the game's data, layout, 3D mapping, formats. */
@RunWith(RobolectricTestRunner.class)
public class FormatsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * fail throws an AssertionError, which is not an Exception, so a call that does not throw
     * escapes the catch and fails the test. A call that throws passes only if its message contains
     * expected.
     */
    private static void assertFails(String expected, ThrowingRunnable r) {
        try {
            r.run();
            fail("expected: " + expected);
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(expected));
        }
    }

    /**
     * Unlike Runnable, this lets the lambdas throw checked exceptions such as IOException.
     */
    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void romFileSystemAndArchives() throws Exception {
        File rom = Roms.place(dir.getRoot(), GameProfile.LEO);
        List<byte[]> mess = FormBuilder.archiveEntries(FormBuilder.readRomFile(rom, "datbin/eng/mess.bin"));
        // Index 1249 is the last of these entries, which the next line reads.
        assertEquals(1250, mess.size());
        assertEquals("Card 7", CardPacks.names(mess.get(1249)).get(7));
        assertFails("Not in the ROM: datbin/eng/none.bin", () -> FormBuilder.readRomFile(rom, "datbin/eng/none.bin"));
        // A directory is not a file, and a file is not a directory.
        assertFails("Not in the ROM", () -> FormBuilder.readRomFile(rom, "datbin/eng"));
        assertFails("Not in the ROM", () -> FormBuilder.readRomFile(rom, "datbin/eng/mess.bin/x"));
        // The first offset 0x40 claims 16 entries, whose 64-byte table cannot fit in 4 bytes.
        assertFails("Bad archive", () -> FormBuilder.archiveEntries(new byte[]{(byte) 0x40, 0, 0, 0}));
    }

    @Test
    public void modelsAreFoundBuiltAndTheirTexturesCarried() throws Exception {
        File rom = Roms.place(dir.getRoot(), GameProfile.ZERKER_NINJA);
        int entry = FormBuilder.findModelEntry(rom, "pl001");
        assertEquals(2, entry);
        assertArrayEquals(new int[]{3}, FormBuilder.textureEntries(rom, entry));
        // Entry 3 is itself the texture file, and what follows it is not BTX0, so no texture
        // entries are found.
        assertArrayEquals(new int[0], FormBuilder.textureEntries(rom, FormBuilder.findModelEntry(rom, "pl001") + 1));
        assertFails("pl0ff", () -> FormBuilder.findModelEntry(rom, "pl0ff"));

        // pl001 has no textures of its own: they come from the texture file after it.
        byte[] built = FormBuilder.build(rom, "pl001", "pl00a", 19, 0);
        Map<String, byte[]> blocks = FormBuilder.blocks(built);
        // 17 bones fit under the host's 19, so the build is allowed.
        assertEquals(17, FormBuilder.boneCount(blocks.get("MDL0")));
        assertArrayEquals(Roms.block("TEX0", 24), blocks.get("TEX0"));
        // The name is zero-padded to 16 bytes, so the host name is followed by a NUL.
        assertTrue(new String(blocks.get("MDL0"), StandardCharsets.US_ASCII).contains("pl00a\0"));
        assertArrayEquals(Roms.block("TEX0", 24),
                FormBuilder.blocks(FormBuilder.textureContainer(built)).get("TEX0"));
        // Built for a slot, a model keeps its own name; a scale shift doubles posScale.
        byte[] slot = FormBuilder.build(rom, "pl010", 157, 1);
        byte[] mdl0 = FormBuilder.blocks(slot).get("MDL0");
        assertTrue(new String(mdl0, StandardCharsets.US_ASCII).contains("pl010"));
        // 48 is where this fixture's first model starts inside its MDL0; a posScale of 0x1000
        // shifted once gives 0x2000.
        assertEquals(0x2000, FormBuilder.u32(mdl0, 48 + 0x1C));
        // pl010 carries no TEX0, and no BTX0 entry follows it, so the slot build holds none.
        assertFails("The model has no textures", () -> FormBuilder.textureContainer(slot));
        assertFails("pl010 has 24 bones; pl00a has only 19", () -> FormBuilder.build(rom, "pl010", "pl00a", 19, 0));
        // Twenty zero bytes lack the 0xFEFF byte-order mark at offset 4.
        assertFails("Not a Nitro file", () -> FormBuilder.blocks(new byte[20]));
    }

    @Test
    public void screensFitCentredAndTouchesMapToTheBottomScreen() {
        // Scale is min(600/256, 1000/384) = 2.34375, so each screen is 600 x 450, stacked 900 high
        // and centred 50 down.
        ScreenLayout stacked = ScreenLayout.compute(ScreenLayout.Mode.STACKED, 600, 1000, false);
        assertArrayEquals(new int[]{0, 50, 600, 500}, stacked.top);
        assertArrayEquals(new int[]{0, 500, 600, 950}, stacked.bottom);
        // With integerScale, 2.34 rounds down to 2, giving 512 x 384 screens, 44 in from the left
        // and 116 down.
        ScreenLayout whole = ScreenLayout.compute(ScreenLayout.Mode.STACKED, 600, 1000, true);
        assertArrayEquals(new int[]{44, 116, 556, 500}, whole.top);
        assertArrayEquals(new int[]{44, 500, 556, 884}, whole.bottom);
        // Scale min(1024/512, 400/192) = 2 gives screens 384 high, 8 down.
        ScreenLayout side = ScreenLayout.compute(ScreenLayout.Mode.SIDE_BY_SIDE, 1024, 400, false);
        assertArrayEquals(new int[]{0, 8, 512, 392}, side.top);
        assertArrayEquals(new int[]{512, 8, 1024, 392}, side.bottom);
        ScreenLayout one = ScreenLayout.compute(ScreenLayout.Mode.TOP_ONLY, 512, 384, false);
        assertTrue(ScreenLayout.visible(one.top));
        assertTrue(!ScreenLayout.visible(one.bottom));
        assertNull(one.toTouch(100, 100));
        // Side by side fits 2000 x 800 at 3.9 against 2.08 stacked; 800 x 1200 fits stacked at
        // 3.125 against 1.5625.
        assertEquals(ScreenLayout.Mode.SIDE_BY_SIDE, ScreenLayout.autoMode(2000, 800));
        assertEquals(ScreenLayout.Mode.STACKED, ScreenLayout.autoMode(800, 1200));

        assertArrayEquals(new int[]{0, 0}, side.toTouch(512, 8));
        // (1023.9 - 512) * 256 / 512 = 255.95 truncates to 255, and likewise 191.95 to 191.
        assertArrayEquals(new int[]{255, 191}, side.toTouch(1023.9f, 391.9f));
        assertNull(side.toTouch(511, 100));
        // The right and bottom edges are exclusive, so y 392 is off the screen.
        assertNull(side.toTouch(600, 392));
    }

    @Test
    public void bottomScreenIn3DUnprojectsToDsPoints() {
        // No layout is set yet, so unprojectBottom returns null.
        VoxelRenderer voxel = new VoxelRenderer(null, reason -> { }, false, true);
        assertNull(voxel.unprojectBottom(10, 10));
        ScreenLayout side = ScreenLayout.compute(ScreenLayout.Mode.SIDE_BY_SIDE, 1024, 400, false);
        voxel.setLayout(side, 400);
        // Unturned, the screen plane lies where ScreenLayout puts it.
        assertArrayEquals(side.toTouch(700, 300), voxel.unprojectBottom(700, 300));
        // x 100 falls on the top screen, which is not the bottom one.
        assertNull(voxel.unprojectBottom(100, 300));
        voxel.yaw = 30;
        // The turn's axis stays put; a point off it moves.
        assertArrayEquals(new int[]{0, 96}, voxel.unprojectBottom(512, 200));
        int[] turned = voxel.unprojectBottom(600, 200);
        // At x 600 the turned ray hits about 625.6 instead of 600, giving DS x 56 rather than 44.
        assertTrue(Arrays.toString(turned), turned != null && turned[0] > side.toTouch(600, 200)[0]);
    }

    @Test
    public void bundledVisualModParsesAndBadOnesAreRefused() throws Exception {
        VisualMod mod = VisualMod.parse(new String(Files.readAllBytes(
                new File("src/main/assets/dramatic-voxel.json").toPath()), StandardCharsets.UTF_8));
        assertEquals(6f, mod.lift, 0);
        assertEquals(0x070d1a, mod.background);
        assertFails("fov", () -> VisualMod.parse("{\"lift\": 2, \"fov\": 170}"));
        // With no lift, getDouble fails on the missing key, and the message names it.
        assertFails("lift", () -> VisualMod.parse("{\"fov\": 50}"));
    }

    private static String example(String doc) throws IOException {
        // DOTALL lets the lazy group span lines, so it ends at the first closing fence; only the
        // first json block of the doc is used.
        Matcher m = Pattern.compile("```json\n(.*?)```", Pattern.DOTALL).matcher(
                new String(Files.readAllBytes(new File("docs/" + doc).toPath()), StandardCharsets.UTF_8));
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    public void docsExamplesAreAccepted() throws Exception {
        ModManager.Mod mod = ModManager.parse(example("MODS.md"));
        assertEquals("1 asset • 1 code", mod.summary());
        CardPacks.Pack pack = CardPacks.parse(example("CARDS.md"));
        assertEquals("fire-pack", pack.id);
        // SPRITES.md: 7 x 8 cells of 32 x 48 holding 24 x 40 figures.
        Object[] poses = FieldSprite.fromSheet(Roms.sheet(), 224, 384, FieldSprite.TARGET_HEIGHT);
        assertEquals(46, ((FieldSprite.Pose[][]) poses[0])[7][6].h);
    }
}
