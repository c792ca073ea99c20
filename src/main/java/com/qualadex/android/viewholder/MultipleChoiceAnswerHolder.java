package com.qualadex.android.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.R;

/**
 * An answer row of a question card (layout item_answer_choice): its marker and choice text in
 * answerHolder, which slides aside over the strikethrough icon when the answer is swiped away,
 * and the button that moves it up in an ordered response. The item view's R.id.answer_is_hidden
 * tag says whether the answer is struck through.
 */
public class MultipleChoiceAnswerHolder extends RecyclerView.ViewHolder {

    public final View answerHolder;
    public final ImageView strikethroughIcon;
    public final TextView marker;
    public final TextView choice;
    public final View moveUp;

    public MultipleChoiceAnswerHolder(@NonNull View itemView) {
        super(itemView);
        answerHolder = itemView.findViewById(R.id.answer_holder);
        strikethroughIcon = itemView.findViewById(R.id.strikethrough_icon);
        marker = itemView.findViewById(R.id.answer_marker);
        choice = itemView.findViewById(R.id.answer_choice);
        moveUp = itemView.findViewById(R.id.answer_move_up);
        // A new holder starts as not struck through, so reading the tag never gives null before
        // the first swipe. A recycled holder keeps whatever the tag was last set to.
        itemView.setTag(R.id.answer_is_hidden, false);
    }
}
