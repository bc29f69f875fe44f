/*
 * Builds every launcher screen in code: home() draws the game selector, the Play or import button
 * and a mods card, while cardsScreen(), modsScreen() and settings() are sub-pages built from the
 * same page() and row helpers. Each builder stores itself in screen, so onResume, runBusy and the
 * dialogs can redraw whatever is on show after state changes. Slow work (ROM import, form builds,
 * mod and card installs, save transfer) goes through runBusy on one background thread. runBusy
 * sets busy to disable controls and later shows the job's returned text as the one-shot message.
 * File pickers go through pick() or a create-document intent; pendingGame and pendingForm carry
 * the target across the trip, and onActivityResult dispatches on the request code.
 */
package io.selrilio.starforce;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The launcher screen: game selection and ROM import, per-game mods
 * (transformation, battle model, card packs, voxel mode, mod packages),
 * and settings.
 */
public final class MainActivity extends Activity {

    /**
     * Request codes passed to startActivityForResult; onActivityResult branches on them to decide
     * what the picked file is used for.
     */
    private static final int REQ_ROM = 1;
    private static final int REQ_MOD_ZIP = 4;
    private static final int REQ_EXPORT_SAVE = 5;
    private static final int REQ_IMPORT_SAVE = 6;
    private static final int REQ_CARDS = 9;
    private static final int REQ_SPRITE = 10;

    // Palette: near-black navy, one calm blue, a single warm accent.
    private static final int TEXT = 0xffffffff;
    /**
     * BG colours the scroller and both system bars, so the inset padding around the content blends
     * in; CARD_HI marks the selected game and fills small buttons.
     */
    private static final int BG = 0xff070d1a;
    private static final int CARD = 0xff111f38;
    private static final int CARD_HI = 0xff182e52;
    private static final int ACCENT = 0xff33d6ff;
    /**
     * Fill of the import button that replaces Play while the selected game is not playable.
     */
    private static final int ORANGE = 0xffff8a2a;
    private static final int DIM = 0xff96aac4;
    /**
     * Colour of the thin rules drawn between rows inside a card.
     */
    private static final int LINE = 0xff243a60;

