/*
 * Holds process-wide state for the app and keeps its settings in one private SharedPreferences
 * file named by AB_SHARED_PREFERENCES. Static fields cache the app's JSON description, the app id,
 * the demo flag and the Volley image queue and loader, each built on first use and then shared by
 * all activities. An activity calls init first: it resets the layout options, reads the demo and
 * GPS flags from string resources, starts location retrieval and device registration, and reports
 * PUSH, DEMO or RELEASE to the caller. Other methods walk the categories tree of the app JSON, run
 * Facebook login through Session.StatusCallback, show the mailing list and promo popups, and copy
 * the beacon list into a local database, each finishing through a callback.
 */
package com.minoza;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;
import com.minoza.Other.MessageBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.FFmpegMediaPlayer;

public class AppsBuilderApplication extends Application implements Session.StatusCallback {

	private static final String TAG = AppsBuilderApplication.class.getSimpleName();

    public static final int AB_NOTIFICATION_AUDIO = 0;
    public static final int AB_NOTIFICATION_PUSH = 1;
    public static final int MENU_LOGOUT = 0x00FFFFF1;
    public static final int MENU_PROFILE = 0x00FFFFF2;

    public static final String AB_BEACONS_SERVICES = "com.minoza.intent.action.beacons_services";
    public static final String AB_SERVICES = "com.minoza.intent.action.services";
    public static final String AB_BROADCAST = "com.minoza.intent.action.broadcast";
    public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	/**
	 * Name of the intent extra that init checks; when the launching intent carries it, init
	 * reports PUSH mode and skips all other setup.
	 */
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.minoza.PUSH_INTENT";

    /**
     * Shared Volley queue for image downloads, created and started on the first call to
     * getRequestImgQueue and kept for the life of the process.
     */
    private static RequestQueue requestImgQueue;
    /**
     * Built once by getImageLoader on top of requestImgQueue and mImageCache, so every caller
     * shares one memory cache.
     */
    private static ImageLoader mImageLoader;
    private static ImageLoader.ImageCache mImageCache;
	/**
	 * In-memory copy of the app description; setJsonApp fills it, and getJsonApp loads it lazily
	 * from preferences or the cache file when it is still null.
	 */
	private static JSONObject jsonApp;
	private static WebView advWebView;
	/**
	 * Zero means not yet set; getAppId then parses the app_id string resource.
	 */
	private static int APP_ID;
    /**
     * Set by init from the demo string resource; it also decides how getServer picks the base URL.
     */
    private static boolean demo;
    // The memory cache size for images
    private static final int MEMORY_CACHE = 4 * 1024 * 1024;
	public static final String AB_SHARED_PREFERENCES = "com.minoza.AB_SHARED_PREFERENCES";
	/**
	 * Layout and orientation flags live only in memory; init resets them to false on every
	 * non-push launch.
	 */
	private boolean isLayoutTab;
    private boolean isLayoutFixedMenu;
    private boolean isLayoutTabSlide;
    private boolean noLandscape;
	/**
	 * Holds the object most recently parsed by getFeed, and getFeed returns it when a new parse
	 * fails.
	 */
	private JSONObject feeds;
	/**
	 * Created lazily by getMediaPlayer; one player is shared by every caller of that method.
	 */
	private FFmpegMediaPlayer player;
    private boolean gpsEnabled;
    /**
     * Public and static, so it can be set from outside; getGoogleServicesLocationClient asks
     * AppsBuilderExtra to set up location retrieval when it is still null.
     */
    public static LocationClient mLocationClient;
    /**
     * Base URL for server calls; setServer writes it and getServer may replace it on each read.
     */
    private String server;

    /**
     * Receives the outcome of an auth check; checkAuthApp and the Facebook login both report
     * through it.
     */
    public interface OnABAuthListener {
		public void onAuthListener(ABResult result);
	}

	/**
	 * Boolean callback; beacons uses it to wait for the Bluetooth check.
	 */
	public interface OnSuccessListener {
		public void callback(boolean response);
	}
	
	public interface ABSwipeToRefreshListener {
		public void onRefresh();
	}

    /**
     * Completion callback for the startup steps mailingList, promoPopup and beacons, which report
     * SUCCESS when they finish.
     */
    public interface OnJobCompleteListener {
        public void callback(ABResult result);
    }

	/**
	 * Result of a text download together with the arguments that went with the request, handed to
	 * OnAsyncDownloadCompleteListener.
	 */
	static final class DownloadData {
		public String _result;
		public Bundle _args;
	}

	public interface OnAsyncDownloadCompleteListener {
		void onAsyncDownloadComplete(DownloadData response);
	}

	public interface OnAsyncDownloadQueueCompleteListener {
		void onAsyncDownloadComplete(Utilities.FileRequestQueue response);
	}

    public interface OnAsyncJSONDownloadCompleteListener {
        void onAsyncDownloadComplete(JSONObject response);
    }

    /**
     * Startup mode that init reports to its OnABModeListener.
     */
    public enum ABMode {
        DEMO, RELEASE, PUSH;
    }
    
