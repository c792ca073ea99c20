/*
 * Turns Play Billing product data and locally stored purchase orders into subscription state and
 * user-facing text. Details reads a ProductDetails once and picks out up to three pricing phases
 * (base, intro, free trial); the text builders take that Details and format prices, periods and
 * trial days into string resources. Other helpers pick the owned paid subscription that expires
 * last, pick the preferred purchase order for a user's classification, format a receipt's renew or
 * expiry date, and open the Google Play subscription management page. All members are static apart
 * from Details, so no state is shared between calls.
 */
package com.qualadex.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.ProductDetails;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.ClassificationAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.ui.CustomClickableSpan;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Stateless helper; callers use its static methods and build a Details for the text methods.
 */
public class SubscriptionHelper {
    /**
     * Base deep link to the Play subscriptions page; SKU_PARAM is appended only when a product id
     * is known.
     */
    private static final String GOOGLE_PLAY_MANAGE_SUBSCRIPTION_DEEPLINK = "https://play.google.com/store/account/subscriptions?package=com.qualadex.ptce";
    /**
     * Positional format piece, so "abc" becomes "&sku=abc" added after the package query
     * parameter.
     */
    private static final String SKU_PARAM = "&sku=%1$s";

    @Nullable
    public static PurchaseOrderAsset getCurrentlySubscribedPurchaseOrder(@NonNull Context context) {
        // Find the owned paid subscription whose receipt expires last.
        PurchaseOrderAsset subscribedPurchaseOrderAsset = null;

        // Loads owned purchase orders of type "Subscription", with the loader's flag arguments as
        // given.
        List<PurchaseOrderAsset> validPurchaseOrders = AssetHelper.loadPurchaseOrdersOwned(
                context.getContentResolver(),
                "Subscription",
                false,
                true,
                false,
                false,
                false);

        if (!validPurchaseOrders.isEmpty()) {
            for (PurchaseOrderAsset purchaseOrderAsset : validPurchaseOrders) {
                // Free orders never count as the current subscription, even if they have a
                // receipt.
                if (purchaseOrderAsset.isFree()) {
                    continue;
                }
                PurchaseReceiptAsset receiptAsset = purchaseOrderAsset.getPurchaseReceipt();
                if (receiptAsset != null) {
                    // Keeps the order whose receipt expires latest; with receipts expiring at 100
                    // and 200 the second wins, and on a tie the earlier order stays because the
                    // comparison is strict.
                    if (subscribedPurchaseOrderAsset == null || subscribedPurchaseOrderAsset.getPurchaseReceipt().getExpiresAt() < receiptAsset.getExpiresAt()) {
                        subscribedPurchaseOrderAsset = purchaseOrderAsset;
                    }
                }
            }
        }

        // Null when nothing is owned, every order is free, or no order has a receipt.
        return subscribedPurchaseOrderAsset;
    }

    @Nullable
    public static String getExpiresAtString(@NonNull Context context, @Nullable PurchaseReceiptAsset purchaseReceiptAsset) {
        // Default two-digit month/day/year pattern for the three-argument overload.
        return getExpiresAtString(context, purchaseReceiptAsset, "MM/dd/yy");
    }

    @Nullable
    public static PurchaseOrderAsset getPreferredPurchaseOrderAsset(@NonNull Context context, @NonNull UserAsset user) {
        Debug.v();

        PurchaseOrderAsset preferredPurchaseOrderAsset = null;

        // Product variable that turns the preferred screen off; read as false when not set, so the
        // lookup runs by default.
        boolean disablePreferredSubsScreen = AssetHelper.loadProductVar(context, context.getString(R.string.disable_preferred_subs_screen), false);
        Debug.v("disablePreferredSubsScreen: %b", disablePreferredSubsScreen);

        if (!disablePreferredSubsScreen) {
            // If the user's classification cannot be loaded the id stays 0, and 0 is what gets
            // passed to loadPurchaseOrder.
            Integer preferredPurchaseOrderAssetId = 0;
            ClassificationAsset classificationAsset = AssetHelper.loadClassification(context, user.getClassificationId());
            Debug.v("classificationAsset: %s", classificationAsset);
            if (classificationAsset != null) {
                preferredPurchaseOrderAssetId = classificationAsset.getPreferredPurchaseOrderId();
                // The classification's own preferred id is passed in as the fallback, and the
                // returned map is keyed by the classification id as a string.
                Map<String, Integer> preferredPOIds = ApptimizeHelper.getPreferredPOIds(context, String.valueOf(classificationAsset.getId()), preferredPurchaseOrderAssetId);
                // A missing key yields null here, which skips the load below and makes the method
                // return null.
                preferredPurchaseOrderAssetId = preferredPOIds.get(String.valueOf(classificationAsset.getId()));
            }
            if (preferredPurchaseOrderAssetId != null) {
                preferredPurchaseOrderAsset = AssetHelper.loadPurchaseOrder(context.getContentResolver(), preferredPurchaseOrderAssetId);
            }
        }

        return preferredPurchaseOrderAsset;
    }

