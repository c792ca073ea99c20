package com.qualadex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import androidx.annotation.Nullable;

/**
 * A web view for the content's HTML (descriptions, explanations).
 */
public class ContentWebView extends WebView {

    public ContentWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the HTML, with links and images resolved against baseUrl (null: none). */
    public void setContent(@Nullable String baseUrl, @Nullable String html) {
        // Null html loads an empty page, so content shown earlier is replaced rather than left on
        // screen.
        loadDataWithBaseURL(baseUrl, html != null ? html : "", "text/html", "utf-8", null);
    }
}
