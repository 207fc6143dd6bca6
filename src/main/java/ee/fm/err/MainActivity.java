/*
 * Hosts the site in a single WebView and surrounds it with a native toolbar, a drop-down channel
 * list and push-notification controls. onCreate reads an optional pushed article URL, then
 * initObjects sets up preferences, the toolbar and the list, and finally initWebView loads either
 * the pushed URL or the home URL. The inner WebViewClient hands some link schemes to other apps,
 * and the inner WebChromeClient handles fullscreen custom views, web permission requests and
 * pop-up windows. The fields clearHistory, pushedUrl and mCustomView carry state between the
 * toolbar handlers and these callbacks.
 */
package ee.fm.err;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {
    /**
     * Both point at the same preferences file; changes made through this editor are written with
     * commit, which blocks until saved.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    private ImageView homeButton;
    private ListView listview;
    private ListAdapter listAdapter;
    private DAO dao;
    /**
     * customViewContainer is filled in by the InsideWebChromeClient constructor, so it stays null
     * until initWebView has run.
     */
    private FrameLayout customViewContainer, mainFrameView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Non-null only while a custom view is on screen; onShowCustomView uses it to turn down a
     * second one.
     */
    private View mCustomView;
    protected WebView wv;
    protected WebViewClient webViewClient;
    protected WebChromeClient webChromeClient;
    /**
     * Home page URL; onPageStarted compares against it as an exact string, and isAppOrigin derives
     * the allowed domain from its host.
     */
    private final String webViewUrl = "https://app.err.ee/";
    /**
     * Built-in channel list handed to ListAdapter, which keeps and edits this same object, so
     * resetList in the menu callback empties it too.
     */
    List<MenuElement> menuList = new ArrayList<MenuElement>();
    private static final String push_topic = "errapp-news";
    /**
     * Set whenever the home page is loaded on purpose; onPageFinished consumes it to wipe the back
     * history once that page is done.
     */
    boolean clearHistory = false;
    /**
     * Article URL from the launching intent's newsUrl extra; while set, the up button goes to the
     * home page instead of only stepping back.
     */
    String pushedUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SplashScreen.installSplashScreen(this);
        // Must be read before initObjects, because initWebView picks the first page from
        // pushedUrl.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            pushedUrl = extras.getString("newsUrl");

        }
        setContentView(R.layout.activity_main);

        initObjects();
        // The request starts after initObjects so listAdapter exists when the reply arrives;
        // Retrofit on Android delivers it on the main thread. A server list replaces the built-in
        // channels entirely: three server items leave three rows, not twelve.
        dao.getMenuItems(new QueryResultInterface() {
            @Override
            public void menuItemsResult(List<MenuElement> menuElements) {
                listAdapter.resetList();
                listAdapter.addMenus(menuElements);
            }
        });

    }

    private void initObjects() {
        prefs = getSharedPreferences(Config.MY_PREFERENCES, Context.MODE_PRIVATE);
        editor = getSharedPreferences(Config.MY_PREFERENCES, Context.MODE_PRIVATE).edit();

        // Only on the first run, when no push key exists yet, is the default stored as enabled and
        // the topic subscribed; later runs keep the user's stored choice.
        if (!prefs.contains(Config.PUSH_NOTIFICATIONS)) {
            editor.putBoolean(Config.PUSH_NOTIFICATIONS, true);
            editor.commit();
            FirebaseMessaging.getInstance().subscribeToTopic(push_topic)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                        }
                    });
        }


        // The toolbar must be installed before getSupportActionBar is used, or requireNonNull
        // throws.
        setSupportActionBar(findViewById(R.id.my_toolbar));
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        dao = new DAO();

        homeButton = findViewById(R.id.homeButton);

        // Going home hides the channel list and sets clearHistory, so back will not return to
        // pages visited earlier.
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listview.getVisibility() == View.VISIBLE) {
                    listview.setVisibility(View.GONE);
                }
                wv.loadUrl(webViewUrl);
                clearHistory = true;
            }
        });

        // Assigned after the homeButton listener is set, which works because the listener only
        // reads listview when clicked.
        listview = findViewById(R.id.listView);

        // Fallback channel entries shown until the server menu replaces them.
        menuList.add(new MenuElement("ETV" , "https://etv.err.ee"));
        menuList.add(new MenuElement("ETV2" , "https://etv2.err.ee"));
        menuList.add(new MenuElement("ETV+" , "https://etvpluss.err.ee"));
        menuList.add(new MenuElement("VIKERRAADIO" , "https://vikerraadio.err.ee"));
        menuList.add(new MenuElement("RAADIO 2" , "https://r2.err.ee"));
        menuList.add(new MenuElement("KLASSIKARAADIO" , "https://klassikaraadio.err.ee"));
        menuList.add(new MenuElement("RAADIO 4" , "https://r4.err.ee"));
        menuList.add(new MenuElement("RAADIO TALLINN" , "https://raadiotallinn.err.ee"));
        menuList.add(new MenuElement("ERR.EE UUDISED" , "https://www.err.ee"));


        listAdapter = new ListAdapter(this, menuList);
        listview.setAdapter(listAdapter);
        // Loads the tapped entry's URL and hides the list; its entries stay in place.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String itemUrl =   ((MenuElement)listview.getItemAtPosition(position)).getUrl();
                wv.loadUrl(itemUrl);
                listview.setVisibility(View.GONE);
            }
        });

        // Must be set before destroyWebView can run, since that method removes and re-adds the
        // WebView inside this frame.
        mainFrameView = findViewById(R.id.mainFrameView);
        initWebView();
    }

    private void initWebView() {
        wv = findViewById(R.id.webView1);
        if (wv != null) {
            wv.getSettings().setJavaScriptEnabled(true);
            // Appends a fixed marker to the default user agent string, keeping the WebView's own
            // value in front.
            wv.getSettings().setUserAgentString(wv.getSettings().getUserAgentString()+" errApp2019Android");
            webViewClient = new InsideWebViewClient();
            webChromeClient = new InsideWebChromeClient(this);
            wv.setWebViewClient(webViewClient);
            wv.setWebChromeClient(webChromeClient);
            wv.getSettings().setDomStorageEnabled(true);
            // Together with multiple-window support, this routes window.open to
            // InsideWebChromeClient.onCreateWindow instead of loading in place.
            wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            wv.getSettings().setSupportMultipleWindows(true);
            // Page scripts reach NativeBridge's @JavascriptInterface methods through a global
            // object of this name.
            wv.addJavascriptInterface(new NativeBridge(), "NativeBridge");
            // A pushed article wins over the home page; the call from destroyWebView repeats the
            // same choice.
            if (pushedUrl != null) {
                wv.loadUrl(pushedUrl);
            } else {
                wv.loadUrl(webViewUrl);
            }
        }
        // Any touch on the page closes an open channel list; returning false lets the WebView
        // still handle the touch, so scrolling and taps behave as usual.
        wv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (listview.getVisibility() == View.VISIBLE) {
                    listview.setVisibility(View.GONE);
                }
                return false;
            }
        });
    }

    /**
     * Replaces a WebView whose renderer died: the old one is detached and destroyed, and a new one
     * with the same id goes in at index 0 of mainFrameView, so it stays beneath the frame's other
     * children and initWebView finds it by id.
     */
    private void destroyWebView() {
        if (webViewClient != null) {
            webViewClient = null;
        }
        if (webChromeClient != null) {
            webChromeClient = null;
        }
        if (wv != null) {
            mainFrameView.removeView(wv);
            wv.destroy();
            wv = null;
        }
        WebView newWebView = new WebView(this);
        newWebView.setId(R.id.webView1);
        mainFrameView.addView(newWebView, 0);
        initWebView();
    }


    @Override
    protected void onStart() {
        super.onStart();

        // On Android 13 and later this asks for the notification permission at most once: the flag
        // is saved before the request, so a dismissed or denied dialog is not shown again on later
        // starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

                SharedPreferences settingsPreferences = getSharedPreferences(Config.MY_PREFERENCES, Context.MODE_PRIVATE);

                if (!settingsPreferences.getBoolean(Config.DID_ASK_PUSH_NOTIFICATIONS_KEY, false)) {
                    SharedPreferences.Editor editor = settingsPreferences.edit();

                    editor.putBoolean(Config.DID_ASK_PUSH_NOTIFICATIONS_KEY, true).apply();

                    ApiCompat.requestPermissions(
                            this,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            1
                    );
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history, closing the channel list as it goes; with no
        // history left, the default handling closes the activity.
        if (wv.canGoBack()) {
            wv.goBack();
            if (listview.getVisibility() == View.VISIBLE) {
                listview.setVisibility(View.GONE);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public ActionBar getSupportActionBar() {
        return super.getSupportActionBar();
    }

    @Override
    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return super.getMenuInflater();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Boolean pushAvailable;
        int itemId = item.getItemId();

        // showMenu toggles the channel list; android.R.id.home is the up arrow that onPageStarted
        // shows away from the home page.
        if (itemId == R.id.showMenu) {
            toggleListview();
            return true;
        } else if (itemId == android.R.id.home) {
            if (listview.getVisibility() == View.VISIBLE) {
                listview.setVisibility(View.GONE);
            }
            if (wv.canGoBack()) {
                wv.goBack();
            }
            // After the step back, a still-set pushedUrl sends the WebView to the home page
            // instead, wipes history once it loads and forgets the pushed URL, so the next up
            // press only steps back.
            if (pushedUrl != null) {
                wv.loadUrl(webViewUrl);
                clearHistory = true;
                pushedUrl = null;
            }
            return true;
        } else if (itemId == R.id.settings) {
            // pushAvailable holds the state before the toggle; the stored value is flipped first
            // and the icon and subscription then follow it. Example: stored true becomes false,
            // the off icon appears and the topic is unsubscribed.
            pushAvailable = prefs.getBoolean(Config.PUSH_NOTIFICATIONS, true);

            editor.putBoolean(Config.PUSH_NOTIFICATIONS, !pushAvailable);
            editor.commit();

            if (pushAvailable) {
                item.setIcon(R.drawable.outline_notifications_off_white_24);
                FirebaseMessaging.getInstance().unsubscribeFromTopic(push_topic)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // The toast shows when the task completes, whatever its outcome.
                                Toast.makeText(MainActivity.this, "Push teated väljas", Toast.LENGTH_SHORT).show();
                            }
                        });
            } else {
                // Turning notifications on asks for the Android 13 permission whenever it is
                // missing, regardless of the one-time flag used in onStart.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    ApiCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
                }

                item.setIcon(R.drawable.outline_notifications_white_24);
                FirebaseMessaging.getInstance().subscribeToTopic(push_topic)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                Toast.makeText(MainActivity.this, "Push teated sees", Toast.LENGTH_SHORT).show();
                            }
                        });

            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Boolean pushAvailable;

        // Only the off state needs an icon change here; otherwise the icon from the menu resource
        // stays. The default true matches the value stored on first run.
        pushAvailable = prefs.getBoolean(Config.PUSH_NOTIFICATIONS, true);
        if (!pushAvailable) {
            menu.findItem(R.id.settings).setIcon(R.drawable.outline_notifications_off_white_24);
        }

        super.onPrepareOptionsMenu(menu);
        return true;
    }

    private void toggleListview() {
        // Anything other than GONE counts as shown and gets hidden.
        if (listview.getVisibility() == View.GONE) {
            listview.setVisibility(View.VISIBLE);
        } else {
            listview.setVisibility(View.GONE);
        }
    }

    /**
     * Used while a custom view fills the screen: the layout stays stable, both system bars hide,
     * sticky immersive mode lets a swipe show them only briefly, and the toolbar is hidden too.
     */
    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                                                         // Set the content to
                                                         // appear under the
                                                         // system bars so that
                                                         // the
                                                         // content doesn't
                                                         // resize when the
                                                         // system bars hide and
                                                         // show.
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                                                                                                                       // Hide
                                                                                                                                                       // nav
                                                                                                                                                       // bar
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN    // Hide
                                                                                           // status
                                                                                           // bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        Objects.requireNonNull(getSupportActionBar()).hide();
    }

    private void showSystemUI() {
        // Reverses hideSystemUI by clearing every system UI flag and showing the toolbar again.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        Objects.requireNonNull(getSupportActionBar()).show();
    }

    protected class InsideWebViewClient extends WebViewClient {
        /**
         * Returning true keeps the WebView from loading the URL because another app takes it;
         * false lets the WebView load it. Checks run in order, and an unmatched URL also closes
         * the channel list.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if( url.startsWith("mailto:")){
                // With no app for mailto the stack trace is logged, and true is still returned so
                // the WebView does not try to load the mailto URL.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
            if(url.startsWith("fb-messenger:")){
                String[] splitUrl = url.split("link=");
                if (splitUrl.length == 2) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);

                    try {
                        intent.putExtra(Intent.EXTRA_TEXT, URLDecoder.decode(splitUrl[1], "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    intent.setType("text/plain");

                    intent.setPackage("com.facebook.orca");
                    // Any failure to start, such as the package not being installed, is logged and
                    // the URL still counts as handled.
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return true;
                }
            }
            // Store developer-page links open in whichever app handles ACTION_VIEW for them, not
            // inside the WebView.
            if (url.contains("play.google.com/store/apps/developer")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
            if (listview.getVisibility() == View.VISIBLE) {
                listview.setVisibility(View.GONE);
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // History is wiped only after the new page has finished, so it stays as the current
            // entry and back leaves the app instead of reaching earlier pages.
            if (clearHistory) {
                clearHistory = false;
                wv.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Shows the WebView again once any new page starts, undoing onReceivedError.
            view.setVisibility(View.VISIBLE);

            if (url.equals(webViewUrl)) {
                Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(false);
            } else {
                Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            }

            // The warning toast does not stop the load.
            if (!Utils.isNetworkAvailable(getApplicationContext())) {
                Toast.makeText(MainActivity.this, "Puudub internetiühendus", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The whole WebView is hidden on a load error and stays hidden until the next
            // onPageStarted.
            if (wv != null) {
                wv.setVisibility(View.GONE);
            }

        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {

            // Returning true below tells WebView the app has dealt with the renderer loss so the
            // app process is not killed; the old WebView cannot be used again, hence the swap
            // before the toast.
            destroyWebView();

            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.render_error_crash_toast), Toast.LENGTH_LONG).show();

            return true;
        }

    }

    protected class NativeBridge {

        NativeBridge() { }

        @JavascriptInterface
        public void shareWithMessenger(String param){
            Log.e("XAXA", "Share with messenger");
        }

    }

    protected class InsideWebChromeClient extends WebChromeClient {
        Context context;
        /**
         * context must be a FragmentActivity because of the cast; the constructor also fills the
         * outer customViewContainer that the show and hide callbacks rely on.
         */
        public InsideWebChromeClient(Context context) {
            this.context = context;
            customViewContainer = ((FragmentActivity)context).findViewById(R.id.customViewContainer);
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // The requested orientation is dropped and the two-argument version does the work.
            onShowCustomView(view,callback);
        }


        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            if (mCustomView != null) {
                // A custom view is already shown; dismiss the new one
                callback.onCustomViewHidden();
                return;
            }
            // Swaps the page frame for the container holding the page's view, keeps the callback
            // for onHideCustomView, then goes fullscreen and keeps the screen on.
            mCustomView = view;
            mainFrameView.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            customViewCallback = callback;
            customViewContainer.bringToFront();

            hideSystemUI();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();

            // A hide with no custom view showing returns early, before mCustomView or
            // customViewCallback are used.
            if (mCustomView == null) {
                return;
            }

            mainFrameView.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);
            mCustomView.setVisibility(View.GONE);
            customViewContainer.removeView(mCustomView);
            // The WebView is told the view is gone before mCustomView is cleared, after which a
            // new onShowCustomView is accepted again.
            customViewCallback.onCustomViewHidden();
            mCustomView = null;

            showSystemUI();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Grants every requested resource, but only to origins that pass isAppOrigin; all
            // others are denied.
            if (isAppOrigin(request.getOrigin())) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        }

        private boolean isAppOrigin(Uri origin) {
            if (origin == null || !"https".equals(origin.getScheme()) || origin.getHost() == null) {
                return false;
            }
            String host = origin.getHost().toLowerCase();
            String appHost = Uri.parse(webViewUrl).getHost();
            if (appHost == null) {
                return false;
            }
            String domain = appHost.substring(appHost.indexOf('.') + 1).toLowerCase();
            return host.equals(domain) || host.endsWith("." + domain);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView childWebView = new WebView(MainActivity.this);
            childWebView.getSettings().setJavaScriptEnabled(true);

            final Dialog dialog = new Dialog(MainActivity.this);
            dialog.setContentView(childWebView);
            dialog.show();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    childWebView.destroy();
                }
            });

            childWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onCloseWindow(WebView window) {
                    dialog.dismiss();
                    childWebView.destroy();
                }
            });

            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(childWebView);
            resultMsg.sendToTarget();

            return true;
        }
    }
}
