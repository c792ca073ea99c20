/*
 * Runs the last step of building a custom quiz. It shows a summary of the chosen question pool and
 * lets the user pick a question count with a slider, choose tutor or test mode and name the quiz,
 * then creates the quiz over the network. The view model's observed data goes into the summary
 * adapter, and that adapter's data drives two things: whether continue is enabled, and which
 * category ids are sent when the quiz is created. Views are kept in lateinit fields set in
 * onViewCreated, so every method that reads them must run after that. Cancelling and success both
 * set an activity result under "key_intent_extra" that carries the analytics properties.
 */
package com.qualadex.android.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.qualadex.android.AssetFactory
import com.qualadex.android.AssetHelper
import com.qualadex.android.CustomQuizBuilderHelper
import com.qualadex.android.R
import com.qualadex.android.Utils
import com.qualadex.android.adapter.CustomQuizBuilderSummaryAdapter
import com.qualadex.android.analytics.Analytics
import com.qualadex.android.dialog.CustomDialogFragment
import com.qualadex.android.model.CustomQuizBuilderItem
import com.qualadex.android.model.NavigationItemAsset
import com.qualadex.android.model.UserQuizAsset
import com.qualadex.android.network.NetworkClient
import com.qualadex.android.network.Response
import com.qualadex.android.viewmodel.CustomQuizBuilderStepThreeViewModel
import java.util.Locale

class CustomQuizBuilderStepThreeFragment : BaseFragment() {

