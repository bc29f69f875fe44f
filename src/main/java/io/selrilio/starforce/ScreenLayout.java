package io.selrilio.starforce;

/** Where the two DS screens (256 x 192 each) stand in a view of w x h pixels. */
final class ScreenLayout {
    /** One screen alone (each display of two shows one), or both, stacked or side by side. */
    enum Mode { TOP_ONLY, BOTTOM_ONLY, STACKED, SIDE_BY_SIDE }

    private static final int W = NativeCore.SCREEN_W, H = NativeCore.SCREEN_H;

    /** {left, top, right, bottom} in view pixels; all zero for a screen the mode leaves out. */
    final int[] top, bottom;

    private ScreenLayout(int[] top, int[] bottom) {
        this.top = top;
        this.bottom = bottom;
    }

    /**
     * Scales the screens to fit, keeping the DS aspect, and centres them. With integerScale the
     * scale is the largest whole factor that fits (the fitted one when not even 1 fits).
     */
    static ScreenLayout compute(Mode mode, int w, int h, boolean integerScale) {
        int cols = mode == Mode.SIDE_BY_SIDE ? 2 : 1, rows = mode == Mode.STACKED ? 2 : 1;
        double scale = Math.min((double) w / (W * cols), (double) h / (H * rows));
        if (integerScale && scale >= 1) scale = Math.floor(scale);
        int sw = (int) (W * scale), sh = (int) (H * scale);
        int left = (w - sw * cols) / 2, top = (h - sh * rows) / 2;
        int[] first = {left, top, left + sw, top + sh};
        int[] second = {left + sw * (cols - 1), top + sh * (rows - 1),
                left + sw * cols, top + sh * rows};
        int[] none = new int[4];
        switch (mode) {
            case TOP_ONLY: return new ScreenLayout(first, none);
            case BOTTOM_ONLY: return new ScreenLayout(none, first);
            default: return new ScreenLayout(first, second);
        }
    }

    /** The mode that shows both screens larger in a view of this shape. */
    static Mode autoMode(int w, int h) {
        return Math.min(w / 512.0, h / 192.0) > Math.min(w / 256.0, h / 384.0)
                ? Mode.SIDE_BY_SIDE : Mode.STACKED;
    }

    static boolean visible(int[] rect) {
        return rect != null && rect[2] > rect[0] && rect[3] > rect[1];
    }

    /** The DS bottom-screen point {x 0..255, y 0..191} under a view point, or null off it. */
    int[] toTouch(float x, float y) {
        if (!visible(bottom) || x < bottom[0] || y < bottom[1] || x >= bottom[2] || y >= bottom[3])
            return null;
        return new int[]{(int) ((x - bottom[0]) * W / (bottom[2] - bottom[0])),
                (int) ((y - bottom[1]) * H / (bottom[3] - bottom[1]))};
    }
}
