package com.qualadex.android.assistant

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.qualadex.android.Debug
import com.qualadex.android.R
import com.qualadex.android.Utils
import com.qualadex.android.analytics.Analytics
import com.qualadex.android.fragment.BaseFragment
import com.qualadex.android.model.BaseAsset
import com.qualadex.android.model.FlashcardAsset
import com.qualadex.android.model.NavigationItemAsset
import java.util.UUID

class AssistantChatFragment : BaseFragment() {

    /**
     * The list of text we want to display in the recycler.
     */
    private val chatList = ArrayList<ChatContent>()

    /**
     * This is our RecyclerView for our chat content.
     */
    private lateinit var recyclerView: RecyclerView

    /**
     * This controls whats displayed in the chat RecyclerView.
     */
    private lateinit var chatAdapter: ChatAdapter

    /**
     * Insert user question here.
     */
    private lateinit var questionInput: TextInputEditText

    /**
     * Press to submit the question.
     */
    private lateinit var submitButton: ImageView

    /**
     * Read again from the extra bundle on every access. It is null when no asset was passed.
     */
    private val contextAsset: BaseAsset?
        get() = navigationItemAsset.extraBundle.getParcelable("key_extra_bundle_asset")

    /**
     * A new id for each fragment instance unless a thread id is passed in. Every question on this
     * screen is sent with it.
     */
    private var randomThreadUUID: String = UUID.randomUUID().toString()

    /**
     * These instructions apply to the current conversation.
     */
    private var additionalInstructions: String = ""

