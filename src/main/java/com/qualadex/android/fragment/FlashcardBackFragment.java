/*
 * Shows the answer side of a flashcard in a RecyclerView backed by a FlashcardBackAdapter, lets
 * the user tag the card red, yellow or green or move to the next card, and hosts the card's
 * discussion thread with a comment input. newInstance packs the arguments. onCreate builds the
 * adapter and a DiscussionViewModel whose data feeds updateDiscussionUI. onViewCreated wires the
 * list, the comment views and either the tag buttons or the navigation buttons, and
 * onFlashcardUpdated reloads discussions and starts tour steps. The inner ExplanationViewedTimer
 * is started in onResume, stopped in onPause and while scrolling, and reported in onStop.
 */
package com.qualadex.android.fragment;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.DiscussionHelper;
import com.qualadex.android.R;
import com.qualadex.android.RateLimitHelper;
import com.qualadex.android.TourHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.activity.ViewPagerActivity;
import com.qualadex.android.adapter.FlashcardAdapter;
import com.qualadex.android.adapter.FlashcardBackAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.DiscussionAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardMetaDataAsset;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.ui.FlashcardRecyclerViewListDivider;
import com.qualadex.android.viewmodel.DiscussionViewModel;

import java.util.HashMap;

/**
 * The flashcard back fragment.
 */
public class FlashcardBackFragment extends BaseFlashcardFragment
{
    /**
     * The shared preference key for whether or not the user has seen the tag hint tooltip
     */
    public static final String PREF_FLASHCARD_TAG_HINT_USER_X = "pref_flashcard_tag_hint_%s";

    /**
     * Set in onViewCreated: true when the hide_tags product variable is set or the destination is
     * a quiz review, scenario review, user quiz or learning module. When true, the navigation
     * layout replaces the know (tag) buttons.
     */
    boolean bHideTags;

    /**
     * One timer per fragment, so viewing time adds up across resume/pause cycles and scrolls until
     * onStop reports it.
     */
    private final ExplanationViewedTimer mExplanationViewedTimer = new ExplanationViewedTimer();

    /**
     * Created in onCreate; its data observer drives updateDiscussionUI.
     */
    private DiscussionViewModel mDiscussionViewModel;
    /**
     * The comment input views are looked up in onViewCreated and stay null before then;
     * setupCommentHolder and submitComment rely on them.
     */
    private View mCommentHolder;
    private ImageView mSubmitComment;
    private TextInputEditText mTextInputEditText;

    /**
     * Handle logic for conditionally auto-displaying the highlight answer legend.
     */
    private void checkForHighlightAnswerLegendAutoDisplay()
    {
        // For highlight question types, show the answer key legend.
        if ((mFlashcardAsset != null) && ("Highlight".equals(mFlashcardAsset.getQuestionType())))
        {
            ((FlashcardBackAdapter)mFlashcardAdapter).showHighlightAnswerLegend(activityContext, true);
        }
    }

