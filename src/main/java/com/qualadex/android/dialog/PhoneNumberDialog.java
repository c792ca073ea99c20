package com.qualadex.android.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.qualadex.android.R;

/**
 * Asks for the user's phone number, showing the current one; Save tells the listener, which reads
 * the number with {@link #getPhone()}.
 */
public class PhoneNumberDialog extends AlertDialog {

    private final EditText mPhone;

    public PhoneNumberDialog(@NonNull Context context, @NonNull DialogInterface.OnClickListener listener, @Nullable String phone) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_phone_number, null);
        mPhone = view.findViewById(R.id.phone);
        mPhone.setText(phone);
        setView(view);
        setTitle(R.string.user_profile_account_phone_dialog_title);
        setButton(BUTTON_POSITIVE, context.getString(R.string.save), listener);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }

    /** The number entered without its formatting; null when none was entered. */
    @Nullable
    public String getPhone() {
        String phone = PhoneNumberUtils.normalizeNumber(mPhone.getText().toString());
        return TextUtils.isEmpty(phone) ? null : phone;
    }
}
