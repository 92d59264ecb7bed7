/*
 * Runs the launcher activity under Robolectric against a JDK HttpServer bound to the baseurl
 * string's port, so the app's own request code reaches this test. The server records each request
 * as its path, a space and the raw body, and answers from replies, giving 404 with no body for
 * unknown paths. Tests register replies before start, then poll with waitFor, which sleeps and
 * idles the main looper so that posted listeners run. setUp clears the static app JSON first and
 * seeds an empty promo, so start finishes without opening the popup.
 */
package com.minoza;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.Session;
import com.minoza.AppsBuilderApplication.ABResult;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each job of the app, as a screen calls it, against a server on this machine at baseurl's port.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsBuilderApplicationTest {

    /**
     * Concurrent collections, because the server thread writes to them while the test thread
     * reads.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> replies = new ConcurrentHashMap<>();
    /**
     * Callback results, in the order they arrive.
     */
    private final List<ABResult> results = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private AppsBuilderApplication app;
    private AppsBuilderMain main;

    /** As in a new process: no app JSON in memory. */
    private static void forgetJsonApp() throws Exception {
        // Reached through reflection because the field is private. Once it is cleared, the next
        // read falls back to the stored JSON, as appJsonLookupAndTree checks.
        Field jsonApp = AppsBuilderApplication.class.getDeclaredField("jsonApp");
        jsonApp.setAccessible(true);
        jsonApp.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        forgetJsonApp();
        // The port comes from baseurl, so urls built from the server base reach this server. A
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(new URL(baseUrl()).getPort()), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // Unknown paths answer 404. A zero-length body is sent with length -1, which
            // HttpServer takes to mean no body.
            byte[] body = replies.getOrDefault(path, new byte[0]);
            exchange.sendResponseHeaders(replies.containsKey(path) ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // An empty promo message is the default, and it ends the promo step without showing the
        // popup.
        reply("/api/1234/promo", "{\"message\":\"\"}");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String baseUrl() {
        return RuntimeEnvironment.getApplication().getString(R.string.baseurl);
    }

    private void reply(String path, String body) {
        replies.put(path, body.getBytes(UTF_8));
    }

    private void start(Intent intent) {
        // setup runs onCreate through onResume, so start's chain of steps begins here.
        main = Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
        app = (AppsBuilderApplication) main.getApplication();
    }

    private boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about five seconds. Each round sleeps for the server thread
        // and then idles the main looper so posted callbacks run. The method returns the final
        // check.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return done.getAsBoolean();
    }

    private boolean sent(String path, String param) {
        // Matches a request on its exact path plus one exact encoded pair. The space after the
        // path stops a longer path that shares the prefix from matching.
        return requests.stream().anyMatch(r -> r.startsWith(path + " ")
                && Arrays.asList(r.substring(path.length() + 1).split("&")).contains(param));
    }

    private boolean shown(int id) {
        View view = main.findViewById(id);
        // isShown is true only when the view and all of its ancestors are visible.
        return view != null && view.isShown();
    }

    private String barText() {
        // Null while the bar is hidden, so a hidden bar never matches any expected text.
        return shown(R.id.messageBar) ? ((TextView) main.findViewById(R.id.mbMessage)).getText().toString() : null;
    }

    /**
     * Searching inside the login view avoids matching the same id elsewhere on the screen.
     */
    private void type(int id, String text) {
        ((EditText) main.findViewById(R.id.login).findViewById(id)).setText(text);
    }

    private void click(int id) {
        main.findViewById(R.id.login).findViewById(id).performClick();
    }

    @Test
    public void startRegistersDeviceAndShowsPromo() throws Exception {
        // Overrides the empty promo seeded in setUp.
        reply("/api/1234/promo", "{\"message\":\"<b>Sale</b>\"}");
        // Sets a known ANDROID_ID so the registration's device_id value can be checked.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-1");
        start(null);
        // Waits for the popup, then checks that registration sent device-1 and that the popup's
        // WebView received the message HTML.
        assertTrue(waitFor(() -> shown(R.id.promopopupContainer)));
        assertTrue(sent("/api/1234/device", "device_id=device-1"));
        assertEquals("<b>Sale</b>", shadowOf((WebView) main.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void pushLaunchShowsOnlyThePush() throws Exception {
        start(new Intent().putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "News!"));
        // A fixed sleep, because there is nothing to wait for: the point is that no request
        // arrives in that time.
        Thread.sleep(500);
        assertEquals("News!", barText());
        assertTrue(requests.isEmpty());
    }

    @Test
    public void startWithoutCategoriesSaysSoAndStops() throws Exception {
        // Stored before start, so getJsonApp finds empty categories and the integrity check fails.
        AppsBuilderApplication.setJsonApp(RuntimeEnvironment.getApplication(),
                new JSONObject("{\"categories\":[]}"));
        start(null);
        assertEquals("This app has no content.", barText());
        // Exactly one request still arrives, because start returns before auth and the later
        // steps.
        assertTrue(waitFor(() -> !requests.isEmpty()));
        assertEquals(1, requests.size());
    }

    @Test
    public void appJsonLookupAndTree() throws Exception {
        start(null);
        JSONObject shipped = AppsBuilderApplication.getJsonApp(main);
        // Index paths pick categories: [0] is the first top-level one, titled Home in the shipped
        // JSON.
        assertEquals("Home", AppsBuilderApplication.getABCategory(main, new ArrayList<>(Arrays.asList(0))).getString("title"));
        // getJsonApp also stores the JSON under the json key in the shared preferences.
        assertEquals(shipped.toString(), main.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES,
                Context.MODE_PRIVATE).getString("json", null));
        // Hangs the array under category [0], so the path [0, 0] reaches the new Leaf.
        app.addContentToTree(main, new ArrayList<>(Arrays.asList(0)), new JSONArray("[{\"title\":\"Leaf\"}]"));
        assertEquals("Leaf", AppsBuilderApplication.getABCategory(main, new ArrayList<>(Arrays.asList(0, 0))).getString("title"));
        assertEquals(ABResult.SUCCESS, app.checkForIntegrity(main, shipped));
        assertEquals(ABResult.FAILED, app.checkForIntegrity(main, new JSONObject()));
        AppsBuilderApplication.setJsonApp(main, new JSONObject("{\"categories\":[{\"title\":\"Stored\"}]}"));
        // With memory cleared, the JSON is read back from the preferences, so the title Stored
        // comes from there.
        forgetJsonApp();
        assertEquals("Stored", AppsBuilderApplication.getABCategory(main, new ArrayList<>(Arrays.asList(0))).getString("title"));
    }

    private void checkAuth() throws Exception {
        // A page with auth enabled and no stored login makes checkAuthApp show the login view. The
        // true marks the home page.
        app.checkAuthApp(main, null, new JSONObject("{\"pageoption\":{\"auth\":{\"enable\":true}}}"),
                result -> results.add(result), true);
    }

    @Test
    public void pageLoginStoresTheLogin() throws Exception {
        reply("/api/login", "{\"success\":true}");
        start(null);
        checkAuth();
        assertTrue(shown(R.id.password));
        type(R.id.email, "ann@example.com");
        type(R.id.password, "secret");
        click(R.id.yes);
        assertTrue(waitFor(() -> results.contains(ABResult.SUCCESS)));
        // The @ in the email is form-encoded as %40.
        assertTrue(sent("/api/login", "email=ann%40example.com") && sent("/api/login", "password=secret"));
        assertFalse(shown(R.id.login));
        assertNotEquals(-1, app.getTimeoutAuthentication(main));
        assertTrue(app.getButtonLogoutEnabled(main) && app.isButtonMenuLogoutHome(main));
        results.clear();
        // With the login stored, a second check answers SUCCESS at once, without the view.
        checkAuth();
        assertEquals(Arrays.asList(ABResult.SUCCESS), results);
        // A pageoption without auth makes checkForAuth turn the logout button off.
        AppsBuilderApplication.setJsonApp(main, new JSONObject("{\"pageoption\":{}}"));
        app.checkForAuth(main);
        assertFalse(app.getButtonLogoutEnabled(main));
    }

    @Test
    public void pageLoginRefusedKeepsTheViewAndNoFails() throws Exception {
        reply("/api/login", "{\"success\":false}");
        start(null);
        checkAuth();
        // Empty fields are enough, because the server's false reply decides the outcome.
        click(R.id.yes);
        assertTrue(waitFor(() -> "Login failed".equals(barText())));
        assertTrue(shown(R.id.login));
        assertEquals(-1, app.getTimeoutAuthentication(main));
        // The no button answers FAILED and hides the view.
        click(R.id.no);
        assertEquals(Arrays.asList(ABResult.FAILED), results);
        assertFalse(shown(R.id.login));
    }

    @Test
    public void logoutFromTheMenuClearsLoginAndFacebook() throws Exception {
        reply("/api/logout", "{\"success\":true}");
        start(null);
        // Puts the app in a logged-in state, both stored and for the home menu.
        app.setTimeoutAuthentication(main);
        app.setButtonLogout(main, true, true);
        // Logs in to Facebook as well, so the menu logout must also end that session.
        app.facebookLoginClicked(main, "fb-app", null, result -> results.add(result));
        // Clicking through the shadow runs onOptionsItemSelected, just as a user's tap would.
        assertTrue(shadowOf(main).clickMenuItem(AppsBuilderApplication.MENU_LOGOUT));
        // Waits until the logout request reaches the server, recognised by its device_id pair.
        assertTrue(waitFor(() -> sent("/api/logout", "device_id=")));
        assertEquals(-1, app.getTimeoutAuthentication(main));
        assertFalse(app.getButtonLogoutEnabled(main));
        assertFalse(app.getFacebookAuthenticate());
    }

    @Test
    public void facebookLoginRegistersTheTokenAndStoresTheProfile() throws Exception {
        reply("/api/1234/facebook", "{\"user_profile\":{\"name\":\"Ann\"}}");
        start(null);
        app.facebookLoginClicked(main, "fb-app", null, result -> results.add(result));
        // SUCCESS arrives synchronously, before the server replies; the profile is stored later.
        assertEquals(Arrays.asList(ABResult.SUCCESS), results);
        assertTrue(app.getFacebookAuthenticate());
        assertTrue(waitFor(() -> app.enabledUserProfile(main)));
        assertEquals("{\"name\":\"Ann\"}", app.getUserProfile(main));
        // The token sent is the access token of the active Facebook session.
        assertTrue(sent("/api/1234/facebook", "token=" + Session.getActiveSession().getAccessToken()));
    }

    @Test
    public void facebookWithoutNetworkOnlySaysSo() throws Exception {
        start(null);
        // Removes the active network so that isNetworkAvailable reports false.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.facebookLoginClicked(main, "fb-app", null, result -> results.add(result));
        assertEquals("Check your internet connection", barText());
        assertTrue(results.isEmpty());
        assertFalse(app.getFacebookAuthenticate());
    }

    @Test
    public void mailingListChecksTheEmailThenRegistersIt() throws Exception {
        reply("/api/mailing_list", "{\"success\":true}");
        // One empty category passes integrity, and the enabled mailing list supplies both
        // messages.
        AppsBuilderApplication.setJsonApp(RuntimeEnvironment.getApplication(), new JSONObject(
                "{\"categories\":[{}],\"mailing_list\":{\"enable\":true,\"message\":\"Join\",\"message_thx\":\"Thanks\"}}"));
        start(null);
        // The mailing list reuses the login view, showing its own message and no password field.
        assertTrue(waitFor(() -> shown(R.id.login)));
        assertEquals("Join", ((TextView) main.findViewById(R.id.message)).getText().toString());
        assertFalse(shown(R.id.password));
        type(R.id.email, "not-an-email");
        // The invalid email is rejected on the device with a message, and the view stays up.
        click(R.id.yes);
        assertEquals("Please insert a valid email.", barText());
        assertTrue(shown(R.id.login));
        type(R.id.email, "ann@example.com");
        click(R.id.yes);
        assertTrue(waitFor(() -> sent("/api/mailing_list", "email=ann%40example.com")));
        // Only one request reached the server, so the invalid email was never sent.
        assertEquals(1, requests.stream().filter(r -> r.startsWith("/api/mailing_list")).count());
        assertEquals("Thanks", barText());
        assertTrue(app.getMailingListRegistered());
    }

    @Test
    public void promoPopupWaitsForOkUnlessEmpty() throws Exception {
        start(null);
        // With the seeded empty promo, SUCCESS comes without the popup.
        app.promoPopup(main, result -> results.add(result));
        assertTrue(waitFor(() -> results.contains(ABResult.SUCCESS)));
        assertFalse(shown(R.id.promopopupContainer));
        results.clear();
        reply("/api/1234/promo", "{\"message\":\"<p>Hi</p>\"}");
        app.promoPopup(main, result -> results.add(result));
        assertTrue(waitFor(() -> shown(R.id.promopopupContainer)));
        // When there is a message, no result arrives until the popup's button is pressed.
        assertTrue(results.isEmpty());
        main.findViewById(R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
        assertEquals(Arrays.asList(ABResult.SUCCESS), results);
        assertFalse(shown(R.id.promopopupContainer));
    }

    @Test
    public void beaconsUpdateAddAndDisable() throws Exception {
        start(null);
        AppsBuilderApplication.setJsonApp(main, new JSONObject(
                "{\"beacons\":[{\"id\":1,\"enabled\":true,\"uuid\":\"a\"},{\"id\":2,\"enabled\":true,\"uuid\":\"b\"}]}"));
        // The first sync adds beacons 1 and 2.
        app.beacons(main, result -> results.add(result));
        // The second list changes beacon 1's uuid, drops beacon 2 and adds beacon 3.
        AppsBuilderApplication.setJsonApp(main, new JSONObject(
                "{\"beacons\":[{\"id\":1,\"enabled\":true,\"uuid\":\"a2\"},{\"id\":3,\"enabled\":true,\"uuid\":\"c\"}]}"));
        assertTrue(AppsBuilderApplication.hasBeacons(main));
        app.beacons(main, result -> results.add(result));
        assertEquals(Arrays.asList(ABResult.SUCCESS, ABResult.SUCCESS), results);
        DBBeaconsAdapter db = new DBBeaconsAdapter(main).open();
        Cursor c = db.getAllBeacons();
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            rows.append(c.getInt(c.getColumnIndex("_id"))).append(c.getString(c.getColumnIndex("uuid")))
                    .append(c.getInt(c.getColumnIndex("enabled"))).append(' ');
        }
        db.close();
        // Each row reads as id, uuid and enabled flag: 1 updated to a2, 2 kept but disabled, and 3
        // added as enabled.
        assertEquals("1a21 2b0 3c1 ", rows.toString());
    }

    @Test
    public void imagesAreFetchedOnceThenServedFromMemory() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4x4 PNG, so Volley can decode the response.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        replies.put("/logo.png", png.toByteArray());
        start(null);
        List<Bitmap> loaded = new CopyOnWriteArrayList<>();
        ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null) {
                    loaded.add(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
        // The first get fetches the image over the network.
        AppsBuilderApplication.getImageLoader(main).get(baseUrl() + "logo.png", listener);
        assertTrue(waitFor(() -> !loaded.isEmpty()));
        // The second get returns the bitmap at once from the memory cache, and the server saw only
        // one request.
        assertNotNull(AppsBuilderApplication.getImageLoader(main).get(baseUrl() + "logo.png", listener).getBitmap());
        assertEquals(1, requests.stream().filter(r -> r.startsWith("/logo.png")).count());
    }

    @Test
    public void locationComesFromTheLocationManager() throws Exception {
        start(null);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.5);
        location.setLongitude(9.2);
        location.setTime(System.currentTimeMillis());
        // Feeds a GPS fix to the shadow LocationManager, and the client's last location reads it
        // back.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        assertEquals(45.5, AppsBuilderApplication.getGoogleServicesLocationClient(main).getLastLocation().getLatitude(), 0);
    }

    @Test
    public void storedSettingsFollowTheirRules() throws Exception {
        start(null);
        // Setting a different url leaves the server at baseurl.
        app.setServer(main, "http://elsewhere/");
        assertEquals(baseUrl(), app.getServer());
        // The feed can be read back by the returned key, yet that key never appears in the shared
        // preferences.
        String key = app.setNextFeed(main, new JSONObject("{\"feed\":1}"));
        assertEquals(1, app.getFeed(main, key).getInt("feed"));
        assertFalse(main.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).contains(key));
        // Answers true on the first call only.
        assertTrue(app.isFirstStart(main));
        assertFalse(app.isFirstStart(main));
        AppsBuilderApplication.setParseInfo(main, "id", "key");
        assertEquals("key", app.getParseInfo(main).getString("client_key"));
        // Nulls clear the Parse info to an empty object.
        AppsBuilderApplication.setParseInfo(main, null, null);
        assertEquals(0, app.getParseInfo(main).length());
        // The null middle value is left out of the Urbanairship JSON.
        AppsBuilderApplication.setUrbanairshipInfo(main, "sender", null, "secret");
        assertEquals("{\"gcm_sender\":\"sender\",\"app_secret\":\"secret\"}", app.getUrbanairshipInfo(main).toString());
        // An empty profile object does not enable the profile.
        app.setUserProfile(main, "{}");
        assertFalse(app.enabledUserProfile(main));
    }

    @Test
    public void messageBarHidesAndMediaPlayerIsShared() throws Exception {
        start(null);
        app.getAbMessageBar(main, true).show("Hello", "OK", -1, null);
        // A cancelable bar hides when its message is tapped.
        main.findViewById(R.id.mbMessage).performClick();
        assertFalse(shown(R.id.messageBar));
        // A non-cancelable bar ignores taps on the message, while its button hides the bar and
        // then runs the listener.
        app.getAbMessageBar(main, false).show("Stay", "GO", -1, () -> results.add(ABResult.SUCCESS));
        main.findViewById(R.id.mbMessage).performClick();
        assertEquals("Stay", barText());
        main.findViewById(R.id.messageBar).findViewById(R.id.mbButton).performClick();
        assertFalse(shown(R.id.messageBar));
        assertEquals(Arrays.asList(ABResult.SUCCESS), results);
        // getMediaPlayer returns the same player on every call.
        assertSame(app.getMediaPlayer(), app.getMediaPlayer());
    }
}