    @Nullable
    public static String getSubscriptionIntroPeriodText(@NonNull Context context, @NonNull SubscriptionHelper.Details details, boolean multiline) {
        String subscriptionIntroPeriodText = null;
        // Both the base and the intro phase are required; with only one of them the method returns
        // null.
        if (details.basePlanPricingPhase != null && details.introPricingPhase != null) {
            // The multiline flag only picks which combined resource joins the two parts: the intro
            // price with its period, then the base price with its period.
            subscriptionIntroPeriodText = context.getString(multiline ? R.string.subscription_terms_intro_price_combined_multiline : R.string.subscription_terms_intro_price_combined,
                    context.getString(R.string.subscription_terms_intro_price, details.introPricingPhase.getFormattedPrice(), SubscriptionHelper.getSubscriptionPeriod(context, details.introPricingPhase, false)),
                    context.getString(R.string.subscription_terms_after_intro_price, context.getString(R.string.subscription_terms, details.basePlanPricingPhase.getFormattedPrice(), SubscriptionHelper.getSubscriptionPeriod(context, details.basePlanPricingPhase, false)))
            );
        }

        return subscriptionIntroPeriodText;
    }

    @Nullable
    public static String getSubscriptionPeriod(@NonNull Context context, @NonNull ProductDetails.PricingPhase pricingPhase, boolean includeOneUnit) {
        String subscriptionPeriod = null;

        // An empty or null billing period leaves the result null without entering the switch.
        if (!TextUtils.isEmpty(pricingPhase.getBillingPeriod())) {
            // ISO 8601 period codes; any period not listed here, such as "P2M", also gives null.
            switch (pricingPhase.getBillingPeriod()) {
                case "P1M":
                    // includeOneUnit picks the wording with an explicit "1" over the plain
                    // per-month wording.
                    subscriptionPeriod = context.getString(includeOneUnit ? R.string.price_per_1_month : R.string.price_per_month);
                    break;
                case "P3M":
                    // Multi-month periods always take the count as a format argument, so
                    // includeOneUnit has no effect for them.
                    subscriptionPeriod = context.getString(R.string.price_per_x_months, 3);
                    break;
                case "P6M":
                    subscriptionPeriod = context.getString(R.string.price_per_x_months, 6);
                    break;
                case "P1Y":
                    subscriptionPeriod = context.getString(includeOneUnit ? R.string.price_per_1_year : R.string.price_per_year);
                    break;
                case "P1W":
                    subscriptionPeriod = context.getString(includeOneUnit ? R.string.price_per_1_week : R.string.price_per_week);
                    break;
            }
        }

        return subscriptionPeriod;
    }

    @Nullable
    public static String getSubscriptionPeriodText(@NonNull Context context, @NonNull SubscriptionHelper.Details details) {
        Debug.v();

        String subscriptionPeriodText = null;
        if (details.basePlanPricingPhase != null) {
            // Non-recurring plans use "for a period" wording, recurring ones use cadence wording
            // such as monthly.
            boolean nonRenewing = SubscriptionHelper.isNonRenewingSubscription(details.basePlanPricingPhase);
            String subscriptionCadence = "";
            // Unlike getSubscriptionPeriod there is no empty check here; a period not listed
            // leaves the cadence as an empty string.
            switch (details.basePlanPricingPhase.getBillingPeriod()) {
                case "P1M":
                    subscriptionCadence = context.getString(nonRenewing ? R.string.price_per_1_month : R.string.monthly);
                    break;
                case "P3M":
                    // For a renewing P3M plan this formats every_x_months with 3, then x_billed_y
                    // puts the price in front of it.
                    subscriptionCadence = context.getString(nonRenewing ? R.string.price_per_x_months : R.string.every_x_months, 3);
                    break;
                case "P6M":
                    subscriptionCadence = context.getString(nonRenewing ? R.string.price_per_x_months : R.string.every_x_months, 6);
                    break;
                case "P1Y":
                    subscriptionCadence = context.getString(nonRenewing ? R.string.price_per_1_year : R.string.yearly);
                    break;
                case "P1W":
                    subscriptionCadence = context.getString(nonRenewing ? R.string.price_per_1_week : R.string.weekly);
                    break;
            }
            // The resource also switches with nonRenewing, so the price and cadence are joined to
            // match the wording chosen above.
            subscriptionPeriodText = context.getString(nonRenewing ? R.string.x_billed_for_y : R.string.x_billed_y,
                    details.basePlanPricingPhase.getFormattedPrice(),
                    subscriptionCadence
            );
        }

        return subscriptionPeriodText;
    }

