/*
 * Checks the frame that screens are built on and how BaseActivity reacts to local broadcasts,
 * using activities built and resumed by Robolectric. The broadcasts go through
 * LocalBroadcastManager.sendBroadcastSync, which runs the receivers on the calling thread, so each
 * screen they start is already queued in the activity's shadow when the next assertion reads it.
 * The dialog test records its callbacks in a shared array and idles the main looper after both
 * show and dismiss, so the posted work has run before the results are checked.
 */
package com.qualadex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.CustomBaseLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The frame every screen runs in, and the screens BaseActivity's broadcasts open. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void frameHasToolbarAndMenu() {
        // setup() drives create, start and resume; the idle that follows runs the work they posted
        // to the main looper before the toolbar and its menu are inspected.
        ViewPagerActivity activity = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCustomBaseLayout() instanceof CustomBaseLayout);
        assertNotNull(activity.getCoordinatorLayout());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(activity.getSupportActionBar());
        // The items are looked up on the toolbar's own menu, so the search and user account
        // actions must be inflated into it.
        assertNotNull(toolbar.getMenu().findItem(R.id.action_search));
        assertNotNull(toolbar.getMenu().findItem(R.id.user_account));
    }

    @Test
    public void broadcastsOpenUpgradeAndSignIn() {
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);

        broadcasts.sendBroadcastSync(new Intent("broadcast_upgrade_screen"));
        // getNextStartedActivity removes the intent from the shadow's queue, so the next lookup
        // sees only what the later broadcasts start.
        assertEquals(UpgradeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // A session that ran out (user action 100) sends the user to sign in again, for request 71.
        broadcasts.sendBroadcastSync(new Intent("com.qualadex.ptce.SYNC_AUTHENTICATE").putExtra("key_user_action", 100));
        // The sign-in screen is started for a result, so it appears in the for-result queue, where
        // the request code can be read.
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        assertEquals(71, signIn.requestCode);
        assertEquals(UserAccountActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // The navigation item travels as a parcelable inside the bundle extra, and it carries the
        // user action from the broadcast on to the sign-in screen.
        NavigationItemAsset item = signIn.intent.getBundleExtra(FragmentFactory.KEY_INTENT_EXTRA)
                .getParcelable(FragmentFactory.KEY_NAVIGATION_ITEM_ASSET);
        assertEquals(100, item.getExtraBundle().getInt("key_user_action"));

        // Any other action does nothing.
        Intent last = shadow.peekNextStartedActivity();
        broadcasts.sendBroadcastSync(new Intent("com.qualadex.ptce.SYNC_AUTHENTICATE"));
        assertSame(last, shadow.peekNextStartedActivity());
    }

    @Test
    public void dialogLeavesDismissingToItsButtonWhenAsked() {
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        // A single array lets both lambdas write results: result[0] receives the positive button's
        // dialog interface, result[1] receives the value passed to the dismiss listener.
        Object[] result = new Object[2];
        CustomDialogFragment dialog = new CustomDialogFragment.Builder(activity)
                .setTitle(R.string.assistant)
                .setSubTitle("<b>Ready?</b>")
                .setExplicitlyDismissDialog(true)
                .setOnDismissListener(value -> result[1] = value)
                .setPositiveButton(R.string.choice_continue, (dialogInterface, which) -> result[0] = dialogInterface)
                .create();
        // The dialog is shown and the looper idled before the button is looked up, so the
        // fragment's dialog and its views exist by then.
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getDialog().findViewById(R.id.button_positive).performClick();
        assertSame(dialog, result[0]);
        // With explicit dismissal set, clicking the positive button runs its listener but leaves
        // the dialog open.
        assertTrue(dialog.getDialog().isShowing());
        // dismissWithResult(true) closes the dialog itself; the idle lets the dismiss listener run
        // before result[1] is checked.
        dialog.dismissWithResult(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, result[1]);
    }
}
