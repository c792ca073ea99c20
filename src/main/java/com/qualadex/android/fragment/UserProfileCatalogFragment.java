/*
 * Shows one catalog page the user holds: its title, a status line, an open button and a disable
 * button. The page comes from the arguments. The open and disable listeners are built by
 * CatalogHelper and share a property map carrying the page id. updateViews works out the status
 * and both buttons' visibility from the page's receipt expiries and the current time. It runs when
 * the view is created and again after a disable completes, once the page has been reloaded by its
 * purchase order.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.CatalogHelper;
import com.qualadex.android.R;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserAsset;

import java.util.HashMap;

/**
 * An add-on the user holds, opened from the profile: its state (until when), open its dashboard,
 * and disable a free one (which expires it on the device).
 */
public class UserProfileCatalogFragment extends BaseFragment {

    private static final String ARGS_CATALOG_PAGE = "args_catalog_page";
    private static final String ARGS_USER = "args_user";

    private CatalogPageAsset mCatalogPageAsset;

    @NonNull
    public static UserProfileCatalogFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
            @NonNull CatalogPageAsset catalogPageAsset, @NonNull UserAsset userAsset) {
        UserProfileCatalogFragment fragment = new UserProfileCatalogFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("key_navigation_item_asset", navigationItemAsset);
        arguments.putParcelable(ARGS_CATALOG_PAGE, catalogPageAsset);
        arguments.putParcelable(ARGS_USER, userAsset);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws when the fragment was built without arguments, and newInstance
        // always sets them.
        mCatalogPageAsset = requireArguments().getParcelable(ARGS_CATALOG_PAGE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_user_profile_catalog, container, false);
        ((TextView) mainView.findViewById(R.id.title)).setText(mCatalogPageAsset.getTitle());
        // The same map, keyed by the property-id string, is given to both listeners.
        HashMap<String, String> properties = new HashMap<>();
        properties.put(getString(R.string.property_id), String.valueOf(mCatalogPageAsset.getId()));
        mainView.findViewById(R.id.action_open).setOnClickListener(
                CatalogHelper.createActionButtonOnClickListenerOpen(activityContext, mCatalogPageAsset, properties));
        mainView.findViewById(R.id.action_disable).setOnClickListener(
                CatalogHelper.createActionButtonOnClickListenerDisable(activityContext, mCatalogPageAsset, properties, completed -> {
                    // read again: the free receipt has expired
                    CatalogPageAsset page = AssetHelper.loadCatalogPageAssetByPurchaseOrder(activityContext, mCatalogPageAsset.getPurchaseOrderId(), 0);
                    // If the reload finds nothing, the old page is kept, so updateViews still has
                    // a page to read.
                    mCatalogPageAsset = page != null ? page : mCatalogPageAsset;
                    updateViews();
                }));
        updateViews();
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setToolbarTitle(mCatalogPageAsset.getTitle());
    }

    private void updateViews() {
        // One timestamp serves all three checks, so they judge the page at the same instant.
        long now = System.currentTimeMillis();
        Long paid = mCatalogPageAsset.getPurchaseReceiptExpiresAtPaid();
        Long free = mCatalogPageAsset.getPurchaseReceiptExpiresAtFree();
        // If the page counts as purchased at this instant, the paid receipt's expiry is shown,
        // otherwise the free one's.
        Long expiresAt = CatalogHelper.isCatalogPurchased(mCatalogPageAsset, now) ? paid : free;
        // When open is false the status reads expired. When it is true but there is no expiry or
        // the expiry is 0, it reads active. Otherwise it reads active until the date, with the
        // year. For example, a page held only through a free receipt shows the free expiry date.
        boolean open = CatalogHelper.displayActionButtonAsOpenButton(mCatalogPageAsset, now);
        ((TextView) mainView.findViewById(R.id.status)).setText(!open ? getString(R.string.catalog_add_on_expired)
                : expiresAt == null || expiresAt == 0 ? getString(R.string.catalog_add_on_active)
                : getString(R.string.catalog_add_on_active_until_x, DateUtils.formatDateTime(activityContext, expiresAt, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR)));
        mainView.findViewById(R.id.action_open).setVisibility(open ? View.VISIBLE : View.GONE);
        // The disable button's visibility is decided separately, so it can show with or without
        // the open button.
        mainView.findViewById(R.id.action_disable).setVisibility(
                CatalogHelper.displayActionButtonAsDisableButton(mCatalogPageAsset, now) ? View.VISIBLE : View.GONE);
    }
}