    @Nullable
    public static String getSubscriptionTrialPeriodText(@NonNull Context context, @NonNull SubscriptionHelper.Details details, boolean secondary) {
        Debug.v();

        String subscriptionPeriodText = null;
        if (details.basePlanPricingPhase != null) {
            // Cadence is built without the explicit "1", the same as in the intro text.
            String subscriptionCadence = getSubscriptionPeriod(context, details.basePlanPricingPhase, false);
            int trialDays = SubscriptionHelper.getTrialDays(details.trialPricingPhase);
            // Text appears only when the period is one of the known codes and a trial phase gives
            // a nonzero day count, so plans without a trial return null.
            if (subscriptionCadence != null && trialDays != 0) {
                // secondary only chooses the alternate resource; both take the days, the base
                // price and the cadence in that order.
                subscriptionPeriodText = context.getString(secondary ? R.string.x_days_free_then_x_x_alt : R.string.x_days_free_then_x_x,
                        trialDays,
                        details.basePlanPricingPhase.getFormattedPrice(),
                        subscriptionCadence
                );
            }
        }

        return subscriptionPeriodText;
    }

    public static int getTrialDays(ProductDetails.PricingPhase pricingPhase) {
        // Day count comes from TimePeriod.parse on the trial phase's billing period; no trial
        // phase means 0.
        return pricingPhase != null ? TimePeriod.parse(pricingPhase.getBillingPeriod()).getDays() : 0;
    }

    public static boolean isNonRenewingSubscription(ProductDetails.PricingPhase pricingPhase) {
        if (pricingPhase != null) {
            // Only NON_RECURRING counts as non-renewing; finite and infinite recurring both return
            // false, as does a null phase.
            return pricingPhase.getRecurrenceMode() == ProductDetails.RecurrenceMode.NON_RECURRING;
        } else {
            return false;
        }
    }

    public static void openManageSubscriptionScreen(@NonNull Context context, @Nullable String productId) {
        Debug.v();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A null productId opens the general subscriptions list rather than the page for one
        // product.
        intent.setData(Uri.parse(GOOGLE_PLAY_MANAGE_SUBSCRIPTION_DEEPLINK + (productId != null ? String.format(SKU_PARAM, productId) : "")));
        // Starts the activity only if something can handle the link, but the analytics event below
        // is tracked either way.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
        Analytics.trackEvent(context.getString(R.string.event_selected_manage_subscriptions));
    }

