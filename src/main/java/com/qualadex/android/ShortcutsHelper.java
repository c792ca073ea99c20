/*
 * Rebuilds the launcher's dynamic shortcuts from the navigation items in the group named
 * shortcuts. Each item becomes one shortcut whose intent carries ACTION and a deep link for that
 * item, and the new set replaces whatever dynamic shortcuts were registered before.
 */
package com.qualadex.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import androidx.annotation.NonNull;

import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.List;

public class ShortcutsHelper {
    /**
     * Action set on every shortcut intent.
     */
    public static final String ACTION = "com.qualadex.ptce.shortcuts";

    public static void updateShortcuts(@NonNull Context context) {
        Debug.v();

        // ShortcutManager exists from API 25 on; on older devices nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            if (shortcutManager != null) {
                List<ShortcutInfo> shortcuts = new ArrayList<>();

                // If the group is missing, the list stays empty, and setDynamicShortcuts below
                // then removes all dynamic shortcuts.
                BaseAsset shortcutsGroup = AssetHelper.loadNavigationGroupByName(context, "shortcuts");
                if (shortcutsGroup != null) {
                    ArrayList<NavigationItemAsset> navigationItems = AssetHelper.loadNavigationItemsByGroupId(context, shortcutsGroup.getId(), null);
                    for (NavigationItemAsset navigationItem : navigationItems) {
                        Debug.v("Creating shortcut for navigation item: %s", navigationItem);

                        // The item id becomes the shortcut id. An order of 0 or less leaves the
                        // rank unset.
                        ShortcutInfo.Builder shortcutBuilder = new ShortcutInfo.Builder(context, String.valueOf(navigationItem.getId()));
                        shortcutBuilder.setShortLabel(navigationItem.getName());
                        if (navigationItem.getOrder() > 0) {
                            shortcutBuilder.setRank(navigationItem.getOrder());
                        }

                        int navigationIconId = navigationItem.getNavigationIconId();
                        if (navigationIconId != 0) {
                            // Icons are looked up by drawable name, so icon id 7 gives nav_icon_7.
                            // A zero id, or a name with no matching drawable, leaves the shortcut
                            // without an icon.
                            String navigationIconName = "nav_icon_" + navigationIconId;
                            int navIconResId = Utils.getResourceDrawableFromString(context, navigationIconName);
                            if (navIconResId != 0) {
                                Icon icon = Icon.createWithResource(context, navIconResId);
                                shortcutBuilder.setIcon(icon);
                            }
                        }

                        shortcutBuilder.setIntent(new Intent(ACTION, Utils.createDeeplinkUri(navigationItem)));

                        shortcuts.add(shortcutBuilder.build());
                    }
                }

                // Replaces all previously published dynamic shortcuts with this list.
                shortcutManager.setDynamicShortcuts(shortcuts);
            }
        }
    }
}
