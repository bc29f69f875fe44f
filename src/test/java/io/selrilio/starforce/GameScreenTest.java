/*
 * Drives GameActivity under Robolectric as a player would, one game per test, and checks what
 * reaches the screen, the files dir, toasts and dialogs. Each test places ROM files with Roms and
 * calls start to build and resume the activity. It then hands the activity's content view a
 * bitmap-backed surface, so frames the core draws can be read back pixel by pixel. Input goes in
 * as touch and key events, and menu items are picked from the latest AlertDialog. Results arrive
 * asynchronously, so waitFor polls for them. The controller field is shared between start and
 * quit, which tears down whatever activity a test left running.
 */
package io.selrilio.starforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;

/** The game screen's jobs, through GameActivity and the stand-in core. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    /**
     * Surface size in pixels for a portrait 800 x 1280 screen; the layout arithmetic behind every
     * pixel check below is worked from these two values.
     */
    private static final int W = 800, H = 1280;
    /**
     * Set by start and read by quit; a test that starts twice replaces it, so quit sees only the
     * last activity.
     */
    private ActivityController<GameActivity> controller;

    @After
    public void quit() {
        // Skips an activity the test already destroyed itself to check what happens on quit, so it
        // is not torn down a second time.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    private static File files() {
        // The application files dir is the root given to Roms, ModManager, RomImporter and
        // FormSystem, so what the activity writes there is visible to the assertions.
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    private GameActivity start(GameProfile game) {
        // The game id extra tells GameActivity which profile to run; a missing ROM still yields an
        // activity, which then finishes itself.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra(GameProfile.EXTRA_GAME, game.id);
        // setup runs create, start and resume and makes the window visible; idle then drains the
        // main looper so toasts and dialogs posted during startup exist before the test looks.
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        // Robolectric's paused main looper runs posted messages only when told to, so every helper
        // that reads UI state calls this first.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls done up to 1000 times with a 10 ms sleep between, about ten seconds plus idle time,
     * then fails with what as the message; each round idles first so posts from worker threads are
     * delivered before the check.
     */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError(what);
    }

    /**
     * Hands a surface whose canvas is a bitmap to the target showing view. As on a device, frames
     * are drawn into a back buffer and shown whole when posted, so a read never sees half a frame.
     */
    private static Bitmap surface(View view) {
        // Front buffer returned to the test; only unlockCanvasAndPost writes to it.
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        // Back buffer that every lockCanvas draws into, copied whole to the front buffer on post.
        Bitmap back = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        // Always reports valid, so any isValid check made on the holder's surface passes.
        Surface valid = new Surface() {
            @Override
            public boolean isValid() {
                return true;
            }
        };
        // Size, format, type and callback methods do nothing; only the canvas, frame and surface
        // methods carry behaviour the drawing path reads.
        SurfaceHolder holder = new SurfaceHolder() {
            public void addCallback(Callback c) { }
            public void removeCallback(Callback c) { }
            public boolean isCreating() { return false; }
            public void setType(int t) { }
            public void setFixedSize(int w, int h) { }
            public void setSizeFromLayout() { }
            public void setFormat(int f) { }
            public void setKeepScreenOn(boolean on) { }
            // Each lock wraps the same back bitmap in a new Canvas, so a frame draws over the
            // previous frame's pixels unless it clears them.
            public Canvas lockCanvas() { return new Canvas(back); }
            public Canvas lockCanvas(Rect r) { return lockCanvas(); }
            public Canvas lockHardwareCanvas() { return lockCanvas(); }
            public void unlockCanvasAndPost(Canvas c) {
                // One drawBitmap copies the finished frame, so the front bitmap changes only
                // between frames.
                new Canvas(bitmap).drawBitmap(back, 0, 0, null);
            }
            // Reports the full W x H frame, matching the size passed to surfaceChanged.
            public Rect getSurfaceFrame() { return new Rect(0, 0, W, H); }
            public Surface getSurface() { return valid; }
        };
        // Feeds the fake holder to every callback the view registered on Robolectric's holder, in
        // a real surface's order: created, then changed to W x H with format 0.
        for (SurfaceHolder.Callback c : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(holder);
            c.surfaceChanged(holder, 0, W, H);
        }
        return bitmap;
    }

    private static View content(GameActivity a) {
        // First child of the window's content frame, which is the view GameActivity set as its
        // content.
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are both now, with no meta state; the event goes straight to
        // the view rather than through the window.
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Opens the menu with Back and picks the item that starts with label. */
    private static void menu(GameActivity a, String label) {
        // Only the key-up of Back is sent; the test expects that alone to open the in-game menu.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Idles so the dialog is shown and ShadowAlertDialog records it as the latest.
        idle();
        choose(label);
    }

    private static void choose(String label) {
        // Reads the latest dialog shown anywhere, so it must run right after the action that
        // opened the menu.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = d.getListView();
        // Matches by prefix, so an item whose label ends in a current value, such as a layout
        // name, can be picked by its start; the first match wins.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).toString().startsWith(label)) {
                shadowOf(d).clickOnItem(i);
                idle();
                return;
            }
        // Fails with the label when no item starts with it.
        throw new AssertionError(label + " not in the menu");
    }

    private static boolean toasted(String text) {
        // Idles first, so a toast posted from a worker has been shown before ShadowToast is asked.
        idle();
        return ShadowToast.showedToast(text);
    }

    /** Whether the stand-in core lit this point of the (scaled) top screen's key bars. */
    private static boolean lit(Bitmap b, int x, int y) {
        // Only opaque white counts; gradient, grid or translucent pixels never read as lit.
        return b.getPixel(x, y) == 0xFFFFFFFF;
    }

    @Test
    public void gameRunsFramesDrawsBothScreensAndKeepsTheBatterySave() throws Exception {
        Roms.place(files(), GameProfile.LEO);
        // A generated mod with one cheat and no files; its name is expected in the start toast as
        // Mods: Extra.
        new ModManager(files()).installGenerated("extra", "Extra", "", Collections.emptyMap(),
                Collections.singletonList(new LaunchConfig.Cheat("x", "02000000 00000001")));
        GameActivity a = start(GameProfile.LEO);
        Bitmap screen = surface(content(a));
        File save = RomImporter.saveFile(files(), GameProfile.LEO);
        // The battery save appears only after frames have run, so this wait also shows the core is
        // running.
        waitFor("battery save after a second", save::isFile);
        // 0x80000 bytes is 512 KiB, the save size the test expects for this profile.
        assertEquals(0x80000, save.length());
        assertTrue(toasted("Mods: Extra"));
        // Stacked at 3.125x: the top screen's gradient from y 40, the bottom's grid from y 640.
        assertEquals(0x80, screen.getPixel(400, 300) & 0xFF);
        // Stacked numbers: 256 x 3.125 = 800 wide and 192 x 3.125 = 600 tall per screen. The pair
        // is 1200 tall, and centring it in 1280 leaves 40 above. So y 300 falls in the top screen
        // and y 900 in the bottom one, which spans 640 to 1240.
        int bottom = screen.getPixel(400, 900);
        // The point may land on either of the grid's two colours, so both are accepted and the hex
        // value is reported on failure.
        assertTrue(Integer.toHexString(bottom), bottom == 0xFF101830 || bottom == 0xFF3050A0);
        // y 10 lies in the 40-pixel margin above the top screen, which stays black.
        assertEquals(0xFF000000, screen.getPixel(400, 10));
        assertTrue(save.delete());
        Thread.sleep(100); // frames run on, so the save changes again (the core counts play time)
        // Quitting through the menu is expected to finish the activity and, once it is destroyed,
        // to write the save again even though it was just deleted.
        menu(a, "Quit to library");
        assertTrue(a.isFinishing());
        // Destroyed here rather than in quit so the save check below runs after teardown; quit
        // then skips this controller.
        controller.pause().stop().destroy();
        assertTrue("save written on quit", save.isFile());
    }

    @Test
    public void startIsRefusedWithoutRomAndCoreErrorsShowCannotStart() throws Exception {
        // No ROM has been placed, so the start is refused at once: the activity finishes itself
        // and toasts the reason.
        GameActivity a = start(GameProfile.ZERKER_NINJA);
        assertTrue(a.isFinishing());
        assertTrue(toasted("Import the Zerker × Ninja ROM first."));

        File rom = Roms.place(files(), GameProfile.ZERKER_NINJA);
        // A single zero byte written at offset 0x15C is enough for the core to reject the image;
        // its "Not a DS image" message is expected in the error dialog.
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(rom, "rw")) {
            f.seek(0x15C);
            f.write(0);
        }
        start(GameProfile.ZERKER_NINJA);
        // The core's error comes back asynchronously, so the dialog is polled for rather than
        // checked once.
        waitFor("error dialog", () -> ShadowAlertDialog.getLatestDialog() != null);
        assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString()
                .equals("Cannot start Zerker × Ninja"));
        assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString()
                .startsWith("Not a DS image"));
        // Destroyed before the next start so only one game activity runs at a time.
        controller.pause().stop().destroy();

        // Placing the ROM again overwrites the damaged copy.
        Roms.place(files(), GameProfile.ZERKER_NINJA);
        ModManager mods = new ModManager(files(), GameProfile.ZERKER_NINJA);
        // Registers a mod that replaces one ROM file by key, then deletes its files directory, so
        // the mod stays installed but its file is gone.
        mods.installGenerated("gone", "Gone", "", Collections.singletonMap("datbin/com/models.bin@3", new byte[4]));
        ModManager.erase(new File(files(), "mods-zerker-ninja/gone/files"));
        start(GameProfile.ZERKER_NINJA);
        // The missing mod file should be reported by its key in the error dialog.
        waitFor("mod error", () -> ShadowAlertDialog.getLatestDialog() != null
                && shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString()
                .startsWith("Cannot read the mod file for datbin/com/models.bin@3"));
    }

    @Test
    public void statesSaveAndLoadAndATransformationReloadCarriesTheGameOver() throws Exception {
        Roms.place(files(), GameProfile.LEO);
        GameActivity a = start(GameProfile.LEO);
        Bitmap screen = surface(content(a));
        // Saves to slot 1, the slot whose file is checked below.
        menu(a, "Save state");
        waitFor("state saved", () -> toasted("State saved"));
        assertTrue(RomImporter.stateFile(files(), GameProfile.LEO, 1).isFile());
        menu(a, "Load state");
        waitFor("state loaded", () -> toasted("State loaded"));
        // Overwrites slot 1 with a gzip stream of 64 zero bytes: valid compression, but not a
        // state this core wrote, so loading it must be refused.
        try (java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(
                new java.io.FileOutputStream(RomImporter.stateFile(files(), GameProfile.LEO, 1)))) {
            out.write(new byte[64]);
        }
        menu(a, "Load state");
        waitFor("foreign state refused", () -> toasted("State is incompatible"));

        menu(a, "Transformation: none");
        // The game holds behind the picker: the top screen's gradient stops and the menu stays open.
        Thread.sleep(300);
        // Two reads 300 ms apart must match; with frames running, the gradient would change
        // between them.
        int held = screen.getPixel(400, 300);
        Thread.sleep(300);
        assertEquals(held, screen.getPixel(400, 300));
        // menuOpen is private, so it is read by reflection; it stays true while the picker dialog
        // is up.
        java.lang.reflect.Field menuOpen = GameActivity.class.getDeclaredField("menuOpen");
        menuOpen.setAccessible(true);
        assertTrue(menuOpen.getBoolean(a));
        choose("Fire Leo");
        // Picking a form applies it from the next battle and closes the menu, clearing menuOpen.
        waitFor("form reloaded", () -> toasted("Fire Leo from the next battle"));
        assertFalse(menuOpen.getBoolean(a));
        // Fire Leo's stored form id is leo.
        assertEquals("leo", FormSystem.active(files(), GameProfile.LEO));
    }

    @Test
    public void touchButtonsPressKeysTheBottomScreenIsTheStylusAndMenuOpens() throws Exception {
        Roms.place(files(), GameProfile.LEO);
        GameActivity a = start(GameProfile.LEO);
        View view = content(a);
        Bitmap screen = surface(view);
        // A sits right of the face-button cross, beside the bottom screen's middle.
        touch(view, MotionEvent.ACTION_DOWN, W - 16 - 26, 940);
        // The A press point is x 758: 800 minus 16 minus 26. The lit point (31, 618) maps to DS
        // (9, 184) on the top screen, from 31 / 3.125 = 9.9 and (618 - 40) / 3.125 = 184.96.
        waitFor("A lights its bar", () -> lit(screen, 31, 618));
        touch(view, MotionEvent.ACTION_UP, W - 16 - 26, 940);
        // Waiting for the bar to go dark shows the release reached the core, not only the press.
        waitFor("A released", () -> !lit(screen, 31, 618));
        // DS (128, 100) on the bottom screen: the core draws its cross there.
        touch(view, MotionEvent.ACTION_DOWN, 401, 953);
        // The cross runs through the touch point: (401, 700) lies on its vertical line and (100,
        // 953) on its horizontal one, both yellow.
        waitFor("stylus cross", () -> screen.getPixel(401, 700) == 0xFFFFFF00 && screen.getPixel(100, 953) == 0xFFFFFF00);
        touch(view, MotionEvent.ACTION_UP, 401, 953);
        // y 36 is above the top screen, which starts at y 40; a tap there opens the menu.
        touch(view, MotionEvent.ACTION_DOWN, W / 2f, 36);
        idle();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void gamepadAndKeyboardPlayAndThePadHidesTheButtons() throws Exception {
        Roms.place(files(), GameProfile.LEO);
        GameActivity a = start(GameProfile.LEO);
        Bitmap screen = surface(content(a));
        // Keyboard X maps to the DS A button, whose bar is the lit point.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
        waitFor("keyboard X is A", () -> lit(screen, 31, 618));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_X));
        // Arguments are down and event time 0, repeat 0, meta 0, device id 1, scan code 0, flags 0
        // and SOURCE_GAMEPAD. The pad's B maps to DS A by physical position rather than by label.
        KeyEvent pad = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 0, 0, 1, 0, 0,
                InputDevice.SOURCE_GAMEPAD);
        a.dispatchKeyEvent(pad);
        waitFor("pad B is A by position", () -> lit(screen, 31, 618));
        // The pad's MODE button, down then up, opens the menu. A pad press is expected to have
        // hidden the touch buttons, so choose fails unless the menu offers to show them again.
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_MODE, 0, 0, 1, 0, 0,
                InputDevice.SOURCE_GAMEPAD));
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_MODE, 0, 0, 1, 0, 0,
                InputDevice.SOURCE_GAMEPAD));
        idle();
        choose("Show touch controls");
    }

    @Test
    public void layoutModesFromTheMenuAndASecondDisplay() throws Exception {
        Roms.place(files(), GameProfile.LEO);
        GameActivity a = start(GameProfile.LEO);
        Bitmap screen = surface(content(a));
        // Each layout pick moves to the next mode, auto to stacked and stacked to side, as the
        // stored preference confirms.
        menu(a, "Screen layout: auto");
        menu(a, "Screen layout: stacked");
        assertEquals("side", a.getSharedPreferences("settings", 0).getString("layout", null));
        // Side by side at 1.5625x: both screens 400 x 300 from y 490, the bottom one on the right.
        waitFor("side by side", () -> screen.getPixel(610, 610) == 0xFF101830);
        // Side by side at 1.5625: 256 x 1.5625 = 400 and 192 x 1.5625 = 300, so the two screens
        // fill the width and stand 300 tall. Centring gives (1280 - 300) / 2 = 490. (600, 300)
        // lies above them and is black; (610, 610) lies inside the right-hand bottom screen.
        assertEquals(0xFF000000, screen.getPixel(600, 300));
        // Torn down so the next start sees the new display from creation.
        controller.pause().stop().destroy();

        // Adds an external 1920 x 1080 landscape display and flags it for presentations, which
        // GameActivity is expected to use for the bottom screen.
        int id = ShadowDisplayManager.addDisplay("w1920dp-h1080dp-land-mdpi", Display.TYPE_EXTERNAL);
        DisplayManager dm = (DisplayManager) RuntimeEnvironment.getApplication().getSystemService(Context.DISPLAY_SERVICE);
        shadowOf(dm.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION);
        a = start(GameProfile.LEO);
        Bitmap device = surface(content(a));
        // The device keeps the top screen alone; the bottom one is on the external display.
        waitFor("top only", () -> (device.getPixel(400, 400) & 0xFF) == 0x80 && device.getPixel(400, 1100) == 0xFF000000);
        // Dismissing the presentation stands for the external display going away.
        android.app.Presentation p = presentation(a);
        assertNotNull(p);
        p.dismiss();
        idle();
        // Without it the device shows both screens again, side by side as chosen above.
        waitFor("both again", () -> device.getPixel(610, 610) == 0xFF101830);
    }

    private static android.app.Presentation presentation(GameActivity a) throws Exception {
        // presentation is a private field of GameActivity, so it is read by reflection.
        java.lang.reflect.Field f = GameActivity.class.getDeclaredField("presentation");
        f.setAccessible(true);
        return (android.app.Presentation) f.get(a);
    }

    @Test
    public void voxelModeStartsTurnsTakesTheStylusSwitchesLiveAndFallsBack() throws Exception {
        Roms.place(files(), GameProfile.LEO);
        ConfigurationInfo gl = new ConfigurationInfo();
        // 0x30000 is Android's encoding of OpenGL ES 3.0, with the major version in the high 16
        // bits; voxel mode needs it to start.
        gl.reqGlEsVersion = 0x30000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gl);
        // commit writes synchronously, so the activity reads these settings at creation.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putBoolean("voxel_ingame", true).putString("voxel_screens", "both").commit();
        GameActivity a = start(GameProfile.LEO);
        ViewGroup root = (ViewGroup) content(a);
        // With voxel mode on, the content view is a group: the GL view first and a touch overlay
        // second.
        assertTrue(root.getChildAt(0) instanceof GLSurfaceView);
        assertTrue(toasted("Voxel mod on. Drag the top screen to rotate."));
        View overlay = root.getChildAt(1);
        // Gives the overlay the full 800 x 1280 bounds before any touch is sent.
        overlay.layout(0, 0, W, H);
        // Stacked: a drag across the top screen turns the view.
        touch(overlay, MotionEvent.ACTION_DOWN, 300, 300);
        touch(overlay, MotionEvent.ACTION_MOVE, 400, 300);
        touch(overlay, MotionEvent.ACTION_UP, 400, 300);
        VoxelRenderer voxel = renderer(a);
        // A 100-pixel horizontal drag over the top screen yields yaw 20, 0.2 per pixel; yaw is
        // reset to 0 so later steps start square.
        assertEquals(20f, voxel.yaw, 0.01f);
        voxel.yaw = 0;
        // The bottom screen, drawn in 3D, still takes the stylus.
        touch(overlay, MotionEvent.ACTION_DOWN, 401, 953);
        // The stylus point is read from the activity's private dsX and dsY; 401, 953 maps to 128,
        // 100 as in the flat layout.
        assertEquals(128, field(a, "dsX"));
        assertEquals(100, field(a, "dsY"));
        touch(overlay, MotionEvent.ACTION_UP, 401, 953);

        // The item shows the current state, so picking "on" turns voxel mode off, restores the
        // plain SurfaceView and clears the stored setting.
        menu(a, "Voxel 3D: on");
        assertTrue(content(a) instanceof SurfaceView);
        assertFalse(a.getSharedPreferences("settings", 0).getBoolean("voxel_ingame", true));
        // Picking it again turns voxel mode back on with a new renderer, so the renderer is
        // fetched again for its failure hook.
        menu(a, "Voxel 3D: off");
        voxel = renderer(a);
        // onFailure is a private Consumer of a reason string; calling it here acts as a failed GL
        // context.
        java.lang.reflect.Field fail = VoxelRenderer.class.getDeclaredField("onFailure");
        fail.setAccessible(true);
        ((java.util.function.Consumer<String>) fail.get(voxel)).accept("no context");
        idle();
        // Failure names the reason in the toast, falls back to the plain screen and switches the
        // stored setting off.
        assertTrue(toasted("Voxel mod failed (no context); using the normal screen."));
        assertTrue(content(a) instanceof SurfaceView);
        assertFalse(a.getSharedPreferences("settings", 0).getBoolean("voxel_ingame", true));
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only in the object's own runtime class, not its superclasses.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static VoxelRenderer renderer(GameActivity a) throws Exception {
        // The voxel renderer hangs off the activity's mainTarget object, not the activity itself.
        Object target = field(a, "mainTarget");
        return (VoxelRenderer) field(target, "voxel");
    }
}
