/*
 * Runs one game session: it loads the chosen game profile, builds a display target for the device
 * screen and, when a presentation display exists, a second one, then starts a dedicated emulator
 * thread that steps the native core at the DS frame rate. Touch handlers and the gamepad mapper
 * write input into volatile fields, and the emulator thread reads them each frame. Work that
 * touches the core (save state, load state, transformation swaps) is queued from the UI thread and
 * drained by the emulator thread between frames. Each frame reaches the screen through a canvas
 * blit or a voxel GL renderer. The menus pause the thread through a monitor gate and resume it
 * when the dialog closes.
 */
package io.selrilio.starforce;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Presentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Runs one game: owns the emulator thread, the OpenGL view and the touch controls. */
public final class GameActivity extends Activity {

    /** One output surface on a display, with its screen layout and touch handling. */
    private final class Target implements SurfaceHolder.Callback, View.OnTouchListener {
        /**
         * Only the primary (device-screen) target draws the touch controls, hit-tests them and
         * writes touchKeys; the presentation target treats every finger as a stylus candidate.
         */
        final boolean primary;
        /**
         * A null renderer selects the software path, where the emulator thread locks this target's
         * SurfaceView canvas and draws both screens itself.
         */
        final VoxelRenderer voxel;
        final View view;
        /**
         * glView and overlay are only set on the voxel path and stay null on the software path;
         * the null checks in onPause, onResume and switchRenderer rely on that.
         */
        GLSurfaceView glView;
        View overlay;
        /**
         * holder, layout and the size are written on the UI thread and read by the emulator
         * thread, so they are volatile and readers copy them into locals before use.
         */
        volatile SurfaceHolder holder;
        volatile ScreenLayout layout;
        volatile int width, height;
        /**
         * dragId of -1 means no finger is rotating the voxel view; dragX is that finger's last x,
         * used to turn each move into a delta.
         */
        private float dragX = -1;
        private int dragId = -1;

        Target(Context ctx, boolean primary, VoxelRenderer voxel) {
            this.primary = primary;
            this.voxel = voxel;
            if (voxel == null) {
                // Software path: the emulator thread blits both screens into this surface.
                SurfaceView sv = new SurfaceView(ctx);
                sv.getHolder().addCallback(this);
                view = sv;
            } else {
                // Voxel path renders on demand at emu rate; the overlay view draws the
                // touch pad on top of the GL surface.
                FrameLayout root = new FrameLayout(ctx);
                // ES 3 context with the renderer's own config chooser; RENDERMODE_WHEN_DIRTY means
                // a frame is drawn only when the emulator thread calls requestRender, so rendering
                // follows the emulator rate and not the display refresh.
                glView = new GLSurfaceView(ctx);
                glView.setEGLContextClientVersion(3);
                glView.setEGLConfigChooser(new VoxelRenderer.ConfigChooser());
                glView.setRenderer(voxel);
                glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                overlay = new View(ctx) {
                    @Override
                    protected void onSizeChanged(int w, int h, int ow, int oh) {
                        // The GL path has no SurfaceHolder callback of its own, so the overlay's
                        // size change is what computes the layout and lays out the controls there.
                        relayout(w, h);
                    }

                    @Override
                    protected void onDraw(Canvas canvas) {
                        // Draws the controls with the key mask last recorded by drawTarget, so
                        // pressed buttons show highlighted.
                        if (primary) controls.draw(canvas, lastKeys);
                    }
                };
                root.addView(glView, new FrameLayout.LayoutParams(-1, -1));
                root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
                view = root;
            }
            (overlay != null ? overlay : view).setOnTouchListener(this);
            view.setFocusable(true);
        }

        @Override
        public void surfaceCreated(SurfaceHolder h) {
            holder = h;
        }

        @Override
        public void surfaceChanged(SurfaceHolder h, int fmt, int w, int hgt) {
            holder = h;
            // Each resize or rotation recomputes the layout, so the touch mapping and the drawing
            // rectangles always match the current surface size.
            relayout(w, hgt);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder h) {
            // Clearing the holder makes drawTarget skip this surface instead of locking a canvas
            // on a destroyed surface.
            holder = null;
        }

        /**
         * Picks the screen mode for this target, computes screen rectangles with the optional
         * integer scaling, lays out controls only on the primary target (scaled by display
         * density) and gives the voxel renderer the layout plus the surface height.
         */
        void relayout(int w, int h) {
            width = w;
            height = h;
            layout = ScreenLayout.compute(modeFor(this, w, h), w, h,
                    prefs.getBoolean("integer_scale", false));
            if (primary) {
                controls.layout(w, h, layout, getResources().getDisplayMetrics().density);
            }
            if (voxel != null) {
                voxel.setLayout(layout, h);
                if (glView != null) glView.requestRender();
            }
        }

