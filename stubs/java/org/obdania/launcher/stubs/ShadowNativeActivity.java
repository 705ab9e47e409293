/*
 * Stand-in for Android's NativeActivity glue, which Robolectric cannot run: its onCreate loads
 * native code through a class loader that Robolectric's sandbox does not have. This shadow does
 * what Activity.onCreate does and skips only that loading, so GameActivity.onCreate runs whole and
 * loads the engine stand-in itself. NativeActivity's other native calls do nothing under
 * Robolectric.
 */
package org.obdania.launcher.stubs;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
