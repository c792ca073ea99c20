package com.qualadex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.qualadex.android.CatalogHelper;
import com.qualadex.android.R;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.DashboardWidgetAsset;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The catalog widget's add-ons as cards: an add-on the user has opens its dashboard, any other
 * its purchase screen.
 */
public class WidgetCatalogAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter<WidgetAdapter.ViewHolder> {

    private final Context mContext;
    private final DashboardWidgetAsset mDashboardWidgetAsset;
    private final ArrayList<CatalogPageAsset> mPages = new ArrayList<>();

    public WidgetCatalogAdapter(@NonNull Context context, @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        mContext = context;
        mDashboardWidgetAsset = dashboardWidgetAsset;
    }

    public void updateData(@NonNull ArrayList<CatalogPageAsset> pages) {
        mPages.clear();
        mPages.addAll(pages);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mPages.size();
    }

    @NonNull
    @Override
    public WidgetAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new WidgetAdapter.ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_widget_card, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull WidgetAdapter.ViewHolder holder, int position) {
        CatalogPageAsset page = mPages.get(position);
        holder.title.setText(page.getTitle());
        holder.description.setText(page.getAddDescription());
        if (CatalogHelper.displayActionButtonAsOpenButton(page, System.currentTimeMillis())) {
            HashMap<String, String> properties = new HashMap<>();
            properties.put(mContext.getString(R.string.property_source_id), String.valueOf(mDashboardWidgetAsset.getId()));
            holder.itemView.setOnClickListener(CatalogHelper.createActionButtonOnClickListenerOpen(mContext, page, properties));
        } else {
            holder.itemView.setOnClickListener(v -> CatalogHelper.openCatalogUpgradeScreen(mContext, page, 0));
        }
    }
}
