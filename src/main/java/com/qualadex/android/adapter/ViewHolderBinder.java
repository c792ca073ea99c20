package com.qualadex.android.adapter;

/**
 * A view holder that binds itself to the item at its adapter position.
 */
public interface ViewHolderBinder {
    /**
     * Takes no item: the holder finds its own data by its adapter position.
     */
    void bind();
}
