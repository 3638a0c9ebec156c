/*
 * Wraps a focusable, outside-touchable PopupWindow whose first content is a horizontal
 * LinearLayout of action items. addActionItem appends TextViews whose click handler carries the
 * item's position and id, tells the listener and dismisses the popup. setContentView replaces the
 * whole content, so items added afterwards go into a layout that is no longer shown. The
 * need-update flag is only stored and handed back to callers.
 */
package com.talvovo.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup under its anchor: either a row of action items (icon over title) or a content view.
 * Picking an item tells the listener and closes the popup.
 */
public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context mContext;
    private final PopupWindow mWindow;
    private final LinearLayout mTrack;
    private OnActionItemClickListener mItemClickListener;
    /**
     * Only stored and returned; nothing in this class reads it.
     */
    private boolean mNeedUpdate = false;

    public QuickAction(Context context) {
        mContext = context;
        mTrack = new LinearLayout(context);
        // The theme's popup style gives the background, so a touch outside closes it.
        mWindow = new PopupWindow(context);
        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);
        mWindow.setContentView(mTrack);
    }

    public void addActionItem(final int actionId, String title, Drawable icon) {
        // The child count before adding, so items are numbered 0, 1, 2 in the order they were
        // added. The value is fixed when the item is created.
        final int pos = mTrack.getChildCount();
        final TextView item = new TextView(mContext);
        // 8dp on every side, e.g. 16px at density 2.0.
        final int padding = (int) (8 * mContext.getResources().getDisplayMetrics().density);
        item.setPadding(padding, padding, padding, padding);
        item.setGravity(Gravity.CENTER);
        item.setText(title);
        item.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        item.setOnClickListener(v -> {
            // The listener is read at click time, so one set after the items were added still
            // receives their clicks.
            if (mItemClickListener != null) mItemClickListener.onItemClick(this, pos, actionId);
            dismiss();
        });
        mTrack.addView(item);
    }

    public int getActionItemCount() {
        return mTrack.getChildCount();
    }

    /**
     * pos must index an existing item. The items stay in mTrack even after setContentView has
     * replaced what the popup shows.
     */
    public void setActionItemIcon(int pos, Drawable icon) {
        ((TextView) mTrack.getChildAt(pos)).setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
    }

    public void setContentView(View view) {
        mWindow.setContentView(view);
    }

    public View getContentView() {
        return mWindow.getContentView();
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void show(View anchor) {
        mWindow.showAsDropDown(anchor);
    }

    public void dismiss() {
        mWindow.dismiss();
    }

    public void setNeedUpdate(boolean needUpdate) {
        mNeedUpdate = needUpdate;
    }

    public boolean updateNeeded() {
        return mNeedUpdate;
    }
}
