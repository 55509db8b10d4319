package com.peldafen.passenger;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseActivity;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.managers.NavigationManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The launcher: hosts the login screens in its container and hands over to MainActivity once a
 * user is logged in.
 */
public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launcher start with a stored access token and user id means a user is logged in
        // already; after logout the login screens come up and clear them.
        if (Intent.ACTION_MAIN.equals(getIntent().getAction())
                && !TextUtils.isEmpty(Application.getPrefString(R.string.property_access_token, null))
                && !TextUtils.isEmpty(Application.getPrefString(R.string.shared_pref_current_user_id, null))) {
            // Finishing here keeps the login screen out of the back stack under MainActivity. The
            // return skips building the login layout.
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        // Blocks for up to five seconds while the translation tables download, so the login
        // screens built next can use them.
        Utils.getTranslation(this, Backend.getDefault().createClient());
        setContentView(R.layout.activity_login);
        // Only on a fresh start. After recreation the fragment manager restores the shown fragment
        // into the container itself.
        if (savedInstanceState == null) {
            NavigationManager.getinstance(this).showFragment(R.string.nav_login_fragment, R.id.container, null, false, null);
        }
    }

    /**
     * Opens MainActivity through the navigation, which finishes this activity.
     */
    public void gotoMain() {
        EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, getApplicationContext()));
    }

    @Override
    public void onBackPressed() {
        // Back goes to the navigation instead of the default finish. It is posted sticky, so a
        // subscriber that registers later still gets it.
        EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.BACK));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so a CloseAppEvent reaches this activity only when it is
        // in front. EventBus throws on a second register, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Undoes the unregistering done in onStop once the app comes back to the front.
        if (Application.APP_ON_BACKGROUND) {
            Application.APP_ON_BACKGROUND = false;
            NavigationManager.getinstance(this).registerEB();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // As in MainActivity; a finishing activity has handed over to the next one, whose
        // navigation must stay registered.
        if (!isFinishing() && !Application.APP_ON_BACKGROUND) {
            Application.APP_ON_BACKGROUND = true;
            NavigationManager.getinstance(this).unregisterEB();
        }
    }

    /**
     * Back on the first login screen leaves the app.
     */
    @Subscribe
    public void onEvent(final CloseAppEvent event) {
        finish();
    }
}