    public enum ABResult {
        SUCCESS, FAILED;
    }

    /**
     * Runs once per process before any activity; it reads the stored Parse settings through
     * registerToExternalPushService.
     */
    public void onCreate() {
        super.onCreate();

        // Setup push
        registerToExternalPushService(getApplicationContext());
    }

    public void registerToExternalPushService(Context context) {
        getParseInfo(context);
    }

	/**
	 * A launch activity calls this before using the other state here. Only the release path sets
	 * APP_ID, and in demo mode getAppId falls back to the app_id resource.
	 */
	public void init(Activity mContext, AppsBuilderMain.OnABModeListener modeCallback) {

        // The push branch returns right away, so the layout flags, server and demo flag keep
        // whatever values they already had in this process.
        if (mContext.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT) != null) {
            modeCallback.callback(ABMode.PUSH);
        } else {

            // all app options init
            setAppLayoutTab(false);
            // Each flag is reset here so values set by an earlier init in the same process do not
            // carry over.
            setAppLayoutFixedMenu(false);
            setAppLayoutTabSlide(false);
            setNoLandscape(false);
            // Only the exact string "1" turns demo on; any other value, including an empty string,
            // gives release mode.
            setAppDemo(getString(R.string.demo).equals("1"));
            // A null server makes setServer fall back to the baseurl resource and store that in
            // preferences.
            setServer(mContext, null);
            setGpsEnabled(getString(R.string.gps).equals("1"));

            // Get user GPS
            AppsBuilderExtra appsBuilderExtra = new AppsBuilderExtra();
            // Passes this Application so location retrieval can work with the app-wide state.
            appsBuilderExtra.initUserLocationRetrieve(mContext, this);

            // Register the device
            Utilities.registerDevice(mContext);

            // Stores true on every non-push launch, so any earlier false stored under this key is
            // overwritten.
            enableBluetoothNotification(getApplicationContext(), true);

            // In demo mode APP_ID stays as it is; the first getAppId call fills it from the
            // resource.
            if (isDemoApp()) {

                modeCallback.callback(ABMode.DEMO);

            } else {

                // Integer.parseInt throws NumberFormatException when the app_id resource is not a
                // whole number.
                setAppId(mContext, Integer.parseInt(getString(R.string.app_id)));
                modeCallback.callback(ABMode.RELEASE);

            }
        }

	}


    /**
     * True only when the app JSON has a "beacons" array with at least one element.
     */
    public static boolean hasBeacons(Activity mContext) {
		boolean hasBeacons = false;
		if(getJsonApp(mContext).has("beacons")) {
			JSONArray b = getJsonApp(mContext).optJSONArray("beacons");
			if(b.length() > 0) {
				hasBeacons = true;
			}
		}
		return hasBeacons;
	}

	/**
	 * Reuses the MessageBar instance from getInstance and runs init on it each time, so the
	 * cancelable setting from the latest call applies.
	 */
	public MessageBar getAbMessageBar(Activity mContext, boolean isCancelable) {
		MessageBar mMessageBar = MessageBar.getInstance(mContext);
		mMessageBar.init(mContext, isCancelable);
		return mMessageBar;
	}
    /**
     * Returns the static field as it stands after the optional setup call.
     */
    public static LocationClient getGoogleServicesLocationClient(Context mContext) {
        if (mLocationClient == null) {
            AppsBuilderExtra appsBuilderExtra = new AppsBuilderExtra();
            appsBuilderExtra.setUserLocationRetrieve(mContext);
        }
        return mLocationClient;
    }

    private void setAppDemo(boolean isDemo) {
		AppsBuilderApplication.demo = isDemo;
	}

	public static boolean isDemoApp() {
		return demo;
	}

	/**
	 * Only the first call builds the queue, and later calls ignore mContext. The disk cache
	 * directory is the path_cache pattern formatted with the app id plus "/images" under the
	 * activity's cache directory; for example, a pattern "ab_%s" with app_id "42" gives
	 * cacheDir/ab_42/images.
	 */
	public static RequestQueue getRequestImgQueue(Activity mContext) {
        if (requestImgQueue == null) {	
            requestImgQueue = new RequestQueue(new DiskBasedCache(new File(mContext.getCacheDir(),
                    String.format(mContext.getString(R.string.path_cache),
                            mContext.getString(R.string.app_id))
                            + "/images")), new BasicNetwork(new HurlStack()));
            // The queue must be started before added requests are sent.
            requestImgQueue.start();
        }
        return requestImgQueue;
    }

    /**
     * Goes through getRequestImgQueue, so the first image request also creates the queue.
     */
    public static void addImageRequest(Activity mContext, ImageRequest request) {
        getRequestImgQueue(mContext).add(request);
    }

    /**
     * On the first call this creates the shared queue if needed and an LRU bitmap cache of
     * MEMORY_CACHE; later calls return the same loader.
     */
    public static ImageLoader getImageLoader(Activity mContext) {
        if (mImageLoader == null) {
        	mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
            mImageLoader = new ImageLoader(getRequestImgQueue(mContext), mImageCache);
        }
        return mImageLoader;
    }
    
    public boolean noLandscape() {
        return noLandscape;
    }

    public void setNoLandscape(boolean enabled) {
        noLandscape = enabled;
    }

    private void setGpsEnabled(Boolean isGpsEnabled) {
        gpsEnabled = isGpsEnabled;
    }

    public boolean getGpsEnabled() {
        return gpsEnabled;
    }

	/**
	 * Each put is committed on its own. getButtonLogoutEnabled and isButtonMenuLogoutHome read
	 * these two keys back, with false as the default.
	 */
	public void setButtonLogout(Context mContext, boolean isLoggedIn, boolean pageLogout) {
		SharedPreferences settings = mContext.getSharedPreferences(
				AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor mEditor = settings.edit();
		mEditor.putBoolean("auth_buttonMenuLogout", isLoggedIn).commit();
		mEditor.putBoolean("auth_buttonMenuLogoutHome", pageLogout).commit();
	}

	public boolean getButtonLogoutEnabled(Context mContext) {
		SharedPreferences settings = mContext.getSharedPreferences(
				AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogout", false);
	}
	
	public boolean isButtonMenuLogoutHome(Context mContext) {
		SharedPreferences settings = mContext.getSharedPreferences(
				AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogoutHome", false);
	}
	
	/**
	 * Persists the flag that isEnabledBluetoothNotification reads; init stores true here on each
	 * non-push launch.
	 */
	public void enableBluetoothNotification(Context mContext,
			boolean isBluetoothEnabled) {
		SharedPreferences settings = mContext.getSharedPreferences(
				AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor mEditor = settings.edit();
		mEditor.putBoolean("enabled_bluetooth_notification", isBluetoothEnabled)
				.commit();
	}

	public boolean isEnabledBluetoothNotification(Context mContext) {
		SharedPreferences settings = mContext.getSharedPreferences(
				AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getBoolean("enabled_bluetooth_notification", false);
	}

	public boolean isAppLayoutTab() {
		return this.isLayoutTab;
	}

    public void setAppLayoutFixedMenu(Boolean isLayoutFixedMenu) {
        this.isLayoutFixedMenu = isLayoutFixedMenu;
    }

    public boolean isAppLayoutFixedMenu() {
        return this.isLayoutFixedMenu;
    }

    public void setAppLayoutTab(Boolean isLayoutTab) {
        this.isLayoutTab = isLayoutTab;
    }

    public boolean isAppLayoutTabSlide() {
        return this.isLayoutTabSlide;
    }

    public void setAppLayoutTabSlide(Boolean isLayoutTabSlide) {
        this.isLayoutTabSlide = isLayoutTabSlide;
    }
	
	/**
	 * When all three values are null the stored entry is removed. Otherwise they are kept as one
	 * JSON string; JSONObject.put with a null value leaves that key out, so a call with only
	 * appKey set stores {"app_key":...}.
	 */
	public static void setUrbanairshipInfo(Context mContext, String gcmSender, String appKey, String appSecret) {
		SharedPreferences settings = mContext.getSharedPreferences(
				AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor mEditor = settings.edit();
		if(gcmSender == null && appKey == null && appSecret == null) {
			mEditor.remove("urbanairship").commit();
			return;
		}
		JSONObject infos = new JSONObject();
		try {
			infos.put("gcm_sender", gcmSender);
			infos.put("app_key", appKey);
			infos.put("app_secret", appSecret);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mEditor.putString("urbanairship", infos.toString()).commit();
	}

	/**
	 * Returns an empty object when nothing is stored, and null when the stored text cannot be
	 * parsed, since infos starts as null.
	 */
	public JSONObject getUrbanairshipInfo(Context mContext) {
		SharedPreferences settings = mContext.getSharedPreferences(
				AB_SHARED_PREFERENCES, MODE_PRIVATE);
		JSONObject infos = null;
		try {
			infos = new JSONObject(settings.getString("urbanairship", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return infos;
	}
	
	/**
	 * Same pattern as setUrbanairshipInfo: two nulls clear the entry, and any other call stores
	 * the non-null fields as a JSON string under "parse".
	 */
	public static void setParseInfo(Context mContext, String applicationId, String clientKey) {
		SharedPreferences settings = mContext.getSharedPreferences(
				AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor mEditor = settings.edit();
		if(applicationId == null && clientKey == null) {
			mEditor.remove("parse").commit();
		} else {
			JSONObject infos = new JSONObject();
			try {
				infos.put("application_id", applicationId);
				infos.put("client_key", clientKey);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mEditor.putString("parse", infos.toString()).commit();
		}
	}

	/**
	 * Unlike getUrbanairshipInfo, infos starts as an empty object, so a parse failure returns {}
	 * rather than null.
	 */
	public JSONObject getParseInfo(Context mContext) {
		SharedPreferences settings = mContext.getSharedPreferences(
				AB_SHARED_PREFERENCES, MODE_PRIVATE);
		JSONObject infos = new JSONObject();
		try {
			infos = new JSONObject(settings.getString("parse", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return infos;
	}
	
	/**
	 * Stores the current time in milliseconds since the epoch under "auth_timeout".
	 */
	public void setTimeoutAuthentication(Context mContext) {
		SharedPreferences settings = mContext.getSharedPreferences(
				AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor mEditor = settings.edit();
		mEditor.putLong("auth_timeout", new Date().getTime()).commit();
	}

	/**
	 * Get timeout authentication
	 * 
	 * @return Long
	 */
	public long getTimeoutAuthentication(Context mContext) {
		// Returns -1 when setTimeoutAuthentication has never been called.
		SharedPreferences settings = mContext.getSharedPreferences(
				AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getLong("auth_timeout", -1);
	}

	/**
	 * Check if the client open the app the first time or not. Returns true if
	 * first time, false otherwise
	 * 
	 * @param mContext
	 * @return boolean
	 */
	public boolean isFirstStart(Context mContext) {
		// Reading this also clears it: the first call ever returns true and writes false, so every
		// later call returns false, even from another screen.
		SharedPreferences mSettings = mContext.getSharedPreferences(
				AB_SHARED_PREFERENCES, MODE_PRIVATE);

		Boolean mFirstStart = mSettings.getBoolean("first_start", true);

		if (mFirstStart) {
			mSettings.edit().putBoolean("first_start", false).commit();
		}

		return mFirstStart;
	}

	/**
	 * Set the AppsBuilderId
	 * 
	 * @param mContext
	 * @param android_id
	 */
	public static void setAppsBuilderId(Context mContext, String android_id) {
		SharedPreferences mSettings = mContext.getSharedPreferences(
				AB_SHARED_PREFERENCES, MODE_PRIVATE);
		mSettings.edit().putString("appsbuilderid", android_id).commit();
	}

	/**
	 * Get the AppsBuilderId
	 * 
	 * @param mContext
	 * @return
	 */
	public static String getAppsBuilderId(Context mContext) {
		SharedPreferences mSettings = mContext.getSharedPreferences(
				AB_SHARED_PREFERENCES, MODE_PRIVATE);
		// Returns an empty string until setAppsBuilderId has stored a value.
		return mSettings.getString("appsbuilderid", "");
	}
	
	/**
	 * Writes the static field that getAppId returns, so later calls do not parse the resource.
	 */
	public void setAppId(Activity mContext, int appId) {
		APP_ID = appId;
	}
    /**
     * An empty or null argument falls back to the baseurl resource. The chosen value is saved
     * under "server" so getServer can restore it in demo mode.
     */
    public void setServer(Activity mContext, String server) {
        if (server != null && !TextUtils.isEmpty(server)) {
            this.server = server;
        } else {
            this.server = mContext.getString(R.string.baseurl);
        }
        SharedPreferences mSettings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mSettings.edit();
        mEditor.putString("server", this.server).commit();
    }
	/**
	 * In release mode every call resets the field to the baseurl resource, so a stored server has
	 * no effect. In demo mode the field wins, then the stored "server" value, then the resource.
	 */
	public String getServer() {
        if (!isDemoApp()) {
            server = getString(R.string.baseurl);
        } else if (server == null) {
            SharedPreferences mSettings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
            server = mSettings.getString("server", getString(R.string.baseurl));
        }
        return this.server;
	}
	
	/**
	 * Lazy fill: a zero id is parsed from the app_id resource and cached, and parseInt throws on a
	 * non-numeric resource.
	 */
	public static int getAppId(Context mContext) {
		if (APP_ID == 0) {
			APP_ID = Integer.parseInt(mContext.getString(R.string.app_id));
		}
		return APP_ID;
	}

	/**
	 * Return the NEXT feedKey
	 * 
	 * @param feeds
	 * @return
	 */
	public String setNextFeed(Activity mContext, JSONObject feeds) {
		// The key is the current time in milliseconds as a decimal string; two calls in the same
		// millisecond get the same key, and the second overwrites the first.
		String feedKey = String.valueOf(System.currentTimeMillis());

		try {
			mContext.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE)
				.edit()
				.putString(feedKey, feeds.toString())
				.commit();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return feedKey;
	}


	/**
	 * Fetches the feed once: the key is removed right after reading, so a second call with the
	 * same key reads "" and the parse fails.
	 */
	public JSONObject getFeed(Activity mContext, String feedKey) {
		String sFeeds = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE)
				.getString(feedKey, "");
		mContext.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE)
				.edit()
				.remove(feedKey)
				.commit();
		try {
			// On a JSONException the field keeps its previous value, which may be null or an older
			// feed.
			feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return feeds;
	}

	/**
	 * A null argument is ignored, so the cached and stored description stay as they were.
	 */
	public static void setJsonApp(Context mContext, JSONObject infos) {
		if (infos != null) {
			jsonApp = infos;
			SharedPreferences mSettings = mContext.getSharedPreferences(
					AB_SHARED_PREFERENCES, MODE_PRIVATE);
			SharedPreferences.Editor mEditor = mSettings.edit();
            mEditor.putString("json", infos.toString()).commit();
		}
	}

	/**
	 * Lookup order is the static cache, then the "json" preference, then the cache file from
	 * Utilities.getCacheJsonFile. When parsing fails jsonApp stays null, null is returned, and the
	 * next call tries again.
	 */
	public static JSONObject getJsonApp(Context mContext) {
		if (jsonApp == null) {
			String sInfos = "";
			sInfos = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE)
					.getString("json", "");

			if(TextUtils.isEmpty(sInfos)) {
                sInfos = Utilities.getCacheJsonFile(mContext);
			}

			try {
				jsonApp = new JSONObject(sInfos);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// getAppId fills a zero id from the resource, so this usually writes the loaded JSON
			// back to preferences; a null jsonApp is skipped inside setJsonApp.
			if (getAppId(mContext) != 0) {
				setJsonApp(mContext, jsonApp);
			}
		}
		return jsonApp;
	}

    // ******************** FACEBOOK PART *********************//
    public boolean facebookSessionStarted = false;
    /**
     * activity and authCallback come from the latest facebookLoginClicked call and are used later
     * by facebookView when the session changes state.
     */
    private Activity activity;
    private OnABAuthListener authCallback;

    /**
     * The session starts as null, so the block below always runs. It restores a session from
     * savedInstanceState or builds a new one for appId and makes it the active session. If a
     * cached token is already loaded, the session opens at once; a session in CREATED or a closed
     * state is opened only when the network is available.
     */
    public void facebookLoginClicked(Activity mContext, String appId,
                                     Bundle savedInstanceState, OnABAuthListener callback) {
        Session session = null;
        activity = mContext;
        authCallback = callback;

        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(mContext, null, this,
                        savedInstanceState);
            }
            if (session == null) {
                session = new Session.Builder(mContext).setApplicationId(
                        appId).build();
            }
            Session.setActiveSession(session);
            // A session whose token was loaded from cache can be opened without asking the user
            // again.
            if (session.getState().equals(
                    SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(mContext)
                        .setCallback(this));
            }
        }
        if (session.getState().equals(SessionState.CREATED)
                || session.getState().equals(
                SessionState.CLOSED_LOGIN_FAILED)
                || session.getState().equals(SessionState.CLOSED)) {
            if (Utilities.isNetworkAvailable(mContext)) {
                // A new CREATED session is neither opened nor closed and is opened directly.
                // CLOSED and CLOSED_LOGIN_FAILED sessions are replaced by openActiveSession with
                // the login UI allowed.
                if (!session.isOpened() && !session.isClosed()) {
                    facebookSessionStarted = true;
                    session.openForRead(new Session.OpenRequest(mContext)
                            .setCallback(this));
                } else {
                    Session.openActiveSession(mContext, true, this);
                    facebookSessionStarted = true;
                }
            } else {
                ((AppsBuilderApplication) mContext.getApplication())
                        .getAbMessageBar(mContext, true)
                        .show("Check your internet connection",
                                "OK",
                                -1, null);
            }
        }
    }

    /**
     * Every session state change is passed to facebookView.
     */
    @Override
    public void call(Session session, SessionState state, Exception exception) {
        facebookView(session);
    }

    /**
     * When the session is open, this marks Facebook auth in preferences, sends the access token to
     * the server on a background thread, and reports SUCCESS at once without waiting for that
     * request.
     */
    private void facebookView(final Session session) {
        if (session.isOpened()) {

            setFacebookPreferences(true);
            // register user profile
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final AppsBuilderApplication app = ((AppsBuilderApplication) activity
                            .getApplication());

                    HashMap<String, String> params = new HashMap<String, String>();
                    // URL is the server base plus the facebook_register pattern formatted with the
                    // app id.
                    String url = app.getServer()
                            + String.format(
                            getString(R.string.facebook_register),
                            AppsBuilderApplication.getAppId(activity));
                    params.put("token", session.getAccessToken());
                    Utilities.getRemoteFile(getApplicationContext(), url,
                            params,
                            new OnAsyncDownloadCompleteListener() {
                                @Override
                                public void onAsyncDownloadComplete(
                                        DownloadData responseData) {
                                    // Stores the "user_profile" field as text. Bad JSON or a
                                    // missing field, where opt returns null and toString throws,
                                    // falls into the empty catch, and the stored profile stays as
                                    // it was.
                                    String sResponse = responseData._result;
                                    try {
                                        JSONObject jResponse = new JSONObject(
                                                sResponse);
                                        app.setUserProfile(
                                                getApplicationContext(),
                                                jResponse
                                                        .opt("user_profile")
                                                        .toString());
                                    } catch (Exception e) {
                                    }
                                }
                            }, false);
                }
            }).start();

            // Reports success as soon as the session is open, while registration may still be
            // running.
            authCallback.onAuthListener(ABResult.SUCCESS);

        } else if (facebookSessionStarted && session.isClosed()) {
        }
    }

    /**
     * Clears the cached token and resets the facebookAuth flag only when the active session is not
     * already closed.
     */
    public void onClickLogout(Activity mContext) {
        AppsBuilderApplication mApplication = (AppsBuilderApplication) mContext
                .getApplication();
        Session session = Session.getActiveSession();
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
            mApplication.setFacebookPreferences(false);
        }
    }

    // ******************** UTILS *********************//

    public static void prepareRunnableMainThread(Activity mContext, Runnable thread) {
        if (mContext != null) {
            mContext.runOnUiThread(thread);
        }
    }

	// ******************** AUTH *********************//

	public void checkAuthApp(final Activity activity, final View mView, JSONObject currentCategory,
                             final OnABAuthListener authListener, final boolean isPageHome) {

		JSONObject pageOption = null;
		JSONObject auth = null;
		boolean pageOptionAuthEnabled = false;
		
		try {
			if(currentCategory != null && currentCategory.has("pageoption")) {
				pageOption = currentCategory.optJSONObject("pageoption");
			}
			if(pageOption != null) {
				auth = pageOption.optJSONObject("auth");
			}
			if(auth != null) {
				pageOptionAuthEnabled = auth.optBoolean("enable", true);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		if (auth != null && pageOptionAuthEnabled)
        {
		    prepareRunnableMainThread(activity, new Runnable() {
		        @Override
		        public void run() {
		            Utilities.checkForAppAuth(activity, mView, authListener, isPageHome);
		        }
		    });
        } else {
			authListener.onAuthListener(ABResult.SUCCESS);
		}
	}

	/**
	 * Turns off both logout button flags only when the app JSON has a pageoption without "auth";
	 * with no pageoption the stored flags stay as they are. A null app JSON raises an exception
	 * that the catch below logs.
	 */
	public void checkForAuth(Activity activity) {

        // Check if the app pageoption contains "auth" options

        final JSONObject jsonApp = getJsonApp(activity);
        try {
            JSONObject pageoption = jsonApp.optJSONObject("pageoption");
            if(pageoption != null) {
                // without "auth" options the logout button is disabled
                if (!pageoption.has("auth")) {
                    setButtonLogout(activity, false, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    /**
     * The prompt appears only when the API reports the list as enabled and the user has not
     * already answered. Either answer sets the registered flag, so it is not shown again. An
     * invalid email shows a retry message and leaves the dialog open without calling callback.
     */
    public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
        // check if the mailing list is enabled via API
        JSONObject mailingList = Utilities.getMailingListEnabled(activity);
        if (mailingList != null && mailingList.optBoolean("enable", false) && !getMailingListRegistered()) {
            final String mailingListMessageThanks = mailingList.optString("message_thx","");
            final String mailingListMessage = mailingList.optString("message","");
            final Runnable yesClick = new Runnable() {
                @Override
                public void run() {
                    Utilities.hideSoftwareKeyboard(activity);
                    boolean cancel = false;
                    // Reads the field through the activity, so it finds the dialog view only once
                    // that view is attached to the activity's view tree.
                    EditText lEmail = activity.findViewById(R.id.email);
                    String email = lEmail.getText().toString();
                    EmailValidator validator = EmailValidator.getInstance();
                    // Null from getText().toString() cannot occur, so this check rejects empty
                    // input and anything EmailValidator does not accept.
                    if (TextUtils.isEmpty(email) || !validator.isValid(email)) {
                        cancel = true;
                    }
                    MessageBar mMessageBar = AppsBuilderApplication.this.getAbMessageBar(activity, false);
                    if (cancel) {
                        mMessageBar.show("Please insert a valid email.",
                                "RETRY",
                                -1,
                                new MessageBar.OnMessageClickListener() {
                                    @Override
                                    public void onMessageClick() {

                                    }
                                });
                    } else {
                        // disable dialog pop up
                        setMailingListRegistered(true);
                        // Hiding the login view closes the dialog only on the success path.
                        activity.findViewById(R.id.login).setVisibility(View.GONE);
                        HashMap<String, String> params = new HashMap<String, String>();
                        String sUrl = AppsBuilderApplication.this.getServer()
                                + activity
                                .getString(R.string.mailing_list_register);
                        params.put("email", email);
                        // The request runs without a listener, and the registered flag is already
                        // stored, so a failed request is not retried.
                        Utilities.getRemoteFile(activity, sUrl, params, null, false);
                        // callback runs only after the user taps OK on the thank-you message.
                        mMessageBar.show(
                                mailingListMessageThanks,
                                "OK",
                                -1,
                                new MessageBar.OnMessageClickListener() {
                                    @Override
                                    public void onMessageClick() {
                                        callback.callback(ABResult.SUCCESS);
                                    }
                                });
                    }
                }
            };
            // Declining counts as done: it stores the flag and continues at once with SUCCESS.
            final Runnable noClick = new Runnable() {
                @Override
                public void run() {
                    // disable dialog pop up
                    setMailingListRegistered(true);
                    callback.callback(ABResult.SUCCESS);
                }
            };
            // The dialog view is built and filled on the UI thread; prepareRunnableAuth connects
            // it to the yes and no runnables.
            prepareRunnableMainThread(activity,  new Runnable () {
                @Override
                public void run() {
                    View view = Utilities.inflateLoginView(activity);
                    Utilities.prepareDialogStyle(activity, view);
                    TextView lMessage = view.findViewById(R.id.message);
                    EditText lEmail = view.findViewById(R.id.email);
                    lMessage.setText(mailingListMessage);
                    lEmail.setHint("email@");
                    lEmail.setText("");
                    lEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    lEmail.setVisibility(View.VISIBLE);
                    Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);
                }
            });
        } else {
            callback.callback(ABResult.SUCCESS);
        }
    }

	/**
	 * Fetches the promo message for this app id. An empty message continues at once; otherwise the
	 * HTML is shown in a WebView over the activity content, and callback runs when the user taps
	 * OK. Any exception while handling the response, such as bad JSON, also reports SUCCESS, so
	 * startup is never held up here.
	 */
	public void promoPopup(final Activity activity, final OnJobCompleteListener callback) {
        Utilities.hideSoftwareKeyboard(activity);
        AppsBuilderApplication mApplication = (AppsBuilderApplication)activity.getApplication();
        String url = mApplication.getServer() + String.format(activity.getString(R.string.get_promo_popup), getAppId(activity));
        Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {
            @Override
            public void onAsyncDownloadComplete(DownloadData data) {
                try {
                    JSONObject jsonResult = new JSONObject(data._result);
                    final String content = jsonResult.optString("message");
                    if (TextUtils.isEmpty(content)) {
                        callback.callback(ABResult.SUCCESS);
                    } else {
                        final ViewGroup container = activity.findViewById(android.R.id.content);
                        // Posting to the content view runs the inflation on the UI thread.
                        container.post(new Runnable() {
                            @Override
                            public void run() {
                                AppsBuilderApplication mApplication = ((AppsBuilderApplication)activity.getApplication());
                                // Inflating with container as root attaches the layout and returns
                                // the container, so the lookups below search the whole content
                                // view.
                                View mInflateLayout = activity.getLayoutInflater().inflate(R.layout.promopopup, container);
                                final View mContainer = mInflateLayout.findViewById(R.id.promopopupContainer);
                                mContainer.setVisibility(View.VISIBLE);
                                WebView mWebView = mContainer.findViewById(R.id.content);
                                TextView mButton = mContainer.findViewById(R.id.mbButton);
                                mButton.setText("OK");
                                mButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mContainer.setVisibility(View.INVISIBLE);
                                        callback.callback(ABResult.SUCCESS);
                                    }
                                });
                                // The server URL is the base URL, so relative links in the HTML
                                // resolve against it.
                                mWebView.loadDataWithBaseURL(mApplication.getServer(), content, "text/html", "utf-8", null);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.callback(ABResult.SUCCESS);
                }
            }
        }, false);
	}

    /**
     * _Position is a path of indices: the first picks an entry in "categories", and each next one
     * picks an entry in the previous node's "child" array. For [2,0], categories[2].child[0] gets
     * its "child" replaced by _NewChild. The change is made on the cached object from getJsonApp
     * and is not written to preferences; a null or empty path does nothing.
     */
    public void addContentToTree(Activity mContext, ArrayList<Integer> _Position, JSONArray _NewChild) {
        if (_Position == null || _Position.size() == 0) {
            return;
        } else {
            try {
                JSONArray mChild = getJsonApp(mContext).getJSONArray("categories");
                for (int i = 0; i < _Position.size() - 1; i++) {
                    mChild = mChild.getJSONObject(_Position.get(i)).getJSONArray("child");
                }
                // put replaces any existing "child" array rather than appending to it.
                mChild.getJSONObject(_Position.get(_Position.size() - 1)).put("child", _NewChild);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param _Position at a certain @_Position you go down in the tree to get exactly the matching Json node
     * @return JsonObject
     */
    public static JSONObject getABCategory(Activity mContext, ArrayList<Integer> _Position) {
        JSONObject jsonObject = getJsonApp(mContext);
        if (_Position == null || _Position.size() == 0) {
            return jsonObject;
        } else {
            try {
                try {
                    JSONArray mChild = jsonObject.getJSONArray("categories");
                    for (int i = 0; i < _Position.size() - 1; i++) {
                        mChild = mChild.getJSONObject(_Position.get(i)).getJSONArray("child");
                    }
                    jsonObject = mChild.getJSONObject(_Position.get(_Position.size() - 1));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    jsonObject = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                jsonObject = null;
            }
            return jsonObject;
        }
    }

	/**
	 * Stored under "facebookAuth": facebookView sets it to true when the session opens, and
	 * onClickLogout clears it.
	 */
	public void setFacebookPreferences(boolean isChecked) {
		SharedPreferences mSettings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		mSettings.edit().putBoolean("facebookAuth", isChecked).commit();
	}

	public boolean getFacebookAuthenticate() {
		SharedPreferences mSettings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return mSettings.getBoolean("facebookAuth", false);
	}

	/**
	 * mailingList sets this to true after either answer so it does not prompt again.
	 */
	public void setMailingListRegistered(boolean isChecked) {
		SharedPreferences mSettings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		mSettings.edit().putBoolean("mailing_list", isChecked).commit();
	}

	public boolean getMailingListRegistered() {
		SharedPreferences mSettings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return mSettings.getBoolean("mailing_list", false);
	}

    /**
     * Created on first call and then reused, so all screens share one player.
     */
    public FFmpegMediaPlayer getMediaPlayer() {
        if (player == null) {
            player = new FFmpegMediaPlayer();
        }
        return player;
    }

    /**
     * FAILED when the JSON is null, has no "categories", or has an empty categories array;
     * otherwise SUCCESS.
     */
    public ABResult checkForIntegrity(Activity mContext, JSONObject mJsonApp) {
        // verify if at least we have at least one category
        ABResult result = ABResult.SUCCESS;
        if (mJsonApp == null || !mJsonApp.has("categories") || mJsonApp.optJSONArray("categories").length() <= 0) {
            result = ABResult.FAILED;
        }

        return result;
    }

    public void logout(Activity mContext, OnAsyncDownloadCompleteListener callback) {
        Utilities.logout(mContext, callback);
    }

    /**
     * With no beacons, reports SUCCESS at once. Otherwise it disables every stored beacon, then
     * updates the rows whose id appears in the JSON and adds the rest, so rows missing from the
     * JSON stay disabled. For example, stored ids {1,2} and JSON ids {2,3} leave 1 disabled,
     * update 2 and add 3.
     */
    public void beacons(final Activity mContext, final OnJobCompleteListener callback)  {

        // Check if the application as some iBeacons
        if(!AppsBuilderApplication.hasBeacons(mContext)) {
            callback.callback(ABResult.SUCCESS);
        } else {

            // Get current json
            JSONObject json = getJsonApp(getApplicationContext());

            // Get current beacons array and set in database
            JSONArray ibeacons = json.optJSONArray("beacons");

            // Insert each iBeacon into the database
            if(ibeacons != null && ibeacons.length() > 0) {

                List<Integer> ids = new ArrayList<Integer>();

                // update database and disable all
                DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
                dbHelper.open();
                // Disabling all rows first is what turns off beacons that the server no longer
                // lists.
                dbHelper.disableAllBeacons();

                // Get beacons ids
                Cursor c = dbHelper.getAllBeacons();
                while(c.moveToNext()) {
                    ids.add(c.getInt(c.getColumnIndex("_id")));
                }
                c.close();

                for(int x = 0; x < ibeacons.length(); x++) {
                    JSONObject ibeacon = ibeacons.optJSONObject(x);
                    // optInt returns 0 for a missing id, so such entries are matched or added
                    // under id 0.
                    if(ids.contains(ibeacon.optInt("id"))) {
                        dbHelper.updateBeacon(ibeacon.optInt("id"),
                                ibeacon.optBoolean("enabled"),
                                ibeacon.optString("uuid"),
                                ibeacon.optInt("major"),
                                ibeacon.optInt("minor"),
                                ibeacon.optDouble("longitude"),
                                ibeacon.optDouble("latitude"),
                                ibeacon.optString("message"),
                                ibeacon.optString("redirect_url"),
                                ibeacon.optString("distance"),
                                ibeacon.optInt("timeout"));
                    } else {
                        dbHelper.addBeacon(ibeacon.optInt("id"),
                                ibeacon.optBoolean("enabled"),
                                ibeacon.optString("uuid"),
                                ibeacon.optInt("major"),
                                ibeacon.optInt("minor"),
                                ibeacon.optDouble("longitude"),
                                ibeacon.optDouble("latitude"),
                                ibeacon.optString("message"),
                                ibeacon.optString("redirect_url"),
                                ibeacon.optString("distance"),
                                ibeacon.optInt("timeout"));
                    }
                }
                // Closed before the Bluetooth check so the database is not held open while that
                // check runs.
                dbHelper.close();

                // check Bluetooth before init the services
                Utilities.verifyBluetooth(mContext, new OnSuccessListener() {
                    @Override
                    public void callback(boolean response) {
                        callback.callback(ABResult.SUCCESS);
                    }
                });
            }
        }
    }

    /**
     * Written by the Facebook registration response; enabledUserProfile reads it back.
     */
    public void setUserProfile(Context mContext, String profile) {
        SharedPreferences mSettings = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        mSettings.edit().putString("user_profile", profile).commit();
    }

    public String getUserProfile(Context mContext) {
        SharedPreferences mSettings = mContext.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        return mSettings.getString("user_profile", "");
    }

    /**
     * Treats any stored text of four or more characters as a profile: "" and "{}" give false,
     * while a non-empty JSON object gives true.
     */
    public boolean enabledUserProfile(Context mContext) {
        String profile = getUserProfile(mContext);
        return profile.length() > 3;
    }

}
