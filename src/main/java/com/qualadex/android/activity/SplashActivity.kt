/*
 * Runs the splash screen: fades in the logo, name and an optional review, starts loading data
 * through the view model, and then sends the user to sign-in or to the home screen. Three events
 * feed one gate, launchActivity: the end of the intro animation, each result from the view model's
 * data, and the end of the onboarding video. The flags shared by these events decide what happens.
 * Nothing moves on until the animation has ended and no video is playing. Users without an
 * authentication token see the onboarding video once and then the account screen, whose result
 * reloads the data. Users with a token go to home, possibly through the onboarding questionnaire
 * first.
 */
package com.qualadex.android.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RatingBar
import android.widget.TextView

import androidx.activity.viewModels
import androidx.constraintlayout.widget.Group
import androidx.core.os.bundleOf
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.preference.PreferenceManager

import com.apptimize.Apptimize
import com.qualadex.android.AppUpdateService
import com.qualadex.android.AssetFactory
import com.qualadex.android.AssetHelper
import com.qualadex.android.ChecklistHelper
import com.qualadex.android.Debug
import com.qualadex.android.FragmentFactory
import com.qualadex.android.R
import com.qualadex.android.RateLimitHelper
import com.qualadex.android.SplashResults
import com.qualadex.android.UserHelper
import com.qualadex.android.Utils
import com.qualadex.android.analytics.Analytics
import com.qualadex.android.model.SplashScreenTextAsset
import com.qualadex.android.viewmodel.SplashActivityViewModel

class SplashActivity : BaseActivity() {
    /**
     * The view model is built by its own Factory, with a RepositoryImpl passed in through the
     * creation extras.
     */
    private val splashActivityViewModel by viewModels<SplashActivityViewModel>(
        extrasProducer = {
            SplashActivityViewModel.creationExtras(
                SplashActivityViewModel.RepositoryImpl()
            )
        },
        factoryProducer = { SplashActivityViewModel.Factory }
    )

    /**
     * Set once the whole AnimatorSet ends, including the slower made_by_hlt fade.
     */
    private var isAnimationCompleted: Boolean = false
    /**
     * Set each time the view model emits data, not just the first time, so a reload after sign-in
     * counts as loading done again.
     */
    private var isLoadingCompleted: Boolean = false
    private var isOnboardingVideoCompleted: Boolean = false
    /**
     * Becomes true as soon as the video check starts, even before a video resource is known to
     * exist, so launchActivity holds back while the check runs.
     */
    private var isOnboardingVideoPlaying: Boolean = false
    /**
     * Latest view model result; launchHomeActivity reads it and passes it on.
     */
    private var splashResults: SplashResults? = null

    private lateinit var loadingScreen: View
    private lateinit var playerGroup: Group

    public override fun getContentView(): Int {
        return R.layout.activity_splash
    }

