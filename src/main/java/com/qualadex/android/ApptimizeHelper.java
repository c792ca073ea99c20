package com.qualadex.android;

import android.content.Context;

import androidx.annotation.NonNull;

import com.apptimize.Apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's A/B tests.
 */
public final class ApptimizeHelper {

    static final String TEST_TIMED_UPGRADE_POPUP = "Timed Upgrade Popup";

    private ApptimizeHelper() {
    }

    /** Experiment name -> variant name of each variant the A/B testing service knows. */
    @NonNull
    public static Map<String, String> getAllApptimizeValues(@NonNull Context context) {
        Map<String, String> values = new HashMap<>();
        for (Map<String, Object> variant : Apptimize.getVariants().values()) {
            // A missing name becomes the text "null". When two variants carry the same experiment
            // name, the later one overwrites the earlier.
            values.put(String.valueOf(variant.get("experimentName")), String.valueOf(variant.get("variantName")));
        }
        return values;
    }

    /**
     * The timed upgrade popup test: its variant is named by the seconds of use after which the
     * upgrade screen pops up; 0 (off) for the baseline or when the user is in no variant.
     */
    public static long getTimedUpgradePopupDelaySeconds(@NonNull Context context) {
        String variant = getAllApptimizeValues(context).get(TEST_TIMED_UPGRADE_POPUP);
        try {
            // The name is trimmed, then parsed. For example " 30 " → 30, "-5" → 0, and a name that
            // is not a number, such as a baseline's, → 0 (off).
            return variant != null ? Math.max(0, Long.parseLong(variant.trim())) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The alternate dashboard navigation test: its variant names the navigation group id; 0 (none) otherwise. */
    public static int getAlternateDashboardNav(@NonNull Context context) {
        return intVariant(context, "Alternate Dashboard Nav");
    }

    /** The alternate home dashboard test: its variant names the first dashboard's id; 0 (none) otherwise. */
    public static int getAlternateHomeDashboardId(@NonNull Context context) {
        return intVariant(context, "Alternate Home Dashboard");
    }

    /**
     * Same rules as the timed popup: trimmed, clamped at 0, and 0 for a missing variant or one
     * that is not a number.
     */
    private static int intVariant(@NonNull Context context, @NonNull String test) {
        String variant = getAllApptimizeValues(context).get(test);
        try {
            return variant != null ? Math.max(0, Integer.parseInt(variant.trim())) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The preferred purchase order of the classification, keyed by its id: the order that the
     * user's "Preferred PO" test variant names, else the classification's own (null for none).
     */
    @NonNull
    public static Map<String, Integer> getPreferredPOIds(@NonNull Context context, @NonNull String classificationId,
            @androidx.annotation.Nullable Integer preferredPurchaseOrderId) {
        Map<String, Integer> ids = new HashMap<>();
        int variant = intVariant(context, "Preferred PO");
        // A positive variant wins over the classification's own order. With neither, the map holds
        // null for the id, so a present key does not mean an order was found.
        ids.put(classificationId, variant > 0 ? variant : preferredPurchaseOrderId);
        return ids;
    }

    /** The share free trial test: the profile offers to share a free trial in its "Enabled" variant only. */
    public static boolean enableShareFreeTrial(@NonNull Context context) {
        // The defaults are opposite: a user in no variant gets share free trial off here but the
        // assistant on below.
        return "Enabled".equals(getAllApptimizeValues(context).get("Share Free Trial"));
    }

    /** The assistant test: the assistant is on unless the user is in its "Disabled" variant. */
    public static boolean isAssistantEnabled(@NonNull Context context) {
        return !"Disabled".equals(getAllApptimizeValues(context).get("Assistant"));
    }
}
