package com.qualadex.android.model;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

import java.util.ArrayList;

/**
 * A practice question: its text ({@code content}), explanation, question type and answers (sent in
 * the flashcard's {@code answers} array). The active user's state of the question is attached by
 * the loader ({@link #setFlashcardState}); it travels in Parcels but not in the stored JSON.
 */
@Api(path = "flashcards", limit = 100)
public class FlashcardAsset extends BaseAsset {

    /**
     * JSON "content" maps to question and "explanation" to rationale; the field names differ from
     * the keys.
     */
    @SerializedName("content")
    private String question;

    @SerializedName("explanation")
    private String rationale;

    @SerializedName("know_more")
    private String knowMore;

    @SerializedName("source")
    private String source;

    @SerializedName("category_id")
    private int categoryId;

    @SerializedName("sort_order")
    private int order;

    /** e.g. "Multiple Choice", "SATA", "Matrix Grid", "Bowtie". */
    @SerializedName("question_type")
    private String questionType;

    /** For grid question types: answers per group (column); 0 when not a grid. */
    @SerializedName("blank_text_columns")
    private int blankTextColumns;

    @SerializedName("asset_tray_question_grouping_id")
    private int assetTrayQuestionGroupingId;

    @SerializedName("asset_tray_rationale_grouping_id")
    private int assetTrayRationaleGroupingId;

    /** In the active product (the assistant's question pool filters on it). */
    @SerializedName("active_product")
    private boolean activeProduct;

    /** Set on the user's own questions (the assistant's question pool filters on it). */
    @SerializedName("personal")
    private String personal;

    /**
     * May be null when the JSON has no answers or a null list was parceled.
     */
    @SerializedName("answers")
    private ArrayList<AnswerAsset> answers;

    /**
     * Transient, so Gson skips it. writeToParcel still writes it, so an attached state survives
     * Parcel round trips.
     */
    @Nullable
    private transient FlashcardState flashcardState;

    public FlashcardAsset() {
    }

    /**
     * Reads in the order writeToParcel writes. The flashcard state comes last, and a null state is
     * read back as null.
     */
    protected FlashcardAsset(Parcel in) {
        super(in);
        question = in.readString();
        rationale = in.readString();
        knowMore = in.readString();
        source = in.readString();
        categoryId = in.readInt();
        order = in.readInt();
        questionType = in.readString();
        blankTextColumns = in.readInt();
        assetTrayQuestionGroupingId = in.readInt();
        assetTrayRationaleGroupingId = in.readInt();
        // Booleans cross the Parcel as one byte: 1 for true, 0 for false.
        activeProduct = in.readByte() != 0;
        personal = in.readString();
        answers = in.createTypedArrayList(AnswerAsset.CREATOR);
        flashcardState = in.readParcelable(FlashcardState.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(question);
        dest.writeString(rationale);
        dest.writeString(knowMore);
        dest.writeString(source);
        dest.writeInt(categoryId);
        dest.writeInt(order);
        dest.writeString(questionType);
        dest.writeInt(blankTextColumns);
        dest.writeInt(assetTrayQuestionGroupingId);
        dest.writeInt(assetTrayRationaleGroupingId);
        dest.writeByte((byte) (activeProduct ? 1 : 0));
        dest.writeString(personal);
        dest.writeTypedList(answers);
        dest.writeParcelable(flashcardState, flags);
    }

    public static final Creator<FlashcardAsset> CREATOR = new Creator<FlashcardAsset>() {
        @Override
        public FlashcardAsset createFromParcel(Parcel in) {
            return new FlashcardAsset(in);
        }

        @Override
        public FlashcardAsset[] newArray(int size) {
            return new FlashcardAsset[size];
        }
    };

    /**
     * An SQL expression that is 1 when the flashcard row ({@code flashcards}) is in a purchase order
     * and 0 otherwise (see {@link CategoryAsset#getPurchasableInfoQuery}): the order holds the
     * flashcard, or its category or a category it is associated with (product_associations), or a
     * parent of one of those.
     */
    @NonNull
    public static String getPurchasableInfoQuery(@NonNull String time, @NonNull String userId, boolean free, boolean includeExpired) {
        // Selects the flashcard's own category together with every category linked to it in
        // product_associations. It refers to the outer row, so the enclosing query must name the
        // table flashcards. UNION drops a category that appears twice.
        String categories = "SELECT flashcards.category_id UNION SELECT pa.category_id FROM product_associations pa"
                + " WHERE pa.flashcard_id = flashcards.id";
        // A purchase-order asset row (alias poa) matches when it names this flashcard directly, or
        // names a category in the set that CategoryAsset.ancestorsOf builds from those categories.
        String held = "((poa.asset_type = 'flashcard' AND poa.asset_id = flashcards.id)"
                + " OR (poa.asset_type = 'category' AND poa.asset_id IN (" + CategoryAsset.ancestorsOf(categories) + ")))";
        // time, userId, free and includeExpired are passed through unchanged; their meaning is set
        // by CategoryAsset.purchasableQuery.
        return CategoryAsset.purchasableQuery(held, time, userId, free, includeExpired);
    }

    public String getQuestion() {
        return question;
    }

    public String getRationale() {
        return rationale;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getQuestionType() {
        return questionType;
    }

    public int getBlankTextColumns() {
        return blankTextColumns;
    }

    public int getAssetTrayQuestionGroupingId() {
        return assetTrayQuestionGroupingId;
    }

    public int getAssetTrayRationaleGroupingId() {
        return assetTrayRationaleGroupingId;
    }

    /**
     * May be null; unlike DeckAsset.getCards, no empty list is substituted.
     */
    public ArrayList<AnswerAsset> getAnswers() {
        return answers;
    }

    @Nullable
    public FlashcardState getFlashcardState() {
        return flashcardState;
    }

    public void setFlashcardState(@Nullable FlashcardState flashcardState) {
        this.flashcardState = flashcardState;
    }

    /** The user's result: true/false, or null when the question is unanswered (or has no state). */
    @Nullable
    public Boolean getCorrect() {
        return flashcardState != null ? flashcardState.getCorrect() : null;
    }

    /** Time the user spent on the question, from its state (0 without one). */
    public int getTimeInSeconds() {
        return flashcardState != null ? flashcardState.getTimeInSeconds() : 0;
    }

    @NonNull
    @Override
    public String toString() {
        return "FlashcardAsset{id=" + getId() + ", categoryId=" + categoryId + ", questionType='" + questionType
                + "', answers=" + (answers == null ? 0 : answers.size()) + "}";
    }
}