        // Drag-to-rotate on the top screen. Only the first finger to land on it drives
        // the yaw, so it never fights the controls or a second finger's touch.
        private void voxelDrag(MotionEvent e, ScreenLayout l) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN: {
                    int i = e.getActionIndex();
                    float x = e.getX(i), y = e.getY(i);
                    // Starts a drag only when no drag is active, the finger lands inside the top
                    // screen's rectangle (left and top edges inclusive, right and bottom
                    // exclusive) and it is not on a control, where hit returns 0.
                    if (dragId < 0 && ScreenLayout.visible(l.top) && x >= l.top[0]
                            && x < l.top[2] && y >= l.top[1] && y < l.top[3]
                            && controls.hit(x, y) == 0) {
                        dragId = e.getPointerId(i);
                        dragX = x;
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (dragId < 0) break;
                    int i = e.findPointerIndex(dragId);
                    if (i >= 0) {
                        // Each pixel of horizontal movement adds 0.2 to the yaw, clamped to the
                        // range -60 to 60; from a yaw of 50, a 100 px drag to the right adds 20
                        // and is clamped to 60.
                        voxel.yaw = Math.max(-60f,
                                Math.min(60f, voxel.yaw + (e.getX(i) - dragX) * 0.2f));
                        dragX = e.getX(i);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_UP:
                    // UP and CANCEL end any drag; POINTER_UP ends it only when the lifting finger
                    // is the one doing the drag, so lifting another finger leaves the rotation
                    // going.
                    if (e.getActionMasked() != MotionEvent.ACTION_POINTER_UP
                            || e.getPointerId(e.getActionIndex()) == dragId) {
                        dragId = -1;
                    }
                    break;
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            // The volatile layout is read once, so one event uses a single layout even if a
            // relayout happens meanwhile.
            ScreenLayout l = layout;
            // Before the first layout there is nothing to hit-test against, so the touch is
            // consumed and ignored.
            if (l == null) return true;
            if (voxel != null) voxelDrag(e, l);
            int action = e.getActionMasked();
            int keys = 0, tx = 0, ty = 0;
            boolean touching = false;
            for (int i = 0; i < e.getPointerCount(); i++) {
                // A lifting finger is still reported in this event; skipping it makes its key or
                // stylus point drop out of the state rebuilt below.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                        || (action == MotionEvent.ACTION_POINTER_UP && i == e.getActionIndex())) {
                    continue; // that finger is lifting
                }
                float x = e.getX(i), y = e.getY(i);
                // Only the primary target has controls, so on the second display the key is 0 and
                // every finger falls through to the stylus mapping.
                int key = primary ? controls.hit(x, y) : 0;
                if (key == TouchControls.MENU) {
                    // The menu opens only when a finger comes down on its button; moves of a
                    // finger already held there do nothing.
                    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                        runOnUiThread(() -> openMenu());
                    }
                } else if (key != 0) {
                    keys |= key;
                } else {
                    // Even a voxel-mode bottom screen takes touches: unproject back to
                    // the game's coordinates so the stylus works on it floating in 3D.
                    int[] p = voxel != null && voxel.bottomIn3D() && ScreenLayout.visible(l.bottom)
                            ? voxel.unprojectBottom(x, y) : l.toTouch(x, y);
                    if (p != null && !touching) {
                        touching = true;
                        tx = p[0];
                        ty = p[1];
                    }
                }
            }
            // Touch state is owned by the primary target; two surfaces must not fight
            // over it frame to frame.
            if (primary) touchKeys = keys;
            // A stale second target left behind by switchRenderer no longer matches secondTarget
            // and cannot write the stylus; a target whose layout hides the bottom screen leaves
            // the stylus to the target that shows it.
            if (primary || secondTarget == this) {
                if (ScreenLayout.visible(l.bottom)) {
                    dsTouching = touching;
                    dsX = tx;
                    dsY = ty;
                }
            }
            return true;
        }
    }

    /**
     * Replaced on the UI thread by switchRenderer and the presentation callbacks while the
     * emulator thread reads them every frame, hence volatile.
     */
    private volatile Target mainTarget;
    private volatile Target secondTarget;

    /**
     * With a second display the device screen shows only the top screen and the presentation only
     * the bottom; otherwise "stacked", "side" or, for any other value, the automatic choice from
     * the surface size.
     */
    private ScreenLayout.Mode modeFor(Target target, int w, int h) {
        // With a second display each one shows a single DS screen; otherwise the
        // layout preference decides.
        if (secondTarget != null) {
            return target.primary ? ScreenLayout.Mode.TOP_ONLY : ScreenLayout.Mode.BOTTOM_ONLY;
        }
        String mode = prefs.getString("layout", "auto");
        if (mode.equals("stacked")) return ScreenLayout.Mode.STACKED;
        if (mode.equals("side")) return ScreenLayout.Mode.SIDE_BY_SIDE;
        return ScreenLayout.autoMode(w, h);
    }

