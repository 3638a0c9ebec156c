/*
 * Test-only stand-in for a device's equalizer. Robolectric's own Equalizer has no band layout and
 * no presets; this one answers as a typical device does: 5 bands (60 Hz .. 14 kHz), levels
 * -1500..1500 mB, 0 mB at start, and three presets that set every band level when used.
 */
package com.talvovo.shadows;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

@Implements(value = Equalizer.class)
public class ShadowDeviceEqualizer extends ShadowEqualizer {
    // Equalizer's parameter codes
    private static final int PARAM_LEVEL_RANGE = 1;
    private static final int PARAM_BAND_LEVEL = 2;
    private static final int PARAM_CENTER_FREQ = 3;
    private static final int PARAM_CURRENT_PRESET = 6;
    private static final int PARAM_GET_NUM_OF_PRESETS = 7;
    private static final int PARAM_GET_PRESET_NAME = 8;

    public static final short MIN_LEVEL = -1500;
    public static final short MAX_LEVEL = 1500;
    /**
     * Fixed layout, in milliHertz as Equalizer.getCenterFreq reports it; a real device reports its
     * own band count, frequencies and level range rather than these values.
     */
    public static final int[] CENTER_FREQUENCIES = {60000, 230000, 910000, 3600000, 14000000};
    public static final String[] PRESETS = {"Normal", "Rock", "Jazz"};
    public static final short[][] PRESET_LEVELS = {
        {0, 0, 0, 0, 0},
        {500, 300, -100, 300, 500},
        {400, 200, -200, 200, 500},
    };

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        final ByteBuffer param = parameter.duplicate().order(ByteOrder.nativeOrder());
        switch (param.getInt(0)) {
            case PARAM_LEVEL_RANGE:
                return Optional.of(ByteBuffer.wrap(join(AudioEffect.shortToByteArray(MIN_LEVEL),
                    AudioEffect.shortToByteArray(MAX_LEVEL))));
            case PARAM_BAND_LEVEL:
                // Every band reads 0 mB here, whatever band is asked, until a level is set; a
                // device may start its bands at other levels.
                return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray((short) 0)));
            case PARAM_CENTER_FREQ:
                return Optional.of(ByteBuffer.wrap(AudioEffect.intToByteArray(CENTER_FREQUENCIES[param.getInt(4)])));
            case PARAM_GET_NUM_OF_PRESETS:
                return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray((short) PRESETS.length)));
            case PARAM_GET_PRESET_NAME:
                // Zero-terminated, as the device writes it into Equalizer's reused buffer.
                return Optional.of(ByteBuffer.wrap((PRESETS[param.getInt(4)] + "\0").getBytes()));
        }
        return super.getDefaultParameter(parameter);
    }

    /** Using a preset also sets the band levels, as on a device. */
    @Implementation
    @Override
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
        final ByteBuffer p = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder());
        if (psize == 4 && p.getInt(0) == PARAM_CURRENT_PRESET) {
            final short preset = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0);
            for (int band = 0; band < CENTER_FREQUENCIES.length; band++) {
                super.native_setParameter(8, join(AudioEffect.intToByteArray(PARAM_BAND_LEVEL),
                    AudioEffect.intToByteArray(band)), 2, AudioEffect.shortToByteArray(PRESET_LEVELS[preset][band]));
            }
        }
        return super.native_setParameter(psize, param, vsize, value);
    }

    private static byte[] join(byte[] a, byte[] b) {
        final byte[] joined = new byte[a.length + b.length];
        System.arraycopy(a, 0, joined, 0, a.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }
}