    /**
     * Ends the tag tooltip for the active user once a tag button is tapped. The flag defaults to
     * true when absent, so the tooltip is hidden and the flag is cleared only the first time.
     */
    private void hideTooltipCard()
    {
        Debug.v();

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activityContext);
        // The key is per user; an active user of "42" gives "pref_flashcard_tag_hint_42".
        String userTipKey = String.format(PREF_FLASHCARD_TAG_HINT_USER_X, UserHelper.getActiveUser(activityContext));
        boolean tipDue = defaultPrefs.getBoolean(userTipKey, true);
        if (tipDue)
        {
            // Hide the tooltip
            if (activityContext instanceof ViewPagerActivity)
            {
                ((ViewPagerActivity)activityContext).hideTooltip(ViewPagerActivity.TooltipType.TOOLTIP_TAGS);
            }
            // Writing false makes both this method and showTooltipCard skip the tooltip from now
            // on for this user.
            defaultPrefs.edit().putBoolean(userTipKey, false).apply();
        }
    }

    /**
     * Create a new instance of the fragment using the provided parameters.
     * @param flashcardAsset The flashcard model to use.
     * @param categoryAsset Specify the category if available (Optional).
     * @param navigationItemAsset The navigation item asset.
     * @param flashcardMetaDataAsset Specify the flashcard meta data if available (Optional).
     * @param index The current index of this fragment.
     * @param size The total number of fragments in this set.
     * @return A new instance of fragment FlashcardBackFragment.
     */
    public static FlashcardBackFragment newInstance(final FlashcardAsset flashcardAsset, final CategoryAsset categoryAsset, NavigationItemAsset navigationItemAsset, final FlashcardMetaDataAsset flashcardMetaDataAsset, int index, int size)
    {
        Debug.v(flashcardAsset);
        // Parameters travel in the arguments bundle rather than the constructor so the values
        // survive when the system recreates the fragment; category and meta data may be null.
        FlashcardBackFragment f = new FlashcardBackFragment();

        // Add the fragment args
        Bundle args = new Bundle();
        args.putInt("key_index", index);
        args.putInt("key_size", size);
        args.putParcelable("key_flashcard", flashcardAsset);
        args.putParcelable("key_category", categoryAsset);
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        args.putParcelable("key_flashcard_meta_data", flashcardMetaDataAsset);

        // onCreate reads key_flashcard_meta_data back from these arguments.
        f.setArguments(args);
        return f;
    }

    /**
     * Called by the adapter through CommentListener to open the shared input for a new comment, a
     * reply, or an edit of discussionAsset. Each call replaces both listeners, so the submit
     * button always acts on the asset from the latest request.
     */
    private void setupCommentHolder(@NonNull DiscussionAsset discussionAsset, boolean isEditing, @Nullable View commentBubble)
    {
        Debug.v("Show comment input holder: %s", discussionAsset);

        // Clearing focus before the new listener is set lets the old listener hide the holder. The
        // requestFocus at the end then gives a fresh focus gain that the new listener handles even
        // if the field was already focused.
        mTextInputEditText.clearFocus();
        // Editing pre-fills the existing message; a new comment or reply starts from empty text.
        mTextInputEditText.setText(isEditing ? discussionAsset.getMessage() : null);

        int hintResId = DiscussionHelper.isRootComment(discussionAsset, isEditing)
                ? R.string.add_a_comment
                : R.string.leave_a_reply;
        mTextInputEditText.setHint(hintResId);

        // Clearing focus after submitting runs the focus listener, which hides the holder and
        // keyboard and restores the bubble height.
        mSubmitComment.setOnClickListener(v ->
        {
            submitComment(discussionAsset, isEditing);
            mTextInputEditText.clearFocus();
        });

        // Focus gain shows the holder and keyboard and shrinks the bubble; focus loss reverses all
        // three.
        mTextInputEditText.setOnFocusChangeListener((v, hasFocus) ->
        {
            startMinimizingViewAnimation(commentBubble, hasFocus);
            if (hasFocus)
            {
                mCommentHolder.setVisibility(View.VISIBLE);
                Utils.showKeyboard(activityContext, v);
            }
            else
            {
                mCommentHolder.setVisibility(View.GONE);
                Utils.hideKeyboard(activityContext, v);
            }
        });

        // This focus request is what actually shows the input.
        mTextInputEditText.requestFocus();
    }

    /**
     * Shows the tag tooltip while the per-user flag is still true. It never clears the flag
     * itself, so the tooltip returns on each card until hideTooltipCard runs.
     */
    private void showTooltipCard()
    {
        Debug.v();

        boolean tipDue = PreferenceManager.getDefaultSharedPreferences(activityContext).getBoolean(String.format(PREF_FLASHCARD_TAG_HINT_USER_X, UserHelper.getActiveUser(activityContext)), true);
        if (tipDue)
        {
            // Show the tooltip
            if (activityContext instanceof ViewPagerActivity)
            {
                ((ViewPagerActivity)activityContext).showTooltip(ViewPagerActivity.TooltipType.TOOLTIP_TAGS);
            }
        }
    }

    /**
     * Animates the comment bubble's height between the button height and two thirds of the divider
     * height. isShowing true shrinks it, false grows it back.
     */
    private void startMinimizingViewAnimation(@Nullable View commentBubble, boolean isShowing)
    {
        // Does nothing when detached or when the adapter supplied no bubble.
        if (activityContext == null || commentBubble == null)
        {
            return;
        }

        int btnHeight = activityContext.getResources().getDimensionPixelSize(R.dimen.button_height);
        // The int cast truncates; a 4 px divider gives 4 / 1.5 = 2.67, so the dot is 2 px.
        int dotHeight = (int) (activityContext.getResources().getDimensionPixelSize(R.dimen.divider_height)/1.5f);

        int fromHeight = isShowing ? btnHeight : dotHeight;
        int toHeight = isShowing ? dotHeight : btnHeight;
        ValueAnimator animator = ValueAnimator.ofInt(fromHeight, toHeight);

        animator.setDuration(activityContext.getResources().getInteger(R.integer.animation_duration));
        // Each frame writes the height into the layout params and requests layout so the new size
        // is drawn.
        animator.addUpdateListener(valueAnimator ->
        {
            Integer value = (Integer) valueAnimator.getAnimatedValue();
            commentBubble.getLayoutParams().height = value;
            commentBubble.requestLayout();
        });

        animator.start();
    }

    /**
     * Sends the typed text to the API as a new comment, reply or edit. Null or empty text sends
     * nothing and shows no message.
     */
    private void submitComment(@NonNull DiscussionAsset discussionAsset, boolean isEditing)
    {
        Editable editable = mTextInputEditText.getText();
        String message = editable == null ? null : editable.toString();

        Debug.v("Submitted comment: %s", message);

        if (!TextUtils.isEmpty(message))
        {
            DiscussionHelper.pushCommentToApi(activityContext, discussionAsset, message, isEditing, new NetworkClient.Callback()
            {
                @Override
                public void success(Response response)
                {
                    // The callback can arrive after the fragment lost its context; in that case
                    // the success is ignored.
                    if (activityContext != null)
                    {
                        HashMap<String, String> properties = Utils.getFlashcardEventProperties(activityContext, mFlashcardAsset);

                        // Add reply property
                        boolean isReply = !DiscussionHelper.isRootComment(discussionAsset, isEditing);
                        // The reply flag is the inverse of the root-comment check used for the
                        // hint, stored as "true" or "false".
                        properties.put(activityContext.getString(R.string.property_reply), String.valueOf(isReply));

                        // Add Question of the Day property
                        properties.put(activityContext.getString(R.string.property_qotd), activityContext.getString(NavigationDestination.isQuestionOfTheDay(navigationItemAsset.getNavigationDestination()) ? R.string.value_true : R.string.value_false));

                        Analytics.trackEvent(activityContext.getString(R.string.event_created_discussion_comment), properties);

                        Toast.makeText(activityContext, R.string.comment_submitted, Toast.LENGTH_SHORT).show();
                        // Reloading lets the new comment reach the list through the view model
                        // observer.
                        updateDiscussionData();
                    }
                }

                @Override
                public void failed(Response response)
                {
                    DiscussionHelper.errorResponse(activityContext, response);
                }
            });
        }
    }

    /**
     * Hands the chosen status to the parent container to turn the card back; with any other parent
     * the tap only hides the tooltip.
     */
    private void unflip(int status)
    {
        Debug.v();

        Fragment f = getParentFragment();
        if (f instanceof QuestionContainerFragment)
        {
            ((QuestionContainerFragment)f).unflipTaggedFlashcard(status);
        }
    }

    /**
     * Skipped entirely when discussions are disabled. When offline, the adapter gets null data and
     * a null listener instead of a load. When online, the result arrives asynchronously in
     * updateDiscussionUI.
     */
    private void updateDiscussionData()
    {
        if (DiscussionHelper.isDiscussionEnabled(activityContext))
        {
            if (Utils.isNetworkAvailable(activityContext))
            {
                mDiscussionViewModel.loadData(activityContext, mFlashcardAsset);
            }
            else
            {
                ((FlashcardBackAdapter)mFlashcardAdapter).updateDiscussions(null, null);
            }
        }
    }

    /**
     * When the screen was opened for a discussion, marks that discussion highlighted, passes the
     * data and comment listener to the adapter, then scrolls to it.
     */
    private void updateDiscussionUI(DiscussionViewModel.DiscussionData discussionData)
    {
        // Highlight and scroll to the discussion passed in the navigation extras
        DiscussionAsset pushDiscussion = null;
        if ("internal_discussion_flashcard".equals(navigationItemAsset.getNavigationDestination()))
        {
            // The target discussion comes from the navigation extras and may be absent.
            pushDiscussion = navigationItemAsset.getExtraBundle().getParcelable("key_extra_bundle_asset");
            if (pushDiscussion != null)
            {
                for (DiscussionAsset discussionAsset : discussionData.getDiscussionAssets())
                {
                    // Highlight the original message
                    if (discussionAsset.getId() == pushDiscussion.getId())
                    {
                        // Root comments are highlighted before their replies are visited, so a
                        // matching root also highlights every one of its replies.
                        discussionAsset.setHighlighted(true);
                    }

                    // Highlight the reply
                    for (DiscussionAsset replyAsset : discussionAsset.replies)
                    {
                        // If the target id is 7 and it is a reply under root 3, only reply 7 is
                        // marked. If the target id is 3, root 3 and all its replies are marked.
                        if (discussionAsset.isHighlighted() || replyAsset.getId() == pushDiscussion.getId())
                        {
                            replyAsset.setHighlighted(true);
                        }
                    }
                }
            }
            // The extra is removed so later reloads, such as after submitting a comment, do not
            // highlight and scroll again.
            navigationItemAsset.getExtraBundle().remove("key_extra_bundle_asset");
        }

        ((FlashcardBackAdapter)mFlashcardAdapter).updateDiscussions(discussionData, new FlashcardBackAdapter.CommentListener()
        {
            @Override
            public void onRequestAddComment(@NonNull DiscussionAsset discussionAsset, boolean isEditing, @Nullable View commentBubble)
            {
                setupCommentHolder(discussionAsset, isEditing, commentBubble);
            }

            @Override
            public void onRequestDataRefresh()
            {
                updateDiscussionData();
            }
        });

        // Scroll to desired discussion
        if (pushDiscussion != null)
        {
            // The position is looked up after the adapter has the new data. NO_POSITION, when the
            // discussion is not in the list, skips the scroll.
            int position = ((FlashcardBackAdapter)mFlashcardAdapter).getDiscussionPosition(pushDiscussion);
            if (position != RecyclerView.NO_POSITION)
            {
                mRecyclerView.smoothScrollToPosition(position);
            }
        }
    }

    /**
     * The event handler for all UI button taps within this fragment.
     * @param v The view.
     */
    @Override
    public void onClick(final View v)
    {
        // Tag buttons hide the tooltip and unflip with the matching status value. lbl_flip moves
        // on, and anything else goes to the base class.
        Debug.v();
        int status;
        int id = v.getId();
        if (id == R.id.btn_red)
        {
            Debug.v("Click Red");
            hideTooltipCard();
            status = FlashcardStatus.getInstance(activityContext).red;
            unflip(status);
        }
        else if (id == R.id.btn_yellow)
        {
            Debug.v("Click Yellow");
            hideTooltipCard();
            status = FlashcardStatus.getInstance(activityContext).yellow;
            unflip(status);
        }
        else if (id == R.id.btn_green)
        {
            Debug.v("Click Green");
            hideTooltipCard();
            status = FlashcardStatus.getInstance(activityContext).green;
            unflip(status);
        }
        else if (id == R.id.lbl_flip)
        {
            Debug.v("Click Next");
            // lbl_flip only gets this listener in the hidden-tags layout. Outside quiz and
            // scenario reviews it unflips as a reviewed card with the category; in reviews it
            // advances to the next model.
            if (!NavigationDestination.isQuizReview(navigationItemAsset.getNavigationDestination()) && !NavigationDestination.isScenarioReview(navigationItemAsset.getNavigationDestination()))
            {
                ((QuestionContainerFragment)getParentFragment()).unflipReviewedFlashcard(mCategoryAsset);
            }
            else
            {
                ((QuestionContainerFragment)getParentFragment()).nextModel();
            }
        }
        else
        {
            // Includes btn_previous, which onViewCreated wires to this listener.
            super.onClick(v);
        }
    }

    /**
     * The system calls this to perform initial creation of the fragment.
     * @param savedInstanceState If the fragment is being re-created from a previous saved state, this is the state.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Marks the rationale as viewed in the parent container's analytics map, then hands that
        // map to the new adapter. The adapter is created here, before any view exists, and
        // onViewCreated attaches it to the list.
        super.onCreate(savedInstanceState);

        Debug.v();

        Bundle args = getArguments();
        FlashcardMetaDataAsset flashcardMetaDataAsset = args != null ? args.getParcelable("key_flashcard_meta_data") : null;

        // The parent must be a QuestionContainerFragment; the cast throws otherwise.
        QuestionContainerFragment containerFragment = (QuestionContainerFragment)getParentFragment();
        containerFragment.mAnalyticsProperties.put(getString(R.string.property_rationale_viewed), String.valueOf(true));
        mFlashcardAdapter = new FlashcardBackAdapter(activityContext, navigationItemAsset, mFlashcardAsset, flashcardMetaDataAsset, containerFragment.mAnalyticsProperties, mIndex, mSize);

        // Set up discussion logic
        mDiscussionViewModel = DiscussionViewModel.getFactory().create(DiscussionViewModel.class, DiscussionViewModel.creationExtras(new DiscussionViewModel.RepositoryImpl()));
        // Observing with this fragment as owner ties discussion updates to its lifecycle.
        mDiscussionViewModel.getData().observe(this, this::updateDiscussionUI);
    }

    /**
     * The system calls this when it's time for the fragment to draw its user interface for the first time.
     * @param inflater An inflater to inflate the layout specified from the onCreate.
     * @param container A ViewGroup, the fragment's layout is inserted into this view group.
     * @param savedInstanceState If the fragment is being re-created from a previous saved state, this is the state.
     * @return View the fragment's UI, or null.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        Debug.v();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mainView = inflater.inflate(R.layout.fragment_flashcard_back, container, false);
        return mainView;
    }

    /**
     * Perform any final cleanup before the fragment is destroyed.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        Debug.v();
    }

    /**
     * After the base update, reloads discussions only when the question text is non-empty and
     * refreshes the asset tray. Shows the highlight legend now only if already resumed, since
     * onResume otherwise does it, and starts tour steps based on the card index.
     */
    @Override
    public void onFlashcardUpdated()
    {
        super.onFlashcardUpdated();

        if (mFlashcardAsset != null)
        {
            if (!TextUtils.isEmpty(mFlashcardAsset.getQuestion()))
            {
                // Update the discussions
                updateDiscussionData();
            }

            // Update the asset tray
            setupAssetTray(mFlashcardAsset.getAssetTrayRationaleGroupingId());

            // Show the answer legend
            if (isResumed())
            {
                checkForHighlightAnswerLegendAutoDisplay();
            }

            // getBoolean returns false when the onboarding flag is absent, which selects the
            // question bank tour.
            if (navigationItemAsset.getExtraBundle().getBoolean("key_onboarding_flow"))
            {
                // Onboarding shows step 0 on the first card, pointing at the know buttons tagged
                // in onViewCreated, and step 1 on the second card; other indexes show nothing.
                switch (mIndex)
                {
                    case 0:
                    {
                        String key = "category_onboarding";
                        String title = activityContext.getString(R.string.tour_category_onboarding_0_title);
                        String message = activityContext.getString(R.string.tour_category_onboarding_0_text);
                        String tag = "tag_know_tags";

                        // The final argument matches the card index for both steps of the
                        // category_onboarding tour.
                        TourHelper.checkForTour(activityContext, key, title, message, null, tag, true, 0);
                        break;
                    }
                    case 1:
                    {
                        String key = "category_onboarding";
                        String title = activityContext.getString(R.string.tour_category_onboarding_1_title);
                        String message = activityContext.getString(R.string.tour_category_onboarding_1_text);
                        String tag = "tag_question_status";

                        TourHelper.checkForTour(activityContext, key, title, message, null, tag, true, 1);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
            else
            {
                // Outside onboarding, only the first card triggers the question bank tour.
                switch (mIndex)
                {
                    case 0:
                    {
                        String key = "question_bank";
                        String title = activityContext.getString(R.string.tour_question_bank_0_title);
                        String message = activityContext.getString(R.string.tour_question_bank_0_text);
                        String tag = "tag_know_tags";

                        TourHelper.checkForTour(activityContext, key, title, message, null, tag, true, 0);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Called when the Fragment is no longer resumed.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Banks any running interval so time spent paused is not counted.
        mExplanationViewedTimer.stopTimer();
    }

    /**
     * Called when the Fragment is visible to the user.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        Debug.v();

        // Handle highlight answer legend auto display
        checkForHighlightAnswerLegendAutoDisplay();

        // Starts counting only if the rationale is on screen at resume.
        mExplanationViewedTimer.startTimer();
    }

    /**
     * Called when the Fragment is no longer started.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Reports the accumulated viewing time for this card and resets it.
        mExplanationViewedTimer.trackExplanationViewedEvent();
    }

    /**
     * Called immediately after onCreateView() has returned, but before any saved state has been restored in to the view.
     * @param view The View returned by onCreateView()
     * @param savedInstanceState If the fragment is being re-created from a previous saved state, this is the state.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        // Sets up the list, the comment views and the button layout, then fills in the category
        // and question. Those last two calls come after the adapter is attached and the views are
        // found.
        Debug.v();

        // Create the layout manager
        mLinearLayoutManager = new LinearLayoutManager(activityContext, LinearLayoutManager.VERTICAL, false);

        // Find the recycler view
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        // Disable recycling of this view type
        RecyclerView.RecycledViewPool viewPool = mRecyclerView.getRecycledViewPool();
        // TYPE_ANSWER keeps no recycled views, so its views are never reused for another position.
        viewPool.setMaxRecycledViews(FlashcardAdapter.TYPE_ANSWER, 0);

        // Add dividers between items
        mRecyclerView.addItemDecoration(new FlashcardRecyclerViewListDivider(activityContext));

        // Apply the adapter
        mRecyclerView.setAdapter(mFlashcardAdapter);

        // Any scroll state change stops the timer, banking time so far. Only the idle state
        // restarts it, which re-checks that the rationale is still visible, so time spent
        // scrolling is not counted.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState)
            {
                mExplanationViewedTimer.stopTimer();

                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    mExplanationViewedTimer.startTimer();
                }
            }
        });

        // Extra padding at the bottom when rate limiting is enabled
        int bottomPadding = RateLimitHelper.getRateLimitEnabled() ? getResources().getDimensionPixelSize(R.dimen.rate_limit_extra_bottom_padding_flashcard) : 0;
        // Relative padding keeps the extra bottom space in both layout directions.
        mRecyclerView.setPaddingRelative(0, 0, 0, bottomPadding);

        // Find the button layouts
        View knowButtonsView = view.findViewById(R.id.know_buttons);
        // Tour steps locate these buttons by this tag.
        knowButtonsView.setTag("tag_know_tags");

        mCommentHolder = view.findViewById(R.id.comment_holder);
        mTextInputEditText = view.findViewById(R.id.comment);
        mSubmitComment = view.findViewById(R.id.submit_comment);

        // Hide tags if desired
        bHideTags = AssetHelper.loadProductVar(activityContext, getString(R.string.hide_tags), false) || NavigationDestination.isQuizReview(navigationItemAsset.getNavigationDestination()) || NavigationDestination.isScenarioReview(navigationItemAsset.getNavigationDestination()) || NavigationDestination.isUserQuiz(navigationItemAsset.getNavigationDestination()) || NavigationDestination.isLearningModule(navigationItemAsset.getNavigationDestination());
        // Hidden-tags mode swaps the know buttons for the previous/next navigation row.
        if (bHideTags)
        {
            // Hide the know buttons
            knowButtonsView.setVisibility(View.GONE);

            // Hide the regular next button
            view.findViewById(R.id.btn_next).setVisibility(View.INVISIBLE);

            // Render the new button layout
            Button btnNext = view.findViewById(R.id.lbl_flip);
            // lbl_flip becomes the Next button here, and onClick handles its taps.
            btnNext.setText(R.string.next);
            btnNext.setOnClickListener(this);

            ImageView previousButton = view.findViewById(R.id.btn_previous);
            previousButton.setOnClickListener(this);
            // Previous is only usable in quiz and scenario reviews; INVISIBLE rather than GONE
            // keeps its space in the row.
            previousButton.setVisibility((NavigationDestination.isQuizReview(navigationItemAsset.getNavigationDestination()) || NavigationDestination.isScenarioReview(navigationItemAsset.getNavigationDestination())) ? View.VISIBLE : View.INVISIBLE);
            // Disabled on the first card, index 0.
            previousButton.setEnabled(mIndex > 0);

            // If last question, change text to Done
            if (mSize == mIndex + 1 && !"internal_learning_module_asset".equals(navigationItemAsset.getNavigationDestination()))
            {
                // With 10 cards, index 9 is the last card, so the label reads Done unless the
                // destination is a learning module asset.
                btnNext.setText(R.string.done);
            }
        }
        else
        {
            // Hide the navigation view and render the tag buttons
            view.findViewById(R.id.navigation_view).setVisibility(View.GONE);
            // In tag mode the navigation row is removed and the tag buttons and tooltip are shown
            // instead.
            renderTagButtons();

            // Show the tooltip card
            showTooltipCard();
        }

        setCategory(mCategoryAsset);

        setQuestion(mFlashcardAsset);
    }

    // ---
    // Inner Classes
    // ---

    /**
     * Tracks how long users spend viewing the rationale explanation.
     */
    public class ExplanationViewedTimer
    {
        /**
         * Total visible time in milliseconds, built only from intervals of at least one second. A
         * startTimestamp of zero means no interval is running.
         */
        private long totalTime = 0;
        private long startTimestamp;

        /**
         * Starts an interval only when the adapter has a rationale row between the first and last
         * visible positions, partly visible rows included. A second call before stopTimer restarts
         * the interval from the new time.
         */
        public void startTimer()
        {
            if (((FlashcardBackAdapter)mFlashcardAdapter).hasRationaleView())
            {
                int rationalePosition = ((FlashcardBackAdapter)mFlashcardAdapter).getRationaleItemPosition();
                // On an empty list both positions are NO_POSITION, so the range check fails and no
                // interval starts.
                int firstVisiblePosition = mLinearLayoutManager.findFirstVisibleItemPosition();
                int lastVisiblePosition = mLinearLayoutManager.findLastVisibleItemPosition();

                if (rationalePosition >= firstVisiblePosition && rationalePosition <= lastVisiblePosition)
                {
                    // Explanation is on-screen; start recording time
                    startTimestamp = System.currentTimeMillis();
                }
            }
        }

        /**
         * An interval from 10,000 to 10,800 ms lasts 800 ms and is dropped; one ending at 12,500
         * adds 2,500. Either way the timestamp resets to zero.
         */
        public void stopTimer()
        {
            // Stop recording time
            if (startTimestamp > 0)
            {
                long time = System.currentTimeMillis() - startTimestamp;
                if (time >= 1000) // Discard viewing time of less than one second
                {
                    totalTime += time;
                }

                startTimestamp = 0;
            }
        }

        /**
         * Banks any running interval first, then sends one event only if some time was recorded.
         * The event carries the asset and category ids, the category name when known, and the time
         * in milliseconds.
         */
        public void trackExplanationViewedEvent()
        {
            stopTimer();

            if (totalTime > 0)
            {
                HashMap<String, String> properties = new HashMap<>();
                properties.put(activityContext.getString(R.string.property_asset_id), String.valueOf(mFlashcardAsset.getId()));
                properties.put(activityContext.getString(R.string.property_category_id), String.valueOf(mFlashcardAsset.getCategoryId()));

                if (mCategoryAsset != null)
                {
                    properties.put(activityContext.getString(R.string.property_category_name), mCategoryAsset.getName());
                }

                properties.put(activityContext.getString(R.string.property_time_spent_viewing), String.valueOf(totalTime));

                Analytics.trackEvent(activityContext.getString(R.string.event_viewed_explanation), properties);

                // Resetting means a later onStop reports only time viewed after this event.
                totalTime = 0;
            }
        }
    }
}
