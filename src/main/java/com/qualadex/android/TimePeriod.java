package com.qualadex.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.time.Period;
import java.time.format.DateTimeParseException;

/**
 * A store billing period in ISO 8601 (P3D, P1W, P1M, P1Y, ...).
 */
public final class TimePeriod {

    private final Period period;

    private TimePeriod(@NonNull Period period) {
        this.period = period;
    }

    /** The period of the text; an empty or invalid text is a period of no time. */
    @NonNull
    public static TimePeriod parse(@Nullable String text) {
        try {
            // Null skips parsing; empty or malformed text makes Period.parse throw
            // DateTimeParseException, caught below, so every bad input is zero days.
            return new TimePeriod(text == null ? Period.ZERO : Period.parse(text));
        } catch (DateTimeParseException e) {
            return new TimePeriod(Period.ZERO);
        }
    }

    /** Its length in days, a month counted as 30 days and a year as 365 (P1W 7, P1M 30). */
    public int getDays() {
        // Approximate: P1Y2M3D gives 365 + 60 + 3 = 428, and negative parts subtract.
        return period.getYears() * 365 + period.getMonths() * 30 + period.getDays();
    }
}
