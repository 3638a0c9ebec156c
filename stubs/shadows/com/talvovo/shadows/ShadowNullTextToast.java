/*
 * Test-host stand-in: Android's Toast.makeText takes a null text (MicActivity makes its one reused
 * toast so and sets each text later), Robolectric's ShadowToast does not. This one lets it through.
 */
package com.talvovo.shadows;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ShadowNullTextToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        return ShadowToast.makeText(context, text == null ? "" : text, duration);
    }
}
