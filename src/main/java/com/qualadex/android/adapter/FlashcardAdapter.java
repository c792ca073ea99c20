/*
 * Base for one side of a question card. buildRows fills mRows with a header and the question, then
 * asks the subclass's addRows for the rest, and each Row's type doubles as the RecyclerView view
 * type. Header, answer and plain text rows get their holders and binding here; other types go to
 * the subclass's createHolder and bind. Anything that changes the card must rebuild, since the row
 * list and derived positions such as the answer offset all come from mRows. The grouping helpers
 * for bowtie, cloze and blank-text questions feed both the question text and the answer rows.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardMetaDataAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.QuestionInfoView;
import com.qualadex.android.viewholder.MultipleChoiceAnswerHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of one side of a question card: the header (position, difficulty, info), the question,
 * then what the side shows of the answers. Answer rows are of type {@link #TYPE_ANSWER}.
 */
public abstract class FlashcardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row types, also used as view types; RESULT rows use the bold text holder but are bound by
     * the subclass.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_QUESTION = 1;
    public static final int TYPE_GROUP = 2;
    public static final int TYPE_ANSWER = 3;
    public static final int TYPE_INPUT = 4;
    public static final int TYPE_TEXT = 5;
    public static final int TYPE_LEGEND = 6;
    public static final int TYPE_DISCUSSIONS = 7;
    public static final int TYPE_COMMENT = 8;
    public static final int TYPE_MATRIX = 9;
    public static final int TYPE_RESULT = 10;

    /** A row: its type, and the answer (or other item) or text it shows. */
    protected static final class Row {
        final int type;
        @Nullable
        final Object item;
        @Nullable
        final CharSequence text;

        Row(int type, @Nullable Object item, @Nullable CharSequence text) {
            this.type = type;
            this.item = item;
            this.text = text;
        }
    }

    protected final Context mContext;
    protected final NavigationItemAsset mNavigationItemAsset;
    @Nullable
    protected FlashcardMetaDataAsset mFlashcardMetaDataAsset;
    protected final HashMap<String, String> mAnalyticsProperties;
    /**
     * Position of this card and number of cards, passed to the header view.
     */
    protected final int mIndex;
    protected final int mSize;
    @Nullable
    protected FlashcardAsset mFlashcardAsset;
    @Nullable
    protected CategoryAsset mCategoryAsset;
    /**
     * Cleared and refilled by buildRows; indexes here are the adapter positions.
     */
    protected final ArrayList<Row> mRows = new ArrayList<>();

    protected FlashcardAdapter(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset,
            @Nullable FlashcardMetaDataAsset flashcardMetaDataAsset, @NonNull HashMap<String, String> analyticsProperties, int index, int size) {
        mContext = context;
        mNavigationItemAsset = navigationItemAsset;
        mFlashcardMetaDataAsset = flashcardMetaDataAsset;
        mAnalyticsProperties = analyticsProperties;
        mIndex = index;
        mSize = size;
    }

    public void updateFlashcard(@NonNull FlashcardAsset flashcardAsset) {
        mFlashcardAsset = flashcardAsset;
        // A new question rebuilds every row and refreshes the whole list.
        rebuild();
    }

    public void updateCategory(@NonNull CategoryAsset categoryAsset) {
        // Only stored: no row changes and nothing is rebound.
        mCategoryAsset = categoryAsset;
    }

    /** New statistics of the question (its difficulty) for the header. */
    public void updateFlashcardStats(@NonNull RecyclerView recyclerView, @NonNull FlashcardMetaDataAsset flashcardMetaDataAsset) {
        mFlashcardMetaDataAsset = flashcardMetaDataAsset;
        // buildRows always puts the header at row 0 when any rows exist, so only that row is
        // rebound; with no rows there is nothing to refresh.
        if (!mRows.isEmpty()) {
            notifyItemChanged(0);
        }
    }

    public int getAnswersItemCount() {
        // Group title rows are not counted, only the answers themselves.
        return (int) mRows.stream().filter(row -> row.type == TYPE_ANSWER).count();
    }

    /** The position of the first answer row (0 without one). */
    public int getAnswersItemOffset() {
        for (int i = 0; i < mRows.size(); i++) {
            if (mRows.get(i).type == TYPE_ANSWER) {
                return i;
            }
        }
        return 0;
    }

    /**
     * A full refresh, for when rows may be added or removed anywhere.
     */
    protected void rebuild() {
        buildRows();
        notifyDataSetChanged();
    }

    protected void buildRows() {
        mRows.clear();
        if (mFlashcardAsset != null) {
            // Every card starts with the header and the question; without a card the list stays
            // empty.
            mRows.add(new Row(TYPE_HEADER, null, null));
            mRows.add(new Row(TYPE_QUESTION, null, getQuestionText(mFlashcardAsset)));
            addRows(mFlashcardAsset);
        }
    }

    /** The rows after the question. */
    protected abstract void addRows(@NonNull FlashcardAsset flashcardAsset);

    @NonNull
    protected abstract RecyclerView.ViewHolder createHolder(@NonNull ViewGroup parent, int viewType);

    protected abstract void bind(@NonNull RecyclerView.ViewHolder holder, @NonNull Row row, int position);

    /** The question's HTML without its pictures, a cloze's [[n]] shown as the choice picked or a blank. */
    @NonNull
    protected CharSequence getQuestionText(@NonNull FlashcardAsset flashcardAsset) {
        // Picture tags are removed with a regex over the raw HTML, before it is parsed.
        String html = String.valueOf(flashcardAsset.getQuestion()).replaceAll("<img[^>]*>", "");
        Map<String, ArrayList<AnswerAsset>> groups = getGroups(flashcardAsset);
        // Only cloze questions fill in placeholders; other grouped types keep their question text
        // as it is.
        if (groups != null && "Cloze / Dropdown".equals(flashcardAsset.getQuestionType())) {
            for (Map.Entry<String, ArrayList<AnswerAsset>> group : groups.entrySet()) {
                // Starts as the blank, such as "(2) ____" for key 2; each selected answer in the
                // group replaces it, so the last selected one wins and is shown underlined.
                String picked = "(" + group.getKey() + ") ____";
                for (AnswerAsset answer : group.getValue()) {
                    picked = answer.isSelected() ? "<u>" + answer.getChoice() + "</u>" : picked;
                }
                // Every [[key]] occurrence in the text is replaced, not just the first.
                html = html.replace("[[" + group.getKey() + "]]", picked);
            }
        }
        return Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
    }

    /** The answers in their groups, for the types answered by group (null for the others). */
    @Nullable
    protected static Map<String, ArrayList<AnswerAsset>> getGroups(@NonNull FlashcardAsset flashcardAsset) {
        // Null answers are treated as an empty list.
        List<AnswerAsset> answers = flashcardAsset.getAnswers() != null ? flashcardAsset.getAnswers() : new ArrayList<>();
        // String.valueOf turns a null type into the text "null", which goes to default instead of
        // throwing in the switch.
        switch (String.valueOf(flashcardAsset.getQuestionType())) {
            case "Bowtie":
                return Utils.getAnswerMapForBowtie(answers);
            case "Cloze / Dropdown":
                return Utils.getAnswerMapForCloseDropdown(answers);
            case "Blank Text Completion":
                // LinkedHashMap keeps groups in the order the answers fill them, which is the
                // order of their rows.
                Map<String, ArrayList<AnswerAsset>> groups = new LinkedHashMap<>();
                // At least 1, so there is no division by zero; 7 answers with 3 columns give group
                // "1" (answers 0-2), group "2" (answers 3-5) and group "3" (answer 6).
                int columns = Math.max(1, flashcardAsset.getBlankTextColumns());
                for (int i = 0; i < answers.size(); i++) {
                    groups.computeIfAbsent(String.valueOf(i / columns + 1), k -> new ArrayList<>()).add(answers.get(i));
                }
                return groups;
            default:
                return null;
        }
    }

    /** The title of a group: a bowtie column, else the blank's number. */
    @NonNull
    protected String getGroupTitle(@NonNull FlashcardAsset flashcardAsset, @NonNull String key) {
        if ("Bowtie".equals(flashcardAsset.getQuestionType())) {
            // Bowtie keys must be numeric or parseInt throws; the index is clamped to 0-2, so key
            // "1" gives the first title and key "5" the third.
            int column = Integer.parseInt(key);
            return mContext.getResources().getStringArray(R.array.bowtie_columns)[Math.max(0, Math.min(2, column - 1))];
        }
        return mContext.getString(R.string.blank_x, key);
    }

    /** Adds the answers, under their group titles for the types answered by group. */
    protected void addAnswerRows(@NonNull FlashcardAsset flashcardAsset) {
        Map<String, ArrayList<AnswerAsset>> groups = getGroups(flashcardAsset);
        // Ungrouped types get one group with an empty key, which adds no title row.
        if (groups == null) {
            groups = new LinkedHashMap<>();
            groups.put("", flashcardAsset.getAnswers() != null ? flashcardAsset.getAnswers() : new ArrayList<>());
        }
        for (Map.Entry<String, ArrayList<AnswerAsset>> group : groups.entrySet()) {
            if (!group.getKey().isEmpty()) {
                mRows.add(new Row(TYPE_GROUP, group.getKey(), getGroupTitle(flashcardAsset, group.getKey())));
            }
            for (AnswerAsset answer : group.getValue()) {
                // Each answer row keeps its AnswerAsset as its item and its choice, parsed from
                // HTML, as its text.
                mRows.add(new Row(TYPE_ANSWER, answer, Html.fromHtml(String.valueOf(answer.getChoice()), Html.FROM_HTML_MODE_COMPACT)));
            }
        }
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mRows.get(position).type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_HEADER:
                // The header holder has no fields; its QuestionInfoView is looked up at bind time.
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_flashcard_header, parent, false)) { };
            case TYPE_ANSWER:
                return new MultipleChoiceAnswerHolder(inflater.inflate(R.layout.item_answer_choice, parent, false));
            case TYPE_QUESTION:
            case TYPE_GROUP:
            case TYPE_TEXT:
            case TYPE_LEGEND:
            case TYPE_RESULT:
                TextView text = (TextView) inflater.inflate(R.layout.item_flashcard_text, parent, false);
                // Question views carry R.id.flashcard_question so they can be found by id; the
                // other text types get no id.
                text.setId(viewType == TYPE_QUESTION ? R.id.flashcard_question : View.NO_ID);
                // Group titles and results are bold; question, text and legend rows are normal
                // weight.
                text.setTypeface(null, viewType == TYPE_GROUP || viewType == TYPE_RESULT ? Typeface.BOLD : Typeface.NORMAL);
                return new RecyclerView.ViewHolder(text) { };
            default:
                // INPUT, DISCUSSIONS, COMMENT, MATRIX and any other type are left to the subclass.
                return createHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Row row = mRows.get(position);
        switch (row.type) {
            case TYPE_HEADER:
                QuestionInfoView info = holder.itemView.findViewById(R.id.question_info_view);
                // Binds with the latest meta data, which updateFlashcardStats stores before it
                // rebinds row 0.
                info.setData(mNavigationItemAsset, mFlashcardMetaDataAsset, mIndex, mSize);
                break;
            case TYPE_QUESTION:
            case TYPE_GROUP:
            case TYPE_TEXT:
            case TYPE_LEGEND:
                ((TextView) holder.itemView).setText(row.text);
                break;
            default:
                // RESULT, ANSWER and the subclass-only types are bound by the subclass, with the
                // row and its position.
                bind(holder, row, position);
        }
    }
}
