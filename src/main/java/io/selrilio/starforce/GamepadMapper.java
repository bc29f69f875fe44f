package io.selrilio.starforce;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Folds key and axis input into one emulator key bitmask, kept in two fields so releasing the
 * stick does not clear a held D-pad key.
 */
final class GamepadMapper {
    boolean swapFaceButtons = false;
    private int keyState = 0;
    private int axisState = 0;

    /**
     * A direction held on both a key and the stick gives one bit, which stays set until both are
     * released.
     */
    int keys() {
        return keyState | axisState;
    }

    boolean onKey(int keyCode, boolean down) {
        int key = map(keyCode);
        if (key == 0) return false;
        keyState = down ? keyState | key : keyState & ~key;
        return true;
    }

    // Keyboard and gamepad key codes to the emulator's key bits; 0 if unmapped.
    int map(int keyCode) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BUTTON_A:
            // swapFaceButtons swaps A with B and X with Y; the keyboard letters keep their bits.
            return swapFaceButtons ? 1 : 2;
        case KeyEvent.KEYCODE_BUTTON_B:
            return swapFaceButtons ? 2 : 1;
        case KeyEvent.KEYCODE_BUTTON_X:
            return swapFaceButtons ? 1024 : 2048;
        case KeyEvent.KEYCODE_BUTTON_Y:
            return swapFaceButtons ? 2048 : 1024;
        case KeyEvent.KEYCODE_BUTTON_L1:
        case KeyEvent.KEYCODE_Q:
            return 512;
        case KeyEvent.KEYCODE_BUTTON_R1:
        case KeyEvent.KEYCODE_E:
            return 256;
        case KeyEvent.KEYCODE_BUTTON_SELECT:
        case KeyEvent.KEYCODE_SPACE:
            return 4;
        case KeyEvent.KEYCODE_BUTTON_START:
        case KeyEvent.KEYCODE_ENTER:
            return 8;
        case KeyEvent.KEYCODE_X:
            return 1;
        case KeyEvent.KEYCODE_Z:
            return 2;
        case KeyEvent.KEYCODE_C:
            return 1024;
        case KeyEvent.KEYCODE_V:
            return 2048;
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_A:
            return 32;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_D:
            return 16;
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_W:
            return 64;
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_S:
            return 128;
        default:
            return 0;
        }
    }

    boolean onMotion(MotionEvent event) {
        // Other sources and actions are not consumed and leave axisState unchanged.
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
                || event.getAction() != MotionEvent.ACTION_MOVE)
            return false;
        float x = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        float y = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // The stick is read only when the hat is centred on both axes, so the hat wins when both
        // are pushed.
        if (Math.abs(x) < 0.5F && Math.abs(y) < 0.5F) {
            x = event.getAxisValue(MotionEvent.AXIS_X);
            y = event.getAxisValue(MotionEvent.AXIS_Y);
        }
        int state = 0;
        // Opposite directions on one axis are exclusive, and values within ±0.5 count as centred.
        if (x < -0.5F) state |= 32;
        else if (x > 0.5F) state |= 16;
        if (y < -0.5F) state |= 64;
        else if (y > 0.5F) state |= 128;
        // Replaced, not merged: each move event sets the whole axis direction.
        axisState = state;
        return true;
    }

    void reset() {
        keyState = 0;
        axisState = 0;
    }
}