    /**
     * The same rate is passed to the native core and to the AudioTrack, so the samples the core
     * makes play at their own speed.
     */
    private static final int AUDIO_RATE = 48000;
    /**
     * Frame period is 1e9 / 59.8261 ≈ 16,715,112 ns after the long cast, slightly longer than a 60
     * Hz frame.
     */
    private static final double DS_FPS = 59.8261;

    private EmuThread emu;
    private SharedPreferences prefs;
    private Presentation presentation;

    private final TouchControls controls = new TouchControls();
    private final GamepadMapper pad = new GamepadMapper();
    /**
     * UI actions that touch the core are queued here and run on the emulator thread at the top of
     * a frame, so those core calls never overlap with runFrame.
     */
    private final ConcurrentLinkedQueue<Runnable> commands = new ConcurrentLinkedQueue<>();

    /**
     * Set while a menu dialog is open; it blocks a second menu and keeps onResume from unpausing
     * behind the dialog.
     */
    private volatile boolean menuOpen;
    private volatile boolean fastForward;
    /**
     * ORed each frame with the gamepad's mask to form the DS key state.
     */
    private volatile int touchKeys;
    private volatile boolean dsTouching;
    private volatile int dsX, dsY;
    /**
     * Key mask last drawn on the voxel overlay; drawTarget compares against it to decide whether
     * the overlay needs a redraw.
     */
    private volatile int lastKeys;

    private GameProfile game;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        try {
            String gameId = getIntent().getStringExtra(GameProfile.EXTRA_GAME);
            // A missing extra falls back to "leo"; an id fromId rejects throws
            // IllegalArgumentException, whose message is shown before the activity closes.
            game = GameProfile.fromId(gameId != null ? gameId : "leo");
        } catch (IllegalArgumentException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        pad.swapFaceButtons = prefs.getBoolean("swap_face", false);
        controls.visible = prefs.getBoolean("touch_controls", true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The ROM must be importable and present before any view or thread is built, otherwise the
        // activity closes with a hint.
        if (!RomImporter.isPlayable(getFilesDir(), game)) {
            Toast.makeText(this, "Import the " + game.label + " ROM first.",
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The voxel renderer is used only when the preference is on and the device reports GLES 3.
        mainTarget = new Target(this, true, voxelModEnabled() ? newVoxelRenderer() : null);
        setContentView(mainTarget.view);
        if (mainTarget.voxel != null) {
            Toast.makeText(this, "Voxel mod on. Drag the top screen to rotate.",
                    Toast.LENGTH_SHORT).show();
        }
        immersive();

        if (prefs.getBoolean("dual_screen", true)) attachSecondDisplay();

        // The thread starts last because run reads prefs, game and mainTarget at once, and
        // mainTarget must be non-null by then.
        emu = new EmuThread();
        emu.start();
    }

    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private void attachSecondDisplay() {
        DisplayManager dm = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        // Takes the first display in the presentation category; with none, the game stays on the
        // device screen alone.
        Display[] displays = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (displays.length == 0) return;

        presentation = new Presentation(this, displays[0]) {
            @Override
            protected void onCreate(Bundle state) {
                super.onCreate(state);
                // The presentation window never takes focus, so key events reach the activity; the
                // dispatch overrides below forward any that still arrive here.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                setCancelable(false);
                setCanceledOnTouchOutside(false);
                // The second target is built in the presentation's onCreate, which runs during
                // show(), so secondTarget is set by the time relayoutAll runs after show.
                secondTarget = new Target(getContext(), false,
                        voxelModEnabled() ? newVoxelRenderer() : null);
                setContentView(secondTarget.view);
            }

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                return GameActivity.this.dispatchKeyEvent(event);
            }

            @Override
            public boolean dispatchGenericMotionEvent(MotionEvent event) {
                return GameActivity.this.dispatchGenericMotionEvent(event);
            }

            // Back on the second display opens the game menu instead of dismissing the
            // presentation, which setCancelable(false) also prevents.
            @Override
            public void onBackPressed() {
                openMenu();
            }
        };
        try {
            presentation.show();
            // When the display goes away, clearing secondTarget and relaying out puts the device
            // screen back on the layout preference instead of top-only.
            presentation.setOnDismissListener(d -> {
                secondTarget = null;
                presentation = null;
                relayoutAll();
            });
            // The device screen was laid out before secondTarget existed; relaying out now
            // switches it to top-only.
            relayoutAll();
        } catch (WindowManager.InvalidDisplayException e) {
            presentation = null;
            secondTarget = null;
        }
    }

    /**
     * Targets still at width 0 have not been sized and are skipped; their first surface or size
     * callback computes the layout.
     */
    private void relayoutAll() {
        Target m = mainTarget;
        if (m != null && m.width > 0) m.relayout(m.width, m.height);
        Target s = secondTarget;
        if (s != null && s.width > 0) s.relayout(s.width, s.height);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Dialogs and toasts can bring the system bars back; immersive mode is applied again
        // whenever the window regains focus.
        if (hasFocus) immersive();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (emu != null) emu.setPaused(true);
        // GL views are paused with the activity so their render threads stop while it is in the
        // background.
        if (mainTarget != null && mainTarget.glView != null) mainTarget.glView.onPause();
        if (secondTarget != null && secondTarget.glView != null) secondTarget.glView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mainTarget != null && mainTarget.glView != null) mainTarget.glView.onResume();
        if (secondTarget != null && secondTarget.glView != null) secondTarget.glView.onResume();
        // While no presentation is attached, each resume checks again for a second display, so one
        // plugged in while the game was in the background is picked up.
        if (emu != null && presentation == null && prefs.getBoolean("dual_screen", true)) {
            attachSecondDisplay();
        }
        // The game stays paused if a menu was open when the activity went to the background.
        if (emu != null && !menuOpen) emu.setPaused(false);
    }

    // --- Visual mods -----------------------------------------------------

    private boolean voxelModEnabled() {
        return prefs.getBoolean("voxel_ingame", false) && gles3();
    }

    private boolean gles3() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // reqGlEsVersion packs the major version in the high 16 bits and the minor in the low, so
        // 0x30000 means ES 3.0 or later.
        return am != null
                && am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x30000;
    }

