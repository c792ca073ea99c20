/*
 * Shows share prompts, launches the system share sheet, and turns the chosen share target into an
 * analytics event. Home and flashcard share settings are read from product variables as JSON and
 * parsed with Gson. checkHomeShareMessage uses the user's saved display time and a per-user
 * preference flag to decide whether the home prompt is due. Every share goes through
 * startShareChooserIntent, which attaches a broadcast PendingIntent carrying the analytics
 * properties. onShareCompleted reads those properties back under the same extra key and adds the
 * chosen package before tracking.
 */
package com.qualadex.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ShareCompat;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.FlashcardShareData;
import com.qualadex.android.model.HomeShareData;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.WidgetSocialProofConfig;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class ShareHelper {
    /**
     * Action of the broadcast intent sent to AppReceiver once a share target is chosen.
     */
    public static final String ACTION_SHARE = "com.qualadex.ptce.action_share";

    /**
     * Extra key written in startShareChooserIntent and read in onShareCompleted, so both sides
     * must use the same value.
     */
    private final static String KEY_ANALYTICS_PROPERTIES = "key_analytics_properties";
    /**
     * Prefix of a per-user preference key. The user id is appended, so each user has a separate
     * already-shared flag.
     */
    private final static String PREFS_HOME_SHARED_APP = "prefs_home_shared_app_";

    /**
     * Appends fid after the sc parameter added by buildShareUri, so the link carries both the
     * share code and the flashcard id.
     */
    private static Uri buildFlashcardShareUri(@NonNull final String config_url, @NonNull final String config_share_code, int flashcardId) {
        return buildShareUri(config_url, config_share_code).buildUpon()
                .appendQueryParameter("fid", String.valueOf(flashcardId))
                .build();
    }

    private static Uri buildShareUri(@NonNull final String config_url, @NonNull final String config_share_code) {
        return Uri.parse(config_url).buildUpon()
                .appendQueryParameter("sc", config_share_code)
                .build();
    }

    /**
     * Returns early when there is no user, when the already-shared flag is set, or when the
     * settings are unusable. Both timing settings are in days: a value of 3 means 3 * 86,400,000
     * ms = 259,200,000 ms.
     */
    public static void checkHomeShareMessage(@NonNull Activity activity) {
        UserAsset userAsset = AssetHelper.loadUser(activity, UserHelper.getActiveUser(activity));
        if (userAsset == null) {
            // User doesn't exist
            return;
        }

        if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(PREFS_HOME_SHARED_APP + userAsset.getId(), false)) {
            // User already shared app
            return;
        }

        HomeShareData homeShareData = getHomeShareData(activity);
        if (homeShareData == null) {
            // Could not get settings
            return;
        }

        // lastShownShareMessage is stored in seconds, and 0 means the prompt was never shown. In
        // that case the delay is counted from the purchase time of the free order. Otherwise the
        // interval is counted from the last display, which is converted to milliseconds first.
        if (userAsset.getLastShownShareMessage() == 0) {
            PurchaseOrderAsset purchaseOrderAsset = AssetHelper.loadPurchaseOrderFree(activity.getContentResolver());

            // If enough time has passed since purchasing the app
            if (purchaseOrderAsset != null && purchaseOrderAsset.getPurchaseReceipt() != null) {
                // getPurchasedAt is compared directly with currentTimeMillis, so it is treated as
                // milliseconds. With no purchase order or receipt, the prompt is not shown on this
                // path.
                if (System.currentTimeMillis() - purchaseOrderAsset.getPurchaseReceipt().getPurchasedAt() > homeShareData.message_delay * AlarmManager.INTERVAL_DAY) {
                    showHomeShareMessage(activity, homeShareData, userAsset);
                }
            }
        } else {
            // If enough time has passed since last showing the message
            if (System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(userAsset.getLastShownShareMessage()) > homeShareData.message_interval * AlarmManager.INTERVAL_DAY) {
                showHomeShareMessage(activity, homeShareData, userAsset);
            }
        }
    }

    /**
     * Returns null when the product variable is missing or empty, when Gson yields null, or when
     * message text, url and sc are all empty. Settings with only some of these fields empty are
     * still returned. Malformed JSON makes Gson throw, and nothing here catches it.
     */
    @Nullable
    public static FlashcardShareData getFlashcardShareData(@NonNull Context context) {
        String flashcardSharedSettingsData = AssetHelper.loadProductVar(context, context.getString(R.string.flashcard_share_message), null);
        FlashcardShareData flashcardShareData = null;
        if (!TextUtils.isEmpty(flashcardSharedSettingsData)) {
            flashcardShareData = new Gson().fromJson(flashcardSharedSettingsData, FlashcardShareData.class);
            if (flashcardShareData != null
                    && TextUtils.isEmpty(flashcardShareData.message_text)
                    && TextUtils.isEmpty(flashcardShareData.url)
                    && TextUtils.isEmpty(flashcardShareData.sc)) {
                flashcardShareData = null;
            }
        }

        return flashcardShareData;
    }

    /**
     * Follows the same pattern as getFlashcardShareData, but the settings count as unusable only
     * when all six text fields are empty. attachment_id and the day counts are not checked.
     */
    @Nullable
    private static HomeShareData getHomeShareData(@NonNull Context context) {
        String homeShareSettingsData = AssetHelper.loadProductVar(context, context.getString(R.string.home_share_message), null);
        HomeShareData homeShareData = null;
        if (!TextUtils.isEmpty(homeShareSettingsData)) {
            homeShareData = new Gson().fromJson(homeShareSettingsData, HomeShareData.class);
            if (homeShareData != null
                    && TextUtils.isEmpty(homeShareData.title)
                    && TextUtils.isEmpty(homeShareData.text)
                    && TextUtils.isEmpty(homeShareData.button_text)
                    && TextUtils.isEmpty(homeShareData.message_text)
                    && TextUtils.isEmpty(homeShareData.url)
                    && TextUtils.isEmpty(homeShareData.sc)) {
                homeShareData = null;
            }
        }

        return homeShareData;
    }

    /**
     * Builds the analytics event for a finished share. The properties from the original share
     * arrive in the intent extras. The share method is the package name of the chosen component,
     * or null if none was included, and it is put into the map either way.
     */
    public static void onShareCompleted(@NonNull Context context, @NonNull Intent intent) {
        Bundle extras = intent.getExtras();
        HashMap<String, String> analyticsProperties = null;
        String shareMethod = null;
        if (extras != null) {
            // Unchecked cast: the extra is assumed to be the HashMap that startShareChooserIntent
            // put there.
            analyticsProperties = (HashMap<String, String>) extras.getSerializable(KEY_ANALYTICS_PROPERTIES);
            ComponentName chosenComponent = (ComponentName) extras.get(Intent.EXTRA_CHOSEN_COMPONENT);
            if (chosenComponent != null) {
                shareMethod = chosenComponent.getPackageName();
            }
        }

        if (analyticsProperties == null) {
            analyticsProperties = new HashMap<>();
        }
        analyticsProperties.put(context.getString(R.string.property_share_method), shareMethod);
        Analytics.trackEvent(context.getString(R.string.event_shared_asset), analyticsProperties);
    }

    /**
     * Open a share chooser for the given flashcard.
     */
    public static void shareFlashcard(@NonNull Activity activity, @NonNull FlashcardShareData shareData, int flashcardId, @NonNull HashMap<String, String> analyticsProperties) {
        // The message is the configured text, a colon and a space, then the share link with its sc
        // and fid parameters.
        Uri shareUri = buildFlashcardShareUri(shareData.url, shareData.sc, flashcardId);
        String shareMessage = shareData.message_text + ": " + shareUri.toString();
        startShareChooserIntent(
                activity,
                shareMessage,
                activity.getString(R.string.share_flashcard),
                analyticsProperties
        );
    }

    /**
     * Show share app dialog configured by the home share settings.
     */
    private static void showHomeShareMessage(@NonNull Activity activity, @NonNull HomeShareData homeShareData, @NonNull UserAsset userAsset) {
        Debug.v();

        // With no attachment, the icon url stays null.
        AttachmentAsset attachmentAsset = AssetHelper.loadAttachment(activity, homeShareData.attachment_id);
        String dialogIcon = null;
        if (attachmentAsset != null) {
            int previewSize = 1;
            dialogIcon = Utils.getImagePreviewUrl(activity, attachmentAsset, previewSize);
        }
        CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(activity)
                .setIconUrl(dialogIcon)
                .setIconHeight(R.dimen.dialog_icon_size_large)
                .setTitle(homeShareData.title)
                .setSubTitle(homeShareData.text)
                .setPositiveButton(homeShareData.button_text, (dialog, which) -> {
                    // Runs only on the positive tap. It builds the share link, opens the chooser
                    // with the refer-message source, and then sets the per-user flag so
                    // checkHomeShareMessage stops offering the prompt. The flag is set once
                    // startShareChooserIntent returns, whether or not a share is completed.
                    Uri shareUri = buildShareUri(homeShareData.url, homeShareData.sc);
                    String shareMessage = homeShareData.message_text + ":" + shareUri.toString();
                    HashMap<String, String> analyticsProperties = new HashMap<>();
                    analyticsProperties.put(activity.getString(R.string.property_source), activity.getString(R.string.value_refer_message));
                    startShareChooserIntent(activity, shareMessage, activity.getString(R.string.share_this_app), analyticsProperties);

                    // Maintain that user already shared app, so prompt isn't shown again.
                    PreferenceManager.getDefaultSharedPreferences(activity).edit()
                            .putBoolean(PREFS_HOME_SHARED_APP + userAsset.getId(), true)
                            .apply();
                })
                .setNegativeButton(R.string.not_right_now, null);
        builder.create().show();

        // Runs as soon as the dialog is shown, not on a tap. It stores the display time in
        // seconds, which checkHomeShareMessage converts back to milliseconds for its interval
        // check, and tracks the modal view.
        userAsset.setLastShownShareMessage(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        AssetHelper.saveUser(activity, userAsset);

        HashMap<String, String> properties = new HashMap<>();
        properties.put(activity.getString(R.string.property_modal_title), homeShareData.title);
        properties.put(activity.getString(R.string.property_modal_text), homeShareData.text);
        properties.put(activity.getString(R.string.property_modal_type), activity.getString(R.string.value_share));
        Analytics.trackEvent(activity.getString(R.string.event_viewed_modal), properties);
    }

    /**
     * Show share app dialog for the social proof widget.
     */
    public static void showSocialProofShareMessage(@NonNull Activity activity, @NonNull WidgetSocialProofConfig socialProofConfig) {
        // Unlike the home prompt, this records no display time and sets no flag, so it can be
        // shown any number of times.
        CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(activity)
                .setTitle(socialProofConfig.social_proof_share_title)
                .setPositiveButton(socialProofConfig.social_proof_share_text, (dialog, which) -> {
                    HashMap<String, String> analyticsProperties = new HashMap<>();
                    analyticsProperties.put(activity.getString(R.string.property_source), activity.getString(R.string.value_social_proof));
                    Uri shareUri = buildShareUri(socialProofConfig.social_proof_share_url, socialProofConfig.social_proof_share_sc);
                    String shareMessage = socialProofConfig.social_proof_share_description + " : " + shareUri.toString();
                    startShareChooserIntent(activity, shareMessage, activity.getString(R.string.share_this_app), analyticsProperties);
                })
                .setNegativeButton(R.string.not_right_now, null);
        builder.create().show();
    }

    /**
     * Wraps the plain-text message in a send intent and a chooser. The PendingIntent explicitly
     * targets AppReceiver with ACTION_SHARE and the analytics map. Request code 0 with
     * FLAG_UPDATE_CURRENT means each new share replaces the extras of the earlier pending
     * broadcast instead of creating another one.
     */
    private static void startShareChooserIntent(@NonNull Activity activity, @NonNull String shareMessage, @NonNull String chooserTitle, @NonNull HashMap<String, String> analyticsProperties) {
        Intent sendIntent = new ShareCompat.IntentBuilder(activity)
                .setType("text/plain")
                .setText(shareMessage)
                .getIntent();

        Intent receiverIntent = new Intent(activity, AppReceiver.class);
        receiverIntent.setAction(ACTION_SHARE);
        receiverIntent.putExtra(KEY_ANALYTICS_PROPERTIES, analyticsProperties);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent chooserIntent;
        chooserIntent = Intent.createChooser(sendIntent, chooserTitle, pendingIntent.getIntentSender());
        // If no app can handle the send intent, nothing is started and no share event follows.
        if (sendIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(chooserIntent);
        }
    }
}
