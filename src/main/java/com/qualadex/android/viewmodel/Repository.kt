package com.qualadex.android.viewmodel

import android.content.Context
import android.os.Parcelable

/**
 * Loads the data of a [BaseViewModel]. Parcelable, so that a screen can keep the settings it put on
 * its repository in its arguments.
 */
interface Repository<T> : Parcelable {

    /** Runs on the view model's dispatcher; null means there is nothing to show. */
    suspend fun getData(context: Context): T?
}
