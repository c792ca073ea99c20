package com.qualadex.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.Html;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.activity.HomeWidgetActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.BaseDialogFragment;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

/**
 * Contains helper utils to support Catalog screens.
 */
public class CatalogHelper {

    /**
     * Add on purchase tab index key.
     */
    public static final String EXTRA_BUNDLE_ADD_ON_PURCHASE_TAB_INDEX = "extra_bundle_add_on_tab_index";

    /**
     * Returns whether or not to show the Catalog action button.
     *
     * @param catalogPageAsset {@link CatalogPageAsset}
     * @return boolean where true to show, false otherwise.
     */
    public static boolean displayActionButton(@NonNull CatalogPageAsset catalogPageAsset) {
        Debug.v("purchaseEnabled: %b", catalogPageAsset.getPurchaseEnabled());
        boolean displayActionButton = catalogPageAsset.getPurchaseEnabled();
        Debug.v("displayActionButton: %b", displayActionButton);
        return displayActionButton;
    }

    /**
     * Returns whether to show the Catalog action button as a disable button.
     *
     * @param catalogPageAsset Catalog page asset.
     * @param timeNow Current time in milliseconds.
     * @return boolean where true to show as disable button, false otherwise.
     */
    public static boolean displayActionButtonAsDisableButton(@NonNull CatalogPageAsset catalogPageAsset, long timeNow) {
        // The disable state needs all three: purchasing is enabled, no live paid receipt exists,
        // and a live free receipt exists (0 or a future time). A live paid receipt always rules
        // out the disable button, even when a free receipt is also live.
        Debug.v("expiresAtFree: %s, expiresAtPaid: %s, timeNow: %s", catalogPageAsset.getPurchaseReceiptExpiresAtFree(),
                catalogPageAsset.getPurchaseReceiptExpiresAtPaid(), timeNow);

        // Show as Disable button if:
        // 1. can purchase
        // 2. not purchased yet
        // 3. free receipt has no expiry or has not expired yet
        boolean displayActionButtonAsDisableButton = displayActionButton(catalogPageAsset)
                && !isCatalogPurchased(catalogPageAsset, timeNow)
                && catalogPageAsset.getPurchaseReceiptExpiresAtFree() != null
                && (catalogPageAsset.getPurchaseReceiptExpiresAtFree() == 0L
                    || catalogPageAsset.getPurchaseReceiptExpiresAtFree() > timeNow);
        Debug.v("displayActionButtonAsDisableButton: %b", displayActionButtonAsDisableButton);
        return displayActionButtonAsDisableButton;
    }

    /**
     * Returns whether to transform the action button into an open dashboard button.
     *
     * @param catalogPageAsset Catalog page asset.
     * @param timeNow Current time in milliseconds.
     * @return boolean where true if enabled, false otherwise.
     */
    public static boolean displayActionButtonAsOpenButton(@NonNull CatalogPageAsset catalogPageAsset, long timeNow) {
        // Unlike the disable check, this ignores getPurchaseEnabled, so a page with a live free or
        // paid receipt shows the open button even when purchasing is off. The 0 and null rules
        // match isCatalogPurchased.
        Debug.v("expiresAtFree: %s, expiresAtPaid: %s, timeNow: %s", catalogPageAsset.getPurchaseReceiptExpiresAtFree(),
                catalogPageAsset.getPurchaseReceiptExpiresAtPaid(), timeNow);

        // Enable button if:
        // 1. free receipt has no expiry or has not expired yet
        // or
        // 2. paid receipt has no expiry or has not expired yet
        boolean displayActionButtonAsOpenButton = (catalogPageAsset.getPurchaseReceiptExpiresAtFree() != null
                && (catalogPageAsset.getPurchaseReceiptExpiresAtFree() == 0L
                    || catalogPageAsset.getPurchaseReceiptExpiresAtFree() > timeNow))
                || (catalogPageAsset.getPurchaseReceiptExpiresAtPaid() != null
                && (catalogPageAsset.getPurchaseReceiptExpiresAtPaid() == 0L
                    || catalogPageAsset.getPurchaseReceiptExpiresAtPaid() > timeNow));
        Debug.v("displayActionButtonAsOpenButton: %b", displayActionButtonAsOpenButton);
        return displayActionButtonAsOpenButton;
    }

