/*
 * Holds one equalizer band (its index, level and frequency) and carries it across a Parcel.
 * writeToParcel and readFromParcel handle the three values in the same order: band, level,
 * frequency.
 */
package com.talvovo.microphone.bundle;

import android.os.Parcel;
import android.os.Parcelable;

public class EqualizerBand implements Parcelable {

    public short band, level;
    public int frequency;

    public EqualizerBand() {
    }

    public EqualizerBand(short band, short level, int frequency) {
        this.band = band;
        this.level = level;
        this.frequency = frequency;
    }

    public EqualizerBand(Parcel parcel) {
        readFromParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(band);
        out.writeInt(level);
        out.writeInt(frequency);
    }

    private void readFromParcel(Parcel in) {
        // Both shorts were widened to ints when written, so they are cast back here, and this read
        // order must match writeToParcel.
        band = (short)in.readInt();
        level = (short)in.readInt();
        frequency = in.readInt();
    }

    @Override
    public String toString() {
        // Integer division truncates, so a frequency of 1000000 shows as "1000 Hz" and 999 shows
        // as "0 Hz".
        return frequency/1000 + " Hz";
    }

    public static final Parcelable.Creator<EqualizerBand> CREATOR = new Parcelable.Creator<EqualizerBand>() {
        public EqualizerBand createFromParcel(Parcel in) {
            return new EqualizerBand(in);
        }

        public EqualizerBand[] newArray(int size) {
            return new EqualizerBand[size];
        }
    };
}
