package com.qualadex.android.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.qualadex.android.R;
import com.qualadex.android.model.FlashcardMetaDataAsset;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * About a question, from the info control of its header: where it is in the set, and how many of
 * the people who answered it were right.
 */
public class FlashcardInfoBottomSheetDialogFragment extends BottomSheetDialogFragment {

    private static final String TAG = "FlashcardInfoBottomSheetDialogFragment";

    @NonNull
    public static FlashcardInfoBottomSheetDialogFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
            @Nullable FlashcardMetaDataAsset flashcardMetaDataAsset, int position, int size) {
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        args.putParcelable("key_flashcard_meta_data", flashcardMetaDataAsset);
        args.putInt("key_index", position);
        args.putInt("key_size", size);
        FlashcardInfoBottomSheetDialogFragment fragment = new FlashcardInfoBottomSheetDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void show(@NonNull FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), TAG);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_flashcard_info, container, false);
        Bundle args = requireArguments();
        NavigationItemAsset item = args.getParcelable("key_navigation_item_asset");
        FlashcardMetaDataAsset metaData = args.getParcelable("key_flashcard_meta_data");
        ((TextView) view.findViewById(R.id.flashcard_info_progress)).setText(getString(R.string.flashcard_info_position_x_x,
                args.getInt("key_index") + 1, args.getInt("key_size"), item != null && item.getName() != null ? item.getName() : ""));
        TextView people = view.findViewById(R.id.flashcard_info_people_correct);
        people.setText(metaData != null && metaData.p > 0 ? getString(R.string.people_correct_x, Math.round(metaData.p * 100))
                : getString(R.string.people_correct_unknown));
        return view;
    }
}
