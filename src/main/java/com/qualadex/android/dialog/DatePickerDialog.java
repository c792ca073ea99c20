package com.qualadex.android.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;

/**
 * A date picker whose OK button tells the submit listener; the date chosen is read from
 * {@link #getYear()}, {@link #getMonth()} and {@link #getDayOfMonth()}.
 */
public class DatePickerDialog extends android.app.DatePickerDialog {

    public DatePickerDialog(@NonNull Context context) {
        super(context);
    }

    public void setOnSubmitListener(@NonNull DialogInterface.OnClickListener listener) {
        setButton(BUTTON_POSITIVE, getContext().getString(android.R.string.ok), listener);
    }

    public int getYear() {
        return getDatePicker().getYear();
    }

    /** 0-based, as in Calendar. */
    public int getMonth() {
        return getDatePicker().getMonth();
    }

    public int getDayOfMonth() {
        return getDatePicker().getDayOfMonth();
    }
}
