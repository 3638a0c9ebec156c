/*
 * Keeps a progress clamped to 0..mMax, maps vertical touches onto it and shows it by setting the
 * progress drawable's level. Every change, from the public setter or from a touch, goes through
 * the private setProgress. That method clamps, skips unchanged values, calls the onProgressRefresh
 * hook with a 0..1 fraction and invalidates. Subclasses in this package can override the three
 * empty hooks to react to changes and to the start and end of a drag. Nothing is drawn until
 * setProgressResource supplies a drawable.
 */
package com.talvovo.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar that runs from the bottom (0) to the top (max). The progress drawable is drawn over
 * the whole view with its level set to the progress, so a vertical clip in it shows the fill.
 */
public class AbsVerticalSeekBar extends View {
    private int mMax = 100;
    private int mProgress = 0;
    private Drawable mProgressDrawable;

    public AbsVerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMax(int max) {
        // A negative max becomes 0. Progress is pulled down to stay in range, but
        // onProgressRefresh is not called for that change.
        mMax = Math.max(max, 0);
        if (mProgress > mMax) mProgress = mMax;
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    private void setProgress(int progress, boolean fromUser) {
        // Clamping comes before the equality test: with max 100 and progress already 100,
        // setProgress(150) changes nothing.
        progress = Math.max(0, Math.min(progress, mMax));
        // As with the platform bar, an unchanged value tells no one.
        if (progress == mProgress) return;
        mProgress = progress;
        // Progress 25 of max 100 gives the hook 0.25. Max 0 gives 0 instead of dividing by zero.
        onProgressRefresh(mMax > 0 ? progress / (float) mMax : 0f, fromUser);
        invalidate();
    }

    public void setProgressResource(int resId) {
        mProgressDrawable = getContext().getDrawable(resId);
        invalidate();
    }

    /**
     * Called only when the stored progress really changed; fromUser is true for touches and false
     * for setProgress.
     */
    void onProgressRefresh(float scale, boolean fromUser) {
    }

    void onStartTrackingTouch() {
    }

    void onStopTrackingTouch() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 32dp of width, e.g. 64px at density 2.0. The height is whatever the parent
        // offers, or the suggested minimum when unspecified.
        final int width = (int) (32 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
            getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mProgressDrawable == null) return;
        mProgressDrawable.setBounds(getPaddingLeft(), getPaddingTop(),
            getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // Drawable levels run 0..10000.
        mProgressDrawable.setLevel(mMax > 0 ? mProgress * 10000 / mMax : 0);
        // Progress 30 with max 200 sets level 1500, which is 15% of the drawable's level range.
        mProgressDrawable.draw(canvas);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar returns false, so the touch goes elsewhere. When enabled it consumes
        // every action, so it keeps receiving the move and up events.
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                onStartTrackingTouch();
                trackTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouchEvent(event);
                break;
            case MotionEvent.ACTION_UP:
                trackTouchEvent(event);
                // fall through
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                onStopTrackingTouch();
                break;
        }
        return true;
    }

    private void trackTouchEvent(MotionEvent event) {
        final int height = getHeight() - getPaddingTop() - getPaddingBottom();
        final float fromBottom = getHeight() - getPaddingBottom() - event.getY();
        // Distance above the bottom padding edge, scaled to max. With a track 200px high and max
        // 100, a touch 50px above the bottom gives round(50*100/200) = 50. Touches beyond either
        // end are clamped by setProgress.
        setProgress(height > 0 ? Math.round(fromBottom * mMax / height) : 0, true);
    }
}
