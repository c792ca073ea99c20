package com.qualadex.android.model;

import com.qualadex.android.annotation.Api;

/**
 * The app's theme. Downloaded on its own from themes/{theme id of the AppAsset}.
 */
@Api(path = "themes")
public class ThemeAsset extends BaseAsset {

    /**
     * This class has no fields of its own; all its data is in BaseAsset.
     */
    public ThemeAsset() {
    }
}
