package com.qualadex.android.model;

import android.os.Parcel;

import androidx.annotation.NonNull;

/**
 * The category a list is opened on, shown above its subcategories; the subcategories' figures are
 * added to it.
 */
public class ParentCategoryInfo extends CategoryInfo {

    /**
     * Takes over categoryInfo through CategoryInfo's constructor. It adds no state of its own, so
     * parceling is entirely the base class's.
     */
    public ParentCategoryInfo(@NonNull CategoryInfo categoryInfo) {
        super(categoryInfo);
    }

    protected ParentCategoryInfo(Parcel in) {
        super(in);
    }

    /**
     * Has its own CREATOR so that a parcelled parent comes back as ParentCategoryInfo, not as
     * CategoryInfo.
     */
    public static final Creator<ParentCategoryInfo> CREATOR = new Creator<ParentCategoryInfo>() {
        @Override
        public ParentCategoryInfo createFromParcel(Parcel in) {
            return new ParentCategoryInfo(in);
        }

        @Override
        public ParentCategoryInfo[] newArray(int size) {
            return new ParentCategoryInfo[size];
        }
    };
}
