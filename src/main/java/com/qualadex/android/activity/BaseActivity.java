/*
 * Base activity shared by the app's screens. It inflates the subclass layout, reads the navigation
 * item and assets passed in the intent, and wires up the toolbar, the options menu, back handling
 * and two broadcast receivers. onCreate only builds these objects. onResume registers the
 * receivers, re-checks the sync upgrade flags kept in shared preferences and builds the draggable
 * assistant button. onPause undoes the registrations, closes any upgrading dialog without
 * restarting the screen, and flushes analytics with the time of that resume. Subclasses supply the
 * layout and can replace the menu and title hooks.
 */
package com.qualadex.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.CatalogHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.UserUtils;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.assistant.Assistant;
import com.qualadex.android.assistant.AssistantChatActivity;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.dialog.LoadingDialogFragment;
import com.qualadex.android.model.AnnotationAsset;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.Syncable;
import com.qualadex.android.ui.CustomBaseLayout;
import com.qualadex.android.ui.CustomCoordinatorLayout;
import com.urbanairship.UAirship;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Base {@link Activity}
 */
public abstract class BaseActivity extends AppCompatActivity {

    // Arguments
    public static final String ARGS_SPLASH_RESULTS = "args_splash_results";

    /**
     * The activity itself, set in onCreate. Helpers below use it as a Context and sometimes cast
     * it back to Activity.
     */
    protected Context mContext;
    protected FragmentManager mFragmentManager;
    protected CoordinatorLayout mCoordinatorLayout;
    /**
     * Looked up by the base_layout id and null when the subclass layout lacks that view. In that
     * case the upgrade FAB check and the whole assistant button are skipped.
     */
    @Nullable
    private CustomBaseLayout mCustomBaseLayout;
    /**
     * Built in onCreate, registered with LocalBroadcastManager in onResume and unregistered in
     * onPause, so it only reacts while the activity is in the foreground.
     */
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Stays null until setupToolbar finds an app bar. Every toolbar helper checks it first, so
     * layouts without an app bar just ignore those calls.
     */
    private ActionBar mActionBar;
    protected Toolbar mToolbar;
    private AppBarLayout mAppBarLayout;
    /**
     * Taken from the intent bundle, otherwise replaced by an empty instance, so it is never null
     * after onCreate. isUserAuthenticating reads its extra bundle without a null check.
     */
    protected NavigationItemAsset mNavigationItemAsset;
    /**
     * Never null after onCreate; an empty list stands for "no assets passed".
     */
    protected ArrayList<Asset> mAssets;
    /**
     * Non-null exactly while the upgrading dialog is showing. showAppIsUpgradingDialog uses this
     * to show the dialog only once and to cancel it only once.
     */
    private LoadingDialogFragment mLoadingDialog;
    /**
     * Mirrors the last show flag passed to showAppIsUpgradingDialog and is exposed through
     * isUpdateInProgress.
     */
    private boolean mContentUpdateInProgress;
    /**
     * Registered with the system, not the local broadcast manager, in onResume and removed in
     * onPause. It rebuilds the assistant button when connectivity changes.
     */
    private BroadcastReceiver connectivityReceiver;
    /**
     * Last position of the assistant button. It is restored from preferences, updated on every
     * drag move, and 0 on either axis means no saved position.
     */
    private float assistantX;
    private float assistantY;
    /**
     * Offset between the button's position and the finger's raw screen position at touch-down, so
     * dragging keeps the button under the same spot of the finger.
     */
    private float assistantDX;
    private float assistantDY;
    /**
     * Raw finger position at touch-down. ACTION_UP compares against it to decide whether a drag
     * was large enough to log.
     */
    private float assistantStartX;
    private float assistantStartY;
    /**
     * Set by any ACTION_MOVE and cleared on ACTION_UP, so taps without movement never log a move
     * event.
     */
    private boolean assistantMoveAction;
    /**
     * Wall-clock time of the latest onResume, handed to Analytics.flush in onPause.
     */
    private long appStartTime;

    /**
     * Layout resource inflated in onCreate. Views it lacks (base_layout, coordinator_layout,
     * app_bar, toolbar) come back null, and the features tied to them quietly turn off.
     */
    public abstract int getContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
        mContext = this;
        mFragmentManager = getSupportFragmentManager();
        // Must run before the findViewById calls and before setupToolbar, which all look up views
        // in this layout.
        setContentView(getContentView());
        mCustomBaseLayout = findViewById(R.id.base_layout);
        mCoordinatorLayout = findViewById(R.id.coordinator_layout);

