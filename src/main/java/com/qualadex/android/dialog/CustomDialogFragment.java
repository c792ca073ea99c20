package com.qualadex.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.qualadex.android.R;

/**
 * The app's message dialog: optional icon, title, subtitle (a plain String is read as HTML), a
 * positive and an optional negative button, and a close icon. A button runs its listener with this
 * dialog as the {@link DialogInterface}, then dismisses, unless explicit dismissal was asked for.
 * Made with {@link Builder}.
 */
public class CustomDialogFragment extends BaseDialogFragment implements DialogInterface {

    private CharSequence mTitle;
    private CharSequence mSubTitle;
    @DrawableRes
    private int mIcon;
    private String mIconUrl;
    @DimenRes
    private int mIconHeight;
    private CharSequence mPositiveText;
    private CharSequence mNegativeText;
    private OnClickListener mPositiveListener;
    private OnClickListener mNegativeListener;
    private boolean mCloseIconVisible = true;
    private boolean mExplicitlyDismiss;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        mDialogLayout = LayoutInflater.from(mContext).inflate(R.layout.dialog_custom, null);
        ImageView icon = mDialogLayout.findViewById(R.id.icon);
        if (mIconHeight != 0) {
            icon.getLayoutParams().height = getResources().getDimensionPixelSize(mIconHeight);
        }
        if (mIcon != 0) {
            icon.setImageResource(mIcon);
        } else if (mIconUrl != null) {
            Glide.with(this).load(mIconUrl).into(icon);
        } else {
            icon.setVisibility(View.GONE);
        }
        setText(R.id.title, mTitle);
        setText(R.id.sub_title, mSubTitle instanceof Spanned || mSubTitle == null
                ? mSubTitle : Html.fromHtml(mSubTitle.toString(), Html.FROM_HTML_MODE_COMPACT));
        setButton(R.id.button_positive, mPositiveText, mPositiveListener, BUTTON_POSITIVE);
        setButton(R.id.button_negative, mNegativeText, mNegativeListener, BUTTON_NEGATIVE);
        View close = mDialogLayout.findViewById(R.id.btn_close);
        close.setVisibility(mCloseIconVisible ? View.VISIBLE : View.GONE);
        close.setOnClickListener(v -> cancel());
        return new AlertDialog.Builder(mContext).setView(mDialogLayout).create();
    }

    private void setText(int id, @Nullable CharSequence text) {
        TextView textView = mDialogLayout.findViewById(id);
        textView.setText(text);
        textView.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    private void setButton(int id, @Nullable CharSequence text, @Nullable OnClickListener listener, int which) {
        Button button = mDialogLayout.findViewById(id);
        button.setText(text);
        button.setVisibility(text == null ? View.GONE : View.VISIBLE);
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(this, which);
            }
            if (!mExplicitlyDismiss) {
                dismissAllowingStateLoss();
            }
        });
    }

    /** Shows the dialog over the activity the builder was given. */
    public void show() {
        show(mContext);
    }

    @Override
    public void cancel() {
        dismissAllowingStateLoss();
    }

    /** Builds a {@link CustomDialogFragment}; Context must be a FragmentActivity to show it. */
    public static class Builder {
        private final Context mContext;
        private final CustomDialogFragment mFragment = new CustomDialogFragment();

        public Builder(@NonNull Context context) {
            mContext = context;
            mFragment.mContext = context;
        }

        public Builder setTitle(@StringRes int title) {
            return setTitle(mContext.getString(title));
        }

        public Builder setTitle(@Nullable CharSequence title) {
            mFragment.mTitle = title;
            return this;
        }

        public Builder setSubTitle(@StringRes int subTitle) {
            return setSubTitle(mContext.getString(subTitle));
        }

        public Builder setSubTitle(@Nullable CharSequence subTitle) {
            mFragment.mSubTitle = subTitle;
            return this;
        }

        public Builder setIcon(@DrawableRes int icon) {
            mFragment.mIcon = icon;
            return this;
        }

        public Builder setIconUrl(@Nullable String iconUrl) {
            mFragment.mIconUrl = iconUrl;
            return this;
        }

        public Builder setIconHeight(@DimenRes int iconHeight) {
            mFragment.mIconHeight = iconHeight;
            return this;
        }

        public Builder setPositiveButton(@StringRes int text, @Nullable OnClickListener listener) {
            return setPositiveButton(mContext.getString(text), listener);
        }

        public Builder setPositiveButton(@Nullable CharSequence text, @Nullable OnClickListener listener) {
            mFragment.mPositiveText = text;
            mFragment.mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(@StringRes int text, @Nullable OnClickListener listener) {
            return setNegativeButton(mContext.getString(text), listener);
        }

        public Builder setNegativeButton(@Nullable CharSequence text, @Nullable OnClickListener listener) {
            mFragment.mNegativeText = text;
            mFragment.mNegativeListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mFragment.setCancelable(cancelable);
            return this;
        }

        public Builder setCloseIconVisibility(boolean visible) {
            mFragment.mCloseIconVisible = visible;
            return this;
        }

        /** The buttons leave dismissing to their listeners (e.g. with dismissWithResult). */
        public Builder setExplicitlyDismissDialog(boolean explicitlyDismiss) {
            mFragment.mExplicitlyDismiss = explicitlyDismiss;
            return this;
        }

        public Builder setOnDismissListener(@Nullable BaseDialogFragment.OnDismissListener onDismissListener) {
            mFragment.setOnDismissListener(onDismissListener);
            return this;
        }

        @NonNull
        public CustomDialogFragment create() {
            return mFragment;
        }
    }
}
