/*
 * Inflates one list row and fills its title, details and locked mark on each bind.
 */
package com.qualadex.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.R;

/**
 * A row of the list screens (item_list_row): a title, details (hidden when empty) and a locked mark.
 */
public class ListRowHolder extends RecyclerView.ViewHolder {

    private final TextView mTitle;
    private final TextView mDetails;
    private final View mLocked;

    public ListRowHolder(@NonNull ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_row, parent, false));
        mTitle = itemView.findViewById(R.id.title);
        mDetails = itemView.findViewById(R.id.details);
        mLocked = itemView.findViewById(R.id.locked);
    }

    /** A null click leaves the row without one. */
    public void bind(@Nullable CharSequence title, @Nullable CharSequence details, boolean locked, @Nullable View.OnClickListener click) {
        mTitle.setText(title);
        mDetails.setText(details);
        // Details are hidden when null or empty.
        mDetails.setVisibility(details == null || details.length() == 0 ? View.GONE : View.VISIBLE);
        mLocked.setVisibility(locked ? View.VISIBLE : View.GONE);
        itemView.setOnClickListener(click);
        // Setting a listener makes the view clickable, but clearing it does not, so a recycled row
        // that had a click is made unclickable here.
        itemView.setClickable(click != null);
    }
}