    private VoxelRenderer newVoxelRenderer() {
        // A "bottom" value gives the flags (false, true), "top" gives (true, false) and any other
        // value gives (true, true).
        String screens = prefs.getString("voxel_screens", "bottom");
        // The failure callback can arrive from the GL thread, so it hops to the UI thread, turns
        // the preference off and falls back to the software path.
        return new VoxelRenderer(loadVisualMod(), reason -> runOnUiThread(() -> {
            Toast.makeText(this, "Voxel mod failed (" + reason + "); using the normal screen.",
                    Toast.LENGTH_LONG).show();
            prefs.edit().putBoolean("voxel_ingame", false).apply();
            switchRenderer(false);
        }), !screens.equals("bottom"), !screens.equals("top"));
    }

    /** Rebuilds the display targets around the other renderer, mid-game. */
    private void switchRenderer(boolean voxel) {
        // No rebuild while the activity is closing.
        if (isFinishing()) return;
        if (voxel && !gles3()) {
            Toast.makeText(this, "This device doesn't support OpenGL ES 3, which the"
                    + " voxel mod needs.", Toast.LENGTH_LONG).show();
            return;
        }
        Target old = mainTarget;
        // A request for the mode already in use does nothing; when both renderers report a
        // failure, only the first call rebuilds the targets.
        if (old != null && (old.voxel != null) == voxel) return;
        mainTarget = new Target(this, true, voxel ? newVoxelRenderer() : null);
        setContentView(mainTarget.view);
        // The old GL view is paused after the new content view is set, so its render thread stops
        // once it is detached.
        if (old != null && old.glView != null) old.glView.onPause();
        Presentation p = presentation;
        Target oldSecond = secondTarget;
        // The second target is rebuilt only if a presentation is showing and already has one, and
        // it takes the same renderer kind as the device screen.
        if (p != null && oldSecond != null) {
            secondTarget = new Target(p.getContext(), false, voxel ? newVoxelRenderer() : null);
            p.setContentView(secondTarget.view);
            if (oldSecond.glView != null) oldSecond.glView.onPause();
        }
        immersive();
        Toast.makeText(this, voxel ? "Voxel mod on. Drag the top screen to rotate."
                : "Voxel mod off", Toast.LENGTH_SHORT).show();
    }