    /**
     * Opened in onCreate under the name settings; holds the selected game id, the play toggles and
     * the voxel choices.
     */
    private SharedPreferences prefs;
    /**
     * A single thread, so background jobs run one after another in the order submitted and never
     * overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The column that the current screen's builders add to. page() replaces it each time, so
     * helpers such as card() and bigButton() must run after page().
     */
    private LinearLayout body;
    /**
     * Restored from the game preference in onCreate, and switched by the selector or by a finished
     * ROM import.
     */
    private GameProfile game = GameProfile.LEO;    // the game Play / rom imports refer to
    /**
     * Set just before a picker or save-export intent starts, and kept through onSaveInstanceState
     * in case the activity is recreated meanwhile.
     */
    private GameProfile pendingGame = GameProfile.LEO; // which game a picker result imports
    /** Sprite sheet awaiting its image -- id survives the picker trip. */
    private String pendingForm;
    /**
     * True while a runBusy job runs. Builders read it to disable buttons, rows and switches, and
     * onResume and onActivityResult skip their work while it is set.
     */
    private boolean busy = false;
    /**
     * Shown by page() as a banner on the next screen built; runBusy replaces it with each job's
     * result, and a job returning null clears it.
     */
    private String message = null;                 // one-shot status line
    /**
     * The builder of the screen on show; each builder stores itself here first, so a rebuild
     * redraws the same page.
     */
    private Runnable screen = this::home;
    /**
     * False on sub-pages, where back returns home instead of leaving the activity.
     */
    private boolean atHome = true;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        String saved = prefs.getString("game", "leo");
        try {
            // An unknown stored id falls back to LEO instead of failing startup.
            game = GameProfile.fromId(saved);
        } catch (IllegalArgumentException ignored) {
            game = GameProfile.LEO;
        }
        // The bars share the page background, so the scroller's inset padding blends into them.
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        // Install the bundled card packs for every game that has a card layout.
        for (GameProfile g : GameProfile.ALL)
            if (CardPacks.layout(g) != null)
                new CardPacks(getFilesDir(), g).installBundled(getAssets());
        // Switch off old transformation mods whose form is no longer known.
        migrateOldTransformations();
        // Draws the first screen; from here on body is non-null, which onResume checks.
        home();
    }

    @Override
    protected void onResume() {
        // Returning from the game or a picker lands here, and the rebuild picks up imports, saves
        // and preference changes. While busy, runBusy's own completion redraws instead.
        super.onResume();
        // Rebuild the current screen unless work is running.
        if (body != null && !busy) screen.run();
    }

    /**
     * Scans all installed mods in the files root and treats those whose id starts with the form
     * prefix as transformations. Any enabled one whose id suffix no longer resolves for LEO is
     * disabled: for prefix p and id p + "x", the form id checked is x. Any exception is swallowed,
     * so startup still reaches home().
     */
    private void migrateOldTransformations() {
        try {
            ModManager mm = new ModManager(getFilesDir());
            for (ModManager.Mod m : mm.installed()) {
                if (!m.id.startsWith(FormSystem.PREFIX)) continue;
                String formId = m.id.substring(FormSystem.PREFIX.length());
                if (FormSystem.find(GameProfile.LEO, formId) == null && mm.isEnabled(m.id))
                    mm.setEnabled(m.id, false);
            }
        } catch (Exception ignored) {
        }
    }

    private int dp(float v) {
        // Converts dp to whole pixels: at density 2.75, dp(20) is 55 + 0.5 = 55.5, which the cast
        // truncates to 55.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Replaces the whole content view with a fresh scroller and column, so the previous body and
     * its views are dropped. The optional header row (arrow plus title) returns home when tapped.
     * A pending message comes next as a banner, and the column is both returned and stored in
     * body.
     */
    private LinearLayout page(String title, boolean back) {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BG);
        // Fill-viewport lets a short page still paint its background to the bottom of the screen.
        scroll.setFillViewport(true);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), dp(16), dp(20), dp(28));
        scroll.addView(body);
        setContentView(scroll);
        // Pad the scroller by the system-bar insets so the content stops
        // short of the status and navigation bars.
        scroll.setOnApplyWindowInsetsListener((v, i) -> {
            v.setPadding(i.getSystemWindowInsetLeft(), i.getSystemWindowInsetTop(),
                    i.getSystemWindowInsetRight(), i.getSystemWindowInsetBottom());
            return i;
        });
        // Asks the system to deliver insets now, since the scroller is new and its listener has
        // not run yet.
        scroll.requestApplyInsets();
        if (back) {
            LinearLayout head = new LinearLayout(this);
            head.setGravity(Gravity.CENTER_VERTICAL);
            TextView arrow = text("‹", 30, ACCENT, true);
            arrow.setPadding(0, 0, dp(12), dp(4));
            head.addView(arrow);
            head.addView(text(title, 22, TEXT, true));
            head.setOnClickListener(v -> home());
            head.setPadding(0, dp(4), 0, dp(12));
            body.addView(head);
        }
        if (message != null) {
            TextView m = text(message, 14, TEXT, false);
            m.setBackground(round(0xff143c5a, 12));
            m.setPadding(dp(14), dp(10), dp(14), dp(10));
            // Width -1 is match-parent; only the bottom gets a 12dp gap.
            body.addView(m, margins(-1, 0, 0, 0, 12));
        }
        return body;
    }

    private TextView text(String s, float sp, int color, boolean bold) {
        // Sizes are in sp; bold uses the medium sans-serif face rather than a synthetic bold
        // style.
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return t;
    }

    private GradientDrawable round(int color, float radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(radiusDp));
        return g;
    }

    private LinearLayout.LayoutParams margins(int w, int l, int t, int r, int b) {
        // Width w with wrap-content height (-2); each margin is converted from dp.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, -2);
        p.setMargins(dp(l), dp(t), dp(r), dp(b));
        return p;
    }

    /** A rounded panel with section header. Rows are added by the caller. */
    private LinearLayout card(String header) {
        // Adds itself to body at once, so cards stack in the order they are created; a null header
        // gives a bare panel.
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(round(CARD, 18));
        c.setPadding(dp(4), dp(6), dp(4), dp(6));
        if (header != null) {
            // Upper-cased with the root locale so the header does not change with the device
            // language.
            TextView h = text(header.toUpperCase(Locale.ROOT), 12, DIM, true);
            h.setLetterSpacing(0.08f);
            h.setPadding(dp(14), dp(8), dp(14), dp(4));
            c.addView(h);
        }
        body.addView(c, margins(-1, 0, 0, 0, 14));
        return c;
    }

    /**
     * Builds a list row: a bold label with optional detail takes the spare width on the left, and
     * an optional accent value sits on the right. Only when onClick is given does the row get a
     * chevron, a press background and a click handler. Disabled rows grey their text, and
     * clickable rows also stop responding while busy.
     */
    private View row(LinearLayout card, String label, String detail,
                     String value, boolean enabled, Runnable onClick) {
        LinearLayout r = new LinearLayout(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(dp(14), dp(12), dp(14), dp(12));
        r.setMinimumHeight(dp(56));

        LinearLayout labels = new LinearLayout(this);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.addView(text(label, 16, enabled ? TEXT : DIM, true));
        // Null and empty details are both skipped, so no blank padded line appears.
        if (detail != null && !detail.isEmpty()) {
            TextView d = text(detail, 13, DIM, false);
            d.setPadding(0, dp(2), 0, 0);
            labels.addView(d);
        }
        r.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));

        if (value != null) {
            TextView v = text(value, 14, enabled ? ACCENT : DIM, true);
            // Long values are cut to one line ending in an ellipsis at 150dp, so the label keeps
            // its room.
            v.setMaxWidth(dp(150));
            v.setEllipsize(TextUtils.TruncateAt.END);
            v.setSingleLine(true);
            v.setPadding(dp(10), 0, 0, 0);
            r.addView(v);
        }
        if (onClick != null) {
            TextView chev = text("›", 22, DIM, false);
            chev.setPadding(dp(10), 0, 0, dp(2));
            r.addView(chev);
            r.setEnabled(enabled && !busy);
            r.setClickable(true);
            r.setFocusable(true);
            r.setBackground(pressable());
            r.setOnClickListener(v -> onClick.run());
        }
        card.addView(r);
        return r;
    }

    private Drawable pressable() {
        // Resolves the theme's selectable-item background for press feedback; the TypedArray is
        // recycled at once, as the platform requires.
        TypedArray a = obtainStyledAttributes(
                new int[]{android.R.attr.selectableItemBackground});
        Drawable d = a.getDrawable(0);
        a.recycle();
        return d;
    }

    private Switch toggleRow(LinearLayout card, String label, String detail,
                             boolean checked, Consumer<Boolean> onChange) {
        LinearLayout r = new LinearLayout(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(dp(14), dp(10), dp(10), dp(10));
        r.setMinimumHeight(dp(56));
        LinearLayout labels = new LinearLayout(this);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.addView(text(label, 16, TEXT, true));
        if (detail != null) {
            TextView d = text(detail, 13, DIM, false);
            d.setPadding(0, dp(2), dp(8), 0);
            labels.addView(d);
        }
        r.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        Switch sw = new Switch(this);
        // The initial state is set before the listener is attached, so building the row never
        // calls onChange.
        sw.setChecked(checked);
        sw.setEnabled(!busy);
        sw.setOnCheckedChangeListener((b, on) -> onChange.accept(on));
        r.addView(sw);
        // toggle() fires the switch's change listener. A tap on the row and a tap on the switch
        // therefore both run onChange exactly once. The row is disabled with its switch while a
        // job runs.
        r.setEnabled(!busy);
        r.setOnClickListener(v -> sw.toggle());   // the whole row toggles
        card.addView(r);
        return sw;
    }

    private void divider(LinearLayout card) {
        View d = new View(this);
        d.setBackgroundColor(LINE);
        // A hairline of half a dp and at least one pixel: dp(1) is 1 at density 1, so 1/2 is 0 and
        // max gives 1; at density 3 it is 3/2 = 1; at density 4 it is 2.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, Math.max(1, dp(1) / 2));
        p.setMargins(dp(14), 0, dp(14), 0);
        card.addView(d, p);
    }

    private Button bigButton(String label, int fill, boolean enabled, Runnable onClick) {
        // Adds a full-width pill button to body. A button built disabled gets the card fill and
        // dim text. One disabled only by busy keeps the enabled colours but cannot be pressed.
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(18);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        b.setTextColor(enabled ? 0xff04101e : DIM);
        b.setBackground(round(enabled ? fill : CARD, 28));
        b.setEnabled(enabled && !busy);
        b.setMinHeight(dp(56));
        // Removing the state-list animator drops the default press elevation and shadow.
        b.setStateListAnimator(null);
        b.setOnClickListener(v -> onClick.run());
        body.addView(b, margins(-1, 0, 4, 0, 16));
        return b;
    }

    private Button smallButton(LinearLayout into, String label, Runnable onClick) {
        // Adds to the given container rather than to body, so callers first place that container
        // where the button should appear.
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextColor(ACCENT);
        b.setBackground(round(CARD_HI, 18));
        b.setStateListAnimator(null);
        b.setEnabled(!busy);
        b.setOnClickListener(v -> onClick.run());
        into.addView(b, margins(-1, 0, 4, 0, 6));
        return b;
    }

    private boolean imported(GameProfile g) {
        // A game counts as imported only when the importer reports it playable; a ROM file on disk
        // alone is not enough, as the pending check in home() shows.
        return RomImporter.isPlayable(getFilesDir(), g);
    }

    private String activeModelSwap(GameProfile g) {
        // Returns the name of the first enabled mod with the transform.base. prefix, with " model"
        // removed, or null if none is on. applyCrossGameModel names these mods label + " model",
        // so a label X comes back as X.
        ModManager mm = new ModManager(getFilesDir(), g);
        for (ModManager.Mod m : mm.installed())
            if (m.id.startsWith("transform.base.") && mm.isEnabled(m.id))
                return m.name.replace(" model", "");
        return null;
    }

    // -------------------------------------------------------------------------

    private void home() {
        // Records itself as the screen and as home before building, so rebuilds and back presses
        // know where they are.
        screen = this::home;
        atHome = true;
        // No title and no back header, so the only child page() can add here is the message
        // banner.
        page(null, false);

        // Header: icon + title + settings.
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
        head.addView(icon, new LinearLayout.LayoutParams(dp(52), dp(52)));
        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.setPadding(dp(12), 0, 0, 0);
        titles.addView(text("Star Force Recomp", 24, TEXT, true));
        titles.addView(text("v0.11.0", 12, DIM, false));
        head.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        TextView gear = text("⚙", 24, DIM, false);
        gear.setPadding(dp(12), dp(8), dp(4), dp(8));
        gear.setBackground(pressable());
        gear.setOnClickListener(v -> settings());
        head.addView(gear);
        body.addView(head, margins(-1, 0, 4, 0, 18));

        // page() put the banner first; moving it to the end places it just under the header built
        // above.
        if (message != null) {          // move the notice below the header
            View m = body.getChildAt(0);
            body.removeViewAt(0);
            body.addView(m);
        }

        // Game selector: one card per game, one tap to switch what
        // Play and the ROM buttons below refer to.
        TextView gameHeader = text("GAME", 12, DIM, true);
        gameHeader.setLetterSpacing(0.08f);
        gameHeader.setPadding(dp(4), 0, 0, dp(8));
        body.addView(gameHeader);
        LinearLayout picker = new LinearLayout(this);
        for (GameProfile g : GameProfile.ALL) {
            LinearLayout pick = new LinearLayout(this);
            pick.setOrientation(LinearLayout.VERTICAL);
            pick.setPadding(dp(12), dp(12), dp(12), dp(12));
            boolean sel = g == game;
            // The selected game gets the lighter fill and a 2dp accent outline.
            GradientDrawable bg = round(sel ? CARD_HI : CARD, 16);
            if (sel) bg.setStroke(dp(2), ACCENT);
            pick.setBackground(bg);
            TextView name = text(g.label, 15, TEXT, true);
            name.setMaxLines(2);
            pick.addView(name);
            boolean have = imported(g);
            TextView status = text(have ? "● Ready" : "Import ROM",
                    12, have ? ACCENT : DIM, false);
            status.setPadding(0, dp(6), 0, 0);
            pick.addView(status);
            pick.setClickable(true);
            // Tapping a game saves it as the choice, clears any old notice and redraws home for
            // that game.
            pick.setOnClickListener(v -> {
                game = g;
                prefs.edit().putString("game", g.id).apply();
                message = null;
                home();
            });
            // Equal weights share the width. The first card has no left margin and the last no
            // right, so inner gaps are 5 + 5 = 10dp and the outer edges line up with the cards
            // below.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(84), 1);
            lp.setMargins(g == GameProfile.ALL[0] ? 0 : dp(5), 0,
                    g == GameProfile.ALL[GameProfile.ALL.length - 1] ? 0 : dp(5), 0);
            picker.addView(pick, lp);
        }
        body.addView(picker, margins(-1, 0, 0, 0, 16));

        boolean playable = imported(game);
        // Play when possible, otherwise import.
        if (busy) {
            // While a job runs, a disabled placeholder replaces Play or Import, so neither can
            // start a second job.
            bigButton("Working…", ACCENT, false, () -> {
            });
        } else if (playable) {
            bigButton("▶  Play " + game.label, ACCENT, true, this::play);
        } else {
            // Only checked when the game is not playable, since a playable game needs no recheck.
            boolean pending = RomImporter.romFile(getFilesDir(), game).isFile();
            bigButton("Import your " + game.label + " ROM", ORANGE, true,
                    () -> pick(REQ_ROM, game));
            if (pending) {
                // A ROM file is on disk but the game is not playable: offer
                // to check it again.
                LinearLayout pend = new LinearLayout(this);
                pend.setOrientation(LinearLayout.VERTICAL);
                body.addView(pend);
                smallButton(pend, "Check the ROM already imported",
                        () -> verifyExisting(game));
            }
        }

        // Mod rows pass playable as their enabled flag, so they stay grey until the selected
        // game's ROM is imported; More mods is always enabled.
        LinearLayout mods = card("Mods for " + game.label);
        // The transformation: one row, current form on the right, picker
        // behind it.
        if (FormSystem.supports(game)) {
            // Null means no transformation; an id that find() cannot resolve also shows as None.
            String formId = FormSystem.active(getFilesDir(), game);
            FormSystem.Spec active = formId == null ? null
                    : FormSystem.find(game, formId);
            row(mods, "Transformation",
                    active == null ? "Mega Man starts battles in his normal form"
                            : active.summary,
                    active == null ? "None" : active.name, playable,
                    this::chooseTransformation);
            // The overworld body for the active form: a custom sheet or a recolour.
            if (active != null && FieldSprite.mainEntries(game).length > 0) {
                divider(mods);
                // A saved sheet for this form decides the label; without one the row reports the
                // recolour.
                boolean custom = FieldSprite.sheetFile(getFilesDir(), game, active.id)
                        .isFile();
                row(mods, "Overworld sprite",
                        custom ? "Your sprite sheet for " + active.name
                                : "Mega Man recoloured as " + active.name,
                        custom ? "Custom" : "Recolour", playable,
                        () -> overworldSprite(active));
            }
        } else {
            // Other games: a battle-model swap only.
            String active = activeModelSwap(game);
            row(mods, "Battle model", "Mega Man's look in battle, from any imported game",
                    active == null ? "Original" : active, playable, this::chooseModelSwap);
        }
        if (CardPacks.layout(game) != null) {
            divider(mods);
            CardPacks cp = new CardPacks(getFilesDir(), game);
            // Counts installed packs whose id is in the enabled set, so enabled ids without an
            // installed pack are ignored. The value reads Off, 1 pack or N packs.
            int on = 0;
            for (CardPacks.Pack pk : cp.installed())
                if (cp.enabled().contains(pk.id)) on++;
            row(mods, "Battle cards", "Custom cards built on " + game.label + "'s own attacks",
                    on == 0 ? "Off" : on + (on == 1 ? " pack" : " packs"),
                    playable, this::cardsScreen);
        }
        divider(mods);
        // Checked on each build; without ES 3 the toggle shows unchecked and its detail says why.
        boolean voxelOk = gles3();
        String screens = prefs.getString("voxel_screens", "bottom");
        toggleRow(mods, "Voxel 3D mode", voxelOk
                        ? "Draws the game as 3D voxels (" + screensLabel(screens) + ")"
                        : "Needs OpenGL ES 3",
                voxelOk && prefs.getBoolean("voxel_ingame", false), on -> {
                    // Storing on && voxelOk means the flag is never saved as on for a device
                    // lacking ES 3; home() is rebuilt so the 3D screens row appears or goes.
                    prefs.edit().putBoolean("voxel_ingame", on && voxelOk).apply();
                    home();
                });
        if (voxelOk && prefs.getBoolean("voxel_ingame", false)) {
            // Which physical screens host the 3D view.
            row(mods, "3D screens", "Which DS screens are drawn in 3D",
                    screensLabel(screens), true, () -> {
                        // Parallel arrays; an unrecognised stored value gives index -1, which
                        // leaves no item checked.
                        String[] ids = {"bottom", "both", "top"};
                        String[] labels = {"Bottom screen (field)", "Both screens", "Top screen"};
                        new AlertDialog.Builder(this)
                                .setTitle("3D screens")
                                .setSingleChoiceItems(labels,
                                        Arrays.asList(ids).indexOf(screens),
                                        (dd, w) -> {
                                            prefs.edit().putString("voxel_screens", ids[w]).apply();
                                            dd.dismiss();
                                            home();
                                        }).show();
                    });
        }
        divider(mods);
        // Counts only generic mod packages; transformation mods and the card-pack mod have their
        // own rows.
        int n = otherMods(game).size();
        row(mods, "More mods", "Mod packages (.zip) for " + game.label,
                n == 0 ? "None" : String.valueOf(n), true, this::modsScreen);

        TextView legal = text("You supply your own ROM; nothing from the games ships with this app.",
                12, DIM, false);
        legal.setPadding(dp(4), dp(8), dp(4), 0);
        body.addView(legal);
    }

    private static String screensLabel(String id) {
        // Any id other than both or top, including an unexpected one, reads as the bottom screen,
        // matching the stored default of bottom.
        return id.equals("both") ? "both screens"
                : id.equals("top") ? "top screen" : "bottom screen";
    }

    private boolean gles3() {
        ActivityManager am = (ActivityManager)
                getSystemService(ACTIVITY_SERVICE);
        // reqGlEsVersion packs the major version in the upper 16 bits and the minor in the lower,
        // so 0x30000 is ES 3.0 and 0x30002 (ES 3.2) also passes. A missing service counts as no
        // support.
        return am != null && am.getDeviceConfigurationInfo().reqGlEsVersion
                >= 0x30000;
    }

    private void play() {
        // Only the game id travels to the game screen, as an extra.
        startActivity(new Intent(this, GameActivity.class).putExtra(GameProfile.EXTRA_GAME, game.id));
    }

    // -------------------------------------------------------------------------

    /** The Transformation picker. Importing the ROM a chosen form's model
     *  comes from is offered inline when it's missing. */
    private void chooseTransformation() {
        File files = getFilesDir();
        List<CharSequence> labels = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        // Index 0 is None with a null id, so labels and ids stay aligned with the dialog's which
        // index.
        labels.add("None");
        ids.add(null);
        GameProfile g = game;
        for (FormSystem.Spec s : FormSystem.forms(g)) {
            // Forms whose source ROM is missing stay listed, with a suffix naming the game to
            // import: sf1 and sf2 map to two games, and any other source maps to the third.
            boolean here = FormSystem.available(files, s);
            String need = s.game.equals("sf1") ? "  · needs Leo"
                    : s.game.equals("sf2") ? "  · needs Zerker × Ninja" : "  · needs Black Ace";
            labels.add(s.name + (here ? "" : need));
            ids.add(s.id);
        }
        String active = FormSystem.active(files, g);
        new AlertDialog.Builder(this)
                .setTitle("Transformation")
                .setSingleChoiceItems(labels.toArray(new CharSequence[0]),
                        Math.max(0, ids.indexOf(active)), (d, which) -> {
                            d.dismiss();
                            String id = ids.get(which);
                            if (id == null) {
                                try {
                                    FormSystem.off(files, g);
                                    message = "Transformation off.";
                                } catch (Exception e) {
                                    message = e.getMessage();
                                }
                                home();
                            } else {
                                // Choosing an unavailable form does not apply it. The offered
                                // import also makes the source game the selected one in
                                // onActivityResult, and the form has to be chosen again
                                // afterwards.
                                FormSystem.Spec spec = FormSystem.find(g, id);
                                if (!FormSystem.available(files, spec)) {
                                    // The form's model comes from another
                                    // game's ROM: offer to import it.
                                    GameProfile src = spec.game.equals("sf1")
                                            ? GameProfile.LEO
                                            : spec.game.equals("sf2")
                                            ? GameProfile.ZERKER_NINJA
                                            : GameProfile.BLACK_ACE;
                                    new AlertDialog.Builder(this)
                                            .setTitle(spec.name)
                                            .setMessage(spec.name + "'s model comes from your "
                                                    + src.label + " ROM. Import it now? "
                                                    + "(It also makes " + src.label
                                                    + " playable.)")
                                            .setPositiveButton("Import",
                                                    (dd, w) -> pick(REQ_ROM, src))
                                            .setNegativeButton("Cancel", null).show();
                                } else {
                                    // The build runs in the background, and its returned text
                                    // becomes the status message.
                                    runBusy("Building " + spec.name + "…",
                                            () -> FormSystem.apply(files, g, id));
                                }
                            }
                        })
                .show();
    }

    /** The overworld body for the active form: recolour or import your own
     *  sheet (8 rows of directions, 7 poses -- see docs/SPRITES.md). Going
     *  back to the recolour re-applies the form. */
    private void overworldSprite(FormSystem.Spec form) {
        // Captured now, so later callbacks act on the game shown when the dialog opened.
        GameProfile g = game;
        File sheet = FieldSprite.sheetFile(getFilesDir(), g, form.id);
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle("Overworld sprite: " + form.name)
                .setMessage("A sheet has 8 rows (facing N, NE, E, SE, S, SW, W, NW) "
                        + "of 7 poses: standing, then 6 running frames, on a "
                        + "transparent background. See docs/SPRITES.md.")
                .setPositiveButton("Import sheet (.png)", (d, w) -> {
                    // Held in a field, and in saved instance state, because the picker result
                    // brings back only the file, not the form it was for.
                    pendingForm = form.id;
                    pick(REQ_SPRITE, g);
                })
                .setNegativeButton("Cancel", null);
        // The neutral button exists only while a custom sheet is saved.
        if (sheet.isFile()) {
            b.setNeutralButton("Use recolour", (d, w) -> {
                // If the file cannot be deleted, the form is not rebuilt and the custom sheet
                // stays in use.
                if (!sheet.delete()) {
                    toast("Could not remove the sheet");
                    return;
                }
                runBusy("Rebuilding " + form.name + "…",
                        () -> FormSystem.apply(getFilesDir(), g, form.id));
            });
        }
        b.show();
    }

    /** The battle-model picker: the base model from any game whose ROM the
     *  player has imported. */
    private void chooseModelSwap() {
        // Lists only models whose source ROM file exists: sf1 checks the main ROM path and other
        // games their extra-ROM path. forms keeps the same order as labels, with null for Original
        // at 0.
        GameProfile g = game;
        File files = getFilesDir();
        List<CharSequence> labels = new ArrayList<>();
        List<FormBuilder.Form> forms = new ArrayList<>();
        labels.add("Original");
        forms.add(null);
        for (FormBuilder.Form f : FormBuilder.FORMS) {
            boolean ready = (f.game.equals("sf1") ? RomImporter.romFile(files)
                    : RomImporter.extraRom(files, f.game)).isFile();
            if (ready) {
                labels.add(f.label);
                forms.add(f);
            }
        }
        new AlertDialog.Builder(this)
                .setTitle("Battle model for " + g.label)
                .setItems(labels.toArray(new CharSequence[0]), (d, which) -> {
                    FormBuilder.Form f = forms.get(which);
                    if (f == null) {
                        try {
                            // Runs on the UI thread, unlike the build path; the Original choice
                            // passes null here, whereas applyCrossGameModel passes the id it just
                            // installed.
                            new ModManager(files, g).disablePrefix("transform.base.", null);
                            message = "Original model restored.";
                        } catch (IOException e) {
                            message = e.getMessage();
                        }
                        home();
                    } else {
                        // Resolved the same way as in the readiness test above, so the file used
                        // is the one that was found.
                        File rom = f.game.equals("sf1")
                                ? RomImporter.romFile(files)
                                : RomImporter.extraRom(files, f.game);
                        runBusy("Building " + f.label + "…",
                                () -> applyCrossGameModel(g, rom, f.model, f.label));
                    }
                })
                .show();
    }

    /** Cross-game model-only swap: reskin the target game's own avatar with
     *  the source game's model, using the bone count of the target's own
     *  model. The moves stay the target game's. */
    private String applyCrossGameModel(GameProfile g, File srcRom,
            String srcAvatar, String label) throws Exception {
        // Needs the target game's own ROM; hostEntry is found by searching its models for pl000.
        File ownRom = RomImporter.romFile(getFilesDir(), g);
        // hostEntry is used twice below: as the archive entry the bone count is read from, and as
        // the slot the built model replaces.
        int hostEntry = FormBuilder.findModelEntry(ownRom, "pl000");
        List<byte[]> models = FormBuilder.archiveEntries(
                FormBuilder.readRomFile(ownRom, FormBuilder.MODELS));
        // The bone count comes from the MDL0 block of the host entry, so the built model matches
        // the target's skeleton; with hostEntry 3, models.get(3) is the entry parsed.
        byte[] model = FormBuilder.build(srcRom, srcAvatar, "pl000",
                FormBuilder.boneCount(FormBuilder.blocks(models.get(hostEntry)).get("MDL0")), 0);
        // Joins the prefix, the name of the source ROM's folder and the avatar, so each source and
        // avatar pair gets its own id.
        String id = "transform.base." + srcRom.getParentFile().getName() + "." + srcAvatar;
        Map<String, byte[]> assets = new LinkedHashMap<>();
        // The key names the models archive and the replaced entry index, joined by @; for entry 3
        // it is MODELS@3.
        assets.put(FormBuilder.MODELS + "@" + hostEntry, model);
        ModManager mm = new ModManager(getFilesDir(), g);
        mm.installGenerated(id, label + " model",
                "Battle model swap for " + g.label + "; moves stay the same.", assets);
        mm.disablePrefix("transform.base.", id);
        // Returned to runBusy, which shows it as the status message.
        return label + " model on for " + g.label + ".";
    }

    /** The card-pack screen: installed packs with a one-line summary of the
     *  cards they change, and an importer for more packs. */
    private void cardsScreen() {
        // Stored as the screen, so runBusy redraws this page after each toggle or removal.
        screen = this::cardsScreen;
        atHome = false;
        page("Battle cards", true);
        TextView intro = text("Each card keeps the attack of the card it replaces and gets "
                + "a new name, damage, element and picture. Changes apply the next time "
                + "you start the game.", 14, DIM, false);
        intro.setPadding(dp(4), 0, dp(4), dp(12));
        body.addView(intro);
        // A game without a card layout falls back to LEO's packs.
        GameProfile g = CardPacks.layout(game) != null ? game : GameProfile.LEO;
        CardPacks packs = new CardPacks(getFilesDir(), g);
        Set<String> on = packs.enabled();
        List<CardPacks.Pack> installed = packs.installed();

        LinearLayout sec = card("Card packs");
        if (installed.isEmpty())
            row(sec, "No card packs yet", "Import one below", null, true, null);
        for (int i = 0; i < installed.size(); i++) {
            CardPacks.Pack p = installed.get(i);
            if (i > 0) divider(sec);
            Switch sw = toggleRow(sec, p.name,
                    p.description + (p.description.isEmpty() ? "" : "\n")
                            + cardSummary(p),
                    on.contains(p.id), v -> runBusy(null, () -> {
                        packs.setEnabled(p.id, v);
                        return null;
                    }));
            // Long-press to remove: the row is not a button, so the whole
            // row is the gesture's target.
            ((View) sw.getParent()).setOnLongClickListener(v -> {
                new AlertDialog.Builder(this)
                        .setTitle("Remove " + p.name + "?")
                        .setPositiveButton("Remove", (d, w) -> runBusy(null, () -> {
                            packs.remove(p.id);
                            return p.name + " removed.";
                        }))
                        .setNegativeButton("Cancel", null).show();
                return true;
            });
        }
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        body.addView(buttons);
        smallButton(buttons, "Import a card pack (.json)", () -> pick(REQ_CARDS, g));

        TextView note = text("Long-press a pack to remove it. Card packs are small JSON "
                + "files; see docs/CARDS.md for the format.", 12, DIM, false);
        note.setPadding(dp(4), dp(8), dp(4), 0);
        body.addView(note);
    }

    private static String cardSummary(CardPacks.Pack pack) {
        // Joins each card as its new name, or its base when unnamed, plus the damage when it is
        // zero or more, separated by a middle dot. A card named A with damage 80 and an unnamed
        // card on base B with damage -1 give "A 80 · B".
        StringBuilder s = new StringBuilder();
        for (CardPacks.Card c : pack.cards) {
            if (s.length() > 0) s.append(" · ");
            s.append(c.name != null ? c.name : c.base);
            if (c.damage >= 0) s.append(' ').append(c.damage);
        }
        return s.toString();
    }

    private List<ModManager.Mod> otherMods(GameProfile g) {
        // Leaves out transformation mods and the card-pack mod, which home() manages through their
        // own rows.
        List<ModManager.Mod> out = new ArrayList<>();
        for (ModManager.Mod m : new ModManager(getFilesDir(), g).installed())
            if (!m.id.startsWith(FormSystem.PREFIX) && !m.id.equals(CardPacks.MOD_ID))
                out.add(m);
        return out;
    }

    private void modsScreen() {
        // Unlike the card screen, toggles here write on the UI thread and report failures by
        // toast, without a rebuild.
        screen = this::modsScreen;
        atHome = false;
        page(game.label + " mods", true);
        ModManager mm = new ModManager(getFilesDir(), game);
        List<ModManager.Mod> mods = otherMods(game);

        LinearLayout installed = card("Installed");
        if (mods.isEmpty())
            row(installed, "No mods installed", "Mods are .zip packages (docs/MODS.md)",
                    null, true, null);
        for (int i = 0; i < mods.size(); i++) {
            ModManager.Mod m = mods.get(i);
            if (i > 0) divider(installed);
            // The version, author and description are each appended only when non-empty.
            Switch sw = toggleRow(installed, m.name + (m.version.isEmpty() ? "" : " " + m.version),
                    m.summary() + (m.author.isEmpty() ? "" : " · " + m.author)
                            + (m.description.isEmpty() ? "" : "\n" + m.description),
                    mm.isEnabled(m.id), v -> {
                        try {
                            mm.setEnabled(m.id, v);
                        } catch (IOException e) {
                            toast(e.getMessage());
                        }
                    });
            ((View) sw.getParent()).setOnLongClickListener(v -> {
                // Choice 0 moves the mod one place earlier (-1), 1 moves it one place later (+1),
                // and 2 removes it.
                String[] opts = {"Load earlier", "Load later", "Remove"};
                new AlertDialog.Builder(this)
                        .setTitle(m.name)
                        .setItems(opts, (d, w) -> {
                            try {
                                if (w == 2) mm.remove(m.id);
                                else mm.move(m.id, w == 0 ? -1 : +1);
                            } catch (IOException e) {
                                toast(e.getMessage());
                            }
                            // Rebuilt after any choice, even a failed one, so the list matches
                            // what is stored.
                            modsScreen();
                        }).show();
                return true;
            });
        }
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        body.addView(buttons);
        smallButton(buttons, "Install a mod (.zip)", () -> pick(REQ_MOD_ZIP, game));

        TextView note = text("Enabled mods apply when the game starts. Long-press a mod to reorder or remove it; later mods win when two change the same file.",
                12, DIM, false);
        note.setPadding(dp(4), dp(8), dp(4), 0);
        body.addView(note);
    }

    // -------------------------------------------------------------------------

    private void settings() {
        // Each toggle writes its preference at once; the page itself is not rebuilt.
        screen = this::settings;
        atHome = false;
        page("Settings", true);

        LinearLayout play = card("Playing");
        // Each entry is key, default as text, label and optional detail; the default applies only
        // until the key is first written.
        String[][] toggles = {
                {"jit", "true", "Fast CPU (JIT)", "Turn off if a game crashes on boot"},
                {"dual_screen", "true", "Second display", "Bottom screen on the second display (AYN Thor and similar)"},
                {"touch_controls", "true", "On-screen buttons", null},
                {"autohide_controls", "true", "Hide buttons with a controller", null},
                {"swap_face", "false", "Face buttons by label", "Instead of by position"},
                {"integer_scale", "false", "Integer scaling", "Sharper, smaller picture"},
                {"smooth", "false", "Smooth filtering", null},
        };
        for (int i = 0; i < toggles.length; i++) {
            final String[] t = toggles[i];
            if (i > 0) divider(play);
            toggleRow(play, t[2], t[3],
                    prefs.getBoolean(t[0], Boolean.parseBoolean(t[1])),
                    v -> prefs.edit().putBoolean(t[0], v).apply());
        }

        LinearLayout saves = card("Save for " + game.label);
        // Enabled only once this game has a save file; the picker creates a new document whose
        // suggested name carries the game id.
        row(saves, "Export save", "Write the battery save to a .sav file",
                null, RomImporter.saveFile(getFilesDir(), game).isFile(), () -> {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("application/octet-stream")
                            .putExtra(Intent.EXTRA_TITLE,
                                    "MegaManStarForce-" + game.id + ".sav");
                    // Set directly, because this path does not go through pick().
                    pendingGame = game;
                    startActivityForResult(intent, REQ_EXPORT_SAVE);
                });
        divider(saves);
        // Needs the game playable before a save can be imported.
        row(saves, "Import save", "Replaces the current save (the old one is kept as a backup)",
                null, imported(game), () -> pick(REQ_IMPORT_SAVE, game));

        LinearLayout media = card("Games");
        // Each game row opens the ROM picker for that game, whether it is already imported or not.
        for (int i = 0; i < GameProfile.ALL.length; i++) {
            GameProfile g = GameProfile.ALL[i];
            if (i > 0) divider(media);
            boolean have = imported(g);
            row(media, g.label, have ? "Imported" : "Not imported",
                    have ? "Re-import" : "Import", true, () -> pick(REQ_ROM, g));
        }
    }

    /**
     * Background work that returns the status text to show; null clears the message, and a thrown
     * exception becomes Failed plus its message.
     */
    private interface Job {
        String run() throws Exception;
    }

    /** Runs {@code job} off the UI thread and rebuilds the current screen when
     *  it lands, naming the error instead of swallowing it. */
    private void runBusy(String pendingMessage, Job job) {
        busy = true;
        if (pendingMessage != null) message = pendingMessage;
        // Captured now, so the result redraws the page that started the job even if screen changes
        // meanwhile.
        Runnable launchScreen = screen;
        // Drawn at once so controls show as disabled and the pending message appears.
        launchScreen.run();
        worker.execute(() -> {
            String result;
            try {
                result = job.run();
            } catch (Exception e) {
                // An exception with no message yields "Failed: null".
                result = "Failed: " + e.getMessage();
            }
            String finalResult = result;
            // Views may only be touched on the main thread, so the state change and redraw are
            // posted there.
            runOnUiThread(() -> {
                busy = false;
                message = finalResult;
                // A job may end after the activity is gone, in which case the redraw is skipped.
                if (!isDestroyed()) launchScreen.run();
            });
        });
    }

    private void verifyExisting(GameProfile g) {
        // Re-runs the full import check on the ROM already stored, streaming that file back
        // through importGame.
        runBusy("Checking " + g.label + "…", () -> {
            try (InputStream in = new FileInputStream(RomImporter.romFile(getFilesDir(), g))) {
                return RomImporter.importGame(in, getFilesDir(), g);
            }
        });
    }

    private void pick(int req, GameProfile g) {
        // Stored because the result carries only the URI; the type filter accepts anything, so the
        // format is checked only when the result is handled.
        pendingGame = g;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
        startActivityForResult(i, req);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        state.putString("pendingGame", pendingGame.id); // survive config change mid-pick
        // Only written when set, so a restore reads null when no sheet import was pending.
        if (pendingForm != null) state.putString("pendingForm", pendingForm);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // An unknown id keeps the current pendingGame rather than resetting it.
        try {
            pendingGame = GameProfile.fromId(state.getString("pendingGame", "leo"));
        } catch (IllegalArgumentException ignored) {
        }
        pendingForm = state.getString("pendingForm", null);
    }

    @Override
    public void onActivityResult(int req, int code, Intent data) {
        super.onActivityResult(req, code, data);
        // Cancelled pickers, empty results and results that arrive while a job runs are dropped,
        // so one job never starts on top of another.
        if (code != RESULT_OK || data == null || data.getData() == null || busy) return;
        // Read here on the UI thread; the job below captures these finals.
        final GameProfile g = pendingGame;
        final Uri uri = data.getData();
        // Export writes to the chosen document, so it opens an output stream and skips the
        // input-stream dispatch below.
        if (req == REQ_EXPORT_SAVE) {
            runBusy("Exporting…", () -> {
                try (OutputStream out =
                             getContentResolver().openOutputStream(uri)) {
                    return SaveTransfer.exportSave(out, getFilesDir(), g);
                }
            });
            return;
        }
        final String progress = req == REQ_ROM
                ? "Importing " + g.label + "… this checks the whole ROM"
                : "Installing…";
        runBusy(progress,
                () -> {
                    // The stream is closed when the job ends, whichever branch runs.
                    try (InputStream in = getContentResolver().openInputStream(uri)) {
                        if (in == null) throw new IOException("Cannot open the selected file");
                        if (req == REQ_ROM) {
                            String result = RomImporter.importGame(in, getFilesDir(), g);
                            // Rebuild this game's card packs; best-effort, a
                            // failure here never undoes the import.
                            if (CardPacks.layout(g) != null) {
                                try {
                                    new CardPacks(getFilesDir(), g).rebuild();
                                } catch (Exception ignored) {
                                }
                            }
                            // Make the freshly imported game the selected one.
                            runOnUiThread(() -> {
                                game = g;
                                prefs.edit().putString("game", g.id).apply();
                            });
                            return result;
                        } else if (req == REQ_MOD_ZIP) {
                            ModManager.Mod m = new ModManager(getFilesDir(), g).install(in);
                            return "Installed " + m.name + ". It's on for the next start.";
                        } else if (req == REQ_CARDS) {
                            CardPacks.Pack p = new CardPacks(getFilesDir(), g)
                                    .install(CardPacks.read(in));
                            return "Card pack " + p.name + " is on (" + p.cards.size() + " cards).";
                        } else if (req == REQ_SPRITE) {
                            // A PNG sheet: decode to ARGB pixels and save it
                            // for the pending form.
                            Bitmap bmp =
                                    BitmapFactory.decodeStream(in);
                            if (bmp == null) throw new IOException("Not an image");
                            int sw = bmp.getWidth(), sh = bmp.getHeight();
                            // Long math avoids int overflow. The cap is 16,000,000 pixels: 5000 ×
                            // 4000 = 20,000,000 is rejected, while 4000 × 4000 passes.
                            if ((long) sw * sh > 4_000 * 4_000L)
                                throw new IOException("Image too large");
                            int[] pixels = new int[sw * sh];
                            bmp.getPixels(pixels, 0, sw, 0, 0, sw, sh);
                            // The pixels are already copied out, so the bitmap's memory is
                            // released before the save.
                            bmp.recycle();
                            if (pendingForm == null)
                                throw new IOException("No transformation selected");
                            FieldSprite.saveSheet(getFilesDir(), g, pendingForm,
                                    pixels, sw, sh);
                            // Apply now, so the mod is written, not just pending.
                            FormSystem.apply(getFilesDir(), g, pendingForm);
                            return "Custom overworld sprite on for "
                                    + FormSystem.find(g, pendingForm).name + ".";
                        } else if (req == REQ_IMPORT_SAVE) {
                            return SaveTransfer.importSave(in, getFilesDir(), g);
                        }
                        // Any other request code returns null, which clears the message.
                        return null;
                    }
                });
    }

    private void toast(String s) {
        // Short toast; used where a failure should not replace the on-screen message.
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // Back from a sub-page returns home and clears the notice; on home it leaves as usual.
        if (!atHome && body != null) {
            message = null;
            home();
        } else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Stops new jobs but lets a running one finish; its posted redraw then sees isDestroyed
        // and skips.
        worker.shutdown();
        super.onDestroy();
    }
}
