/*
 * Carries one selectable entry as a Parcelable: an icon Uri, a label, a count, an optional list of
 * int ids, and two selection flags. writeToParcel writes the fields in a fixed order, and the
 * Parcel constructor reads them back in that same order. CREATOR hands that constructor to the
 * framework so the object can be rebuilt from a Parcel.
 */
package com.qualadex.android.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

data class CustomQuizBuilderItem(
    var iconUri: Uri = Uri.EMPTY,
    var label: String = "",
    var count: Int = 0,
    var objectIds: ArrayList<Int>? = null,
    val isSelectionExclusive: Boolean = false,
    var isSelected: Boolean = false
) : Asset() {

    /**
     * Reads must follow the write order in writeToParcel exactly. writeList stores -1 for a null
     * list, and otherwise stores the size followed by the elements, so a leading -1 becomes null
     * here.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable<Uri>(Uri::class.java.classLoader) ?: Uri.EMPTY,
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readInt().takeIf { it != -1 }?.let {
            // step back over the list size so readList can read it again
            parcel.setDataPosition(parcel.dataPosition() - 4)
            // readList appends into the fresh list, so a written size of 0 gives an empty list
            // rather than null.
            ArrayList<Int>().apply { parcel.readList(this, ArrayList::class.java.classLoader) }
        },
        parcel.readInt() == 1,
        parcel.readInt() == 1
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(iconUri, flags)
        parcel.writeString(label)
        parcel.writeInt(count)
        parcel.writeList(objectIds)
        // Booleans are stored as 1 or 0 ints, and the constructor treats only 1 as true.
        parcel.writeInt(if (isSelectionExclusive) 1 else 0)
        parcel.writeInt(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CustomQuizBuilderItem> {
        override fun createFromParcel(parcel: Parcel): CustomQuizBuilderItem {
            return CustomQuizBuilderItem(parcel)
        }

        override fun newArray(size: Int): Array<CustomQuizBuilderItem?> {
            return arrayOfNulls(size)
        }
    }
}
