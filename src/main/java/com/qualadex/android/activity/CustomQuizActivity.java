package com.qualadex.android.activity;

import android.os.Bundle;

import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.fragment.CustomQuizBuilderStepOneFragment;
import com.qualadex.android.fragment.CustomQuizListFragment;
import com.qualadex.android.model.NavigationDestination;

/**
 * Hosts the custom quiz screens: the builder (destination internal_user_quiz_builder, whose result
 * goes back as request 74) and the list of the user's quizzes (user_quizzes).
 */
public class CustomQuizActivity extends BaseActivity {

    @Override
    public int getContentView() {
        return R.layout.activity_base;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start, because on recreation the fragment manager restores the fragment
        // committed before.
        if (savedInstanceState == null) {
            // The builder destination opens step one of the builder. Every other destination,
            // including a null one, opens the list.
            FragmentFactory.commitFragment(mFragmentManager,
                    NavigationDestination.INTERNAL_USER_QUIZ_BUILDER.equals(mNavigationItemAsset.getNavigationDestination())
                            ? CustomQuizBuilderStepOneFragment.newInstance(mNavigationItemAsset)
                            : CustomQuizListFragment.newInstance(mNavigationItemAsset));
        }
    }
}
