package com.qualadex.android.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.qualadex.android.R;

/**
 * A dialog with a spinner and a message that the user cannot dismiss; the code that showed it
 * takes it down with {@link #cancel()}.
 */
public class LoadingDialogFragment extends BaseDialogFragment {

    private static final String ARGS_MESSAGE = "args_message";

    @NonNull
    public static LoadingDialogFragment newInstance(@Nullable String message) {
        LoadingDialogFragment fragment = new LoadingDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_MESSAGE, message);
        fragment.setArguments(args);
        fragment.setCancelable(false);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        mDialogLayout = LayoutInflater.from(mContext).inflate(R.layout.dialog_loading, null);
        TextView message = mDialogLayout.findViewById(R.id.message);
        message.setText(requireArguments().getString(ARGS_MESSAGE));
        return new AlertDialog.Builder(mContext).setView(mDialogLayout).create();
    }

    public void cancel() {
        dismissAllowingStateLoss();
    }
}
