/*
 * Shows a list of Row values, each bound through ListRowHolder with its own title, details, lock
 * and click.
 */
package com.qualadex.android.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of plain rows (ListRowHolder), each with its own click.
 */
public class RowsAdapter extends RecyclerView.Adapter<ListRowHolder> {

    /**
     * A fixed row; a null click leaves it unclickable.
     */
    public static class Row {
        final CharSequence title;
        final CharSequence details;
        final boolean locked;
        final View.OnClickListener click;

        public Row(@Nullable CharSequence title, @Nullable CharSequence details, boolean locked, @Nullable View.OnClickListener click) {
            this.title = title;
            this.details = details;
            this.locked = locked;
            this.click = click;
        }
    }

    private final List<Row> mRows = new ArrayList<>();

    public void setRows(@NonNull List<Row> rows) {
        // The given rows are copied into this adapter's own list, so later changes to that list do
        // not show until setRows is called again. Every row is then redrawn.
        mRows.clear();
        mRows.addAll(rows);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }

    @NonNull
    @Override
    public ListRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ListRowHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull ListRowHolder holder, int position) {
        Row row = mRows.get(position);
        holder.bind(row.title, row.details, row.locked, row.click);
    }
}
