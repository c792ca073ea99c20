/*
 * Base for dashboard start widgets that opens a flashcard session from a widget. startQuestions
 * builds a navigation item for the flashcards destination and packs the widget's start category,
 * grouping and flags into its extra bundle. It then hands that item and the cards to
 * FragmentFactory and logs an analytics event. mWidgetStartConfig, mDashboardWidgetAsset and this
 * screen's navigation item are read without null checks, and the card list must not be empty.
 */
package com.qualadex.android.fragment;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.WidgetStartConfig;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseWidgetStartFragment extends BaseFragment {

    // *********************************************************************************************
    // CONSTANTS
    // *********************************************************************************************

    static final String ARGS_DASHBOARD_WIDGET = "args_dashboard_widget";
    static final String ARGS_FLASHCARD_ASSETS = "args_flashcard_assets";
    static final String ARGS_WIDGET_START_CONFIG = "args_widget_start_config";
    static final String ARGS_WIDGET_START_HTML = "args_widget_start_html";

    /**
     * Keys under which startQuestions stores values in the extra bundle of the new navigation
     * item.
     */
    public static final String EXTRA_START_WIDGET_DASHBOARD_ID = "extra_start_widget_dashboard_id";
    public static final String EXTRA_START_WIDGET_ITEM_DELIVERY = "extra_start_widget_item_delivery";
    public static final String EXTRA_START_WIDGET_MODAL_CATEGORY_ID = "extra_start_widget_modal_category_id";
    public static final String EXTRA_START_WIDGET_MODAL_GROUPING_ID = "extra_start_widget_modal_grouping_id";
    public static final String EXTRA_START_WIDGET_ONBOARDING_QUESTIONS = "extra_start_widget_onboarding_questions";

    // *********************************************************************************************
    // VARIABLES
    // *********************************************************************************************

    DashboardWidgetAsset mDashboardWidgetAsset;

    /**
     * Gives startQuestions the start category id and grouping id.
     */
    WidgetStartConfig mWidgetStartConfig;

    // *********************************************************************************************
    // WIDGET LOGIC
    // *********************************************************************************************

    public void startQuestions(@NonNull ArrayList<FlashcardAsset> flashcardAssets, boolean firstTimeOnly, boolean itemDelivery) {
        // Opens the flashcards for the given cards; firstTimeOnly omits the dashboard id, and
        // itemDelivery adds the item-delivery flag.
        Debug.v();
        // get(0) throws on an empty list; the first card is used only for the analytics event.
        FlashcardAsset firstFlashcardAsset = flashcardAssets.get(0);

        // Start params
        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        // A fresh navigation item is built so the widget's own item is left unchanged; only the
        // dashboard id is copied from it.
        navigationItemAsset.setNavigationDestination("flashcards");
        navigationItemAsset.getExtraBundle().putBoolean(EXTRA_START_WIDGET_ONBOARDING_QUESTIONS, true);

        // Both ids come from the widget start config, so mWidgetStartConfig must be set before
        // this call.
        navigationItemAsset.getExtraBundle().putInt(EXTRA_START_WIDGET_MODAL_CATEGORY_ID, mWidgetStartConfig.start_category_id);
        navigationItemAsset.getExtraBundle().putInt(EXTRA_START_WIDGET_MODAL_GROUPING_ID, mWidgetStartConfig.grouping_id);

        // Only attach the dashboard ID if the start is not first time only
        if (!firstTimeOnly) {
            // The resource id of the dashboard that the widget is on.
            navigationItemAsset.getExtraBundle().putInt(EXTRA_START_WIDGET_DASHBOARD_ID, getNavigationItemAsset().getResourceId());
        }

        // The flag is only ever added as true; when itemDelivery is false the key is simply
        // absent.
        if (itemDelivery) {
            navigationItemAsset.getExtraBundle().putBoolean(EXTRA_START_WIDGET_ITEM_DELIVERY, true);
        }

        // Start the flashcards
        FragmentFactory.setFragment((Activity) activityContext, navigationItemAsset, flashcardAssets);

        // Track
        HashMap<String, String> eventPropertyMap = new HashMap<>();
        // The event describes only the first card, for example its id and category, even when
        // several cards are started.
        eventPropertyMap.put(getString(R.string.property_asset_id), String.valueOf(firstFlashcardAsset.getId()));
        eventPropertyMap.put(getString(R.string.property_asset_type), "V3Flashcard");
        eventPropertyMap.put(getString(R.string.property_category_id), String.valueOf(firstFlashcardAsset.getCategoryId()));
        // The dashboard id is logged even when firstTimeOnly kept it out of the bundle.
        eventPropertyMap.put(getString(R.string.property_dashboard_id), String.valueOf(getNavigationItemAsset().getResourceId()));
        eventPropertyMap.put(getString(R.string.property_widget_title), mDashboardWidgetAsset.getName());
        eventPropertyMap.put(getString(R.string.property_item_delivery), String.valueOf(itemDelivery));
        Analytics.trackEvent(getString(R.string.event_selected_start_widget), eventPropertyMap);
    }
}
