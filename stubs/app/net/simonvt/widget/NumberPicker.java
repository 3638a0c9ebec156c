/*
 * Stand-in for net.simonvt.widget.NumberPicker (SimonVT's backport of the platform NumberPicker),
 * which no Maven registry serves as a jar: it is the platform NumberPicker, with the backport's
 * own OnValueChangeListener type.
 */
package net.simonvt.widget;

import android.content.Context;
import android.util.AttributeSet;

public class NumberPicker extends android.widget.NumberPicker {

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    public NumberPicker(Context context) {
        super(context);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnValueChangedListener(final OnValueChangeListener listener) {
        super.setOnValueChangedListener(listener == null ? null
            : (picker, oldVal, newVal) -> listener.onValueChange(this, oldVal, newVal));
    }
}
