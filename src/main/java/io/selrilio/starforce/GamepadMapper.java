/*
 * Turns Android key and joystick events into an emulator key bitmask. Buttons and keyboard keys
 * set or clear bits in keyState through map, while onMotion replaces axisState from the d-pad hat
 * or left stick. keys() ORs both, so a direction held on the stick stays pressed when a key for
 * the same direction is released.
 */
package io.selrilio.starforce;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

final class GamepadMapper {
    /**
     * Off by default, so gamepad A gives emulator B and gamepad X gives Y; when on, each button
     * gives its own letter.
     */
    boolean swapFaceButtons = false;
    private int keyState = 0;
    private int axisState = 0;

    int keys() {
        return keyState | axisState;
    }

    /**
     * Unmapped codes return false and leave the state unchanged.
     */
    boolean onKey(int keyCode, boolean down) {
        int key = map(keyCode);
        if (key == 0) return false;
        keyState = down ? keyState | key : keyState & ~key;
        return true;
    }

    // Keyboard and gamepad key codes to the emulator's key bits; 0 if unmapped.
    int map(int keyCode) {
        // Keyboard layout: X, Z, C and V are A, B, X and Y; WASD mirrors the d-pad; Q and E are
        // the shoulders; Space is Select and Enter is Start.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BUTTON_A:
            return swapFaceButtons ? NativeCore.KEY_A : NativeCore.KEY_B;
        case KeyEvent.KEYCODE_BUTTON_B:
            return swapFaceButtons ? NativeCore.KEY_B : NativeCore.KEY_A;
        case KeyEvent.KEYCODE_BUTTON_X:
            return swapFaceButtons ? NativeCore.KEY_X : NativeCore.KEY_Y;
        case KeyEvent.KEYCODE_BUTTON_Y:
            return swapFaceButtons ? NativeCore.KEY_Y : NativeCore.KEY_X;
        case KeyEvent.KEYCODE_BUTTON_L1:
        case KeyEvent.KEYCODE_Q:
            return NativeCore.KEY_L;
        case KeyEvent.KEYCODE_BUTTON_R1:
        case KeyEvent.KEYCODE_E:
            return NativeCore.KEY_R;
        case KeyEvent.KEYCODE_BUTTON_SELECT:
        case KeyEvent.KEYCODE_SPACE:
            return NativeCore.KEY_SELECT;
        case KeyEvent.KEYCODE_BUTTON_START:
        case KeyEvent.KEYCODE_ENTER:
            return NativeCore.KEY_START;
        case KeyEvent.KEYCODE_X:
            return NativeCore.KEY_A;
        case KeyEvent.KEYCODE_Z:
            return NativeCore.KEY_B;
        case KeyEvent.KEYCODE_C:
            return NativeCore.KEY_X;
        case KeyEvent.KEYCODE_V:
            return NativeCore.KEY_Y;
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_A:
            return NativeCore.KEY_LEFT;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_D:
            return NativeCore.KEY_RIGHT;
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_W:
            return NativeCore.KEY_UP;
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_S:
            return NativeCore.KEY_DOWN;
        default:
            return 0;
        }
    }

    boolean onMotion(MotionEvent event) {
        // Only joystick move events count; any other event returns false without touching
        // axisState.
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
                || event.getAction() != MotionEvent.ACTION_MOVE)
            return false;
        float x = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        float y = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // The hat takes priority; the left stick is read only when both hat axes sit inside ±0.5.
        if (Math.abs(x) < 0.5F && Math.abs(y) < 0.5F) {
            x = event.getAxisValue(MotionEvent.AXIS_X);
            y = event.getAxisValue(MotionEvent.AXIS_Y);
        }
        int state = 0;
        // Because of the else-if, opposite directions are never set together; e.g. x -0.8 and y
        // 0.2 give LEFT only.
        if (x < -0.5F) state |= NativeCore.KEY_LEFT;
        else if (x > 0.5F) state |= NativeCore.KEY_RIGHT;
        if (y < -0.5F) state |= NativeCore.KEY_UP;
        else if (y > 0.5F) state |= NativeCore.KEY_DOWN;
        // The value is replaced rather than ORed, so centring the stick clears its directions.
        axisState = state;
        return true;
    }

    /**
     * Clears both sources, so no key stays held.
     */
    void reset() {
        keyState = 0;
        axisState = 0;
    }
}
