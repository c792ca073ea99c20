/*
 * Lists the user's custom quizzes, with a create button, an edit mode for deleting quizzes and an
 * empty state when there are none. onCreate makes the adapter and view model and subscribes
 * updateUserQuizAssets. onViewCreated binds the views and hides them all. onResume re-reads
 * whether the "Custom Quizzes" feature is purchased and then asks for a reload, so each list is
 * drawn with the current purchase state. The options menu drives edit mode, and a delete rebuilds
 * the menu, which turns edit mode off again.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.CustomQuizBuilderHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.adapter.CustomQuizAdapter;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.CustomQuizViewModel;

import java.util.ArrayList;
import java.util.Objects;

public class CustomQuizListFragment extends BaseFragment {
    /*
     * NOTE - Existing user custom quizzes are still shown even if the feature is not purchased.
     */
    // -------------------------------------------------------------------------------------------------
    // VARIABLES
    // -------------------------------------------------------------------------------------------------
    private Button mCreateQuizButton;
    private View mEmptyStateView;

    private View mDeleteQuizzesButtonHolder;
    private RecyclerView mRecyclerView;
    /**
     * Created once in onCreate, so it outlives a destroyed view and is attached to each new
     * RecyclerView in onViewCreated.
     */
    private CustomQuizAdapter mAdapter;

    /**
     * Latest list from the view model; it is the same list handed to the adapter, and it stays
     * null until the first delivery.
     */
    private ArrayList<NavigationItemAsset> mNavigationUserQuizAssets;
    private CustomQuizViewModel mCustomQuizViewModel;
    /**
     * Refreshed in each onResume before the reload, and read by click handling, the empty state
     * and list updates.
     */
    private boolean bIsPurchased;

    // -------------------------------------------------------------------------------------------------
    // CONSTRUCTORS
    // -------------------------------------------------------------------------------------------------
    public static CustomQuizListFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();

        CustomQuizListFragment customQuizListFragment = new CustomQuizListFragment();

        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        customQuizListFragment.setArguments(args);
        return customQuizListFragment;
    }

    // -------------------------------------------------------------------------------------------------
    // MEMBER METHODS (OnClickListener)
    // -------------------------------------------------------------------------------------------------
    @Override
    public void onClick(View view) {
        // Both buttons use this fragment as their click listener, so the view id picks the action.
        // Without the purchase, the create button opens the upgrade screen, tagged with this
        // list's source string, instead of the builder.
        int id = view.getId();
        if (id == R.id.btn_create_quiz) {
            if (bIsPurchased) {
                createQuiz();
            } else {
                FragmentFactory.showUpgradeScreen(activityContext, activityContext.getString(R.string.property_upgrade_screen_source_custom_quiz_list), null);
            }
        } else if (id == R.id.btn_delete_quizzes) {
            deleteQuizzes();
        }
    }

    // -------------------------------------------------------------------------------------------------
    // MEMBER METHODS
    // -------------------------------------------------------------------------------------------------
    private void createQuiz() {
        Debug.v();
        CustomQuizBuilderHelper.startCustomQuizBuilder(activityContext, navigationItemAsset, R.string.event_create_custom_quiz_from_list_screen);
    }

    private void deleteQuizzes() {
        Debug.v();
        if (mAdapter != null) {
            mAdapter.deleteQuizzes();

            // This check reads the list given to the adapter in setData. It shows the empty state
            // only if the adapter's delete removed items from that same list; a null list skips
            // it.
            if (mNavigationUserQuizAssets != null && mNavigationUserQuizAssets.isEmpty()) {
                showEmptyState();
            }
        }

        ((Activity) activityContext).invalidateOptionsMenu();
    }

    private void showEmptyState() {
        mRecyclerView.setVisibility(View.GONE);
        mEmptyStateView.setVisibility(View.VISIBLE);
        Debug.v("purchased: %b", bIsPurchased);

        TextView headerTextTv = mEmptyStateView.findViewById(R.id.title);
        // The lock icon appears at the start of the title only when the feature is not purchased;
        // a resource id of zero sets no drawable.
        headerTextTv.setCompoundDrawablesWithIntrinsicBounds(bIsPurchased ? 0 : R.drawable.icon_lock, 0, 0, 0);
        String headerText = AssetHelper.loadProductVar(activityContext, activityContext.getString(R.string.custom_quiz_header_text), null);
        // A null product var keeps the text from the layout. Unlike the button text in
        // onViewCreated, an empty string is still applied.
        if (headerText != null) {
            headerTextTv.setText(headerText);
        }

        TextView detailTextTv = mEmptyStateView.findViewById(R.id.subtitle);
        String detailText = AssetHelper.loadProductVar(activityContext, activityContext.getString(R.string.custom_quiz_detail_text), null);
        if (detailText != null) {
            detailTextTv.setText(detailText);
        }
    }

    private void toggleEditMode(@NonNull MenuItem menuItem) {
        Debug.v();
        String closeTitle = activityContext.getString(R.string.close);
        String editTitle = activityContext.getString(R.string.edit);
        // The menu title holds the edit-mode state. While it reads the edit string, a call enters
        // edit mode; any other title, including the close string, leaves it. Entering shows the
        // delete holder and pads the list's bottom by navigation_bar_height; leaving hides the
        // holder and removes the padding.
        if (Objects.equals(menuItem.getTitle(), editTitle)) {
            menuItem.setTitle(closeTitle);
            mAdapter.setEditMode(true);
            mDeleteQuizzesButtonHolder.setVisibility(View.VISIBLE);
            mRecyclerView.setPaddingRelative(0, 0, 0, activityContext.getResources().getDimensionPixelSize(R.dimen.navigation_bar_height));
        } else {
            menuItem.setTitle(editTitle);
            mAdapter.setEditMode(false);
            mDeleteQuizzesButtonHolder.setVisibility(View.GONE);
            mRecyclerView.setPaddingRelative(0, 0, 0, 0);
        }
    }

    private void updateUserQuizAssets(ArrayList<NavigationItemAsset> userQuizAssets) {
        mNavigationUserQuizAssets = userQuizAssets;

        // A null list leaves every view as onViewCreated set it, with the create button still
        // hidden.
        if (mNavigationUserQuizAssets != null) {
            mCreateQuizButton.setVisibility(View.VISIBLE);
            mCreateQuizButton.setCompoundDrawablesWithIntrinsicBounds(bIsPurchased ? 0 : R.drawable.icon_lock_text_primary, 0, 0, 0);

            if (mNavigationUserQuizAssets.isEmpty()) {
                showEmptyState();
            } else {
                mRecyclerView.setVisibility(View.VISIBLE);
                mEmptyStateView.setVisibility(View.GONE);
            }
            // The adapter gets the purchase flag along with each list, so rows reflect the state
            // read in the latest onResume.
            mAdapter.setData(mNavigationUserQuizAssets, bIsPurchased);
        }
    }

    // -------------------------------------------------------------------------------------------------
    // MEMBER METHODS (Events override)
    // -------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        mAdapter = new CustomQuizAdapter(activityContext, navigationItemAsset);

        mCustomQuizViewModel = new ViewModelProvider(this).get(CustomQuizViewModel.class);
        // The fragment, not its view, is the owner here, so this one subscription made in onCreate
        // keeps feeding updateUserQuizAssets across every view the fragment inflates.
        mCustomQuizViewModel.getData().observe(this, this::updateUserQuizAssets);

        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menu.clear();
                menuInflater.inflate(R.menu.menu_custom_quiz, menu);

                MenuItem userAccountMenuItem = menu.findItem(R.id.user_account);
                if (userAccountMenuItem != null) {
                    userAccountMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }
                MenuItem editMenuItem = menu.findItem(R.id.action_edit);
                if (editMenuItem != null) {
                    // Setting the title to close before toggling forces the off branch. Every menu
                    // build therefore starts with edit mode off, the title reading edit and the
                    // delete holder hidden.
                    editMenuItem.setTitle(activityContext.getString(R.string.close));
                    toggleEditMode(editMenuItem);
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_edit) {
                    toggleEditMode(menuItem);
                    return true;
                }
                return false;
            }
        };
        requireActivity().addMenuProvider(menuProvider, this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, Bundle savedInstanceState) {
        mainView = layoutInflater.inflate(R.layout.fragment_custom_quiz_list, viewGroup, false);
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();
        // Purchase state is read before loadData, so the next list delivery uses the fresh value.
        // A change in purchased features takes effect the next time this fragment resumes.
        bIsPurchased = PurchaseOrderHelper.getInstance(activityContext).getPurchaseData().purchasedFeatures.contains("Custom Quizzes");

        mCustomQuizViewModel.loadData(activityContext);

        setToolbarTitle(navigationItemAsset.getName());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mCreateQuizButton = view.findViewById(R.id.btn_create_quiz);
        mCreateQuizButton.setOnClickListener(this);
        // The button, empty state, delete holder and list all start hidden; updateUserQuizAssets
        // decides which to show once a non-null list arrives.
        mCreateQuizButton.setVisibility(View.GONE);
        String buttonText = AssetHelper.loadProductVar(activityContext, activityContext.getString(R.string.custom_quiz_button_text), null);
        // Null or empty product text keeps the layout's default label.
        if (!TextUtils.isEmpty(buttonText)) {
            mCreateQuizButton.setText(buttonText);
        }

        mEmptyStateView = view.findViewById(R.id.empty_state);
        mEmptyStateView.setVisibility(View.GONE);

        mDeleteQuizzesButtonHolder = view.findViewById(R.id.btn_delete_quizzes_holder);
        mDeleteQuizzesButtonHolder.setVisibility(View.GONE);
        view.findViewById(R.id.btn_delete_quizzes).setOnClickListener(this);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setVisibility(View.GONE);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activityContext, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(mAdapter);
    }
}
