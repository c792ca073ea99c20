package com.qualadex.android.model;

import android.os.Parcel;

import androidx.annotation.NonNull;

/**
 * A section header within a list of {@link CategoryInfo}s; its name is the header text. It has no
 * figures of its own.
 */
public class CategoriesSection extends CategoryInfo {

    /**
     * Only the name is set. Every count stays 0 and subcategoryInfos stays empty.
     */
    public CategoriesSection(@NonNull String name) {
        setName(name);
    }

    protected CategoriesSection(Parcel in) {
        super(in);
    }

    /**
     * With this, readList rebuilds a parcelled header as a CategoriesSection, not a plain
     * CategoryInfo.
     */
    public static final Creator<CategoriesSection> CREATOR = new Creator<CategoriesSection>() {
        @Override
        public CategoriesSection createFromParcel(Parcel in) {
            return new CategoriesSection(in);
        }

        @Override
        public CategoriesSection[] newArray(int size) {
            return new CategoriesSection[size];
        }
    };
}
