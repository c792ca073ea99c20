/*
 * Shows the question side of a flashcard in a RecyclerView and enables the flip button only once
 * the answer input for the question type is complete. On submit it records the outcome and hands
 * control to the parent QuestionContainerFragment to flip, sometimes after a daily-streak
 * animation. onCreate builds the adapter and the answered-counts view model, and onViewCreated
 * wires the list and buttons. onFlashcardUpdated attaches swipe or drag gestures once per question
 * type. onResume starts the answer timer and loads today's counts, and onPause stops the timer and
 * cancels any pending swipe hint. The mTimeStartMillis and mQuestionsAnsweredCounts fields carry
 * state between these callbacks and submitAnswers.
 */
package com.qualadex.android.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.DailyStreakHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.ItemDeliveryHelper;
import com.qualadex.android.NotificationHelper;
import com.qualadex.android.R;
import com.qualadex.android.RateLimitHelper;
import com.qualadex.android.SubmitButtonStateCallback;
import com.qualadex.android.TourHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.activity.ViewPagerActivity;
import com.qualadex.android.adapter.FlashcardAdapter;
import com.qualadex.android.adapter.FlashcardFrontAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardMetaDataAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.MatrixGridEntry;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.QuestionsAnsweredCountState;
import com.qualadex.android.ui.FlashcardRecyclerViewListDivider;
import com.qualadex.android.viewholder.MultipleChoiceAnswerHolder;
import com.qualadex.android.viewmodel.QuestionAnsweredCountsViewModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Front face of a flashcard. It implements SubmitButtonStateCallback so the adapter can ask it to
 * re-evaluate the flip button whenever a selection changes. It relies on the base class fields
 * mFlashcardAsset, mRecyclerView, mFlashcardAdapter, mainView and activityContext being set by the
 * time the lifecycle methods below run.
 */
public class FlashcardFrontFragment extends BaseFlashcardFragment implements SubmitButtonStateCallback {

    /**
     * Format string for a per-user preference key; the %s is filled with the active user from
     * UserHelper. The preference defaults to true and is set to false once the swipe hint has
     * played, so each user sees the hint at most once.
     */
    public static final String PREF_FLASHCARD_STRIKETHROUGH_HINT_USER_X = "pref_flashcard_strikethrough_hint_%s";

    private QuestionAnsweredCountsViewModel mQuestionAnsweredCountsViewModel;

    /**
     * Mirror of answered-question counts keyed by the date string from
     * QuestionsAnsweredCountState.getFormattedDate. It stays null until the view model publishes
     * data, and every reader checks for null before use.
     */
    private HashMap<String, Integer> mQuestionsAnsweredCounts;

    /**
     * Created at most once, on the first onFlashcardUpdated with a non-null flashcard, and reused
     * after that so the RecyclerView never gets a second helper attached.
     */
    private ItemTouchHelper mItemTouchHelper;

    /**
     * Wall-clock start of the current answering session, or 0 when the timer is not running. The
     * value 0 is the sentinel that userTimerStart and userTimeStop both test.
     */
    private long mTimeStartMillis = 0L;

    // views
    private Button mButtonFlip;

    /**
     * Label that shows the streak text during the flip animation; it is hidden again when that
     * animation ends.
     */
    private TextView mDailyStreak;

    /**
     * Holds the pending swipe-hint task so onPause can remove it from mainView's queue before it
     * fires on a paused fragment.
     */
    private Runnable mSwipeAnimationHintRunnable;

