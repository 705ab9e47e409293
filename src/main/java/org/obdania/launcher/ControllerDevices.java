package org.obdania.launcher;

import android.view.InputDevice;

/** Decides which input devices GameActivity forwards to the engine as game controllers. */
final class ControllerDevices {
    /**
     * True for a physical device whose sources include a gamepad or a joystick; null, virtual
     * devices, keyboards, mice and touch screens are refused.
     */
    static boolean accepted(InputDevice device) {
        if (device == null || device.isVirtual()) return false;
        int sources = device.getSources();
        return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }
}
