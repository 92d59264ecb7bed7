/*
 * Drives the first screen. The application's init reports a launch mode through OnABModeListener,
 * and only a mode other than PUSH runs start. start reads the app JSON and stops with a message
 * when integrity fails. Otherwise it hands control through nested callbacks, so each step begins
 * only after the one before it has reported back. The options menu is rebuilt on every prepare
 * from the stored logout and profile flags.
 */
package com.minoza;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.minoza.AppsBuilderApplication.ABMode;
import com.minoza.AppsBuilderApplication.ABResult;
import com.minoza.AppsBuilderApplication.OnABAuthListener;
import com.minoza.AppsBuilderApplication.OnJobCompleteListener;

import org.json.JSONObject;

/**
 * The launcher. A push launch shows the push's text; any other launch runs the start-up chain,
 * each step started by the last one's callback: app JSON, integrity, auth, promo popup, mailing
 * list, beacons.
 */
public class AppsBuilderMain extends Activity {

    /**
     * Set before init is called, because the mode callback and every later step use it.
     */
    private AppsBuilderApplication mApplication;

    public interface OnABModeListener {
        void callback(ABMode mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (AppsBuilderApplication) getApplication();
        // The mode decides the whole path. A push shows its text and skips start, so none of the
        // start-up steps run.
        mApplication.init(this, new OnABModeListener() {
            @Override
            public void callback(ABMode mode) {
                if (mode == ABMode.PUSH) {
                    // The text comes from the launching intent's extra. The -1 means no icon on
                    // the button, and the null listener means the button only hides the bar.
                    mApplication.getAbMessageBar(AppsBuilderMain.this, true).show(getIntent()
                            .getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT), "OK", -1, null);
                } else {
                    start();
                }
            }
        });
    }

    private void start() {
        final Activity activity = this;
        JSONObject jsonApp = AppsBuilderApplication.getJsonApp(activity);
        // A failed integrity check returns before auth, so no later step runs. The bar is made
        // non-cancelable, so tapping its message leaves it up.
        if (mApplication.checkForIntegrity(activity, jsonApp) == ABResult.FAILED) {
            mApplication.getAbMessageBar(activity, false).show("This app has no content.", "OK", -1, null);
            return;
        }
        mApplication.checkForAuth(activity);
        View content = findViewById(android.R.id.content);
        // A FAILED auth finishes the activity, so promo, mailing list and beacons never run.
        // SUCCESS starts the promo popup.
        mApplication.checkAuthApp(activity, content, jsonApp, new OnABAuthListener() {
            @Override
            public void onAuthListener(ABResult result) {
                if (result == ABResult.FAILED) {
                    finish();
                    return;
                }
                // Each step ignores the result it receives. The next step starts whatever the
                // previous one reported, so a failed promo still leads on to the mailing list and
                // then beacons.
                mApplication.promoPopup(activity, new OnJobCompleteListener() {
                    @Override
                    public void callback(ABResult result) {
                        mApplication.mailingList(activity, new OnJobCompleteListener() {
                            @Override
                            public void callback(ABResult result) {
                                // Beacons is the last step, and its callback does nothing.
                                mApplication.beacons(activity, new OnJobCompleteListener() {
                                    @Override
                                    public void callback(ABResult result) {
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared and rebuilt on each prepare so that the items follow the current login and
        // profile state. Logout appears only when its button is enabled and is also set for the
        // home menu.
        menu.clear();
        if (mApplication.getButtonLogoutEnabled(this) && mApplication.isButtonMenuLogoutHome(this)) {
            menu.add(Menu.NONE, AppsBuilderApplication.MENU_LOGOUT, Menu.NONE, R.string.menu_logout);
        }
        if (mApplication.enabledUserProfile(this)) {
            menu.add(Menu.NONE, AppsBuilderApplication.MENU_PROFILE, Menu.NONE, R.string.menu_profile);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == AppsBuilderApplication.MENU_LOGOUT) {
            // The Facebook logout runs only while a Facebook session is active. The server logout
            // always runs, with no callback.
            if (mApplication.getFacebookAuthenticate()) {
                mApplication.onClickLogout(this);
            }
            mApplication.logout(this, null);
            return true;
        } else if (item.getItemId() == AppsBuilderApplication.MENU_PROFILE) {
            // The stored profile is shown as raw text in a cancelable bar.
            mApplication.getAbMessageBar(this, true).show(mApplication.getUserProfile(this), "OK", -1, null);
            return true;
        }
        // Any other id goes to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