    public static FlashcardFrontFragment newInstance(FlashcardAsset flashcardAsset,
                                                     CategoryAsset categoryAsset,
                                                     NavigationItemAsset navigationItemAsset,
                                                     FlashcardMetaDataAsset flashcardMetaDataAsset,
                                                     int index,
                                                     int size) {
        // Packs all constructor data into the arguments Bundle so the framework can recreate the
        // fragment with the same values. onCreate reads back the index, size and metadata entries.
        Debug.v(flashcardAsset);
        FlashcardFrontFragment fragment = new FlashcardFrontFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("key_index", index);
        bundle.putInt("key_size", size);
        bundle.putParcelable("key_flashcard", flashcardAsset);
        bundle.putParcelable("key_category", categoryAsset);
        bundle.putParcelable("key_navigation_item_asset", navigationItemAsset);
        bundle.putParcelable("key_flashcard_meta_data", flashcardMetaDataAsset);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Counts an answer toward today's total for plain practice and question-of-the-day cards, but
     * not during onboarding. The count is first written through the content resolver, then applied
     * to the in-memory map so startStreakAnimationAndFlipCard sees the new value without a reload.
     */
    private void bumpQuestionsAnsweredCount() {
        if (isPlainPracticeQuestion(true)) {
            Calendar now = Calendar.getInstance();
            AssetHelper.incrementQuestionsAnsweredCountState(activityContext.getContentResolver(), now);

            if (mQuestionsAnsweredCounts != null) {
                String key = QuestionsAnsweredCountState.getFormattedDate(now);
                Integer count = mQuestionsAnsweredCounts.get(key);
                // A missing entry means no answer yet today, so the first answer stores 1. An
                // existing 3 becomes 4. A stored 1 after this step is what later triggers the
                // streak animation.
                int newCount = count != null ? count + 1 : 1;
                mQuestionsAnsweredCounts.put(QuestionsAnsweredCountState.getFormattedDate(now), newCount);
            }
        }
    }

    /**
     * Decides whether to schedule the swipe-to-strikethrough demo. It requires the per-user
     * preference still true, a plain practice question with QOTD excluded, and an analytics count
     * of at least five answered practice questions. It is called from every onResume, so it
     * re-checks each time until the hint has actually played.
     */
    private void checkForStrikethroughHint() {
        Debug.v();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activityContext);
        String prefKey = String.format(PREF_FLASHCARD_STRIKETHROUGH_HINT_USER_X, UserHelper.getActiveUser(activityContext));
        if (sharedPreferences.getBoolean(prefKey, true)) {
            if (isPlainPracticeQuestion(false)) {
                // The count arrives as a String through a callback. An empty or missing value is
                // treated as zero, so the hint is not offered until a real count of five or more
                // is reported.
                Analytics.getLocalyticsDimensionOffMainThread(10, count -> {
                    Debug.v("answeredPracticeQuestions: %s", count);

                    int intCount;
                    if (TextUtils.isEmpty(count)) {
                        intCount = 0;
                    } else {
                        intCount = Integer.parseInt(count);
                    }
                    Debug.v("answeredPracticeQuestions count: %d", intCount);

                    // The hint is offered only after at least five practice questions have been
                    // answered, and only while resumed: a fragment paused before the count arrived
                    // checks again on resume.
                    if (intCount >= 5 && isResumed()) {
                        String questionType = mFlashcardAsset.getQuestionType();
                        // Only the multiple-choice family of question types supports the
                        // strikethrough swipe, so other types never get a hint scheduled.
                        switch (questionType) {
                            case "Multiple Choice":
                            case "SATA":
                            case "Single Correct SATA":
                                // Runs three seconds after being posted. It looks up the first
                                // answer row at the adapter's answer offset, and if that row is
                                // not bound as a MultipleChoiceAnswerHolder (for example, scrolled
                                // away), nothing happens and the preference stays true for the
                                // next resume.
                                mSwipeAnimationHintRunnable = () -> {
                                    Debug.v();
                                    if (mFlashcardAdapter.getAnswersItemCount() > 0) {
                                        Debug.v();
                                        RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(mFlashcardAdapter.getAnswersItemOffset());
                                        if (viewHolder instanceof MultipleChoiceAnswerHolder) {
                                            MultipleChoiceAnswerHolder multipleChoiceAnswerHolder = (MultipleChoiceAnswerHolder) viewHolder;
                                            Debug.v("Starting swipe animation");
                                            Runnable runnable = () -> {
                                                multipleChoiceAnswerHolder.strikethroughIcon.setVisibility(View.GONE);
                                                multipleChoiceAnswerHolder.answerHolder.animate()
                                                        .translationX(0)
                                                        .setDuration(250)
                                                        .start();
                                            };
                                            // The tooltip is shown only when hosted by
                                            // ViewPagerActivity; in any other host the row
                                            // animation still plays without it.
                                            if (activityContext instanceof ViewPagerActivity) {
                                                ViewPagerActivity viewPagerActivity = (ViewPagerActivity) activityContext;
                                                viewPagerActivity.showTooltip(ViewPagerActivity.TooltipType.TOOLTIP_SWIPE_THROUGH);
                                            }
                                            multipleChoiceAnswerHolder.strikethroughIcon.setVisibility(View.VISIBLE);
                                            // Slides the answer row 300 pixels toward the start
                                            // over 500 ms to expose the strikethrough icon. The
                                            // runnable above slides it back to 0 over 250 ms after
                                            // a further three seconds.
                                            float swipeAmount = -300;
                                            multipleChoiceAnswerHolder.answerHolder.animate()
                                                    .translationX(swipeAmount)
                                                    .setDuration(500)
                                                    .start();
                                            viewHolder.itemView.postDelayed(runnable, 3000);
                                            // The preference is cleared only after the animation
                                            // has actually started, which is what makes the hint a
                                            // one-time event per user.
                                            sharedPreferences.edit().putBoolean(prefKey, false).apply();
                                        }
                                    }
                                };
                                // Posting on mainView, rather than running at once, gives the list
                                // time to lay out its rows before the first answer holder is
                                // looked up.
                                mainView.postDelayed(mSwipeAnimationHintRunnable, 3000);
                                break;
                        }
                    }

                    return null;
                });
            }
        }
    }

