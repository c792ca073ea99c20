package com.qualadex.android.ui;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.R;

/**
 * The dividers of a question card's list: between the answers and the parts below them, none under
 * the card's header and question.
 */
public class FlashcardRecyclerViewListDivider extends RecyclerViewListDivider {

    public FlashcardRecyclerViewListDivider(@NonNull Context context) {
        super(context);
    }

    @Override
    public boolean isIgnoreViewId(int id) {
        // Views with these ids are skipped, so no divider is drawn under the card's header or
        // question.
        return id == R.id.flashcard_header || id == R.id.flashcard_question;
    }
}
