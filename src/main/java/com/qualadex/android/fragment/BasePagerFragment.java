/*
 * Reads the page's asset from the fragment arguments in onCreate and records its id and type in a
 * map of analytics properties. Subclasses read mAsset and can add more properties through
 * addAnalyticsProperty after calling super.onCreate.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.qualadex.android.model.BaseAsset;

import java.util.HashMap;

/**
 * A page of a pager: one asset (argument {@link #KEY_ASSET}), with the analytics properties that
 * the events about it carry.
 */
public abstract class BasePagerFragment extends BaseFragment {

    /**
     * Subclasses put the asset into their arguments under this key.
     */
    public static final String KEY_ASSET = "key_asset";

    @Nullable
    protected BaseAsset mAsset;

    protected final HashMap<String, String> mAnalyticsProperties = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when there are no arguments or no asset under the key; in that case no properties
        // are added.
        mAsset = getArguments() != null ? getArguments().getParcelable(KEY_ASSET) : null;
        if (mAsset != null) {
            addAnalyticsProperty(com.qualadex.android.R.string.property_asset_id, String.valueOf(mAsset.getId()));
            addAnalyticsProperty(com.qualadex.android.R.string.property_asset_type, mAsset.getType());
        }
    }

    protected void addAnalyticsProperty(@StringRes int property, @Nullable String value) {
        // Keys are the resolved text of the string resources, and adding the same property again
        // replaces its earlier value.
        mAnalyticsProperties.put(activityContext.getString(property), value);
    }
}
