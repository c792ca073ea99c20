package com.qualadex.android.network;

import androidx.annotation.NonNull;

import com.qualadex.android.model.Asset;

import java.util.ArrayList;

/**
 * What a download gave: the assets of every page fetched, the status and success of the last
 * response, and the server time of the first page (seconds), to store as the next "last updated".
 */
public class AssetData<T extends Asset> {

    /**
     * getAssets returns this very list, so adding to the returned list adds to this result.
     */
    private final ArrayList<T> assets = new ArrayList<>();
    private int status;
    private boolean successful;
    /**
     * In seconds, from the first page's reply; 0 until set.
     */
    private long lastUpdatedAt;

    public AssetData() {
    }

    @NonNull
    public ArrayList<T> getAssets() {
        return assets;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The success of the last response only; an earlier failed page does not show here.
     */
    public boolean getSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public long getLastUpdatedAt() {
        return lastUpdatedAt;
    }

    public void setLastUpdatedAt(long lastUpdatedAt) {
        this.lastUpdatedAt = lastUpdatedAt;
    }

    @Override
    public String toString() {
        return "AssetData{assets=" + assets.size() + ", status=" + status + ", successful=" + successful
                + ", lastUpdatedAt=" + lastUpdatedAt + "}";
    }
}
