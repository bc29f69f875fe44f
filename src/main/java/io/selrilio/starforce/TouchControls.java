package io.selrilio.starforce;

import android.graphics.Canvas;
import android.graphics.Paint;

/** The on-screen buttons of the primary screen: D-pad, A, B, X, Y, L, R, Start, Select, menu. */
final class TouchControls {
    /** The key bit that hit() gives for the menu button. */
    static final int MENU = 1048576;

    volatile boolean visible = true;

    private static final class Button {
        final String label;
        final int key;
        final float x, y, r;

        Button(String label, int key, float x, float y, float r) {
            this.label = label;
            this.key = key;
            this.x = x;
            this.y = y;
            this.r = r;
        }
    }

    private volatile Button[] buttons = new Button[0];
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Places the buttons along the edges of a w x h view, sized in dp. */
    void layout(int w, int h, ScreenLayout layout, float density) {
        float r = 26 * density, gap = 8 * density, edge = 16 * density;
        // The pad and face buttons are crosses of four in the lower corners,
        // beside the bottom screen's middle when it is shown.
        float step = 2 * r + gap / 2, small = r * 0.8f;
        float padX = edge + r + step, faceX = w - edge - r - step;
        float crossY = ScreenLayout.visible(layout.bottom)
                ? Math.min((layout.bottom[1] + layout.bottom[3]) / 2f, h - edge - 5 * r) : h - edge - 5 * r;
        buttons = new Button[]{
            new Button("▲", NativeCore.KEY_UP, padX, crossY - step, r),
            new Button("▼", NativeCore.KEY_DOWN, padX, crossY + step, r),
            new Button("◀", NativeCore.KEY_LEFT, padX - step, crossY, r),
            new Button("▶", NativeCore.KEY_RIGHT, padX + step, crossY, r),
            new Button("X", NativeCore.KEY_X, faceX, crossY - step, r),
            new Button("B", NativeCore.KEY_B, faceX, crossY + step, r),
            new Button("Y", NativeCore.KEY_Y, faceX - step, crossY, r),
            new Button("A", NativeCore.KEY_A, faceX + step, crossY, r),
            new Button("L", NativeCore.KEY_L, edge + r, edge + r, r),
            new Button("R", NativeCore.KEY_R, w - edge - r, edge + r, r),
            new Button("Select", NativeCore.KEY_SELECT, w / 2f - small - gap, h - edge - small, small),
            new Button("Start", NativeCore.KEY_START, w / 2f + small + gap, h - edge - small, small),
            new Button("☰", MENU, w / 2f, edge + small, small),
        };
        text.setTextSize(16 * density);
        text.setTextAlign(Paint.Align.CENTER);
    }

    /** Draws the buttons when visible (the menu button always), pressed ones brighter. */
    void draw(Canvas canvas, int keys) {
        for (Button b : buttons) {
            if (!visible && b.key != MENU) continue;
            boolean down = (keys & b.key) != 0;
            fill.setColor(down ? 0xCC33D6FF : 0x66182E52);
            canvas.drawCircle(b.x, b.y, b.r, fill);
            text.setColor(down ? 0xFF04101E : 0xCCFFFFFF);
            canvas.drawText(b.label, b.x, b.y - (text.ascent() + text.descent()) / 2, text);
        }
    }

    /** The key bits of the button under the point, MENU for the menu button, else 0. */
    int hit(float x, float y) {
        for (Button b : buttons) {
            if (!visible && b.key != MENU) continue;
            float dx = x - b.x, dy = y - b.y;
            if (dx * dx + dy * dy <= b.r * b.r) return b.key;
        }
        return 0;
    }
}
