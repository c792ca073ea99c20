package com.qualadex.android.model;

import android.os.Parcelable;

/**
 * The root of every model the app syncs, stores or hands between screens.
 */
public abstract class Asset implements Parcelable {
}
