/*
 * Robolectric JUnit tests cover save import with checksum and refusal, ROM import size limits and
 * backup recovery, mod ordering, conflicts and path checks, card pack merging, and gamepad
 * mapping. Every test uses a fresh TemporaryFolder root as the files directory. failure runs code
 * that must throw and returns the message, preferring the cause's. io wraps code that throws
 * checked exceptions so it can pass through failure.
 */
package io.selrilio.starforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first commit's rules that the jobs rest on: saves, imports, the mod library, cards, pads. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * JUnit creates a new folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Wrapped exceptions report their cause's message; a bare RuntimeException reports its own.
     */
    private static String failure(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            return e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
        }
        // fail throws, so the return only satisfies the compiler.
        fail("no failure");
        return null;
    }

    private interface Io {
        void run() throws Exception;
    }

    /**
     * Every exception, unchecked ones included, is wrapped, so failure always reads the message
     * from the cause.
     */
    private static Runnable io(Io r) {
        return () -> {
            try {
                r.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    @Test
    public void savesAreConvertedToLeoWithAValidChecksumAndForeignOnesRefused() throws Exception {
        // A 0x2000-byte save with an 11-byte ASCII tag at the start and one set byte.
        byte[] pegasus = new byte[0x2000];
        System.arraycopy("rr1_p061026".getBytes(StandardCharsets.US_ASCII), 0, pegasus, 0, 11);
        pegasus[50] = 0x34;
        String note = SaveTransfer.importSave(new ByteArrayInputStream(pegasus), dir.getRoot());
        assertTrue(note, note.startsWith("Save imported (converted from Pegasus)"));
        byte[] saved = java.nio.file.Files.readAllBytes(RomImporter.saveFile(dir.getRoot()).toPath());
        assertEquals('l', saved[4]);
        int sum = 0;
        // The sum of bytes 0–99, skipping 14 and 15, plus the u16 at 14 must equal 0xFFFF mod
        // 0x10000. Bytes summing to 0x1234 require 0xEDCB there.
        for (int i = 0; i < 100; i++) sum += i == 14 || i == 15 ? 0 : saved[i] & 0xFF;
        assertEquals(0xFFFF, (sum + FormBuilder.u16(saved, 14)) & 0xFFFF);
        // The old save is kept; a save of another game is refused for Leo.
        byte[] other = new byte[0x2000];
        // A non-zero first byte is enough to make the save foreign to Leo.
        other[0] = 1;
        assertEquals("This isn't a Mega Man Star Force 1 save",
                failure(io(() -> SaveTransfer.importSave(new ByteArrayInputStream(other), dir.getRoot()))));
        // The same bytes are accepted once the game is given and are stored under sf3.
        SaveTransfer.importSave(new ByteArrayInputStream(other), dir.getRoot(), GameProfile.BLACK_ACE);
        assertTrue(new File(dir.getRoot(), "sf3/battery.sav").isFile());
        assertTrue(SaveTransfer.validSize(0x80000 + 0x7a));
        assertFalse(SaveTransfer.validSize(0x1FF));
    }

    @Test
    public void importsRefuseOversizedInputAndRecoverAnInterruptedOne() throws Exception {
        // Each array read reports len bytes and the stream never ends. The test can only finish if
        // the importer stops at a size limit.
        InputStream endless = new InputStream() {
            @Override
            public int read() {
                return 0;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                return len;
            }
        };
        assertEquals("Expected the 32 MiB US Leo ROM",
                failure(io(() -> RomImporter.importGame(endless, dir.getRoot(), GameProfile.LEO))));
        // A refused import must leave no staging directory behind.
        assertFalse(new File(dir.getRoot(), "leo-staging").exists());
        // A run stopped after moving the game aside left only the backup: it goes back first.
        Roms.place(dir.getRoot(), GameProfile.LEO);
        assertTrue(new File(dir.getRoot(), "leo").renameTo(new File(dir.getRoot(), "leo-backup")));
        // A one-byte stream would be refused if it were read. The expected answer therefore
        // requires the backup to be restored before the input is looked at.
        assertEquals("Leo is already imported.",
                RomImporter.importGame(new ByteArrayInputStream(new byte[1]), dir.getRoot(), GameProfile.LEO));
        assertTrue(RomImporter.isPlayable(dir.getRoot(), GameProfile.LEO));
    }

    @Test
    public void laterModsWinConflictsAreNamedAndUnsafePathsRefused() throws Exception {
        ModManager mods = new ModManager(dir.getRoot(), GameProfile.BLACK_ACE);
        for (String id : new String[]{"one", "two"})
            mods.installGenerated(id, "Mod " + id, "", Collections.singletonMap("datbin/com/models.bin@1", new byte[]{1}));
        // Moving two one place up makes one the later mod. one then wins the conflict, and the
        // conflict is reported by name.
        mods.move("two", -1);
        LaunchConfig launch = mods.launchConfig();
        assertEquals(1, launch.fileCount());
        assertTrue(launch.filePaths()[0].contains("/one/"));
        assertEquals(Collections.singletonList("datbin/com/models.bin@1: one overrides two"), launch.conflicts);
        // With one disabled, two's file is used again.
        mods.setEnabled("one", false);
        assertTrue(mods.launchConfig().filePaths()[0].contains("/two/"));

        assertFalse(ModManager.validRomPath("datbin/../arm9"));
        assertFalse(ModManager.validZipPath("mod.json"));
        assertEquals("Codes must be pairs of 8-digit hex words",
                failure(io(() -> ModManager.validateCheat("02000000 00000001\n02000004 # odd"))));
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(zip)) {
            // An entry that climbs out of the package must be refused, and staging must be cleaned
            // up.
            z.putNextEntry(new java.util.zip.ZipEntry("../evil.bin"));
            z.write(1);
        }
        assertEquals("Invalid or duplicate package path: ../evil.bin",
                failure(io(() -> mods.install(new ByteArrayInputStream(zip.toByteArray())))));
        assertFalse(new File(dir.getRoot(), "mods-black-ace/.staging").exists());
    }

    @Test
    public void cardRenamesKeepTheirTailAndTheLaterPackWins() throws Exception {
        // The first pack renames card 3 and sets damage 10. The second names the same card by its
        // base name, Card 3, and sets damage 20.
        CardPacks.Pack first = CardPacks.parse("{\"format\":\"starforce-cards\",\"name\":\"A\","
                + "\"cards\":[{\"base\":\"3\",\"name\":\"Old\",\"damage\":10}]}");
        CardPacks.Pack second = CardPacks.parse("{\"format\":\"starforce-cards\",\"name\":\"B\","
                + "\"cards\":[{\"base\":\"Card 3\",\"damage\":20,\"element\":\"aqua\"}]}");
        Object[] built = CardPacks.build(CardPacks.LEO, Roms.names(150), Arrays.asList(first, second));
        String code = (String) built[0];
        // 0x0A (10) must be absent and 0x14 (20) present: the later pack's damage wins.
        assertFalse(code, code.contains("0000000A"));
        assertTrue(code.contains("00000014"));
        assertTrue(code.contains("00000009"));
        List<byte[]> names = CardPacks.splitNames((byte[]) built[1]);
        // The rename survives the later pack, and the 0xE6 tail byte follows the three letters.
        assertEquals("Old", CardPacks.decodeName(names.get(3), 0, names.get(3).length));
        assertEquals((byte) 0xE6, names.get(3)[3]);

        // 397 is the last index of a 398-name table.
        CardPacks.Pack ace = CardPacks.parse("{\"format\":\"starforce-cards\",\"game\":\"black-ace\","
                + "\"cards\":[{\"base\":\"397\",\"name\":\"Last One\"}],\"id\":\"x\"}");
        byte[] table = (byte[]) CardPacks.build(CardPacks.BLACK_ACE, Roms.gsmNames(398),
                Collections.singletonList(ace))[1];
        assertEquals("Last One", CardPacks.names(CardPacks.BLACK_ACE, table).get(397));
        assertEquals("Card 396", CardPacks.names(CardPacks.BLACK_ACE, table).get(396));
        // 398 is one past the last index, so the lookup refuses it.
        assertEquals("Unknown standard card: 398", failure(io(() -> CardPacks.lookup(
                CardPacks.names(CardPacks.BLACK_ACE, table), "398", CardPacks.BLACK_ACE.last))));
        assertEquals("Card names may use letters, digits, space and - only: Fire!",
                failure(io(() -> CardPacks.encodeName("Fire!"))));
    }

    /**
     * Builds a one-pointer joystick move event carrying the X, Y and HAT_X axes.
     */
    private static MotionEvent stick(float x, float y, float hatX) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.setAxisValue(MotionEvent.AXIS_X, x);
        c.setAxisValue(MotionEvent.AXIS_Y, y);
        c.setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{p},
                new MotionEvent.PointerCoords[]{c}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test
    public void padHatWinsOverTheStickAndAHeldKeySurvivesTheStick() {
        GamepadMapper pad = new GamepadMapper();
        // The stick points right and up, but the hat points left, and only KEY_LEFT results.
        assertTrue(pad.onMotion(stick(1f, -1f, -1f)));
        assertEquals(NativeCore.KEY_LEFT, pad.keys());
        // The d-pad key is held while the stick returns to centre, so it stays pressed.
        assertTrue(pad.onKey(KeyEvent.KEYCODE_DPAD_RIGHT, true));
        pad.onMotion(stick(0f, 0f, 0f));
        assertEquals(NativeCore.KEY_RIGHT, pad.keys());
        pad.swapFaceButtons = true;
        // With swapped faces, both BUTTON_A and X map to KEY_A.
        assertEquals(NativeCore.KEY_A, pad.map(KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(NativeCore.KEY_A, pad.map(KeyEvent.KEYCODE_X));
        // The volume key is not consumed by the pad.
        assertFalse(pad.onKey(KeyEvent.KEYCODE_VOLUME_UP, true));
    }
}
