/*
 * Owns one native emulator instance through an opaque handle from nCreate, and forwards every
 * operation to a static native method with that handle. load passes a LaunchConfig as parallel
 * arrays of file keys, file paths, cheat names and cheat codes, and runFrame then steps the
 * emulator one frame at a time with the current input. close releases the native instance once and
 * sets the handle to zero, so a second close does nothing.
 */
package io.selrilio.starforce;

/** JNI wrapper around one native emulator instance. */
final class NativeCore implements AutoCloseable {
    /**
     * Single-bit button flags to OR together for runFrame; for example A plus START is 1 | 8 = 9.
     */
    static final int KEY_A = 1, KEY_B = 2, KEY_SELECT = 4, KEY_START = 8,
            KEY_RIGHT = 16, KEY_LEFT = 32, KEY_UP = 64, KEY_DOWN = 128,
            KEY_R = 256, KEY_L = 512, KEY_X = 1024, KEY_Y = 2048;
    /**
     * Pixel size of one screen.
     */
    static final int SCREEN_W = 256, SCREEN_H = 192;
    /**
     * Zero once close has run.
     */
    private long handle;

    static {
        // Runs when the class is first used, before any native method can be called.
        System.loadLibrary("sfrcore");
    }

    private NativeCore(long handle) {
        this.handle = handle;
    }

    static NativeCore create(String modPath) {
        return new NativeCore(nCreate(modPath));
    }

    String load(String romPath, String savePath, LaunchConfig launch, boolean jit, boolean musicOff, int audioRate) {
        return nLoad(handle, romPath, savePath, launch.fileKeys(), launch.filePaths(),
                launch.cheatNames(), launch.cheatCodes(), jit, musicOff, audioRate);
    }

    /**
     * Overload for callers that need no height data.
     */
    int runFrame(int keys, boolean touched, int x, int y, int[] pixels, short[] audio) {
        // Passes null so no height buffer is filled.
        return nRunFrame(handle, keys, touched, x, y, pixels, audio, null);
    }

    int runFrame(int keys, boolean touched, int x, int y, int[] pixels, short[] audio,
                 byte[] heights) {
        return nRunFrame(handle, keys, touched, x, y, pixels, audio, heights);
    }

    /**
     * Returns whatever save bytes the native side hands over, or null.
     */
    byte[] takeDirtySave() { return nTakeDirtySave(handle); }

    byte[] saveState() { return nSaveState(handle); }

    /**
     * The state bytes are passed to the native side, and its boolean result is returned as is.
     */
    boolean loadState(byte[] state) { return nLoadState(handle, state); }

    int read32(int address) { return nRead32(handle, address); }

    void write32(int address, int value) { nWrite32(handle, address, value); }

    @Override
    public void close() {
        // The zero check prevents nDestroy from running twice on the same instance.
        if (handle != 0) {
            nDestroy(handle);
            handle = 0;
        }
    }

    private static native long nCreate(String modPath);
    private static native void nDestroy(long handle);
    private static native String nLoad(long handle, String romPath, String savePath, String[] fileKeys,
                                       String[] filePaths, String[] cheatNames, String[] cheatCodes, boolean jit,
                                       boolean musicOff, int audioRate);
    private static native int nRunFrame(long handle, int keys, boolean touched, int x, int y,
                                        int[] pixels, short[] audio, byte[] heights);
    private static native byte[] nTakeDirtySave(long handle);
    private static native byte[] nSaveState(long handle);
    private static native boolean nLoadState(long handle, byte[] state);
    private static native int nRead32(long handle, int address);
    private static native void nWrite32(long handle, int address, int value);
}
