/*
 * Renders a dashboard widget as a vertical stack of decks, each with a tappable header and a
 * horizontally snapping row of cards. onCreate gives the widget asset to a view model and observes
 * its deck list. onResume triggers a load, and each delivered list rebuilds the container from
 * scratch through createDecksAndCards. onViewCreated caches the container after setupView;
 * observed data arrives only once the fragment is started, so the container is already set by
 * then.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.adapter.CardsAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.StartSnapHelper;
import com.qualadex.android.viewmodel.DecksAndCardsViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class WidgetDeckFragment extends WidgetBaseFragment {

  /**
   * Holds one inflated deck row per non-empty deck; it is assigned in onViewCreated and cleared on
   * every rebuild.
   */
  private ViewGroup mDecksContainer;

  /**
   * Also reachable from outside the class; it is created in onCreate and reused for each load.
   */
  public DecksAndCardsViewModel mDecksAndCardsViewModel;

  /**
   * Called with every list the view model emits. The container is rebuilt rather than patched, so
   * the shown decks always match the latest list.
   */
  private void createDecksAndCards(@NonNull ArrayList<DeckAsset> decksAndCards) {
    Debug.v();

    // Remove all views from container
    mDecksContainer.removeAllViews();

    // Iterate through decks
    for (final DeckAsset deckAsset : decksAndCards) {
      // Empty decks are skipped, so with decks of 0, 4 and 2 cards only two rows are added.
      Debug.v("deckAsset: %s", deckAsset);

      // Only add decks with cards
      if (deckAsset.getCards().size() > 0) {

        // Inflate a new view and add to the container
        View decksView = LayoutInflater.from(activityContext).inflate(R.layout.widget_deck_view, mDecksContainer, false);

        // Get header view
        ViewGroup header = decksView.findViewById(R.id.header);

        // Set deck title in header view
        TextView title = decksView.findViewById(R.id.title);
        // The same deck title also serves as the card list's content description below.
        title.setText(deckAsset.getTitle());

        // Show "view all" label
        View viewAll = decksView.findViewById(R.id.view_all);
        // The header acts as the "view all" link for the deck, so the label is always shown for a
        // non-empty deck.
        viewAll.setVisibility(View.VISIBLE);
        // Set onclick listener
        header.setOnClickListener(view -> {
          Debug.v();
          // Opens the full deck, then records a widget-viewed event that carries the dashboard,
          // widget and deck identifiers and titles together. The deck reference is final, so each
          // header opens its own deck and not the last one in the loop.
          Utils.openDeckAsset(activityContext, deckAsset);

          // Track event
          String eventName = activityContext.getString(R.string.event_viewed_widget);
          HashMap<String, String> params = new HashMap<>();
          // The dashboard id and title come from the navigation item this widget was created with.
          params.put(activityContext.getString(R.string.property_dashboard_id), String.valueOf(navigationItemAsset.getResourceId()));
          params.put(activityContext.getString(R.string.property_dashboard_title), navigationItemAsset.getName());
          params.put(activityContext.getString(R.string.property_widget_id), String.valueOf(dashboardWidgetAsset.getId()));
          params.put(activityContext.getString(R.string.property_widget_type), dashboardWidgetAsset.getWidgetType());
          params.put(activityContext.getString(R.string.property_widget_title), dashboardWidgetAsset.getName());
          params.put(activityContext.getString(R.string.property_deck_id), String.valueOf(deckAsset.getId()));
          params.put(activityContext.getString(R.string.property_deck_title), deckAsset.getTitle());
          params.put(activityContext.getString(R.string.property_deck_type), deckAsset.getDeckType());
          Analytics.trackEvent(eventName, params);

        });

        // Setup a new card list
        RecyclerView recyclerView = decksView.findViewById(R.id.recycler_view);
        // The deck title doubles as the accessibility description of its card row.
        recyclerView.setContentDescription(deckAsset.getTitle());
        // A horizontal, non-reversed list; the snap helper aligns scrolled cards to the start
        // edge.
        recyclerView.setLayoutManager(new LinearLayoutManager(activityContext, LinearLayoutManager.HORIZONTAL, false));
        new StartSnapHelper().attachToRecyclerView(recyclerView);
        // Each deck gets its own adapter, built with the navigation item, the deck and the widget
        // asset.
        recyclerView.setAdapter(new CardsAdapter(activityContext, navigationItemAsset, deckAsset, dashboardWidgetAsset));

        // Add view
        mDecksContainer.addView(decksView);
      }
    }
  }

  public static WidgetDeckFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
    Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);
    WidgetDeckFragment widgetDeckFragment = new WidgetDeckFragment();
    setArguments(widgetDeckFragment, navigationItemAsset, dashboardWidgetAsset);
    return widgetDeckFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Debug.v();

    // Create view model
    mDecksAndCardsViewModel = new ViewModelProvider(this).get(DecksAndCardsViewModel.class);
    mDecksAndCardsViewModel.setDashboardWidgetAsset(dashboardWidgetAsset);
    // Every emission runs createDecksAndCards, which rebuilds the whole container.
    mDecksAndCardsViewModel.getData().observe(this, this::createDecksAndCards);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
    mainView = layoutInflater.inflate(R.layout.fragment_widget_deck, parent, false);
    return mainView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Each resume reloads, and the observer rebuilds every deck row from the result.
    mDecksAndCardsViewModel.loadData(activityContext);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    setupView();
    // The view is inflated with attachToRoot set to false, so each deck row is added to this
    // container explicitly in createDecksAndCards.
    mDecksContainer = mainView.findViewById(R.id.decks_container);
  }

}
