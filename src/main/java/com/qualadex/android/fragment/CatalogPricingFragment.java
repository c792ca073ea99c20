/*
 * Builds a purchase screen for one catalog page: a marquee carousel of slides with a dot
 * indicator, above a pager with one or two tabs of purchase cards. A view model loads the page
 * data, and onUpdateData puts the add-ons and extensions into the inherited purchase-order list,
 * requests product details if billing is ready, and rebuilds the UI. The UI is rebuilt again when
 * onPurchaseInfoReady reports prices. Each tab is an AddOnItemsFragment that gets the page data
 * through its arguments and gets the host's purchase listener from the child fragment manager's
 * attach hook. An unrealized receipt in the data posts an activation dialog once for each
 * instance.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.android.billingclient.api.ProductDetails;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.CatalogHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.adapter.CatalogMarqueeAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.viewmodel.CatalogPageDataViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class CatalogPricingFragment extends BaseUpgradeFragment {

    private static final String KEY_CATALOG_PAGE = "key_catalog_page";

    /**
     * Read from the arguments in onCreate, it supplies the title, the marquee slides, and the id
     * used to look up a dashboard after activation.
     */
    private CatalogPageAsset mCatalogPageAsset;

    private CatalogPageDataViewModel mCatalogPageDataViewModel;
    /**
     * Latest data from the view model, and null until the first delivery; onUpdateData sets it
     * before filling the purchase-order list that updateUI checks.
     */
    private CatalogPageDataViewModel.CatalogPageData mCatalogPageData;

    /**
     * Passed to each tab fragment at attach time, so it has to be set before the tabs attach to
     * reach them.
     */
    private AddOnItemsFragment.OnPurchaseSelectedListener mOnPurchaseSelectedListener;

    private ViewPager2 mViewPagerSlides;
    private TabLayout mPageIndicator;
    private ViewPager2 mViewPager;
    private View mTabHolder;
    private TabLayout mTabLayout;

    /**
     * Starting tab from the navigation extras; updateUI replaces it with the pager's current item
     * once an adapter exists.
     */
    private int mTabIndex = 0;

    /**
     * Filled once in onCreate from the navigation bundle extras and sent with the upgrade-screen
     * viewed event.
     */
    private final HashMap<String, String> mAnalyticsProperties = new HashMap<>();

    /**
     * Starts at -1 so that the first selection, even of tab 0, counts as a change and is logged.
     */
    private int mActiveTabIndex = -1;

    /**
     * Set when the activation dialog is posted, so later rebuilds of the UI do not post it again.
     */
    private boolean mActivatePurchaseReceiptPosted;

    public CatalogPricingFragment() { }

    /**
     * Both assets go into the arguments, so a fragment recreated by the framework gets them back.
     */
    public static CatalogPricingFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                     @NonNull CatalogPageAsset catalogPageAsset) {
        Debug.v();
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        args.putParcelable(KEY_CATALOG_PAGE, catalogPageAsset);

        CatalogPricingFragment fragment = new CatalogPricingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // ViewPager2's FragmentStateAdapter adds its pages to this fragment's child manager, so
        // this hook also reaches pages that the framework restores and the adapter never created.
        getChildFragmentManager().addFragmentOnAttachListener((fm, fragment) -> {
            Debug.v("childFragment: %s", fragment);
            if (fragment instanceof AddOnItemsFragment) {
                AddOnItemsFragment addOnItemsFragment = (AddOnItemsFragment) fragment;
                addOnItemsFragment.setOnPurchaseSelectedListener(mOnPurchaseSelectedListener);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        Bundle args = getArguments();
        if (args != null) {
            mCatalogPageAsset = args.getParcelable(KEY_CATALOG_PAGE);
        }
        // getInt returns 0 when the extra is missing, which opens the add-ons tab.
        mTabIndex = navigationItemAsset.getExtraBundle().getInt("extra_bundle_add_on_tab_index");

        Debug.v("mTabIndex: %d, mCatalogPageAsset: %s", mTabIndex, mCatalogPageAsset);

        Utils.addBundleExtras(navigationItemAsset, mAnalyticsProperties);

        // Observing with the fragment as the owner delivers data only once the fragment is
        // started, which is after onViewCreated has bound the views that updateUI touches.
        mCatalogPageDataViewModel = new ViewModelProvider(this).get(CatalogPageDataViewModel.class);
        mCatalogPageDataViewModel.setCatalogPageAsset(mCatalogPageAsset);

        mCatalogPageDataViewModel.getData().observe(this, this::onUpdateData);
        // Called after the observer is registered, so the first result is not missed.
        mCatalogPageDataViewModel.loadData(activityContext);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return mainView = inflater.inflate(R.layout.fragment_addon_pricing, container, false);
    }

    @Override
    public void onPurchaseInfoReady() {
        Debug.v();

        // Price information can arrive after the fragment has left its activity; the check skips
        // the rebuild and the analytics event in that case.
        if (isAdded()) {
            updateUI();
            Analytics.trackEvent(activityContext.getString(R.string.event_viewed_upgrade_screen), mAnalyticsProperties);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Looked up on mainView, which onCreateView assigned.
        mViewPagerSlides = mainView.findViewById(R.id.marquee);
        mPageIndicator = mainView.findViewById(R.id.marquee_page_indicator);

        mViewPager = mainView.findViewById(R.id.packages);
        mTabHolder = mainView.findViewById(R.id.tabs_holder);
        mTabLayout = mainView.findViewById(R.id.tabs);

        View btnClose = view.findViewById(R.id.btn_close);
        // Clicks go to this fragment's inherited click handler.
        btnClose.setOnClickListener(this);

        TextView productNameText = view.findViewById(R.id.product_name);
        productNameText.setText(mCatalogPageAsset.getTitle());
    }

    @Override
    public String getPurchaseOrderTypeName() {
        return "Tiered Pricing";
    }

    /**
     * Used both for the tab strip's visibility and for the adapter's page count, so the number of
     * tabs and the strip agree.
     */
    private static boolean hideExtensions(@NonNull CatalogPageDataViewModel.CatalogPageData catalogPageData) {
        return catalogPageData.extensions.isEmpty();
    }

    /**
     * Replaces the order list with the add-ons followed by the extensions. Product details are
     * requested only if the billing client is ready, and the UI is rebuilt in either case.
     */
    private void onUpdateData(CatalogPageDataViewModel.CatalogPageData catalogPageData) {
        mCatalogPageData = catalogPageData;

        mPurchaseOrderAssets.clear();
        mPurchaseOrderAssets.addAll(mCatalogPageData.addOns);
        mPurchaseOrderAssets.addAll(mCatalogPageData.extensions);

        if (mBillingClient.isReady()) {
            getProductInfos();
        }

        updateUI();
    }

    /**
     * Logs only a change of tab. For example, if the mediator reselects tab 1 after a rebuild
     * while mActiveTabIndex is already 1, nothing is logged. It also writes the purchase-screen
     * property into the navigation extras, so later events carry it.
     */
    private void trackTabSelected(@NonNull TabLayout.Tab tab) {
        Debug.v();

        int position = tab.getPosition();
        if (mActiveTabIndex != position) {
            mActiveTabIndex = position;

            int eventStringId = 0;

            switch (position) {
                case 0:
                    eventStringId = R.string.event_viewed_add_on_tab;
                    navigationItemAsset.getExtraBundle().putString(getString(R.string.property_purchase_screen), getString(R.string.value_add_on));
                    break;
                case 1:
                    eventStringId = R.string.event_viewed_extensions_tab;
                    navigationItemAsset.getExtraBundle().putString(getString(R.string.property_purchase_screen), getString(R.string.value_extension));
                    break;
            }

            // Positions other than 0 and 1 leave the id at 0 and log nothing.
            if (eventStringId != 0) {
                HashMap<String, String> analyticsProperties = new HashMap<>();
                Utils.addBundleExtras(navigationItemAsset, analyticsProperties);
                Analytics.trackEvent(getString(eventStringId), analyticsProperties);
            }
        }
    }

    /**
     * Does nothing until the order list has entries. Each call builds new marquee and package
     * adapters and attaches new mediators.
     */
    private void updateUI() {
        Debug.v();

        if (mPurchaseOrderAssets != null && mPurchaseOrderAssets.size() > 0) {
            CatalogMarqueeAdapter adapter = new CatalogMarqueeAdapter(activityContext, mCatalogPageAsset.getMarqueeAssets());
            mViewPagerSlides.setAdapter(adapter);

            // The empty configuration leaves the indicator tabs without text, giving one dot per
            // slide.
            TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(mPageIndicator, mViewPagerSlides,
                    (tab, position) -> {});

            tabLayoutMediator.attach();

            // A rebuild stays on the tab that the user is on.
            if (mViewPager.getAdapter() != null) {
                mTabIndex = mViewPager.getCurrentItem();
            }
            PackagesAdapter packagesAdapter = new PackagesAdapter(this, mCatalogPageAsset, mCatalogPageData);
            mViewPager.setAdapter(packagesAdapter);
            // ViewPager2 keeps the index within the item count. For example, an extra tab index of
            // 1 with no extensions lands on tab 0.
            mViewPager.setCurrentItem(mTabIndex, false);

            if (hideExtensions(mCatalogPageData)) {
                mTabHolder.setVisibility(View.GONE);
            } else {
                mTabHolder.setVisibility(View.VISIBLE);

                mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        Debug.v();
                        trackTabSelected(tab);
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) { }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) { }
                });

                // Tab labels come from the adapter's titles, by position.
                TabLayoutMediator tabLayoutTabMediator = new TabLayoutMediator(mTabLayout, mViewPager,
                        (tab, position) -> tab.setText(packagesAdapter.getTabTitle(position)));
                tabLayoutTabMediator.attach();
            }

            // An unrealized receipt triggers the activation dialog after a configured delay, once
            // however often the UI is rebuilt. On success the app opens the catalog's dashboard
            // when one is found; in every other case it closes the activity.
            PurchaseReceiptAsset purchaseReceiptAsset = mCatalogPageData.purchaseReceiptAsset;
            if (purchaseReceiptAsset != null && purchaseReceiptAsset.isUnrealized() && !mActivatePurchaseReceiptPosted) {
                // The flag is set before posting, so a rebuild during the delay does not post a
                // second dialog.
                mActivatePurchaseReceiptPosted = true;
                handler.postDelayed(() -> {
                    final String source = getString(R.string.value_add_on_upgrade_screen);
                    HashMap<String, String> analyticsProperties = new HashMap<>();
                    analyticsProperties.put(getString(R.string.property_source_name), source);
                    analyticsProperties.put(getString(R.string.property_source_type), source);

                    // Reads the field when the delayed task runs, so data delivered during the
                    // delay is the data used.
                    CatalogHelper.displayActivatePurchaseReceiptDialog(activityContext, mCatalogPageData.purchaseReceiptAsset,
                            analyticsProperties, isSuccessful -> {
                                // A null result counts as failure and leads to finish.
                                if (Boolean.TRUE.equals(isSuccessful)) {
                                    BaseAsset catalogAppDashboardAsset = AssetHelper.loadCatalogAppDashboardAsset(
                                            activityContext, mCatalogPageAsset.getId());
                                    if (catalogAppDashboardAsset != null) {
                                        // The return skips the finish below, leaving the activity
                                        // for the dashboard to replace.
                                        CatalogHelper.openDashboard((Activity) activityContext, catalogAppDashboardAsset.getId());
                                        return;
                                    }
                                }
                                ((Activity) activityContext).finish();
                            });
                }, getResources().getInteger(R.integer.upgrade_activate_purchase_delay));
            }
        }
    }

    /**
     * Affects only the tab fragments that attach after this call.
     */
    public void setOnPurchaseSelectedListener(@Nullable AddOnItemsFragment.OnPurchaseSelectedListener onPurchaseSelectedListener) {
        Debug.v();
        mOnPurchaseSelectedListener = onPurchaseSelectedListener;
    }

    /**
     * One page per tab: one page when there are no extensions, otherwise two.
     */
    public static class PackagesAdapter extends FragmentStateAdapter {

        Context mContext;
        CatalogPageAsset mCatalogPageAsset;
        CatalogPageDataViewModel.CatalogPageData mCatalogPageData;

        public PackagesAdapter(@NonNull Fragment fragment,
                               @NonNull CatalogPageAsset catalogPageAsset,
                               @NonNull CatalogPageDataViewModel.CatalogPageData catalogPageData) {
            super(fragment);
            // The context is null if the fragment is not attached, and getTabTitle then returns
            // null.
            mContext = fragment.getContext();
            mCatalogPageAsset = catalogPageAsset;
            mCatalogPageData = catalogPageData;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Every page gets the whole data set and picks its list by position.
            return AddOnItemsFragment.newInstance(position, mCatalogPageAsset, mCatalogPageData);
        }

        @Override
        public int getItemCount() {
            return hideExtensions(mCatalogPageData) ? 1 : 2;
        }

        @Nullable
        public String getTabTitle(int position) {
            // Position 0 gives the packages label, position 1 the extensions label, and any other
            // position gives null.
            return (null != mContext) ? position == 0 ? mContext.getString(R.string.addon_packages)
                    : position == 1 ? mContext.getString(R.string.addon_extensions) : null : null;
        }
    }

    /**
     * Builds one card for each purchase order in the tab's list; a click on a card's button hands
     * its order to the host's listener.
     */
    public static class AddOnItemsFragment extends Fragment {

        private static final String ARGS_POSITION = "args_position";
        private static final String ARGS_CATALOG_PAGE_DATA = "args_catalog_page_data";
        private static final String ARGS_CATALOG_PAGE = "args_catalog_page";

        private int mPosition;
        private CatalogPageAsset mCatalogPageAsset;
        private CatalogPageDataViewModel.CatalogPageData mCatalogPageData;

        /**
         * Held only in memory; the host supplies it again when the fragment attaches.
         */
        private OnPurchaseSelectedListener mOnPurchaseSelectedListener;

        public AddOnItemsFragment() { }

        public interface OnPurchaseSelectedListener {
            void onPurchaseSelected(@NonNull PurchaseOrderAsset purchaseOrderAsset);
        }

        public static AddOnItemsFragment newInstance(int position, @NonNull CatalogPageAsset catalogPageAsset,
                                                     @NonNull CatalogPageDataViewModel.CatalogPageData catalogPageData) {
            Debug.v();
            Bundle args = new Bundle();
            args.putInt(ARGS_POSITION, position);
            args.putParcelable(ARGS_CATALOG_PAGE_DATA, catalogPageData);
            args.putParcelable(ARGS_CATALOG_PAGE, catalogPageAsset);

            AddOnItemsFragment fragment = new AddOnItemsFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            Debug.v();
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();
            if (args != null) {
                mPosition = args.getInt(ARGS_POSITION);
                mCatalogPageAsset = args.getParcelable(ARGS_CATALOG_PAGE);
                mCatalogPageData = args.getParcelable(ARGS_CATALOG_PAGE_DATA);
            }
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            Debug.v();
            return inflater.inflate(R.layout.fragment_addon_items, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            // On the extensions tab with no receipt, shows a note that names the catalog title, or
            // an empty title when it is null; flag 0 selects the legacy HTML mode.
            if ((mPosition == 1) && (mCatalogPageData.purchaseReceiptAsset == null)) {
                // Extensions tab
                TextView infoText = view.findViewById(R.id.info);
                infoText.setText(Html.fromHtml(getString(R.string.addon_requires_addon_purchase,
                        mCatalogPageAsset.getTitle() == null ? "" : mCatalogPageAsset.getTitle()), 0));
            }

            ViewGroup cardsHolder = view.findViewById(R.id.cards_holder);

            // A position other than 0 or 1 keeps this empty list, so no cards are built.
            ArrayList<PurchaseOrderAsset> purchaseOrderAssets = new ArrayList<>();

            switch (mPosition) {
                case 0:
                    purchaseOrderAssets = mCatalogPageData.addOns;
                    break;
                case 1:
                    purchaseOrderAssets = mCatalogPageData.extensions;
                    break;
            }

            LayoutInflater inflater = LayoutInflater.from(getContext());

            for (PurchaseOrderAsset purchaseOrderAsset : purchaseOrderAssets) {
                View cardView = inflater.inflate(R.layout.item_addon_card, cardsHolder, false);
                TextView name = cardView.findViewById(R.id.name);
                name.setText(purchaseOrderAsset.getName());

                ProductDetails productDetails = purchaseOrderAsset.getProductDetails();
                Debug.v("productDetails: %s", productDetails);

                TextView price = cardView.findViewById(R.id.price);
                Button button = cardView.findViewById(R.id.button);

                // Shows the price and enables the button only for a one-time offer whose price is
                // above zero, and on the extensions tab only when a receipt exists. For example, a
                // priced extension without a receipt stays disabled and shows no price.
                if ((productDetails != null) && (productDetails.getOneTimePurchaseOfferDetails() != null)
                        && (productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros() > 0)
                        && ((mCatalogPageData.purchaseReceiptAsset != null) || (mPosition != 1))) {
                    price.setText(productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                    button.setEnabled(true);
                    button.setAlpha(1.0f);
                } else {
                    // The price text keeps the layout's default.
                    button.setEnabled(false);
                    button.setAlpha(0.3f);
                }

                // The listener is read when the button is clicked, so one set after the view was
                // built still works; with none set, the click is ignored.
                button.setOnClickListener(v -> {
                    Debug.v("onPurchaseSelectedListener: %s", mOnPurchaseSelectedListener);
                    if (mOnPurchaseSelectedListener != null) {
                        mOnPurchaseSelectedListener.onPurchaseSelected(purchaseOrderAsset);
                    }
                });
                // Cards are added in list order.
                cardsHolder.addView(cardView);
            }
        }

        public void setOnPurchaseSelectedListener(@Nullable OnPurchaseSelectedListener onPurchaseSelectedListener) {
            Debug.v();
            mOnPurchaseSelectedListener = onPurchaseSelectedListener;
        }
    }
}