        Intent intent = getIntent();
        // Extras arrive nested in a bundle under "key_intent_extra", not as top-level intent
        // extras. An intent without that bundle leaves both fields to the defaults below.
        Bundle bundle = intent.getBundleExtra("key_intent_extra");
        if (bundle != null) {
            mNavigationItemAsset = bundle.getParcelable("key_navigation_item_asset");
            mAssets = bundle.getParcelableArrayList("key_assets");
        }

        if (mNavigationItemAsset == null) {
            mNavigationItemAsset = new NavigationItemAsset();
        }
        if (mAssets == null) {
            mAssets = new ArrayList<>();
        }

        Debug.v("Navigation item: %s, assets: %s", mNavigationItemAsset, mAssets.size());

        // Runs after the navigation item is read, but the title is only cleared here. Subclasses
        // set the real title later through setToolbarTitle.
        setupToolbar();

        // Handles re-authentication requests, sync upgrade flags and the upgrade screen. Any other
        // action it receives is ignored.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Debug.v("Broadcast received: %s", intent);
                // A switch on a null String would throw, so broadcasts without an action are
                // dropped here.
                if (intent.getAction() == null) {
                    return;
                }
                switch (intent.getAction()) {
                    case "com.qualadex.ptce.SYNC_AUTHENTICATE":
                        Debug.v("Re-authenticate user request.");
                        // Skipped while the user is already on a sign-in or splash screen, so a
                        // second account screen is not launched on top of one that is
                        // authenticating.
                        if (!isUserAuthenticating()) {
                            // A missing extra falls back to 102. Only action 100 opens the sign-in
                            // screen; every other value does nothing.
                            final int userAction = intent.getIntExtra("key_user_action", 102);

                            switch (userAction) {
                                case 100:
                                    Debug.v("Requested user sign in.");
                                    // Passes this activity's own intent, the session-expired
                                    // message and the action code to the account screen launcher.
                                    FragmentFactory.startUserAccountActivityForResults(
                                            BaseActivity.this,
                                            BaseActivity.this.getIntent(),
                                            null,
                                            getString(R.string.ua_message_session_expired_please_sign_back_in),
                                            userAction);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;

                    // Both actions re-read the flags from shared preferences instead of the
                    // intent, so the preference values decide whether the dialog shows.
                    case "SYNC_FORCED_CONTENT_UPDATE":
                    case "SYNC_PRIORITY_ASSETS":
                        Debug.v();
                        checkForSyncUpgradeDialogStatus();
                        break;

                    case "broadcast_upgrade_screen":
                        Debug.v("Broadcast upgrade screen");
                        FragmentFactory.showUpgradeScreen(mContext);
                        break;
                }
            }
        };