    public static void setRenewingBillingDescription(@NonNull Context context, @NonNull TextView labelTextView, @NonNull SubscriptionHelper.Details details) {
        if (details.basePlanPricingPhase != null) {
            String price;

            // Starts from the plain base terms; an intro phase replaces them entirely, and a trial
            // phase wraps them with the day count.
            price = context.getString(R.string.subscription_terms, details.basePlanPricingPhase.getFormattedPrice(), SubscriptionHelper.getSubscriptionPeriod(context, details.basePlanPricingPhase, false));
            // Intro is checked before trial, so when an offer has both only the intro wording is
            // shown.
            if (details.introPricingPhase != null) {
                price = SubscriptionHelper.getSubscriptionIntroPeriodText(context, details, false);
            } else if (details.trialPricingPhase != null){
                price = context.getString(R.string.subscription_terms_trial, SubscriptionHelper.getTrialDays(details.trialPricingPhase), price);
            }
            String billingDescription = context.getString(R.string.subscription_will_auto_renew, price, context.getString(R.string.manage_your_subscription));
            SpannableString spannable = new SpannableString(billingDescription);
            // The link reopens the general management page and never passes a product id.
            CustomClickableSpan clickableSpan = new CustomClickableSpan(context, R.color.mastery_blue_500, view -> SubscriptionHelper.openManageSubscriptionScreen(context, null));
            String clickableText = context.getString(R.string.manage_your_subscription);
            // Finds where the link text sits inside the full sentence so the span covers just
            // those characters.
            int spanStart = billingDescription.indexOf(clickableText);
            // Exclusive on both ends, so text inserted at either edge of the link does not become
            // part of it.
            spannable.setSpan(clickableSpan, spanStart, spanStart + clickableText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Set the billing description through the label view.
            labelTextView.setMovementMethod(LinkMovementMethod.getInstance());
            labelTextView.setText(spannable);
        }
    }

    /**
     * Phase lookup happens once in the constructor; the fields stay null when no matching phase
     * exists.
     */
    public static class Details {
        public ProductDetails.PricingPhase basePlanPricingPhase; // Represents the price which will be charged on a recurring basis.
        public ProductDetails.PricingPhase introPricingPhase; // Represents the introductory price of the subscription which applies to the first x billing periods.
        public ProductDetails.PricingPhase trialPricingPhase; // Represents the free trial period of the subscription.

        /**
         * Trial and intro are searched only when a base plan is found, so with no base phase all
         * three fields stay null and every text method returns null.
         */
        public Details(ProductDetails productDetails) {
            basePlanPricingPhase = getBasePlanPricingPhase(productDetails);
            if (basePlanPricingPhase != null) {
                trialPricingPhase = getTrialPricingPhase(productDetails);
                introPricingPhase = getIntroPricingPhase(productDetails);
            }
        }

        @Nullable
        private ProductDetails.PricingPhase getBasePlanPricingPhase(ProductDetails productDetails) {
            // A null ProductDetails or one with no subscription offers gives no base phase.
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails != null
                    ? productDetails.getSubscriptionOfferDetails()
                    : null;
            if (subscriptionOfferDetails != null) {
                for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetail : subscriptionOfferDetails) {
                    List<ProductDetails.PricingPhase> pricingPhaseList = subscriptionOfferDetail.getPricingPhases().getPricingPhaseList();
                    // The first offer with exactly one phase is taken as the plain base plan; its
                    // single phase is the recurring price.
                    if (pricingPhaseList.size() == 1) {
                        return pricingPhaseList.get(0);
                    }
                }
            }
            return null;
        }

        @Nullable
        private ProductDetails.PricingPhase getIntroPricingPhase(ProductDetails productDetails) {
            if (productDetails != null && productDetails.getSubscriptionOfferDetails() != null) {
                for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetail : productDetails.getSubscriptionOfferDetails()) {
                    List<ProductDetails.PricingPhase> pricingPhaseList = subscriptionOfferDetail.getPricingPhases().getPricingPhaseList();
                    // Only multi-phase offers can carry an intro price, since a one-phase offer is
                    // the base plan itself.
                    if (pricingPhaseList.size() > 1) {
                        for (ProductDetails.PricingPhase pricingPhase : subscriptionOfferDetail.getPricingPhases().getPricingPhaseList()) {
                            // A paid phase that repeats a finite number of times counts as intro;
                            // for phases of free trial, 4.99 finite and 9.99 infinite, the 4.99
                            // phase is returned.
                            if (pricingPhase.getPriceAmountMicros() > 0 && pricingPhase.getRecurrenceMode() == ProductDetails.RecurrenceMode.FINITE_RECURRING) {
                                return pricingPhase;
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Nullable
        private ProductDetails.PricingPhase getTrialPricingPhase(ProductDetails productDetails) {
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails != null
                    ? productDetails.getSubscriptionOfferDetails()
                    : null;
            if (subscriptionOfferDetails != null) {
                for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetail : subscriptionOfferDetails) {
                    List<ProductDetails.PricingPhase> pricingPhaseList = subscriptionOfferDetail.getPricingPhases().getPricingPhaseList();
                    // As with intro, only offers with more than one phase are searched, and the
                    // first zero-priced phase found is returned.
                    if (pricingPhaseList.size() > 1) {
                        for (ProductDetails.PricingPhase pricingPhase : pricingPhaseList) {
                            if (pricingPhase.getPriceAmountMicros() == 0) { // Free trials have an "intro phase" with a $0.00 price_amount_micros
                                return pricingPhase;
                            }
                        }
                    }
                }
            }
            return null;
        }
    }

    @Nullable
    public static String getExpiresAtString(@NonNull Context context, @Nullable PurchaseReceiptAsset purchaseReceiptAsset, @NonNull String pattern) {
        Debug.v("purchaseReceiptAsset: %s", purchaseReceiptAsset);

        String expiresAtString = null;

        // An expiry of 0 is treated as having no date and gives null, as does a null receipt.
        if (purchaseReceiptAsset != null && purchaseReceiptAsset.getExpiresAt() != 0) {
            // Auto-renewing receipts read as a renewal date, others as an expiry date; both format
            // the same epoch-millisecond value with the given pattern.
            if (purchaseReceiptAsset.isAutoRenew()) {
                expiresAtString = context.getString(R.string.renews_x, DateFormatUtils.format(purchaseReceiptAsset.getExpiresAt(), pattern));
            } else {
                expiresAtString = context.getString(R.string.expires_x, DateFormatUtils.format(purchaseReceiptAsset.getExpiresAt(), pattern));
            }
        }

        return expiresAtString;
    }
}
