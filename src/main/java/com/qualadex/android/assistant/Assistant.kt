/*
 * Runs the app's assistant feature from one companion object. It loads a config of API credentials
 * and notification rules, sends questions through a remote thread-and-run chat API, schedules one
 * background AssistantWorker per notification, shows stored replies as in-app dialogs, and exports
 * categories, topics and questions to JSON files. The companion's config is assigned here only by
 * initialize, and the scheduling, in-app and question paths all read it, so initialize must run
 * first or they behave as if nothing is configured. Default SharedPreferences hold per-id counts,
 * per-id pending messages and per-UUID thread ids. createInAppMessage stores a reply that
 * checkForInAppMessages later parses, shows once and deletes.
 */
package com.qualadex.android.assistant

import android.app.Activity
import android.content.Context
import android.text.Html
import androidx.core.app.NotificationManagerCompat
import androidx.preference.PreferenceManager
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.qualadex.android.ApptimizeHelper
import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.FragmentFactory
import com.qualadex.android.NotificationHelper
import com.qualadex.android.R
import com.qualadex.android.UserHelper
import com.qualadex.android.analytics.Analytics
import com.qualadex.android.dialog.CustomDialogFragment
import com.qualadex.android.model.BaseAsset
import com.qualadex.android.model.FlashcardAsset
import com.qualadex.android.model.FlashcardState
import com.qualadex.android.model.NavigationItemAsset
import com.qualadex.android.network.NetworkClient
import com.qualadex.android.network.Response
import com.qualadex.android.provider.DatabaseContract
import com.qualadex.android.provider.DatabaseContract.Flashcards
import com.qualadex.android.provider.DatabaseContract.Topics
import com.qualadex.android.provider.DatabaseContractHelper
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The behaviour shown lives in the companion object and the nested serializable data classes, so
 * none of it needs an Assistant instance.
 */
class Assistant {

    companion object {
        /**
         * Null until initialize decodes a config. isAvailable, hasNotifications, the scheduling
         * and in-app checks and askQuestionTask all read it. askQuestionTask dereferences it with
         * !!, so callers check isAvailable first, as askQuestion does.
         */
        var config: Config? = null
        /**
         * Shared decoder for the config product var. ignoreUnknownKeys lets the config carry keys
         * that Config and Notification don't declare without failing the whole decode.
         */
        val json = Json {
            ignoreUnknownKeys = true
        }
        /**
         * Key for the assistant settings toggle; isAssistantSettingsEnabled treats an unset key as
         * true.
         */
        const val sharedPrefsAssistantSettings = "shared_prefs_assistant_settings"
        /**
         * Prefix completed by a notification id, so id 3 gives the key ending in _count_3. It
         * holds how many times incrementNotificationIdCount has run for that id.
         */
        const val sharedPrefsAssistantNotificationIdCount = "shared_prefs_assistant_notification_id_count_"
        /**
         * Stores the inverse of the enabled flag, so an unset key reads as enabled. The key text
         * is what devices have already persisted, so changing its spelling would make saved
         * choices unreadable.
         */
        const val sharedPrefsAssistantNotificationsDisabled = "shared_prefs_assistan_notifications_disabled"
        /**
         * Prefix completed by the caller's thread UUID. The stored value is the remote thread id
         * that askQuestionTask reuses for later questions with the same UUID.
         */
        const val sharedPrefsAssistantThreadId = "shared_prefs_assistant_thread_id_"
        /**
         * Prefix completed by a notification id. The value has the form threadUUID;responseText,
         * is written by createInAppMessage, and is removed by checkForInAppMessages after one
         * read.
         */
        const val sharedPrefsAssistantInAppMessageId = "shared_prefs_assistant_in_app_message_id_"

        /**
         * Asks for a fenced JSON reply with title, short_text and text keys, the same serial names
         * that NotificationMessage declares and that createNotificationMessageFromResponseText
         * decodes.
         */
        const val notificationJsonFormattingInstruction = "Ensure that your response adheres to the specified JSON structure. " +
                "Provide your response in the following JSON format: ```json{ " +
                "'title': 'Create a concise title (5-10 words) that captures the essence of your message.', " +
                "'short_text': 'Write a short summary (maximum 300 characters) of your content.'," +
                "'text': 'Format the main content using HTML tags for better readability and properly escape characters " +
                "like apostrophe, etc to keep the json format valid.'}``` " +
                "Remember to replace the placeholder text with your actual content, and ensure that the JSON structure is maintained."

        fun isAvailable(): Boolean {
            // False while no config is loaded, or when api_key or assistant_id is null or empty.
            return config?.isValid() ?: false
        }

        fun hasNotifications(): Boolean {
            // False for a null config or an empty notifications list. Both scheduleAssistantWorker
            // and checkForInAppMessages return early on false.
            return config?.notifications?.isNotEmpty() ?: false
        }

        fun isNotificationValidById(id: Int): Boolean {
            // True only when some notification carries this id and passes isEnabled. An unknown id
            // or a null config gives false.
            return config?.notifications?.find { it.id == id }?.isEnabled() ?: false
        }

        fun initialize(context: Context) {
            Debug.v()
            // The ApptimizeHelper gate runs first. When it is off, config keeps whatever value it
            // had, which is null in a fresh process.
            if (!ApptimizeHelper.isAssistantEnabled(context)) {
                Debug.v("Assistant is not enabled in AB test")
                return
            }
            // Load "assistant_config" product var
            val assistantConfig = AssetHelper.loadProductVar(context, context.getString(R.string.assistant_config), null)
            Debug.v("Assistant config loaded: %b", assistantConfig != null)

            // A missing product var leaves config untouched. A decode failure is logged and also
            // leaves the earlier value, because config is assigned only after a successful decode.
            assistantConfig?.let {
                try {
                    config = json.decodeFromString<Config>(it)
                } catch (e: Exception) {
                    Debug.v("Json Error: %s", e)
                }
            }
        }

        fun cleanupContent(content: String?): String? {
            // Null in gives null out. The single-pass replace shortens each non-overlapping pair
            // of newlines, so three newlines in a row become two, not one. The result then goes
            // through Html.fromHtml in compact mode and is flattened to plain text, which drops
            // tags and decodes entities.
            return content?.let {
                // Remove any double newlines, replacing them with single newlines
                val cleanedContent = it.replace("\n\n", "\n")
                // Return the cleaned content with HTML tags removed
                Html.fromHtml(cleanedContent, Html.FROM_HTML_MODE_COMPACT).toString()
            }
        }

        /**
         * Returns null in four cases: null input, a reply with no matching fenced block, a block
         * that doesn't decode as NotificationMessage, or one whose fields are blank after
         * conversion. Every parse exception is caught here and never reaches the caller.
         */
        fun createNotificationMessageFromResponseText(responseText: String?): NotificationMessage? {
            var responseMessage: NotificationMessage? = null
            Debug.v("notificationMessage: %s", responseText)
            if (responseText != null) {
                try {
                    // First, let's extract just the JSON part
                    val jsonPattern = "```json\\s*\\n(.*?)```".toRegex(RegexOption.DOT_MATCHES_ALL)
                    // The pattern needs the fence marker, optional whitespace, then a newline
                    // before the body, so a block opened as ```json{ on one line doesn't match.
                    // The lazy group stops at the first closing fence, so only the first fenced
                    // block is read. trimIndent removes indentation shared by all lines before
                    // matching.
                    val matchResult = jsonPattern.find(responseText.trimIndent())
                    val jsonContent = matchResult?.groups?.get(1)?.value?.trim()

                    if (jsonContent != null) {
                        // This local decoder tolerates extra keys in the reply. A missing title,
                        // short_text or text has no default, so it still throws and the result is
                        // null.
                        val json = Json {
                            ignoreUnknownKeys = true  // This allows parsing of JSON with extra fields
                        }

                        // Then deserialize the cleaned JSON
                        responseMessage = json.decodeFromString<NotificationMessage>(jsonContent)
                        Debug.v("responseMessage: %s", responseMessage)
                        // isValid looks at the HTML-decoded title and short_text. A title made
                        // only of tags, such as <b></b>, counts as blank, and the whole message is
                        // dropped.
                        responseMessage = if (!responseMessage.isValid()) {
                            null
                        } else {
                            responseMessage
                        }
                    }
                } catch (e: Exception) {
                    Debug.v("Failed to parse JSON: ${e.message}")
                }
            }
            Debug.v("notificationMessage: %s", responseMessage)
            return responseMessage
        }

        fun setNotificationsEnabled(context: Context, value: Boolean) {
            // Writes the inverted flag. Then, whether enabling or disabling, it deletes every
            // configured notification's pending in-app message and cancels any system notification
            // posted under that id. Notifications with a null id are passed over.
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(sharedPrefsAssistantNotificationsDisabled, !value)
                .apply()

            config?.notifications?.forEach {
                it.id?.let { id ->
                    PreferenceManager.getDefaultSharedPreferences(context)
                        .edit()
                        .remove(sharedPrefsAssistantInAppMessageId + id)
                        .apply()

                    NotificationManagerCompat.from(context).cancel(id)
                }
            }
        }

        fun isNotificationsEnabled(context: Context): Boolean {
            // Reads the inverted flag; with nothing stored the default false becomes true.
            return !PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(sharedPrefsAssistantNotificationsDisabled, false)
        }

        fun incrementNotificationIdCount(context: Context, id: Int) {
            // Read then write: the new count is the stored count plus one, with an unset count
            // read as 0. A stored 2 becomes 3.
            val count = getNotificationIdCount(context, id) + 1
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(sharedPrefsAssistantNotificationIdCount + id, count)
                .apply()
        }

        fun getNotificationIdCount(context: Context, id: Int): Int {
            // Returns 0 for an id that has never been counted.
            return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(sharedPrefsAssistantNotificationIdCount + id, 0)
        }

        fun createInAppMessage(context: Context, id: Int, responseText: String, threadUUID: String) {
            Debug.v()
            // The UUID and the reply are joined by a semicolon. The reader splits on the first
            // semicolon only, so semicolons inside responseText survive. A later call for the same
            // id overwrites any message still waiting.
            val messageWithUUIDSeparatedBySemicolon = "$threadUUID;$responseText"
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(sharedPrefsAssistantInAppMessageId + id, messageWithUUIDSeparatedBySemicolon)
                .apply()
        }

        fun getInAppMessage(context: Context, id: Int): String? {
            // Returns the raw stored string or null; the caller splits it itself.
            return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(sharedPrefsAssistantInAppMessageId + id, null)
        }

        fun isAssistantSettingsEnabled(context: Context): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(sharedPrefsAssistantSettings, true)
        }

