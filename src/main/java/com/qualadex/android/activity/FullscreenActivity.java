/*
 * Plays an attachment navigation item or hands it off. An audio or video attachment plays in an
 * ExoPlayer whose view is inflated into the fragment container. Any other attachment is sent to an
 * external viewer through ACTION_VIEW, and the activity then finishes. For every other destination
 * only the base setup runs. The player is built in onCreate and released in onDestroy.
 */
package com.qualadex.android.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.R;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.NavigationDestination;

/**
 * Hosts the full-screen screens without the assistant button: an attachment, and the questionnaires.
 * An audio or video attachment plays here; any other is handed to the app that views its type.
 */
public class FullscreenActivity extends BaseActivity {

    /**
     * Null unless an audio or video attachment was set up to play, which is why onDestroy checks
     * it before releasing.
     */
    private ExoPlayer mPlayer;

    @Override
    public int getContentView() {
        return R.layout.activity_base;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!NavigationDestination.ATTACHMENT.equals(mNavigationItemAsset.getNavigationDestination())) {
            return;
        }
        AttachmentAsset attachment = mNavigationItemAsset.getExtraBundle().getParcelable(FragmentFactory.KEY_EXTRA_BUNDLE_ASSET);
        Uri uri = Uri.parse(attachment.getContentUrl());
        // A non-media attachment finishes this activity either way, because it has nothing of its
        // own to show; a device with no viewer for the content type is only logged.
        if (!MediaHelper.isAttachmentMediaTypeAudioVideo(attachment)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, attachment.getContentContentType()));
            } catch (ActivityNotFoundException e) {
                Debug.e(e);
            }
            finish();
            return;
        }
        setToolbarTitle(attachment.getName());
        // Inflating with a parent attaches the player layout to the fragment container, so the
        // next findViewById can find player_view.
        getLayoutInflater().inflate(R.layout.view_attachment_player, findViewById(R.id.fragment_container));
        PlayerView playerView = findViewById(R.id.player_view);
        mPlayer = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(mPlayer);
        mPlayer.setMediaItem(MediaItem.fromUri(uri));
        mPlayer.prepare();
        mPlayer.play();
    }

    @Override
    protected void onDestroy() {
        // Null for other destinations and handed-off attachments, since onDestroy still runs after
        // finish().
        if (mPlayer != null) {
            mPlayer.release();
        }
        super.onDestroy();
    }
}
