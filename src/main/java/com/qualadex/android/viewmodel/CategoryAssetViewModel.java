/*
 * Loads one category by the id given to setArguments, which must be called before doWork because
 * the navigation item is read for logging. An id of 0 on the loaded category yields no value.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * Loads the category a question belongs to, for the question screen's title and support emails.
 */
public class CategoryAssetViewModel extends BaseViewModel<CategoryAsset> {

    private NavigationItemAsset mNavigationItemAsset;
    private int mCategoryId;

    public void setArguments(@NonNull NavigationItemAsset navigationItemAsset, int categoryId) {
        mNavigationItemAsset = navigationItemAsset;
        mCategoryId = categoryId;
    }

    @Override
    public CategoryAsset doWork(@NonNull Context context) {
        Debug.v("destination: %s, category: %d", mNavigationItemAsset.getNavigationDestination(), mCategoryId);
        CategoryAsset category = AssetHelper.loadCategory(context, mCategoryId, true, false);
        // The loaded category is used without a null check; an id of 0 is taken as no category
        // found.
        return category.getId() != 0 ? category : null;
    }
}