    /**
     * Returns whether or not the Catalog page is purchased.
     *
     * @param catalogPageAsset {@link CatalogPageAsset}
     * @param timeNow Current system time in milliseconds.
     * @return boolean where true if purchased, false otherwise.
     */
    public static boolean isCatalogPurchased(@NonNull CatalogPageAsset catalogPageAsset, long timeNow) {
        Debug.v("expiresAtFree: %s, expiresAtPaid: %s, timeNow: %s", catalogPageAsset.getPurchaseReceiptExpiresAtFree(),
                catalogPageAsset.getPurchaseReceiptExpiresAtPaid(), timeNow);
        // A paid expiry of 0 means the receipt never expires, and null means there is no paid
        // receipt, so only a non-null value that is 0 or later than timeNow counts as purchased.
        // For example, with timeNow 1000, an expiry of 1000 is already expired because the
        // comparison is strict.
        return catalogPageAsset.getPurchaseReceiptExpiresAtPaid() != null &&
                (catalogPageAsset.getPurchaseReceiptExpiresAtPaid() == 0L ||
                catalogPageAsset.getPurchaseReceiptExpiresAtPaid() > timeNow);
    }

    /**
     * Prompts the user with an add on dialog once tapped.
     *
     * @param context Context.
     * @param catalogPageAsset {@link CatalogPageAsset}
     * @param analyticsProperties Properties needed for the dialog.
     */
    public static View.OnClickListener createActionButtonOnClickListenerAdd(
            @NonNull final Context context,
            @NonNull final CatalogPageAsset catalogPageAsset,
            @NonNull final HashMap<String, String> analyticsProperties) {
        Debug.v();
        return view -> displayDialogAdd(context, catalogPageAsset, analyticsProperties);
    }

    /**
     * Opens the dashboard linked to the catalog page once tapped.
     *
     * @param context Context.
     * @param catalogPageAsset {@link CatalogPageAsset}
     * @param analyticsProperties Properties needed for analytics tracking.
     */
    public static View.OnClickListener createActionButtonOnClickListenerOpen(
            @NonNull final Context context,
            @NonNull final CatalogPageAsset catalogPageAsset,
            @NonNull final HashMap<String, String> analyticsProperties) {
        Debug.v();
        return view -> {
            Debug.v();
            Analytics.trackEvent(context.getString(R.string.event_opened_add_on), analyticsProperties);
            // When no dashboard is linked to the page, the tap only records the event and does
            // nothing else. The cast to Activity is needed for navigation, so the Context must be
            // an Activity.
            BaseAsset dashboardAsset = AssetHelper.loadCatalogAppDashboardAsset(context, catalogPageAsset.getId());
            if (dashboardAsset != null) {
                CatalogHelper.openDashboard((Activity) context, dashboardAsset.getId());
            }
        };
    }

    /**
     * Prompts the user with a disable dialog once tapped.
     *
     * @param context Context.
     * @param catalogPageAsset {@link CatalogPageAsset}
     * @param analyticsProperties Properties needed for the dialog.
     * @param callback Callback when Catalog action button item tapped.
     */
    public static View.OnClickListener createActionButtonOnClickListenerDisable(
            @NonNull final Context context,
            @NonNull final CatalogPageAsset catalogPageAsset,
            @NonNull final HashMap<String, String> analyticsProperties,
            @Nullable final Callback callback) {
        Debug.v();
        return view -> displayDialogDisable(context, catalogPageAsset, analyticsProperties, callback);
    }

    /**
     * Displays add on dialog.
     *
     * @param context Context.
     * @param catalogPageAsset {@link CatalogPageAsset}
     * @param analyticsProperties Properties needed for the dialog.
     */
    public static void displayDialogAdd(
            @NonNull final Context context,
            @NonNull final CatalogPageAsset catalogPageAsset,
            @NonNull final HashMap<String, String> analyticsProperties) {
        Debug.v();
        Analytics.trackEvent(context.getString(R.string.event_selected_add_on), analyticsProperties);
        new CustomDialogFragment.Builder(context)
                .setIconUrl(catalogPageAsset.getAddIconUrl())
                .setIconHeight(R.dimen.catalog_card_item_icon_size)
                .setTitle(catalogPageAsset.getAddTitle())
                .setSubTitle(Html.fromHtml(catalogPageAsset.getAddDescription() == null
                        ? "" : catalogPageAsset.getAddDescription(), Html.FROM_HTML_MODE_LEGACY))
                .setPositiveButton(catalogPageAsset.getAddAffirmativeButtonText(),
                        (dialogInterface, which) -> {
                            Debug.v();
                            // The questionnaire is started before the prompt event is tracked, and
                            // the cast requires that the Context passed in is an Activity, or the
                            // tap throws ClassCastException.
                            FragmentFactory.startCatalogQuestionnaireForResults((Activity) context, catalogPageAsset,
                                    analyticsProperties);
                            Analytics.trackEvent(context.getString(R.string.event_viewed_add_on_prompt), analyticsProperties);
                        })
                .setNegativeButton(catalogPageAsset.getAddNegativeButtonText(), null)
                .create()
                .show();
    }

