package com.qualadex.android.model;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

/**
 * A custom quiz the user built: its name, the product associations (flashcards) it holds, and
 * whether answers are reviewed only after finishing. The server gives it a quiz id and a category
 * id under which its flashcard and category states are kept. Created with POST user_quizzes
 * (body {"user_quiz_asset": {...}}), removed with DELETE user_quizzes/{quiz_id}.
 * <p>
 * Read with the user's category state of its category: categoryStateStatusId and
 * categoryStateNumber are query columns, not sent. A quiz deleted on the device keeps its row with
 * {@code deleted} set until the server confirms the delete.
 */
@Api(path = "user_quizzes")
public class UserQuizAsset extends BaseState {

    /**
     * 0 until set, either from the server's reply or by setQuizId.
     */
    @SerializedName("quiz_id")
    private int quizId;

    @SerializedName("quiz_name")
    private String quizName;

    /**
     * The flashcards of the quiz as product association ids, in the order the server or the caller
     * gave them.
     */
    @SerializedName("product_association_ids")
    private int[] productAssociationIds;

    /** Public so that Kotlin can set it as {@code reviewAfterFinish}; read it with {@link #isReviewAfterFinish()}. */
    @SerializedName("review_after_finish")
    public boolean reviewAfterFinish;

    /**
     * Given by the server. The quiz's flashcard and category states are kept under this category.
     */
    @SerializedName("category_id")
    private int categoryId;

    /**
     * While true, the row only waits for the server to confirm the delete.
     */
    @SerializedName("deleted")
    private boolean deleted;

    /**
     * Filled from the query's join with the category state, never from the quiz JSON itself.
     */
    @SerializedName("category_state_status_id")
    private int categoryStateStatusId;

    @SerializedName("category_state_number")
    private int categoryStateNumber;

    public UserQuizAsset() {
    }

    public int getQuizId() {
        return quizId;
    }

    public void setQuizId(int quizId) {
        this.quizId = quizId;
    }

    public String getQuizName() {
        return quizName;
    }

    public void setQuizName(String quizName) {
        this.quizName = quizName;
    }

    /** Never null. */
    public int[] getProductAssociationIds() {
        // When null, a new empty array is returned each time.
        return productAssociationIds != null ? productAssociationIds : new int[0];
    }

    public void setProductAssociationIds(int[] productAssociationIds) {
        this.productAssociationIds = productAssociationIds;
    }

    public boolean isReviewAfterFinish() {
        return reviewAfterFinish;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /** The status id of the user's category state of this quiz's category; 0 without one. */
    public int getCategoryStateStatusId() {
        return categoryStateStatusId;
    }

    /** How many questions of this quiz the user has reached; 0 without a category state. */
    public int getCategoryStateNumber() {
        return categoryStateNumber;
    }

    public static final Creator<UserQuizAsset> CREATOR = new Creator<UserQuizAsset>() {
        @Override
        public UserQuizAsset createFromParcel(Parcel in) {
            return fromParcel(in, UserQuizAsset.class);
        }

        @Override
        public UserQuizAsset[] newArray(int size) {
            return new UserQuizAsset[size];
        }
    };
}
