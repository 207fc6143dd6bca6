/*
 * Drives MainActivity under Robolectric against a local HTTP server for the menu API. It checks
 * the channel menu, home, back and up navigation, push-notification settings, link routing, page
 * and renderer failures, fullscreen video, web permission requests, popup windows and the
 * JavaScript bridge. Before each test a server with two menu entries starts, and its URL goes into
 * the system property ee.fm.err.apiUrl; after each test that server stops. Launches within one
 * test share the same application, so saved preferences carry over from one launch to the next.
 */
package ee.fm.err;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

import apistub.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This is the page the activity is expected to load at launch and whenever it goes home, and
     * visit puts it first in the history.
     */
    private static final String HOME = "https://app.err.ee/";
    /**
     * The field is replaced by serve, so stopApi stops whichever server the current test last
     * started.
     */
    private ApiServer api;

    @Before
    public void startApi() throws Exception {
        serve("UUDISED", "https://www.err.ee/uudised", "SPORT", "https://sport.err.ee/");
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /**
     * Takes alternating names and URLs. With none given, the menu endpoint answers 404, which
     * menuApiErrorKeepsBuiltInEntries relies on.
     */
    private void serve(String... menu) throws Exception {
        // Stops the server from startApi before a test replaces it with one serving its own menu.
        if (api != null) {
            api.stop();
        }
        api = new ApiServer(menu);
        System.setProperty("ee.fm.err.apiUrl", api.url());
    }

    /**
     * Polls up to 200 times with 25 ms pauses, about five seconds in all. After each pause it runs
     * queued main-looper work, so results posted back from background threads get delivered. The
     * final assert fails the test if the condition never became true.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static MainActivity launch(Intent intent) {
        // setup runs create, start and resume and makes the window visible. Idling afterwards runs
        // anything the activity posted during startup.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private MainActivity launchWithServedMenu() throws InterruptedException {
        MainActivity activity = launch(null);
        // Menu loading is asynchronous; a count of 2 means the two entries served by startApi have
        // reached the list.
        waitFor(() -> list(activity).getCount() == 2);
        return activity;
    }

    private static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.listView);
    }

    private static WebView web(MainActivity activity) {
        return activity.findViewById(R.id.webView1);
    }

    private static ShadowWebView shadowWeb(MainActivity activity) {
        return shadowOf(web(activity));
    }

    private static WebViewClient client(MainActivity activity) {
        return shadowWeb(activity).getWebViewClient();
    }

    private static WebChromeClient chrome(MainActivity activity) {
        return shadowWeb(activity).getWebChromeClient();
    }

    private static MenuItem toolbarItem(MainActivity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().findItem(id);
    }

    /**
     * Compares icons by the drawable resource each was created from.
     */
    private static int iconOf(MenuItem item) {
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    private static boolean upShown(MainActivity activity) {
        // The up arrow counts as shown while DISPLAY_HOME_AS_UP is set in the action bar's display
        // options.
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    /** The page history after the home page and then url. */
    private static void visit(MainActivity activity, String url) {
        // Two entries make canGoBack true with exactly one step back, as after following a link
        // from the home page.
        shadowWeb(activity).pushEntryToHistory(HOME);
        shadowWeb(activity).pushEntryToHistory(url);
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // Sends only an ACTION_DOWN at (1, 1), with no matching ACTION_UP.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void launchLoadsHomePageAndShowsServedMenu() throws Exception {
        MainActivity activity = launchWithServedMenu();

        assertEquals(HOME, shadowWeb(activity).getLastLoadedUrl());
        // The test expects entries to keep the order the server sent them in.
        assertEquals("UUDISED", ((MenuElement) list(activity).getItemAtPosition(0)).getName());
        assertEquals("SPORT", ((MenuElement) list(activity).getItemAtPosition(1)).getName());
    }

    @Test
    public void menuApiErrorKeepsBuiltInEntries() throws Exception {
        // Restarts the server with no menu, so the menu request gets a 404.
        serve();
        MainActivity activity = launch(null);
        // Waiting for the request shows the fetch happened. The sleep and idle then give the
        // failed response time to reach the main thread before the list is checked.
        waitFor(() -> api.requests.contains("/api/mobile/getErrAppMenu"));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        // Nine entries starting with ETV is the built-in list the activity is expected to keep
        // when the API answers with an error.
        assertEquals(9, list(activity).getCount());
        assertEquals("ETV", ((MenuElement) list(activity).getItemAtPosition(0)).getName());
    }

    @Test
    public void channelMenuShowsHidesAndOpensEntries() throws Exception {
        MainActivity activity = launchWithServedMenu();
        ListView list = list(activity);

        // The showMenu item toggles the list between VISIBLE and GONE.
        shadowOf(activity).clickMenuItem(R.id.showMenu);
        assertEquals(View.VISIBLE, list.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.showMenu);
        assertEquals(View.GONE, list.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.showMenu);
        // Position 1 is the served SPORT entry; choosing it is expected to load its URL and close
        // the menu.
        list.performItemClick(null, 1, 0);
        assertEquals("https://sport.err.ee/", shadowWeb(activity).getLastLoadedUrl());
        assertEquals(View.GONE, list.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.showMenu);
        // Any touch on the web view is expected to close an open menu.
        touch(web(activity));
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void homeButtonLoadsHomeAndClearsHistoryOnceLoaded() throws Exception {
        MainActivity activity = launch(null);
        // Builds a history of the home page then another page, and reports that page as finished,
        // before the home button is pressed.
        visit(activity, "https://www.err.ee/");
        client(activity).onPageFinished(web(activity), "https://www.err.ee/");
        shadowOf(activity).clickMenuItem(R.id.showMenu);

        activity.findViewById(R.id.homeButton).performClick();
        assertEquals(HOME, shadowWeb(activity).getLastLoadedUrl());
        assertEquals(View.GONE, list(activity).getVisibility());
        // Back history is still there right after the click; it is expected to clear only once the
        // home page reports finished, which is checked next.
        assertTrue(web(activity).canGoBack());

        client(activity).onPageFinished(web(activity), HOME);
        assertFalse(web(activity).canGoBack());
    }

    @Test
    public void backGoesBackInHistoryElseFinishes() {
        MainActivity activity = launch(null);
        visit(activity, "https://www.err.ee/");
        shadowOf(activity).clickMenuItem(R.id.showMenu);

        // With history and an open menu, back steps the web view back once, closes the menu and
        // keeps the activity open.
        activity.onBackPressed();
        assertEquals(1, shadowWeb(activity).getGoBackInvocations());
        assertEquals(View.GONE, list(activity).getVisibility());
        assertFalse(activity.isFinishing());

        // After that step the history has nothing left to go back to, so back finishes the
        // activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upFromPushedNewsLoadsHomeAndArrowFollowsPage() {
        String news = "https://www.err.ee/1609000/uudis";
        // A newsUrl extra makes the activity open that article instead of the home page.
        MainActivity activity = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("newsUrl", news));
        assertEquals(news, shadowWeb(activity).getLastLoadedUrl());
        // The up arrow follows the page that started: it is shown for the article and hidden once
        // the home page starts.
        client(activity).onPageStarted(web(activity), news, null);
        assertTrue(upShown(activity));

        // With no history, up loads the home page.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(HOME, shadowWeb(activity).getLastLoadedUrl());
        client(activity).onPageStarted(web(activity), HOME, null);
        assertFalse(upShown(activity));

        // With history, up goes back one step instead of loading. The last loaded URL staying HOME
        // shows that no new load happened.
        visit(activity, "https://www.err.ee/");
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(1, shadowWeb(activity).getGoBackInvocations());
        assertEquals(HOME, shadowWeb(activity).getLastLoadedUrl());
    }

    @Test
    public void firstLaunchTurnsPushOnAndAsksNotificationPermissionOnce() {
        // On its first launch the activity is expected to store push as on, subscribe to the
        // errapp-news topic and ask for POST_NOTIFICATIONS.
        MainActivity first = launch(null);
        assertTrue(first.getSharedPreferences(Config.MY_PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(Config.PUSH_NOTIFICATIONS, false));
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").get(0).msg.startsWith("subscribed to errapp-news"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);

        // Resetting the log isolates the second launch, which must neither subscribe again nor ask
        // for the permission.
        ShadowLog.reset();
        MainActivity later = launch(null);
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").isEmpty());
        assertNull(shadowOf(later).getLastRequestedPermission());
    }

    @Test
    public void settingsTurnsPushOffAndOnAgain() {
        // The first launch does the one-time push setup, so the second gives an activity that
        // starts with push already on.
        launch(null);
        MainActivity activity = launch(null);
        // Clears the first launch's subscribe log, so index 0 below is the unsubscribe from the
        // first toggle.
        ShadowLog.reset();
        MenuItem settings = toolbarItem(activity, R.id.settings);

        // Turning push off must not ask for any permission, which the last check of this block
        // confirms.
        activity.onOptionsItemSelected(settings);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.outline_notifications_off_white_24, iconOf(settings));
        assertEquals("Push teated väljas", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").get(0).msg.startsWith("unsubscribed from errapp-news"));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // A fresh launch shows the off icon, so the off setting is expected to be saved, not just
        // held by the first activity.
        MainActivity relaunched = launch(null);
        assertEquals(R.drawable.outline_notifications_off_white_24, iconOf(toolbarItem(relaunched, R.id.settings)));

        activity.onOptionsItemSelected(settings);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.outline_notifications_white_24, iconOf(settings));
        assertEquals("Push teated sees", ShadowToast.getTextOfLatestToast());
        // Index 1 is used because index 0 holds the unsubscribe logged by the first toggle.
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").get(1).msg.startsWith("subscribed to errapp-news"));
        // Turning push back on asks for POST_NOTIFICATIONS again.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void linksOpenOutsideOrStayInWebView() {
        MainActivity activity = launch(null);
        WebViewClient client = client(activity);
        WebView web = web(activity);
        // Drops activities started during launch, so each getNextStartedActivity below sees only
        // what one link started.
        shadowOf(activity).clearNextStartedActivities();

        // mailto links are handed off as ACTION_SENDTO with the address as data, and returning
        // true keeps the web view from loading them.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:uudised@err.ee"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:uudised@err.ee", mail.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(web, "fb-messenger://share?link=https%3A%2F%2Fwww.err.ee%2F1%3Fa%3Db"));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("com.facebook.orca", share.getPackage());
        assertEquals("https://www.err.ee/1?a=b", share.getStringExtra(Intent.EXTRA_TEXT));

        // Store URLs are expected to open outside the app through ACTION_VIEW with the URL as
        // data.
        String store = "https://play.google.com/store/apps/developer?id=ERR";
        assertTrue(client.shouldOverrideUrlLoading(web, store));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(store, view.getDataString());

        shadowOf(activity).clickMenuItem(R.id.showMenu);
        // A messenger link without a link parameter, and an ordinary web link, both stay in the
        // web view, yet each still closes the menu; no activity is started for either.
        assertFalse(client.shouldOverrideUrlLoading(web, "fb-messenger://share"));
        assertEquals(View.GONE, list(activity).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.showMenu);
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.err.ee/2"));
        assertEquals(View.GONE, list(activity).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With checkActivities on, Robolectric throws ActivityNotFoundException for intents
        // nothing resolves. These calls therefore check that a missing handler still leaves the
        // link consumed and returning true.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:uudised@err.ee"));
        assertTrue(client.shouldOverrideUrlLoading(web, store));
    }

    @Test
    public void pageEventsWarnOfflineHideOnErrorUntilNextPageAndReplaceGoneRenderer() {
        MainActivity activity = launch(null);
        // With the default network a page start shows no toast; once the active network is set to
        // null, the offline toast appears.
        client(activity).onPageStarted(web(activity), HOME, null);
        assertNull(ShadowToast.getLatestToast());
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        client(activity).onPageStarted(web(activity), HOME, null);
        assertEquals("Puudub internetiühendus", ShadowToast.getTextOfLatestToast());

        // A load error is expected to hide the web view until the next page starts.
        client(activity).onReceivedError(web(activity), WebViewClient.ERROR_HOST_LOOKUP, "offline", HOME);
        assertEquals(View.GONE, web(activity).getVisibility());
        client(activity).onPageStarted(web(activity), HOME, null);
        assertEquals(View.VISIBLE, web(activity).getVisibility());

        // Keeps the current client and view, because the renderer-gone handler is expected to
        // replace both.
        WebViewClient gone = client(activity);
        WebView dead = web(activity);
        dead.loadUrl("https://www.err.ee/");
        // Returning true marks the crash as handled. The old view must be destroyed and detached,
        // a new client must be in place, the home page loaded again and a crash toast shown.
        assertTrue(gone.onRenderProcessGone(dead, null));
        assertTrue(shadowOf(dead).wasDestroyCalled());
        assertNull(dead.getParent());
        assertNotSame(gone, client(activity));
        assertEquals(HOME, shadowWeb(activity).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.render_error_crash_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullscreenVideoTakesOverTheScreenAndGivesItBack() {
        MainActivity activity = launch(null);
        WebChromeClient chrome = chrome(activity);
        ViewGroup container = activity.findViewById(R.id.customViewContainer);
        View mainFrame = activity.findViewById(R.id.mainFrameView);
        View video = new View(activity);
        // Counts calls of each custom view's callback: index 0 for the first video, index 1 for
        // the second.
        int[] hidden = new int[2];

        // Showing a custom view hides the main frame, puts the video in the container, hides the
        // action bar and keeps the screen on.
        chrome.onShowCustomView(video, () -> hidden[0]++);
        assertEquals(View.GONE, mainFrame.getVisibility());
        assertEquals(View.VISIBLE, container.getVisibility());
        assertSame(video, container.getChildAt(0));
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue(screenKeptOn(activity));

        // A second video while one is already shown is refused at once: its callback runs and the
        // container still holds only the first.
        chrome.onShowCustomView(new View(activity), () -> hidden[1]++);
        assertEquals(1, hidden[1]);
        assertEquals(1, container.getChildCount());

        // Hiding calls the first video's callback once and undoes each change made when it was
        // shown.
        chrome.onHideCustomView();
        assertEquals(1, hidden[0]);
        assertEquals(View.VISIBLE, mainFrame.getVisibility());
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertFalse(screenKeptOn(activity));
    }

    private static boolean screenKeptOn(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void webPermissionsGrantedOnlyToHttpsOnHomeDomain() {
        MainActivity activity = launch(null);

        assertEquals(Boolean.TRUE, permissionAnswer(activity, "https://err.ee"));
        assertEquals(Boolean.TRUE, permissionAnswer(activity, "https://www.err.ee"));
        assertEquals(Boolean.FALSE, permissionAnswer(activity, "https://example.com"));
        assertEquals(Boolean.FALSE, permissionAnswer(activity, "https://noterr.ee"));
        assertEquals(Boolean.FALSE, permissionAnswer(activity, "http://www.err.ee"));
    }

    /** TRUE when granted, FALSE when denied. */
    private static Boolean permissionAnswer(MainActivity activity, String origin) {
        // The answer stays null if the handler neither grants nor denies, and a null answer fails
        // the assertEquals calls in the test.
        Boolean[] answer = new Boolean[1];
        chrome(activity).onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            // Each request asks for video capture only.
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { answer[0] = true; }
            public void deny() { answer[0] = false; }
        });
        return answer[0];
    }

    @Test
    public void popupWindowOpensInDialogAndClosesWithItsPage() {
        MainActivity activity = launch(null);
        // The popup's WebView is handed back through a transport carried in a message whose target
        // is a main-looper handler.
        WebView.WebViewTransport transport = web(activity).new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);

        // Returning true accepts the window: the popup WebView is set on the transport and shown
        // as the content of a new dialog.
        assertTrue(chrome(activity).onCreateWindow(web(activity), false, true, message));
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView popup = transport.getWebView();
        assertTrue(dialog.isShowing());
        assertSame(dialog.getWindow().getDecorView(), popup.getRootView());

        // When the popup's own chrome client closes its window, the dialog is expected to close.
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void nativeBridgeIsAddedAndLogsShare() {
        // The bridge is expected to be registered under the name NativeBridge, and sharing is
        // expected to log its message under the XAXA tag.
        MainActivity activity = launch(null);
        ((MainActivity.NativeBridge) shadowWeb(activity).getJavascriptInterface("NativeBridge"))
                .shareWithMessenger("https://www.err.ee/1");
        assertEquals("Share with messenger", ShadowLog.getLogsForTag("XAXA").get(0).msg);
    }
}
