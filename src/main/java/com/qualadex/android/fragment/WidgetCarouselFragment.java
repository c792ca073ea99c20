/*
 * Builds the category carousel, one section per navigation item that the view model returns for
 * the widget's navigation group. Each section has a tappable header with the item's name and
 * optional HTML description, followed by the item's cards, which are read from its extra bundle.
 * The view model is made once in onCreate and observed there. loadData runs on every resume, so
 * the sections are rebuilt each time the widget comes back. The whole widget is hidden when the
 * group yields no items.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.WidgetCarouselViewModel;
import com.qualadex.android.viewmodel.WidgetViewModel;

import java.util.ArrayList;

/**
 * The category carousel: for each item of the widget's navigation group, its name and description,
 * then its cards in a row; a tap opens what the card (or the item) opens, locked cards the upgrade
 * screen.
 */
public class WidgetCarouselFragment extends WidgetBaseFragment {

    private WidgetCarouselViewModel mViewModel;
    private ViewGroup mSections;

    public static WidgetCarouselFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
            @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        WidgetCarouselFragment fragment = new WidgetCarouselFragment();
        setArguments(fragment, navigationItemAsset, dashboardWidgetAsset);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is built straight from its factory with a fresh repository rather than
        // through a ViewModelProvider. Each onCreate therefore gets a new instance that is not
        // kept across recreation.
        mViewModel = (WidgetCarouselViewModel) WidgetCarouselViewModel.getFactory().create(WidgetCarouselViewModel.class,
                WidgetCarouselViewModel.creationExtras(new WidgetCarouselViewModel.RepositoryImpl()));
        mViewModel.getData().observe(this, this::showSections);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_widget_carousel, container, false);
        return mainView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        setupView();
        // showSections writes into mSections. Updates are delivered only once the fragment is
        // started, which comes after this assignment.
        mSections = view.findViewById(R.id.sections);
    }

    @Override
    public void onResume() {
        super.onResume();
        mViewModel.loadData(activityContext, navigationItemAsset, dashboardWidgetAsset.getNavigationGroupId(), false);
    }

    private void showSections(@NonNull WidgetViewModel.Data data) {
        // Clearing first makes each reload replace the sections instead of adding copies.
        mSections.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(activityContext);
        for (NavigationItemAsset item : data.getNavigationItems()) {
            View section = inflater.inflate(R.layout.widget_carousel_section, mSections, false);
            ((TextView) section.findViewById(R.id.title)).setText(item.getName());
            setDescription(section.findViewById(R.id.description), item);
            section.findViewById(R.id.header).setOnClickListener(v -> open(item));
            ViewGroup cards = section.findViewById(R.id.cards);
            ArrayList<NavigationItemAsset> cardItems = item.getExtraBundle().getParcelableArrayList(WidgetCarouselViewModel.EXTRA_WIDGET_CAROUSEL_CARDS);
            // An item whose bundle holds no card list still gets a section, just with no cards.
            for (NavigationItemAsset card : cardItems != null ? cardItems : new ArrayList<NavigationItemAsset>()) {
                View cardView = inflater.inflate(R.layout.item_widget_card, cards, false);
                TextView title = cardView.findViewById(R.id.title);
                title.setText(card.getName());
                // Only cards whose destination is "upgrade" get the lock icon at the start of the
                // title. Passing 0 for the others clears any icon.
                title.setCompoundDrawablesRelativeWithIntrinsicBounds("upgrade".equals(card.getNavigationDestination())
                        ? R.drawable.ic_lock_rounded : 0, 0, 0, 0);
                setDescription(cardView.findViewById(R.id.description), card);
                cardView.setOnClickListener(v -> open(card));
                cards.addView(cardView);
            }
            mSections.addView(section);
        }
        // No items hides the whole widget, header included.
        mainView.setVisibility(data.getNavigationItems().isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * A missing description hides its view and clears its text. A present one is rendered from
     * HTML.
     */
    private static void setDescription(TextView view, NavigationItemAsset item) {
        String description = item.getExtraBundle().getString(WidgetCarouselViewModel.EXTRA_WIDGET_CAROUSEL_DESCRIPTION);
        view.setVisibility(description != null ? View.VISIBLE : View.GONE);
        view.setText(description != null ? Html.fromHtml(description, Html.FROM_HTML_MODE_COMPACT) : null);
    }

    private void open(@NonNull NavigationItemAsset item) {
        // An upgrade item opens the upgrade screen, with the source type read from the item's
        // bundle under the key named by the property_source_type string. Every other item is
        // opened through FragmentFactory.setFragment.
        if ("upgrade".equals(item.getNavigationDestination())) {
            FragmentFactory.showUpgradeScreen(activityContext, null, item.getExtraBundle().getString(getString(R.string.property_source_type)),
                    null, null);
        } else {
            FragmentFactory.setFragment((Activity) activityContext, item);
        }
    }
}
