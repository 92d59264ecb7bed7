/*
 * Static helpers shared by the screens and by AppsBuilderApplication. Every server call goes
 * through getRemoteFile, which runs each request on its own thread and posts the reply back to the
 * main looper, so listeners may update views. The login flow works in three steps: checkForAppAuth
 * inflates the login view, wires its yes and no buttons through prepareRunnableAuth, and stores
 * the login through the application once the server replies with success. logout removes that
 * login and tells the server. The device id stored by registerDevice goes out with login and
 * logout requests.
 */
package com.minoza;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.minoza.AppsBuilderApplication.ABResult;
import com.minoza.AppsBuilderApplication.DownloadData;
import com.minoza.AppsBuilderApplication.OnABAuthListener;
import com.minoza.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.minoza.AppsBuilderApplication.OnSuccessListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Helpers shared by the screens: network, the app's shipped JSON, the login view and the
 * server calls for device registration, login and logout.
 */
public class Utilities {

    private static final String APP_JSON = "app.json";

    public static class FileRequestQueue {
    }

    public static boolean isNetworkAvailable(Context mContext) {
        ConnectivityManager manager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network, getActiveNetworkInfo returns null, which counts as unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Off the main thread, GETs the url, or POSTs the params form-encoded when they are not null.
     * The listener gets the reply's body on the main thread, or null when the request failed.
     */
    public static void getRemoteFile(Context mContext, final String url, final HashMap<String, String> params,
                                     final OnAsyncDownloadCompleteListener listener, boolean isFile) {
        // Each call starts its own thread, so replies to several calls may arrive in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Created before the try, so a failed request still reaches the listener, with
                // _result left as DownloadData constructs it.
                final DownloadData data = new DownloadData();
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Null params means a plain GET. Any map, even an empty one, turns the request
                    // into a POST with a form body.
                    if (params != null) {
                        StringBuilder body = new StringBuilder();
                        for (Map.Entry<String, String> param : params.entrySet()) {
                            // Keys and values are encoded as UTF-8 and joined with &, giving a
                            // body such as a=1&b=2. The HashMap's order decides the order of the
                            // pairs.
                            body.append(body.length() > 0 ? "&" : "")
                                    .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                        }
                        // With setDoOutput set, HttpURLConnection sends a POST.
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream out = connection.getOutputStream();
                        out.write(body.toString().getBytes("UTF-8"));
                        out.close();
                    }
                    // getInputStream throws for error statuses such as 404, so those end up in the
                    // catch and leave _result unset.
                    data._result = read(connection.getInputStream());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    // Posting to the main looper runs the listener on the UI thread, which is the
                    // thread views must be touched from.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAsyncDownloadComplete(data);
                        }
                    });
                }
            }
        }).start();
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads to the end of the stream in 4096-byte chunks and decodes the whole body once at
        // the end. A multi-byte UTF-8 character split across two chunks therefore still decodes
        // correctly.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * The app's JSON shipped in assets, or "" when it can't be read.
     */
    public static String getCacheJsonFile(Context mContext) {
        try {
            return read(mContext.getAssets().open(APP_JSON));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static JSONObject getMailingListEnabled(Activity mContext) {
        JSONObject json = AppsBuilderApplication.getJsonApp(mContext);
        // Null when there is no app JSON, or when mailing_list is missing or is not an object.
        return json == null ? null : json.optJSONObject("mailing_list");
    }

    public static void registerDevice(Activity mContext) {
        // The ANDROID_ID is stored as the app's device id before the request is built, because
        // deviceParams reads it back from that store.
        AppsBuilderApplication.setAppsBuilderId(mContext,
                Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        // The app id is formatted into the register_device string, and the result is appended to
        // the server base.
        String url = ((AppsBuilderApplication) mContext.getApplication()).getServer()
                + String.format(mContext.getString(R.string.register_device),
                AppsBuilderApplication.getAppId(mContext));
        // No listener is passed, so the reply and any failure are dropped.
        getRemoteFile(mContext, url, deviceParams(mContext), null, false);
    }

    private static HashMap<String, String> deviceParams(Activity mContext) {
        HashMap<String, String> params = new HashMap<String, String>();
        // A new map on each call, so callers can add email and password without affecting other
        // requests.
        params.put("device_id", AppsBuilderApplication.getAppsBuilderId(mContext));
        return params;
    }

    /**
     * Inflates the login view into the activity's content view, in place of an earlier one, so
     * that the activity finds its fields.
     */
    public static View inflateLoginView(Activity mContext) {
        ViewGroup content = mContext.findViewById(android.R.id.content);
        View old = content.findViewById(R.id.login);
        // Removing the earlier login view keeps only one, so the activity's findViewById returns
        // the current view's fields.
        if (old != null) {
            content.removeView(old);
        }
        View view = mContext.getLayoutInflater().inflate(R.layout.login, content, false);
        content.addView(view);
        return view;
    }

    public static void prepareDialogStyle(Activity mContext, View view) {
        view.setVisibility(View.VISIBLE);
        view.bringToFront();
    }

    public static void prepareRunnableAuth(Activity mContext, final View view, final Runnable yesClick,
                                           final Runnable noClick, boolean showPassword) {
        // The password field is hidden for callers that need only an email.
        view.findViewById(R.id.password).setVisibility(showPassword ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The yes button leaves the view up; its runnable decides when to hide it.
                yesClick.run();
            }
        });
        view.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The no button always hides the view before running its runnable.
                view.setVisibility(View.GONE);
                noClick.run();
            }
        });
    }

    public static void hideSoftwareKeyboard(Activity mContext) {
        // Without a focused view there is no window token to pass, so nothing is hidden.
        View focus = mContext.getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * SUCCESS at once while a login is stored. Else the login view asks for email and password
     * and the server checks them: a good login is stored and answers SUCCESS, a bad one leaves
     * the view up; "no" answers FAILED.
     */
    public static void checkForAppAuth(final Activity mContext, View mView, final OnABAuthListener listener,
                                       final boolean isPageHome) {
        final AppsBuilderApplication mApplication = (AppsBuilderApplication) mContext.getApplication();
        // -1 means no login is stored. Any other value skips the view and answers SUCCESS
        // synchronously.
        if (mApplication.getTimeoutAuthentication(mContext) != -1) {
            listener.onAuthListener(ABResult.SUCCESS);
            return;
        }
        final View view = inflateLoginView(mContext);
        prepareDialogStyle(mContext, view);
        Runnable yesClick = new Runnable() {
            @Override
            public void run() {
                hideSoftwareKeyboard(mContext);
                // The device id goes along with the email and password in one form POST.
                HashMap<String, String> params = deviceParams(mContext);
                params.put("email", ((EditText) view.findViewById(R.id.email)).getText().toString());
                params.put("password", ((EditText) view.findViewById(R.id.password)).getText().toString());
                getRemoteFile(mContext, mApplication.getServer() + mContext.getString(R.string.auth_login),
                        params, new OnAsyncDownloadCompleteListener() {
                            @Override
                            public void onAsyncDownloadComplete(DownloadData response) {
                                boolean success = false;
                                try {
                                    // A body that is not JSON, or that lacks success true, leaves
                                    // success false, because exceptions are caught and optBoolean
                                    // defaults to false.
                                    success = new JSONObject(response._result).optBoolean("success");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (success) {
                                    // Storing the login makes later calls answer SUCCESS at once.
                                    // The logout button is enabled, with the home-page flag passed
                                    // through.
                                    mApplication.setTimeoutAuthentication(mContext);
                                    mApplication.setButtonLogout(mContext, true, isPageHome);
                                    view.setVisibility(View.GONE);
                                    listener.onAuthListener(ABResult.SUCCESS);
                                } else {
                                    // The view stays up and the listener is not called, so the
                                    // user can try again or press no.
                                    mApplication.getAbMessageBar(mContext, true)
                                            .show("Login failed", "RETRY", -1, null);
                                }
                            }
                        }, false);
            }
        };
        Runnable noClick = new Runnable() {
            @Override
            public void run() {
                listener.onAuthListener(ABResult.FAILED);
            }
        };
        prepareRunnableAuth(mContext, view, yesClick, noClick, true);
    }

    public static void logout(Activity mContext, OnAsyncDownloadCompleteListener callback) {
        AppsBuilderApplication mApplication = (AppsBuilderApplication) mContext.getApplication();
        SharedPreferences settings = mContext.getSharedPreferences(
                AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // The auth_timeout key is removed before the server is told. commit writes synchronously,
        // so the login is gone even if the request then fails.
        settings.edit().remove("auth_timeout").commit();
        mApplication.setButtonLogout(mContext, false, false);
        // callback may be null, in which case the reply is dropped.
        getRemoteFile(mContext, mApplication.getServer() + mContext.getString(R.string.auth_logout),
                deviceParams(mContext), callback, false);
    }

    public static void verifyBluetooth(Activity mContext, OnSuccessListener listener) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A missing adapter, as on a device without Bluetooth, counts as false. The listener is
        // called synchronously.
        listener.callback(adapter != null && adapter.isEnabled());
    }
}
