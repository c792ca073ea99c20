package com.qualadex.android.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.qualadex.android.R;

/**
 * A section of the profile screen: an optional title over its items, one under the other.
 */
public class ProfileSection extends LinearLayout {

    private final TextView mTitle;
    private final LinearLayout mItems;

    public ProfileSection(@NonNull Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Attached to this section, so the layout's views become its children and the lookups
        // below find them.
        LayoutInflater.from(context).inflate(R.layout.view_profile_section, this, true);
        mTitle = findViewById(R.id.section_title);
        mItems = findViewById(R.id.section_items);
    }

    /** Shows the title above the items; none (null or empty) hides it. */
    public void setTitle(String title) {
        mTitle.setText(title);
        mTitle.setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);
    }

    public void addItem(@NonNull View item) {
        mItems.addView(item);
    }

    public boolean hasItems() {
        // Items are only ever added here, so this stays true once one is added.
        return mItems.getChildCount() > 0;
    }
}