    /**
     * A visual-mod.json in the app's files directory takes precedence over the bundled asset; any
     * read or parse error returns null, which goes to the renderer as is.
     */
    private VisualMod loadVisualMod() {
        try {
            File external = new File(getFilesDir(), "visual-mod.json");
            try (InputStream in = external.exists()
                    ? new FileInputStream(external)
                    : getAssets().open("dramatic-voxel.json");
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                return VisualMod.parse(out.toString("UTF-8"));
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        // shutdown waits up to 3 s for the thread, whose finally block flushes the save, before
        // the presentation and the activity go away.
        if (emu != null) emu.shutdown();
        if (presentation != null) presentation.dismiss();
        super.onDestroy();
    }

    // --- Input -----------------------------------------------------------

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_BUTTON_MODE) {
            // Back and the pad's mode button open the menu.
            if (event.getAction() == KeyEvent.ACTION_UP) openMenu();
            return true;
        }
        // pad.onKey returns true for mapped buttons; those are consumed here and never reach the
        // default handling.
        if (pad.onKey(code, event.getAction() == KeyEvent.ACTION_DOWN)) {
            // The gamepad check needs every SOURCE_GAMEPAD bit, so a device that only shares some
            // of them with the gamepad source does not hide the controls.
            if ((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    && controls.visible && prefs.getBoolean("autohide_controls", true)) {
                controls.visible = false; // a connected pad retires the on-screen one
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (pad.onMotion(event)) return true;
        return super.dispatchGenericMotionEvent(event);
    }

    // --- Menu ------------------------------------------------------------

    private void openMenu() {
        // The guard stops a second dialog stacking on the first; the emulator pauses before the
        // dialog is built.
        if (menuOpen || isFinishing()) return;
        menuOpen = true;
        emu.setPaused(true);

        // An item's index in this array is its action id in the switch below; the null entry for a
        // game without transformations is dropped from the list.
        String[] base = {
                "Resume", "Save state", "Load state",
                fastForward ? "Fast-forward: on" : "Fast-forward: off",
                controls.visible ? "Hide touch controls" : "Show touch controls",
                "Screen layout: " + prefs.getString("layout", "auto"),
                pad.swapFaceButtons ? "Face buttons: by label" : "Face buttons: by position",
                mainTarget != null && mainTarget.voxel != null ? "Voxel 3D: on" : "Voxel 3D: off",
                FormSystem.supports(game)
                        ? "Transformation: " + formLabel(FormSystem.active(getFilesDir(), game)) : null,
                "Quit to library",
        };
        List<String> labels = new ArrayList<>();
        List<Integer> actions = new ArrayList<>();
        // actions keeps each shown label's original index; with the transformation item missing,
        // "Quit to library" is label 8 but action 9.
        for (int i = 0; i < base.length; i++) {
            if (base[i] != null) {
                labels.add(base[i]);
                actions.add(i);
            }
        }

        new AlertDialog.Builder(this)
                .setTitle("Star Force Recomp")
                .setItems(labels.toArray(new String[0]), (dlg, index) -> {
                    switch (actions.get(index)) {
                        case 0: break; // resume
                        // Save and load are queued for the emulator thread and run once the
                        // dismiss listener unpauses it.
                        case 1: commands.add(() -> saveState(1)); break;
                        case 2: commands.add(() -> loadState(1)); break;
                        case 3: fastForward = !fastForward; break;
                        case 4:
                            controls.visible = !controls.visible;
                            prefs.edit().putBoolean("touch_controls", controls.visible).apply();
                            break;
                        case 5: {
                            String mode = prefs.getString("layout", "auto");
                            // Cycles auto to stacked to side and back to auto; with a second
                            // display attached modeFor ignores the preference, so the relayout
                            // then changes nothing.
                            String next = mode.equals("auto") ? "stacked"
                                    : mode.equals("stacked") ? "side" : "auto";
                            prefs.edit().putString("layout", next).apply();
                            relayoutAll();
                            break;
                        }
                        case 6:
                            pad.swapFaceButtons = !pad.swapFaceButtons;
                            prefs.edit().putBoolean("swap_face", pad.swapFaceButtons).apply();
                            break;
                        case 7: {
                            // Switch renderers live instead of restarting the game.
                            boolean toVoxel = mainTarget == null || mainTarget.voxel == null;
                            prefs.edit().putBoolean("voxel_ingame", toVoxel).apply();
                            switchRenderer(toVoxel);
                            break;
                        }
                        case 8:
                            // This menu's closing must not resume the game behind the picker.
                            ((AlertDialog) dlg).setOnDismissListener(null);
                            pickTransformation();
                            break;
                        case 9:
                            finish(); // onDestroy flushes the save
                            break;
                        default:
                    }
                })
                .setOnDismissListener(d -> {
                    menuOpen = false;
                    pad.reset();
                    if (!isFinishing()) {
                        emu.setPaused(false);
                        immersive();
                    }
                })
                .show();
    }

    private String formLabel(String id) {
        // A null id and an id find does not know both show as "none".
        FormSystem.Spec spec = id == null ? null : FormSystem.find(game, id);
        return spec == null ? "none" : spec.name;
    }

    /** Lets the player pick a transformation; it takes effect from the next battle. */
    private void pickTransformation() {
        // The game stays held from the main menu, which leaves resuming to this dialog's closing.
        menuOpen = true;
        File files = getFilesDir();
        List<String> labels = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        labels.add("None");
        ids.add(null);
        // Forms from another game need that game's ROM imported first.
        for (FormSystem.Spec form : FormSystem.forms(game)) {
            boolean ready = FormSystem.available(files, form);
            // Any game id other than "sf1" or "sf2" is labelled Black Ace.
            String owner = form.game.equals("sf1") ? "Leo"
                    : form.game.equals("sf2") ? "Zerker × Ninja" : "Black Ace";
            labels.add(form.name + (ready ? "" : "  (import " + owner + " first)"));
            // An empty string marks a form whose ROM is missing, kept apart from null, which means
            // no transformation.
            ids.add(ready ? form.id : "");
        }
        String current = FormSystem.active(files, game);
        // indexOf finds null for no transformation at row 0; an id not in the list gives -1, which
        // is raised to 0.
        int checked = Math.max(0, ids.indexOf(current));
        new AlertDialog.Builder(this)
                .setTitle("Transformation (from the next battle)")
                .setSingleChoiceItems(labels.toArray(new String[0]), checked, (dlg, which) -> {
                    String id = ids.get(which);
                    dlg.dismiss();
                    if ("".equals(id)) {
                        toast("Import that game's ROM from the library first.");
                        return;
                    }
                    // The reload runs on the emulator thread after this dialog's dismiss listener
                    // unpauses it.
                    commands.add(() -> emu.reloadWithForm(id));
                })
                .setOnDismissListener(d -> {
                    menuOpen = false;
                    pad.reset();
                    if (!isFinishing()) {
                        emu.setPaused(false);
                        immersive();
                    }
                })
                .show();
    }

    private void toast(String text) {
        // Posts to the UI thread so the emulator thread can call it too.
        runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_SHORT).show());
    }

    private void saveState(int slot) {
        // Snapshot and compress on this thread; callers arrive here from the emulator.
        byte[] snapshot = emu.core.saveState();
        if (snapshot == null) {
            toast("Save state failed");
            return;
        }
        File out = RomImporter.stateFile(getFilesDir(), game, slot);
        File tmp = new File(out.getPath() + ".tmp");
        try (OutputStream fos = new GZIPOutputStream(
                new BufferedOutputStream(new FileOutputStream(tmp)), 65536)) {
            fos.write(snapshot);
        } catch (IOException e) {
            toast("Save state failed: " + e.getMessage());
            return;
        }
        // A failed rename leaves the temp file on disk and reports failure.
        if (tmp.renameTo(out)) toast("State saved");
        else toast("Save state failed");
    }

    private void loadState(int slot) {
        File in = RomImporter.stateFile(getFilesDir(), game, slot);
        if (!in.isFile()) {
            toast("No saved state yet");
            return;
        }
        try (GZIPInputStream fis = new GZIPInputStream(
                new BufferedInputStream(new FileInputStream(in)), 65536)) {
            // The buffer starts at 24 MiB, so snapshots up to that size decompress without growing
            // and copying the array.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(24 * 1024 * 1024);
            byte[] buf = new byte[65536];
            for (int n; (n = fis.read(buf)) > 0; ) baos.write(buf, 0, n);
            // The core returns false for a snapshot it cannot take, reported as incompatible
            // instead of an I/O error.
            boolean ok = emu.core.loadState(baos.toByteArray());
            toast(ok ? "State loaded" : "State is incompatible");
        } catch (IOException e) {
            toast("Load state failed: " + e.getMessage());
        }
    }

    // --- Emulator thread -------------------------------------------------

    private final class EmuThread extends Thread {
        /**
         * gate guards paused and running; setPaused and shutdown notify it to wake the loop's
         * wait.
         */
        private final Object gate = new Object();
        private boolean paused, running = true;
        /**
         * Replaced by reloadWithForm, which runs on this thread between frames.
         */
        NativeCore core;

        /**
         * Holds both screens stacked: SCREEN_W wide and SCREEN_H rows of the top screen, then the
         * bottom; srcTop and srcBottom cut the bitmap copy at that boundary.
         */
        private final int[] pixels = new int[NativeCore.SCREEN_W * NativeCore.SCREEN_H * 2];
        /**
         * Room for 4096 stereo frames at two 16-bit samples each.
         */
        private final short[] audio = new short[4096 * 2];
        private byte[] heights; // lazily allocated: only the voxel mod reads it
        private final Bitmap frame = Bitmap.createBitmap(NativeCore.SCREEN_W, NativeCore.SCREEN_H * 2,
                Bitmap.Config.ARGB_8888);
        private final Paint paint = new Paint();
        private final Rect srcTop = new Rect(0, 0, NativeCore.SCREEN_W, NativeCore.SCREEN_H);
        private final Rect srcBottom = new Rect(0, NativeCore.SCREEN_H, NativeCore.SCREEN_W,
                NativeCore.SCREEN_H * 2);
        private final Rect dst = new Rect();
        private AudioTrack track;

        EmuThread() {
            super("sfr-emu");
        }

        /**
         * Pausing takes effect at the next frame boundary, when the loop next checks the flag
         * under the gate.
         */
        void setPaused(boolean value) {
            synchronized (gate) {
                paused = value;
                gate.notifyAll();
            }
        }

        /**
         * If the thread has not ended within 3 s, shutdown returns anyway.
         */
        void shutdown() {
            synchronized (gate) {
                running = false;
                gate.notifyAll();
            }
            try {
                join(3000);
            } catch (InterruptedException ignored) {
            }
        }

        @Override
        public void run() {
            // Bitmap filtering affects only the software blit path.
            paint.setFilterBitmap(prefs.getBoolean("smooth", false));

            File root = getFilesDir();
            ModManager mods = new ModManager(root, game);
            LaunchConfig config = mods.launchConfig();
            core = NativeCore.create(root.getPath());
            boolean jit = prefs.getBoolean("jit", true);
            String error = core.load(RomImporter.romFile(root, game).getPath(),
                    RomImporter.saveFile(root, game).getPath(), config, jit, true, AUDIO_RATE);
            // A non-null string from load is a readable error; the core is closed and the dialog
            // finishes the activity when dismissed.
            if (error != null) {
                core.close();
                runOnUiThread(() -> new AlertDialog.Builder(GameActivity.this)
                        .setTitle("Cannot start " + game.label)
                        .setMessage(error)
                        .setOnDismissListener(d -> finish())
                        .setPositiveButton("OK", null)
                        .show());
                return;
            }
            if (!config.activeMods.isEmpty()) {
                toast("Mods: " + String.join(", ", config.activeMods));
            }
            for (String conflict : config.conflicts) {
                toast("Mod conflict — " + conflict);
            }

            startAudio();

            // ~59.8261 fps, pinned to absolute deadlines so no drift accumulates.
            long frameNanos = (long) (1_000_000_000L / DS_FPS);
            long deadline = System.nanoTime();
            // Frames since the last save flush; at 60 the save is written again.
            long sinceFlush = 0;
            try {
                long frames = 0;
                while (true) {
                    synchronized (gate) {
                        // The save is written before idling; the wait loop copes with spurious
                        // wakeups; the deadline is reset so paused time is not caught up in a
                        // burst of frames.
                        if (paused && running) {
                            flushSave(); // write the save before idling
                            if (track != null) track.pause();
                            while (paused && running) gate.wait();
                            if (track != null) track.play();
                            deadline = System.nanoTime();
                        }
                        // A shutdown during a pause wakes the wait with running false and ends the
                        // loop here.
                        if (!running) break;
                    }

                    // Queued UI commands run here, after an unpause and before the next runFrame.
                    for (Runnable cmd; (cmd = commands.poll()) != null; ) cmd.run();

                    int keys = pad.keys() | touchKeys;
                    // Only ask for the height side-channel when the voxel renderer
                    // exists, on either target.
                    boolean deform3d = mainTarget.voxel != null
                            || (secondTarget != null && secondTarget.voxel != null);
                    // The height buffer is allocated the first time a voxel renderer appears and
                    // kept afterwards; otherwise null is passed so the core skips filling it.
                    if (deform3d && heights == null)
                        heights = new byte[NativeCore.SCREEN_W * NativeCore.SCREEN_H * 2];
                    int sampleFrames = core.runFrame(keys, dsTouching, dsX, dsY, pixels, audio,
                            deform3d ? heights : null);
                    // A negative count from runFrame ends the session: the activity closes and the
                    // loop exits into cleanup.
                    if (sampleFrames < 0) {
                        runOnUiThread(GameActivity.this::finish);
                        break;
                    }

                    boolean fast = fastForward;
                    // sampleFrames counts stereo frames; each has two 16-bit samples, hence the
                    // factor of two. During fast-forward audio is dropped.
                    if (sampleFrames > 0 && track != null && !fast) {
                        // Non-blocking write; the sleep below paces the frames.
                        track.write(audio, 0, sampleFrames * 2, AudioTrack.WRITE_NON_BLOCKING);
                    }

                    // Fast-forward draws every 4th frame.
                    if (!fast || frames % 4 == 0) draw(keys);
                    frames++;

                    // At normal speed that is about one flush per second; fast-forward counts
                    // frames too, so it flushes more often in real time.
                    if (++sinceFlush >= 60) {
                        sinceFlush = 0;
                        flushSave();
                    }

                    if (!fast) {
                        // Deadlines advance by a fixed step from a start time instead of from
                        // wake-ups, so sleep overshoot does not add up; a 16.5 ms remainder sleeps
                        // 16 ms plus 500,000 ns.
                        deadline += frameNanos;
                        long sleep = deadline - System.nanoTime();
                        if (sleep > 0) {
                            Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000));
                        } else if (sleep < -4 * frameNanos) {
                            deadline = System.nanoTime(); // far behind: resync
                        }
                    } else {
                        // Fast-forward never sleeps; the deadline follows the clock so normal
                        // speed resumes without a burst.
                        deadline = System.nanoTime();
                    }
                }
            } catch (InterruptedException ignored) {
            } finally {
                flushSave();
                if (track != null) {
                    track.stop();
                    track.release();
                }
                core.close();
            }
        }

