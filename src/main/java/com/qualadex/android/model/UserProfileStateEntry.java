package com.qualadex.android.model;

import android.content.Context;
import android.os.Parcel;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One key of the user's profile (e.g. "exam_date", "exam_status", "study_goal") and its value as
 * the server keeps it. The whole profile goes up and down as one map (see {@link UserProfileState}).
 * <p>
 * displayName, classificationName and valueType are query columns from the profile configuration
 * of the key, not sent: valueType "date" means the value is a date ({@link #API_DATE_FORMAT}),
 * "status" a status word such as "in_progress".
 */
public class UserProfileStateEntry extends BaseState {

    /** How date values are kept and sent. */
    public static final String API_DATE_FORMAT = "yyyy-MM-dd";

    @SerializedName("key")
    private String key;

    @SerializedName("value")
    private String value;

    @SerializedName("display_name")
    private String displayName;

    @SerializedName("classification_name")
    private String classificationName;

    @SerializedName("value_type")
    private String valueType;

    public UserProfileStateEntry() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The name of the classification whose profile configuration holds this key. */
    public String getClassificationName() {
        return classificationName;
    }

    /** Takes the display name, classification and value type of the key's configuration. */
    public void setConfiguration(@NonNull UserProfileConfigurationAsset configuration) {
        // Copies these three fields only; key and value stay as they are.
        displayName = configuration.getDisplayName();
        classificationName = configuration.getClassificationName();
        valueType = configuration.getValueType();
    }

    /**
     * Matches in any case. A null valueType, before setConfiguration, is neither date nor status.
     */
    public boolean isValueDate() {
        return "date".equalsIgnoreCase(valueType);
    }

    public boolean isValueStatus() {
        return "status".equalsIgnoreCase(valueType);
    }

    /** The date value, or today when there is none or it cannot be read. */
    @NonNull
    public Calendar getValueAsCalenderDate() {
        // Starts at the current time in the default time zone. A readable value replaces it with
        // midnight of that day, also in the default time zone.
        Calendar calendar = Calendar.getInstance();
        Date date = parseValueDate();
        if (date != null) {
            calendar.setTime(date);
        }
        return calendar;
    }

    /** The date value in the device's medium date style, or "" when there is none. */
    @NonNull
    public String getFormattedDateValueForUserDisplay() {
        Date date = parseValueDate();
        // The style follows the device's locale, so the same stored value reads differently on
        // devices with other languages.
        return date != null ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) : "";
    }

    /** A day as the API keeps date values. */
    @NonNull
    public String getFormattedDateForApi(@NonNull Calendar calendar) {
        // Locale.US keeps the digits ASCII whatever the device language. The calendar's own time
        // zone picks the day, so the device's zone cannot move it to a neighbouring day.
        SimpleDateFormat format = new SimpleDateFormat(API_DATE_FORMAT, Locale.US);
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /**
     * The status value as words, e.g. "in_progress" as "In Progress" (all capitals when allCaps),
     * or "" when there is none.
     */
    @NonNull
    public String getFormattedStatusValueForUserDisplay(@NonNull Context context, boolean allCaps) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        // The first locale of the configuration decides the casing; Turkish, for one, upper-cases
        // "i" to a dotted capital.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        StringBuilder builder = new StringBuilder();
        // Underscores and whitespace both split words, and a run of them counts as one: "
        // not_started  " gives "Not Started".
        for (String word : value.trim().split("[_\\s]+")) {
            // After trim, a value that starts with an underscore splits off an empty first word.
            if (word.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(word.substring(0, 1).toUpperCase(locale)).append(word.substring(1).toLowerCase(locale));
        }
        String text = builder.toString();
        // allCaps upper-cases the joined text: "In Progress" becomes "IN PROGRESS".
        return allCaps ? text.toUpperCase(locale) : text;
    }

    private Date parseValueDate() {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            // A new formatter on every call, as SimpleDateFormat is not thread-safe. Parsing is
            // lenient, so a month 13 rolls into the next year, and text after the date is ignored.
            return new SimpleDateFormat(API_DATE_FORMAT, Locale.US).parse(value);
        } catch (ParseException e) {
            // An unreadable value counts as no value, so callers get today or "" instead.
            return null;
        }
    }

    public static final Creator<UserProfileStateEntry> CREATOR = new Creator<UserProfileStateEntry>() {
        @Override
        public UserProfileStateEntry createFromParcel(Parcel in) {
            return fromParcel(in, UserProfileStateEntry.class);
        }

        @Override
        public UserProfileStateEntry[] newArray(int size) {
            return new UserProfileStateEntry[size];
        }
    };
}
