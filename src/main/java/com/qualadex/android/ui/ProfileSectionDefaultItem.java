package com.qualadex.android.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.qualadex.android.R;

/**
 * A row of a profile section: a text with an optional description, and as set up by
 * {@link #setNotification}: the row clickable, an arrow, an info button, a switch; a progress
 * bar while something runs.
 */
public class ProfileSectionDefaultItem extends LinearLayout {

    /** What the user did on the row. */
    public interface ItemNotification {
        void onInfoSelected();

        void onItemSelected(@NonNull ProfileSectionDefaultItem item);

        void onSwitchSelected(boolean selected);
    }

    private final TextView mText;
    private final TextView mDescription;
    private final View mInfo;
    private final View mArrow;
    private final SwitchCompat mSwitch;
    private final ProgressBar mProgressBar;

    public ProfileSectionDefaultItem(@NonNull Context context) {
        super(context);
        // Attached to this row, so the lookups below find the layout's views as its children.
        LayoutInflater.from(context).inflate(R.layout.view_profile_section_item, this, true);
        setOrientation(HORIZONTAL);
        mText = findViewById(R.id.item_text);
        mDescription = findViewById(R.id.item_description);
        mInfo = findViewById(R.id.item_info);
        mArrow = findViewById(R.id.item_arrow);
        mSwitch = findViewById(R.id.item_switch);
        mProgressBar = findViewById(R.id.item_progress);
    }

    public void setText(@Nullable String text) {
        mText.setText(text);
    }

    /** A second line under the text; none (null or empty) hides it. */
    public void setDescription(@Nullable String description) {
        mDescription.setText(description);
        mDescription.setVisibility(TextUtils.isEmpty(description) ? GONE : VISIBLE);
    }

    public void setCustomColor(@ColorRes int color) {
        mText.setTextColor(ContextCompat.getColor(getContext(), color));
    }

    /** Shows the progress bar in place of the arrow while true. */
    public void setProgressbar(boolean show) {
        // Only the progress bar's visibility changes here; the arrow stays as setNotification left
        // it.
        mProgressBar.setVisibility(show ? VISIBLE : GONE);
    }

    public void setSwitchState(boolean checked) {
        // A change of state fires the switch's listener, so setting it from code also calls
        // onSwitchSelected once a notification is set.
        mSwitch.setChecked(checked);
    }

    public void setNotification(@Nullable ItemNotification notification, boolean clickable, boolean showArrow, boolean showInfo) {
        // This short form never shows the switch.
        setNotification(notification, clickable, showArrow, showInfo, false);
    }

    /** Tells notification what the user does on the parts shown: the row (clickable), the info button, the switch. */
    public void setNotification(@Nullable ItemNotification notification, boolean clickable, boolean showArrow, boolean showInfo,
            boolean showSwitch) {
        mArrow.setVisibility(showArrow ? VISIBLE : GONE);
        mInfo.setVisibility(showInfo ? VISIBLE : GONE);
        mSwitch.setVisibility(showSwitch ? VISIBLE : GONE);
        // A null notification leaves the row without a listener, even when it is clickable.
        setOnClickListener(clickable && notification != null ? v -> notification.onItemSelected(this) : null);
        // Comes after setOnClickListener, which makes the view clickable, so that false turns
        // clicking off again.
        setClickable(clickable);
        mInfo.setOnClickListener(notification != null ? v -> notification.onInfoSelected() : null);
        // Replaced on every call, so an earlier notification no longer hears switch changes.
        mSwitch.setOnCheckedChangeListener(notification != null ? (button, checked) -> notification.onSwitchSelected(checked) : null);
    }
}
