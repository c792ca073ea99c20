/*
 * Holds a deck read from JSON together with its nested FlashcardAsset cards, and passes the whole
 * tree through a Parcel. The cards are parcelled as a typed list with FlashcardAsset's own
 * CREATOR, so each card writes and reads its own fields, including its answers.
 */
package com.qualadex.android.model;

import android.os.Parcel;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

import java.util.ArrayList;

/**
 * A deck of question cards shown by a deck widget: its title, type and cards (the {@code cards}
 * array).
 */
@Api(path = "decks")
public class DeckAsset extends BaseAsset {

    @SerializedName("title")
    private String title;

    @SerializedName("deck_type")
    private String deckType;

    @SerializedName("cards")
    private ArrayList<FlashcardAsset> cards;

    public DeckAsset() {
    }

    protected DeckAsset(Parcel in) {
        super(in);
        title = in.readString();
        deckType = in.readString();
        // createTypedArrayList returns null when a null list was written, which is why getCards
        // guards against null.
        cards = in.createTypedArrayList(FlashcardAsset.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeString(deckType);
        dest.writeTypedList(cards);
    }

    public static final Creator<DeckAsset> CREATOR = new Creator<DeckAsset>() {
        @Override
        public DeckAsset createFromParcel(Parcel in) {
            return new DeckAsset(in);
        }

        @Override
        public DeckAsset[] newArray(int size) {
            return new DeckAsset[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public String getDeckType() {
        return deckType;
    }

    /** The deck's cards; never null. */
    @NonNull
    public ArrayList<FlashcardAsset> getCards() {
        // The new list is stored in the field, so cards added through the returned list stay with
        // the deck.
        if (cards == null) {
            cards = new ArrayList<>();
        }
        return cards;
    }

    @NonNull
    @Override
    public String toString() {
        // Going through getCards means a deck without cards prints cards=0 instead of failing on a
        // null list.
        return "DeckAsset{id=" + getId() + ", title='" + title + "', deckType='" + deckType + "', cards=" + getCards().size() + "}";
    }
}
