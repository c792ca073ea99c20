/*
 * Shows a confirmation dialog naming the product, and on Share builds a plain-text message with
 * the product name and a share link, then hands it to the system chooser as an ACTION_SEND.
 * display is the entry point, onCreateDialog builds the AlertDialog from mContext, and Cancel has
 * no listener, so it only dismisses.
 */
package com.qualadex.android.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.R;
import com.qualadex.android.model.App;

/**
 * Offers to share a free trial of the app with a friend: Share opens the system share sheet with
 * a message and the link of product var {@code share_free_trial_url}.
 */
public class ShareFreeTrialDialog extends BaseDialogFragment {

    /**
     * Key of the product var that holds the shared link; package-private, so other classes in this
     * package can use the same key.
     */
    static final String PRODUCT_VAR_URL = "share_free_trial_url";

    public static void display(@NonNull FragmentManager fragmentManager) {
        // The simple class name is used as the fragment tag.
        new ShareFreeTrialDialog().show(fragmentManager, ShareFreeTrialDialog.class.getSimpleName());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Read once, then used in the dialog text and, captured by the Share lambda, in the shared
        // message.
        String productName = App.getInstance(mContext).getProductName();
        return new AlertDialog.Builder(mContext)
                .setTitle(R.string.share_free_trial_profile_header)
                .setMessage(getString(R.string.share_free_trial_dialog_text, productName))
                .setPositiveButton(R.string.value_share, (dialog, which) -> {
                    // Built only when Share is tapped, so the product var is read at that moment
                    // rather than when the dialog is created.
                    String message = getString(R.string.share_free_trial_message, productName,
                            AssetHelper.loadProductVar(mContext, PRODUCT_VAR_URL, "https://api.example/share"));
                    Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, message);
                    // createChooser makes the system offer an app picker each time instead of
                    // going straight to a remembered default app.
                    startActivity(Intent.createChooser(send, getString(R.string.value_share)));
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
