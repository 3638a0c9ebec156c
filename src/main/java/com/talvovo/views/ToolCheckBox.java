/*
 * A vertically stacked, centered control that inflates a layout holding a title label, a checkbox
 * icon and a content label, and fills them from the ToolView styleable attributes. The checkbox's
 * checked state drives the content label, which switches between the on text and the off text
 * whenever that state changes. Clicks anywhere on the control go to a listener kept in a field.
 * Enabling or disabling the control applies to all three children as well.
 */
package com.talvovo.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.talvovo.microphone.R;

public class ToolCheckBox extends LinearLayout {
    @SuppressLint("ClickableViewAccessibility")
    public ToolCheckBox(Context context, AttributeSet attr) {
        super(context, attr);

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        super.setLayoutParams(lp);
        super.setOrientation(VERTICAL);
        super.setClickable(true);
        super.setFocusable(true); // make key press available
        super.setGravity(Gravity.CENTER);
        // The layout's own click handler is installed once through super, because the overridden
        // setOnClickListener only stores a listener; the stored listener receives this control as
        // its view, not the child that was tapped.
        super.setOnClickListener(view->{
            if (null != mBubbleOnClickListener) {
                mBubbleOnClickListener.onClick(this);
            }
        });
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the layout's children directly to this control,
        // which is why the findViewById calls below can find them.
        inflater.inflate(R.layout.control_tool_check_box,this);

        mTitle = findViewById(R.id.tool_chk_title);
        mIcon = findViewById(R.id.tool_chk_icon);
        mContent = findViewById(R.id.tool_chk_content);

        TypedArray attributes = context.obtainStyledAttributes(attr, R.styleable.ToolView, 0, 0);

        // Unset attributes give null for the title and the on and off texts, and resource 0 for
        // the icon.
        setTitle(attributes.getString(R.styleable.ToolView_tool_view_title));
        mTextOn = attributes.getString(R.styleable.ToolView_tool_view_text_on);
        mTextOff = attributes.getString(R.styleable.ToolView_tool_view_text_off);
        setIcon(attributes.getResourceId(R.styleable.ToolView_tool_view_icon, 0));

        // Attaching the listener does not fire it, so the content is set once below from the
        // checked state the checkbox starts with.
        mIcon.setOnCheckedChangeListener(mIcon_onCheckedChanged);
        mIcon.setBackgroundColor(Color.TRANSPARENT);
        mContent.setText(mIcon.isChecked() ? mTextOn : mTextOff);

        attributes.recycle();
    }
    @Override
    public void setOnClickListener(@Nullable View.OnClickListener listener) {
        mBubbleOnClickListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mTitle.setEnabled(enabled);
        mIcon.setEnabled(enabled);
        mContent.setEnabled(enabled);
    }

    public void setTitle(int resource) {
        mTitle.setText(resource);
    }
    public void setTitle(String title) {
        mTitle.setText(title);
    }
    public void setIcon(int resource) {
        mIcon.setButtonDrawable(resource);
    }
    public void setIcon(Drawable drawable) {
        mIcon.setButtonDrawable(drawable);
    }
    public void setContent(int resource) {
        mContent.setText(resource);
    }
    /**
     * Text set here stays only until the checked state next changes, when the change listener
     * overwrites it with the on or off text.
     */
    public void setContent(String content) {
        mContent.setText(content);
    }
    /**
     * The content label updates through the change listener, which CompoundButton calls only when
     * the state actually changes.
     */
    public void setChecked(boolean checked) {
        mIcon.setChecked(checked);
    }
    public boolean isChecked() {
        return mIcon.isChecked();
    }

    private View.OnClickListener  mBubbleOnClickListener = null;
    private final TextView mTitle;
    private final CheckBox mIcon;
    private final TextView mContent;
    private final String mTextOn;
    private final String mTextOff;

    /**
     * Reads the on and off texts when each change happens and writes the matching one into the
     * content label.
     */
    CompoundButton.OnCheckedChangeListener mIcon_onCheckedChanged = (buttonView, isChecked) -> ToolCheckBox.this.mContent.setText(isChecked ? ToolCheckBox.this.mTextOn : ToolCheckBox.this.mTextOff);
}
