/*
 * Runs sign-in and then sends the user to the player. onCreate starts authentication through
 * ApiWrapper when a network is available, and this activity receives the outcome as the token
 * listener. Success or cancel opens PlayerActivity and finishes this screen, while an error
 * restarts authentication with the auth activity forced. Three buttons let the user retry or
 * continue without signing in, which is refused on a first launch.
 */
package ru.zalvolio.okmusic.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.inject.Inject;

import roboguice.activity.RoboActivity;

import ru.zalvolio.okmusic.R;
import ru.zalvolio.okmusic.api.ApiWrapper;
import ru.zalvolio.okmusic.util.ConnectionUtil;
import ru.zalvolio.okmusic.util.Logger;
import ru.zalvolio.okmusic.util.PreferenceUtil;
import ru.ok.android.sdk.OkTokenRequestListener;

import static ru.zalvolio.okmusic.AppConstants.EXTRA_KEY_START_AUTH_ACTIVITY;
import static ru.zalvolio.okmusic.AppConstants.EXTRA_KEY_UPDATE_TRACKS;
import static ru.zalvolio.okmusic.AppConstants.FIRST_LAUNCH_KEY;

public class LoginActivity extends RoboActivity implements OkTokenRequestListener, View.OnClickListener {

    private static final String LOG_TAG = LoginActivity.class.getName();

    @Inject
    private ApiWrapper apiWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        findViewById(R.id.login_continue_unauthorized_btn).setOnClickListener(this);
        findViewById(R.id.login_retry_btn).setOnClickListener(this);
        findViewById(R.id.login_skip_auth_btn).setOnClickListener(this);

        // Tells authenticate whether to force its auth activity. It is false when the extra is
        // absent.
        boolean mustStartAuthActivity = getIntent().getBooleanExtra(EXTRA_KEY_START_AUTH_ACTIVITY, false);

        if (ConnectionUtil.isNetworkAvailable(this)) {
            apiWrapper.authenticate(this, this, mustStartAuthActivity);
        } else {
            Toast.makeText(this, R.string.check_network, Toast.LENGTH_LONG).show();
            // Without a network no authentication starts. The loading view is flipped instead,
            // swapping whichever of the two blocks is currently visible.
            toggleLoadingView();
        }
    }

    @Override
    public void onSuccess(String accessToken) {
        // Passes true, so an EXTRA_KEY_UPDATE_TRACKS from the launching intent is forwarded to the
        // player.
        startPlayerActivity(true);
        Logger.d(LOG_TAG, "Auth success");
        toggleLoadingView();
    }

    @Override
    public void onError() {
        Logger.e(LOG_TAG, "Auth error");
        // Each error immediately starts another attempt with the auth activity forced.
        apiWrapper.authenticate(this, this, true);
    }

    @Override
    public void onCancel() {
        // A cancel on the first launch keeps the user on this screen. Otherwise the player opens
        // without a track refresh.
        if (!firstLaunch()) {
            startPlayerActivity(false);
        }
        toggleLoadingView();
    }

    private boolean firstLaunch() {
        // The first launch is when FIRST_LAUNCH_KEY is absent or false. This class only reads the
        // flag and never writes it.
        return !PreferenceUtil.getSharedPreferences(this).getBoolean(FIRST_LAUNCH_KEY, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_skip_auth_btn:
                // Skip first cancels the pending authentication refresh, then shares the continue
                // logic below.
                apiWrapper.cancelAuthenticationRefresh();
                // falls through
            case R.id.login_continue_unauthorized_btn:
                if (firstLaunch()) {
                    Toast.makeText(this, R.string.cant_continue_fst_launch, Toast.LENGTH_LONG).show();
                } else {
                    startPlayerActivity(false);
                }
                break;
            case R.id.login_retry_btn:
                apiWrapper.authenticate(this, this);
                toggleLoadingView();
                break;
        }
    }

    /**
     * The block that gets shown depends only on the progress view's current visibility, so two
     * calls in a row restore the original state.
     */
    private void toggleLoadingView() {
        View progressView = findViewById(R.id.auth_progress_block);
        View failedView = findViewById(R.id.auth_failed_block);

        if (progressView.getVisibility() == View.GONE) { //show progress view
            failedView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
        } else { //show failed view
            progressView.setVisibility(View.GONE);
            failedView.setVisibility(View.VISIBLE);
        }
    }

    private void startPlayerActivity(boolean refreshTracks) {
        Intent intent = new Intent(this, PlayerActivity.class);

        // The flag is forwarded only when both conditions hold. onCancel and the buttons pass
        // false, so they never forward it.
        if (refreshTracks && getIntent().getBooleanExtra(EXTRA_KEY_UPDATE_TRACKS, false)) {
            intent.putExtra(EXTRA_KEY_UPDATE_TRACKS, true);
        }

        startActivity(intent);
        // finish removes the login screen from the back stack, so Back from the player does not
        // return here.
        finish();
    }
}
