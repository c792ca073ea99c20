/*
 * Loads the topics for one grouping id when the fragment is created, adds one tab per topic once
 * the view exists, and shows the selected topic's HTML content in a TextView that is hidden while
 * the tray is closed. The host sets the open state with setOpened, which can be called before or
 * after the view is built: the flag is kept in mOpened and applied in onViewCreated. The host may
 * also register a callback for tab selections, and the listener that fires it is attached only
 * after the tabs and the first topic are set up.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.tabs.TabLayout;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.R;
import com.qualadex.android.model.TopicAsset;

import java.util.ArrayList;

/**
 * The asset tray under a question: the study topics of its grouping (a category whose topics go
 * with the question), one tab each, the selected one's text below the tabs while the tray is open.
 */
public class AssetTrayFragment extends BaseFragment {

    /**
     * Argument key for the grouping id, read back in onCreate.
     */
    private static final String KEY_GROUPING_ID = "key_grouping_id";

    /** Told when the user (not the code) selects a tab. */
    public interface UserTabSelectedNotification {
        void onUserTabSelected();
    }

    /**
     * Empty until onCreate, which replaces it with the loaded list rather than adding to it.
     */
    private ArrayList<TopicAsset> mTopics = new ArrayList<>();
    /**
     * Holds the open state requested before the view exists, so onViewCreated can apply it.
     */
    private boolean mOpened;
    @Nullable
    private UserTabSelectedNotification mUserTabSelectedNotification;
    /**
     * Null until onViewCreated, which is why setOpened checks it before use.
     */
    private TextView mContent;

    @NonNull
    public static AssetTrayFragment newInstance(int groupingId) {
        Bundle args = new Bundle();
        args.putInt(KEY_GROUPING_ID, groupingId);
        AssetTrayFragment fragment = new AssetTrayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setOpened(boolean opened) {
        mOpened = opened;
        // Before the view is built, only the flag changes and onViewCreated applies it later.
        if (mContent != null) {
            mContent.setVisibility(opened ? View.VISIBLE : View.GONE);
        }
    }

    public void setUserTabSelectedNotification(@Nullable UserTabSelectedNotification notification) {
        mUserTabSelectedNotification = notification;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws if the fragment was created without arguments, as it is when
        // newInstance is not used.
        mTopics = AssetHelper.loadTopicsForCategoryId(activityContext, requireArguments().getInt(KEY_GROUPING_ID));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return mainView = inflater.inflate(R.layout.fragment_asset_tray, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        TabLayout tabs = view.findViewById(R.id.asset_tray_tabs);
        mContent = view.findViewById(R.id.asset_tray_content);
        for (TopicAsset topic : mTopics) {
            tabs.addTab(tabs.newTab().setText(topic.getTitle()));
        }
        // Shows the first topic's text straight away; with no topics, the size check in showTopic
        // leaves the text as laid out.
        showTopic(0);
        // Applies an open state that may have been set before the view existed.
        setOpened(mOpened);
        // Attached after the tabs are added, so the selection TabLayout makes when the first tab
        // is added does not reach the host's callback.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTopic(tab.getPosition());
                if (mUserTabSelectedNotification != null) {
                    mUserTabSelectedNotification.onUserTabSelected();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Tapping the tab that is already selected counts as a fresh selection, so the
                // text is set again and the host is notified again.
                onTabSelected(tab);
            }
        });
    }

    private void showTopic(int position) {
        // Skips positions beyond the list and topics with null content, leaving the previous text
        // on screen; for example, selecting a topic with no content keeps showing the last topic's
        // text.
        if (position < mTopics.size() && mTopics.get(position).getContent() != null) {
            mContent.setText(Html.fromHtml(mTopics.get(position).getContent(), Html.FROM_HTML_MODE_COMPACT));
        }
    }
}
