package com.qualadex.android.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.google.gson.JsonObject;
import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.fragment.UserProfileFragment;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;

import java.util.List;

/**
 * The sign-in, sign-up and account screen; the user action is in the navigation item's extra bundle
 * ("key_user_action"): 105 sign in (or up), 100 sign back in after the session expired, 107 sign in
 * with the admin link (the intent's data), 106 the profile. A restored screen has action 102 (none).
 * Started for request 71, it finishes with a RESULT_* code below once the user is stored and active,
 * or RESULT_CANCELED on back.
 */
public class UserAccountActivity extends BaseActivity {

    /** Signed in with email and password (SplashActivity reloads its data on this code). */
    public static final int RESULT_SIGNED_IN = 201;
    /** Signed up (a sign-up code: SplashActivity also runs the onboarding). */
    public static final int RESULT_SIGNED_UP = 202;
    /** Signed back in after the session expired; the screen below carries on. */
    public static final int RESULT_SIGNED_BACK_IN = 203;
    /** Signed in with the admin link. */
    public static final int RESULT_ADMIN_SIGNED_IN = 204;

    private static final String USERS_URL = "https://api.example/api/v3/users";
    private static final String STATE_SIGN_UP = "state_sign_up";

    private int mUserAction;
    private boolean mProfile;
    private boolean mSignUp;
    private EditText mFirstName;
    private EditText mEmail;
    private EditText mPassword;
    private TextView mError;

    @Override
    public int getContentView() {
        return R.layout.activity_user_account;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = mNavigationItemAsset.getExtraBundle();
        // onSaveInstanceState stores only the sign-up flag, so a restored screen always reads 102.
        // With a token it then shows the profile, else the plain form.
        mUserAction = savedInstanceState != null ? savedInstanceState.getInt(FragmentFactory.KEY_USER_ACTION, 102)
                : extras.getInt(FragmentFactory.KEY_USER_ACTION, 102);
        UserAsset user = AssetHelper.loadUser(this, UserHelper.getActiveUser(this));
        boolean signedIn = user != null && user.getAuthenticationToken() != null;
        // Without a sign-in action, a signed-in user opening the account screen sees the profile.
        mProfile = mUserAction == 106 || (mUserAction != 100 && mUserAction != 105 && mUserAction != 107 && signedIn);
        // Up navigation appears only on the profile. The form is left by back, which leaves the
        // result unset.
        showHomeAsUp(mProfile);
        if (mProfile) {
            showProfile();
            // The form's fields stay unbound on the profile path, so setSignUp, submit and
            // showError must not run there.
            return;
        }

        mFirstName = findViewById(R.id.first_name);
        mEmail = findViewById(R.id.email);
        mPassword = findViewById(R.id.password);
        mError = findViewById(R.id.error);
        findViewById(R.id.sign_in).setOnClickListener(v -> submit(false));
        findViewById(R.id.sign_up).setOnClickListener(v -> submit(true));
        findViewById(R.id.switch_mode).setOnClickListener(v -> setSignUp(!mSignUp));
        // Signing back in or with a link is for an existing account only.
        findViewById(R.id.switch_mode).setVisibility(mUserAction == 100 || mUserAction == 107 ? View.GONE : View.VISIBLE);
        // This must follow the findViewById calls above, because setSignUp touches mFirstName and
        // mError.
        setSignUp(savedInstanceState != null && savedInstanceState.getBoolean(STATE_SIGN_UP));

        String message = extras.getString(FragmentFactory.KEY_MESSAGE);
        if (message != null) {
            TextView messageView = findViewById(R.id.message);
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }
        // A restore reads action 102, so the admin link is posted only on the first creation.
        if (mUserAction == 100 && user != null) {
            mEmail.setText(user.getEmail());
        } else if (mUserAction == 107) {
            signInWithAdminLink(getIntent().getData());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_SIGN_UP, mSignUp);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void inflateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        // The sign-in form has no menu.
        if (mProfile) {
            super.inflateMenu(menu, menuInflater);
        }
    }