    /**
     * Displays disable add on dialog.
     *
     * @param context Context.
     * @param catalogPageAsset {@link CatalogPageAsset}
     * @param analyticsProperties Properties needed for the dialog.
     * @param callback Callback when Catalog action button item tapped.
     */
    public static void displayDialogDisable(
            @NonNull final Context context,
            @NonNull final CatalogPageAsset catalogPageAsset,
            @NonNull final HashMap<String, String> analyticsProperties,
            @Nullable final Callback callback) {
        Debug.v();
        new CustomDialogFragment.Builder(context)
                .setIconUrl(catalogPageAsset.getRemoveIconUrl())
                .setIconHeight(R.dimen.catalog_card_item_icon_size)
                .setTitle(catalogPageAsset.getRemoveTitle())
                .setSubTitle(Html.fromHtml(catalogPageAsset.getRemoveDescription() == null
                        ? "" : catalogPageAsset.getRemoveDescription(), Html.FROM_HTML_MODE_LEGACY))
                .setPositiveButton(catalogPageAsset.getRemoveAffirmativeButtonText(),
                        (dialogInterface, which) -> {
                            Debug.v();
                            // The receipt is expired by setting its expiry to the current time
                            // rather than deleting it. Any check made after this moment with a
                            // later timeNow then sees it as expired under the strict ">"
                            // comparison. The callback runs only when a receipt was found and
                            // saved, but the disabled event is tracked in every case.
                            PurchaseReceiptAsset purchaseReceiptAsset =
                                    AssetHelper.loadPurchaseReceiptCatalog(context, catalogPageAsset.getPurchaseOrderId(), true);
                            Debug.v("purchaseReceiptAsset: %s", purchaseReceiptAsset);
                            if (purchaseReceiptAsset != null) {
                                // Expire the purchase receipt now
                                long nowTimeMillis = System.currentTimeMillis();
                                // The created-at time is set to the same instant as the expiry, so
                                // the saved state carries one consistent time for this change.
                                purchaseReceiptAsset.setExpiresAt(nowTimeMillis);
                                purchaseReceiptAsset.setMobileCreatedAt(nowTimeMillis);
                                AssetHelper.saveState(context, purchaseReceiptAsset);
                                // Execute callback when catalog disabled
                                if (callback != null) {
                                    callback.onCompleted(true);
                                }
                            }
                            Analytics.trackEvent(context.getString(R.string.event_disabled_add_on), analyticsProperties);
                        })
                .setNegativeButton(catalogPageAsset.getRemoveNegativeButtonText(), null)
                .create()
                .show();
    }

