/*
 * Binds a copied list of navigation items to cards, each showing its name and a lock when the item
 * is neither free nor bought as premium. For a media library widget, a card also shows how many of
 * its assets are owned out of the total. The lock state decided at bind time also decides what a
 * tap opens.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

/**
 * A navigation-items widget's items as cards; a tap opens the item, or the upgrade screen for an
 * item the user does not own (shown with a lock). Media library cards also tell how many of their
 * items the user owns.
 */
public class WidgetAdapter extends RecyclerView.Adapter<WidgetAdapter.ViewHolder> {

    private final Context mContext;
    private final String mWidgetType;
    private final ArrayList<NavigationItemAsset> mItems = new ArrayList<>();

    public WidgetAdapter(@NonNull Context context, String widgetType) {
        mContext = context;
        mWidgetType = widgetType;
    }

    public void setNavigationItemAssets(@NonNull ArrayList<NavigationItemAsset> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_widget_card, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        NavigationItemAsset item = mItems.get(position);
        boolean locked = !item.isPurchaseOrderFree(mContext) && !item.isPurchaseOrderPremiumPurchased();
        holder.title.setText(item.getName());
        // A drawable of 0 clears any lock a recycled card was showing.
        holder.title.setCompoundDrawablesRelativeWithIntrinsicBounds(locked ? R.drawable.ic_lock_rounded : 0, 0, 0, 0);
        // Only media library widgets show the count, and only for items with at least one asset.
        boolean counts = DashboardWidgetAsset.WIDGET_TYPE_MEDIA_LIBRARY.equals(mWidgetType) && item.getTotalAssetsCount() > 0;
        holder.description.setVisibility(counts ? View.VISIBLE : View.GONE);
        if (counts) {
            holder.description.setText(Utils.getStatusText(mContext, mContext.getString(R.string.item), mContext.getString(R.string.items),
                    item.getPurchasedAssetsCount(), item.getTotalAssetsCount()));
        }
        // A locked item opens the upgrade screen. Any other item is opened through the context,
        // which must be an Activity for the cast.
        holder.itemView.setOnClickListener(v -> {
            if (locked) {
                FragmentFactory.showUpgradeScreen(mContext, item, null, null, null);
            } else {
                FragmentFactory.setFragment((Activity) mContext, item);
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(@NonNull View view) {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
        }
    }
}
