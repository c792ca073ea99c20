/*
 * Fills a carousel with one full-size, center-cropped image per attachment. Each image is loaded
 * through Glide from a preview URL, and the attachment's name becomes its content description. The
 * adapter holds the given list itself, not a copy, so the list's size drives the item count.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.qualadex.android.Utils;
import com.qualadex.android.model.AttachmentAsset;

import java.util.List;

/**
 * The slides of a catalog page's marquee: each attachment's image.
 */
public class CatalogMarqueeAdapter extends RecyclerView.Adapter<CatalogMarqueeAdapter.ViewHolder> {

    private final Context mContext;
    private final List<AttachmentAsset> mAttachments;

    public CatalogMarqueeAdapter(@NonNull Context context, @NonNull List<AttachmentAsset> attachments) {
        mContext = context;
        mAttachments = attachments;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The image view is built in code and fills its parent in both directions, so each slide
        // takes the whole item.
        ImageView imageView = new ImageView(mContext);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new ViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AttachmentAsset attachment = mAttachments.get(position);
        holder.imageView.setContentDescription(attachment.getName());
        // Glide is tied to the adapter's context and loads into the recycled view, replacing any
        // earlier request made for that view.
        Glide.with(mContext).load(Utils.getImagePreviewUrl(mContext, attachment, 1)).into(holder.imageView);
    }

    @Override
    public int getItemCount() {
        return mAttachments.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        ViewHolder(@NonNull ImageView imageView) {
            super(imageView);
            this.imageView = imageView;
        }
    }
}