        private void startAudio() {
            // The buffer is the larger of the platform minimum and 48000 / 10 * 4 = 19,200 bytes,
            // which is 100 ms of 16-bit stereo.
            int min = AudioTrack.getMinBufferSize(AUDIO_RATE,
                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            try {
                track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_GAME)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setSampleRate(AUDIO_RATE)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .build())
                        .setBufferSizeInBytes(Math.max(min, AUDIO_RATE / 10 * 4))
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
                track.play();
            } catch (Exception e) {
                // With no track the loop skips audio writes and the game runs silent.
                track = null;
                toast("Audio unavailable: " + e.getMessage());
            }
        }

        /**
         * takeDirtySave returns null when there is nothing new to write; the data goes to a temp
         * file, is synced, then renamed over the save.
         */
        private void flushSave() {
            if (core == null) return;
            byte[] snapshot = core.takeDirtySave();
            if (snapshot == null) return;
            File out = RomImporter.saveFile(getFilesDir(), game);
            File tmp = new File(out.getPath() + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(snapshot);
                // sync puts the bytes on disk before the rename makes them the save file.
                fos.getFD().sync();
            } catch (IOException e) {
                toast("Could not write save: " + e.getMessage());
                return;
            }
            if (!tmp.renameTo(out)) toast("Could not write save");
        }

        /** Reloads the game with another transformation and carries the running
         *  state over into the new core. */
        void reloadWithForm(String id) {
            // The running state is captured first; if any later step fails, the current core keeps
            // running untouched.
            byte[] snapshot = core.saveState();
            if (snapshot == null) {
                toast("Could not change transformation");
                return;
            }
            // Flushing first means the new core loads the save as the old one last left it.
            flushSave(); // the swapped machine reads the shared save as it stands
            File root = getFilesDir();
            try {
                if (id == null) FormSystem.off(root, game);
                else FormSystem.apply(root, game, id);
            } catch (Exception e) {
                toast("Could not change transformation: " + e.getMessage());
                return;
            }
            LaunchConfig mods = new ModManager(root, game).launchConfig();
            // The new core loads the same ROM and save with the mod set the form change produced,
            // then gets the old core's state.
            NativeCore fresh = NativeCore.create(root.getPath());
            String err = fresh.load(RomImporter.romFile(root, game).getPath(),
                    RomImporter.saveFile(root, game).getPath(), mods,
                    prefs.getBoolean("jit", true), true, AUDIO_RATE);
            if (err != null || !fresh.loadState(snapshot)) {
                fresh.close();
                toast("Could not change transformation" + (err == null ? "" : ": " + err));
                return; // the old machine keeps running where it was
            }
            // The old core closes only after the new one loaded and accepted the state.
            core.close();
            core = fresh;
            toast(id == null ? "Transformation off from the next battle"
                    : formLabel(id) + " from the next battle");
        }

        /**
         * The bitmap copy is refreshed once per drawn frame and shared by both targets' canvas
         * paths.
         */
        private void draw(int keys) {
            frame.setPixels(pixels, 0, NativeCore.SCREEN_W, 0, 0, NativeCore.SCREEN_W,
                    NativeCore.SCREEN_H * 2);
            drawTarget(mainTarget, keys);
            Target s = secondTarget;
            if (s != null) drawTarget(s, keys);
        }

        private void drawTarget(Target tgt, int keys) {
            if (tgt.voxel != null) {
                // The voxel path takes the raw pixels and heights; the bitmap copy is not used
                // there.
                tgt.voxel.submit(pixels, heights);
                tgt.glView.requestRender(); // posts a frame; drawing happens off this thread
                // The overlay is redrawn when the controls are shown or the key mask changed since
                // the last redraw.
                if (tgt.primary && (controls.visible || lastKeys != keys)) {
                    lastKeys = keys;
                    tgt.overlay.postInvalidate();
                }
                return;
            }
            SurfaceHolder holder = tgt.holder;
            ScreenLayout lay = tgt.layout;
            if (holder == null || lay == null) return;
            Canvas canvas = null;
            try {
                // Locking can fail when the surface is being destroyed; that frame is skipped for
                // this target.
                if (holder.getSurface().isValid()) canvas = holder.lockHardwareCanvas();
            } catch (Exception ignored) {
            }
            if (canvas == null) return;
            try {
                // Clearing to black fills the area outside the screen rectangles.
                canvas.drawColor(0xFF000000);
                if (ScreenLayout.visible(lay.top)) {
                    dst.set(lay.top[0], lay.top[1], lay.top[2], lay.top[3]);
                    canvas.drawBitmap(frame, srcTop, dst, paint);
                }
                if (ScreenLayout.visible(lay.bottom)) {
                    dst.set(lay.bottom[0], lay.bottom[1], lay.bottom[2], lay.bottom[3]);
                    canvas.drawBitmap(frame, srcBottom, dst, paint);
                }
                if (tgt.primary) controls.draw(canvas, keys);
            } finally {
                // The canvas is posted even if drawing throws, so the surface is not left locked.
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
