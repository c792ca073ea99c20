/*
 * Builds the rows of a category list from the CategoryInfoHolder given to setCategoryInfo.
 * Flashcard and terminology lists get an extra filter row at position 0, so every category index
 * is shifted by one there. The filter row's checkboxes write straight into the shared FilterState
 * and rebind the category rows, whose details then show how many owned questions pass the filter.
 * Taps go through open, which picks, in this order, the subcategory list, the upgrade screen, a
 * quiz start, the attachments list or the filtered question list. The question list is built again
 * on each tap from loadFlashcards plus a bookmark query.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.QuizUtils;
import com.qualadex.android.R;
import com.qualadex.android.fragment.AttachmentsListFragment;
import com.qualadex.android.fragment.CategoriesFragment;
import com.qualadex.android.model.CategoriesSection;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.FilterState;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ParentCategoryInfo;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.viewmodel.AttachmentsListViewModel;
import com.qualadex.android.viewmodel.CategoriesViewModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The rows of a categories list: for question lists the filter first, then each category with its
 * counts (red, yellow, green, saved, correct; owned against total) and whether it is locked. A tap
 * opens the category's subcategory list, its questions (those the filter lets through), its quiz or
 * its attachments; a locked category opens the upgrade screen.
 */
public class CategoriesItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types: the filter row exists only when mFiltered is set, and then always at position 0.
     */
    private static final int TYPE_FILTER = 0;
    private static final int TYPE_ROW = 1;

    private final Context mContext;
    private final FragmentManager mFragmentManager;
    private final NavigationItemAsset mNavigationItemAsset;
    private final FilterState mFilterState;
    private final String mDestination;
    /** Question lists show the filter. */
    private final boolean mFiltered;
    /**
     * Replaced as a whole by setCategoryInfo; adapter positions map to indexes here, minus one
     * when the filter row is shown.
     */
    private final List<CategoryInfo> mCategoryInfos = new ArrayList<>();

    public CategoriesItemAdapter(@NonNull Context context, @NonNull FragmentManager fragmentManager,
            @NonNull NavigationItemAsset navigationItemAsset, @NonNull FilterState filterState) {
        mContext = context;
        mFragmentManager = fragmentManager;
        mNavigationItemAsset = navigationItemAsset;
        mFilterState = filterState;
        mDestination = navigationItemAsset.getNavigationDestination();
        // Any destination other than flashcard or terminology gets no filter row and no
        // filter-match line.
        mFiltered = NavigationDestination.isFlashcard(mDestination) || NavigationDestination.isTerminology(mDestination);
    }

    public void setCategoryInfo(@NonNull CategoryInfoHolder holder) {
        mCategoryInfos.clear();
        // The elements go into the adapter's own list, so later changes to the holder's list don't
        // show until setCategoryInfo is called again.
        mCategoryInfos.addAll(holder.categoryInfoList);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One more than the categories when the filter row is shown; for example, 5 categories
        // give 6 rows.
        return mCategoryInfos.size() + (mFiltered ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return mFiltered && position == 0 ? TYPE_FILTER : TYPE_ROW;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_ROW) {
            return new ListRowHolder(parent);
        }
        // The filter row is set up once here and never rebound: its checkboxes read FilterState
        // only at creation, and onBindViewHolder skips it.
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(LayoutInflater.from(mContext)
                .inflate(R.layout.item_category_filter, parent, false)) { };
        FlashcardStatus status = FlashcardStatus.getInstance(mContext);
        setupFilter(holder, R.id.filter_unanswered, status.unanswered);
        setupFilter(holder, R.id.filter_red, status.red);
        setupFilter(holder, R.id.filter_yellow, status.yellow);
        setupFilter(holder, R.id.filter_green, status.green);
        CheckBox saved = holder.itemView.findViewById(R.id.filter_saved);
        saved.setChecked(mFilterState.isBookmarkedOnly());
        saved.setOnCheckedChangeListener((view, checked) -> {
            mFilterState.setBookmarkedOnly(checked);
            // Rebinds positions 1 to n, every category row but the filter row, so each row's
            // filter-match count is worked out again.
            notifyItemRangeChanged(1, mCategoryInfos.size());
        });
        return holder;
    }

    /**
     * Ties one checkbox to one status id in FilterState's id list, which is read and changed in
     * place.
     */
    private void setupFilter(RecyclerView.ViewHolder holder, int viewId, Integer statusId) {
        CheckBox checkBox = holder.itemView.findViewById(viewId);
        checkBox.setChecked(mFilterState.getFlashcardStatusIds().contains(statusId));
        checkBox.setOnCheckedChangeListener((view, checked) -> {
            // statusId is an Integer, so this is remove(Object), not removal by index; removing
            // first and adding back only when checked keeps the id in the list at most once.
            mFilterState.getFlashcardStatusIds().remove(statusId);
            if (checked) {
                mFilterState.getFlashcardStatusIds().add(statusId);
            }
            notifyItemRangeChanged(1, mCategoryInfos.size());
        });
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The filter row needs no binding.
        if (!(holder instanceof ListRowHolder)) {
            return;
        }
        // Shifts back past the filter row: with the filter shown, position 1 is category 0.
        CategoryInfo info = mCategoryInfos.get(position - (mFiltered ? 1 : 0));
        // A section is a heading: it is bound with only its name, no details, false for locked and
        // no click action.
        if (info instanceof CategoriesSection) {
            ((ListRowHolder) holder).bind(info.getName(), null, false, null);
        } else {
            // a quiz list's parent is no quiz itself: its quizzes are the rows under it
            boolean quizParent = isQuizList() && info instanceof ParentCategoryInfo;
            ((ListRowHolder) holder).bind(info.getName(), quizParent ? null : getDetails(info), !isOwned(info),
                    quizParent ? null : view -> open(info));
        }
    }

    private boolean isOwned(CategoryInfo info) {
        // Anything not owned is shown as locked, and open sends a tap on it to the upgrade screen.
        return info.isPurchaseOrderFree(mContext) || info.isPurchaseOrderPremiumPurchased();
    }

    private boolean isQuizList() {
        return NavigationDestination.isQuiz(mDestination) || NavigationDestination.isScenario(mDestination);
    }

    private String getDetails(CategoryInfo info) {
        boolean quiz = isQuizList();
        // A quiz category with subcategories shows the number of its free quizzes against all of
        // them, through count.
        if (quiz && !info.subcategoryInfos.isEmpty()) {
            return count(info.quizFreeTotal, info.quizTotal, R.string.unit_quizzes);
        }
        // Owned and total each add up the four statuses; for example, purchased 3+2+1+4 = 10
        // against totals 5+4+3+8 = 20 gives the partial text.
        int owned = info.unansweredPurchased + info.redPurchased + info.yellowPurchased + info.greenPurchased;
        int total = info.unansweredTotal + info.red + info.yellow + info.green;
        if (quiz) {
            // The answered count passed on is correct plus incorrect, next to the total number of
            // questions.
            return QuizUtils.getQuizStatusText(mContext, info.category_state_status_id, info.correct + info.incorrect, total,
                    info.correct, info.time);
        }
        // Terminology counts terms, flashcard lists count questions, and every other list counts
        // items.
        int unit = NavigationDestination.isTerminology(mDestination) ? R.string.unit_terms : mFiltered ? R.string.unit_questions : R.string.unit_items;
        String details = count(owned, total, unit);
        if (mFiltered) {
            // Question lists get three lines: the per-status counts, the owned/total line, and the
            // filter matches.
            details = mContext.getString(R.string.category_counts, info.red, info.yellow, info.green, info.saved, info.correct)
                    + "\n" + details + "\n" + mContext.getString(R.string.category_filter_matches, getFilterMatches(info));
        }
        return details;
    }

    private String count(int owned, int total, int unit) {
        // Some locked (owned 10, total 20) gives the partial text with both numbers; otherwise
        // only the total is named, and owned at or above total also takes that branch.
        return owned < total ? mContext.getString(R.string.category_status_partial_free, owned, total, mContext.getString(unit))
                : mContext.getString(R.string.category_status, total, mContext.getString(unit));
    }

    /** The owned questions the filter lets through (saved ones by their status). */
    private int getFilterMatches(CategoryInfo info) {
        FlashcardStatus status = FlashcardStatus.getInstance(mContext);
        List<Integer> ids = mFilterState.getFlashcardStatusIds();
        boolean saved = mFilterState.isBookmarkedOnly();
        // Each status ticked in the filter adds its count; with bookmarked-only on, the saved
        // counts replace the owned counts.
        int matches = 0;
        if (ids.contains(status.unanswered)) {
            // Saved unanswered questions are the saved ones with no red, yellow or green status:
            // 10 saved with 2, 3 and 1 gives 4.
            matches += saved ? info.saved - info.savedRed - info.savedYellow - info.savedGreen : info.unansweredPurchased;
        }
        if (ids.contains(status.red)) {
            matches += saved ? info.savedRed : info.redPurchased;
        }
        if (ids.contains(status.yellow)) {
            matches += saved ? info.savedYellow : info.yellowPurchased;
        }
        if (ids.contains(status.green)) {
            matches += saved ? info.savedGreen : info.greenPurchased;
        }
        return matches;
    }

    /** The list's item for the category. */
    private NavigationItemAsset createItem(CategoryInfo info, String destination) {
        // Starts from the list's own item, then gets the category's name, the given destination
        // and its id under CategoriesViewModel's category id key.
        NavigationItemAsset item = new NavigationItemAsset(mContext, mNavigationItemAsset);
        item.setName(info.getName());
        item.setNavigationDestination(destination);
        item.getExtraBundle().putInt(CategoriesViewModel.EXTRA_CATEGORIES_CATEGORY_ID, info.getId());
        return item;
    }

    private void open(CategoryInfo info) {
        // Order matters: a non-parent category with subcategories opens its subcategory list even
        // when locked, because this check runs before the ownership check.
        if (!(info instanceof ParentCategoryInfo) && !info.subcategoryInfos.isEmpty()) {
            FragmentFactory.commitFragment(mFragmentManager, CategoriesFragment.newInstance(createItem(info, mDestination), info.getName(), true));
        } else if (!isOwned(info)) {
            FragmentFactory.showUpgradeScreen(mContext, info, null, null, null);
        } else if (isQuizList()) {
            QuizUtils.checkForQuizStart(mContext, createItem(info, mDestination), info.getId());
        } else if (NavigationDestination.isAttachment(mDestination)) {
            NavigationItemAsset item = createItem(info, NavigationDestination.ATTACHMENTS);
            // Attachments cover the category and its direct subcategories: category 7 with
            // subcategories 8 and 9 passes [7, 8, 9].
            ArrayList<Integer> ids = new ArrayList<>();
            ids.add(info.getId());
            info.subcategoryInfos.forEach(subcategory -> ids.add(subcategory.getId()));
            item.getExtraBundle().putIntegerArrayList(AttachmentsListViewModel.EXTRA_ATTACHMENTS_CATEGORY_IDS, ids);
            FragmentFactory.commitFragment(mFragmentManager, AttachmentsListFragment.newInstance(item));
        } else {
            // Built anew on each tap, so the filter as it stands now applies.
            ArrayList<FlashcardAsset> flashcards = loadFilteredFlashcards(info);
            // The other branch casts mContext to Activity, so reaching it needs an adapter built
            // with an Activity context.
            if (flashcards.isEmpty()) {
                Toast.makeText(mContext, R.string.could_not_display_items, Toast.LENGTH_LONG).show();
            } else {
                // a learning module's items open as the module
                FragmentFactory.setFragment((Activity) mContext, createItem(info, NavigationDestination.isLearningModule(mDestination)
                        ? NavigationDestination.INTERNAL_LEARNING_MODULE_ASSET : mDestination), flashcards);
            }
        }
    }

    /** The category's questions (with its subcategories') whose status, and saved mark, the filter lets through. */
    private ArrayList<FlashcardAsset> loadFilteredFlashcards(CategoryInfo info) {
        ArrayList<FlashcardAsset> flashcards = AssetHelper.loadFlashcards(mContext, info.getId(), true);
        Set<Integer> saved = new HashSet<>();
        // The bookmark query runs only for bookmarked-only filtering; otherwise saved stays empty
        // and the filter below never reads it.
        if (mFilterState.isBookmarkedOnly()) {
            String selection = CategoriesViewModel.buildCategoryInfoSelection(mContext, info, info.subcategoryInfos, mDestination, false);
            try (Cursor cursor = mContext.getContentResolver().query(DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS,
                    FlashcardState.PROJECTION_BOOKMARKS, selection, null, null)) {
                // A null cursor skips the loop, and try-with-resources closes a non-null one.
                while (cursor != null && cursor.moveToNext()) {
                    FlashcardState state = new FlashcardState(cursor);
                    if (state.getBookmarked()) {
                        saved.add(state.getFlashcardId());
                    }
                }
            }
        }
        int unanswered = FlashcardStatus.getInstance(mContext).unanswered;
        // A question drops out when its status is not ticked (a question with no state counts as
        // unanswered), or when bookmarked-only is on and its id isn't among the saved ones.
        flashcards.removeIf(flashcard -> !mFilterState.getFlashcardStatusIds().contains(flashcard.getFlashcardState() != null
                ? flashcard.getFlashcardState().getFlashcardStatusId() : unanswered)
                || (mFilterState.isBookmarkedOnly() && !saved.contains(flashcard.getId())));
        return flashcards;
    }
}
