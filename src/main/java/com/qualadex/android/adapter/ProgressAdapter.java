/*
 * Keeps a copy of the categories given to updateData and binds each to a row with a name, a
 * progress meter and a count. A category's answered count is its red, yellow and green counts
 * summed, and its total adds the unanswered ones. Section headers hide the meter and the count.
 * The constructor keeps only the context.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.R;
import com.qualadex.android.model.CategoriesSection;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.ProgressMeter;

import java.util.ArrayList;
import java.util.List;

/**
 * Categories with the user's progress: a red/yellow/green meter of their questions and how many
 * are answered of all (section headers show their name only).
 */
public class ProgressAdapter extends RecyclerView.Adapter<ProgressAdapter.ViewHolder> {

    private final Context mContext;
    private final ArrayList<CategoryInfo> mCategories = new ArrayList<>();

    /** The item and fragment manager are those of the screen showing the list. */
    public ProgressAdapter(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset, @NonNull FragmentManager fragmentManager) {
        mContext = context;
    }

    public void updateData(@NonNull List<CategoryInfo> categories, boolean notify) {
        // Integer.MAX_VALUE as the limit keeps every category.
        updateData(categories, Integer.MAX_VALUE, notify);
    }

    /** Shows the first limit categories; notify redraws the list. */
    public void updateData(@NonNull List<CategoryInfo> categories, int limit, boolean notify) {
        mCategories.clear();
        // The limit must not be negative, or subList throws. A limit past the end takes every
        // category; 10 categories with limit 3 keep the first three. With notify false, the caller
        // must redraw the list itself.
        mCategories.addAll(categories.subList(0, Math.min(limit, categories.size())));
        if (notify) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return mCategories.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_progress_category, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CategoryInfo category = mCategories.get(position);
        boolean section = category instanceof CategoriesSection;
        holder.name.setText(category.getName());
        // Section rows still get the meter values below, only hidden.
        holder.meter.setVisibility(section ? View.GONE : View.VISIBLE);
        holder.progress.setVisibility(section ? View.GONE : View.VISIBLE);
        // Example: red 2, yellow 3, green 5 and 10 unanswered give 10 answered of 20.
        int answered = category.red + category.yellow + category.green;
        int total = answered + category.unansweredTotal;
        // Colours are passed in red, yellow, green order, matching the counts below.
        holder.meter.setColors(mContext, R.color.accent_two, R.color.accent_three, R.color.accent_four);
        holder.meter.updateProgressBar(false, total, category.red, category.yellow, category.green);
        holder.progress.setText(mContext.getString(R.string.progress_number_x_x, answered, total));
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final ProgressMeter meter;
        final TextView progress;

        ViewHolder(@NonNull View view) {
            super(view);
            name = view.findViewById(R.id.category_name);
            meter = view.findViewById(R.id.progress_meter);
            progress = view.findViewById(R.id.progress_text);
        }
    }
}
