package com.qualadex.android.model;

import android.os.Parcel;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

import java.util.ArrayList;

/**
 * The configuration of an entry of the user's profile (e.g. the study goal): the entry's key, the
 * name it is shown under, its value type ("date", "status"), the classification whose journey
 * shows it (none: no journey) and the options to choose from (the study goals).
 */
@Api(path = "user_profile_configurations")
public class UserProfileConfigurationAsset extends BaseAsset {

    @SerializedName("key")
    private String key;

    @SerializedName("display_name")
    private String displayName;

    @SerializedName("value_type")
    private String valueType;

    @SerializedName("classification_name")
    private String classificationName;

    @SerializedName("options")
    private ArrayList<StudyGoalOption> options;

    public UserProfileConfigurationAsset() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: the base fields first, then key, display
     * name, value type, classification name and options. Changing one side alone shifts every
     * later field.
     */
    protected UserProfileConfigurationAsset(Parcel in) {
        super(in);
        key = in.readString();
        displayName = in.readString();
        valueType = in.readString();
        classificationName = in.readString();
        // A null options list goes through the parcel as null and comes back null; getOptions
        // hides that from callers.
        options = in.createTypedArrayList(StudyGoalOption.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(key);
        dest.writeString(displayName);
        dest.writeString(valueType);
        dest.writeString(classificationName);
        dest.writeTypedList(options);
    }

    public static final Creator<UserProfileConfigurationAsset> CREATOR = new Creator<UserProfileConfigurationAsset>() {
        @Override
        public UserProfileConfigurationAsset createFromParcel(Parcel in) {
            return new UserProfileConfigurationAsset(in);
        }

        @Override
        public UserProfileConfigurationAsset[] newArray(int size) {
            return new UserProfileConfigurationAsset[size];
        }
    };

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getValueType() {
        return valueType;
    }

    public String getClassificationName() {
        return classificationName;
    }

    /** The options to choose from; never null. */
    @NonNull
    public ArrayList<StudyGoalOption> getOptions() {
        // When null, a fresh empty list is returned each time, so adding to it does not change
        // this asset.
        return options != null ? options : new ArrayList<>();
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out value type, classification and options.
        return "UserProfileConfigurationAsset{id=" + getId() + ", key='" + key + "', displayName='" + displayName + "'}";
    }
}
