/*
 * Builds the answer rows on the front of a question card and writes each pick back into the card's
 * own objects. updateFlashcard scrambles a fresh ordered response and then defers to the
 * superclass. addRows lays out rows by question type: one input row, one matrix row per answer, or
 * answer rows with a drop box first for drag and drop. Taps, strike-throughs and moves change the
 * AnswerAsset flags, the matrix cell lists or the FlashcardState raw answer. Picks rebuild the
 * rows, and moves swap the answers and their rows together. Changes that can alter the answer end
 * with a call to the submit-button callback.
 */
package com.qualadex.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.SubmitButtonStateCallback;
import com.qualadex.android.Utils;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardMetaDataAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewholder.MultipleChoiceAnswerHolder;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The front of a question card: the question and what the user answers with, by question type. A
 * tap picks an answer: one of a multiple choice or drag and drop (into its box), any of a select
 * all or highlight, one a blank or dropdown, as many as a bowtie column takes; an ordered response
 * is arranged (drag, or the up button); a matrix grid takes a cell a row; a numeric entry is typed;
 * a hotspot is a tap on the picture. Each change is told to the {@link SubmitButtonStateCallback}.
 */
public class FlashcardFrontAdapter extends FlashcardAdapter {

    /**
     * Matches a whole img tag; bindHotspot uses only the first match in the question.
     */
    private static final Pattern IMAGE = Pattern.compile("<img[^>]*>");

    private final SubmitButtonStateCallback mSubmitButtonStateCallback;
    /**
     * Ids of struck answers. A struck answer is unpicked when struck, and picking it again lifts
     * the strike.
     */
    private final Set<Integer> mHiddenAnswerIds = new HashSet<>();
    /**
     * The ordered response last scrambled. It is compared by identity, so updating with the same
     * card keeps the user's arrangement rather than shuffling again.
     */
    @Nullable
    private FlashcardAsset mArranged;

    public FlashcardFrontAdapter(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset,
            @Nullable FlashcardMetaDataAsset flashcardMetaDataAsset, @NonNull HashMap<String, String> analyticsProperties, int index, int size,
            @NonNull SubmitButtonStateCallback submitButtonStateCallback) {
        super(context, navigationItemAsset, flashcardMetaDataAsset, analyticsProperties, index, size);
        mSubmitButtonStateCallback = submitButtonStateCallback;
    }

    @Override
    public void updateFlashcard(@NonNull FlashcardAsset flashcardAsset) {
        // an unanswered ordered response starts out of order, every answer placed
        if ("Ordered Response".equals(flashcardAsset.getQuestionType()) && flashcardAsset.getCorrect() == null && mArranged != flashcardAsset) {
            mArranged = flashcardAsset;
            List<AnswerAsset> answers = flashcardAsset.getAnswers();
            // Reshuffles at most 10 times while Utils.isAnsweredCorrectly still reports TRUE for
            // the current order, so the user seldom starts on that order. A single answer is never
            // shuffled.
            for (int i = 0; i < 10 && Boolean.TRUE.equals(Utils.isAnsweredCorrectly(mContext, flashcardAsset)) && answers.size() > 1; i++) {
                Collections.shuffle(answers);
            }
            // Every answer is set picked; bindAnswer does not show the picked look for this type.
            answers.forEach(answer -> answer.setSelected(true));
        }
        super.updateFlashcard(flashcardAsset);
    }

