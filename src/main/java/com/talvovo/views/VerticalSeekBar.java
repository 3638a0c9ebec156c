/*
 * Vertical seek bar that exposes the callbacks of AbsVerticalSeekBar through its own
 * OnSeekBarChangeListener, passing this seek bar with every call. The constructors chain so that
 * both shorter forms end up using the platform seekBarStyle as the default style.
 */
package com.talvovo.views;

import android.content.Context;
import android.util.AttributeSet;

@SuppressWarnings("unused")
public class VerticalSeekBar extends AbsVerticalSeekBar {
    public VerticalSeekBar(Context context) {
        this(context, null);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The base class handles the refresh first, then the listener receives the progress read from
     * getProgress, not the scale value.
     */
    @Override
    void onProgressRefresh(float scale, boolean fromUser) {
        super.onProgressRefresh(scale, fromUser);
        if (null != mOnSeekBarChangeListener) {
            mOnSeekBarChangeListener.onProgressChanged(this, getProgress(), fromUser);
        }
    }

    public interface OnSeekBarChangeListener {
        void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);
        void onStartTrackingTouch(VerticalSeekBar seekBar);
        void onStopTrackingTouch(VerticalSeekBar seekBar);
    }
    /**
     * Only one listener is kept; a later call replaces it, and null turns all three callbacks off.
     */
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mOnSeekBarChangeListener = listener;
    }
    @Override
    void onStartTrackingTouch() {
        if (null != mOnSeekBarChangeListener) {
            mOnSeekBarChangeListener.onStartTrackingTouch(this);
        }
    }
    @Override
    void onStopTrackingTouch() {
        if (null != mOnSeekBarChangeListener) {
            mOnSeekBarChangeListener.onStopTrackingTouch(this);
        }
    }
    private OnSeekBarChangeListener mOnSeekBarChangeListener;
}
