/*
 * Observes catalog sections from a view model and rebuilds a list of header and row views each
 * time new data arrives. Loading is triggered in onResume, not onCreate, so returning to the
 * screen refreshes what the user owns. Each page row shows its title, its HTML description and a
 * lock icon. Its click either pushes the page's profile view for the active user or opens the
 * page's upgrade screen.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.CatalogHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.CatalogSectionAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.viewmodel.CatalogSectionsViewModel;

import java.util.ArrayList;

/**
 * The add-on catalog (destination "catalog"): its sections and their pages. An add-on the user
 * has opens its state (open its dashboard, disable it); any other its pricing screen.
 */
public class CatalogFragment extends BaseFragment {

    /**
     * Kept as a field because onResume asks it to load on every resume.
     */
    private CatalogSectionsViewModel mViewModel;

    public static CatalogFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Bundle args = new Bundle();
        args.putParcelable(FragmentFactory.KEY_NAVIGATION_ITEM_ASSET, navigationItemAsset);
        CatalogFragment fragment = new CatalogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mViewModel = new ViewModelProvider(this).get(CatalogSectionsViewModel.class);
        // Registered once in onCreate; every later loadData result redraws the whole list.
        mViewModel.getData().observe(this, this::showSections);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return mainView = inflater.inflate(R.layout.fragment_addon_items, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setToolbarTitle(navigationItemAsset.getName());
        // read again: a purchase, activation or disable changes what the user has
        mViewModel.loadData(activityContext);
    }

    private void showSections(@NonNull ArrayList<CatalogSectionAsset> sections) {
        // Data is delivered only while the fragment is started, which is after onCreateView, so
        // mainView is already set here.
        ViewGroup holder = mainView.findViewById(R.id.cards_holder);
        // Clears the old views so a reload does not add a second copy of the list.
        holder.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(activityContext);
        // One timestamp for the whole pass, so every page is judged against the same moment.
        long now = System.currentTimeMillis();
        for (CatalogSectionAsset section : sections) {
            TextView header = new TextView(activityContext);
            header.setText(section.getName());
            header.setTextAppearance(com.google.android.material.R.style.TextAppearance_MaterialComponents_Headline6);
            holder.addView(header);
            for (CatalogPageAsset page : section.getCatalogPageAssets()) {
                View row = inflater.inflate(R.layout.item_list_row, holder, false);
                ((TextView) row.findViewById(R.id.title)).setText(page.getTitle());
                ((TextView) row.findViewById(R.id.details)).setText(page.getAddDescription() == null ? ""
                        : Html.fromHtml(page.getAddDescription(), Html.FROM_HTML_MODE_LEGACY));
                // Decides whether the page is treated as owned: no lock icon, and a click that
                // opens its state.
                boolean has = CatalogHelper.displayActionButtonAsOpenButton(page, now);
                row.findViewById(R.id.locked).setVisibility(has ? View.GONE : View.VISIBLE);
                // has is captured per row, so the click uses the state computed when the row was
                // drawn, not a fresh check.
                row.setOnClickListener(v -> openPage(page, has));
                holder.addView(row);
            }
        }
    }

    private void openPage(@NonNull CatalogPageAsset page, boolean has) {
        // The active user is loaded at click time; if that user cannot be loaded, even an owned
        // page falls through to the upgrade screen.
        UserAsset user = AssetHelper.loadUser(activityContext, UserHelper.getActiveUser(activityContext));
        if (has && user != null) {
            FragmentFactory.commitFragment(getParentFragmentManager(), UserProfileCatalogFragment.newInstance(navigationItemAsset, page, user));
        } else {
            CatalogHelper.openCatalogUpgradeScreen(activityContext, page, 0);
        }
    }
}