    @Override
    protected void addRows(@NonNull FlashcardAsset flashcardAsset) {
        // String.valueOf turns a null type into "null", which falls to the default answer rows.
        switch (String.valueOf(flashcardAsset.getQuestionType())) {
            case "Numeric Entry":
            case "Fractional Numeric Entry":
            case "Hotspot":
                // One input row with no item; createHolder and bind choose the numeric or hotspot
                // view from the question type.
                mRows.add(new Row(TYPE_INPUT, null, null));
                break;
            case "Matrix Grid":
                for (AnswerAsset answer : flashcardAsset.getAnswers()) {
                    // Each answer gets its own row, which carries that answer's cell choices.
                    mRows.add(new Row(TYPE_MATRIX, answer, answer.getChoice()));
                }
                break;
            case "Drag and Drop":
                String dropped = mContext.getString(R.string.drop_answer_here);
                for (AnswerAsset answer : flashcardAsset.getAnswers()) {
                    // The drop box shows the choice of the last picked answer in list order, or
                    // the placeholder when none is picked. For example, answers A, B and C with B
                    // picked give "[ B ]".
                    dropped = answer.isSelected() ? answer.getChoice() : dropped;
                }
                mRows.add(new Row(TYPE_GROUP, null, "[ " + dropped + " ]"));
                addAnswerRows(flashcardAsset);
                break;
            default:
                addAnswerRows(flashcardAsset);
        }
    }

    @NonNull
    private FlashcardState getState(@NonNull FlashcardAsset flashcardAsset) {
        // The state is created on first use and stored on the card, so a typed or tapped answer
        // survives rebinds and callers never get null.
        if (flashcardAsset.getFlashcardState() == null) {
            flashcardAsset.setFlashcardState(new FlashcardState());
        }
        return flashcardAsset.getFlashcardState();
    }

    /** Picks (or unpicks) the answer as its question type says. */
    void selectAnswer(@NonNull AnswerAsset answer) {
        FlashcardAsset flashcard = mFlashcardAsset;
        if (flashcard == null) {
            return;
        }
        String type = String.valueOf(flashcard.getQuestionType());
        // Without groups, the whole answer list is one group.
        List<AnswerAsset> group = flashcard.getAnswers();
        Map<String, ArrayList<AnswerAsset>> groups = getGroups(flashcard);
        if (groups != null) {
            for (Map.Entry<String, ArrayList<AnswerAsset>> entry : groups.entrySet()) {
                if (entry.getValue().contains(answer)) {
                    group = entry.getValue();
                    // For a Bowtie, the group key must parse as an integer, the column whose
                    // required count Utils gives. Other grouped types need one answer per group.
                    int required = "Bowtie".equals(type) ? Utils.getNumRequiredAnswersForBowtieColumn(Integer.parseInt(entry.getKey())) : 1;
                    long selected = group.stream().filter(AnswerAsset::isSelected).count();
                    // Example: in a column needing 2 with 2 already picked, a tap on a third
                    // answer is ignored. A tap on a picked one still goes through and unpicks it.
                    if (required > 1 && !answer.isSelected() && selected >= required) {
                        return; // the column is full: an answer must be unpicked first
                    }
                    // Columns needing more than one answer toggle like select all.
                    if (required > 1) {
                        type = "SATA";
                    }
                }
            }
        }
        switch (type) {
            case "Ordered Response":
                // Order is set by moving, not tapping, so nothing changes and no callback is made.
                return;
            case "SATA":
            case "Single Correct SATA":
            case "Highlight":
                answer.setSelected(!answer.isSelected());
                break;
            default: // one answer (of its group)
                for (AnswerAsset other : group) {
                    // Tapping the picked answer again leaves it picked; only another answer of the
                    // same group can replace it.
                    other.setSelected(other == answer);
                }
        }
        // Picking a struck answer lifts its strike. The full rebuild then redraws every mark and
        // the drop box text.
        mHiddenAnswerIds.remove(answer.getId());
        rebuild();
        mSubmitButtonStateCallback.updateSubmitButtonState();
    }

