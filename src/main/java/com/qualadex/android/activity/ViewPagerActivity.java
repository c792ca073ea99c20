package com.qualadex.android.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.ShareHelper;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.CategoryState;
import com.qualadex.android.model.CategoryStatus;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProgressMeterData;
import com.qualadex.android.fragment.FlashcardContainerFragment;
import com.qualadex.android.fragment.QuestionContainerFragment;
import com.qualadex.android.fragment.QuizReviewFragment;
import com.qualadex.android.viewmodel.QuizReviewViewModel;

import java.util.ArrayList;

/**
 * Hosts a run of questions (mAssets), one page each (a {@link QuestionContainerFragment}), from
 * the page the progress meter names; mCurrentIndex is the page showing. In a quiz, scenario,
 * quiz grouping or custom quiz the pages go one way, the place reached is kept in the category
 * state, and after the last one the quiz is completed and its review opens. Without questions it
 * shows the review of a quiz (the internal_*_review destinations).
 */
public class ViewPagerActivity extends BaseActivity {

    /** The hints shown over the questions. */
    public enum TooltipType {
        TOOLTIP_SWIPE_THROUGH,
        TOOLTIP_TAGS
    }

    private static final String KEY_CURRENT_INDEX = "key_current_index";

    /** The index in mAssets of the question showing. */
    protected int mCurrentIndex;

    private ViewPager2 mViewPager;
    private TextView mTooltip;
    @Nullable
    private TooltipType mTooltipShown;
    @Nullable
    private CategoryState mCategoryState;

    @Override
    public int getContentView() {
        return R.layout.activity_view_pager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mViewPager = findViewById(R.id.view_pager);
        mTooltip = findViewById(R.id.tooltip);
        mTooltip.setOnClickListener(v -> hideTooltip(mTooltipShown));
        // No questions means a review. The pager is hidden, and the review fragment is added only
        // on first creation; a restore brings it back.
        if (mAssets.isEmpty()) {
            mViewPager.setVisibility(View.GONE);
            if (savedInstanceState == null) {
                mFragmentManager.beginTransaction().replace(R.id.fragment_container, QuizReviewFragment.newInstance(mNavigationItemAsset)).commit();
            }
            return;
        }
        Bundle extraBundle = mNavigationItemAsset.getExtraBundle();
        // The share data is filled only when absent, so a value already in the bundle is kept for
        // every page.
        if (!extraBundle.containsKey(FlashcardContainerFragment.KEY_FLASHCARD_SHARE_DATA)) {
            extraBundle.putParcelable(FlashcardContainerFragment.KEY_FLASHCARD_SHARE_DATA, ShareHelper.getFlashcardShareData(this));
        }
        Bundle intentExtras = getIntent().getBundleExtra(FragmentFactory.KEY_INTENT_EXTRA);
        ProgressMeterData progressMeterData = intentExtras != null ? intentExtras.getParcelable(FragmentFactory.KEY_PROGRESS_METER_DATA) : null;
        // A restored index wins. Otherwise the meter's index is clamped to the questions: with 10
        // questions, 12 gives 9 and -3 gives 0. Without a meter the first page shows.
        mCurrentIndex = savedInstanceState != null ? savedInstanceState.getInt(KEY_CURRENT_INDEX)
                : progressMeterData != null ? Math.max(0, Math.min(progressMeterData.getIndex(), mAssets.size() - 1)) : 0;
        String destination = mNavigationItemAsset.getNavigationDestination();
        // A quiz grouping gets no category state. Its place and completion are not stored here,
        // and its review keeps the item's resource id.
        if (isQuizSession() && !NavigationDestination.isQuizGrouping(destination)) {
            // mAssets is not empty here, because the empty case returned above; getQuizCategoryId
            // reads its first element.
            mCategoryState = AssetHelper.loadCategoryState(this, getQuizCategoryId());
        }
        // a quiz is taken in order: its pages turn only by its buttons
        mViewPager.setUserInputEnabled(!isQuizSession());
        mViewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // The cast requires every asset in a question run to be a FlashcardAsset.
                return QuestionContainerFragment.newInstance(mNavigationItemAsset, (FlashcardAsset) mAssets.get(position), position, mAssets.size());
            }

