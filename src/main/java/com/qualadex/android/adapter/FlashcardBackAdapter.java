/*
 * Fills the back of the card through addRows. First comes a result line when the state has a
 * correct flag. Then come the answer rows, or a single text row for numeric, fractional and
 * hotspot answers, then an optional highlight legend, the explanation and the comments. Comments
 * appear only after updateDiscussions, which rebuilds every row; a failed or missing load shows an
 * offline line instead. Comment rows pass their button taps to a CommentListener, and bindAnswer
 * marks each answer as right or wrong while keeping it from being tapped.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.DiscussionAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardMetaDataAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewholder.MultipleChoiceAnswerHolder;
import com.qualadex.android.viewmodel.DiscussionViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The back of a question card: whether the answer was right, the answers marked (right ones
 * green with a check, wrong picks red with a cross, an ordered response's right places, a matrix
 * grid's cells), the explanation, and the comments with their replies.
 */
public class FlashcardBackAdapter extends FlashcardAdapter {

    /** Asked by the comment rows: to write a comment (reply, edit) and to load the comments again. */
    public interface CommentListener {
        void onRequestAddComment(@NonNull DiscussionAsset discussionAsset, boolean isEditing, @Nullable View commentBubble);

        void onRequestDataRefresh();
    }

    /**
     * Read in addRows, so a change only shows after the rows are rebuilt.
     */
    private boolean mShowLegend;
    /**
     * Set once updateDiscussions has run; from then on, the absence of usable data shows the
     * offline line.
     */
    private boolean mDiscussionsShown;
    @Nullable
    private DiscussionViewModel.DiscussionData mDiscussionData;
    @Nullable
    private CommentListener mCommentListener;

    public FlashcardBackAdapter(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset, @Nullable FlashcardAsset flashcardAsset,
            @Nullable FlashcardMetaDataAsset flashcardMetaDataAsset, @NonNull HashMap<String, String> analyticsProperties, int index, int size) {
        super(context, navigationItemAsset, flashcardMetaDataAsset, analyticsProperties, index, size);
        // The base constructor builds no rows, so the card is set and the rows are built here.
        mFlashcardAsset = flashcardAsset;
        rebuild();
    }

    @Override
    protected void addRows(@NonNull FlashcardAsset flashcardAsset) {
        FlashcardState state = flashcardAsset.getFlashcardState();
        Boolean correct = state != null ? state.getCorrect() : null;
        // No state, or a state with no correct value, gives no result row; the Boolean is kept as
        // the row's item to pick its color.
        if (correct != null) {
            mRows.add(new Row(TYPE_RESULT, correct, mContext.getString(correct ? R.string.answer_correct : R.string.answer_incorrect)));
        }
        List<AnswerAsset> answers = flashcardAsset.getAnswers() != null ? flashcardAsset.getAnswers() : new ArrayList<>();
        switch (String.valueOf(flashcardAsset.getQuestionType())) {
            case "Numeric Entry":
            case "Fractional Numeric Entry":
            case "Hotspot":
                // The user's raw answer, or an empty string when there is no state or no data.
                String given = state != null && state.getRawAnswerData() != null ? state.getRawAnswerData() : "";
                // Hotspot shows no correct answer; the other two types show the first answer's
                // choice, or nothing when there are no answers.
                String answer = "Hotspot".equals(flashcardAsset.getQuestionType()) ? "" : answers.isEmpty() ? "" : answers.get(0).getChoice();
                mRows.add(new Row(TYPE_TEXT, null, mContext.getString(R.string.your_answer_x, given)
                        + (answer.isEmpty() ? "" : "\n" + mContext.getString(R.string.correct_answer_x, answer))));
                break;
            default:
                addAnswerRows(flashcardAsset);
        }
        if (mShowLegend) {
            mRows.add(new Row(TYPE_LEGEND, null, mContext.getString(R.string.highlight_answer_legend)));
        }
        if (hasRationaleView()) {
            String rationale = "<b>" + mContext.getString(R.string.explanation) + "</b><br>" + flashcardAsset.getRationale();
            // The card itself is this row's item, which is how getRationaleItemPosition tells this
            // text row from the others.
            mRows.add(new Row(TYPE_TEXT, flashcardAsset, Html.fromHtml(rationale, Html.FROM_HTML_MODE_COMPACT)));
        }
        // If comments were asked for but the data is unusable, the offline line is shown; if they
        // were never asked for, no comment rows appear.
        if (mDiscussionsShown && mDiscussionData == null) {
            mRows.add(new Row(TYPE_TEXT, null, mContext.getString(R.string.comments_offline)));
        } else if (mDiscussionData != null) {
            mRows.add(new Row(TYPE_DISCUSSIONS, null, null));
            // Each top-level comment is followed directly by its replies, one level deep.
            for (DiscussionAsset comment : mDiscussionData.getDiscussionAssets()) {
                mRows.add(new Row(TYPE_COMMENT, comment, null));
                for (DiscussionAsset reply : comment.replies) {
                    mRows.add(new Row(TYPE_COMMENT, reply, null));
                }
            }
        }
    }

