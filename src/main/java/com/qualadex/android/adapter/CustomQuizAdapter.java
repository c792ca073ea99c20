/*
 * Shows the custom quiz items given to setData. Each row gets a lock icon when isPurchased was
 * false, and a checkbox in edit mode. Each holder binds from mItems by its adapter position; a tap
 * either toggles the quiz id in mSelectedQuizIds or opens the item. deleteQuizzes writes the
 * deleted flag through the content resolver for each selected id, drops those items from the
 * shared list and schedules a user sync.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.sync.SyncUserService;
import com.qualadex.android.viewmodel.CustomQuizViewModel;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The user's custom quizzes (items made by CustomQuizViewModel: id = quiz id), each with its status
 * text; a tap opens it (or the upgrade screen, its destination without the feature). In edit mode
 * a tap selects it instead, and deleteQuizzes marks the selected ones deleted for the next upload.
 */
public class CustomQuizAdapter extends RecyclerView.Adapter<CustomQuizAdapter.ItemHolder> {

    private final Context mContext;
    /** The list's own item: its dashboard name goes with the quizzes opened. */
    private final NavigationItemAsset mNavigationItemAsset;
    /**
     * Starts empty, so the adapter counts zero rows before setData.
     */
    private ArrayList<NavigationItemAsset> mItems = new ArrayList<>();
    /**
     * Ids of the quizzes picked in edit mode, compared with each item's getId.
     */
    private final HashSet<Integer> mSelectedQuizIds = new HashSet<>();
    /**
     * Set together with the list; false shows the lock icon on every row.
     */
    private boolean bIsPurchased;
    private boolean bEditMode;

    public CustomQuizAdapter(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        mContext = context;
        mNavigationItemAsset = navigationItemAsset;
    }

    /** Shows the list given (kept, not copied: deleteQuizzes removes from it). */
    public void setData(@NonNull ArrayList<NavigationItemAsset> items, boolean isPurchased) {
        mItems = items;
        bIsPurchased = isPurchased;
        notifyDataSetChanged();
    }

    public void setEditMode(boolean editMode) {
        bEditMode = editMode;
        // Entering or leaving edit mode drops any earlier selection, so a later deleteQuizzes acts
        // only on quizzes picked in the current mode.
        mSelectedQuizIds.clear();
        notifyDataSetChanged();
    }

    /** Marks the selected quizzes deleted (the upload sends the DELETE) and takes them off the list. */
    public void deleteQuizzes() {
        // With nothing selected there are no writes, no list change and no sync.
        if (mSelectedQuizIds.isEmpty()) {
            return;
        }
        ContentValues deleted = new ContentValues();
        deleted.put("deleted", 1);
        for (int quizId : mSelectedQuizIds) {
            // One update per quiz through its own user quiz URI, setting only the deleted column.
            mContext.getContentResolver().update(DatabaseContract.UserQuiz.buildUserQuizUri(String.valueOf(quizId)), deleted, null, null);
        }
        // Must run before the selection is cleared, since it matches items against it.
        mItems.removeIf(item -> mSelectedQuizIds.contains(item.getId()));
        mSelectedQuizIds.clear();
        notifyDataSetChanged();
        // Scheduled after the local writes, so the marked rows already exist for the sync.
        SyncUserService.schedule(mContext, 0);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(mContext).inflate(R.layout.custom_quiz_builder_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        holder.bind();
    }

    class ItemHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
        private final ImageView mIcon;
        private final ImageView mCheckbox;
        private final TextView mName;
        private final TextView mDescription;

        ItemHolder(@NonNull View view) {
            super(view);
            mIcon = view.findViewById(R.id.icon);
            mCheckbox = view.findViewById(R.id.checkbox);
            mName = view.findViewById(R.id.name);
            mDescription = view.findViewById(R.id.description);
            // The count and options menu in this list item layout aren't used for custom quizzes.
            view.findViewById(R.id.count).setVisibility(View.GONE);
            view.findViewById(R.id.options_menu).setVisibility(View.GONE);
        }

        @Override
        public void bind() {
            NavigationItemAsset item = mItems.get(getBindingAdapterPosition());
            mName.setText(item.getName());
            mDescription.setText(item.getExtraBundle().getString(CustomQuizViewModel.EXTRA_CUSTOM_QUIZ_STATUS_TEXT));
            mIcon.setImageResource(R.drawable.icon_lock);
            mIcon.setVisibility(bIsPurchased ? View.GONE : View.VISIBLE);
            mCheckbox.setVisibility(bEditMode ? View.VISIBLE : View.GONE);
            // The checkbox state comes from mSelectedQuizIds, so it holds across recycling and
            // rebinds.
            mCheckbox.setSelected(mSelectedQuizIds.contains(item.getId()));
            itemView.setOnClickListener(v -> {
                if (bEditMode) {
                    // remove returns false when the id wasn't there, so one tap selects the quiz
                    // and the next deselects it.
                    if (!mSelectedQuizIds.remove(item.getId())) {
                        mSelectedQuizIds.add(item.getId());
                    }
                    // Rebinds only this row, to update its checkbox.
                    notifyItemChanged(getBindingAdapterPosition());
                } else {
                    // Utils.copyDashboardNameBundleExtra runs from the list's item onto the tapped
                    // one before it is shown; mContext must be an Activity for the cast.
                    Utils.copyDashboardNameBundleExtra(mNavigationItemAsset, item);
                    FragmentFactory.setFragment((Activity) mContext, item);
                }
            });
        }
    }
}