        // Tied to this activity's lifecycle as owner, so the callback is dropped when the activity
        // is destroyed.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // An open fullscreen video takes the first back press, which only closes the
                // video.
                if (hideHTML5FullscreenVideo()) {
                    return;
                }
                int count = mFragmentManager.getBackStackEntryCount();
                Debug.v("count: %d", count);
                // With two or more back stack entries one is popped; with one or none the activity
                // finishes. For example, count 2 pops to 1, and count 1 finishes instead of
                // leaving an empty container.
                if (count > 1) {
                    mFragmentManager.popBackStackImmediate();
                } else {
                    finish();
                }
            }
        });

        // Registered with this activity as lifecycle owner. Menu creation goes through
        // inflateMenu, which subclasses can override.
        addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                inflateMenu(menu, menuInflater);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem item) {
                Debug.v();
                final int itemId = item.getItemId();
                if (itemId == android.R.id.home) {
                    // Up goes through the back dispatcher, so it closes a fullscreen video or pops
                    // the back stack exactly like the back button.
                    return onUpPressed();
                } else if (itemId == R.id.action_talk_to_an_expert) {
                    new Utils.SupportEmailIntentBuilder(BaseActivity.this).startIntent();
                    return true;
                } else if (itemId == R.id.user_account) {
                    NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                    navigationItemAsset.setNavigationDestination("user_account");
                    // Action 106 marks this as the profile path. isUserAuthenticating treats a
                    // UserAccountActivity opened with 106 as not authenticating.
                    navigationItemAsset.getExtraBundle().putInt("key_user_action", 106);
                    FragmentFactory.setFragment(BaseActivity.this, navigationItemAsset);
                    return true;
                } else if (itemId == R.id.action_search) {
                    NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                    navigationItemAsset.setNavigationDestination("search");
                    navigationItemAsset.setName(BaseActivity.this.getString(R.string.search));
                    FragmentFactory.setFragment(BaseActivity.this, navigationItemAsset);
                    return true;
                }
                return false;
            }
        }, this);

        // Rebuilds the assistant button with forceReset, because its grey or green background is
        // only chosen when the button is created.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                    Debug.v("Connectivity changed");
                    setupAssistant(true);
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        Debug.v();

        // Resets on every resume, so each flush in onPause covers one foreground period.
        appStartTime = System.currentTimeMillis();

        // Paired with the unregister in onPause, so each resume registers the receiver once.
        if (mBroadcastReceiver != null) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("SYNC_FORCED_CONTENT_UPDATE");
            intentFilter.addAction("SYNC_PRIORITY_ASSETS");
            intentFilter.addAction("com.qualadex.ptce.SYNC_UPDATE");
            intentFilter.addAction("com.qualadex.ptce.SYNC_AUTHENTICATE");
            intentFilter.addAction("broadcast_upgrade_screen");
            Debug.v("Registering receiver");
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mBroadcastReceiver, intentFilter);
        }

        // Broadcasts sent while paused were missed because the receiver was unregistered.
        // Re-reading the preference flags here catches up on them.
        checkForSyncUpgradeDialogStatus();

        if (mCustomBaseLayout != null) {
            // Checks whether the upgrade fab should be added to the view
            mCustomBaseLayout.checkUpgradeFAB(mContext);
        }

        // Registered on each resume and unregistered on each pause. Registrations must stay
        // balanced, because unregistering a receiver that is not registered throws.
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        // Update Assistant floating action button
        setupAssistant(false);
    }

    @Override
    public void onPause() {
        super.onPause();

        Debug.v();

        if (mBroadcastReceiver != null) {
            Debug.v("Unregistering receiver");
            // Dropped before the dialog teardown below, so no sync broadcast can reopen the dialog
            // while paused.
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
        }

        // Closes the upgrading dialog with reset false, so leaving the screen never restarts it.
        // onResume shows the dialog again if the flags are still set.
        showAppIsUpgradingDialog(false, false);
        Analytics.flush(this, appStartTime);
        // Matches the registration in onResume.
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 82 with a non-empty result is handled, and only the first grant result
        // is read.
        if (requestCode == 82 && grantResults.length > 0) {
            boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            Debug.v("Is notification permission granted: %b", granted);
            // Notifications are enabled only if UAirship has already taken off. A grant before
            // that changes nothing here.
            if (granted && UAirship.isFlying()) {
                UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save user action as none.
        outState.putInt("key_user_action", 102);

        // The user action key is written before super, so it ends up in the same bundle the
        // framework saves. 102 matches the default the auth broadcast uses when no action is
        // given.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Debug.v();
        // Rebuilds the assistant button so it is laid out again and its saved position is
        // rechecked against the new screen size.
        setupAssistant(true);
    }

    /**
     * Inflate the {@link Menu}.
     *
     * @param menu         Menu to populate.
     * @param menuInflater Menu inflater.
     */
    public void inflateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        // The product variable defaults to false, which gives the full base menu. When it is true,
        // only the profile menu is inflated.
        if (!AssetHelper.loadProductVar(mContext, getString(R.string.hide_overflow_menu), false)) {
            menuInflater.inflate(R.menu.menu_base, menu);
        } else {
            menuInflater.inflate(R.menu.menu_profile, menu);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Debug.v("requestCode: %d, resultCode: %d", requestCode, resultCode);
        switch (requestCode) {
            // Cancelling the account screen closes every activity in the task, not just this one.
            case FragmentFactory.REQUEST_USER_ACCOUNT:
                // Close the task if the user cancelled
                if (RESULT_CANCELED == resultCode) {
                    finishAffinity();
                }
                break;

            case FragmentFactory.REQUEST_CUSTOM_QUIZ_BUILDER:
                // A result without data or without its extra bundle is ignored. Otherwise the
                // analytics event depends on the result code.
                if (data == null) {
                    break;
                }
                Bundle bundle = data.getBundleExtra("key_intent_extra");
                if (bundle != null) {
                    // Stays 0 for result codes other than cancel and OK, and a 0 id suppresses the
                    // analytics event below.
                    int eventResId = 0;

                    switch (resultCode) {
                        case RESULT_CANCELED:
                            eventResId = R.string.event_abandoned_custom_quiz_creation;
                            break;

                        case RESULT_OK:
                            NavigationItemAsset navigationItemAsset = bundle.getParcelable("key_navigation_item_asset");
                            if (navigationItemAsset != null) {
                                // Navigates to the returned item before the event is logged. The
                                // event is still logged if the item is missing.
                                FragmentFactory.setFragment(this, navigationItemAsset);
                            }
                            eventResId = R.string.event_started_custom_quiz;
                            break;
                    }

                    @SuppressWarnings("unchecked")
                    HashMap<String, String> properties = (HashMap<String, String>) bundle.getSerializable("key_analytics_properties");
                    // The event is sent only when both an event and the properties map from the
                    // quiz builder are present.
                    if (eventResId != 0 && properties != null) {
                        Analytics.trackEvent(getString(eventResId), properties);
                    }
                }
                break;

            // Chain on success: returned navigation item, then its catalog page asset, then that
            // page's app dashboard asset, then the dashboard opens. A null at any step stops the
            // chain without navigating.
            case FragmentFactory.REQUEST_CATALOG_QUESTIONNAIRE:
                Debug.v("Catalog Questionnaire");

                // User has completed the questionnaire
                if (RESULT_OK == resultCode && data != null) {
                    Bundle questionnaireBundle = data.getBundleExtra("key_intent_extra");

                    Debug.v("bundle: %s", questionnaireBundle);

                    // Get the navigation asset so we can grab the catalog page asset to retrieve the Dashboard page asset id
                    NavigationItemAsset navigationItemAsset = questionnaireBundle.getParcelable("key_navigation_item_asset");

                    Debug.v("navigationItemAsset: %s", navigationItemAsset);

                    if (navigationItemAsset != null) {
                        // Get the content catalog page from the extra bundle
                        CatalogPageAsset catalogPageAsset = navigationItemAsset.getExtraBundle().getParcelable("key_extra_bundle_asset");

                        Debug.v("catalogPageAsset: %s", catalogPageAsset);

                        // Load the dashboard page
                        if (catalogPageAsset != null) {
                            // Looks up the dashboard by the catalog page id and returns null when
                            // the catalog has no dashboard.
                            BaseAsset appDashboardAsset = AssetHelper.loadCatalogAppDashboardAsset(mContext, catalogPageAsset.getId());

                            Debug.v("appDashboardAsset: %s", appDashboardAsset);

                            // App has dashboard - Open it
                            if (appDashboardAsset != null) {
                                CatalogHelper.openDashboard((Activity) mContext, appDashboardAsset.getId());
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Handles the toolbar up action as a back press.
     *
     * @return True, the event is always consumed.
     */
    public boolean onUpPressed() {
        // Routes the up action through the same back callback registered in onCreate.
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

    /**
     * Set toolbar title.
     *
     * @param title The html text to use for the ActionBar's title.
     */
    public void setToolbarTitle(@Nullable String title) {
        Debug.v("title: %s", title);
        // The title is parsed as HTML in compact mode. A null title stays null, which clears the
        // action bar title.
        final Spanned textSpanned = title != null ? Html.fromHtml(title, Html.FROM_HTML_MODE_COMPACT) : null;

        if (mActionBar != null) {
            // When displayToolbarTitle returns false, the action bar shows no title, but the
            // screen is still tagged for analytics below.
            mActionBar.setTitle(displayToolbarTitle() ? textSpanned : null);
        }

        // Only non-empty titles tag a screen, so the null title set by setupToolbar logs nothing.
        if (!TextUtils.isEmpty(textSpanned)) {
            Analytics.tagScreen(String.valueOf(textSpanned));
        }
    }

    /**
     * Can be overwritten to return boolean for displaying toolbar title.
     *
     * @return True to show title, false to hide it.
     */
    public boolean displayToolbarTitle() {
        // Hook for subclasses. The base class always shows the title.
        return true;
    }

    /**
     * Setup toolbar.
     */
    public void setupToolbar() {
        Debug.v();
        // Toolbar setup happens only when the layout has an app bar. The toolbar is then expected
        // in the same layout.
        mAppBarLayout = findViewById(R.id.app_bar);
        if (mAppBarLayout != null) {
            mToolbar = findViewById(R.id.toolbar);
            setSupportActionBar(mToolbar);

            mActionBar = getSupportActionBar();
            if (mActionBar != null) {
                // Clears the default title right after the action bar is attached.
                setToolbarTitle(null);
            }

            // Up navigation is on by default for every screen with an app bar.
            showHomeAsUp(true);
        }
    }

    /**
     * Show snackbar with the given message.
     *
     * @param messageResId Message string res id.
     */
    public void showMessage(@StringRes int messageResId) {
        Debug.v();
        showMessage(getString(messageResId));
    }

    /**
     * Show snackbar with the given message.
     *
     * @param message Message.
     */
    public void showMessage(@NonNull String message) {
        Debug.v();
        // An action text id of 0 means the snackbar gets no action button.
        showMessage(message, 0, null);
    }

    /**
     * Show snackbar on bottom of screen with message.
     *
     * @param message          Message to display in snackbar.
     * @param actionTextId     String res id to display as a button action in the snackbar.
     * @param actionClickListener Click listener to use for action.
     */
    public void showMessage(@NonNull String message, @StringRes int actionTextId, @Nullable View.OnClickListener actionClickListener) {
        Debug.v("message: %s", message);
        // Without a coordinator layout the message is dropped silently.
        if (mCoordinatorLayout != null) {
            final Snackbar snackbar = Snackbar.make(mCoordinatorLayout, message, Snackbar.LENGTH_LONG);
            if (actionTextId != 0) {
                // The listener may be null, in which case the action button is still shown.
                snackbar.setAction(actionTextId, actionClickListener);
            }
            snackbar.show();
        }
    }

    /**
     * Set the indicator to use to show the home as up state.
     *
     * @param iconResourceId Icon resource, or 0 to reset to default.
     */
    public void setHomeAsUpIndicator(@DrawableRes int iconResourceId) {
        Debug.v(iconResourceId);
        if (mActionBar != null) {
            // Ignored when there is no action bar.
            mActionBar.setHomeAsUpIndicator(iconResourceId);
        }
    }

    /**
     * Show or hide the home as up toolbar option.
     *
     * @param visible Show or hide.
     */
    public void showHomeAsUp(boolean visible) {
        Debug.v(visible);
        if (mActionBar != null) {
            // Display and click are toggled together, so the up icon is never shown without also
            // being enabled.
            mActionBar.setDisplayHomeAsUpEnabled(visible);
            mActionBar.setHomeButtonEnabled(visible);
            // The title margin changes only when the toolbar has a logo: a small margin when the
            // up arrow is visible, a large one when it is hidden.
            if (mToolbar != null && mToolbar.getLogo() != null) {
                mToolbar.setTitleMarginStart(getResources().getDimensionPixelSize(visible ? R.dimen.global_padding_small : R.dimen.global_padding_xlarge));
            }
        }
    }

    /**
     * Show or hide the toolbar.
     *
     * @param hidden Hide the toolbar or display it.
     */
    public void hideToolbar(boolean hidden) {
        Debug.v(hidden);
        if (mAppBarLayout != null) {
            // GONE, not INVISIBLE, so the content takes the app bar's space while hidden.
            mAppBarLayout.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Display annotation overlay.
     *
     * @param annotationAsset Annotation asset to show.
     * @param annotatedText    Annotation text to highlight.
     * @param asset           Source asset, if applicable.
     */
    public void showAnnotationOverlay(@NonNull AnnotationAsset annotationAsset, @Nullable String annotatedText, @Nullable Syncable asset) {
        Debug.v();
        if (mContext != null) {
            CoordinatorLayout coordinatorLayout = mCoordinatorLayout;
            // Only a CustomCoordinatorLayout can host the overlay, and the analytics event is sent
            // only when the overlay is shown.
            if (coordinatorLayout != null & coordinatorLayout instanceof CustomCoordinatorLayout) {
                CustomCoordinatorLayout customCoordinatorLayout = (CustomCoordinatorLayout) coordinatorLayout;
                customCoordinatorLayout.showAnnotationOverlay(annotationAsset, annotatedText);

                // The annotated text is stored even when null, and asset id and type are added
                // only when a source asset is given.
                HashMap<String, String> properties = new HashMap<>();
                properties.put(mContext.getString(R.string.property_annotation_id), String.valueOf(annotationAsset.getId()));
                properties.put(mContext.getString(R.string.property_annotated_text), annotatedText);
                if (asset != null) {
                    properties.put(mContext.getString(R.string.property_asset_id), String.valueOf(asset.getId()));
                    properties.put(mContext.getString(R.string.property_asset_type), asset.getType());
                }
                Analytics.trackEvent(mContext.getString(R.string.event_viewed_annotation), properties);
            }
        }
    }

    /**
     * Show html5 video fullscreen.
     *
     * @param view     Video view.
     * @param callback Callback for when completed.
     */
    public void showHTML5FullscreenVideo(@NonNull View view, WebChromeClient.CustomViewCallback callback) {
        Debug.v();
        if (mCoordinatorLayout != null) {
            // Inflated with the coordinator as parent so it gets layout params, but attached by
            // hand afterwards. The callback is kept as the view's tag so hideHTML5FullscreenVideo
            // can reach it.
            ViewGroup videoOverlay = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.view_video_fullscreen, mCoordinatorLayout, false);
            videoOverlay.setTag(callback);
            ViewGroup videoHolder = videoOverlay.findViewById(R.id.video_holder);
            videoHolder.addView(view);
            mCoordinatorLayout.addView(videoOverlay);
            // Hides the status and navigation bars while the video fills the screen.
            // hideHTML5FullscreenVideo restores them.
            hideSystemUi();
        }
    }

    /**
     * Hide html5 video fullscreen.
     *
     * @return True if hidden, false if not.
     */
    public boolean hideHTML5FullscreenVideo() {
        Debug.v();
        boolean successful = false;
        if (mCoordinatorLayout != null) {
            // Found by the video_overlay id, so the root of the fullscreen video layout must carry
            // that id and the callback tag set in showHTML5FullscreenVideo.
            View videoOverlay = mCoordinatorLayout.findViewById(R.id.video_overlay);
            if (videoOverlay != null) {
                WebChromeClient.CustomViewCallback callback = (WebChromeClient.CustomViewCallback) videoOverlay.getTag();
                // The web client is told the custom view is gone before the overlay is removed and
                // the system bars come back.
                callback.onCustomViewHidden();
                mCoordinatorLayout.removeView(videoOverlay);
                showSystemUi();
                successful = true;
            }
        }
        Debug.v("successful: %b", successful);
        // True tells the back callback that the press has been used up.
        return successful;
    }

    @Nullable
    public CoordinatorLayout getCoordinatorLayout() {
        return mCoordinatorLayout;
    }

    @Nullable
    public CustomBaseLayout getCustomBaseLayout() {
        return mCustomBaseLayout;
    }

    /**
     * True on the splash screen, or on the account screen unless it was opened with action 106.
     * For example, the account screen with action 100 gives true, and with 106 gives false.
     */
    private boolean isUserAuthenticating() {
        Debug.v();
        final boolean isSplashActivity = mContext instanceof SplashActivity;
        final boolean isUserAccountActivity = mContext instanceof UserAccountActivity;
        final boolean isUserProfile = isUserAccountActivity && mNavigationItemAsset.getExtraBundle().getInt("key_user_action") == 106;

        Debug.v("Splash: %b, UserAccount: %b, Profile: %b", isSplashActivity, isUserAccountActivity, isUserProfile);

        final boolean userIsAuthenticating = isSplashActivity || (isUserAccountActivity && !isUserProfile);

        Debug.v("userIsAuthenticating: %b", userIsAuthenticating);
        return userIsAuthenticating;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupAssistant(boolean forceReset) {
        Debug.v();

        // Returns early when there is no base layout to hold the button, or on screens that never
        // show the assistant.
        if (mCustomBaseLayout == null
                || this instanceof AssistantChatActivity
                || this instanceof UserAccountActivity
                || this instanceof SplashActivity
                || this instanceof UpgradeActivity
                || this instanceof TiersUpgradeActivity
                || this instanceof TieredSubscriptionActivity
                || this instanceof FullscreenActivity) {

            // Exit if our container view is missing or the assistant button isn't shown on this screen.
            return;
        }

        Debug.v("Adding Assistant FAB");

        // The button is shown only when the settings switch is on and the assistant reports it is
        // available. Otherwise any existing button is removed.
        boolean isAssistantEnabled = Assistant.Companion.isAssistantSettingsEnabled(mContext);
        Debug.v("isAssistantEnabled: %b", isAssistantEnabled);

        // The button is found by the same tag it is given on creation, so repeated calls reuse an
        // existing button instead of adding a second one.
        ExtendedFloatingActionButton floatingAssistantActionButton = mCustomBaseLayout.findViewWithTag(mContext.getString(R.string.assistant));
        Debug.v("floatingAssistantActionButton: %s", floatingAssistantActionButton);

        // If assistant is enabled in settings and available.
        if (isAssistantEnabled && Assistant.Companion.isAvailable()) {
            // A forced reset drops the existing button so the code below rebuilds it with fresh
            // colors and a fresh saved position.
            if (forceReset && floatingAssistantActionButton != null) {
                mCustomBaseLayout.removeView(floatingAssistantActionButton);
                floatingAssistantActionButton = null;
            }
            if (floatingAssistantActionButton == null) {
                // Only add if not already added
                floatingAssistantActionButton = new ExtendedFloatingActionButton(this);
                floatingAssistantActionButton.setTag(mContext.getString(R.string.assistant));
                floatingAssistantActionButton.setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_assistant));
                floatingAssistantActionButton.setBackgroundColor(ContextCompat.getColor(this, R.color.mastery_green));
                floatingAssistantActionButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.white)));
                // The grey offline color is chosen only at creation. Later connectivity changes
                // recolor it through the forced rebuild.
                if (!Utils.isNetworkAvailable(mContext)) {
                    floatingAssistantActionButton.setBackgroundColor(ContextCompat.getColor(this, R.color.mastery_grey));
                }
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // The button is anchored to the right edge, vertically centered, and sized as a
                // square using the upgrade FAB height.
                layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.fab_upgrade_margin_vertical);
                layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.fab_upgrade_margin_vertical);
                layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.fab_upgrade_margin_horizontal);
                layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.fab_upgrade_margin_horizontal);
                layoutParams.width = getResources().getDimensionPixelSize(R.dimen.fab_upgrade_height);
                layoutParams.height = getResources().getDimensionPixelSize(R.dimen.fab_upgrade_height);
                floatingAssistantActionButton.setLayoutParams(layoutParams);

                // Restore fab x,y positions
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                // A 0 default on either axis later means no saved position, so the button stays at
                // its gravity position.
                assistantX = sharedPreferences.getFloat("assistant_x", 0.0f);
                assistantY = sharedPreferences.getFloat("assistant_y", 0.0f);
                Debug.v("assistantX: %f, assistantY: %f", assistantX, assistantY);

                // The gesture detector turns the raw touches into taps. onSingleTapConfirmed fires
                // only once a tap cannot be part of a double tap, and drags never fire it.
                GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapConfirmed(@NonNull MotionEvent e) {
                        // Handle click
                        Debug.v("assistant click");
                        if (!Utils.isNetworkAvailable(mContext)) {
                            // Display no connection toast
                            Toast.makeText(mContext, R.string.check_your_internet_connection, Toast.LENGTH_SHORT).show();
                        } else {

                            // The disclaimer is shown until it has been accepted twice. The
                            // counter only rises when Continue is pressed, so the third accepted
                            // tap opens the assistant directly and dismissed dialogs do not count.
                            int numDisplayed = sharedPreferences.getInt("assistant_disclaimer_num_displayed", 0);
                            if (numDisplayed < 2) {
                                // Display disclaimer
                                new CustomDialogFragment.Builder(mContext)
                                        .setTitle(R.string.assistant)
                                        .setSubTitle(mContext.getString(R.string.assistant_disclaimer) + "<br>\n<br>\n" + mContext.getString(R.string.assistant_disclaimer_settings))
                                        .setIcon(R.drawable.ic_assistant)
                                        .setIconHeight(R.dimen.start_widget_icon_size)
                                        .setPositiveButton(R.string.choice_continue, (dialog, which) -> {
                                            openAssistant();
                                            sharedPreferences.edit().putInt("assistant_disclaimer_num_displayed", numDisplayed + 1).apply();
                                        })
                                        .create().show();
                            } else {
                                openAssistant();
                            }
                        }
                        return true;
                    }
                });

                // Every path returns false, so the button's own touch handling still runs after
                // this listener.
                floatingAssistantActionButton.setOnTouchListener((v, e) -> {
                    // Pass along MotionEvent
                    gestureDetector.onTouchEvent(e);

                    switch (e.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            // Move - Give touched view x & y position to diff event positions
                            assistantDX = v.getX() - e.getRawX();
                            assistantDY = v.getY() - e.getRawY();

                            // Record action start positions
                            assistantStartX = e.getRawX();
                            assistantStartY = e.getRawY();
                            break;

                        case MotionEvent.ACTION_MOVE:
                            // Remember this is a move action
                            assistantMoveAction = true;
                            // Move displaying view's x and y
                            assistantX = e.getRawX() + assistantDX;
                            assistantY = e.getRawY() + assistantDY;
                            v.setX(assistantX);
                            v.setY(assistantY);
                            // Save the assistant x & y positions
                            sharedPreferences.edit().putFloat("assistant_x", assistantX).putFloat("assistant_y", assistantY).apply();
                            break;

                        case MotionEvent.ACTION_UP:
                            // Log move action to analytics
                            if (assistantMoveAction) {
                                assistantMoveAction = false;
                                float dx = assistantStartX - e.getRawX();
                                float dy = assistantStartY - e.getRawY();
                                // Only track if user has moved the button a good bit
                                if (Math.abs(dx) > 20 || Math.abs(dy) > 20) {
                                    HashMap<String, String> properties = new HashMap<>();
                                    properties.put(getString(R.string.property_value), String.format(Locale.getDefault(), "X: %.0f, Y%.0f", assistantX, assistantY));
                                    Analytics.trackEvent(getString(R.string.event_ai_assistant_moved_fab), properties);
                                }
                            }
                            break;

                        default:
                            return false;
                    }

                    return false;
                });
                // Kept invisible until the post below has applied the saved position, so the
                // button does not flash at its default spot first.
                floatingAssistantActionButton.setVisibility(View.INVISIBLE);
                mCustomBaseLayout.addView(floatingAssistantActionButton);

                final ExtendedFloatingActionButton addedAssistantButton = floatingAssistantActionButton;
                // The posted task runs after layout, once the button has been measured and placed.
                mCustomBaseLayout.post(() -> {
                    // Layout is now complete

                    // Get current screen size
                    int width, height;
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    width = displayMetrics.widthPixels;
                    height = displayMetrics.heightPixels;
                    Debug.v("assistant screen width: %d, assistant screen height: %d", width, height);
                    // If assistant x & y have saved values
                    if (assistantX != 0 && assistantY != 0) {
                        // Ensure saved x & y are contained within screen bounds
                        if (Float.compare(width, assistantX) > 0
                                && Float.compare(height, assistantY) > 0) {
                            Debug.v("assistant - applying saved fab location");
                            addedAssistantButton.setX(assistantX);
                            addedAssistantButton.setY(assistantY);
                        }
                    }
                    // The button is shown whether or not a saved position was applied.
                    addedAssistantButton.setVisibility(View.VISIBLE);
                });
            }
        } else {
            // Remove if displaying on screen
            if (floatingAssistantActionButton != null) {
                // Runs only when a button is present, so disabling the assistant takes the button
                // off screens where it was showing.
                mCustomBaseLayout.removeView(floatingAssistantActionButton);
            }
        }
    }

    private void openAssistant() {
        Debug.v();
        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setNavigationDestination("internal_assistant_chat");
        // On the pager screen the flashcard currently shown is passed along. The size check skips
        // this when the current index is past the end of the list.
        if (this instanceof ViewPagerActivity) {
            ViewPagerActivity viewPagerActivity = (ViewPagerActivity) this;
            if (viewPagerActivity.mAssets != null && viewPagerActivity.mAssets.size() > viewPagerActivity.mCurrentIndex) {
                Asset asset = viewPagerActivity.mAssets.get(viewPagerActivity.mCurrentIndex);
                if (asset instanceof FlashcardAsset) {
                    FlashcardAsset flashcardAsset = (FlashcardAsset) asset;
                    navigationItemAsset.getExtraBundle().putParcelable("key_extra_bundle_asset", flashcardAsset);
                }
            }
        }
        // mContext is this activity, so the cast always holds.
        FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);
        HashMap<String, String> params = new HashMap<>();
        params.put(getString(R.string.property_value), this.getClass().getSimpleName());
        Analytics.trackEvent(mContext.getString(R.string.event_ai_assistant_clicked_fab), params);
    }

    private void hideSystemUi() {
        Debug.v();
        // Set the IMMERSIVE flag and hide the navigation and status bars.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void showSystemUi() {
        Debug.v();
        // Replaces all earlier flags, which clears the immersive and hiding flags set by
        // hideSystemUi.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * Get the status of the content update.
     *
     * @return boolean is sync in progress.
     */
    public boolean isUpdateInProgress() {
        return mContentUpdateInProgress;
    }

    /**
     * Either preference flag shows the upgrading dialog, and reset true means clearing both flags
     * restarts the activity once the open dialog closes.
     */
    public void checkForSyncUpgradeDialogStatus() {
        Debug.v();

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean forcedContentUpdate = sharedPreferences.getBoolean("SYNC_FORCED_CONTENT_UPDATE", false);
        final boolean prioritizedAssets = sharedPreferences.getBoolean("SYNC_PRIORITY_ASSETS", false);

        // Show or hide the upgrade dialog, resetting the activity once the upgrade is done
        showAppIsUpgradingDialog(forcedContentUpdate || prioritizedAssets, true);
    }

    @SuppressLint("ApplySharedPref")
    private void showAppIsUpgradingDialog(boolean show, boolean reset) {
        Debug.v("contentUpdateInProgress: %s, allowRestart: %b", show, reset);

        // Stored first, so isUpdateInProgress right below reflects this call.
        mContentUpdateInProgress = show;

        if (isUpdateInProgress()) {
            // The dialog is created only once, so repeated broadcasts do not stack dialogs.
            if (mLoadingDialog == null) {
                mLoadingDialog = LoadingDialogFragment.newInstance(getString(R.string.app_is_upgrading));
                mLoadingDialog.show(mContext);
            }
        } else if (mLoadingDialog != null) {
            mLoadingDialog.cancel();
            mLoadingDialog = null;

            if (reset) {
                // Start a fresh activity once the upgrade is complete
                UserUtils.resetActivity(this);
            }
        }
    }
}
