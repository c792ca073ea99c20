/*
 * Describes one dashboard widget read from JSON and passes it between components as a Parcelable;
 * the WIDGET_TYPE_ constants name the values of widget_type. Because config may arrive as a JSON
 * object or as a string, getConfig turns both into JSON text. writeToParcel stores that text, and
 * the parcel constructor wraps it back into a string JsonPrimitive. After a round trip, a non-null
 * config is therefore a string element, which getConfig returns unchanged. The field order in the
 * parcel must match between the constructor and writeToParcel.
 */
package com.qualadex.android.model;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

/**
 * A widget of a dashboard (home screen): its type, title, the navigation group it lists (if any)
 * and its type's configuration ({@code config}, a JSON object or a string holding one, read into
 * the Widget*Config classes).
 */
@Api(path = "dashboard_widgets", limit = 100)
public class DashboardWidgetAsset extends BaseAsset {

    public static final String WIDGET_TYPE_CAROUSEL = "carousel";
    public static final String WIDGET_TYPE_CATALOG = "catalog";
    public static final String WIDGET_TYPE_CHECKLIST = "checklist";
    public static final String WIDGET_TYPE_COUNTDOWN = "countdown";
    public static final String WIDGET_TYPE_CUSTOM_QUIZ = "custom_quiz";
    public static final String WIDGET_TYPE_DECK = "deck";
    public static final String WIDGET_TYPE_MEDIA_LIBRARY = "media_library";
    public static final String WIDGET_TYPE_NAVIGATION_ITEMS = "navigation_items";
    public static final String WIDGET_TYPE_PERFORMANCE_CATEGORY = "performance_category";
    public static final String WIDGET_TYPE_PERFORMANCE_OVERALL = "performance_overall";
    public static final String WIDGET_TYPE_QUESTION_OF_THE_DAY = "question_of_the_day";
    public static final String WIDGET_TYPE_RESUME = "resume";
    public static final String WIDGET_TYPE_SOCIAL_PROOF = "social_proof";
    public static final String WIDGET_TYPE_START = "start";
    public static final String WIDGET_TYPE_STREAK_GOAL = "streak_goal";

    @SerializedName("name")
    private String name;

    @SerializedName("widget_type")
    private String widgetType;

    /**
     * Stays 0 when the JSON has no navigation_group_id or gives it as null, because Gson leaves a
     * primitive int at its default in both cases.
     */
    @SerializedName("navigation_group_id")
    private int navigationGroupId;

    /** The dashboard (navigation item resource) the widget is on. */
    @SerializedName("app_dashboard_id")
    private int appDashboardId;

    /**
     * Called order in Java but read from sort_order.
     */
    @SerializedName("sort_order")
    private int order;

    /**
     * Kept as a raw JsonElement so Gson accepts both the object form and the string form of config
     * without a custom adapter.
     */
    @SerializedName("config")
    private JsonElement config;

    public DashboardWidgetAsset() {
    }

    protected DashboardWidgetAsset(Parcel in) {
        super(in);
        name = in.readString();
        widgetType = in.readString();
        navigationGroupId = in.readInt();
        appDashboardId = in.readInt();
        order = in.readInt();
        // A null string means the widget had no config. It stays null rather than becoming an
        // empty string primitive.
        String configText = in.readString();
        // Wrapping the text as a string primitive, not parsing it back into an object, is enough
        // because getConfig returns a primitive's string as it is.
        config = configText != null ? new JsonPrimitive(configText) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeString(widgetType);
        dest.writeInt(navigationGroupId);
        dest.writeInt(appDashboardId);
        dest.writeInt(order);
        // getConfig turns an object into JSON text so it fits a single string slot. A missing
        // config is written as a null string.
        dest.writeString(getConfig());
    }

    public static final Creator<DashboardWidgetAsset> CREATOR = new Creator<DashboardWidgetAsset>() {
        @Override
        public DashboardWidgetAsset createFromParcel(Parcel in) {
            return new DashboardWidgetAsset(in);
        }

        @Override
        public DashboardWidgetAsset[] newArray(int size) {
            return new DashboardWidgetAsset[size];
        }
    };

    public String getName() {
        return name;
    }

    /** One of the WIDGET_TYPE_ values. */
    public String getWidgetType() {
        return widgetType;
    }

    public int getNavigationGroupId() {
        return navigationGroupId;
    }

    public int getAppDashboardId() {
        return appDashboardId;
    }

    /** The configuration as JSON text, or null without one. */
    @Nullable
    public String getConfig() {
        // An explicit null in the payload arrives as JsonNull rather than as a Java null, so both
        // count as having no configuration.
        if (config == null || config.isJsonNull()) {
            return null;
        }
        // A string primitive already holds the JSON text. getAsString returns it without the
        // quotes and escapes that toString would add, so a string whose content is {"a":1} gives
        // {"a":1}.
        if (config.isJsonPrimitive()) {
            return config.getAsString();
        }
        // An object or array is serialized back to compact JSON text, for example {"a":1}.
        return config.toString();
    }

    @NonNull
    @Override
    public String toString() {
        return "DashboardWidgetAsset{id=" + getId() + ", name='" + name + "', widgetType='" + widgetType
                + "', navigationGroupId=" + navigationGroupId + "}";
    }
}