    /** The profile (issue 11's UserProfileFragment) is joined here, in R.id.fragment_container. */
    private void showProfile() {
        findViewById(R.id.sign_in_form).setVisibility(View.GONE);
        setToolbarTitle(getString(R.string.user_profile_account));
        // The container is checked so that a profile fragment brought back by a restore is not
        // added a second time.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            FragmentFactory.commitFragment(mFragmentManager, UserProfileFragment.newInstance(mNavigationItemAsset));
        }
    }

    private void setSignUp(boolean signUp) {
        mSignUp = signUp;
        mFirstName.setVisibility(signUp ? View.VISIBLE : View.GONE);
        findViewById(R.id.sign_in).setVisibility(signUp ? View.GONE : View.VISIBLE);
        findViewById(R.id.sign_up).setVisibility(signUp ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.switch_mode)).setText(signUp ? R.string.ua_switch_to_sign_in : R.string.ua_switch_to_sign_up);
        mError.setVisibility(View.GONE);
        setToolbarTitle(getString(signUp ? R.string.ua_sign_up : R.string.ua_sign_in));
    }

    private void submit(boolean signUp) {
        // The email is trimmed, but the password is taken as typed, so its spaces count.
        String email = mEmail.getText().toString().trim();
        String password = mPassword.getText().toString();
        if (email.isEmpty()) {
            showError(R.string.ua_error_email_required);
            return;
        }
        if (password.isEmpty()) {
            showError(R.string.ua_error_password_required);
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        if (signUp) {
            // The first name may be empty; only the email and password are required.
            body.addProperty("first_name", mFirstName.getText().toString().trim());
            send(USERS_URL, body, RESULT_SIGNED_UP, R.string.ua_error_sign_up_failed);
        } else {
            // Only a sign-back-in (action 100) answers RESULT_SIGNED_BACK_IN; any other sign-in
            // answers RESULT_SIGNED_IN.
            send(USERS_URL + "/sign_in", body, mUserAction == 100 ? RESULT_SIGNED_BACK_IN : RESULT_SIGNED_IN,
                    R.string.ua_error_invalid_email_or_password);
        }
    }

    /** The admin link (qualadexptce://admin_login?email=...&token=...) signs in with its token. */
    private void signInWithAdminLink(Uri link) {
        String email = link != null ? link.getQueryParameter("email") : null;
        String token = link != null ? link.getQueryParameter("token") : null;
        // No link, or a link missing either parameter, shows the error without any request. The
        // form stays usable.
        if (email == null || token == null) {
            showError(R.string.ua_error_admin_login_failed);
            return;
        }
        mEmail.setText(email);
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("admin_login_token", token);
        send(USERS_URL + "/sign_in", body, RESULT_ADMIN_SIGNED_IN, R.string.ua_error_admin_login_failed);
    }

    /** Posts the body; the user in the reply is stored and made active, and the screen finishes with resultCode. */
    private void send(String url, JsonObject body, int resultCode, @StringRes int rejectedMessage) {
        // The buttons stay disabled until the reply, so a second tap cannot post twice. failed()
        // enables them again.
        setBusy(true);
        new NetworkClient.Builder(this).url(url).method(NetworkClient.Method.POST).requestBody(body.toString())
                .callback(new NetworkClient.Callback() {
                    @Override
                    public void success(@NonNull Response response) {
                        List<UserAsset> users = AssetFactory.createAssetsFromResponse(UserAsset.class, response.getContent()).assets;
                        // A reply without a user or without a token is handled as a failure,
                        // carrying its success status. That is why 200 is among the rejection
                        // codes below.
                        if (users.isEmpty() || users.get(0).getAuthenticationToken() == null) {
                            failed(response);
                            return;
                        }
                        // The user is stored, then made active, both before setResult and finish.
                        // The caller therefore finds an active, stored user when it reads the
                        // result.
                        AssetHelper.saveUser(mContext, users.get(0));
                        UserHelper.setActiveUser(mContext, users.get(0).getId());
                        setResult(resultCode);
                        finish();
                    }

                    @Override
                    public void failed(@NonNull Response response) {
                        setBusy(false);
                        int status = response.getStatus();
                        // 401, 422 and 200 show the action's own rejection message, 999 the
                        // connection message, and anything else the general one.
                        showError(status == 999 ? R.string.check_your_internet_connection
                                : status == 401 || status == 422 || status == 200 ? rejectedMessage : R.string.something_went_wrong);
                    }
                })
                .buildAndExecute();
    }

    private void setBusy(boolean busy) {
        findViewById(R.id.sign_in).setEnabled(!busy);
        findViewById(R.id.sign_up).setEnabled(!busy);
        if (busy) {
            // Only clearing happens here: an error from the previous try hides while busy, and
            // setBusy(false) leaves showing it to showError.
            mError.setVisibility(View.GONE);
        }
    }

    private void showError(@StringRes int message) {
        mError.setText(message);
        mError.setVisibility(View.VISIBLE);
    }
}