    /** Strikes the answer at position through, or back (a struck answer is not picked). */
    public void toggleHideAnswer(int position) {
        // Ignores positions outside the rows and rows without an answer item, such as the drop box
        // or an input row.
        if (position < 0 || position >= mRows.size() || !(mRows.get(position).item instanceof AnswerAsset)) {
            return;
        }
        AnswerAsset answer = (AnswerAsset) mRows.get(position).item;
        // When remove returns true, the answer was struck and is now restored. Otherwise it is
        // struck and unpicked, and the callback runs only if a pick was lost.
        if (!mHiddenAnswerIds.remove(answer.getId())) {
            mHiddenAnswerIds.add(answer.getId());
            if (answer.isSelected()) {
                answer.setSelected(false);
                mSubmitButtonStateCallback.updateSubmitButtonState();
            }
        }
        // Only this row is redrawn, with its new strike and fade.
        notifyItemChanged(position);
    }

    /** Moves an answer of an ordered response from one answer row to another. */
    public void onItemMove(int fromPosition, int toPosition) {
        // Rejects a move onto or from a row that is not an answer, and any target before the first
        // answer row.
        if (mFlashcardAsset == null || fromPosition == toPosition || toPosition < getAnswersItemOffset()
                || mRows.get(fromPosition).type != TYPE_ANSWER || mRows.get(toPosition).type != TYPE_ANSWER) {
            return;
        }
        // Row positions minus the offset give answer indexes: with offset 2, moving row 4 to row 3
        // swaps answers 2 and 1. The answer list and the rows are swapped together so that each
        // row keeps matching its answer. The numbers are redrawn later, in onClearView.
        int offset = getAnswersItemOffset();
        Collections.swap(mFlashcardAsset.getAnswers(), fromPosition - offset, toPosition - offset);
        Collections.swap(mRows, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    /** A drag of the holder started. */
    public void onItemSelected(@Nullable RecyclerView.ViewHolder viewHolder) {
        if (viewHolder != null) {
            viewHolder.itemView.setActivated(true);
        }
    }

    /** A drag of the holder ended: the answers are numbered in their new order. */
    public void onClearView(@NonNull RecyclerView.ViewHolder viewHolder) {
        viewHolder.itemView.setActivated(false);
        // The redraw is posted so it runs after this callback returns. Every answer row is
        // rebound, since each marker number comes from its position.
        viewHolder.itemView.post(() -> {
            notifyItemRangeChanged(getAnswersItemOffset(), getAnswersItemCount());
            mSubmitButtonStateCallback.updateSubmitButtonState();
        });
    }

    @NonNull
    @Override
    protected RecyclerView.ViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Matrix rows get their own layout. Any other row reaching here is the single input row,
        // shown as a picture for Hotspot and as a text field otherwise.
        int layout = viewType == TYPE_MATRIX ? R.layout.item_matrix_row
                : mFlashcardAsset != null && "Hotspot".equals(mFlashcardAsset.getQuestionType()) ? R.layout.item_hotspot : R.layout.item_numeric_entry;
        // RecyclerView.ViewHolder is abstract, hence the empty subclass.
        return new RecyclerView.ViewHolder(inflater.inflate(layout, parent, false)) { };
    }

    @Override
    protected void bind(@NonNull RecyclerView.ViewHolder holder, @NonNull Row row, int position) {
        // Input rows follow the card's question type; with no card they stay unbound.
        if (row.type == TYPE_ANSWER) {
            bindAnswer((MultipleChoiceAnswerHolder) holder, (AnswerAsset) row.item, row.text, position);
        } else if (row.type == TYPE_MATRIX) {
            bindMatrixRow(holder.itemView, (AnswerAsset) row.item);
        } else if (mFlashcardAsset != null && "Hotspot".equals(mFlashcardAsset.getQuestionType())) {
            bindHotspot(holder.itemView, mFlashcardAsset);
        } else if (mFlashcardAsset != null) {
            bindNumericEntry(holder.itemView, mFlashcardAsset);
        }
    }

    private void bindAnswer(@NonNull MultipleChoiceAnswerHolder holder, @NonNull AnswerAsset answer, @Nullable CharSequence text, int position) {
        String type = String.valueOf(mFlashcardAsset != null ? mFlashcardAsset.getQuestionType() : null);
        boolean hidden = mHiddenAnswerIds.contains(answer.getId());
        boolean ordered = "Ordered Response".equals(type);
        // The row's view is tagged with whether its answer is struck.
        holder.itemView.setTag(R.id.answer_is_hidden, hidden);
        holder.choice.setText(text);
        // Only the strike-through bit is set or cleared; the view's other paint flags are kept.
        holder.choice.setPaintFlags(hidden ? holder.choice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
                : holder.choice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        holder.answerHolder.setAlpha(hidden ? 0.4f : 1f);
        // A recycled view starts unshifted, with the strike icon hidden.
        holder.answerHolder.setTranslationX(0);
        holder.strikethroughIcon.setVisibility(View.GONE);
        boolean single = "Multiple Choice".equals(type) || "Drag and Drop".equals(type) || "Cloze / Dropdown".equals(type)
                || "Blank Text Completion".equals(type);
        // Ordered answers are numbered from their row: with offset 2, position 4 shows "3.".
        // One-answer types show one pair of marks and all other types a second pair, the filled
        // one when picked.
        holder.marker.setText(ordered ? String.format(Locale.US, "%d.", position - getAnswersItemOffset() + 1)
                : single ? (answer.isSelected() ? "\u25C9" : "\u25CB") : (answer.isSelected() ? "\u2611" : "\u2610"));
        // updateFlashcard picks every ordered answer, so the picked background is kept off for
        // them.
        holder.answerHolder.setSelected(answer.isSelected() && !ordered);
        holder.answerHolder.setOnClickListener(v -> selectAnswer(answer));
        holder.moveUp.setVisibility(ordered ? View.VISIBLE : View.GONE);
        // The first answer row cannot move up.
        holder.moveUp.setEnabled(position > getAnswersItemOffset());
        holder.moveUp.setOnClickListener(v -> {
            // The position is read at tap time because earlier moves may have changed this row's
            // place.
            int from = holder.getBindingAdapterPosition();
            onItemMove(from, from - 1);
            // Ends the move as a drag would, renumbering the answers and updating the submit
            // button.
            onClearView(holder);
        });
    }

    private void bindMatrixRow(@NonNull View view, @NonNull AnswerAsset answer) {
        ((TextView) view.findViewById(R.id.matrix_choice)).setText(answer.getChoice());
        RadioGroup cells = view.findViewById(R.id.matrix_cells);
        // The old listener is dropped first so that adding checked cells does not fire it into the
        // answer this recycled view showed before.
        cells.setOnCheckedChangeListener(null);
        cells.removeAllViews();
        // At least two columns, even when the card asks for fewer.
        int columns = Math.max(2, mFlashcardAsset != null ? mFlashcardAsset.getBlankTextColumns() : 2);
        List<Boolean> selected = answer.getMatrixGridSelected();
        for (int column = 0; column < columns; column++) {
            RadioButton cell = new RadioButton(mContext);
            cell.setId(View.generateViewId());
            cell.setText(String.valueOf(column + 1));
            // Cells past the end of the stored list, or with no list at all, start unchecked.
            cell.setChecked(selected != null && column < selected.size() && Boolean.TRUE.equals(selected.get(column)));
            cells.addView(cell);
        }
        // Writes one flag per cell, true only for the checked one: with 3 cells and the second
        // checked, the list is [false, true, false].
        cells.setOnCheckedChangeListener((group, checkedId) -> {
            ArrayList<Boolean> cellsSelected = new ArrayList<>();
            for (int column = 0; column < group.getChildCount(); column++) {
                cellsSelected.add(group.getChildAt(column).getId() == checkedId);
            }
            answer.setMatrixGridSelected(cellsSelected);
            mSubmitButtonStateCallback.updateSubmitButtonState();
        });
    }

    private void bindNumericEntry(@NonNull View view, @NonNull FlashcardAsset flashcard) {
        EditText entry = view.findViewById(R.id.numeric_answer);
        // The previous bind's watcher is kept in the tag and removed. The field then stops writing
        // into that card, and setText below triggers no write.
        if (entry.getTag() instanceof TextWatcher) {
            entry.removeTextChangedListener((TextWatcher) entry.getTag());
        }
        String raw = getState(flashcard).getRawAnswerData();
        entry.setText(raw);
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Stored trimmed: " 4.5 " is kept as "4.5".
                getState(flashcard).setRawAnswerData(s.toString().trim());
                mSubmitButtonStateCallback.updateSubmitButtonState();
            }
        };
        entry.setTag(watcher);
        entry.addTextChangedListener(watcher);
    }