    /**
     * Displays a dialog that lets the user activate the purchase receipt.
     *
     * @param context Context.
     * @param purchaseReceiptAsset {@link PurchaseReceiptAsset}
     * @param analyticsProperties Properties needed for the dialog.
     * @param onDismissListener A listener to be invoked when this dialog is dismissed.
     */
    public static void displayActivatePurchaseReceiptDialog(
            @NonNull final Context context,
            @NonNull final PurchaseReceiptAsset purchaseReceiptAsset,
            @NonNull final HashMap<String, String> analyticsProperties,
            @Nullable final BaseDialogFragment.OnDismissListener onDismissListener) {
        Debug.v();
        PurchaseOrderAsset purchaseOrderAsset = AssetHelper.loadPurchaseOrder(context.getContentResolver(), purchaseReceiptAsset.getPurchaseOrderId());
        if (purchaseOrderAsset != null) {
            // Add purchase order properties to shared analytics properties
            analyticsProperties.put(context.getString(R.string.property_unrealized_purchase_order_id), String.valueOf(purchaseOrderAsset.getId()));
            analyticsProperties.put(context.getString(R.string.property_unrealized_purchase_order_name), purchaseOrderAsset.getName());
            // Track event call to the modal dialog that the purchase receipt is not yet realized
            Analytics.trackEvent(context.getString(R.string.event_viewed_delayed_purchase_modal), analyticsProperties);
            // Display dialog
            new CustomDialogFragment.Builder(context)
                    .setIcon(R.drawable.ic_calendar_countdown)
                    .setIconHeight(R.dimen.catalog_dialog_icon_size)
                    .setTitle(context.getString(R.string.catalog_is_it_go_time))
                    .setSubTitle(context.getString(R.string.catalog_activate_add_on, purchaseOrderAsset.getDaysUntilExpiration()))
                    .setExplicitlyDismissDialog(true)
                    .setOnDismissListener(onDismissListener)
                    .setPositiveButton(context.getString(R.string.catalog_ready_to_activate), (dialogInterface, which) -> {
                        // Disable all buttons and add loading indicator to prevent actions
                        CustomDialogFragment customDialogFragment = (CustomDialogFragment) dialogInterface;
                        // The dialog is locked while the network call runs, so neither a back
                        // press nor a second tap can dismiss it or start a second activation. Only
                        // the success or failed callback closes it. The fragment was built with
                        // setExplicitlyDismissDialog(true), so the buttons do not dismiss it on
                        // their own.
                        Dialog dialog = customDialogFragment.getDialog();
                        dialog.setCancelable(false);
                        dialog.findViewById(R.id.button_positive).setEnabled(false);
                        dialog.findViewById(R.id.button_negative).setEnabled(false);
                        dialog.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
                        // Activate purchase receipt
                        PurchaseHelper.activatePurchaseReceipt(context, purchaseReceiptAsset, new NetworkClient.Callback() {
                            @Override
                            public void success(Response response) {
                                // Track event call to the modal dialog that the purchase receipt is activated
                                Analytics.trackEvent(context.getString(R.string.event_activated_delayed_purchase), analyticsProperties);
                                // Dismiss 'CustomDialogFragment' with result
                                customDialogFragment.dismissWithResult(true);
                            }

                            @Override
                            public void failed(Response response) {
                                // Dismiss 'CustomDialogFragment' with result
                                customDialogFragment.dismissWithResult(false);
                                Toast.makeText(context, R.string.catalog_failed_to_activate, Toast.LENGTH_LONG).show();
                            }
                        });
                    })
                    .setNegativeButton(R.string.catalog_not_yet, (dialogInterface, which) -> {
                        // Track event call to the modal dialog that the purchase receipt is selected for later
                        Analytics.trackEvent(context.getString(R.string.event_selected_later_on_delayed_purchase), analyticsProperties);
                        // Dismiss 'CustomDialogFragment' with result
                        CustomDialogFragment customDialogFragment = (CustomDialogFragment) dialogInterface;
                        customDialogFragment.dismissWithResult(false);
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Substitutes the remaining time and product name placeholders in a Catalog format string.
     *
     * @param catalogPageAsset Catalog page asset.
     * @param formatString Translated Catalog format string.
     * @param remainingTimeText The remaining time text.
     * @return Formatted string.
     */
    @NonNull
    public static CharSequence getCatalogSubstitutedString(
            @NonNull final CatalogPageAsset catalogPageAsset,
            @NonNull final String formatString,
            @NonNull final String remainingTimeText) {
        Debug.v();
        Map<String, String> valuesMap = new HashMap<>();
        valuesMap.put("remain_time", remainingTimeText);
        valuesMap.put("product_name", catalogPageAsset.getTitle());
        // The "{{" and "}}" delimiters replace StringSubstitutor's default "${" and "}", so a
        // format string such as "{{product_name}} ends in {{remain_time}}" becomes "Biology ends
        // in 3 days". The '$' escape lets "${{x}}" stay literal, and "|" separates a default
        // value, so "{{remain_time|soon}}" falls back to "soon" when the key is missing.
        // Substitution runs before Html.fromHtml, so any markup inside the title or remaining time
        // text is parsed as HTML too.
        return Html.fromHtml(new StringSubstitutor(valuesMap, "{{", "}}", '$', "|").replace(formatString),
                Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Retrieves the distinct catalog page assets linked to the topic id, ordered by catalog section sort order.
     *
     * @param context Context.
     * @param topicId Topic id.
     * @param catalogSectionId Catalog section id used for the projection.
     * @return a collection of catalog page assets.
     */
    @NonNull
    public static ArrayList<CatalogPageAsset> getCatalogPagesForAssetTypeTopic(@NonNull Context context, int topicId, int catalogSectionId) {
        Debug.v();
        ArrayList<CatalogPageAsset> catalogPageAssets = new ArrayList<>();
        // The query can return the same page more than once. Deduplicating with contains keeps the
        // first row seen, which is the lowest sort_order position, and relies on
        // CatalogPageAsset.equals. The check is linear for each row, so the cost grows
        // quadratically with the number of rows. A null cursor gives an empty list rather than
        // null.
        Cursor cursor = context.getContentResolver().query(DatabaseContract.CatalogPages.buildCatalogPagesAssetTypeTopicUri(String.valueOf(topicId)),
                CatalogPageAsset.getProjectionCatalogSection(catalogSectionId), null, null, "catalog_pages_catalog_sections.sort_order");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                CatalogPageAsset catalogPageAsset = new CatalogPageAsset(cursor);
                if (!catalogPageAssets.contains(catalogPageAsset)) {
                    catalogPageAssets.add(catalogPageAsset);
                }
            }
            cursor.close();
        }

        return catalogPageAssets;
    }

    /**
     * Retrieves the distinct catalog page assets linked to the category id, ordered by catalog section sort order.
     *
     * @param context Context.
     * @param categoryId Category id.
     * @param catalogSectionId Catalog section id used for the projection.
     * @return a collection of catalog page assets.
     */
    @NonNull
    public static ArrayList<CatalogPageAsset> getCatalogPagesForAssetTypeCategory(@NonNull Context context, int categoryId, int catalogSectionId) {
        Debug.v();
        final ArrayList<CatalogPageAsset> catalogPageAssets = new ArrayList<>();
        // This follows the same rules as the topic lookup: rows are ordered by section sort order,
        // only the first row of each duplicate page is kept, and a null cursor yields an empty
        // list.
        final Cursor cursor = context.getContentResolver().query(DatabaseContract.CatalogPages.buildCatalogPagesAssetTypeCategoryUri(String.valueOf(categoryId)),
                CatalogPageAsset.getProjectionCatalogSection(catalogSectionId), null, null, "catalog_pages_catalog_sections.sort_order");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                final CatalogPageAsset catalogPageAsset = new CatalogPageAsset(cursor);
                if (!catalogPageAssets.contains(catalogPageAsset)) {
                    catalogPageAssets.add(catalogPageAsset);
                }
            }
            cursor.close();
        }

        return catalogPageAssets;
    }

    /**
     * Retrieves the distinct catalog page assets linked to the navigation item id, ordered by catalog section
     * sort order.
     *
     * @param context Context.
     * @param navigationItemId Navigation item id.
     * @param catalogSectionId Catalog section id used for the projection.
     * @return a collection of catalog page assets.
     */
    @NonNull
    public static ArrayList<CatalogPageAsset> getCatalogPagesForAssetTypeNavigationItem(@NonNull Context context, int navigationItemId, int catalogSectionId) {
        Debug.v();
        ArrayList<CatalogPageAsset> catalogPageAssets = new ArrayList<>();
        // This follows the same ordering, duplicate and null cursor rules as the other catalog
        // page lookups.
        Cursor cursor = context.getContentResolver().query(DatabaseContract.CatalogPages.buildCatalogPagesAssetTypeNavigationItemUri(String.valueOf(navigationItemId)),
                CatalogPageAsset.getProjectionCatalogSection(catalogSectionId), null, null, "catalog_pages_catalog_sections.sort_order");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                CatalogPageAsset catalogPageAsset = new CatalogPageAsset(cursor);
                if (!catalogPageAssets.contains(catalogPageAsset)) {
                    catalogPageAssets.add(catalogPageAsset);
                }
            }
            cursor.close();
        }

        return catalogPageAssets;
    }

