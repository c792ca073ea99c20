/*
 * Builds the flat list of attachment rows for one navigation item and marks each row as owned or
 * tied to a purchase order. When the item's extra bundle carries category IDs, attachments for
 * those categories are returned with ownership flags only. Otherwise, attachments for the item's
 * resource ID are kept only when their media type is playable. Owned ones go first, and the rest
 * are grouped under a header row for the first available purchase order that lists them.
 * setNavigationItemAsset must be called before doWork, which reads the stored asset.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class AttachmentsListViewModel extends BaseViewModel<ArrayList<AttachmentsListViewModel.AttachmentHolder>> {

    /** {@link NavigationItemAsset} extra bundle key for Attachments Category IDs (List of Integer) */
    public static final String EXTRA_ATTACHMENTS_CATEGORY_IDS = "extra_attachments_category_ids";

    private NavigationItemAsset mNavigationItemAsset;

    public void setNavigationItemAsset(@NonNull NavigationItemAsset navigationItemAsset) {
        this.mNavigationItemAsset = navigationItemAsset;
    }

    @Override
    public ArrayList<AttachmentHolder> doWork(@NonNull Context context) {

        ArrayList<AttachmentHolder> attachmentHolders = new ArrayList<>();

        long start = System.currentTimeMillis();

        // First/early check for the presence of category IDs.
        // If we have them, then we can skip checking/fetching purchase receipts.
        ArrayList<Integer> categoryIds = mNavigationItemAsset.getExtraBundle().getIntegerArrayList(EXTRA_ATTACHMENTS_CATEGORY_IDS);
        // This early path does no media type check of its own and builds no sections, so no
        // returned row has a purchase order or is a header.
        if (categoryIds != null && !categoryIds.isEmpty()) {
            for (AttachmentAsset attachmentAsset : AssetHelper.loadSupportedAttachmentsForCategories(context, categoryIds)) {
                AttachmentHolder attachmentHolder = new AttachmentHolder();
                attachmentHolder.attachmentAsset = attachmentAsset;
                attachmentHolder.owned = attachmentAsset.isPurchaseOrderFree(context) || attachmentAsset.isPurchaseOrderPremiumPurchased();
                attachmentHolders.add(attachmentHolder);
            }

            Debug.v("Loading attachments time: %dms", (System.currentTimeMillis() - start));

            return attachmentHolders;
        }

        // Load purchase receipts.
        PurchaseOrderHelper.Data purchaseData = PurchaseOrderHelper.getInstance(context).getPurchaseData();

        Debug.v("Loading purchase receipts time: %dms", (System.currentTimeMillis() - start));

        start = System.currentTimeMillis();

        // Load attachments.
        List<AttachmentAsset> attachmentAssets = AssetHelper.loadAttachmentsForCategoryTypeId(context, mNavigationItemAsset.getResourceId());

        Debug.v("Attachments: %s", attachmentAssets);

        Debug.v("Loading attachment time: %dms", (System.currentTimeMillis() - start));

        // Distribute attachments into each section.
        List<AttachmentHolder> attachmentHolderList = new ArrayList<>();
        // Sections run parallel to availableOrderAssets: index i collects the unowned attachments
        // listed by order i.
        List<List<AttachmentHolder>> sections = new ArrayList<>();
        int count = purchaseData.availableOrderAssets.size();
        Debug.v("sections: %d", count + 1);

        for (int i = 0; i < count; i++) {
            sections.add(new ArrayList<>());
        }

        for (AttachmentAsset attachmentAsset : attachmentAssets) {
            Debug.v("attachment: %s", attachmentAsset.getName());

            // Check if we can play this attachment first.
            if (!MediaHelper.isSupportedMediaType(attachmentAsset.getContentContentType())) {
                continue;
            }

            if (attachmentAsset.isPurchaseOrderFree(context) || attachmentAsset.isPurchaseOrderPremiumPurchased()) {
                AttachmentHolder attachmentHolder = new AttachmentHolder();
                attachmentHolder.attachmentAsset = attachmentAsset;
                attachmentHolder.owned = true;
                attachmentHolderList.add(attachmentHolder);
                Debug.v("Attachment is purchased.");
            } else {
                // Orders are tried in list order and the loop breaks at the first match, so an
                // attachment listed by several orders appears only under the earliest. An unowned
                // attachment listed by none is left out of the result.
                for (int i = 0; i < count; i++) {
                    PurchaseOrderAsset purchaseOrderAsset = purchaseData.availableOrderAssets.get(i);
                    if (ArrayUtils.contains(purchaseOrderAsset.getAttachmentIds(), attachmentAsset.getId())) {
                        AttachmentHolder attachmentHolder = new AttachmentHolder();
                        attachmentHolder.attachmentAsset = attachmentAsset;
                        attachmentHolder.purchaseOrderAsset = purchaseOrderAsset;
                        attachmentHolder.owned = false;
                        sections.get(i).add(attachmentHolder);
                        Debug.v("Attachment belongs to %s", purchaseOrderAsset.getName());
                        break;
                    }
                }
            }
        }

        // Add purchased attachments at the beginning of the list.
        attachmentHolders.addAll(attachmentHolderList);

        // Add sections to the attachments list.
        for (int i = 0; i < count; i++) {
            List<AttachmentHolder> section = sections.get(i);
            // Empty sections produce no header. A header holder has only purchaseOrderAsset set,
            // with a null attachmentAsset and owned false, which is what sets it apart from item
            // rows. With orders A and B and unowned items only under B, the list is the owned
            // rows, then B's header, then B's items.
            if (section.size() > 0) {
                PurchaseOrderAsset purchaseOrderAsset = purchaseData.availableOrderAssets.get(i);
                AttachmentHolder headerHolder = new AttachmentHolder();
                headerHolder.purchaseOrderAsset = purchaseOrderAsset;
                attachmentHolders.add(headerHolder);
                attachmentHolders.addAll(section);
            }
        }

        return attachmentHolders;
    }

    /**
     * One list row. An item row carries attachmentAsset, plus purchaseOrderAsset when it came from
     * a section; a header row carries only purchaseOrderAsset.
     */
    public static class AttachmentHolder {
        public AttachmentAsset attachmentAsset;
        public PurchaseOrderAsset purchaseOrderAsset;
        public boolean owned;
    }
}
