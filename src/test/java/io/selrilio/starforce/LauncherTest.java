/*
 * Drives MainActivity under Robolectric through its visible text, the way a player taps through
 * the launcher. Views are found by walking the decor view for a TextView whose text starts with a
 * given string. A click then goes to that view or its nearest clickable ancestor. File pickers are
 * answered by handing back a file Uri. settle waits on the activity's private busy flag so worker
 * jobs and the screen rebuild finish before assertions run. Results are checked in screen text, in
 * the settings shared preferences, and on disk through ModManager, CardPacks, RomImporter and
 * FormSystem.
 */
package io.selrilio.starforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher's jobs, driven through MainActivity as a player does. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    static ActivityController<MainActivity> launch() {
        // Uses the package's launch intent, so the activity starts as from the home screen; each
        // call creates a fresh activity that reads stored state again.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("io.selrilio.starforce");
        // setup runs the activity up to resumed and visible.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Depth-first, parent before children; Buttons and Switches are TextViews too, so their
        // labels are included.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    private static TextView find(View v, String text) {
        // Prefix match, first hit in depth-first order; returns null when nothing matches.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private static String screen(Activity a) {
        // All texts joined by newlines, used both in contains checks and as failure messages.
        return String.join("\n", texts(a.getWindow().getDecorView()));
    }

    /** Clicks the view showing text, or the first clickable view around it. */
    private static void click(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        // On a miss, the failure message carries the whole screen's text.
        assertNotNull(text + " not in\n" + screen(a), v);
        while (!v.isClickable()) v = (View) v.getParent();
        // A label inside a row is often not clickable itself, so the loop climbs to the row or
        // button that holds the listener.
        v.performClick();
        // Idles so the click's posted work, such as a dialog or a rebuilt list, has run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of a labelled switch, and its switch. */
    private static ViewGroup row(Activity a, String label) {
        // A row holds its label inside an inner group, so the row is two parents up; the tests
        // take the row's child 1 as its Switch.
        return (ViewGroup) find(a.getWindow().getDecorView(), label).getParent().getParent();
    }

    /** Waits for the launcher's worker job and the screen it rebuilds. */
    private static void settle(MainActivity a) throws Exception {
        // busy is private and stays true while a worker job runs, so it is read by reflection.
        java.lang.reflect.Field busy = MainActivity.class.getDeclaredField("busy");
        busy.setAccessible(true);
        // Up to 500 rounds 20 ms apart, about ten seconds; idling first lets the job's posted
        // result reach the main thread before busy is read.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!busy.getBoolean(a)) return;
            Thread.sleep(20);
        }
        throw new AssertionError("job did not finish");
    }

    /** Answers the picker that the last click opened with file. */
    private static void pickFile(MainActivity a, File file) throws Exception {
        // The next picker launch Robolectric recorded; null means the last click opened none.
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull("no picker opened", req);
        // Delivers RESULT_OK with the file Uri as data, answering the same request the click made.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle(a);
    }

    private static File files() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    private static File file(String name, byte[] data) throws IOException {
        // Files are written to the cache dir, apart from the files dir the launcher imports into.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Roms.write(f, data);
        return f;
    }

    private static void press(int button) {
        // Clicks a button of the latest dialog by its id, such as AlertDialog.BUTTON_POSITIVE.
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void startShowsHomeCopiesBundledPacksAndRetiresUnknownForms() throws Exception {
        ModManager leoMods = new ModManager(files());
        // A mod whose id starts with transform. but names no known form, installed before launch
        // so startup finds it.
        leoMods.installGenerated("transform.gone", "Gone", "", Collections.emptyMap(),
                Collections.singletonList(new LaunchConfig.Cheat("x", "02000000 00000001")));
        MainActivity a = launch().get();
        String home = screen(a);
        // Home shows the app name and version, the three games, Leo's import actions and mods
        // section as the default game, and the ROM notice.
        for (String shown : new String[]{"Star Force Recomp", "v0.11.0", "Leo", "Zerker × Ninja",
                "Black Ace", "Import ROM", "Import your Leo ROM", "MODS FOR LEO", "Battle cards",
                "More mods", "You supply your own ROM"})
            assertTrue(shown + " in\n" + home, home.contains(shown));
        // Each game gets the bundled Starter Boost pack installed first, with nothing enabled.
        for (GameProfile g : GameProfile.ALL) {
            CardPacks packs = new CardPacks(files(), g);
            assertEquals("Starter Boost", packs.installed().get(0).name);
            assertTrue(packs.enabled().isEmpty());
        }
        // Startup is expected to switch off the transform mod with the unknown form.
        assertFalse(leoMods.isEnabled("transform.gone"));
    }

    @Test
    public void selectingAGameIsRememberedAndUnknownIdsFallBackToLeo() {
        MainActivity a = launch().get();
        // Clicking a game switches the whole home screen to it, and a new launch keeps the choice.
        click(a, "Zerker × Ninja");
        assertTrue(screen(a).contains("Import your Zerker × Ninja ROM"));
        assertTrue(screen(launch().get()).contains("MODS FOR ZERKER × NINJA"));
        // An unknown id written straight to the game key falls back to Leo on the next launch.
        a.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("game", "sf9").commit();
        assertTrue(screen(launch().get()).contains("MODS FOR LEO"));
    }

    @Test
    public void aWrongRomIsRefusedFromThePickerAndFromDisk() throws Exception {
        MainActivity a = launch().get();
        click(a, "Import your Leo ROM");
        // 4096 zero bytes are refused with a message naming the game and the expected dump.
        pickFile(a, file("wrong.nds", new byte[4096]));
        assertTrue(screen(a), screen(a).contains("Wrong ROM for Leo. Select the profiled US dump (A6BE)."));
        // A ROM on disk without a verified import is checked again in place.
        File rom = Roms.place(files(), GameProfile.LEO);
        // Deleting import.json keeps the ROM but drops the record of a verified import, so the
        // launcher offers to check it in place.
        new File(rom.getParentFile(), "import.json").delete();
        a = launch().get();
        click(a, "Check the ROM already imported");
        // The check runs as a worker job, so settle waits for it.
        settle(a);
        assertTrue(screen(a).contains("Wrong ROM for Leo"));
        // A refused check leaves the game unplayable.
        assertFalse(RomImporter.isPlayable(files(), GameProfile.LEO));
    }

    @Test
    public void playStartsTheGameScreenForTheSelectedGame() throws Exception {
        Roms.place(files(), GameProfile.BLACK_ACE);
        MainActivity a = launch().get();
        click(a, "Black Ace");
        // After the selection the Play label carries the game's name; its click starts
        // GameActivity with the game's id.
        click(a, "▶  Play Black Ace");
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("black-ace", started.getStringExtra(GameProfile.EXTRA_GAME));
    }

    @Test
    public void transformationBuildsItsModOffersMissingRomsAndSwitchesOff() throws Exception {
        Roms.place(files(), GameProfile.LEO);
        Roms.place(files(), GameProfile.ZERKER_NINJA);
        MainActivity a = launch().get();
        click(a, "Transformation");
        List<String> forms = new ArrayList<>();
        // Item labels are read from the dialog's list and kept, so positions can be found by label
        // later.
        for (int i = 0; i < dialog().getListView().getCount(); i++)
            forms.add(dialog().getListView().getItemAtPosition(i).toString());
        // Item 7 is a form from a game whose ROM was not placed, so its label adds a needs note.
        assertEquals("Black Ace  · needs Black Ace", forms.get(7));
        shadowOf(dialog()).clickOnItem(7);
        // Confirming offers to import the missing ROM, which opens a picker.
        press(AlertDialog.BUTTON_POSITIVE);
        assertNotNull(shadowOf(a).getNextStartedActivityForResult());

        click(a, "Transformation");
        // Zerker's ROM was placed, so picking it builds the transformation mod at once.
        shadowOf(dialog()).clickOnItem(forms.indexOf("Zerker"));
        settle(a);
        assertTrue(screen(a), screen(a).contains("Zerker is active."));
        LaunchConfig launch = new ModManager(files()).launchConfig();
        List<String> keys = java.util.Arrays.asList(launch.fileKeys());
        // The built mod replaces a model file and a field-object file by key; the test also
        // expects a given code in its first cheat.
        assertTrue(keys.toString(), keys.contains("datbin/com/models.bin@157"));
        assertTrue(keys.contains("datbin/com/fieldobj.bin@73"));
        assertTrue(launch.cheatCodes()[0].contains("221AF1BF 00000002"));
        byte[] model = java.nio.file.Files.readAllBytes(new File(launch.filePaths()[0]).toPath());
        // The first replacement file is the model, whose MDL0 block is expected to hold 17 bones.
        assertEquals(17, FormBuilder.boneCount(FormBuilder.blocks(model).get("MDL0")));

        click(a, "Transformation");
        // Item 0 turns transformation off and clears the active form.
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(null, FormSystem.active(files(), GameProfile.LEO));
        assertTrue(screen(a).contains("Transformation off."));
    }

    @Test
    public void overworldSpriteSheetIsFittedAndRecolourRestored() throws Exception {
        Roms.place(files(), GameProfile.LEO);
        // Makes leo the active form before launch, so the sprite action targets Fire Leo.
        FormSystem.apply(files(), GameProfile.LEO, "leo");
        ActivityController<MainActivity> c = launch();
        click(c.get(), "Overworld sprite");
        // Confirming opens an image picker.
        press(AlertDialog.BUTTON_POSITIVE);
        // The picker trip may recreate the launcher: the result still targets the form.
        ShadowActivity.IntentForResult req = shadowOf(c.get()).getNextStartedActivityForResult();
        // recreate destroys and rebuilds the activity, so the result goes to a new instance with
        // the old request code.
        c.recreate();
        MainActivity a = c.get();
        // Builds a 224 x 384 sheet from Roms.sheet pixels and writes it as a PNG for the picker to
        // return.
        Bitmap sheet = Bitmap.createBitmap(Roms.sheet(), 224, 384, Bitmap.Config.ARGB_8888);
        File png = new File(a.getCacheDir(), "sheet.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            sheet.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        a.onActivityResult(req.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        settle(a);
        assertTrue(screen(a), screen(a).contains("Custom overworld sprite on for Fire Leo."));
        ModManager mods = new ModManager(files());
        LaunchConfig launch = mods.launchConfig();
        // Finds the replacement file stored under the fieldobj.bin@73 key, which the test reads as
        // the fitted sprite.
        File sprite = new File(launch.filePaths()[java.util.Arrays.asList(launch.fileKeys())
                .indexOf("datbin/com/fieldobj.bin@73")]);
        FieldSprite fitted = new FieldSprite(java.nio.file.Files.readAllBytes(sprite.toPath()));
        // The fitted sprite is expected to have 85 frames and more than two tiles.
        assertEquals(85, fitted.frames);
        assertTrue(fitted.tileCount() > 2);
        assertTrue(mods.isEnabled("transform.leo"));

        click(a, "Overworld sprite");
        // The neutral button removes the custom sheet, and the form falls back to a recolour of
        // Mega Man.
        press(AlertDialog.BUTTON_NEUTRAL);
        settle(a);
        assertFalse(FieldSprite.sheetFile(files(), GameProfile.LEO, "leo").isFile());
        assertTrue(screen(a).contains("Mega Man recoloured as Fire Leo"));
    }

    @Test
    public void cardPacksSwitchImportCheckAndRemove() throws Exception {
        Roms.place(files(), GameProfile.LEO);
        MainActivity a = launch().get();
        click(a, "Battle cards");
        ((Switch) row(a, "Starter Boost").getChildAt(1)).toggle();
        // Turning Starter Boost on builds a mod from it: one replaced text file by key and a cheat
        // the test checks for.
        settle(a);
        LaunchConfig launch = new ModManager(files()).launchConfig();
        assertEquals("datbin/eng/mess.bin@1249", launch.fileKeys()[0]);
        assertTrue(launch.cheatCodes()[0], launch.cheatCodes()[0].contains("120B8EAE 0000003C"));

        click(a, "Import a card pack");
        // A pack whose card names an unknown base is refused, and the message quotes that name.
        pickFile(a, file("bad.json", ("{\"format\":\"starforce-cards\",\"name\":\"Bad\","
                + "\"cards\":[{\"base\":\"Nope\",\"damage\":1}]}").getBytes(StandardCharsets.UTF_8)));
        assertTrue(screen(a), screen(a).contains("Failed: Unknown standard card: Nope"));
        click(a, "Import a card pack");
        // Base card 5 is renamed Big Gun with damage 99; import switches the pack on and lists the
        // card with its name and damage.
        pickFile(a, file("good.json", ("{\"format\":\"starforce-cards\",\"name\":\"Good\","
                + "\"cards\":[{\"base\":\"card 5\",\"name\":\"Big Gun\",\"damage\":99}]}").getBytes(StandardCharsets.UTF_8)));
        assertTrue(screen(a), screen(a).contains("Card pack Good is on (1 cards)."));
        assertTrue(screen(a).contains("Big Gun 99"));

        // Long-pressing a pack's row offers removal, confirmed with the positive button.
        row(a, "Good").performLongClick();
        press(AlertDialog.BUTTON_POSITIVE);
        settle(a);
        assertFalse(screen(a).contains("Big Gun"));
        assertEquals(Collections.singleton("starter-boost"), new CardPacks(files()).enabled());

        // A pack that only renames carries the name table and no code; beside Starter Boost, both.
        click(a, "Import a card pack");
        // Two renames and no damage changes.
        pickFile(a, file("names.json", ("{\"format\":\"starforce-cards\",\"name\":\"Only Names\","
                + "\"cards\":[{\"base\":\"40\",\"name\":\"Zap Ring\"},{\"base\":\"41\",\"name\":\"Wide Sword\"}]}")
                .getBytes(StandardCharsets.UTF_8)));
        assertTrue(screen(a), screen(a).contains("Card pack Only Names is on (2 cards)."));
        launch = new ModManager(files()).launchConfig();
        // With Starter Boost also on, the merged mod carries one file and one cheat.
        assertEquals(1, launch.fileCount());
        assertEquals(1, launch.cheatCount());
        ((Switch) row(a, "Starter Boost").getChildAt(1)).toggle();
        settle(a);
        launch = new ModManager(files()).launchConfig();
        // With Starter Boost off, only the name table remains: the file stays and the cheat goes.
        assertEquals("datbin/eng/mess.bin@1249", launch.fileKeys()[0]);
        assertEquals(0, launch.cheatCount());
        // A pack whose cards change nothing leaves no battle-cards mod.
        ((Switch) row(a, "Only Names").getChildAt(1)).toggle();
        // Only Names is switched off before Blank is imported, so no other pack contributes.
        settle(a);
        click(a, "Import a card pack");
        pickFile(a, file("blank.json", "{\"format\":\"starforce-cards\",\"name\":\"Blank\",\"cards\":[{\"base\":\"3\"}]}"
                .getBytes(StandardCharsets.UTF_8)));
        // A card with only a base changes nothing, so the pack being on leaves no mod installed at
        // all.
        assertTrue(screen(a), screen(a).contains("Card pack Blank is on (1 cards)."));
        assertTrue(new ModManager(files()).installed().isEmpty());
    }

    @Test
    public void voxelSwitchAndScreensNeedOpenGlEs3() throws Exception {
        MainActivity a = launch().get();
        // Robolectric reports no GL ES 3 by default, so the voxel switch shows its requirement and
        // turning it on stores nothing.
        assertTrue(screen(a).contains("Needs OpenGL ES 3"));
        ((Switch) row(a, "Voxel 3D mode").getChildAt(1)).setChecked(true);
        assertFalse(a.getSharedPreferences("settings", 0).getBoolean("voxel_ingame", true));

        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x30000;
        shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        // Going to settings and back rebuilds the home screen, after which the switch reflects the
        // new GL version.
        click(a, "⚙");
        a.onBackPressed();
        ((Switch) row(a, "Voxel 3D mode").getChildAt(1)).setChecked(true);
        assertTrue(a.getSharedPreferences("settings", 0).getBoolean("voxel_ingame", false));
        click(a, "3D screens");
        // Item 1 of the 3D screens picker stores both, and the switch's description says so.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("both", a.getSharedPreferences("settings", 0).getString("voxel_screens", null));
        assertTrue(screen(a).contains("Draws the game as 3D voxels (both screens)"));
    }

    private static byte[] zip(String json) throws IOException {
        // A mod package: mod.json naming arm9.bin as its arm9 file, plus 16 zero bytes for that
        // file.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            z.putNextEntry(new ZipEntry("mod.json"));
            z.write(json.getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("arm9.bin"));
            z.write(new byte[16]);
        }
        return bytes.toByteArray();
    }

    @Test
    public void modPackagesInstallSwitchReorderAndRemove() throws Exception {
        MainActivity a = launch().get();
        click(a, "More mods");
        // Two packages installed in order; each is answered through the picker and waits for its
        // job.
        for (String id : new String[]{"first", "second"}) {
            click(a, "Install a mod");
            pickFile(a, file(id + ".zip", zip("{\"schema\":2,\"game\":\"leo\",\"id\":\"" + id
                    + "\",\"name\":\"Mod " + id + "\",\"files\":{\"arm9\":\"arm9.bin\"}}")));
        }
        // Installing turns the mod on and says so.
        assertTrue(screen(a), screen(a).contains("Installed Mod second. It's on for the next start."));
        ModManager mods = new ModManager(files());
        ((Switch) row(a, "Mod first").getChildAt(1)).toggle();
        // A toggle is written at once, so a ModManager built before it sees the change.
        assertFalse(mods.isEnabled("first"));
        row(a, "Mod second").performLongClick();
        // Item 0 of the row's long-press menu moves the mod to the top of the installed order.
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("Mod second", mods.installed().get(0).name);
        row(a, "Mod first").performLongClick();
        // Item 2 uninstalls the mod and removes its row.
        shadowOf(dialog()).clickOnItem(2);
        assertEquals(1, mods.installed().size());
        assertFalse(screen(a).contains("Mod first"));
        // A package for another game is refused with its reason.
        click(a, "Install a mod");
        // The package names another game, and the refusal quotes both games.
        pickFile(a, file("other.zip", zip("{\"schema\":2,\"game\":\"black-ace\",\"id\":\"x\","
                + "\"name\":\"X\",\"files\":{\"arm9\":\"arm9.bin\"}}")));
        assertTrue(screen(a).contains("Failed: This mod targets black-ace, not Leo"));
    }

    @Test
    public void settingsSwitchesAndSaveExportAndImport() throws Exception {
        Roms.place(files(), GameProfile.LEO);
        MainActivity a = launch().get();
        click(a, "⚙");
        ((Switch) row(a, "Integer scaling").getChildAt(1)).toggle();
        assertTrue(a.getSharedPreferences("settings", 0).getBoolean("integer_scale", false));

        // A 500-byte header starting with ARDS, followed by 0x2000 bytes of 0xFF as the save body.
        byte[] save = new byte[500 + 0x2000];
        System.arraycopy("ARDS".getBytes(StandardCharsets.US_ASCII), 0, save, 0, 4);
        java.util.Arrays.fill(save, 500, save.length, (byte) 0xFF);
        click(a, "Import save");
        pickFile(a, file("ar.duc", save));
        assertTrue(screen(a), screen(a).contains("Save imported (Action Replay file unwrapped)"));
        // The header is stripped and the body kept: 500 + 0x2000 bytes in, 0x2000 out.
        assertEquals(0x2000, RomImporter.saveFile(files(), GameProfile.LEO).length());

        click(a, "Export save");
        File out = new File(a.getCacheDir(), "out.sav");
        // Export writes the same 8 KiB to the chosen file.
        pickFile(a, out);
        assertTrue(screen(a), screen(a).contains("Save exported (8 KiB)."));
        assertEquals(0x2000, out.length());

        click(a, "Import save");
        // 300 bytes matches no DS save size and is refused, with the size in the message.
        pickFile(a, file("tiny.sav", new byte[300]));
        assertTrue(screen(a).contains("Failed: Not a DS save (size 300 bytes)"));
    }

    @Test
    public void backClearsTheStatusAndAPickerResultSurvivesRecreation() throws Exception {
        ActivityController<MainActivity> c = launch();
        click(c.get(), "⚙");
        // From settings, the Black Ace entry opens a ROM picker.
        click(c.get(), "Black Ace");
        ShadowActivity.IntentForResult req = shadowOf(c.get()).getNextStartedActivityForResult();
        // The launcher is rebuilt while the picker is out; the result still reaches the new
        // instance and is checked as Black Ace's ROM.
        c.recreate();
        MainActivity a = c.get();
        a.onActivityResult(req.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file("x.nds", new byte[64]))));
        settle(a);
        assertTrue(screen(a), screen(a).contains("Wrong ROM for Black Ace"));
        click(a, "⚙");
        // The status survives a switch to settings.
        assertTrue(screen(a).contains("Wrong ROM for Black Ace"));
        // Back clears the status and returns to the home screen.
        a.onBackPressed();
        assertFalse(screen(a).contains("Wrong ROM"));
        assertTrue(screen(a).contains("MODS FOR"));
    }
}