    @Nullable
    private static String getAttribute(@NonNull String tag, @NonNull String name) {
        // Takes the first double-quoted value of the attribute: width in <img src="a.png"
        // width="300"> gives "300". The result is null when the attribute is absent or not
        // double-quoted.
        Matcher matcher = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(tag);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** A tap on the picture answers with its point in the picture's own pixels ("x y"); a tap without a point is the middle. */
    @SuppressLint("ClickableViewAccessibility")
    private void bindHotspot(@NonNull View view, @NonNull FlashcardAsset flashcard) {
        View area = view.findViewById(R.id.hotspot_area);
        ImageView image = view.findViewById(R.id.hotspot_image);
        View marker = view.findViewById(R.id.hotspot_marker);
        Matcher matcher = IMAGE.matcher(String.valueOf(flashcard.getQuestion()));
        // With no picture, the tag is empty, so no URL is found and the size falls back to 600 by
        // 300.
        String tag = matcher.find() ? matcher.group() : "";
        String url = getAttribute(tag, "src");
        float imageWidth = Utils.parseNumber(getAttribute(tag, "width")) > 0 ? (float) Utils.parseNumber(getAttribute(tag, "width")) : 600f;
        float imageHeight = Utils.parseNumber(getAttribute(tag, "height")) > 0 ? (float) Utils.parseNumber(getAttribute(tag, "height")) : 300f;
        // Holds the last touch point; -1 means none has been recorded yet.
        float[] touch = {-1, -1};
        area.setOnTouchListener((v, event) -> {
            touch[0] = event.getX();
            touch[1] = event.getY();
            // Returning false lets the click listener below still run.
            return false;
        });
        area.setOnClickListener(v -> {
            // Without a recorded point, the middle of the view is used.
            float x = touch[0] >= 0 ? touch[0] : v.getWidth() / 2f;
            float y = touch[1] >= 0 ? touch[1] : v.getHeight() / 2f;
            // Centres the marker on the tapped point.
            marker.setTranslationX(x - marker.getWidth() / 2f);
            marker.setTranslationY(y - marker.getHeight() / 2f);
            marker.setVisibility(View.VISIBLE);
            // Scales view pixels to the picture's own: a 1200 wide view tapped at x 300 with a 600
            // wide picture gives 150. A view with no width yet gives 0.
            int imageX = Math.round(v.getWidth() > 0 ? x / v.getWidth() * imageWidth : 0);
            int imageY = Math.round(v.getHeight() > 0 ? y / v.getHeight() * imageHeight : 0);
            // Stored as "x y", for example "150 75".
            getState(flashcard).setRawAnswerData(imageX + " " + imageY);
            mSubmitButtonStateCallback.updateSubmitButtonState();
        });
        // Loads only into a view not yet showing a picture. The stream is read off the main thread
        // and the bitmap is set back on it; on failure a warning is logged and the picture stays
        // empty.
        if (url != null && image.getDrawable() == null) {
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                try (InputStream in = new URL(url).openStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    main.post(() -> image.setImageBitmap(bitmap));
                } catch (Exception e) {
                    Debug.w("hotspot picture not loaded: %s", e);
                }
            }).start();
        }
    }
}
