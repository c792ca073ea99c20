package com.qualadex.android.ui;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textview.MaterialTextView;
import com.samskivert.mustache.Mustache;

import java.util.Map;

/**
 * Shows HTML content (such as a preferred purchase order config's description), its links
 * tappable.
 */
public class ContentSmartView extends MaterialTextView {

    public ContentSmartView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Without this movement method the links in the HTML are drawn but a tap on them does
        // nothing.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Shows the content; with variables, the content is a Mustache template filled with them first
     * (HTML not escaped, missing ones empty). Null content shows nothing.
     */
    public void setContent(@Nullable Map<String, ?> variables, @Nullable String content) {
        // The template is filled only when both content and variables are given; with null
        // variables the content is shown as it is, unfilled.
        String html = content != null && variables != null
                ? Mustache.compiler().escapeHTML(false).defaultValue("").compile(content).execute(variables) : content;
        setText(html != null ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : null);
    }
}