    @SuppressLint("DiscouragedApi")
    private fun checkForOnboardingVideo() {
        Debug.v()
        // If no resource is found, the else branch clears this flag again through
        // onboardingVideoCompleted, which calls launchActivity again.
        isOnboardingVideoPlaying = true
        val resId =
            resources.getIdentifier("onboarding_video", "raw", "com.qualadex.ptce")
        // getIdentifier returns 0 when there is no raw resource with this name in that package.
        if (resId != 0) {
            // Resource exists, show player
            playerGroup.visibility = View.VISIBLE
            val skipButton = findViewById<View>(R.id.player_skip)
            val playerView = findViewById<PlayerView>(R.id.player_view)
            val player = ExoPlayer.Builder(mContext).build()
            playerView.player = player
            playerView.alpha = 0.0f
            playerView.animate()
                .alpha(1.0f).duration = resources.getInteger(R.integer.splash_screen_animation_duration)
                .toLong()
            skipButton.alpha = 0.0f
            skipButton.animate()
                .alpha(0.6f).duration = resources.getInteger(R.integer.splash_screen_animation_duration).toLong()
            player.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_ENDED) {
                        // The player is released here, on skip and, while still playing, when
                        // the screen is destroyed; end and skip both go on to
                        // onboardingVideoCompleted, which clears the playing flag and hides the
                        // player group.
                        player.release()
                        onboardingVideoCompleted()
                    }
                }
            })
            // Releases the player if the screen is destroyed mid-playback; once end or skip has
            // cleared the flag, the player is not released a second time.
            lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    if (isOnboardingVideoPlaying) player.release()
                }
            })
            skipButton.setOnClickListener {
                Debug.v("Skipped Video")
                player.stop()
                player.release()
                // Position is in milliseconds and is cut to whole seconds, so 12,500 ms is sent as
                // "12".
                val properties = mapOf(
                    getString(R.string.property_duration) to (player.currentPosition / 1000).toString()
                )
                val trackEvent = getString(R.string.event_skipped_onboarding_video)
                Analytics.trackEvent(trackEvent, properties)
                onboardingVideoCompleted()
            }
            // Plays the raw resource by its numeric id through an android.resource URI.
            val mediaItem = MediaItem.fromUri(Uri.parse("android.resource://com.qualadex.ptce/$resId"))
            player.setMediaItem(mediaItem)
            player.prepare()
            player.play()
        } else {
            onboardingVideoCompleted()
        }
    }

    /**
     * Returns null when there is no active user (id 0 or below). Otherwise it returns "paid" when
     * the upgrade status is NO_UPGRADE_AVAILABLE or NOT_UPGRADEABLE_APP, and "free" for any other
     * status.
     */
    private fun determineUserSegment(): String? {
        val userId = UserHelper.getActiveUser(mContext)
        Debug.v("userId: %d", userId)
        return if (userId > 0) {
            val status = UserHelper.getUpgradeStatus(mContext)
            Debug.v("upgradeStatus: %s", status.status)
            when (status.status) {
                UserHelper.UpgradeStatus.Status.NO_UPGRADE_AVAILABLE,
                UserHelper.UpgradeStatus.Status.NOT_UPGRADEABLE_APP -> "paid"
                else -> "free"
            }
        } else {
            null
        }
    }

    /**
     * Picks a random splash review from the product variable's JSON. Returns null if the variable
     * is missing, if parsing throws (the exception is only logged), or if no asset matches the
     * segment.
     */
    private fun getSplashScreenTextAsset(): SplashScreenTextAsset? {
        Debug.v()
        var splashScreenTextAsset: SplashScreenTextAsset? = null
        try {
            val splashScreenTextJsonString = AssetHelper.loadProductVar(
                mContext,
                getString(R.string.splash_screen_text),
                null
            )
            Debug.v("splashScreenTextJsonString: %s", splashScreenTextJsonString)
            if (splashScreenTextJsonString != null) {
                val assets = AssetFactory.createAssetsFromResponse(
                    SplashScreenTextAsset::class.java,
                    splashScreenTextJsonString
                ).assets
                Debug.v("all assets: %s", assets)
                val segment = determineUserSegment()
                Debug.v("segment: %s", segment)
                // Assets with no segment always qualify. For example, with assets segmented null,
                // "paid" and "free" and a paid user, the null and "paid" assets remain. With no
                // active user the segment is null, so only the unsegmented asset remains.
                val segmentedAssets = assets.filter { asset ->
                    asset.segment == null || asset.segment == segment
                }
                Debug.v("segmented assets: %s", segmentedAssets)
                // randomOrNull gives null on an empty list, so no review is shown.
                splashScreenTextAsset = segmentedAssets.randomOrNull()
            }
        } catch (e: Exception) {
            Debug.v(e)
        }
        return splashScreenTextAsset
    }

    /**
     * Gate called after each of the three completion events and after a questionnaire result; each
     * call checks the flags again, so the order in which those events arrive does not matter.
     */
    private fun launchActivity() {
        Debug.v(
            "isAnimationCompleted: %b, isLoadingCompleted: %b, isOnboardingVideoCompleted: %b, isOnboardingVideoPlaying: %b",
            isAnimationCompleted, isLoadingCompleted, isOnboardingVideoCompleted, isOnboardingVideoPlaying
        )
        checkForSyncUpgradeDialogStatus()
        if (isUpdateInProgress) {
            Debug.v("Update in progress. Ignoring start.")
        } else {
            // Without a finished animation, or with a video still playing, the call does nothing;
            // the next completion event calls in again.
            if (isAnimationCompleted && !isOnboardingVideoPlaying) {
                val userId = UserHelper.getActiveUser(this)
                val user = AssetHelper.loadUser(this, userId)
                Debug.v("user: %s", user)
                if (user?.authenticationToken == null) {
                    // With no token, the first pass runs the video check. Only after the video has
                    // finished or been skipped, and data has loaded, does the account screen
                    // start.
                    if (!isOnboardingVideoCompleted) {
                        checkForOnboardingVideo()
                    } else if (isLoadingCompleted) {
                        // Set the subscription purchase order attribute for new segments
                        val purchaseOrderFree = AssetHelper.loadPurchaseOrderFree(contentResolver)
                        if (purchaseOrderFree != null) {
                            Apptimize.setUserAttribute(
                                getString(R.string.property_subscription_purchase_order),
                                purchaseOrderFree.name
                            )
                        }
                        // Set the trial attribute for new segments
                        val trial = false
                        Apptimize.setUserAttribute(getString(R.string.trial), trial)
                        val userAction: Int
                        val activityUri = intent.data
                        val adminLogin = Utils.isAdminLoginDeeplinkUri(activityUri)
                        // 107 is used for admin login deep links and 105 otherwise; both go to
                        // startUserAccountActivityForResults as the sign-in screen's user action.
                        userAction = if (adminLogin) {
                            107
                        } else {
                            105
                        }
                        FragmentFactory.startUserAccountActivityForResults(
                            this, intent, null, null, userAction
                        )
                        // Fades the loading background in after the delay while the account screen
                        // opens.
                        loadingScreen.animate()
                            .alpha(1.0f)
                            .setDuration(
                                resources.getInteger(R.integer
                                    .splash_screen_animation_duration).toLong()
                            ).setStartDelay(
                                resources.getInteger(R.integer
                                    .splash_screen_animation_delay_1).toLong()
                            ).start()
                    }
                } else if (isLoadingCompleted) {
                    RateLimitHelper.initUserSession(mContext, user)
                    launchHomeActivity()
                }
            }
        }
    }

    /**
     * When a questionnaire item is pending, the questionnaire opens and home is not started. Its
     * OK result clears the item and calls launchActivity, which comes back here and goes on to
     * home.
     */
    private fun launchHomeActivity() {
        // With no results, the questionnaire and Onboarding checklist steps are skipped, but the
        // AddOn checklist and home launch still happen.
        splashResults?.apply {
            val activityResultCode = userAccountResultCode
            val navigationItem = questionnaireNavigationItem
            if (navigationItem != null) {
                FragmentFactory.startOnboardingQuestionnaireForResults(
                    this@SplashActivity, navigationItem, null
                )
                return
            }
            // Onboarding checklist for these account result codes
            when (activityResultCode) {
                UserAccountActivity.RESULT_SIGNED_UP,
                205,
                207 -> {
                    ChecklistHelper.createNewClassificationChecklistState(
                        mContext, "Onboarding"
                    )
                }
            }
        }
        // Add-on specific checklist
        ChecklistHelper.createNewClassificationChecklistState(mContext, "AddOn")
        FragmentFactory.startHomeActivity(this, intent, splashResults, null)
    }

    /**
     * The results arrive through the data LiveData observed in onCreate, not as a return value.
     */
    private fun loadData(extras: Bundle?) {
        splashActivityViewModel.loadData(
            mContext,
            extras,
            intent.data
        )
    }

    /**
     * Shared end point for a finished, skipped or missing video.
     */
    fun onboardingVideoCompleted() {
        Debug.v()
        isOnboardingVideoCompleted = true
        isOnboardingVideoPlaying = false
        playerGroup.visibility = View.GONE
        launchActivity()
    }

    @SuppressLint("ApplySharedPref")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Debug.v("requestCode: %d, resultCode: %d", requestCode, resultCode)
        // Result codes not listed for the account request cause no reload, so the screen stays on
        // the splash.
        when (requestCode) {
            FragmentFactory.REQUEST_USER_ACCOUNT -> {
                when (resultCode) {
                    UserAccountActivity.RESULT_SIGNED_IN,
                    UserAccountActivity.RESULT_SIGNED_UP,
                    UserAccountActivity.RESULT_ADMIN_SIGNED_IN,
                    205,
                    206,
                    207 -> {
                        // Passes the account result code to the view model in the extras, in place
                        // of the launch intent's extras.
                        val bundle = bundleOf(getString(R.string.property_result_code) to resultCode)
                        loadData(bundle)
                    }
                }
            }
            FragmentFactory.REQUEST_ONBOARDING_QUESTIONNAIRE -> {
                if (RESULT_OK == resultCode) {
                    // Clearing the item stops launchHomeActivity from opening the questionnaire
                    // again.
                    splashResults?.let {
                        it.questionnaireNavigationItem = null
                    }
                    launchActivity()
                } else {
                    // Any result other than OK from the questionnaire closes the splash screen.
                    finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Debug.v()
        // Collects every fade that must finish before the splash counts as done;
        // setupSplashScreenText may add the review fade to it.
        val animators = ArrayList<Animator>()
        val set = AnimatorSet()
        // The listener fires once, after the longest animator in the set ends.
        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                Debug.v("Splash animation completed")
                isAnimationCompleted = true
                launchActivity()
            }
        })
        val logo = findViewById<View>(R.id.icon)
        logo.alpha = 0.0f
        val text = findViewById<View>(R.id.name)
        text.alpha = 0.0f
        var animator = ObjectAnimator.ofFloat(logo, "alpha", 1.0f).also {
            it.startDelay = resources.getInteger(R.integer.splash_screen_animation_delay_1).toLong()
            it.duration = resources.getInteger(R.integer.splash_screen_animation_duration).toLong()
        }
        animators.add(animator)
        animator = ObjectAnimator.ofFloat(text, "alpha", 1.0f).also {
            it.startDelay = resources.getInteger(R.integer.splash_screen_animation_delay_1).toLong()
            it.duration = resources.getInteger(R.integer.splash_screen_animation_duration).toLong()
        }
        animators.add(animator)
        loadingScreen = findViewById(R.id.loading_bg)
        playerGroup = findViewById(R.id.player)

        setupSplashScreenText(animators)
        // The set's total duration is read only after the text fades are added, so it covers them
        // and their start delays.
        set.playTogether(animators)
        val madeByHlt = findViewById<View>(R.id.made_by_hlt)
        animator = ObjectAnimator.ofFloat(madeByHlt, "alpha", 0.3f)
        // The brand fade lasts the full intro plus the pause, so it ends last and sets when the
        // animation counts as complete. For example, a 1500 ms set and a 500 ms pause give a 2000
        // ms fade.
        animator.duration = set.totalDuration + resources.getInteger(R.integer.splash_screen_animation_duration_pause)
        set.playTogether(animator)
        set.start()
        Debug.v("Animation started")
        // Each emission stores the results and goes through the launch gate again.
        splashActivityViewModel.data.observe(this) {
            splashResults = it
            isLoadingCompleted = true
            launchActivity()
        }
        loadData(intent.extras)

        val lastOpened = System.currentTimeMillis()
        PreferenceManager.getDefaultSharedPreferences(mContext).apply {
            // Records the launch time in milliseconds in default shared preferences under
            // KEY_LAST_OPENED_APP.
            edit().putLong(KEY_LAST_OPENED_APP, lastOpened).apply()
        }
        val analyticsParams = intent.getSerializableExtra("bundle_extras_analytics_resume_app_widget_click")
        // Only a HashMap extra is tracked; its entries become the event properties.
        if (analyticsParams is HashMap<*, *>) {
            val trackEvent = getString(R.string.event_opened_app_from_widget)
            val properties: Map<String?, String?> = analyticsParams as Map<String?, String?>
            Analytics.trackEvent(trackEvent, properties)
        }
        // Opened from the app update push notification
        if ("com.qualadex.ptce.app_update_push_notification" == intent.action) {
            AppUpdateService.notificationClicked(mContext, intent)
        }
    }

    override fun onPause() {
        super.onPause()
        Debug.v()
    }

    override fun onResume() {
        super.onResume()
        Debug.v()
        val splashScreenTag = getString(R.string.screen_tag_splash_screen)
        Analytics.tagScreen(splashScreenTag)
    }

    /**
     * Adds the review fade to the caller's list, so it runs inside the same AnimatorSet and delays
     * its completion.
     */
    private fun setupSplashScreenText(animators: ArrayList<Animator>) {
        val splashScreenTextAsset = getSplashScreenTextAsset()
        if (splashScreenTextAsset != null) {
            // The flag goes on the intent that is later passed to the account and home screens.
            intent.putExtra(ARGS_AB_TEST_REVIEWS, true)
            val review = findViewById<View>(R.id.review)
            review.visibility = View.VISIBLE
            review.alpha = 0.0f
            val animator = ObjectAnimator.ofFloat(review, "alpha", 1.0f).also {
                it.startDelay = resources.getInteger(R.integer.splash_screen_animation_delay_2).toLong()
                it.duration = resources.getInteger(R.integer.splash_screen_animation_duration).toLong()
            }
            animators.add(animator)
            // Title
            var text = splashScreenTextAsset.title
            // Each review field is shown only when it is non-null and non-empty; empty fields stay
            // hidden.
            if (text != null && text.isNotEmpty()) {
                val title = findViewById<TextView>(R.id.title)
                title.visibility = View.VISIBLE
                title.text = splashScreenTextAsset.title
            }
            // Rating
            val rating = splashScreenTextAsset.rating
            // A rating of zero or less leaves the bar hidden.
            if (rating > 0) {
                val ratingBar = findViewById<RatingBar>(R.id.rating)
                ratingBar.visibility = View.VISIBLE
                ratingBar.rating = splashScreenTextAsset.rating
            }
            // Text
            text = splashScreenTextAsset.text
            if (text != null && text.isNotEmpty()) {
                val reviewText = findViewById<TextView>(R.id.text)
                reviewText.visibility = View.VISIBLE
                reviewText.text = splashScreenTextAsset.text
            }
            // Author
            text = splashScreenTextAsset.author
            if (text != null && text.isNotEmpty()) {
                val author = findViewById<TextView>(R.id.author)
                author.visibility = View.VISIBLE
                author.text = splashScreenTextAsset.author
            }
            // Date
            text = splashScreenTextAsset.date
            if (text != null && text.isNotEmpty()) {
                val date = findViewById<TextView>(R.id.date)
                date.visibility = View.VISIBLE
                date.text = splashScreenTextAsset.date
            }
        }
    }

    companion object {
        /**
         * Intent extra set to true when a splash review was shown.
         */
        const val ARGS_AB_TEST_REVIEWS = "args_ab_test_reviews"
        const val KEY_LAST_OPENED_APP = "LastOpenedApp"
    }
}
