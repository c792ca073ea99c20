package com.qualadex.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Utils {

    /** The app's deep links: qualadexptce://HOST..., the admin sign-in link with host admin_login. */
    public static final String DEEPLINK_SCHEME = "qualadexptce";
    public static final String DEEPLINK_HOST_ADMIN_LOGIN = "admin_login";

    private Utils() {
    }

    public static boolean isDeeplinkUri(@Nullable Uri uri) {
        return uri != null && DEEPLINK_SCHEME.equals(uri.getScheme());
    }

    public static boolean isAdminLoginDeeplinkUri(@Nullable Uri uri) {
        return isDeeplinkUri(uri) && DEEPLINK_HOST_ADMIN_LOGIN.equals(uri.getHost());
    }

    /**
     * Where downloaded images are kept: the app's own pictures folder, or null when storage is not
     * available.
     */
    @Nullable
    public static File getExternalStorageImageDirectory(Context context) {
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (directory != null && !directory.exists() && !directory.mkdirs()) {
            return null;
        }
        return directory;
    }

    /**
     * Writes the bitmap as a PNG to path; true when it was written.
     */
    public static boolean saveImage(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Debug.e(e);
            return false;
        }
    }

    /** When the app was first installed, in seconds (as the server's reset times); 0 when unknown. */
    public static long getAppInstallTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime / 1000;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The device's maker and model, e.g. "Google Pixel 8". */
    public static String getDeviceName() {
        String model = android.os.Build.MODEL;
        return model.regionMatches(true, 0, android.os.Build.MANUFACTURER, 0, android.os.Build.MANUFACTURER.length())
                ? model : android.os.Build.MANUFACTURER + " " + model;
    }

    /**
     * The SHA-1 digest of text, as lower-case hex.
     */
    public static String SHA1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The deep link that opens the navigation item: qualadexptce://DESTINATION?id=RESOURCE_ID. */
    public static Uri createDeeplinkUri(@androidx.annotation.NonNull com.qualadex.android.model.NavigationItemAsset item) {
        return new Uri.Builder().scheme(DEEPLINK_SCHEME).authority(item.getNavigationDestination())
                .appendQueryParameter("id", String.valueOf(item.getResourceId())).build();
    }

    /** True when the device has a connected network. */
    public static boolean isNetworkAvailable(Context context) {
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** Opens the user's mail app on a message to the product's support address. */
    public static final class SupportEmailIntentBuilder {
        private final android.app.Activity activity;

        public SupportEmailIntentBuilder(android.app.Activity activity) {
            this.activity = activity;
        }

        public void startIntent() {
            com.qualadex.android.model.App app = com.qualadex.android.model.App.getInstance(activity);
            String email = app.getProductEmail() != null ? app.getProductEmail() : "";
            android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:" + email))
                    .putExtra(android.content.Intent.EXTRA_SUBJECT, app.getProductName());
            try {
                activity.startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                Debug.e(e);
            }
        }
    }
}
