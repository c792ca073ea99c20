/*
 * Wraps one nullable string as a Parcelable; @Expose marks the field for Gson serialization.
 */
package com.qualadex.android.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose

import kotlin.jvm.JvmField

/**
 * Widget configuration
 */
data class WidgetStreakGoalConfig(
    @Expose var streak_info_body: String? = null
) : Asset() {

    /**
     * Starts from the default instance and fills the single field, which mirrors writeToParcel.
     */
    private constructor(parcel: Parcel) : this() {
        streak_info_body = parcel.readString()
    }

    override fun describeContents(): Int  = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(streak_info_body)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<WidgetStreakGoalConfig> = object : Parcelable.Creator<WidgetStreakGoalConfig> {
            override fun createFromParcel(parcel: Parcel) = WidgetStreakGoalConfig(parcel)
            override fun newArray(size: Int): Array<WidgetStreakGoalConfig?> = arrayOfNulls(size)
        }
    }
}
