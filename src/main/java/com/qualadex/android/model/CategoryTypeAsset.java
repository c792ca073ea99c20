/*
 * Describes one kind of category as Gson reads it: an internal name, the singular and plural words
 * shown for its items, and a sort order. Only the two display names have getters. Name is used
 * only by toString, and order has no accessor. In the Parcel the superclass part comes first, then
 * name, the singular word, the plural word and order.
 */
package com.qualadex.android.model;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

/**
 * A kind of category (e.g. the questions' subjects, the quizzes), with the words that name one
 * and several of its items.
 */
@Api(path = "category_types")
public class CategoryTypeAsset extends BaseAsset {

    @SerializedName("name")
    private String name;

    @SerializedName("display_name_singular")
    private String displayNameSingular;

    @SerializedName("display_name_plural")
    private String displayNamePlural;

    @SerializedName("sort_order")
    private int order;

    public CategoryTypeAsset() {
    }

    protected CategoryTypeAsset(Parcel in) {
        super(in);
        name = in.readString();
        displayNameSingular = in.readString();
        displayNamePlural = in.readString();
        order = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeString(displayNameSingular);
        dest.writeString(displayNamePlural);
        dest.writeInt(order);
    }

    public static final Creator<CategoryTypeAsset> CREATOR = new Creator<CategoryTypeAsset>() {
        @Override
        public CategoryTypeAsset createFromParcel(Parcel in) {
            return new CategoryTypeAsset(in);
        }

        @Override
        public CategoryTypeAsset[] newArray(int size) {
            return new CategoryTypeAsset[size];
        }
    };

    /**
     * Nullable because a field missing from the server JSON stays null, and writeString and
     * readString carry null through a Parcel unchanged.
     */
    @Nullable
    public String getDisplayNameSingular() {
        return displayNameSingular;
    }

    @Nullable
    public String getDisplayNamePlural() {
        return displayNamePlural;
    }

    @NonNull
    @Override
    public String toString() {
        return "CategoryTypeAsset{id=" + getId() + ", name='" + name + "'}";
    }
}
