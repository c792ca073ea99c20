/*
 * Holds the splash screen's view model and the repository that builds its SplashResults. loadData
 * stores the launch Bundle and Uri on the RepositoryImpl before handing off to BaseViewModel, and
 * getData later reads both. getData reloads cached app data, syncs flashcard states for the active
 * user and acknowledges owned Play Billing purchases. It then decides whether the upgrade and
 * onboarding upgrade screens should show. The billing helpers turn callback-based BillingClient
 * calls into suspending calls through one shared continuation wrapper.
 */
package com.qualadex.android.viewmodel

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.apptimize.Apptimize
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.PurchaseHelper
import com.qualadex.android.PurchaseOrderHelper
import com.qualadex.android.QuestionnaireHelper
import com.qualadex.android.R
import com.qualadex.android.SplashResults
import com.qualadex.android.StudyGoalHelper
import com.qualadex.android.TodoListHelper
import com.qualadex.android.UserHelper
import com.qualadex.android.UserUtils
import com.qualadex.android.Utils
import com.qualadex.android.activity.UserAccountActivity
import com.qualadex.android.analytics.Analytics
import com.qualadex.android.model.App
import com.qualadex.android.model.FlashcardStatus
import com.qualadex.android.model.PreferredPOConfig
import com.qualadex.android.model.UserAsset
import com.qualadex.android.sync.SyncUtils
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/**
 * [BaseViewModel] for [SplashActivity].
 *
 * Provides [SplashResults] when [loadData] is called.
 */
