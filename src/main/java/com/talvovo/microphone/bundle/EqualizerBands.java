/*
 * Groups a titled list of EqualizerBand entries with a unit and a min..max range, and sends the
 * whole group across a Parcel. Both Parcel methods use the same field order: title, unit, min,
 * max, and then the band list.
 */
package com.talvovo.microphone.bundle;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class EqualizerBands implements Parcelable {

    public String title, unit;
    /**
     * The list is created with the object, so add and readFromParcel always have a list to append
     * to.
     */
    public List<EqualizerBand> bands = new ArrayList<>();
    public int min, max;

    public void add(EqualizerBand band) {
        bands.add(band);
    }

    public EqualizerBands() {
    }

    public EqualizerBands(String title, String unit, int min, int max) {
        this();
        this.title = title;
        this.unit = unit;
        this.min = min;
        this.max = max;
    }

    public EqualizerBands(Parcel parcel) {
        this();
        readFromParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(unit);
        out.writeInt(min);
        out.writeInt(max);
        out.writeTypedList(bands);
    }

    private void readFromParcel(Parcel in) {
        title = in.readString();
        unit = in.readString();
        min = in.readInt();
        max = in.readInt();
        // readTypedList fills the existing bands list with entries built by EqualizerBand.CREATOR.
        // It must stay after the four scalar reads to mirror writeToParcel.
        in.readTypedList(bands, EqualizerBand.CREATOR);
    }

    public static final Parcelable.Creator<EqualizerBands> CREATOR = new Parcelable.Creator<EqualizerBands>() {
        public EqualizerBands createFromParcel(Parcel in) {
            return new EqualizerBands(in);
        }

        public EqualizerBands[] newArray(int size) {
            return new EqualizerBands[size];
        }
    };

}
