package com.qualadex.android.model;

import android.os.Parcel;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * How many questions the user answered on one day. The day is a local date key,
 * {@link #DATE_FORMAT} ("2024-03-01"), the same key the app's answered-count maps use. Comes down
 * with {@link UserStats}.
 */
public class QuestionsAnsweredCountState extends BaseState {

    public static final String DATE_FORMAT = "yyyy-MM-dd";

    @Expose
    @SerializedName("date")
    private String date;

    @Expose
    @SerializedName("count")
    private int count;

    public QuestionsAnsweredCountState() {
    }

    /** The date key of a day, in the device's time zone. */
    @NonNull
    public static String getFormattedDate(@NonNull Calendar calendar) {
        // Locale.US keeps the digits ASCII whatever the device language, so keys always follow the
        // fixed pattern. A new formatter is made on each call because SimpleDateFormat is not
        // thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        // This formats in the calendar's own zone, so a calendar set to another zone gives that
        // zone's day.
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /** The date key of the day holding timeMillis, in the device's time zone. */
    @NonNull
    public static String getFormattedDate(long timeMillis) {
        // This uses the default time zone, so the same instant can give a different key after the
        // device's zone changes.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(timeMillis));
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public static final Creator<QuestionsAnsweredCountState> CREATOR = new Creator<QuestionsAnsweredCountState>() {
        @Override
        public QuestionsAnsweredCountState createFromParcel(Parcel in) {
            return fromParcel(in, QuestionsAnsweredCountState.class);
        }

        @Override
        public QuestionsAnsweredCountState[] newArray(int size) {
            return new QuestionsAnsweredCountState[size];
        }
    };
}