            @Override
            public int getItemCount() {
                return mAssets.size();
            }
        });
        // Without animation, so the pager opens on that page instead of scrolling to it from the
        // first.
        mViewPager.setCurrentItem(mCurrentIndex, false);
        // Swipes and showQuestion both land here. This keeps mCurrentIndex in step for the saved
        // state and hides a hint when the page changes.
        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                mCurrentIndex = position;
                hideTooltip(mTooltipShown);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CURRENT_INDEX, mCurrentIndex);
    }

    /** The question pages add marking, bookmarking and sharing to the menu. */
    @Override
    public void inflateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        super.inflateMenu(menu, menuInflater);
        // The review screen, which has no questions, keeps only the base menu.
        if (!mAssets.isEmpty()) {
            menuInflater.inflate(R.menu.menu_flashcard, menu);
            // a learning module's pages have no bookmark (FlashcardContainerFragment)
            if (NavigationDestination.INTERNAL_LEARNING_MODULE_ASSET.equals(mNavigationItemAsset.getNavigationDestination())) {
                menu.removeItem(R.id.action_mark_importance);
            }
        }
    }

    /**
     * On a question page its own menu (FlashcardContainerFragment) emails the expert, with the
     * question in the message: the screen's plain support email gives way to it.
     */
    @Override
    public void addMenuProvider(@NonNull MenuProvider provider, @NonNull LifecycleOwner owner) {
        super.addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                provider.onCreateMenu(menu, menuInflater);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                return !(menuItem.getItemId() == R.id.action_talk_to_an_expert && !mAssets.isEmpty()) && provider.onMenuItemSelected(menuItem);
            }
        }, owner);
    }

    /** A quiz, scenario, quiz grouping or custom quiz being taken (not reviewed). */
    private boolean isQuizSession() {
        String destination = mNavigationItemAsset.getNavigationDestination();
        return NavigationDestination.isQuiz(destination) || NavigationDestination.isScenario(destination)
                || NavigationDestination.isUserQuiz(destination);
    }

    /** The quiz's category: the one its questions' states are in, else the item's resource. */
    private int getQuizCategoryId() {
        FlashcardAsset first = (FlashcardAsset) mAssets.get(0);
        // A category id of 0 or below counts as none, so the item's resource id is used instead.
        return first.getFlashcardState() != null && first.getFlashcardState().getCategoryId() > 0
                ? first.getFlashcardState().getCategoryId() : mNavigationItemAsset.getResourceId();
    }

    /** Shows the question at index; past the last one the questions close. */
    public void showQuestion(int index) {
        // An index past the last question closes the screen; a negative index is ignored.
        if (index >= mAssets.size()) {
            finish();
        } else if (index >= 0) {
            mViewPager.setCurrentItem(index);
        }
    }

    /**
     * The question at index is done (answered and marked, or read). The next one comes; in a quiz
     * its place is kept, and after the last question the quiz is completed and its review opens.
     */
    public void onQuestionDone(int index) {
        // Outside a quiz every done question moves on, and after the last one showQuestion closes
        // the screen. In a quiz the next index is stored: finishing index 2 of 10 stores 3.
        if (!isQuizSession() || index + 1 < mAssets.size()) {
            if (isQuizSession() && mCategoryState != null) {
                AssetHelper.updateCategoryState(this, mCategoryState, CategoryStatus.getInstance(this).inProgress, index + 1, null);
            }
            showQuestion(index + 1);
            return;
        }
        String destination = mNavigationItemAsset.getNavigationDestination();
        boolean grouping = NavigationDestination.isQuizGrouping(destination);
        if (mCategoryState != null) {
            // Each question is reread from storage in the quiz's category, so the streak is
            // counted from the stored answers. A question that is not found uses its in-memory
            // copy.
            ArrayList<FlashcardAsset> answered = new ArrayList<>();
            for (Asset asset : mAssets) {
                FlashcardAsset flashcard = (FlashcardAsset) asset;
                FlashcardAsset stored = AssetHelper.loadFlashcard(this, null, flashcard.getId(), mCategoryState.getCategoryId(), false, false);
                answered.add(stored != null ? stored : flashcard);
            }
            // The longest streak never drops: a stored 7 and a run of 4 this time keep 7. On
            // completion the place stored is the question count.
            int streak = Math.max(mCategoryState.getLongestStreak(), QuizReviewViewModel.getLongestCorrectRun(answered));
            AssetHelper.updateCategoryState(this, mCategoryState, CategoryStatus.getInstance(this).completed, mAssets.size(), streak);
        }
        // The review is built from a copy of the item. This screen then finishes, so back does not
        // return to the completed quiz.
        NavigationItemAsset review = new NavigationItemAsset(this, mNavigationItemAsset);
        review.setNavigationDestination(grouping ? NavigationDestination.INTERNAL_QUIZ_GROUPING_REVIEW
                : NavigationDestination.isUserQuiz(destination) ? NavigationDestination.INTERNAL_CUSTOM_QUIZ_REVIEW
                : NavigationDestination.isScenario(destination) ? NavigationDestination.INTERNAL_SCENARIO_REVIEW
                : NavigationDestination.INTERNAL_QUIZ_REVIEW);
        if (mCategoryState != null) {
            review.setResourceId(mCategoryState.getCategoryId());
        }
        FragmentFactory.setFragment(this, review);
        finish();
    }

    public void showTooltip(@NonNull TooltipType tooltipType) {
        mTooltipShown = tooltipType;
        mTooltip.setText(tooltipType == TooltipType.TOOLTIP_TAGS ? R.string.tooltip_tags : R.string.tooltip_swipe_through);
        mTooltip.setVisibility(View.VISIBLE);
        if (tooltipType == TooltipType.TOOLTIP_SWIPE_THROUGH) {
            // Only the swipe hint hides itself after the delay. Because the type is passed, a tags
            // hint shown in the meantime survives the old timer.
            mTooltip.postDelayed(() -> hideTooltip(TooltipType.TOOLTIP_SWIPE_THROUGH), FlashcardContainerFragment.TIP_DELAY_HIDE_TIME);
        }
    }

    public void hideTooltip(@Nullable TooltipType tooltipType) {
        // Only the named hint is hidden, so a stale call for another type leaves the current hint
        // showing.
        if (tooltipType != null && tooltipType == mTooltipShown) {
            mTooltipShown = null;
            mTooltip.setVisibility(View.GONE);
        }
    }
}
