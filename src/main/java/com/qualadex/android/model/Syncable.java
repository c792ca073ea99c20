package com.qualadex.android.model;

/**
 * A synced asset that can be named in analytics by its id and type.
 */
public interface Syncable {

    int getId();

    /**
     * This is paired with getId to name the asset in analytics.
     */
    String getType();
}