    /** Shows (or hides) the key to a highlight question's marks, under the answers. */
    public void showHighlightAnswerLegend(@NonNull Context context, boolean show) {
        if (mShowLegend != show) {
            mShowLegend = show;
            buildRows();
            // Holds the index of the legend row; addRows adds at most one.
            int legend = -1;
            for (int i = 0; i < mRows.size(); i++) {
                legend = mRows.get(i).type == TYPE_LEGEND ? i : legend;
            }
            // When the legend is shown, the rebuilt rows gain only the legend row, so a single
            // insert is reported; when it is hidden there is no row to point at, so the whole list
            // is refreshed.
            if (legend >= 0) {
                notifyItemInserted(legend); // the list scrolls to it
            } else {
                notifyDataSetChanged();
            }
        }
    }

    public boolean hasRationaleView() {
        return mFlashcardAsset != null && !TextUtils.isEmpty(mFlashcardAsset.getRationale());
    }

    public int getRationaleItemPosition() {
        for (int i = 0; i < mRows.size(); i++) {
            // An identity check against the current card, which only the explanation row holds as
            // its item.
            if (mRows.get(i).type == TYPE_TEXT && mRows.get(i).item == mFlashcardAsset) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /** The comments to show (null, or not loaded: they can't be had now) and who is told of the comment buttons. */
    public void updateDiscussions(@Nullable DiscussionViewModel.DiscussionData discussionData, @Nullable CommentListener commentListener) {
        mDiscussionsShown = true;
        // A load that isn't successful counts as no data.
        mDiscussionData = discussionData != null && discussionData.getSuccessful() ? discussionData : null;
        mCommentListener = commentListener;
        rebuild();
    }

    public int getDiscussionPosition(@NonNull DiscussionAsset discussionAsset) {
        for (int i = 0; i < mRows.size(); i++) {
            // Matched by id rather than identity, so any DiscussionAsset with the same id finds
            // its row.
            if (mRows.get(i).item instanceof DiscussionAsset && ((DiscussionAsset) mRows.get(i).item).getId() == discussionAsset.getId()) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    @NonNull
    @Override
    protected RecyclerView.ViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        // Of the rows this adapter builds, only DISCUSSIONS and COMMENT reach here, so every type
        // but DISCUSSIONS gets the comment layout.
        int layout = viewType == TYPE_DISCUSSIONS ? R.layout.item_discussions_header : R.layout.item_comment;
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) { };
    }

    @Override
    protected void bind(@NonNull RecyclerView.ViewHolder holder, @NonNull Row row, int position) {
        View view = holder.itemView;
        switch (row.type) {
            case TYPE_RESULT:
                TextView result = (TextView) view;
                result.setText(row.text);
                result.setTag("tag_question_status");
                // accent_four for a right answer and accent_two otherwise, the same pair
                // bindAnswer uses for its marks.
                result.setTextColor(ContextCompat.getColor(mContext, Boolean.TRUE.equals(row.item) ? R.color.accent_four : R.color.accent_two));
                break;
            case TYPE_ANSWER:
                bindAnswer((MultipleChoiceAnswerHolder) holder, (AnswerAsset) row.item, row.text, position);
                break;
            case TYPE_DISCUSSIONS:
                // Counts only top-level comments; replies are not added in.
                int count = mDiscussionData != null ? mDiscussionData.getDiscussionAssets().size() : 0;
                ((TextView) view.findViewById(R.id.discussions_title)).setText(String.format(Locale.US, "%s (%d)",
                        mContext.getString(R.string.discussions), count));
                View add = view.findViewById(R.id.add_comment);
                add.setOnClickListener(v -> {
                    DiscussionAsset comment = new DiscussionAsset();
                    // A new comment is an empty DiscussionAsset tied to this card, or to id 0 when
                    // there is no card.
                    comment.setFlashcardId(mFlashcardAsset != null ? mFlashcardAsset.getId() : 0);
                    requestComment(comment, false, add);
                });
                view.findViewById(R.id.refresh_comments).setOnClickListener(v -> {
                    if (mCommentListener != null) {
                        mCommentListener.onRequestDataRefresh();
                    }
                });
                break;
            case TYPE_COMMENT:
                DiscussionAsset comment = (DiscussionAsset) row.item;
                // A non-zero parent id marks a reply, which is indented and offers no reply
                // button.
                boolean reply = comment.getParentId() != 0;
                // Top-level comments set the padding back to 0, so a recycled reply view doesn't
                // keep its indent.
                view.setPaddingRelative(reply ? view.getResources().getDimensionPixelSize(R.dimen.margin_24) : 0, 0, 0, 0);
                view.setSelected(comment.isHighlighted());
                ((TextView) view.findViewById(R.id.comment_author)).setText(comment.getUserName());
                ((TextView) view.findViewById(R.id.comment_message)).setText(comment.getMessage());
                View replyButton = view.findViewById(R.id.comment_reply);
                replyButton.setVisibility(reply ? View.GONE : View.VISIBLE);
                replyButton.setOnClickListener(v -> requestComment(comment, false, replyButton));
                View edit = view.findViewById(R.id.comment_edit);
                // The edit button is shown only on the active user's own comments.
                edit.setVisibility(comment.getUserId() == UserHelper.getActiveUser(mContext) ? View.VISIBLE : View.GONE);
                edit.setOnClickListener(v -> requestComment(comment, true, edit));
                break;
        }
    }

    private void requestComment(@NonNull DiscussionAsset discussionAsset, boolean isEditing, @NonNull View bubble) {
        // Without a listener, taps on the comment buttons do nothing.
        if (mCommentListener != null) {
            mCommentListener.onRequestAddComment(discussionAsset, isEditing, bubble);
        }
    }

    /** An answer marked: a check on a right one (green), a cross on a wrong pick (red); an ordered response's right place. */
    private void bindAnswer(@NonNull MultipleChoiceAnswerHolder holder, @NonNull AnswerAsset answer, @Nullable CharSequence text, int position) {
        String type = String.valueOf(mFlashcardAsset != null ? mFlashcardAsset.getQuestionType() : null);
        // The move and strike-through controls of the answer holder stay hidden on the back.
        holder.moveUp.setVisibility(View.GONE);
        holder.strikethroughIcon.setVisibility(View.GONE);
        CharSequence choice = text;
        boolean right;
        if ("Ordered Response".equals(type)) {
            // The right place is 1 plus the number of answers with a lower order; three answers
            // below it give place 4, and tied orders share a place.
            int place = 1;
            for (AnswerAsset other : mFlashcardAsset.getAnswers()) {
                place += other.getOrder() < answer.getOrder() ? 1 : 0;
            }
            // The shown place counts from the first answer row: with the answers starting at
            // position 3, position 4 is place 2, and it is right only if the answer's order ranks
            // it second.
            right = place == position - getAnswersItemOffset() + 1;
            choice = TextUtils.concat(String.format(Locale.US, "%d. ", position - getAnswersItemOffset() + 1), text,
                    right ? "" : "  \u2192 " + mContext.getString(R.string.ordered_place_x, place));
        } else if ("Matrix Grid".equals(type)) {
            List<Boolean> cells = answer.getMatrixGridSelected();
            // The first selected cell, counted from 1; no selection or no cells gives 0.
            int picked = cells != null ? cells.indexOf(true) + 1 : 0;
            int wanted = answer.isCorrect() ? 1 : 2;
            // A right answer needs cell 1; a wrong one counts as right in cell 2 or any later
            // cell, so a wrong answer in cell 3 gets a check, and an empty row never does.
            right = picked == wanted || (!answer.isCorrect() && picked > 1);
            choice = TextUtils.concat(text, "  ", mContext.getString(R.string.matrix_cells_x, picked, wanted));
        } else {
            right = answer.isCorrect();
        }
        // Right answers get a check and wrong picks a cross; an unselected wrong plain answer
        // shows no mark, while matrix and ordered rows are always marked.
        boolean marked = right || answer.isSelected() || "Matrix Grid".equals(type) || "Ordered Response".equals(type);
        holder.marker.setText(!marked ? "" : right ? "\u2713" : "\u2717");
        holder.marker.setTextColor(ContextCompat.getColor(mContext, right ? R.color.accent_four : R.color.accent_two));
        holder.choice.setText(choice);
        holder.answerHolder.setSelected(answer.isSelected());
        // The listener is removed and clicks are turned off, so a recycled holder doesn't act on
        // taps on the back.
        holder.answerHolder.setOnClickListener(null);
        holder.answerHolder.setClickable(false);
    }
}
