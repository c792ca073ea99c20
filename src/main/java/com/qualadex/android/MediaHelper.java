package com.qualadex.android;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.model.AttachmentAsset;

/**
 * Attachments as media: an attachment with a content type is one the app shows (as
 * AssetHelper.loadSupportedAttachmentsForCategories keeps them).
 */
public final class MediaHelper {

    private MediaHelper() {
    }

    public static boolean isSupportedMediaType(@Nullable String contentType) {
        return !TextUtils.isEmpty(contentType);
    }

    /** Condition on the attachments table that keeps the supported ones. */
    @NonNull
    public static String getCategoriesSupportedAttachmentsQuerySelection() {
        // Must agree with isSupportedMediaType: NULL and '' both count as unsupported, as
        // TextUtils.isEmpty treats null and "".
        return "IFNULL(attachments.content_content_type, '') != ''";
    }

    @Nullable
    public static String getMediaTitle(@NonNull AttachmentAsset attachment) {
        return attachment.getName();
    }

    public static boolean isAttachmentMediaTypeAudioVideo(@NonNull AttachmentAsset attachment) {
        String type = attachment.getContentContentType();
        // The prefix test is case-sensitive; a null type is neither audio nor video.
        return type != null && (type.startsWith("audio/") || type.startsWith("video/"));
    }
}