        fun setAssistantSettingsEnabled(context: Context, value: Boolean) {
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(sharedPrefsAssistantSettings, value)
                .apply()
        }

        /**
         * Pass an Activity here, because the dialog's positive button casts context to Activity.
         * After the same four gates as scheduleAssistantWorker, each configured notification that
         * passes its own checks and has a stored message gets at most one dialog, and the stored
         * message is then deleted.
         */
        fun checkForInAppMessages(context: Context) {
            Debug.v()
            if (!ApptimizeHelper.isAssistantEnabled(context)) {
                Debug.v("Assistant is not enabled in AB test")
                return
            }
            if (!NotificationHelper.isAssistantChannelEnabled(context)) {
                Debug.v("Assistant notifications are not enabled")
                return
            }
            if (!isNotificationsEnabled(context)) {
                Debug.v("Assistant notifications and in app messages are not enabled")
                return
            }
            if (!hasNotifications()) {
                Debug.v("Assistant notification config is not setup")
                return
            }
            config?.notifications?.let { notifications ->
                for (notification in notifications) {
                    Debug.v("notification: %s", notification)
                    // A null id falls to the elvis branch at the end and is only logged. Id 0 is
                    // rejected inside. Each return@let ends only this notification's turn, so the
                    // loop moves on to the next one.
                    notification.id?.let { notificationId ->
                        if (notificationId == 0) {
                            Debug.v("Notification id is not valid")
                            return@let
                        }
                        // Only an explicit false is skipped here. A null enabled flag, or an empty
                        // prompt that isEnabled would reject, still passes this check.
                        if (notification.enabled == false) {
                            Debug.v("Skipping notification as it is disabled")
                            return@let
                        }
                        if (notification.repeat_count != null) {
                            val repeatCount = getNotificationIdCount(context, notificationId)
                            // Skips once the stored count is larger than repeat_count. With
                            // repeat_count 2, counts 0 to 2 pass and a count of 3 skips, since 2
                            // is in 1..<3. A repeat_count of 0 or less lies in no such range and
                            // never skips.
                            if (notification.repeat_count in 1..<repeatCount) {
                                Debug.v("Skipping notification as it has been shown %d times", repeatCount)
                                return@let
                            }
                        }

                        // Check if the user is a paid user.
                        val activeUserAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context))
                        // When no active user loads, the user counts as free.
                        val isPaidUser = activeUserAsset?.isPaid() ?: false
                        Debug.v("paidUser: %b", isPaidUser)
                        // The notification goes ahead only for a free user when free_user is true,
                        // or for a paid user when paid_user is true. This condition is the
                        // negation of that. With free_user true, paid_user unset and a paid user,
                        // both groups are true, so it skips. A notification with neither flag true
                        // is skipped for every user.
                        if ((notification.free_user != true || isPaidUser) && (notification.paid_user != true || !isPaidUser)) {
                            Debug.v("Skipping notification as it does not match the user's type")
                            return@let
                        }

                        val inAppMessage = getInAppMessage(context, notificationId)
                        if (inAppMessage != null) {
                            Debug.v()
                            // limit = 2 splits at the first semicolon only. The UUID comes from
                            // before it and the whole reply from after it.
                            val inAppMessageParts = inAppMessage.split(";", limit = 2)
                            val uuid = inAppMessageParts[0]
                            val message = inAppMessageParts[1]
                            Debug.v("threadUUID: %s, responseText: %s", uuid, message)
                            val notificationMessage = createNotificationMessageFromResponseText(message)
                            // If the stored reply doesn't parse, no dialog appears. The message is
                            // still deleted below, so a bad reply isn't retried on the next check.
                            if (notificationMessage != null) {
                                CustomDialogFragment.Builder(context)
                                    .setTitle(notificationMessage.title)
                                    .setSubTitle(notificationMessage.short_text)
                                    .setIcon(R.drawable.ic_assistant_dark)
                                    .setIconHeight(R.dimen.start_widget_icon_size)
                                    .setPositiveButton(R.string.assistant_in_app_message_show_me) { _, _ ->
                                        Debug.v()
                                        // Opens the internal_assistant_chat destination with three
                                        // extras: the notification id, the unconverted text field
                                        // (markup intact) and the thread UUID that keys the stored
                                        // thread id.
                                        val navigationItemAsset = NavigationItemAsset()
                                        navigationItemAsset.navigationDestination = "internal_assistant_chat"
                                        navigationItemAsset.extraBundle.putInt("extra_notification_id", notificationId)
                                        navigationItemAsset.extraBundle.putString("extra_message", notificationMessage.text)
                                        navigationItemAsset.extraBundle.putString("extra_thread_uuid", uuid)
                                        FragmentFactory.setFragment(context as Activity, navigationItemAsset)
                                        // Cancel the notification if it is showing
                                        val notificationManagerCompat = NotificationManagerCompat.from(context)
                                        // Removes any system notification for the same id, so the
                                        // message isn't left showing after it was opened in the
                                        // app.
                                        notificationManagerCompat.cancel(notificationId)

                                        // Track Analytics.
                                        val props = hashMapOf(
                                            context.getString(R.string.property_id) to notificationId.toString(),
                                            context.getString(R.string.property_title) to notificationMessage.title
                                        )
                                        // Records the view, using the id and the HTML-decoded
                                        // title as properties.
                                        val eventName = context.getString(R.string.event_ai_assistant_viewed_in_app_message)
                                        Analytics.trackEvent(eventName, props)
                                    }
                                    .setNegativeButton(R.string.assistant_in_app_message_dismiss, null)
                                    .create().show()
                            }
                            // Then remove the message from the shared preferences
                            PreferenceManager.getDefaultSharedPreferences(context)
                                .edit()
                                .remove(sharedPrefsAssistantInAppMessageId + notificationId)
                                .apply()
                        }
                    } ?: Debug.v("Notification id is not valid")
                }
            }
        }

        // Get the assistant worker and schedule it
        fun scheduleAssistantWorker(applicationContext: Context) {
            // Each call rebuilds the schedule for every configured notification. The four gates
            // below return before anything is cancelled, so when a gate fails, work queued by an
            // earlier call is left in place.
            Debug.v()
            // Check if the assistant is enabled in AB test
            if (!ApptimizeHelper.isAssistantEnabled(applicationContext)) {
                Debug.v("Assistant is not enabled in AB test")
                return
            }
            if (!NotificationHelper.isAssistantChannelEnabled(applicationContext)) {
                Debug.v("Assistant notifications are not enabled")
                return
            }
            if (!isNotificationsEnabled(applicationContext)) {
                Debug.v("Assistant notifications and in app messages are not enabled")
                return
            }
            if (!hasNotifications()) {
                Debug.v("Assistant notification config is not setup")
                return
            }
            config?.notifications?.let { notifications ->
                for (notification in notifications) {
                    // The unique name AssistantWorker_<id> keeps at most one queued request per
                    // notification. The cancel comes before the enabled check, so a notification
                    // turned off in config also loses the work queued for it earlier.
                    val workManager = WorkManager.getInstance(applicationContext)
                    // Cancel existing work for this notification id
                    workManager.cancelUniqueWork("AssistantWorker_${notification.id}")
                    Debug.v("enabled: %b", notification.isEnabled())
                    if (!notification.isEnabled()) {
                        continue
                    }
                    notification.id?.let { notificationId ->
                        if (notificationId == 0) {
                            Debug.v("Notification id is not valid")
                            return@let
                        }
                        if (notification.repeat_count != null) {
                            val count = getNotificationIdCount(applicationContext, notificationId)
                            Debug.v("Notification id: %d, count: %d", notificationId, count)
                            // Same repeat rule as in checkForInAppMessages. With repeat_count 2,
                            // nothing is scheduled once the stored count reaches 3.
                            if (notification.repeat_count in 1..<count) {
                                Debug.v("Skipping notification as it has been shown %d times", count)
                                return@let
                            }
                        }

                        // Check if the user is a paid user.
                        val activeUserAsset = AssetHelper.loadUser(applicationContext, UserHelper.getActiveUser(applicationContext))
                        val isPaidUser = activeUserAsset?.isPaid() ?: false
                        Debug.v("paidUser: %b", isPaidUser)
                        Debug.v("notification.free_user: %b", notification.free_user)
                        // Same audience rule as in checkForInAppMessages: work is queued only for
                        // free users when free_user is true, or for paid users when paid_user is
                        // true.
                        if ((notification.free_user != true || isPaidUser) && (notification.paid_user != true || !isPaidUser)) {
                            Debug.v("Skipping notification as it does not match the user's type")
                            return@let
                        }

                        // Only the notification id reaches AssistantWorker, as input data under
                        // the key notification_id.
                        val data = Data.Builder()
                            .putInt("notification_id", notificationId)
                            .build()

                        // The current hour, 0 to 23, in the device's default time zone.
                        val now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                        val hourOfDayValue = notification.hour_of_day
                        // An hour outside 0..23, or a null hour, falls through to the one-time
                        // branch; without delay_hours as well, the notification is skipped.
                        val request = if (hourOfDayValue != null && hourOfDayValue in 0..23) {
                            // Calculate initial delay to the specified hour
                            val hoursUntilNotification = if (hourOfDayValue > now) {
                                hourOfDayValue - now
                            } else {
                                24 + hourOfDayValue - now
                            }
                            // The delay is counted in whole hours from the current hour. With
                            // hour_of_day 16, at 10:45 it is 6 hours, so the first run comes near
                            // 16:45. At 16:10 the hour isn't ahead, so it is 24 hours, and at
                            // 20:00 it is 20 hours. Minutes aren't subtracted, so the first run
                            // keeps the current minute.
                            val initialDelay = TimeUnit.HOURS.toMillis(hoursUntilNotification.toLong())

                            // After the initial delay, the request repeats on a 24-hour period.
                            PeriodicWorkRequest.Builder(AssistantWorker::class.java, 24, TimeUnit.HOURS)
                                .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                                .setInputData(data)
                                .build()
                        } else {
                            // Without an in-range hour, the request runs once after delay_hours.
                            // For example, 25 hours gives 90,000,000 ms. A null delay_hours hits
                            // return@let, so nothing is enqueued for this notification.
                            OneTimeWorkRequest.Builder(AssistantWorker::class.java)
                                .setInitialDelay(TimeUnit.HOURS.toMillis((notification.delay_hours ?: return@let).toLong()), TimeUnit.MILLISECONDS)
                                .setInputData(data)
                                .build()
                        }

                        // Periodic and one-time unique work use separate enqueue calls and
                        // separate policy types, so the request's type picks the call. REPLACE
                        // would swap any request under the same name, though the cancel above has
                        // already cleared it.
                        if (request is PeriodicWorkRequest) {
                            workManager.enqueueUniquePeriodicWork(
                                "AssistantWorker_$notificationId",
                                ExistingPeriodicWorkPolicy.REPLACE,
                                request
                            )
                        } else {
                            // The cast holds because the else branch of the request expression
                            // builds only OneTimeWorkRequest.
                            workManager.enqueueUniqueWork(
                                "AssistantWorker_$notificationId",
                                ExistingWorkPolicy.REPLACE,
                                request as OneTimeWorkRequest
                            )
                        }
                        Debug.v("AssistantWorker scheduled for notification id: %d", notificationId)
                    } ?: Debug.v("Notification id is not valid")
                }
            }
        }

        /**
         * The callback always gets a string. When no valid config is loaded, it gets the
         * something_went_wrong text synchronously on the caller's thread. Otherwise it gets the
         * reply, or that same text when the task returns null. The request runs in GlobalScope, so
         * it is tied to no caller lifecycle.
         */
        fun askQuestion(
            context: Context,
            asset: BaseAsset?,
            question: String,
            additionalInstructions: String?,
            threadUUID: String,
            callback: (result: String) -> Unit,
        ) {
            Debug.v("Assistant (asset: %s, question: %s)", asset, question)
            // Check if the assistant is available
            if (!isAvailable()) {
                Debug.v("Assistant is not available")
                val message = context.getString(R.string.something_went_wrong)
                callback(message)
                return
            }
            GlobalScope.launch {
                val message = askQuestionTask(context, asset, question, additionalInstructions, threadUUID)
                // The callback runs on the main thread, whichever thread the task ran on.
                withContext(Dispatchers.Main) {
                    callback(message ?: context.getString(R.string.something_went_wrong))
                }
            }
        }

        /**
         * Blocking network calls run in a fixed order: gather user context, find or create the
         * thread for threadUUID, post the question, start a run with per-call instructions, poll
         * the run, then read the messages. Returns the text of the first listed message, or null
         * on any failure. A failure also forgets the stored thread id.
         */
        suspend fun askQuestionTask(
            context: Context,
            asset: BaseAsset?,
            question: String,
            additionalInstructions: String?,
            threadUUID: String,
        ): String? {
            Debug.v("Assistant (asset: %s, question: %s, threadUUID: %s)", asset, question, threadUUID)
            var message: String? = null
            try {
                val msCreatedAtStart = System.currentTimeMillis()
                // Both stay null when no active user loads. The run instructions then carry only
                // additionalInstructions.
                var userAssistantInstructions: String? = null
                var userDataString: String? = null
                // Grab the user data - the first name and the completed flashcards
                AssetHelper.loadUser(context, UserHelper.getActiveUser(context))?.also { assetUser ->
                    assetUser.firstName?.let { firstName ->
                        if (firstName.isNotEmpty()) {
                            // Set only when the first name is non-empty.
                            userAssistantInstructions = "User's name is $firstName."
                        }
                    }
                    // Grab all the completed flashcards.
                    val userFlashcardStates = mutableListOf<FlashcardState>()
                    val projection = arrayOf(
                        "flashcard_states.flashcard_id",
                        "flashcard_states.category_id",
                        "flashcard_states.correct",
                        "flashcard_states.time_in_seconds",
                        "flashcard_states.mobile_created_at")
                    val sortOrder = "flashcard_states.mobile_created_at"
                    // Reads every stored answer for the loaded user's id, oldest first, because it
                    // sorts ascending by mobile_created_at. A null cursor leaves the list empty,
                    // and the no-answers sentence is used instead.
                    context.contentResolver.query(
                        DatabaseContractHelper.addOverrideUserId(
                            DatabaseContract.FlashcardStates.CONTENT_URI,
                            assetUser.id.toString()
                        ),
                        projection,
                        null,
                        null,
                        sortOrder
                    )?.use { cursor ->
                        while (cursor.moveToNext()) {
                            val flashcardState = FlashcardState(cursor)
                            userFlashcardStates.add(flashcardState)
                        }
                    }
                    Debug.v("flashcardStates size: %d", userFlashcardStates.size)

                    if (userFlashcardStates.isNotEmpty()) {
                        // Format each flashcard state as "f_id: ..., c_id: ..., c: ..., ts: ..., date: <ISO timestamp>"
                        val flashcardStatesString = userFlashcardStates.joinToString("; ") { flashcardState ->
                            "f_id: ${flashcardState.flashcardId}, c_id: ${flashcardState.categoryId}, c: ${flashcardState.correct}, ts: ${flashcardState.timeInSeconds}, date: ${convertTimestampToIso(flashcardState.mobileCreatedAt)}"
                        }
                        // The current time is written in the same local ISO form as each answer's
                        // date, so both use one clock and offset.
                        val userLocalTime = convertTimestampToIso(System.currentTimeMillis())
                        // Every answer is included, so this text grows with the user's history.
                        // Entries are joined with "; " after one sentence that explains the short
                        // keys f_id, c_id, c, ts and date.
                        userDataString = "User's current / local time is $userLocalTime User has completed / answered the following practice questions below where 'f_id' is the question id, 'c_id' is the category id, 'c' is whether the question was answered correctly, 'ts' is the time in seconds it took the use to answer the question and 'date' is when the user answered / completed the practice question. Here is the data: $flashcardStatesString "
                    } else {
                        userDataString = "User has not completed / answered any practice questions yet."
                    }
                }
                Debug.v("time: %s, userDataString: %s", System.currentTimeMillis() - msCreatedAtStart, userDataString)

                // A null config throws here. The exception lands in the catch below, which clears
                // the UUID mapping and returns null.
                val assistantId = config!!.assistant_id
                // Check if a threadId for this user already exists - reuse it if so
                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                // Thread ids are keyed by the caller-supplied UUID, so every call passing the same
                // UUID posts into one remote thread.
                var threadId = sharedPreferences.getString("$sharedPrefsAssistantThreadId$threadUUID", null)
                if (threadId == null) {
                    // Create a new thread
                    val createThreadResponse = NetworkClient.Builder(context)
                        .url("https://api.openai.com/v1/threads")
                        .method(NetworkClient.Method.POST)
                        .header("Authorization", "Bearer ${config!!.api_key}")
                        .header("Content-Type", "application/json")
                        .header("OpenAI-Beta", "assistants=v2")
                        .buildAndRunSynchronously()
                    Debug.v("response: %s", createThreadResponse)
                    val responseObject = createThreadResponse.content?.let { Json.parseToJsonElement(it).jsonObject }
                    threadId = responseObject?.get("id")?.jsonPrimitive?.content
                    // The new thread id is saved at once. If any later step fails, the catch
                    // clears it again, so a thread is reused only while its exchanges keep
                    // succeeding.
                    sharedPreferences.edit().putString("$sharedPrefsAssistantThreadId$threadUUID", threadId).apply()
                }
                Debug.v("threadId: $threadId")

                // Determine if this is a flashcard and if so include it in the API call below
                val flashcardContext = if (asset is FlashcardAsset) {
                    "User is currently answering the following practice question f_id: ${asset.id}. Asking the user whether they need any assistance with this particular practice question. The user responded with the following: "
                } else {
                    ""
                }
                // Quoted and escaped as a JSON string value
                val messageContent = JsonPrimitive("$flashcardContext $question")
                // Send the question to the thread
                val createMessageResponse = NetworkClient.Builder(context)
                    .url("https://api.openai.com/v1/threads/$threadId/messages")
                    .method(NetworkClient.Method.POST)
                    .header("Authorization", "Bearer ${config!!.api_key}")
                    .header("Content-Type", "application/json")
                    .header("OpenAI-Beta", "assistants=v2")
                    .requestBody("{\n      \"role\": \"user\",\n      \"content\": $messageContent\n    }")
                    .buildAndRunSynchronously()
                Debug.v("messageResponse: %s", createMessageResponse)

                // Null and empty both become an empty string. Together with the elvis defaults
                // below, the instruction text never contains the word null for a missing part.
                val additionalInstructionsString = if (!additionalInstructions.isNullOrEmpty()) additionalInstructions else ""
                // Quoted and escaped as a JSON string value
                val instructionsContent = JsonPrimitive("${userAssistantInstructions ?: ""} ${userDataString ?: ""} $additionalInstructionsString")
                // Start the run
                val createRunResponse = NetworkClient.Builder(context)
                    .url("https://api.openai.com/v1/threads/$threadId/runs")
                    .method(NetworkClient.Method.POST)
                    .header("Authorization", "Bearer ${config!!.api_key}")
                    .header("Content-Type", "application/json")
                    .header("OpenAI-Beta", "assistants=v2")
                    .requestBody("{\n    \"assistant_id\": \"$assistantId\",\n    \"additional_instructions\": $instructionsContent\n  }")
                    .buildAndRunSynchronously()
                Debug.v("runResponse: %s", createRunResponse)
                val runResponseJson = createRunResponse.content?.let { Json.parseToJsonElement(it).jsonObject }
                // The id from the create-run response goes into the path of every status request
                // below.
                val runId = runResponseJson?.get("id")?.jsonPrimitive?.content
                Debug.v("runId: %s", runId)

                // Check the status of the run - if complete then proceed otherwise sleep and try again
                delay(1000) // Initial delay before checking
                var runRetrieveResponse: Response
                // Each pass waits a second between requests, and delay suspends rather than
                // blocking the thread. A non-200 reply throws before any parsing. A null status,
                // from a body without one, matches none of the waiting states, so it also throws,
                // with "Run ended: null".
                while (true) {
                    runRetrieveResponse = NetworkClient.Builder(context)
                        .url("https://api.openai.com/v1/threads/$threadId/runs/$runId")
                        .method(NetworkClient.Method.GET)
                        .header("Authorization", "Bearer ${config!!.api_key}")
                        .header("OpenAI-Beta", "assistants=v2")
                        .buildAndRunSynchronously()
                    Debug.v("runRetrieveResponse status %s, response: %s", runRetrieveResponse.status, runRetrieveResponse.content)
                    if (runRetrieveResponse.status != 200) {
                        Debug.v("Not a valid response")
                        throw Exception("Not a valid response")
                    }
                    // Continue checking the status of the run until it is complete or error - sleep in between
                    val runRetrieveResponseJson = runRetrieveResponse.content?.let { Json.parseToJsonElement(it).jsonObject }
                    val status = runRetrieveResponseJson?.get("status")?.jsonPrimitive?.content
                    Debug.v("status: %s", status)
                    // Only a completed run goes on to read messages; a run that ended any other
                    // way (failed, expired, cancelled, incomplete, requires_action) has no answer.
                    if (status == "completed") {
                        break
                    } else if (status != "queued" && status != "in_progress" && status != "cancelling") {
                        throw Exception("Run ended: $status")
                    }
                    delay(1000)
                }

                // Grab the response to the run
                val messagesResponse = NetworkClient.Builder(context)
                    .url("https://api.openai.com/v1/threads/$threadId/messages")
                    .method(NetworkClient.Method.GET)
                    .header("Authorization", "Bearer ${config!!.api_key}")
                    .header("Content-Type", "application/json")
                    .header("OpenAI-Beta", "assistants=v2")
                    .buildAndRunSynchronously()
                Debug.v("messagesResponse: %s", messagesResponse)

                val messagesResponseJson = messagesResponse.content?.let { Json.parseToJsonElement(it).jsonObject }
                val messageData = messagesResponseJson?.get("data")?.jsonArray
                // Walks data[0].content[0].text.value, treating the first listed message as the
                // reply. Missing keys end the safe-call chain as null. An empty data or content
                // array throws IndexOutOfBoundsException, which is caught below and also gives
                // null.
                message = messageData?.get(0)?.jsonObject?.get("content")?.jsonArray?.get(0)?.jsonObject?.get("text")?.jsonObject?.get("value")?.jsonPrimitive?.content
                Debug.v("responseText: %s", message)
            } catch (e: Exception) {
                Debug.v("Error: $e")
                // Dropping the stored thread id makes the next call with this UUID create a new
                // thread instead of reusing the one whose exchange failed.
                clearUUID(context, threadUUID)
            }
            return message
        }

        /**
         * Removes only the local UUID-to-thread mapping; no request is sent for the remote thread.
         */
        fun clearUUID(context: Context, threadUUID: String) {
            Debug.v("threadUUID: %s", threadUUID)
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .remove("$sharedPrefsAssistantThreadId$threadUUID")
                .apply()
        }

        /**
         * Loads categories, topics and questions from the provider, each on Dispatchers.IO. Then
         * it writes four files one after another with openFileOutput in private mode, which
         * replaces any earlier file of the same name. Runs in GlobalScope and reports nothing back
         * to the caller.
         */
        fun createDataFile(activity: Activity) {
            GlobalScope.launch {
                // Load all the categories and make a big list of them to be saved into a JSON file
                val categoriesData: Assistant.CategoriesData = Assistant.CategoriesData()
                withContext(Dispatchers.IO) {
                    Debug.v("Loading all categories")
                    val startTime = System.currentTimeMillis()
                    // Categories arrive in the provider's alphabetical sort order. Each name is
                    // cleaned by Category's init block.
                    val cursor = activity.contentResolver.query(
                        DatabaseContract.Categories.CONTENT_URI,
                        DatabaseContract.Categories.PROJECTION,
                        null,
                        null,
                        DatabaseContract.Categories.SORT_ORDER_ALPHABETICALLY
                    )
                    cursor?.use {
                        while (cursor.moveToNext()) {
                            val id = cursor.getInt(cursor.getColumnIndexOrThrow(DatabaseContract.Categories._ID))
                            val parentId = cursor.getInt(cursor.getColumnIndexOrThrow(DatabaseContract.Categories.COLUMN_PARENT_ID))
                            val name = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseContract.Categories.COLUMN_NAME))
                            val category = Assistant.Category(id, parentId, name)
                            categoriesData.add(category)
                        }
                    }
                    Debug.v("Loaded %d categories in %d ms", categoriesData.categories.size, System.currentTimeMillis() - startTime)
                }
                // Load ALL the topics - the topic markup (html) is cleaned up into readable text
                val topicsData: Assistant.TopicsData = Assistant.TopicsData()
                withContext(Dispatchers.IO) {
                    Debug.v("Loading all topics")
                    val startTime = System.currentTimeMillis()
                    val topicsProjection = arrayOf(Topics.FULL_COLUMN_ID,
                        Topics.FULL_COLUMN_BOOKMARK_ID,
                        Topics.FULL_COLUMN_TITLE,
                        Topics.FULL_COLUMN_CONTENT,
                        Topics.FULL_COLUMN_SOURCE,
                        Topics.FULL_COLUMN_CATEGORY,
                        Topics.FULL_COLUMN_ORDER)
                    val topicsSelection: String? = null
                    val topicsArgs: Array<String>? = null
                    val topicsOrder = Topics.FULL_COLUMN_ORDER
                    // Topics arrive ordered by their order column. TopicsData.add drops any later
                    // row whose t_id is already present, so the first row for each id wins.
                    activity.contentResolver.query(Topics.CONTENT_URI, topicsProjection, topicsSelection, topicsArgs, topicsOrder)?.use { cursor ->
                        while (cursor.moveToNext()) {
                            val id = cursor.getInt(cursor.getColumnIndexOrThrow(Topics._ID))
                            val parentId = cursor.getInt(cursor.getColumnIndexOrThrow(Topics.COLUMN_PARENT_ID))
                            val title = cursor.getString(cursor.getColumnIndexOrThrow(Topics.COLUMN_TITLE))
                            val content = cursor.getString(cursor.getColumnIndexOrThrow(Topics.COLUMN_CONTENT))
                            val topic = Assistant.Topic(id, parentId, title, content)
                            topicsData.add(topic)
                        }
                    }
                    Debug.v("Loaded %d topics in %d ms", topicsData.topics.size, System.currentTimeMillis() - startTime)
                }
                // Load ALL the questions - the question and answer markup (html) is cleaned up into readable text
                val questionsData: Assistant.QuestionsData = Assistant.QuestionsData()
                withContext(Dispatchers.IO) {
                    Debug.v("Loading all questions")
                    val startTime = System.currentTimeMillis()
                    val flashcardsProjection = arrayOf(
                        Flashcards.FULL_COLUMN_ID,
                        Flashcards.FULL_COLUMN_BOOKMARK_ID,
                        Flashcards.FULL_COLUMN_CATEGORY_ID,
                        Flashcards.FULL_COLUMN_CONTENT,
                        Flashcards.FULL_COLUMN_SOURCE,
                        Flashcards.FULL_COLUMN_EXPLANATION,
                        Flashcards.FULL_COLUMN_KNOW_MORE,
                        Flashcards.FULL_COLUMN_TYPE,
                        Flashcards.JOINED_COLUMN_ID,
                        Flashcards.JOINED_COLUMN_FLASHCARD_ID,
                        Flashcards.JOINED_COLUMN_CHOICE,
                        Flashcards.JOINED_COLUMN_IS_CORRECT,
                        Flashcards.JOINED_COLUMN_ORDER
                    )

                    val categoryLevels = listOf(8)

                    // Clone the projections, so we don't change the original projections
                    val clonedFlashcardsProjection = flashcardsProjection.clone()

                    // Build the flashcards query
                    val uri = DatabaseContractHelper.addCategoryIndexLevel(Flashcards.CONTENT_URI, categoryLevels, true)

                    // Build the filter query
                    val selection = "${Flashcards.FULL_COLUMN_ID} IS NOT NULL AND IFNULL(${Flashcards.FULL_COLUMN_SOURCE}, '') NOT LIKE '%:%' AND ${Flashcards.FULL_COLUMN_ACTIVE_PRODUCT}=1 OR ${Flashcards.FULL_COLUMN_PERSONAL} IS NOT NULL"

                    // Build the order query
                    val sortOrder = Flashcards.FULL_COLUMN_ORDER
                    // A null cursor skips the loop, and the log below then reports zero questions.
                    // The five flashcard column indexes are looked up once before the loop, while
                    // the three joined answer columns are resolved again on each row.
                    activity.contentResolver.query(uri, clonedFlashcardsProjection, selection, null, sortOrder).use { cursor ->
                        if (cursor == null) {
                            return@use
                        }
                        val flashcardIdColumn = cursor.getColumnIndexOrThrow(Flashcards._ID)
                        val questionColumn = cursor.getColumnIndexOrThrow(Flashcards.COLUMN_CONTENT)
                        val answerColumn = cursor.getColumnIndexOrThrow(Flashcards.COLUMN_KNOW_MORE)
                        val sourceColumn = cursor.getColumnIndexOrThrow(Flashcards.COLUMN_SOURCE)
                        val categoryIdColumn = cursor.getColumnIndexOrThrow(Flashcards.COLUMN_CATEGORY_ID)
                        while (cursor.moveToNext()) {
                            val flashcardId = cursor.getInt(flashcardIdColumn)
                            val question = cursor.getString(questionColumn)
                            val answer = cursor.getString(answerColumn)
                            val seeAlso = cursor.getString(sourceColumn)
                            val categoryId = cursor.getInt(categoryIdColumn)
                            val answers = ArrayList<Assistant.Answer>()
                            val answersCorrect = cursor.getString(cursor.getColumnIndexOrThrow(Flashcards.JOINED_COLUMN_IS_CORRECT))
                            val answersChoices = cursor.getString(cursor.getColumnIndexOrThrow(Flashcards.JOINED_COLUMN_CHOICE))
                            val answersIdList = cursor.getString(cursor.getColumnIndexOrThrow(Flashcards.JOINED_COLUMN_ID))

                            // Each joined column holds comma-separated values, one per answer
                            // option. A null column becomes an empty list, which yields no
                            // answers.
                            val answersCorrectSplit = answersCorrect?.split(",") ?: emptyList()
                            val answersChoicesSplit = answersChoices?.split(",") ?: emptyList()
                            val answersIdSplit = answersIdList?.split(",") ?: emptyList()

                            // Combine the entries at the same position in each of the lists into one answer
                            for (i in answersIdSplit.indices) {
                                // Entries are paired by position, driven by the id list. Ids
                                // "5,6", correct "0,1" and choices "A,B" give (5, A, false) and
                                // (6, B, true). A missing correct entry reads as false and a
                                // missing choice as null.
                                val isCorrect = answersCorrectSplit.getOrNull(i)?.toInt() == 1
                                val choiceText = answersChoicesSplit.getOrNull(i)
                                val idText = answersIdSplit.getOrNull(i)
                                val answer = Assistant.Answer(idText?.toInt() ?: 0, choiceText, isCorrect)
                                answers.add(answer)
                            }
                            // Content goes to f_t, the know-more column to f_r and the source
                            // column to f_kt. f_et is left null, and the single category id is
                            // wrapped in f_c_ids. Question's init block then cleans each text
                            // field.
                            val flashcardQuestion = Assistant.Question(flashcardId, question, answer, seeAlso, null, answers, listOf(categoryId))
                            questionsData.add(flashcardQuestion)
                        }
                    }
                    Debug.v("Loaded %d questions in %d ms", questionsData.questions.size, System.currentTimeMillis() - startTime)
                }

                Debug.v("Writing data files")
                // Written out as prompt.txt next to the three JSON files.
                val testPrompt = "Describe difference between type 1 and type 2 custom flashcards. Explain how to create each one."

                // Save the questionsJSON to a local file
                saveFileToInternalStorage(activity, "questions.json", questionsData.toString())
                // Save the topicsJSON to a local file
                saveFileToInternalStorage(activity, "topics.json", topicsData.toString())
                // Save the categoriesJSON to a local file
                saveFileToInternalStorage(activity, "categories.json", categoriesData.toString())

                // Save the prompt to a local file
                saveFileToInternalStorage(activity, "prompt.txt", testPrompt)
            }
        }

        /**
         * An IOException on one file is printed and swallowed, so the files written after it are
         * still attempted.
         */
        private fun saveFileToInternalStorage(context: Context, fileName: String, contents: String) {
            try {
                context.openFileOutput(fileName, Context.MODE_PRIVATE).use { outputStream ->
                    outputStream.write(contents.toByteArray())
                }
                Debug.v("File saved to internal storage")
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        /**
         * A new formatter is built on every call. XXX prints the zone offset, or Z at UTC.
         * Locale.US keeps the digits ASCII whatever the device locale is.
         */
        fun convertTimestampToIso(timestamp: Long): String {
            val date = Date(timestamp)
            // Local time with its offset: 14:30 local in UTC+2 prints as "...T14:30:00.000+02:00".
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
            sdf.timeZone = TimeZone.getDefault()
            return sdf.format(date)
        }
    }

    /**
     * One answer option in the question export, keyed by short field names. a_t is cleaned to
     * plain text when the object is built.
     */
    @Serializable
    data class Answer(
        var a_id: Int,
        var a_t: String?,
        val a_c: Boolean,
    ) {
        /**
         * Runs on every construction, copy() included, so a_t holds converted text from then on.
         */
        init {
            // Clean up the a_t (answer text) with the Html.fromHtml function
            a_t = cleanupContent(a_t)
        }

        /**
         * Uses the default Json instance, which omits properties equal to their defaults. Answer
         * declares none, so all three keys are always written, with a_t written as null when it is
         * null.
         */
        override fun toString(): String {
            return Json.encodeToString(Answer.serializer(), this)
        }
    }

    /**
     * f_kt, f_et and f_c_ids have defaults, so the default Json rules leave them out whenever they
     * still hold null or an empty list. createDataFile always passes null for f_et, so that key
     * never appears in questions.json.
     */
    @Serializable
    data class Question(
        var f_id: Int,
        var f_t: String?,
        var f_r: String?,
        var f_kt: String? = null,
        var f_et: String? = null,
        val f_as: ArrayList<Answer>,
        val f_c_ids: List<Int> = ArrayList(),
    ) {
        /**
         * Cleans all four text fields. The entries in f_as were already cleaned by Answer's own
         * init.
         */
        init {
            // Clean up the f_t (question text) with the Html.fromHtml function
            f_t = cleanupContent(f_t)
            f_r = cleanupContent(f_r)
            f_kt = cleanupContent(f_kt)
            f_et = cleanupContent(f_et)
        }

        override fun toString(): String {
            return Json.encodeToString(Question.serializer(), this)
        }
    }

    /**
     * Wraps the list so the export is one object with a questions array. add appends without any
     * duplicate check.
     */
    @Serializable
    data class QuestionsData(
        var questions: ArrayList<Question> = ArrayList(),
    ) {
        fun add(question: Question) {
            questions.add(question)
        }

        override fun toString(): String {
            return Json.encodeToString(QuestionsData.serializer(), this)
        }
    }

    /**
     * t_id and t_p_id are fixed, while title and content are cleaned once at construction.
     */
    @Serializable
    data class Topic(
        val t_id: Int,
        val t_p_id: Int,
        var t_t: String?,
        var t_c: String?,
    ) {
        init {
            // Clean up the t_t and t_c (topic title and content) with the Html.fromHtml function
            t_t = cleanupContent(t_t)
            t_c = cleanupContent(t_c)
        }

        override fun toString(): String {
            return Json.encodeToString(Topic.serializer(), this)
        }
    }

    @Serializable
    data class TopicsData(
        var topics: ArrayList<Topic> = ArrayList(),
    ) {
        // Add a topic (make sure it is not already in the list)
        fun add(topic: Topic) {
            // Checks the whole list on each add, so loading n topics takes on the order of n
            // squared comparisons. isNotEmpty only shortcuts the first add.
            if (topics.isNotEmpty() && topics.any { it.t_id == topic.t_id }) {
                Debug.v("Topic already exists: %d", topic.t_id)
            } else {
                topics.add(topic)
                Debug.v("Topic added successfully: %d", topic.t_id)
            }
        }

        override fun toString(): String {
            return Json.encodeToString(TopicsData.serializer(), this)
        }
    }

    /**
     * c_id and c_p_id are fixed, and the name is cleaned once at construction.
     */
    @Serializable
    data class Category(
        val c_id: Int,
        val c_p_id: Int,
        var c_n: String?,
    ) {
        init {
            // Clean up the c_n (category name) with the Html.fromHtml function
            c_n = cleanupContent(c_n)
        }

        override fun toString(): String {
            return Json.encodeToString(Category.serializer(), this)
        }
    }

    @Serializable
    data class CategoriesData(
        var categories: ArrayList<Category> = ArrayList(),
    ) {
        // Add a category
        fun add(category: Category) {
            // Unlike TopicsData.add, this keeps duplicate ids.
            categories.add(category)
        }

        override fun toString(): String {
            return Json.encodeToString(CategoriesData.serializer(), this)
        }
    }

    /**
     * Decoded by initialize. Every field has a default, so an empty JSON object decodes into an
     * invalid config with no notifications.
     */
    @Serializable
    data class Config(
        val api_key: String? = null,
        val assistant_id: String? = null,
        val notifications: List<Notification> = emptyList(),
    ) {
        fun isValid(): Boolean {
            // Both values must be non-null and non-empty; a string of only spaces still passes.
            return listOf(api_key, assistant_id).all { !it.isNullOrEmpty() }
        }
    }

    /** Example: {"id": 1, "enabled": true, "show_notification": true, "show_in_app_message": false, "prompt": "Hi I am from chat gpt", "hour_of_day": 16, "delay_hours": 25, "repeat_count": 2, "additional_instructions": "Following this to send those levels"}
     */
    @Serializable
    data class Notification(
        val id: Int? = null,
        val enabled: Boolean? = null,
        val paid_user: Boolean? = null,
        val free_user: Boolean? = null,
        val prompt: String? = null,
        val hour_of_day: Int? = null,
        val delay_hours: Int? = null,
        val repeat_count: Int? = null,
        val additional_instructions: String? = null,
        val show_notification: Boolean? = null, // Whether to show the standard notification for this notification
        val show_in_app_message: Boolean? = null, // Whether to show the in-app message for this notification
    ) {
        /**
         * Needs enabled to be exactly true and a non-empty prompt. scheduleAssistantWorker relies
         * on this, while checkForInAppMessages tests only that enabled isn't false.
         */
        fun isEnabled(): Boolean {
            return enabled == true && prompt.isNullOrEmpty().not()
        }
    }

    /**
     * Decoded from the fenced JSON block of a reply. title and short_text are converted from HTML
     * again on every read, while text keeps its markup, which the show-me button passes on
     * unchanged.
     */
    @Serializable
    data class NotificationMessage(
        @SerialName("title")
        private val _title: String,
        @SerialName("short_text")
        private val _shortText: String,
        val text: String,
    ) {
        // Create a public val title with the Html.fromHtml function
        val title: String
            get() = Html.fromHtml(_title, Html.FROM_HTML_MODE_COMPACT).toString()
        // Create a public val short_text with the Html.fromHtml function
        val short_text: String
            get() = Html.fromHtml(_shortText, Html.FROM_HTML_MODE_COMPACT).toString()

        /**
         * Fields that are blank after conversion make the message invalid. text is checked raw, so
         * a text of <p></p> still passes.
         */
        fun isValid(): Boolean {
            return title.isNotBlank() && short_text.isNotBlank() && text.isNotBlank()
        }
    }
}