    /**
     * Display text we want to add to the Recycler. Can either be from the user or assistant depending on "type".
     */
    data class ChatContent(var text: String, val type: Int, var processing: Boolean = false)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_assistant_chat, container, false)
        mainView = view
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        Debug.v()

        // Uses the current thread id, which may be one passed in rather than the generated one.
        Assistant.clearUUID(activityContext, randomThreadUUID)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Debug.v()

        chatAdapter = ChatAdapter()
        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(activityContext, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = chatAdapter

        questionInput = view.findViewById(R.id.question)
        submitButton = view.findViewById(R.id.submit_question)
        submitButton.setOnClickListener {
            Debug.v()

            // Losing focus hides the keyboard through the focus listener below.
            questionInput.clearFocus()
            val inputText = questionInput.text
            // A null or empty field sends nothing. Whitespace-only text is still sent.
            if (inputText != null && inputText.isNotEmpty()) {
                submitText(inputText.toString(), TYPE_USER)

                // Clear the field.
                questionInput.setText(R.string.empty_value)

                // Analytics
                val properties = HashMap<String, String>()
                properties[getString(R.string.property_value)] = inputText.toString()

                // Check to see if we're on a specific asset. Add properties.
                val contextAsset = contextAsset
                if (contextAsset != null) {
                    properties[getString(R.string.property_asset_id)] = contextAsset.id.toString()
                    contextAsset.type?.let {
                        properties[getString(R.string.property_asset_type)] = it
                    }
                }

                Analytics.trackEvent(getString(R.string.event_ai_assistant_asked_question), properties)
            }
        }

        // Initial Focus.
        questionInput.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            v?.let {
                if (hasFocus) {
                    Utils.showKeyboard(activityContext, it)
                } else {
                    Utils.hideKeyboard(activityContext, it)
                }
            }
        }

        // Continue an existing thread if one was passed in.
        val threadUUID: String? = navigationItemAsset.extraBundle.getString(EXTRA_THREAD_UUID)
        if (threadUUID != null) {
            randomThreadUUID = threadUUID
        }

        val message: String?
        val notificationID = navigationItemAsset.extraBundle.getInt(EXTRA_NOTIFICATION_ID, 0)
        // This assistant chat came in from a notification, so grab the
        // info we need for the property value.
        val properties = HashMap<String, String>()
        // 0 is the default when the extra is absent, so only positive ids count as coming from a
        // notification.
        if (notificationID > 0) {
            properties[getString(R.string.property_id)] = "$notificationID"

            // Trigger to find the correct notification item,
            // and in this case we want to grab additional instructions.
            val config = Assistant.config
            config?.notifications?.find {
                it.id == notificationID
            }?.let {
                it.additional_instructions?.let { instructions ->
                    additionalInstructions = instructions
                }
            }
            message = navigationItemAsset.extraBundle.getString(EXTRA_MESSAGE)
            Analytics.trackEvent(getString(R.string.event_ai_assistant_viewed_notification), properties)

            // Clear the notification now that it was touched.
            PreferenceManager.getDefaultSharedPreferences(activityContext).edit().remove("shared_prefs_assistant_in_app_message_id_$notificationID").apply()
        } else {
            message = null
        }
        Debug.v("Additional instructions: %s", additionalInstructions)

        val header: View = view.findViewById(R.id.header)
        header.visibility = View.VISIBLE
        val notificationsToggle: SwitchMaterial = header.findViewById(R.id.switch_notifications)
        notificationsToggle.isChecked = Assistant.isNotificationsEnabled(activityContext)
        // This map is also captured by the feedback listeners, so a value set here stays in it for
        // their later events.
        notificationsToggle.setOnCheckedChangeListener { _, isChecked ->
            Debug.v("Notifications isChecked: %b", isChecked)
            Assistant.setNotificationsEnabled(activityContext, isChecked)

            // Analytics
            properties[getString(R.string.property_value)] = "$isChecked"
            Analytics.trackEvent(getString(R.string.event_ai_assistant_toggled_notification_settings), properties)
        }
        header.findViewById<ImageView>(R.id.header_helpful_no).setOnClickListener {
            // Analytics
            Analytics.trackEvent(getString(R.string.event_ai_assistant_feedback_negative), properties)

            Toast.makeText(
                activityContext,
                getString(R.string.assistant_thank_you_for_your_feedback),
                Toast.LENGTH_SHORT
            ).show()
        }
        header.findViewById<ImageView>(R.id.header_helpful_yes).setOnClickListener {
            // Analytics
            Analytics.trackEvent(getString(R.string.event_ai_assistant_feedback_positive), properties)

            Toast.makeText(
                activityContext,
                getString(R.string.assistant_thank_you_for_your_feedback),
                Toast.LENGTH_SHORT
            ).show()
        }

        // If we started from a notification, start with its message.
        var startingChat: String? = message

        // On a flashcard, use the intro that refers to it.
        if (contextAsset is FlashcardAsset) {
            // The flashcard intro takes priority over a notification message.
            startingChat = getString(R.string.assistant_intro_with_context)
        }

        // Otherwise use the default intro.
        if (startingChat == null) {
            // The default intro is used only when there is neither a notification message nor a
            // flashcard.
            startingChat = getString(R.string.assistant_intro)
        }

        // Send the initial message.
        submitText(startingChat, TYPE_ASSISTANT)

        // Starts without focus so the keyboard is not shown when the screen opens.
        questionInput.clearFocus()
    }

    /**
     * Update the message list and update the chat relating to that message.
     * @param text The new text to add.
     * @param type The type of the message to add when populating the list.
     */
    private fun submitText(text: String, type: Int) {
        Debug.v()

        when (type) {
            TYPE_ASSISTANT -> {
                Debug.v("Message from assistant")

                // Update
                if (chatList.isEmpty()) {
                    Debug.v("chat is empty")

                    // If array is empty, then just add the message
                    chatList.add(ChatContent(text, TYPE_ASSISTANT))
                } else {
                    // A placeholder only ever follows a user message, so a pending one means at
                    // least two items. The adapter's copy holds the same ChatContent objects, so
                    // this in-place edit reaches it and the unchanged size makes updateContent
                    // refresh only the last row.
                    if (chatList.size > 1 && chatList[chatList.size - 1].processing) {
                        // If array is not empty: replace the last processing message with the actual received text
                        Debug.v("updating last processing message to actual text")
                        chatList[chatList.size - 1].text = text
                        chatList[chatList.size - 1].processing = false
                    } else {
                        // Else: add the message
                        Debug.v("adding assistant message")
                        chatList.add(ChatContent(text, TYPE_ASSISTANT))
                    }
                }
                // Use chatList to send items to the chatAdapter
                chatAdapter.updateContent(chatList)
            }
            TYPE_USER -> {
                Debug.v("Message from user")

                // Add the user submission to chatList
                chatList.add(ChatContent(text, TYPE_USER))

                // add assistant processing message when user submission is sent
                chatList.add(ChatContent("", TYPE_ASSISTANT, true))
                chatAdapter.updateContent(chatList)

                // Disable submit button and field until we receive a response.
                updateSubmitButton(false)

                // This cast requires the host context to be an Activity.
                val activity = activityContext as Activity

                // send user input string to assistant (only if type is user)
                Assistant.askQuestion(
                    activity,
                    contextAsset,
                    text,
                    additionalInstructions,
                    randomThreadUUID
                ) { response ->
                    Debug.v("Assistant response received")
                    // This replaces the placeholder added above instead of appending a new bubble.
                    submitText(response, TYPE_ASSISTANT)
                    updateSubmitButton(true)
                }
            }
        }
    }

    private fun updateSubmitButton(enabled: Boolean) {
        submitButton.isEnabled = enabled
        // At 0.3 alpha the disabled controls look dimmed. Both controls always change together.
        submitButton.alpha = if (enabled) 1F else 0.3F
        questionInput.isEnabled = enabled
        questionInput.alpha = if (enabled) 1F else 0.3F
    }

    /**
     * This is our adapter
     */
    class ChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        init {
            setHasStableIds(true)
        }

        /**
         * The main content. Basically just holds the text we want to update
         * when we submit something.
         */
        var chatList = ArrayList<ChatContent>()

        class ChatUserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val textView: TextView = itemView.findViewById(R.id.chat_bubble_text)
        }

        /**
         * The WebView shares the id chat_bubble_text with the user bubble's TextView, but each is
         * in its own layout.
         */
        class ChatAssistantViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val webView: WebView = itemView.findViewById(R.id.chat_bubble_text)
            val progressBarView: ProgressBar = itemView.findViewById(R.id.progress_bar)
        }

        override fun getItemCount(): Int {
            return chatList.size
        }

        /**
         * The stored type doubles as the view type, so it must match the branches in
         * onCreateViewHolder.
         */
        override fun getItemViewType(position: Int): Int {
            return chatList[position].type
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            Debug.v()

            class WebClient : WebViewClient()

            when (chatList[position].type) {
                TYPE_ASSISTANT -> {
                    // Refactor the baseUrl if we want to style the web component (like a CSS file)
                    val header =
                        "<html><head><script src=\"https://cdn.jsdelivr.net/npm/chart.js\"></script>" +
                            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                            "<style>body {background: transparent; color: #475467; font-size: 15px; font-weight: 400;} " +
                            "a:link, a:visited, a:hover, a:active {color: #001C74;}</style></head><body>"
                    val footer = "</body></html>"

                    // Regex to remove any citations information
                    val citationPattern = "【.*?】"
                    val regex = Regex(citationPattern)
                    val html = header + chatList[position].text + footer
                    val filteredHtml = html.replace(regex, "")

                    val assistantHolder = (holder as ChatAssistantViewHolder)
                    assistantHolder.webView.webViewClient = WebClient()
                    assistantHolder.webView.webChromeClient = WebChromeClient()
                    assistantHolder.webView.setBackgroundColor(Color.TRANSPARENT)
                    // Needed for the script loaded in the header to run inside the bubble.
                    assistantHolder.webView.settings.javaScriptEnabled = true
                    assistantHolder.webView.settings.domStorageEnabled = true
                    assistantHolder.webView.settings.loadWithOverviewMode = true
                    assistantHolder.webView.settings.useWideViewPort = true
                    assistantHolder.webView.loadDataWithBaseURL(
                        null,
                        filteredHtml,
                        "text/html",
                        "utf-8",
                        null
                    )
                    // A placeholder has empty text, so only the progress bar is shown until the
                    // answer arrives.
                    if (chatList[position].processing) {
                        assistantHolder.progressBarView.visibility = View.VISIBLE
                        assistantHolder.webView.visibility = View.GONE
                    } else {
                        assistantHolder.progressBarView.visibility = View.GONE
                        assistantHolder.webView.visibility = View.VISIBLE
                    }
                }
                TYPE_USER -> {
                    (holder as ChatUserViewHolder).textView.text = chatList[position].text
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            Debug.v()

            return when (viewType) {
                TYPE_ASSISTANT -> {
                    val view: View = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_chat_bubble_assistant, parent, false)
                    ChatAssistantViewHolder(view)
                }
                TYPE_USER -> {
                    val view: View = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_chat_bubble_user, parent, false)
                    ChatUserViewHolder(view)
                }
                else -> object : RecyclerView.ViewHolder(View(parent.context)) {}
            }
        }

        /**
         * Set the [chatList]. Handles combinations of ranges and updates.
         * @param list The new list we want to set.
         */
        fun updateContent(list: ArrayList<ChatContent>) {
            // Recorded before the list is replaced, because the notify calls need both sizes.
            val oldListLength = chatList.size

            // Keep a copy so the size comparison sees later changes made to the caller's list.
            chatList = ArrayList(list)

            val newListLength = list.size

            // Sizes compared here: a question adds two rows (user text plus placeholder), so 2 → 4
            // inserts rows 2 and 3. An answer that fills the placeholder keeps 4 → 4 and refreshes
            // row 3. Every call from submitText has at least one item, so the last index is never
            // -1.
            if (oldListLength < newListLength) {
                // New messages were added to the end of the list
                notifyItemRangeInserted(oldListLength, newListLength - oldListLength)
            } else if (oldListLength > newListLength) {
                // Messages were removed from the end of the list
                notifyItemRangeRemoved(newListLength, oldListLength - newListLength)
            } else {
                // The last message changed, e.g. the processing message received its text
                notifyItemChanged(newListLength - 1)
            }
        }

        /**
         * Rows are only ever appended or edited in place, never reordered, so the position works
         * as a stable id.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
    }

    companion object {

        const val EXTRA_NOTIFICATION_ID = "extra_notification_id"
        const val EXTRA_MESSAGE = "extra_message"
        const val EXTRA_THREAD_UUID = "extra_thread_uuid"

        /**
         * If the [ChatContent] data came from the assistant.
         */
        const val TYPE_ASSISTANT = 0

        /**
         * If the [ChatContent] data came from the user.
         */
        const val TYPE_USER = 1

        @JvmStatic
        fun newInstance(navigationItemAsset: NavigationItemAsset): Fragment {
            Debug.v()

            val fragment = AssistantChatFragment()
            val args = Bundle()
            // The EXTRA_* values are read from navigationItemAsset.extraBundle, not directly from
            // these arguments.
            args.putParcelable("key_navigation_item_asset", navigationItemAsset)
            fragment.arguments = args
            return fragment
        }

    }

}
