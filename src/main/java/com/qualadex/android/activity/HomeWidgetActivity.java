/*
 * Runs the home screen: a bottom navigation built from the view model's item map, and a dashboard
 * area filled with one fragment per widget of the selected dashboard. Each map the view model
 * emits goes to showNavigation, which rebuilds the menu and selects the dashboard to show. A tap
 * goes to openNavigationItem, which either shows a dashboard here through showDashboard or opens
 * another screen. mDashboardId is shared between these: a dashboard deep link sets it before the
 * navigation arrives, and showDashboard updates it, so a reload after a content sync selects the
 * same dashboard when it is still among the items. Other deep links, splash results, share
 * messages and assistant in-app messages are handled only on a fresh start, not on recreation.
 */
package com.qualadex.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.ShareHelper;
import com.qualadex.android.ShortcutsHelper;
import com.qualadex.android.SplashResults;
import com.qualadex.android.Utils;
import com.qualadex.android.assistant.Assistant;
import com.qualadex.android.fragment.WidgetCarouselFragment;
import com.qualadex.android.fragment.WidgetCatalogFragment;
import com.qualadex.android.fragment.WidgetChecklistFragment;
import com.qualadex.android.fragment.WidgetCountdownFragment;
import com.qualadex.android.fragment.WidgetCustomQuizFragment;
import com.qualadex.android.fragment.WidgetDeckFragment;
import com.qualadex.android.fragment.WidgetMediaLibraryFragment;
import com.qualadex.android.fragment.WidgetNavigationItemsFragment;
import com.qualadex.android.fragment.WidgetPerformanceCategory;
import com.qualadex.android.fragment.WidgetPerformanceOverall;
import com.qualadex.android.fragment.WidgetQuestionOfTheDayFragment;
import com.qualadex.android.fragment.WidgetResumeFragment;
import com.qualadex.android.fragment.WidgetSocialProofFragment;
import com.qualadex.android.fragment.WidgetStartFragment;
import com.qualadex.android.model.AppDashboardAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.sync.SyncUtils;
import com.qualadex.android.viewmodel.BottomNavigationViewModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The home screen: a dashboard's widgets (one fragment each, in order) over the bottom navigation
 * of the user's dashboard navigation group. It opens with the first dashboard of the navigation, or
 * the one a deep link names (qualadexptce://dashboard?id=ID); another deep link opens its screen.
 * From the splash it shows the upgrade or onboarding upgrade screen that the splash results ask for.
 */
public class HomeWidgetActivity extends BaseActivity {

    private BottomNavigationView mBottomNavigation;
    /**
     * Maps each menu item id to its navigation item, in the view model's order. The selection
     * listener looks up the tapped item here, so this map is refilled before the menu is rebuilt.
     */
    private final LinkedHashMap<Integer, NavigationItemAsset> mNavigationItems = new LinkedHashMap<>();
    /**
     * Resource id of the dashboard to show. 0 means none has been chosen yet, and then the first
     * dashboard item in the menu gets selected.
     */
    private int mDashboardId;
    private BottomNavigationViewModel mViewModel;
    /** Content that a sync brings (e.g. the first one, after sign-in) reloads the navigation. */
    private final BroadcastReceiver mContentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered only after mViewModel is assigned in onCreate, and unregistered in
            // onDestroy.
            mViewModel.loadData(HomeWidgetActivity.this);
        }
    };

    @Override
    public int getContentView() {
        return R.layout.activity_home;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showHomeAsUp(false);
        setToolbarTitle(getString(R.string.app_name));
        mBottomNavigation = findViewById(R.id.bottom_navigation);
        // Returns what openNavigationItem returns: true keeps the tapped item selected, and false
        // leaves the selection where it was. An id with no entry gives null, which returns false.
        mBottomNavigation.setOnItemSelectedListener(item -> openNavigationItem(mNavigationItems.get(item.getItemId())));

        Uri link = getIntent().getData();
        // A dashboard link only chooses which dashboard to select. It is read on recreation too,
        // so the choice holds; for example, id=12 sets mDashboardId to 12.
        if (Utils.isDeeplinkUri(link) && NavigationDestination.DASHBOARD.equals(link.getHost())) {
            mDashboardId = parseId(link);
        } else if (Utils.isDeeplinkUri(link) && savedInstanceState == null) {
            NavigationItemAsset item = new NavigationItemAsset();
            item.setNavigationDestination(link.getHost());
            item.setResourceId(parseId(link));
            FragmentFactory.setFragment(this, item);
        }
        if (savedInstanceState == null) {
            showSplashResults(getIntent().getParcelableExtra(ARGS_SPLASH_RESULTS));
            ShareHelper.checkHomeShareMessage(this);
        }
        ShortcutsHelper.updateShortcuts(this);

        // The view model comes from this activity's store, so it outlives recreation; the
        // repository passed here is used only when the model is first created.
        mViewModel = new ViewModelProvider(getViewModelStore(), BottomNavigationViewModel.getFactory(),
                BottomNavigationViewModel.creationExtras(new BottomNavigationViewModel.RepositoryImpl()))
                .get(BottomNavigationViewModel.class);
        // Every emitted map rebuilds the navigation. Both the load below and the content receiver
        // ask for a new load.
        mViewModel.getData().observe(this, this::showNavigation);
        mViewModel.loadData(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(mContentReceiver, new IntentFilter(SyncUtils.SYNC_CONTENT_COMPLETED));

        // the assistant: its config (the first sync may have brought it), its scheduled messages, and
        // an in-app message that its worker left
        Assistant.Companion.initialize(this);
        Assistant.Companion.scheduleAssistantWorker(getApplicationContext());
        if (savedInstanceState == null) {
            Assistant.Companion.checkForInAppMessages(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mContentReceiver);
        super.onDestroy();
    }

    /**
     * The widget's fragment on the dashboard (its navigation item), by the widget's type; null for a
     * type without one (it is left out).
     */
    @Nullable
    public static Fragment newWidgetFragment(@NonNull NavigationItemAsset dashboard, @NonNull DashboardWidgetAsset widget) {
        // A null type is switched as the empty string, because switching on a null String throws
        // NullPointerException. The empty string matches no case and gives null.
        switch (widget.getWidgetType() == null ? "" : widget.getWidgetType()) {
            case DashboardWidgetAsset.WIDGET_TYPE_START:
                return WidgetStartFragment.newInstance(dashboard, widget);
            case DashboardWidgetAsset.WIDGET_TYPE_RESUME:
                return WidgetResumeFragment.newInstance(dashboard, widget);
            case DashboardWidgetAsset.WIDGET_TYPE_QUESTION_OF_THE_DAY:
                return WidgetQuestionOfTheDayFragment.newInstance(dashboard, widget);
            case DashboardWidgetAsset.WIDGET_TYPE_CAROUSEL:
                return WidgetCarouselFragment.newInstance(dashboard, widget);
            case DashboardWidgetAsset.WIDGET_TYPE_PERFORMANCE_OVERALL:
                return WidgetPerformanceOverall.newInstance(dashboard, widget);
            case DashboardWidgetAsset.WIDGET_TYPE_PERFORMANCE_CATEGORY:
                return WidgetPerformanceCategory.newInstance(dashboard, widget);
            case DashboardWidgetAsset.WIDGET_TYPE_CUSTOM_QUIZ:
                return WidgetCustomQuizFragment.newInstance(dashboard, widget);
            case DashboardWidgetAsset.WIDGET_TYPE_CHECKLIST:
                return WidgetChecklistFragment.newInstance(dashboard, widget);
            case DashboardWidgetAsset.WIDGET_TYPE_COUNTDOWN:
                return WidgetCountdownFragment.newInstance(dashboard, widget);
            case DashboardWidgetAsset.WIDGET_TYPE_DECK:
                return WidgetDeckFragment.newInstance(dashboard, widget);
            case DashboardWidgetAsset.WIDGET_TYPE_MEDIA_LIBRARY:
                return WidgetMediaLibraryFragment.newInstance(dashboard, widget);
            case DashboardWidgetAsset.WIDGET_TYPE_NAVIGATION_ITEMS:
                return WidgetNavigationItemsFragment.newInstance(dashboard, widget);
            case DashboardWidgetAsset.WIDGET_TYPE_CATALOG:
                return WidgetCatalogFragment.newInstance(dashboard, widget);
            case DashboardWidgetAsset.WIDGET_TYPE_SOCIAL_PROOF:
                return WidgetSocialProofFragment.newInstance(dashboard, widget);
            default: // the streak goal has no widget yet
                return null;
        }
    }

    /**
     * Reads the id query parameter as an int. A missing parameter becomes the string "null"
     * through String.valueOf and fails to parse, as any non-number does, giving 0. For example,
     * ?id=42 gives 42 and ?id=abc gives 0.
     */
    private static int parseId(@NonNull Uri link) {
        try {
            return Integer.parseInt(String.valueOf(link.getQueryParameter("id")));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void showSplashResults(@Nullable SplashResults splashResults) {
        if (splashResults == null) {
            return;
        }
        // Onboarding upgrade takes precedence, so at most one upgrade screen is shown.
        if (splashResults.getShowOnboardingUpgrade()) {
            Bundle extras = new Bundle();
            // SubscriptionPreferredFragment.KEY_EXTRA_PREFERRED_PO_ONBOARDING: the onboarding config
            extras.putBoolean("key_extra_preferred_po_onboarding", true);
            FragmentFactory.showUpgradeScreen(this, null, null, null, extras);
        } else if (splashResults.getShowUpgrade()) {
            FragmentFactory.showUpgradeScreen(this);
        }
    }

    /** The items in the bottom navigation (as many as it holds), with the dashboard to show selected. */
    private void showNavigation(@NonNull LinkedHashMap<Integer, NavigationItemAsset> items) {
        // Refilled before the menu changes, so the listener that setSelectedItemId triggers below
        // finds the items.
        mNavigationItems.clear();
        mNavigationItems.putAll(items);
        Menu menu = mBottomNavigation.getMenu();
        menu.clear();
        NavigationItemAsset selected = null;
        for (NavigationItemAsset item : items.values()) {
            // Stops at the view's maximum item count. Items past it stay in mNavigationItems but
            // get no menu entry.
            if (menu.size() == mBottomNavigation.getMaxItemCount()) {
                break;
            }
            // The menu id is the navigation item's id, which is the key the listener looks up;
            // order follows the map's insertion order.
            menu.add(Menu.NONE, item.getId(), menu.size(), item.getName());
            boolean dashboard = NavigationDestination.DASHBOARD.equals(item.getNavigationDestination());
            // Only plain dashboard items can be selected here, not groups. With mDashboardId 0 the
            // first one wins; otherwise the one whose resource id matches. For example, with
            // dashboards of resource ids 5 then 8, id 0 selects 5 and id 8 selects 8.
            if (dashboard && (mDashboardId == 0 ? selected == null : item.getResourceId() == mDashboardId)) {
                selected = item;
            }
        }
        // An empty map hides the bar entirely.
        mBottomNavigation.setVisibility(menu.size() > 0 ? View.VISIBLE : View.GONE);
        if (selected != null) {
            // This behaves like a tap, so the listener shows the dashboard through
            // openNavigationItem.
            mBottomNavigation.setSelectedItemId(selected.getId());
        } else if (mDashboardId > 0) {
            NavigationItemAsset dashboard = new NavigationItemAsset();
            dashboard.setNavigationDestination(NavigationDestination.DASHBOARD);
            dashboard.setResourceId(mDashboardId);
            showDashboard(dashboard);
        }
    }

    /** Shows a dashboard here (true: the item stays selected), else opens the item's screen. */
    private boolean openNavigationItem(@Nullable NavigationItemAsset item) {
        if (item == null) {
            return false;
        }
        // A null destination is switched as the empty string and falls to the default branch.
        switch (item.getNavigationDestination() == null ? "" : item.getNavigationDestination()) {
            case NavigationDestination.DASHBOARD:
                showDashboard(item);
                return true;
            case NavigationDestination.DASHBOARD_GROUP:
                // A group shows its first inner dashboard, and that result decides the selection.
                // A missing or empty list returns false and shows nothing.
                ArrayList<NavigationItemAsset> inner = item.getExtraBundle().getParcelableArrayList("bundle_extra_inner_dashboards");
                return inner != null && !inner.isEmpty() && openNavigationItem(inner.get(0));
            default:
                // Other destinations open their own screen. Returning false keeps the current
                // dashboard's item selected.
                FragmentFactory.setFragment(this, item);
                return false;
        }
    }

    /** The dashboard's widgets (item: its navigation item), one fragment each in the dashboard container, in place of those shown. */
    private void showDashboard(@NonNull NavigationItemAsset item) {
        // Set first so that a later navigation reload selects this dashboard again.
        mDashboardId = item.getResourceId();
        AppDashboardAsset dashboard = AssetHelper.loadAppDashboardAsset(this, mDashboardId);
        // Falls back to the app name when the dashboard or its name cannot be loaded.
        setToolbarTitle(dashboard != null && dashboard.getName() != null ? dashboard.getName() : getString(R.string.app_name));
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // Removing the old widgets in the same transaction that adds the new ones swaps them in a
        // single commit.
        for (Fragment fragment : mFragmentManager.getFragments()) {
            if (fragment.getId() == R.id.dashboard_container) {
                transaction.remove(fragment);
            }
        }
        // Widgets are added in the order they are loaded; a widget whose type has no fragment is
        // skipped.
        for (DashboardWidgetAsset widget : AssetHelper.loadDashboardWidgets(this, mDashboardId)) {
            Fragment fragment = newWidgetFragment(item, widget);
            if (fragment != null) {
                transaction.add(R.id.dashboard_container, fragment);
            }
        }
        transaction.commit();
    }
}
