package com.qualadex.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

/**
 * A profile section item showing a layout of its own; its views are found on the item.
 */
public class ProfileSectionCustomViewItem extends FrameLayout {

    public ProfileSectionCustomViewItem(@NonNull Context context) {
        super(context);
    }

    /** Replaces the item's content with the layout. */
    public void setCustomLayout(@LayoutRes int layout) {
        // Cleared first, so a second call replaces the content instead of stacking layouts.
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layout, this, true);
    }
}
