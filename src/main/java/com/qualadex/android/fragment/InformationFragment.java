/*
 * Reads both values from the navigation item's extras: the content when the view is created, and
 * the title on each resume. The content is rendered as compact HTML in one TextView.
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

import com.qualadex.android.R;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * An information page: the toolbar title ("key_toolbar_title") and the HTML text ("key_content")
 * from the item's extras.
 */
public class InformationFragment extends BaseFragment {

    /**
     * Callers put the title under this key, and the content under the next one, in the item's
     * extra bundle.
     */
    public static final String KEY_TOOLBAR_TITLE = "key_toolbar_title";
    public static final String KEY_CONTENT = "key_content";

    public static InformationFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        InformationFragment fragment = new InformationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_information, container, false);
        // A missing content extra gives an empty string, so an empty page shows instead of a null
        // being parsed.
        String content = navigationItemAsset.getExtraBundle().getString(KEY_CONTENT, "");
        ((TextView) mainView.findViewById(R.id.content)).setText(Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT));
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume, so the title comes back when the page returns to view; no default
        // is given, so a missing extra yields null.
        setToolbarTitle(navigationItemAsset.getExtraBundle().getString(KEY_TOOLBAR_TITLE));
    }
}
