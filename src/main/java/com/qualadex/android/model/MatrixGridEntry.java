package com.qualadex.android.model;

import android.os.Parcel;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's selections of a Matrix Grid question, as kept in a flashcard state's raw answer data:
 * {@link #toString()} gives {@code [{"answer_id":12,"selected":[false,true]}, ...]}, one row per
 * answer in answer order.
 */
public class MatrixGridEntry extends Asset {

    /**
     * One answer's row. The field names map to the JSON keys answer_id and selected.
     */
    static final class Row {
        @SerializedName("answer_id")
        int answerId;

        @SerializedName("selected")
        ArrayList<Boolean> selected;
    }

    private final ArrayList<Row> rows = new ArrayList<>();

    public MatrixGridEntry(@NonNull List<AnswerAsset> answers) {
        for (AnswerAsset answer : answers) {
            Row row = new Row();
            row.answerId = answer.getId();
            ArrayList<Boolean> selected = answer.getMatrixGridSelected();
            // The selections are copied, so later changes to the answer leave this entry alone. An
            // answer with none gets an empty list and writes "selected":[], because Gson drops
            // null fields.
            row.selected = selected != null ? new ArrayList<>(selected) : new ArrayList<>();
            rows.add(row);
        }
    }

    @NonNull
    @Override
    public String toString() {
        return new Gson().toJson(rows);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON text is parcelled.
        dest.writeString(toString());
    }
}
