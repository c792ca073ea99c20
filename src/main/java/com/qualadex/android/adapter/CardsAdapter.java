/*
 * Binds a deck's cards to a list, each row showing the card's question rendered from HTML with no
 * description. A tap builds a new flashcards navigation item titled after the deck and carries
 * over the dashboard name from the host item. It then opens the cards from the tapped one to the
 * end and records a widget-view analytics event with the widget, deck and card ids.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A deck's cards, each showing its question; a tap opens the deck's questions from that card on.
 */
public class CardsAdapter extends RecyclerView.Adapter<WidgetAdapter.ViewHolder> {

    /**
     * Must be an Activity, since a tap casts it to one to open the flashcards.
     */
    private final Context mContext;
    private final NavigationItemAsset mNavigationItemAsset;
    private final DeckAsset mDeckAsset;
    private final DashboardWidgetAsset mDashboardWidgetAsset;

    public CardsAdapter(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset, @NonNull DeckAsset deckAsset,
            @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        mContext = context;
        mNavigationItemAsset = navigationItemAsset;
        mDeckAsset = deckAsset;
        mDashboardWidgetAsset = dashboardWidgetAsset;
    }

    @Override
    public int getItemCount() {
        return mDeckAsset.getCards().size();
    }

    @NonNull
    @Override
    public WidgetAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Reuses the widget adapter's view holder, with its title and description views, for the
        // card row layout.
        return new WidgetAdapter.ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_widget_card, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull WidgetAdapter.ViewHolder holder, int position) {
        FlashcardAsset card = mDeckAsset.getCards().get(position);
        holder.title.setText(Html.fromHtml(card.getQuestion(), Html.FROM_HTML_MODE_COMPACT));
        // Hidden on every bind, as the row shows only the question.
        holder.description.setVisibility(View.GONE);
        holder.itemView.setOnClickListener(v -> {
            NavigationItemAsset item = new NavigationItemAsset();
            item.setName(mDeckAsset.getTitle());
            item.setNavigationDestination("flashcards");
            Utils.copyDashboardNameBundleExtra(mNavigationItemAsset, item);
            ArrayList<FlashcardAsset> cards = mDeckAsset.getCards();
            // Example: tapping position 2 of 5 cards passes cards 2, 3 and 4, so the run starts at
            // the tapped card. The sublist is copied into a new list rather than passing a view of
            // the deck's list.
            FragmentFactory.setFragment((Activity) mContext, item, new ArrayList<>(cards.subList(position, cards.size())));

            // Property keys come from string resources, and every id is sent as a string.
            HashMap<String, String> properties = new HashMap<>();
            properties.put(mContext.getString(R.string.property_widget_id), String.valueOf(mDashboardWidgetAsset.getId()));
            properties.put(mContext.getString(R.string.property_deck_id), String.valueOf(mDeckAsset.getId()));
            properties.put(mContext.getString(R.string.property_asset_id), String.valueOf(card.getId()));
            Analytics.trackEvent(mContext.getString(R.string.event_viewed_widget), properties);
        });
    }
}