    /**
     * Retrieves the distinct catalog page assets linked to the learning module id, ordered by catalog section
     * sort order.
     *
     * @param context Context.
     * @param learningModuleId Learning module id.
     * @param catalogSectionId Catalog section id used for the projection.
     * @return a collection of catalog page assets.
     */
    @NonNull
    public static ArrayList<CatalogPageAsset> getCatalogPagesForAssetTypeLearningModule(@NonNull Context context, int learningModuleId, int catalogSectionId) {
        Debug.v();
        ArrayList<CatalogPageAsset> catalogPageAssets = new ArrayList<>();
        // This follows the same ordering, duplicate and null cursor rules as the other catalog
        // page lookups.
        Cursor cursor = context.getContentResolver().query(DatabaseContract.CatalogPages.buildCatalogPagesAssetTypeLearningModuleUri(String.valueOf(learningModuleId)),
                CatalogPageAsset.getProjectionCatalogSection(catalogSectionId), null, null, "catalog_pages_catalog_sections.sort_order");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                CatalogPageAsset catalogPageAsset = new CatalogPageAsset(cursor);
                if (!catalogPageAssets.contains(catalogPageAsset)) {
                    catalogPageAssets.add(catalogPageAsset);
                }
            }
            cursor.close();
        }

        return catalogPageAssets;
    }

    /**
     * Retrieves the distinct catalog page assets linked to the flashcard id, ordered by catalog section sort order.
     *
     * @param context Context.
     * @param flashcardId Flashcard id.
     * @param catalogSectionId Catalog section id used for the projection.
     * @return a collection of catalog page assets.
     */
    @NonNull
    public static ArrayList<CatalogPageAsset> getCatalogPagesForAssetTypeFlashcard(@NonNull Context context, int flashcardId, int catalogSectionId) {
        Debug.v();
        ArrayList<CatalogPageAsset> catalogPageAssets = new ArrayList<>();
        // This follows the same ordering, duplicate and null cursor rules as the other catalog
        // page lookups.
        Cursor cursor = context.getContentResolver().query(DatabaseContract.CatalogPages.buildCatalogPagesAssetTypeFlashcardUri(String.valueOf(flashcardId)),
                CatalogPageAsset.getProjectionCatalogSection(catalogSectionId), null, null, "catalog_pages_catalog_sections.sort_order");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                CatalogPageAsset catalogPageAsset = new CatalogPageAsset(cursor);
                if (!catalogPageAssets.contains(catalogPageAsset)) {
                    catalogPageAssets.add(catalogPageAsset);
                }
            }
            cursor.close();
        }

        return catalogPageAssets;
    }

    /**
     * Retrieves the distinct catalog page assets linked to the attachment id, ordered by catalog section sort order.
     *
     * @param context Context.
     * @param attachmentId Attachment id.
     * @param catalogSectionId Catalog section id used for the projection.
     * @return a collection of catalog page assets.
     */
    @NonNull
    public static ArrayList<CatalogPageAsset> getCatalogPagesForAssetTypeAttachment(@NonNull Context context, int attachmentId, int catalogSectionId) {
        Debug.v();
        ArrayList<CatalogPageAsset> catalogPageAssets = new ArrayList<>();
        // This follows the same ordering, duplicate and null cursor rules as the other catalog
        // page lookups.
        Cursor cursor = context.getContentResolver().query(DatabaseContract.CatalogPages.buildCatalogPagesAssetTypeAttachmentUri(String.valueOf(attachmentId)),
                CatalogPageAsset.getProjectionCatalogSection(catalogSectionId), null, null, "catalog_pages_catalog_sections.sort_order");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                CatalogPageAsset catalogPageAsset = new CatalogPageAsset(cursor);
                if (!catalogPageAssets.contains(catalogPageAsset)) {
                    catalogPageAssets.add(catalogPageAsset);
                }
            }
            cursor.close();
        }

        return catalogPageAssets;
    }

    /**
     * Retrieves a Catalog Page Asset based on the purchase order, using its parent id if one exists.
     *
     * @param context Context.
     * @param purchaseOrderAsset Purchase order asset information to determine if anchor purchase order id exists or not.
     * @param catalogSectionId Catalog section id.
     * @return a catalog asset based on the purchase order id or null if not able to find.
     */
    @Nullable
    public static CatalogPageAsset getCatalogPageForAssetTypePurchaseOrder(@NonNull Context context, @NonNull PurchaseOrderAsset purchaseOrderAsset, int catalogSectionId) {
        Debug.v();
        // A parent id above 0 marks a child order, and the catalog page is stored against the
        // parent. For example, an order with id 12 and parent 5 loads the page for order 5, while
        // an order with parent 0 loads the page for its own id.
        return AssetHelper.loadCatalogPageAssetByPurchaseOrder(
                context,
                purchaseOrderAsset.getParentId() > 0? purchaseOrderAsset.getParentId() : purchaseOrderAsset.getId(),
                catalogSectionId);
    }

    /**
     * Retrieves a Catalog Page Asset based on the purchase order, using its parent id if one exists.
     *
     * @param context Context.
     * @param purchaseOrderAsset Purchase order asset information to determine if anchor purchase order id exists or not.
     * @return a catalog asset based on the purchase order id or null if not able to find.
     */
    @Nullable
    public static CatalogPageAsset getCatalogPageForAssetTypePurchaseOrder(@NonNull Context context, @NonNull PurchaseOrderAsset purchaseOrderAsset) {
        Debug.v();
        // Passing 0 as the section id selects the default projection used by AssetHelper for this
        // lookup.
        return CatalogHelper.getCatalogPageForAssetTypePurchaseOrder(context, purchaseOrderAsset, 0);
    }

    /**
     * Returns whether the attachment belongs to any of the available purchase orders matching the
     * purchase order type and user classification.
     *
     * @param context Context.
     * @param attachmentId Attachment id.
     * @param purchaseOrderTypesString purchase order type name.
     * @param userClassificationId user classification.
     * @return true if the attachment belongs to an available purchase order, false otherwise.
     */
    public static boolean isBasePlanAssetTypeAttachment(
            final Context context,
            final int attachmentId,
            @NonNull final String purchaseOrderTypesString,
            final String userClassificationId) {
        Debug.v("attachmentId: %d, purchaseOrderTypeName: %s, userClassificationName: %s",
                attachmentId, purchaseOrderTypesString, userClassificationId);

        ArrayList<PurchaseOrderAsset> purchaseData = new ArrayList<>();
        // A null classification is sent as "" because selection arguments are strings. With "IS
        // ?", a null classification therefore matches rows whose user_classification is an empty
        // string, not rows where it is NULL.
        Cursor cursor = context.getContentResolver().query(DatabaseContract.PurchaseOrders.buildAssetTypeAttachmentUri(String.valueOf(attachmentId)),
                PurchaseOrderAsset.PROJECTION,
                "purchase_order_types.name=? AND purchase_orders.user_classification IS ?",
                new String[]{purchaseOrderTypesString, userClassificationId == null ? "" : userClassificationId}, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                purchaseData.add(new PurchaseOrderAsset(cursor));
            }
            cursor.close();
        }

        // intersect the sets and if the content is not disjoint that means it contains in base plan
        return !Collections.disjoint(PurchaseOrderHelper.getInstance(context).getPurchaseData().availableOrderAssets, purchaseData);
    }

    /**
     * Returns whether the category belongs to any of the available purchase orders matching the
     * purchase order type and user classification.
     *
     * @param context Context.
     * @param categoryId Category id.
     * @param purchaseOrderTypesString purchase order type name.
     * @param userClassificationId user classification.
     * @return true if the category belongs to an available purchase order, false otherwise.
     */
    public static boolean isBasePlanAssetTypeCategory(
            final Context context,
            final int categoryId,
            @NonNull final String purchaseOrderTypesString,
            final String userClassificationId) {
        Debug.v("categoryId: %d, purchaseOrderTypeName: %s, userClassificationName: %s",
                categoryId, purchaseOrderTypesString, userClassificationId);

        ArrayList<PurchaseOrderAsset> purchaseData = new ArrayList<>();
        // This uses the same selection and null-to-"" rule as the attachment check, and is true
        // only when some matching order is also available.
        Cursor cursor = context.getContentResolver().query(DatabaseContract.PurchaseOrders.buildAssetTypeCategoryUri(String.valueOf(categoryId)),
                PurchaseOrderAsset.PROJECTION,
                "purchase_order_types.name=? AND purchase_orders.user_classification IS ?",
                new String[]{purchaseOrderTypesString, userClassificationId == null ? "" : userClassificationId}, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                purchaseData.add(new PurchaseOrderAsset(cursor));
            }
            cursor.close();
        }

        // intersect the sets and if the content is not disjoint that means it contains in base plan
        return !Collections.disjoint(PurchaseOrderHelper.getInstance(context).getPurchaseData().availableOrderAssets, purchaseData);
    }

    /**
     * Returns whether the navigation item belongs to any of the available purchase orders matching the
     * purchase order type and user classification.
     *
     * @param context Context.
     * @param navigationItemId Navigation item id.
     * @param purchaseOrderTypesString purchase order type name.
     * @param userClassificationId user classification.
     * @return true if the navigation item belongs to an available purchase order, false otherwise.
     */
    public static boolean isBasePlanAssetTypeNavigationItem(
            final Context context,
            final int navigationItemId,
            @NonNull final String purchaseOrderTypesString,
            final String userClassificationId) {
        Debug.v("navigationItemId: %d, purchaseOrderTypeName: %s, userClassificationName: %s",
                navigationItemId, purchaseOrderTypesString, userClassificationId);

        ArrayList<PurchaseOrderAsset> purchaseData = new ArrayList<>();
        // This uses the same selection and null-to-"" rule as the attachment check, and is true
        // only when some matching order is also available.
        Cursor cursor = context.getContentResolver().query(DatabaseContract.PurchaseOrders.buildAssetTypeNavigationItemUri(String.valueOf(navigationItemId)),
                PurchaseOrderAsset.PROJECTION,
                "purchase_order_types.name=? AND purchase_orders.user_classification IS ?",
                new String[]{purchaseOrderTypesString, userClassificationId == null ? "" : userClassificationId}, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                purchaseData.add(new PurchaseOrderAsset(cursor));
            }
            cursor.close();
        }

        // intersect the sets and if the content is not disjoint that means it contains in base plan
        return !Collections.disjoint(PurchaseOrderHelper.getInstance(context).getPurchaseData().availableOrderAssets, purchaseData);

    }

    /**
     * Returns whether the learning module belongs to any of the available purchase orders matching the
     * purchase order type and user classification.
     *
     * @param context Context.
     * @param learningModuleId Learning module id.
     * @param purchaseOrderTypesString purchase order type name.
     * @param userClassificationId user classification.
     * @return true if the learning module belongs to an available purchase order, false otherwise.
     */
    public static boolean isBasePlanAssetTypeLearningModule(
            final Context context,
            final int learningModuleId,
            @NonNull final String purchaseOrderTypesString,
            final String userClassificationId) {
        Debug.v("learningModuleId: %d, purchaseOrderTypeName: %s, userClassificationName: %s",
                learningModuleId, purchaseOrderTypesString, userClassificationId);

        ArrayList<PurchaseOrderAsset> purchaseData = new ArrayList<>();
        // This uses the same selection and null-to-"" rule as the attachment check, and is true
        // only when some matching order is also available.
        Cursor cursor = context.getContentResolver().query(DatabaseContract.PurchaseOrders.buildAssetTypeLearningModuleUri(String.valueOf(learningModuleId)),
                PurchaseOrderAsset.PROJECTION,
                "purchase_order_types.name=? AND purchase_orders.user_classification IS ?",
                new String[]{purchaseOrderTypesString, userClassificationId == null ? "" : userClassificationId}, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                purchaseData.add(new PurchaseOrderAsset(cursor));
            }
            cursor.close();
        }

        // intersect the sets and if the content is not disjoint that means it contains in base plan
        return !Collections.disjoint(PurchaseOrderHelper.getInstance(context).getPurchaseData().availableOrderAssets, purchaseData);

    }

    /**
     * Returns whether the flashcard belongs to any of the available purchase orders matching the
     * purchase order type and user classification.
     *
     * @param context Context.
     * @param flashcardId Flashcard id.
     * @param purchaseOrderTypesString purchase order type name.
     * @param userClassificationId user classification.
     * @return true if the flashcard belongs to an available purchase order, false otherwise.
     */
    public static boolean isBasePlanAssetTypeFlashcard(
            final Context context,
            final int flashcardId,
            @NonNull final String purchaseOrderTypesString,
            final String userClassificationId) {
        Debug.v("flashcardId: %d, purchaseOrderTypeName: %s, userClassificationName: %s",
                flashcardId, purchaseOrderTypesString, userClassificationId);

        ArrayList<PurchaseOrderAsset> purchaseData = new ArrayList<>();
        // This uses the same selection and null-to-"" rule as the attachment check, and is true
        // only when some matching order is also available.
        Cursor cursor = context.getContentResolver().query(DatabaseContract.PurchaseOrders.buildAssetTypeFlashcardUri(String.valueOf(flashcardId)),
                PurchaseOrderAsset.PROJECTION,
                "purchase_order_types.name=? AND purchase_orders.user_classification IS ?",
                new String[]{purchaseOrderTypesString, userClassificationId == null ? "" : userClassificationId}, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                purchaseData.add(new PurchaseOrderAsset(cursor));
            }
            cursor.close();
        }

        // intersect the sets and if the content is not disjoint that means it contains in base plan
        return !Collections.disjoint(PurchaseOrderHelper.getInstance(context).getPurchaseData().availableOrderAssets, purchaseData);

    }

    /**
     * Returns whether the topic belongs to any of the available purchase orders matching the
     * purchase order type and user classification.
     *
     * @param context Context.
     * @param topicId Topic id.
     * @param purchaseOrderTypesString purchase order type name.
     * @param userClassificationId user classification.
     * @return true if the topic belongs to an available purchase order, false otherwise.
     */
    public static boolean isBasePlanAssetTypeTopic(
            final Context context,
            final int topicId,
            @NonNull final String purchaseOrderTypesString,
            final String userClassificationId) {
        Debug.v("topicId: %d, purchaseOrderTypeName: %s, userClassificationName: %s",
                topicId, purchaseOrderTypesString, userClassificationId);

        ArrayList<PurchaseOrderAsset> purchaseData = new ArrayList<>();
        // This uses the same selection and null-to-"" rule as the attachment check, and is true
        // only when some matching order is also available.
        Cursor cursor = context.getContentResolver().query(DatabaseContract.PurchaseOrders.buildAssetTypeTopicUri(String.valueOf(topicId)),
                PurchaseOrderAsset.PROJECTION,
                "purchase_order_types.name=? AND purchase_orders.user_classification IS ?",
                new String[]{purchaseOrderTypesString, userClassificationId == null ? "" : userClassificationId}, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                purchaseData.add(new PurchaseOrderAsset(cursor));
            }
            cursor.close();
        }

        // intersect the sets and if the content is not disjoint that means it contains in base plan
        return !Collections.disjoint(PurchaseOrderHelper.getInstance(context).getPurchaseData().availableOrderAssets, purchaseData);
    }

    /**
     * Opens the purchase order upgrade screen for the catalog page.
     * Sets resource id to include purchase order asset id.
     *
     * @param context Context.
     * @param catalogPageAsset catalog page asset.
     * @param catalogSectionId add on purchase tab index.
     */
    @NonNull
    public static NavigationItemAsset openCatalogUpgradeScreen(@NonNull final Context context, @NonNull final CatalogPageAsset catalogPageAsset, int catalogSectionId) {
        Debug.v();
        final NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setNavigationDestination("purchase_order");
        navigationItemAsset.setResourceId(catalogPageAsset.getPurchaseOrderId());
        // The catalog section id is stored under the tab index key, so the upgrade screen opens on
        // that section's tab. The page itself is passed as a parcelable so the screen does not
        // need to load it again.
        navigationItemAsset.getExtraBundle().putInt(EXTRA_BUNDLE_ADD_ON_PURCHASE_TAB_INDEX, catalogSectionId);
        navigationItemAsset.getExtraBundle().putParcelable("key_extra_bundle_asset", catalogPageAsset);
        FragmentFactory.setFragment((Activity) context, navigationItemAsset);
        return navigationItemAsset;
    }

    /**
     * Opens the dashboard through a deeplink in a new home widget activity.
     *
     * @param activity {@link Activity}
     * @param dashboardId dashboard ID.
     */
    public static void openDashboard(@NonNull final Activity activity, int dashboardId) {
        Debug.v("dashboardId: %d", dashboardId);

        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setNavigationDestination("dashboard");
        navigationItemAsset.setResourceId(dashboardId);

        Intent intent = new Intent(activity, HomeWidgetActivity.class);
        // The dashboard is reached through a deeplink built from a navigation item, so
        // HomeWidgetActivity goes through the same routing as an external link.
        intent.setData(Utils.createDeeplinkUri(navigationItemAsset));

        FragmentFactory.startHomeActivity(activity, intent, null, null);
    }
}