    /**
     * Swipe-only behaviour for multiple-choice answers. A swipe toward the start toggles an
     * answer's hidden (struck-through) state instead of removing the row, and onChildDraw paints a
     * backdrop and a scaled icon under the sliding row.
     */
    private ItemTouchHelper.Callback createItemTouchHelperMultipleChoice() {
        return new ItemTouchHelper.Callback() {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView,
                                  @NonNull RecyclerView.ViewHolder source,
                                  @NonNull RecyclerView.ViewHolder target) {
                // Reordering is not supported for these question types, so any move request is
                // rejected.
                return false;
            }

            // Defines the enabled move directions in each state (idle, swiping, dragging).
            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView,
                                        @NonNull RecyclerView.ViewHolder viewHolder) {
                int swipeDirection = 0;
                // Only answer rows (TYPE_ANSWER) that are MultipleChoiceAnswerHolders can be
                // swiped, and only toward START. Every other row gets zero flags and stays fixed.
                if (viewHolder.getItemViewType() == FlashcardAdapter.TYPE_ANSWER &&
                        viewHolder instanceof MultipleChoiceAnswerHolder) {
                    swipeDirection = ItemTouchHelper.START;
                }
                return makeMovementFlags(0, swipeDirection);
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // Reset translation
                viewHolder.itemView.setTranslationX(0);

                ((FlashcardFrontAdapter) mFlashcardAdapter).toggleHideAnswer(viewHolder.getBindingAdapterPosition());
            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView,
                                    @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                    int actionState, boolean isCurrentlyActive) {
                // Prevent elevation from being set up by ItemTouchHelper.
                viewHolder.itemView.setElevation(0);

                // The row must be translated by super before the backdrop and icon are painted on
                // the same canvas.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                Context context = recyclerView.getContext();

                // Set Mastery Card background color
                ColorDrawable background = new ColorDrawable(ContextCompat.getColor(context, R.color.mastery_blue_grey_900));
                background.setBounds(viewHolder.itemView.getRight(), viewHolder.itemView.getTop(), (int) dX, viewHolder.itemView.getBottom());
                background.draw(c);

                // Set Strikethrough icon or Undo icon
                boolean isHidden = (boolean) viewHolder.itemView.getTag(R.id.answer_is_hidden);
                int iconResourceId = isHidden ? R.drawable.strikethrough_add : R.drawable.strikethrough_remove;
                int horizontalOffset = context.getResources().getDimensionPixelSize(R.dimen.margin_24);
                Drawable icon = ContextCompat.getDrawable(context, iconResourceId);
                if (icon != null) {
                    // zoom equals the swiped fraction of the row's width. For a 1000 px row with
                    // dX = -150, zoom = 1 - 850/1000 = 0.15, so the scale is min(1, 0.85) = 0.85
                    // and a 48 px icon draws at 40 px after int truncation. From a swipe of 30%
                    // onward the icon is full size.
                    float zoom = 1.0f - (viewHolder.itemView.getWidth() + dX) / viewHolder.itemView.getWidth();
                    int iconIntrinsicWidth = icon.getIntrinsicWidth();
                    int iconIntrinsicHeight = icon.getIntrinsicHeight();
                    int zoomedIconIntrinsicWidth = (int) (iconIntrinsicWidth * Math.min(1, 0.7 + zoom));
                    int zoomedIconIntrinsicHeight = (int) (iconIntrinsicHeight * Math.min(1, 0.7 + zoom));

                    // Centres the icon horizontally at margin_24 in from the row's right edge and
                    // vertically on the row's middle. The bounds therefore grow outward from that
                    // fixed centre as the zoom increases.
                    int left = viewHolder.itemView.getRight() - horizontalOffset - zoomedIconIntrinsicWidth / 2;
                    int top = viewHolder.itemView.getTop() + (viewHolder.itemView.getMeasuredHeight() / 2) - (zoomedIconIntrinsicHeight / 2);
                    int right = viewHolder.itemView.getRight() - horizontalOffset + zoomedIconIntrinsicWidth / 2;
                    int bottom = viewHolder.itemView.getBottom() - (viewHolder.itemView.getMeasuredHeight() / 2) + (zoomedIconIntrinsicHeight / 2);
                    icon.setBounds(left, top, right, bottom);
                    icon.draw(c);
                }
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Dragging is disabled entirely here; only swipes are handled.
                return false;
            }
        };
    }

    /**
     * Drag-only behaviour for ordered-response questions. A long press picks up an answer row, and
     * the adapter is told when the drag starts (onSelectedChanged), at each swap (onMove) and when
     * the row is released (clearView).
     */
    private ItemTouchHelper.Callback createItemTouchHelperOrderedResponse() {
        return new ItemTouchHelper.Callback() {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView,
                                  @NonNull RecyclerView.ViewHolder source,
                                  @NonNull RecyclerView.ViewHolder target) {
                // A move between an answer row and any other row type returns false, so
                // ItemTouchHelper does not animate a swap and the adapter order is untouched.
                boolean moveHandled = false;
                // A drag is honoured only between two TYPE_ANSWER rows, so answers never swap
                // places with the question or other rows.
                if (source.getItemViewType() == FlashcardAdapter.TYPE_ANSWER &&
                        target.getItemViewType() == FlashcardAdapter.TYPE_ANSWER) {
                    moveHandled = true;
                    ((FlashcardFrontAdapter) mFlashcardAdapter).onItemMove(
                            source.getBindingAdapterPosition(),
                            target.getBindingAdapterPosition());
                }
                return moveHandled;
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // Called when the drag or its settle animation finishes, so the adapter can
                // restore the released row's appearance.
                super.clearView(recyclerView, viewHolder);
                ((FlashcardFrontAdapter) mFlashcardAdapter).onClearView(viewHolder);
            }

            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int dragFlags;
                if (viewHolder.getItemViewType() == FlashcardAdapter.TYPE_ANSWER) {
                    dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                } else {
                    return 0;
                }
                return makeMovementFlags(dragFlags, 0);
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            }


            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);

                // Only the start of a drag is forwarded to the adapter; a change back to idle is
                // reported through clearView instead.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    ((FlashcardFrontAdapter) mFlashcardAdapter).onItemSelected(viewHolder);
                }
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }
        };
    }

    @NonNull
    private QuestionContainerFragment getQuestionContainerFragment() {
        return (QuestionContainerFragment) getParentFragment();
    }

    /**
     * Checks if this is a plain practice question outside of the onboarding flow.
     * QOTD questions only count when the caller asks for it.
     *
     * @param includeQotd true to include QOTD as a plain question, and false to not
     * @return true for plain practice question
     */
    private boolean isPlainPracticeQuestion(boolean includeQotd) {
        // Bundle.getBoolean returns false for a missing "key_onboarding_flow", so only cards that
        // explicitly set that flag are excluded.
        String navigationDestination = navigationItemAsset.getNavigationDestination();
        return (
                (NavigationDestination.isPlainPracticeQuestion(navigationDestination)) ||
                        (includeQotd && NavigationDestination.isQuestionOfTheDay(navigationDestination))
        ) && !navigationItemAsset.getExtraBundle().getBoolean("key_onboarding_flow");
    }

    @Override
    public void onClick(View view) {
        // The flip button submits the answer, and every other click (the navigation arrows
        // register this fragment as their listener too) is left to the base class.
        if (view.getId() == R.id.lbl_flip) {
            submitAnswers();
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        FlashcardMetaDataAsset flashcardMetaDataAsset = null;
        Bundle bundle = getArguments();
        // Without arguments, mIndex and mSize keep their base-class values and the adapter
        // receives a null metadata asset.
        if (bundle != null) {
            flashcardMetaDataAsset = bundle.getParcelable("key_flashcard_meta_data");
            mIndex = bundle.getInt("key_index");
            mSize = bundle.getInt("key_size");
        }

        // Create the adapter
        QuestionContainerFragment containerFragment = getQuestionContainerFragment();
        // The rationale-viewed property is reset to "false" in the container's shared map before
        // that same map is handed to the adapter. This lets the adapter update the shared value
        // later.
        containerFragment.mAnalyticsProperties.put(getString(R.string.property_rationale_viewed), String.valueOf(false));
        mFlashcardAdapter = new FlashcardFrontAdapter(activityContext, navigationItemAsset, flashcardMetaDataAsset, containerFragment.mAnalyticsProperties, mIndex, mSize, this);

        // Create the view model for accessing the question answered counts related to the streak animation
        mQuestionAnsweredCountsViewModel = new ViewModelProvider(this).get(QuestionAnsweredCountsViewModel.class);
        // The observer is tied to the fragment's lifecycle, so the map field is refreshed whenever
        // loadData in onResume publishes new counts, and updates stop after destruction.
        mQuestionAnsweredCountsViewModel.getData().observe(this, items -> {
            mQuestionsAnsweredCounts = items;
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debug.v();
        // mainView is kept as a field because the keyboard helper and the delayed swipe hint both
        // post or act on it later.
        return mainView = inflater.inflate(R.layout.fragment_flashcard_front, container, false);
    }

    @Override
    public void onFlashcardUpdated() {
        super.onFlashcardUpdated();

        // Check to make sure we have a valid flashcard
        if (mFlashcardAsset != null) {
            // Called here because the flashcard, and with it the question type and answers that
            // decide the flip button state, may only now be available.
            updateSubmitButtonState();

            if (mItemTouchHelper == null) {
                ItemTouchHelper.Callback callback;
                String questionType = mFlashcardAsset.getQuestionType();
                // Multiple-choice types get the swipe callback and Ordered Response gets the drag
                // callback. Every other type gets no touch helper, and because mItemTouchHelper
                // stays null the switch runs again on the next update.
                switch (questionType) {
                    case "Multiple Choice":
                    case "SATA":
                    case "Single Correct SATA":
                        callback = createItemTouchHelperMultipleChoice();
                        break;
                    case "Ordered Response":
                        callback = createItemTouchHelperOrderedResponse();
                        break;
                    default:
                        callback = null;
                }

                if (callback != null) {
                    mItemTouchHelper = new ItemTouchHelper(callback);
                    mItemTouchHelper.attachToRecyclerView(mRecyclerView);
                }
            }

            // Set up asset tray with assets that have this question's asset tray question grouping id
            setupAssetTray(mFlashcardAsset.getAssetTrayQuestionGroupingId());

            // During onboarding, the second step of the category onboarding tour is requested,
            // anchored on the view tagged "tag_question_progress_holder".
            if (navigationItemAsset.getExtraBundle().getBoolean("key_onboarding_flow")) {
                TourHelper.checkForTour(activityContext,
                        "category_onboarding",
                        activityContext.getString(R.string.tour_category_onboarding_2_title),
                        activityContext.getString(R.string.tour_category_onboarding_2_text),
                        null,
                        "tag_question_progress_holder",
                        true,
                        2);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Debug.v();
        // Check for user timer stop
        userTimeStop();

        // Cancels a swipe hint that was scheduled but has not fired, so it cannot animate a row
        // after the fragment is paused. checkForStrikethroughHint will schedule it again on
        // resume.
        if (mainView != null && mSwipeAnimationHintRunnable != null) {
            mainView.removeCallbacks(mSwipeAnimationHintRunnable);
            mSwipeAnimationHintRunnable = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();
        // Check for user timer start
        userTimerStart();

        // Counts are loaded only for cards that bumpQuestionsAnsweredCount also counts, so the
        // streak check compares like with like.
        if (isPlainPracticeQuestion(true)) {
            // Load the question answered counts for powering the streak animation
            mQuestionAnsweredCountsViewModel.loadData(activityContext);
        }

        checkForStrikethroughHint();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Debug.v();

        // Create the linear layout manager
        mLinearLayoutManager = new LinearLayoutManager(activityContext, LinearLayoutManager.VERTICAL, false);

        // Grab the flashcard recycler view
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        // The list must already have its layout manager set here, and its adapter is the one built
        // in onCreate, so onCreate must run before this method.
        RecyclerView.RecycledViewPool pool = mRecyclerView.getRecycledViewPool();
        // A pool size of 0 for TYPE_ANSWER means answer holders are never reused from the pool.
        // Their swipe translation and hidden-state tag then do not carry over to another row.
        pool.setMaxRecycledViews(FlashcardAdapter.TYPE_ANSWER, 0);
        mRecyclerView.addItemDecoration(new FlashcardRecyclerViewListDivider(activityContext));
        mRecyclerView.setAdapter(mFlashcardAdapter);
        int paddingBottom;
        // A rate-limit UI needs extra room at the bottom of the list; otherwise a fixed 48 dp
        // padding keeps the last row clear of the buttons.
        if (RateLimitHelper.getRateLimitEnabled()) {
            paddingBottom = getResources().getDimensionPixelSize(R.dimen.rate_limit_extra_bottom_padding_flashcard);
        } else {
            paddingBottom = getResources().getDimensionPixelSize(R.dimen.dimen_48);
        }
        mRecyclerView.setPaddingRelative(0, 0, 0, paddingBottom);

        // Grab the navigation arrows
        String navigationDestination = navigationItemAsset.getNavigationDestination();
        ImageView imageButtonPrevious = view.findViewById(R.id.btn_previous);
        imageButtonPrevious.setOnClickListener(this);
        // The previous arrow is INVISIBLE rather than GONE in learning modules, so it keeps its
        // layout space. It is disabled on the first card (index 0).
        imageButtonPrevious.setVisibility(NavigationDestination.isLearningModule(navigationDestination) ? View.INVISIBLE : View.VISIBLE);
        imageButtonPrevious.setEnabled(mIndex > 0);

        mDailyStreak = view.findViewById(R.id.daily_streak);

        // Grab the flip button
        mButtonFlip = view.findViewById(R.id.lbl_flip);
        mButtonFlip.setOnClickListener(this);

        // If not in quiz mode or scenario or learning module, then there is also a next button
        ImageView imageButtonNext = view.findViewById(R.id.btn_next);
        imageButtonNext.setOnClickListener(this);
        imageButtonNext.setVisibility(
                !NavigationDestination.isQuiz(navigationDestination) &&
                        !NavigationDestination.isScenario(navigationDestination) &&
                        !NavigationDestination.isLearningModule(navigationDestination) ?
                        View.VISIBLE : View.INVISIBLE);
        // The next arrow is disabled on the last card. For example, index 4 with size 5 gives 5 ==
        // 5, so it is disabled.
        imageButtonNext.setEnabled(mSize != (mIndex + 1));
        // When item delivery is on and the deck was opened from the start widget, the next arrow
        // is enabled even on the last card, overriding the size check just above.
        if (ItemDeliveryHelper.isItemDeliveryEnabled(activityContext)) {
            boolean startWidgetItemDelivery = navigationItemAsset.getExtraBundle().getBoolean("extra_start_widget_item_delivery");
            boolean startWidgetOnboardingQuestions = navigationItemAsset.getExtraBundle().getBoolean("extra_start_widget_onboarding_questions");
            if (startWidgetItemDelivery || startWidgetOnboardingQuestions) {
                Debug.v("Start widget item delivery. Enabling next button");
                imageButtonNext.setEnabled(true);
            }
        }

        // Update the submit button state (which in this case is the "Flip" button)
        updateSubmitButtonState();
    }

    /**
     * Only Matrix Grid answers are serialized into the raw answer data here, from the answers'
     * current selections. Other types keep whatever raw data the state already holds, which
     * updateFlashcardStats then reads.
     */
    private void setFlashcardStateRawAnswerData(@NonNull FlashcardAsset flashcardAsset) {
        FlashcardState flashcardState = flashcardAsset.getFlashcardState();
        String questionType = flashcardAsset.getQuestionType();
        if ("Matrix Grid".equals(questionType)) {
            ArrayList<AnswerAsset> answers = flashcardAsset.getAnswers();
            flashcardState.setRawAnswerData(new MatrixGridEntry(answers).toString());
        }
    }

    /**
     * Flips immediately unless the counts are loaded and today's count is exactly 1, meaning this
     * submit was the first counted answer of the day. In that case the flip waits until the streak
     * animation finishes.
     */
    private void startStreakAnimationAndFlipCard() {
        // Check if the streak animation should be shown
        if (mQuestionsAnsweredCounts != null) {
            Integer answered = mQuestionsAnsweredCounts.get(QuestionsAnsweredCountState.getFormattedDate(System.currentTimeMillis()));
            if (answered != null && answered == 1) {
                // Start the streak animation
                int streakDays = DailyStreakHelper.getDailyStreak(activityContext, mQuestionsAnsweredCounts);
                String streakText = DailyStreakHelper.getDailyStreakText(activityContext, streakDays);
                mDailyStreak.setText(streakText);
                mDailyStreak.setVisibility(View.VISIBLE);

                AnimatorSet daysAnimatorSet = new AnimatorSet();

                // Both animators drive the label's top margin, and requestLayout is needed so the
                // ConstraintLayout re-applies the changed margin on each frame.
                ValueAnimator.AnimatorUpdateListener updateListener = animation -> {
                    int topMargin = (Integer) animation.getAnimatedValue();
                    ConstraintLayout.LayoutParams daysLayoutParams = (ConstraintLayout.LayoutParams) mDailyStreak.getLayoutParams();
                    daysLayoutParams.topMargin = topMargin;
                    mDailyStreak.requestLayout();
                };

                // Animate in the days to be above the question
                ValueAnimator animateIn = ValueAnimator.ofInt(0, getResources().getDimensionPixelSize(R.dimen.daily_streak_animation_shown_margin));
                animateIn.setDuration(getResources().getInteger(R.integer.daily_streak_animate_in_duration));
                animateIn.addUpdateListener(updateListener);

                // Animate out the days to be off the top
                ValueAnimator animateOut = ValueAnimator.ofInt(
                        getResources().getDimensionPixelSize(R.dimen.daily_streak_animation_shown_margin),
                        getResources().getDimensionPixelSize(R.dimen.daily_streak_animation_over_stretch_margin), 0);
                animateOut.setDuration(getResources().getInteger(R.integer.daily_streak_animate_out_duration));
                animateOut.setStartDelay(getResources().getInteger(R.integer.daily_streak_animate_out_delay));
                animateOut.addUpdateListener(updateListener);

                daysAnimatorSet.playSequentially(animateIn, animateOut);
                daysAnimatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The flip happens here rather than after start(), so the card turns only
                        // once the label has left the screen.
                        mDailyStreak.setVisibility(View.GONE);
                        getQuestionContainerFragment().flip();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                daysAnimatorSet.start();

                // Track viewed streak animation
                HashMap<String, String> properties = new HashMap<>();
                // The streak length is sent as an event property and also set as a user attribute,
                // both as strings.
                properties.put(activityContext.getString(R.string.property_current_streak), String.valueOf(streakDays));
                Analytics.trackEvent(activityContext.getString(R.string.event_viewed_streak_animation), properties);

                // Set the Airship attribute
                Analytics.setAirshipAttribute(activityContext.getString(R.string.property_question_streak_days), String.valueOf(streakDays));
            } else {
                getQuestionContainerFragment().flip();
            }
        } else {
            getQuestionContainerFragment().flip();
        }
    }

    /**
     * The order matters. bumpQuestionsAnsweredCount must run before the streak check so today's
     * count reaches 1, and userTimeStop must run before updateFlashcardStats so the saved time
     * includes this session. The timer stop also makes the flip button unclickable, which blocks a
     * second submit until the next resume.
     */
    public void submitAnswers() {
        Debug.v();

        // Hide keyboard when flipping a card
        Utils.hideKeyboard(activityContext, mainView);

        // Update the questions answered count
        bumpQuestionsAnsweredCount();

        // Stop the user timer and update the flashcard stats
        userTimeStop();
        updateFlashcardStats();

        startStreakAnimationAndFlipCard();
    }

    private void updateFlashcardStats() {
        Debug.v();

        // Grab some data
        Boolean correct = Utils.isAnsweredCorrectly(activityContext, mFlashcardAsset);
        Debug.v("correct: %s", correct);
        // Selected answer ids are taken from the answers' current selection state before the raw
        // answer data is refreshed and read.
        int[] selectedAnswers = Utils.createSelectedAnswersIds(mFlashcardAsset.getAnswers());
        setFlashcardStateRawAnswerData(mFlashcardAsset);
        FlashcardState flashcardState = mFlashcardAsset.getFlashcardState();
        String rawAnswerData = flashcardState.getRawAnswerData();
        int timeInSeconds = flashcardState.getTimeInSeconds();

        // Set the QOTD attribute
        if (NavigationDestination.isQuestionOfTheDay(navigationItemAsset.getNavigationDestination())) {
            // For a question of the day, the date of that question is recorded as an ISO-8601
            // analytics attribute alongside the answer.
            Calendar calendar = Utils.getQuestionOfTheDayCalendar(false);
            Analytics.setAirshipAttribute(activityContext.getString(R.string.property_qotd_date), Utils.formatCalendarAsISO8601(calendar, true, true));
        }

        // Now update the flashcard state
        AssetHelper.updateFlashcardState(activityContext, mFlashcardAsset, null, correct, selectedAnswers, rawAnswerData, timeInSeconds);

        // Report the answered question for rate limiting
        RateLimitHelper.questionAnswered(activityContext, mFlashcardAsset, navigationItemAsset.getNavigationDestination());

        // Check for notification modal eligibility. Ie, a plain practice question was answered and the modal cool down is finished.
        if (isPlainPracticeQuestion(false)) {
            if (NotificationHelper.isNotificationModalCoolDownFinished(activityContext)) {
                Debug.v("Answered plain practice question. Eligible for notification modal.");
                NotificationHelper.setEligibleForDashboardNotificationModal(activityContext, true);
            }
        }
    }

    /**
     * Adds whole elapsed seconds to the card's stored time. For example, 12,700 ms adds 12 and the
     * 700 ms remainder is dropped. Resetting the start to 0 means a later onPause after
     * submitAnswers adds nothing more. mButtonFlip must already be set, which onViewCreated does
     * before any onPause.
     */
    private void userTimeStop() {
        Debug.v("mTimeStartMillis: %s", mTimeStartMillis);
        if (mTimeStartMillis > 0) {
            FlashcardState flashcardState = mFlashcardAsset.getFlashcardState();
            int timeInSeconds = flashcardState.getTimeInSeconds();
            timeInSeconds += (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - mTimeStartMillis);
            Debug.v("timeInSeconds: %s", timeInSeconds);
            flashcardState.setTimeInSeconds(timeInSeconds);
            mTimeStartMillis = 0;
        }

        mButtonFlip.setClickable(false);
    }

    private void userTimerStart() {
        Debug.v("mTimeStartMillis: %s", mTimeStartMillis);
        // A start time that is already running is kept, so a second call without a stop does not
        // discard elapsed time.
        if (mTimeStartMillis == 0) {
            mTimeStartMillis = System.currentTimeMillis();
        }
        mButtonFlip.setClickable(true);
    }

    /**
     * {@inheritDoc}<br><br>
     * <p>
     * Updates the submit button state (Flip Button).
     */
    @Override
    public void updateSubmitButtonState() {
        // Starts disabled, so a missing answer list or an unrecognized question type leaves the
        // flip button off.
        boolean enabled = false;
        Debug.v();

        // Check to make sure we have valid stuff first
        if (activityContext == null || mButtonFlip == null) {
            return;
        }
        if (mFlashcardAsset != null) {
            Debug.v("categoryId: %d, categoryAsset: %s", mFlashcardAsset.getCategoryId(), mCategoryAsset);
        }

        // Check answers
        if (mFlashcardAsset != null && mFlashcardAsset.getAnswers() != null) {
            // Clear enabled and check the question type
            String questionType = mFlashcardAsset.getQuestionType();
            Debug.v("questionType: %s", mFlashcardAsset.getQuestionType());
            switch (questionType) {
                case "Drag and Drop":
                case "Multiple Choice":
                case "SATA":
                case "Single Correct SATA":
                case "Highlight":
                case "Blank Text Completion":
                    int numAnswers = mFlashcardAsset.getAnswers().size();
                    int blankTextColumns = mFlashcardAsset.getBlankTextColumns();

                    // Now got through the answers and make sure there is at least one in the group or column selected
                    for (int i = 0; i < numAnswers; i++) {
                        // If it's selected, then enable the flip
                        if (mFlashcardAsset.getAnswers().get(i).isSelected()) {
                            enabled = true;
                        }

                        // While in a grid, it's possible one answer in a group is selected and another is not.
                        // So, we need to enable the Flip button only if each group has an answer selected.
                        // If we find a group without an answer selected, then we can break out.
                        // Since groups are in columns, we use the asset's blankTextColumns to determine if
                        // we are starting a new group of answers.
                        boolean newGroupStarting = (blankTextColumns > 0) && ((i + 1) != numAnswers) && ((i + 1) % blankTextColumns == 0);
                        if (newGroupStarting) {
                            // We are starting a new group. If still not enabled, then break.
                            // Otherwise reset enabled and keep going.
                            if (!enabled) {
                                break;
                            } else {
                                enabled = false;
                            }
                        }
                    }
                    break;
                case "Hotspot":
                case "Numeric Entry":
                case "Fractional Numeric Entry":
                    // These types store their input as raw answer data rather than answer
                    // selections, so any non-empty raw data counts as complete.
                    if (mFlashcardAsset.getFlashcardState() != null && !TextUtils.isEmpty(mFlashcardAsset.getFlashcardState().getRawAnswerData())) {
                        enabled = true;
                    }
                    break;
                case "Ordered Response":
                    // An ordering is always present, so an ordered-response card can be flipped
                    // without any interaction.
                    enabled = true;
                    break;
                case "Bowtie":
                    // Each map key is a column number parsed as an integer, and every column must
                    // reach its required selection count. For example, a column needing 2 with 1
                    // selected disables the button. A required count of 0 or less, or a key that
                    // fails to parse, also disables it. An empty map leaves the button enabled.
                    Map<String, ArrayList<AnswerAsset>> columnMap = Utils.getAnswerMapForBowtie(mFlashcardAsset.getAnswers());
                    enabled = true;
                    for (Map.Entry<String, ArrayList<AnswerAsset>> entry : columnMap.entrySet()) {
                        try {
                            int numAnswersSelected = 0;
                            int numAnswersRequired = Utils.getNumRequiredAnswersForBowtieColumn(Integer.parseInt(entry.getKey()));
                            for (AnswerAsset answerAsset : entry.getValue()) {
                                if (answerAsset.isSelected()) {
                                    numAnswersSelected++;
                                    if (numAnswersSelected == numAnswersRequired) {
                                        break;
                                    }
                                }

                            }
                            if (numAnswersRequired <= 0 || numAnswersSelected < numAnswersRequired) {
                                enabled = false;
                                break;
                            }
                        } catch (Exception ignored) {
                            enabled = false;
                            break;
                        }
                    }
                    break;
                case "Cloze / Dropdown":
                    // Each dropdown group needs at least one selected answer. The first empty
                    // group disables the button, and an empty map leaves it enabled.
                    Map<String, ArrayList<AnswerAsset>> clozeDropdownColumnMap = Utils.getAnswerMapForCloseDropdown(mFlashcardAsset.getAnswers());
                    enabled = true;
                    for (Map.Entry<String, ArrayList<AnswerAsset>> entry : clozeDropdownColumnMap.entrySet()) {
                        boolean hasAnswerSelected = false;
                        for (AnswerAsset answer : entry.getValue()) {
                            if (answer.isSelected()) {
                                hasAnswerSelected = true;
                                break;
                            }
                        }
                        if (!hasAnswerSelected) {
                            enabled = false;
                            break;
                        }
                    }
                    break;
                case "Matrix Grid":
                    enabled = true;
                    // Every answer row of the grid needs a non-null selection list with at least
                    // one true cell. An empty answer list leaves the button enabled.
                    for (AnswerAsset answerAsset : mFlashcardAsset.getAnswers()) {
                        ArrayList<Boolean> matrixGridSelected = answerAsset.getMatrixGridSelected();
                        if (matrixGridSelected == null || !matrixGridSelected.contains(true)) {
                            enabled = false;
                            break;
                        }
                    }
                    break;
            }
        }

        // We should be set now - set the enabled state
        Debug.v("enabled: %b", enabled);
        mButtonFlip.setEnabled(enabled);
    }
}
