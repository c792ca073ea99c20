/*
 * Inflates the item layout into itself. setData then fills the icon, tinted with the resolved
 * colour, along with the title string and the value, and tags the view with the key. setData
 * returns the view itself, so an item can be created, filled and added in one expression.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.qualadex.android.R;

/**
 * One figure of the overall performance widget: an icon in the figure's colour, its title and value.
 */
public class WidgetPerformanceOverallItemView extends LinearLayout {

    public WidgetPerformanceOverallItemView(@NonNull Context context) {
        super(context);
        inflate(context, R.layout.view_widget_performance_overall_item, this);
    }

    /** Shows the figure; key tags the view. */
    @NonNull
    public WidgetPerformanceOverallItemView setData(@NonNull String key, @StringRes int title, @DrawableRes int icon,
            @ColorRes int color, @NonNull String value) {
        // With this tag, the item can be found again with findViewWithTag.
        setTag(key);
        ImageView iconView = findViewById(R.id.icon);
        iconView.setImageResource(icon);
        // The colour resource is resolved to a single colour and applied as a tint to every state
        // of the icon.
        iconView.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), color)));
        ((TextView) findViewById(R.id.title)).setText(title);
        ((TextView) findViewById(R.id.value)).setText(value);
        return this;
    }
}
