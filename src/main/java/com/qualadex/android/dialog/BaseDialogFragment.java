package com.qualadex.android.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base for the app's dialogs: keeps the host context and the dialog's layout, and hands the result
 * given to {@link #dismissWithResult(Object)} (null when dismissed otherwise) to the dismiss listener.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /** Told once the dialog is gone, with its result or null. */
    public interface OnDismissListener {
        void onDismiss(@Nullable Object result);
    }

    protected Context mContext;
    protected View mDialogLayout;
    @Nullable
    private OnDismissListener mOnDismissListener;
    @Nullable
    private Object mResult;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    public void setOnDismissListener(@Nullable OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    /** Shows the dialog over the activity that context is. */
    public void show(@NonNull Context context) {
        show(((FragmentActivity) context).getSupportFragmentManager(), getClass().getSimpleName());
    }

    public void dismissWithResult(@Nullable Object result) {
        mResult = result;
        dismissAllowingStateLoss();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(mResult);
        }
    }
}