    private lateinit var uiAdapter : CustomQuizBuilderSummaryAdapter
    private lateinit var testName : TextInputEditText
    private lateinit var continueButton : View
    private lateinit var continueCount : TextView
    private lateinit var slider : Slider
    private lateinit var testTypeGroup : MaterialButtonToggleGroup
    private lateinit var repository : CustomQuizBuilderStepThreeViewModel.RepositoryImpl
    private lateinit var loadingIndicator : View
    /**
     * The extras producer reads the lateinit repository, so onCreate must assign repository before
     * this property is first touched.
     */
    private val customQuizBuilderStepThreeViewModel : CustomQuizBuilderStepThreeViewModel by viewModels(
        extrasProducer = {
            CustomQuizBuilderStepThreeViewModel.createExtras(repository)
        },
        factoryProducer = { CustomQuizBuilderStepThreeViewModel.factory }
    )

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the repository passed by newInstance, or a fresh RepositoryImpl when the arguments
        // lack it.
        repository = arguments?.getParcelable(
            "args_custom_quiz_builder_step_three_repository"
        ) ?: CustomQuizBuilderStepThreeViewModel.RepositoryImpl()
        uiAdapter = CustomQuizBuilderSummaryAdapter(activityContext)
        // updateAdapter reaches updateContinueButtonEnabled, which reads testName and
        // continueButton. Updates must therefore arrive only after onViewCreated, and a
        // lifecycle-bound observer delivers only once the fragment is started.
        customQuizBuilderStepThreeViewModel.data.observe(this) { data ->
            updateAdapter(data)
        }
        customQuizBuilderStepThreeViewModel.loadData(activityContext, navigationItemAsset)
        // Marks the result cancelled, then disables itself before dispatching back again, so the
        // re-dispatch reaches the next handler and does not loop into this callback.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            setCancelledIntentResult()
            isEnabled = false
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
    }

    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) : View? {
        return inflater.inflate(R.layout.fragment_custom_quiz_builder_step, container, false)
    }

    override fun onResume() {
        super.onResume()
        hideToolbar(true)
    }

    override fun onViewCreated(view : View, savedInstanceState : Bundle?) {
        // Colours the host activity's base layout, not this fragment's own view.
        requireActivity().findViewById<View>(R.id.base_layout).setBackgroundColor(
            ContextCompat.getColor(activityContext, R.color.mastery_grey_50)
        )
        view.findViewById<ImageView>(R.id.back_icon).setOnClickListener {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
        view.findViewById<ImageView>(R.id.close_icon).setOnClickListener {
            setCancelledIntentResult()
            requireActivity().finish()
        }
        view.findViewById<TextView>(R.id.step).setText(R.string.step_3_of_3)
        view.findViewById<TextView>(R.id.title).setText(R.string.create_your_session)
        view.findViewById<TextView>(R.id.subtitle).setText(R.string.name_and_tailor_session)

        // Inflate the additional options.
        view.findViewById<ViewStub>(R.id.additional_options).inflate()

        // Setup the time estimate
        val timeEstimate : TextView = view.findViewById(R.id.time_estimate)

        // Cache views for step enablement
        continueButton = view.findViewById<View>(R.id.continue_button)

        // Shows the current slider value beside the continue button, and follows the button's
        // enabled state.
        continueCount = view.findViewById<TextView>(R.id.continue_count)
        continueCount.visibility = View.VISIBLE
        continueCount.isSelected = true

        // Setup the slider
        val limit = AssetHelper.loadProductVar(
            activityContext,
            getString(R.string.custom_quiz_questions_limit),
            SLIDER_UPPER_LIMIT
        )
        val maxQuestions : TextView = view.findViewById(R.id.max_questions)
        maxQuestions.isSelected = true
        maxQuestions.text = getString(R.string.custom_quiz_max, limit.toInt())
        val slider : Slider = view.findViewById(R.id.questions_slider)
        slider.valueTo = limit
        // The same integer feeds both the minutes estimate and the count, so 25.0 shows as 25 in
        // each. Registering before assigning SLIDER_START lets that assignment fill both texts, as
        // long as it differs from the layout's value.
        slider.addOnChangeListener { _, value, _ ->
            timeEstimate.text = getString(R.string.est_x_min, value.toInt())
            // Locale.US keeps the digits Western Arabic whatever the device locale.
            continueCount.text = String.format(Locale.US, "%d", value.toInt())
        }
        slider.value = SLIDER_START
        this.slider = slider

        // Setup the additional options
        val elevationSmall = resources.getDimension(R.dimen.elevation_small)
        val testTypeDescription : TextView = view.findViewById(R.id.test_type_description)
        val testTypeGroup : MaterialButtonToggleGroup = view.findViewById(R.id.test_type_group)
        // Fires both for the button being unchecked and for the one being checked. Elevation is
        // updated in both cases, but the description changes only for the checked one.
        testTypeGroup.addOnButtonCheckedListener { group, checkedId, isChecked ->
            // Raise the checked button and lower the unchecked one.
            val button = group.findViewById<MaterialButton>(checkedId)
            button.elevation = if (isChecked) elevationSmall else 0F
            when {
                !isChecked -> return@addOnButtonCheckedListener
                checkedId == R.id.tutor_button -> testTypeDescription.setText(R.string.rationales_appear_after_each_question)
                checkedId == R.id.test_button -> testTypeDescription.setText(R.string.rationales_hidden_until_test_review)
            }
        }
        // Checked after the listener is registered, so the tutor description and elevation are
        // applied at start.
        testTypeGroup.check(R.id.tutor_button)
        this.testTypeGroup = testTypeGroup

        // Setup the summary view
        view.findViewById<TextView>(R.id.edit_question_pool).setOnClickListener {
            // Go back two steps to edit the question pool.
            for (i in 0..1) {
                (activityContext as FragmentActivity).onBackPressedDispatcher.onBackPressed()
            }
        }
        // The adapter was created in onCreate and gets its data through updateAdapter.
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.adapter = uiAdapter

        // Setup the name the test holder
        view.findViewById<ViewStub>(R.id.test_name_holder).inflate()
        val testNameLayout : TextInputLayout = view.findViewById(R.id.test_name_layout)
        val testName : TextInputEditText = view.findViewById(R.id.test_name)
        // With three saved quizzes, 4 is passed to the custom_test_x format. The text is set
        // before the watcher is added, so the initial button state comes from the call at the end
        // of this method.
        val userQuizzesCount = AssetHelper.loadUserQuizzesCount(activityContext)
        testName.setText(getString(R.string.custom_test_x, userQuizzesCount + 1))
        testName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s : CharSequence?, start : Int, count : Int, after : Int) {}
            override fun onTextChanged(s : CharSequence?, start : Int, before : Int, count : Int) {
                // An empty name shows the error and, through updateContinueButtonEnabled, disables
                // continue.
                testNameLayout.error = if (s.isNullOrEmpty()) getString(R.string.give_test_name) else null
                updateContinueButtonEnabled()
            }

            override fun afterTextChanged(editable : Editable?) {}

        })
        this.testName = testName

        // Setup the continue button
        view.findViewById<TextView>(R.id.continue_text).setText(R.string.start_session)
        // Disables the button at once to block a second submission. It is re-enabled only by the
        // dialog's cancel or by a failed request.
        continueButton.setOnClickListener {
            continueButton.isEnabled = false
            val productAssociations = CustomQuizBuilderHelper.loadProductAssociations(
                activityContext,
                navigationItemAsset,
                selectedCategoryIds,
                slider.value.toInt()
            )
            // Fewer matching questions than requested opens a warning. For example, with 25
            // requested and 18 found, continuing creates the quiz with those 18 ids.
            if (productAssociations.size < slider.value.toInt()) {
                CustomDialogFragment.Builder(activityContext)
                    .setIcon(R.drawable.ic_alert_large)
                    .setIconHeight(R.dimen.custom_quiz_alert_icon_size)
                    .setTitle(R.string.question_count)
                    .setSubTitle(R.string.too_few_questions)
                    .setPositiveButton(R.string.continue_text) { _, _ ->
                        Analytics.trackEvent(
                            getString(R.string.event_dismissed_question_count_modal),
                            mapOf(getString(R.string.property_action) to getString(R.string.value_continue))
                        )
                        createQuiz(productAssociations)
                    }
                    .setNegativeButton(R.string.pop_message_cancel) { _, _ ->
                        Analytics.trackEvent(
                            getString(R.string.event_dismissed_question_count_modal),
                            mapOf(getString(R.string.property_action) to getString(R.string.value_cancel))
                        )
                        continueButton.isEnabled = true
                    }
                    .create().show()
            } else {
                createQuiz(productAssociations)
            }
        }
        // Sets the initial enabled state, because the watcher does not fire for the prefilled
        // name.
        updateContinueButtonEnabled()

        // Cache the loading indicator
        loadingIndicator = view.findViewById<View>(R.id.progress_bar)
    }

    /**
     * analyticsProperties reads testName, slider and testTypeGroup, so this needs the view to
     * exist. A later successful creation replaces this result with RESULT_OK.
     */
    private fun setCancelledIntentResult() {
        val intent = Intent()
        val extras = bundleOf(
            "key_analytics_properties" to analyticsProperties
        )
        intent.putExtra("key_intent_extra", extras)
        requireActivity().setResult(Activity.RESULT_CANCELED, intent)
    }

    /**
     * A null value leaves the adapter holding its previous data.
     */
    private fun updateAdapter(data : CustomQuizBuilderStepThreeViewModel.Data?) {
        if (data == null) {
            return
        }
        uiAdapter.data = data
        updateContinueButtonEnabled()
    }

    /**
     * True for test mode, where rationales are withheld until review. Tutor mode gives false.
     */
    private val isTestTypeReviewAfter : Boolean
        get() = testTypeGroup.checkedButtonId == R.id.test_button

    /**
     * The ids are the product associations found by the click handler. The name and the
     * review-after flag are read from the views at call time.
     */
    private fun createQuiz(ids : IntArray) {
        loadingIndicator.visibility = View.VISIBLE
        CustomQuizBuilderHelper.createUserQuiz(
            activityContext,
            testName.text.toString(),
            ids,
            isTestTypeReviewAfter,
            object : NetworkClient.Callback {
                override fun failed(response : Response) {
                    // A fragment that the user has left by now has no screen to show the error on.
                    if (!isAdded) return
                    // Restores the button and hides the indicator so the user can retry.
                    loadingIndicator.visibility = View.GONE
                    continueButton.isEnabled = true
                    AlertDialog.Builder(activityContext)
                        .setTitle(if (response.status == 999) {
                            R.string.check_your_internet_connection
                        } else {
                            R.string.something_went_wrong
                        })
                        .setPositiveButton(R.string.okay, null)
                        .show()
                }

                // Only the first parsed quiz is used. When none is parsed, nothing here runs: the
                // indicator stays visible and continue stays disabled.
                override fun success(response : Response) {
                    val assetCollection = AssetFactory.createAssetsFromResponse(
                        UserQuizAsset::class.java, response.content
                    )
                    val userQuiz = assetCollection.assets.firstOrNull()
                    if (userQuiz != null) {
                        // Start the quiz
                        val item = NavigationItemAsset()
                        item.id = userQuiz.quizId
                        item.name = userQuiz.quizName
                        // The destination follows the server's isReviewAfterFinish flag on the
                        // created quiz, not the local toggle.
                        item.navigationDestination =
                            if (userQuiz.isReviewAfterFinish) "internal_user_quiz_item_quiz_style"
                            else "internal_user_quiz_item_questions_style"
                        item.resourceId = userQuiz.categoryId
                        // Carries the dashboard name from the item this builder was opened with
                        // over to the new item.
                        Utils.copyDashboardNameBundleExtra(
                            this@CustomQuizBuilderStepThreeFragment.navigationItemAsset, item
                        )

                        // The created item is returned with the analytics properties so the caller
                        // can open the quiz; the same extra key is used for the cancelled result.
                        // A fragment that the user has left by now has no activity to answer.
                        this@CustomQuizBuilderStepThreeFragment.activity?.setResult(
                            Activity.RESULT_OK,
                            Intent().putExtra(
                                "key_intent_extra", bundleOf(
                                    "key_navigation_item_asset" to item,
                                    "key_analytics_properties" to analyticsProperties
                                )
                            )
                        )
                        this@CustomQuizBuilderStepThreeFragment.activity?.finish()
                    }
                }
            }
        )
    }

    /**
     * Continue needs at least one flashcard status item in the adapter data and a non-empty name.
     * The count label mirrors the button's state.
     */
    fun updateContinueButtonEnabled() {
        val enabled = uiAdapter.data.flashcardStatusItems.size > 0 && testName.text?.isNotEmpty() == true
        continueButton.isEnabled = enabled
        continueCount.isEnabled = enabled
    }

    /**
     * Built afresh on each read from the current name, selection, slider and toggle. The category
     * ids are sent in Kotlin list form, such as "[3, 7]".
     */
    private val analyticsProperties : HashMap<String, String>
        get() {
            val propertyName : Pair<String, String> = Pair(
                getString(R.string.property_name_of_quiz),
                testName.text.toString()
            )
            val propertySelectedCategoryIds : Pair<String, String> = Pair(
                getString(R.string.property_category_ids_selected),
                selectedCategoryIds.toString()
            )
            val propertyQuestionCount : Pair<String, String> = Pair(
                getString(R.string.property_number_of_questions),
                slider.value.toInt().toString()
            )
            val propertyTestType : Pair<String, String>
            // Both branches use the same property key; only the value tells test mode from tutor
            // mode.
            propertyTestType = if (isTestTypeReviewAfter) {
                Pair(
                    getString(R.string.property_rationale_viewed_after_test_after_question),
                    getString(R.string.value_after_test)
                )
            } else {
                Pair(
                    getString(R.string.property_rationale_viewed_after_test_after_question),
                    getString(R.string.value_after_question)
                )
            }
            return hashMapOf(
                propertyName,
                propertySelectedCategoryIds,
                propertyQuestionCount,
                propertyTestType
            )
        }

    /**
     * Collects ids group by group, in the map's value order. Only items that are selected and have
     * a count above zero contribute, and null ids are dropped. For example, a selected item with
     * count 2 and objectIds [1, null, 2] next to an unselected item gives [1, 2]. Duplicates are
     * kept, and an item whose objectIds is null adds nothing.
     */
    private val selectedCategoryIds : List<Int>
        get() {
            val categoryIds : MutableList<Int> = mutableListOf()
            for (groupList in uiAdapter.data.categoryItems.values) {
                val itemList : MutableList<CustomQuizBuilderItem> = mutableListOf()
                for (item in groupList) {
                    if (item.isSelected && item.count > 0) {
                        itemList.add(item)
                    }
                }
                val groupCategoryIds : MutableList<Int> = mutableListOf()
                for (item in itemList) {
                    groupCategoryIds.addAll(item.objectIds?.filterNotNull() ?: mutableListOf())
                }
                categoryIds.addAll(groupCategoryIds)
            }
            return categoryIds
        }

    companion object {
        /**
         * Upper bound used when the product variable is missing.
         */
        const val SLIDER_UPPER_LIMIT = 100F
        /**
         * Question count shown when the step opens.
         */
        const val SLIDER_START = 25F

        @JvmStatic
        @JvmOverloads
        fun newInstance(
            navigationItemAsset : NavigationItemAsset,
            repository : CustomQuizBuilderStepThreeViewModel.RepositoryImpl = CustomQuizBuilderStepThreeViewModel.RepositoryImpl()
        ): CustomQuizBuilderStepThreeFragment {
            val fragment = CustomQuizBuilderStepThreeFragment()
            fragment.arguments = bundleOf(
                "key_navigation_item_asset" to navigationItemAsset,
                "args_custom_quiz_builder_step_three_repository" to repository
            )
            return fragment
        }
    }
}
