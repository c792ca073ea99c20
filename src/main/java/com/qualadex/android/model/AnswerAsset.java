package com.qualadex.android.model;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One answer (choice) of a flashcard, sent in the flashcard's {@code answers} array. What the user
 * picked on screen (selected, the matrix grid cells) travels in Parcels only.
 */
public class AnswerAsset extends BaseAsset {

    @SerializedName("flashcard_id")
    private int flashcardId;

    @SerializedName("choice")
    private String choice;

    @SerializedName("is_correct")
    private boolean correct;

    @SerializedName("sort_order")
    private int order;

    /**
     * transient makes Gson skip it, so server JSON neither sets nor sends it; only the Parcel
     * carries it between screens.
     */
    private transient boolean selected;

    /** Matrix Grid questions: the selected cell of each column of this answer's row. */
    private transient ArrayList<Boolean> matrixGridSelected;

    public AnswerAsset() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. Change both together, or every field after
     * the change reads the wrong bytes.
     */
    protected AnswerAsset(Parcel in) {
        super(in);
        flashcardId = in.readInt();
        choice = in.readString();
        correct = in.readByte() != 0;
        order = in.readInt();
        selected = in.readByte() != 0;
        // A null array written for a null grid reads back as null here, so a null grid stays null
        // and does not become an empty list.
        boolean[] cells = in.createBooleanArray();
        if (cells != null) {
            matrixGridSelected = new ArrayList<>(cells.length);
            for (boolean cell : cells) {
                matrixGridSelected.add(cell);
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(flashcardId);
        dest.writeString(choice);
        dest.writeByte((byte) (correct ? 1 : 0));
        dest.writeInt(order);
        dest.writeByte((byte) (selected ? 1 : 0));
        // Stays null for a null grid so the reader can tell it from an empty one. A null cell is
        // written as false, e.g. [true, null] becomes {true, false}.
        boolean[] cells = null;
        if (matrixGridSelected != null) {
            cells = new boolean[matrixGridSelected.size()];
            for (int i = 0; i < cells.length; i++) {
                Boolean cell = matrixGridSelected.get(i);
                cells[i] = cell != null && cell;
            }
        }
        dest.writeBooleanArray(cells);
    }

    public static final Creator<AnswerAsset> CREATOR = new Creator<AnswerAsset>() {
        @Override
        public AnswerAsset createFromParcel(Parcel in) {
            return new AnswerAsset(in);
        }

        @Override
        public AnswerAsset[] newArray(int size) {
            return new AnswerAsset[size];
        }
    };

    public String getChoice() {
        return choice;
    }

    public boolean isCorrect() {
        return correct;
    }

    /**
     * The answer's place: for an ordered response its right position; for grouped types (bowtie,
     * cloze) group * 100 + place in the group.
     */
    public int getOrder() {
        return order;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public ArrayList<Boolean> getMatrixGridSelected() {
        return matrixGridSelected;
    }

    public void setMatrixGridSelected(ArrayList<Boolean> matrixGridSelected) {
        this.matrixGridSelected = matrixGridSelected;
    }

    @Override
    public String toString() {
        return "AnswerAsset{id=" + getId() + ", correct=" + correct + ", selected=" + selected + "}";
    }
}