class SplashActivityViewModel(override val repository: Repository<SplashResults>?,
                              override val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : BaseViewModel<SplashResults>() {

    /**
     * The factory and creationExtras share one private key, so the extras passed to the
     * ViewModelProvider must come from creationExtras for the repository to reach the view model.
     */
    companion object {

        /**
         * Minimum total time in milliseconds that getData takes when the reviews A/B test argument
         * is set; time already spent loading is subtracted from it.
         */
        private const val AB_TEST_REVIEWS_START_DELAY = 4000L

        private val CREATIONS_EXTRA_REPOSITORY = object : CreationExtras.Key<RepositoryImpl> {}

        /**
         * Map of [CreationExtras] with initial values for every extra used by
         * [SplashActivityViewModel].
         *
         * @param repository The [Repository] to be used.
         * @return Map of [CreationExtras] with initial values for every extra used by
         * [SplashActivityViewModel].
         */
        fun creationExtras(repository: RepositoryImpl): CreationExtras = MutableCreationExtras().apply {
            set(CREATIONS_EXTRA_REPOSITORY, repository)
        }

        /**
         * [ViewModelProvider.Factory] for [SplashActivityViewModel]. Requires an extra of
         * [RepositoryImpl] using key [CREATIONS_EXTRA_REPOSITORY].
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // Reads the RepositoryImpl stored under the shared key; the dispatcher keeps its
                // default of Dispatchers.IO.
                SplashActivityViewModel(repository = this[CREATIONS_EXTRA_REPOSITORY])
            }
        }
    }

    /**
     * Loads [SplashResults].
     *
     * @param context The context.
     * @param args The [Intent] arguments.
     * @param intentData The [Intent] data.
     */
    fun loadData(context: Context, args: Bundle?, intentData: Uri? = null) {
        (repository as RepositoryImpl).apply {
            // getData reads args and intentData, so both are stored on the repository before
            // onLoadData is called.
            this.args = args
            this.intentData = intentData
        }
        // The repository is cast to RepositoryImpl above, so this view model needs that
        // implementation rather than any other Repository.
        onLoadData(context)
    }

    /**
     * Both properties are marked IgnoredOnParcel, so a parcelled repository restores with args and
     * intentData as null until loadData sets them again.
     */
    @Parcelize
    class RepositoryImpl : Repository<SplashResults> {

        /**
         * Arguments for [SplashResults].
         */
        @IgnoredOnParcel
        var args: Bundle? = null

        /**
         * [Uri] sent to the [android.app.Activity].
         */
        @IgnoredOnParcel
        var intentData: Uri? = null

        /**
         * Acknowledges owned in-app purchases.
         */
        private suspend fun acknowledgeInAppPurchases(context: Context, billingClient: BillingClient) {
            // Suspends until the purchase query callback resumes the continuation.
            billingClientAsyncOperation { cancellableContinuation ->
                Debug.v("Acknowledge owned in-app purchases")
                // Each owned in-app purchase is passed to PurchaseHelper.processPurchase with the
                // trailing flag set to true; a failed query skips processing.
                billingClient.queryPurchasesAsync(PurchaseHelper.buildQueryPurchasesParamsWithProductType(BillingClient.ProductType.INAPP)) { billingResultPurchaseQuery, queriedPurchases ->
                    if (billingResultPurchaseQuery.responseCode == BillingClient.BillingResponseCode.OK) {
                        queriedPurchases.forEach { purchase ->
                            PurchaseHelper.processPurchase(
                                context,
                                billingClient,
                                purchase,
                                null,
                                null,
                                true
                            )
                        }
                    }
                    // Resumes with true whatever the response code, so a failed query still lets
                    // getData go on.
                    cancellableContinuation.attemptResume(true)
                }
            }
        }

        /**
         * Acknowledges owned subscription purchases.
         */
        private suspend fun acknowledgeSubscriptions(context: Context, billingClient: BillingClient) {
            // Same flow as acknowledgeInAppPurchases, but for subscriptions, plus a To Do list
            // update.
            billingClientAsyncOperation { cancellableContinuation ->
                Debug.v("Acknowledge owned subscriptions")
                // Only reached when appType is "Subscription"; see getData.
                billingClient.queryPurchasesAsync(PurchaseHelper.buildQueryPurchasesParamsWithProductType(BillingClient.ProductType.SUBS)) { billingResultPurchaseQuery, queriedPurchases ->
                    if (billingResultPurchaseQuery.responseCode == BillingClient.BillingResponseCode.OK) {
                        queriedPurchases.forEach { purchase ->
                            PurchaseHelper.processPurchase(
                                context,
                                billingClient,
                                purchase,
                                null,
                                null,
                                true
                            )
                        }

                        // Update the status of To Do List items associated with subscription purchases
                        if (queriedPurchases.isNotEmpty()) {
                            // Runs only after an OK query that returned at least one subscription.
                            TodoListHelper.updateTodoListItemStatesForTodoItemType(context, "start_free_trial")
                        }
                    }
                    // As with in-app purchases, the result is always true once the callback runs.
                    cancellableContinuation.attemptResume(true)
                }
            }
        }

        /**
         * Attempts to resume the [continuation] if it is still active.
         */
        private fun CancellableContinuation<Boolean>.attemptResume(result: Boolean) {
            // A continuation may be resumed only once, and resuming it again throws. BillingClient
            // can call back more than once, for example setup finished and then disconnected, so
            // only the first call while the coroutine is still active counts.
            if (isActive) {
                // Later calls, or calls after cancellation, are ignored.
                resume(result)
            }
        }

        /**
         * Allows this suspending function to complete when we're done interacting with the [BillingClient].
         */
        private suspend fun billingClientAsyncOperation(
            function: (CancellableContinuation<Boolean>) -> Unit
        ): Boolean = suspendCancellableCoroutine { continuation ->
            try {
                // function starts the async BillingClient call and must resume the continuation
                // from its callback; if it never does, the caller stays suspended until cancelled.
                function(continuation)
            } catch (error: Exception) {
                // Only exceptions thrown while the call is being started are caught here.
                Debug.v("BillingClient Error: %s", error)
                // Such exceptions end the suspension with false instead of propagating out of
                // getData.
                continuation.attemptResume(false)
            }
        }

        /**
         * Sets up the [BillingClient] and connects to it.
         */
        private suspend fun setupBillingClient(context: Context): BillingClient? {
            // Returns a connected client, or null if the connection could not be set up.
            Debug.v("Starting billing client")
            // Purchase updates are ignored by the listener, because purchases here are read by
            // querying after connecting.
            val client = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener { _, _ -> }
                .build()
            // Suspends until the first setup or disconnect callback arrives.
            val billingClientConnected = billingClientAsyncOperation { cancellableContinuation ->
                client.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        // Only a response code of OK counts as connected.
                        cancellableContinuation.attemptResume(billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                    }

                    override fun onBillingServiceDisconnected() {
                        // A disconnect before setup finished yields false; once setup has resumed
                        // the continuation, a later disconnect is ignored by attemptResume.
                        cancellableContinuation.attemptResume(false)
                    }
                })
            }
            // Callers treat null as no billing and skip acknowledgement.
            return if (!billingClientConnected) {
                null
            } else client
        }

        /**
         * Steps run in order on the repository's calling coroutine. It reloads caches, prepares
         * the user and preloads images, then syncs states and acknowledges purchases for a user.
         * After that it sets the upgrade flags and the optional delay, and returns the collected
         * SplashResults.
         */
        override suspend fun getData(context: Context): SplashResults {
            // Decided from the user as first loaded, before any sync.
            var shouldSyncOnStartup = false
            // Nullable and reassigned after sync, so every later use checks for null again.
            var user: UserAsset?

            val now = System.currentTimeMillis()
            // Starts with defaults; each flag is only set on the paths below.
            val splashResults = SplashResults()

            // Reload the cached app and flashcard status data.
            App.destroy()
            // Destroying first forces getInstance to build a fresh App rather than return the
            // cached one.
            App.getInstance(context)
            FlashcardStatus.destroy()
            // Same destroy-then-get reload for the flashcard status cache.
            FlashcardStatus.getInstance(context)

            // Ensure that we have the active user.
            user = AssetHelper.loadUser(context, UserHelper.getActiveUser(context))
            // Only tester or previewer users trigger a full content sync; a null user gives false.
            shouldSyncOnStartup = user != null && (user.isTester || user.isPreviewer)
            // Sync account setup and purchase order recreation run whether or not a user was
            // found.
            SyncUtils.setupSyncAccount(context)
            PurchaseOrderHelper.getInstance(context).recreateNow()

            // Runs for every launch, including when no user was loaded.
            UserUtils.restoreUserForAppReset(context)

            // The product variable name comes from a string resource; a missing variable loads as
            // the default 0, meaning no background attachment.
            val backgroundAttachmentIdVar = context.getString(R.string.welcome_screen_background_attachment_id)
            // Zero skips the preload below.
            val attachmentId = AssetHelper.loadProductVar(context, backgroundAttachmentIdVar, 0)

            if (attachmentId != 0) {
                // The attachment may be null, so its URL is read with safe calls.
                val foundAttachment = AssetHelper.loadAttachment(context, attachmentId)

                // Only a non-empty large content URL is preloaded.
                if (!foundAttachment?.largeContentUrl.isNullOrEmpty()) {
                    // submit() starts a Glide load into its cache without waiting for it, so the
                    // splash does not block on the image.
                    Glide.with(context)
                        .load(foundAttachment?.largeContentUrl)
                        .submit()
                }
            }

            // Same lookup and preload as above, for the logo attachment.
            val programLogoAttachmentIdVar = context.getString(R.string.welcome_screen_logo_attachment_id)
            val programLogoAttachmentId = AssetHelper.loadProductVar(context, programLogoAttachmentIdVar, 0)

            // Zero skips the logo preload.
            if (programLogoAttachmentId != 0) {
                // May be null, handled like the background attachment.
                val foundAttachment = AssetHelper.loadAttachment(context, programLogoAttachmentId)

                if (!foundAttachment?.largeContentUrl.isNullOrEmpty()) {
                    // Warms the Glide cache for the logo without waiting.
                    Glide.with(context)
                        .load(foundAttachment?.largeContentUrl)
                        .submit()
                }
            }

            // All sync, analytics and billing work needs a user; with none, SplashResults keeps
            // its defaults apart from the final checks.
            if (user != null) {
                // Sync on startup if tester or previewer.
                Debug.v("shouldSyncOnStartup: %b", shouldSyncOnStartup)
                // Content sync is started only for the flag computed from the first user load.
                if (shouldSyncOnStartup) {
                    Debug.v("Starting sync")
                    // Runs before states are uploaded and downloaded.
                    SyncUtils.syncContent()
                }

                // Upload states.
                Debug.v("States upload started")
                // Local states are uploaded before remote ones are downloaded, so the download
                // does not replace local changes that were never sent.
                SyncUtils.uploadStatesNetworkRequest(context, user)
                Debug.v("States upload completed")

                // Download new remote flashcard states.
                Debug.v("States download started")
                // Brings in remote flashcard states for this user after the upload.
                SyncUtils.downloadStatesNetworkRequest<UserAsset>(context, user)
                Debug.v("States download completed")
                // Called after both transfers finish.
                SyncUtils.updateSyncLogic(context, user)

                // Reload the user in case something changed during sync.
                user = AssetHelper.loadUser(context, UserHelper.getActiveUser(context))
                // The reloaded user can be null; sync-dependent steps below are then skipped, but
                // billing still runs.
                if (user != null) {
                    // The resource string is used both as the Bundle key and as the analytics
                    // property name.
                    val propertyResultCode = context.getString(R.string.property_result_code)
                    // Null args or a missing key give 0, which matches none of the sign-up codes
                    // checked later.
                    val resultCode = args?.getInt(propertyResultCode) ?: 0
                    // Stored on the results so the checks below, and the caller, can read it.
                    splashResults.userAccountResultCode = resultCode
                    // Built only after the reload, so it uses the user's first name as it stands
                    // after sync.
                    val properties = hashMapOf(
                        Pair(propertyResultCode, resultCode.toString()),
                        Pair(context.getString(R.string.first_name), user.firstName)
                    )
                    // Sends the result code and first name to analytics for this user.
                    Analytics.identify(context, properties)
                    // Users who opted out of A/B testing have Apptimize turned off.
                    if (user.isABTestOptOut) {
                        Apptimize.disable()
                    }

                    // If a user has never set a study goal, set the default to 10
                    if (StudyGoalHelper.getUserStudyGoal(context) <= 0) {
                        // Any stored goal of 0 or less is replaced by 10.
                        StudyGoalHelper.setUserStudyGoal(context, 10, false)
                    }

                    // Schedule the current study reminder push notification
                    StudyGoalHelper.schedulePushNotification(context)

                    // Generate To Do items for the sign up result codes 202, 205 and 207
                    if (splashResults.userAccountResultCode == UserAccountActivity.RESULT_SIGNED_UP
                        || splashResults.userAccountResultCode == 205
                        || splashResults.userAccountResultCode == 207) {
                        // Runs only for these sign-up result codes; 0 or any other code skips it.
                        TodoListHelper.generateTodoList(context, "main", true)
                    }

                    // Check if the user requires to fill in onboarding questionnaire
                    Debug.v("Checking onboarding questionnaire")
                    // Stored for the caller to act on.
                    splashResults.questionnaireNavigationItem = QuestionnaireHelper.getQuestionnaireNavigationItem(context, user)
                }

                // Read from the App instance reloaded at the start of getData.
                val appType = App.getInstance(context).purchaseOrderTypeName
                Debug.v("appType: %s", appType)

                // Acknowledge owned purchases through the billing client
                val billingClient: BillingClient? = setupBillingClient(context)
                // A failed connection skips both acknowledgements without failing the load.
                if (billingClient != null) {

                    // Subscriptions are queried only for subscription apps; in-app purchases are
                    // queried for every app.
                    if (appType == "Subscription") {
                        acknowledgeSubscriptions(context, billingClient)
                    }

                    // Runs after the subscription pass when both apply.
                    acknowledgeInAppPurchases(context, billingClient)
                }
            }

            // Checked again because the reload above may have returned null.
            if (user != null) {
                // Its status picks the branch below.
                val upgradeStatus = UserHelper.getUpgradeStatus(context)
                Debug.v("upgradeStatus: %s", upgradeStatus.status)
                // The two listed statuses skip the upgrade logic; every other status takes the
                // free-user path.
                when (upgradeStatus.status) {
                    // These statuses mean there is nothing to offer.
                    UserHelper.UpgradeStatus.Status.NO_UPGRADE_AVAILABLE,
                    UserHelper.UpgradeStatus.Status.NOT_UPGRADEABLE_APP -> {
                        /* Do nothing */
                    } else -> {
                        // Any status outside those two is treated as a free user.
                        Debug.v("User is free, checking for upgrade pop up requirements")

                        // Show the upgrade screen during the first 24 hours after the user was created
                        if ((user.createdAt * 1000) + TimeUnit.HOURS.toMillis(24) > System.currentTimeMillis()) {
                            Debug.v("User is in the first 24 hour period. Display upgrade screen")
                            // May still be cleared by the disabled-popup or deep link check near
                            // the end.
                            splashResults.showUpgrade = true
                        } else {
                            // Outside the first 24 hours, a session interval product variable
                            // decides instead.
                            val displayUpgradeScreenSessionInterval = context.getString(R.string.display_upgrade_session_interval)
                            // The interval defaults to 3 when the product variable is absent.
                            val displayUpgradeSessionInterval = AssetHelper.loadProductVar(context, displayUpgradeScreenSessionInterval, 3)
                            Debug.v("displayUpgradeSessionInterval: %d", displayUpgradeSessionInterval)
                            // An interval of 0 or less turns off the session-based upgrade and
                            // avoids taking a modulo by zero.
                            if (displayUpgradeSessionInterval > 0) {
                                // Reads analytics dimension 9 as a string session count.
                                val sessionCountString = Analytics.getLocalyticsDimension(9)
                                Debug.v("sessionCountString: %s", sessionCountString)
                                // Empty or null becomes 0; otherwise the string must parse as an
                                // integer.
                                val sessionCount = if (TextUtils.isEmpty(sessionCountString)) 0 else sessionCountString!!.toInt()
                                // With interval 3, session counts 0, 3 and 6 show the upgrade,
                                // while 4 and 7 do not.
                                if (sessionCount % displayUpgradeSessionInterval == 0) {
                                    Debug.v("Display upgrade screen")
                                    // Set on matching sessions; nothing here clears it.
                                    splashResults.showUpgrade = true
                                }
                            }
                        }

                        // Flag the user if they have at least one lapsed subscription purchase order
                        Debug.v("checking for lapsed trial/subscription")
                        // Loads the user's owned subscription purchase orders with the flags
                        // passed below.
                        val subscriptionPurchaseOrders = AssetHelper.loadPurchaseOrdersOwned(
                            context.contentResolver,
                            "Subscription",
                            true,
                            true,
                            false,
                            false,
                            false
                        )
                        // One timestamp is used for all receipt checks.
                        val currentTime = System.currentTimeMillis()
                        // Looks for the first order with a receipt that is no longer active.
                        for (purchaseOrder in subscriptionPurchaseOrders) {
                            // Orders without a receipt, or with an active receipt, are not counted
                            // as lapsed.
                            if (purchaseOrder.purchaseReceipt == null
                                || UserHelper.isPurchaseReceiptActive(purchaseOrder.purchaseReceipt, currentTime)
                            ) {
                                // Moves on to the next order.
                                continue
                            }
                            // Writes to default shared preferences.
                            val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                            // The key ends with the user id, so the flag is stored per user.
                            val key = String.format("pref_show_preferred_po_interested_user_config_%1\$s", user.id) // Per user
                            // apply() writes the flag asynchronously.
                            editor.putBoolean(key, true).apply()
                            // One lapsed order is enough, so the rest are not checked.
                            break
                        }
                        (context.applicationContext as com.qualadex.android.App).checkTimedUpgradePopupTest()
                    }
                }

                // Applies to any loaded user, whatever the upgrade status.
                Debug.v("checking for user sign up onboarding flow")
                // Same sign-up result codes as the To Do generation above.
                if (splashResults.userAccountResultCode == UserAccountActivity.RESULT_SIGNED_UP
                    || splashResults.userAccountResultCode == 205
                    || splashResults.userAccountResultCode == 207
                ) {
                    // Reads the onboarding upgrade config from a product variable.
                    Debug.v("checking for onboarding flow config")
                    // Resource name of the product variable holding the config JSON.
                    val onboardingUpgradeScreenConfig = context.getString(R.string.onboarding_upgrade_screen)
                    // The variable holds JSON for PreferredPOConfig.
                    val onboardingUpgradeScreenJson = AssetHelper.loadProductVar(context, onboardingUpgradeScreenConfig, "")
                    // Parsed with Gson into PreferredPOConfig.
                    val preferredPOConfig = Gson().fromJson<PreferredPOConfig>(onboardingUpgradeScreenJson, object : TypeToken<PreferredPOConfig>() {}.type)
                    // Logs the parsed config.
                    Debug.v("preferredPOConfig: %s", preferredPOConfig)
                    // Only a parsed config with purchase_order_id 0 turns this off; a null config
                    // or any other id shows the onboarding upgrade.
                    splashResults.showOnboardingUpgrade =
                        !(preferredPOConfig != null && preferredPOConfig.purchase_order_id == 0)
                }
            }

            // Runs for every launch, with or without a user.
            Debug.v("Checking for upgrade screen disabled flag")
            // The disabled setting or a deep link Uri overrides every earlier reason to show the
            // upgrade.
            if (UserHelper.isUpgradeScreenPopupDisabled(context) || Utils.isDeeplinkUri(intentData)) {
                // showOnboardingUpgrade is left unchanged.
                splashResults.showUpgrade = false
            }

            // Logs both upgrade flags.
            Debug.v("showUpgrade: %b, showOnboardingUpgrade: %b", splashResults.showUpgrade, splashResults.showOnboardingUpgrade)

            // Start delay for the reviews AB test.
            val startDelay = if (args?.getBoolean("args_ab_test_reviews") == true) AB_TEST_REVIEWS_START_DELAY else 0L
            // Without the argument the delay is 0 and no waiting happens.
            if (startDelay > 0) {
                // Waits out the rest of the 4000 ms measured from now. If loading took 1500 ms it
                // waits 2500 ms; if loading took longer, the argument is not positive and delay
                // returns at once.
                delay(startDelay - (System.currentTimeMillis() - now))
            }
            // Total time spent in getData.
            Debug.v("time: %dms", System.currentTimeMillis() - now)
            // Returned to the caller as the splash result.
            return splashResults
        }
    }
}
