/*
 * Inflates control_tool_button into a vertical, centred, clickable LinearLayout and fills its
 * title and icon from the ToolView attributes. The layout's own click handler is installed once in
 * the constructor. It forwards to whatever listener setOnClickListener last stored, so replacing
 * that listener never unhooks the click handling. setEnabled passes the state to the three child
 * views so they can draw their disabled look.
 */
package com.talvovo.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.talvovo.microphone.R;

/**
 * ToolCheckBox's sibling with a plain icon: title, icon and content, one click for the whole view.
 */
public class ToolButton extends LinearLayout {
    public ToolButton(Context context, AttributeSet attr) {
        super(context, attr);

        // Calls go through super, so the internal click handler is registered on LinearLayout
        // directly, not through the overriding setOnClickListener below.
        super.setOrientation(VERTICAL);
        super.setClickable(true);
        super.setFocusable(true); // make key press available
        super.setGravity(Gravity.CENTER);
        // As in ToolCheckBox, the stored listener gets this compound view.
        super.setOnClickListener(view->{
            if (null != mBubbleOnClickListener) {
                mBubbleOnClickListener.onClick(this);
            }
        });
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.control_tool_button, this);

        mTitle = findViewById(R.id.tool_btn_title);
        mIcon = findViewById(R.id.tool_btn_icon);
        mContent = findViewById(R.id.tool_btn_content);

        // A missing icon attribute gives resource id 0, which shows no image. A missing title
        // gives null, which shows empty text.
        TypedArray attributes = context.obtainStyledAttributes(attr, R.styleable.ToolView, 0, 0);
        mTitle.setText(attributes.getString(R.styleable.ToolView_tool_view_title));
        mIcon.setImageResource(attributes.getResourceId(R.styleable.ToolView_tool_view_icon, 0));
        // The TypedArray goes back to the pool here and must not be read afterwards.
        attributes.recycle();
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener listener) {
        mBubbleOnClickListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Children are disabled too, so their state lists show the disabled look along with the
        // container.
        super.setEnabled(enabled);
        mTitle.setEnabled(enabled);
        mIcon.setEnabled(enabled);
        mContent.setEnabled(enabled);
    }

    public void setIcon(Drawable drawable) {
        mIcon.setImageDrawable(drawable);
    }
    public void setContent(int resource) {
        mContent.setText(resource);
    }
    public void setContent(String content) {
        mContent.setText(content);
    }
    public void setContentEllipsize(TextUtils.TruncateAt where) {
        mContent.setEllipsize(where);
    }

    private View.OnClickListener  mBubbleOnClickListener = null;
    private final TextView mTitle;
    private final ImageView mIcon;
    private final TextView mContent;
}
