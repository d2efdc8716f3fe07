/*
 * Base class for every test. It starts a fresh host application per test, resets the library's
 * static singletons, and sets up a phone: clock, permissions, ANDROID_ID, mobile network and
 * external storage. The library's HTTP goes through the JVM proxy properties to an AdServerStub
 * that serves files from a temporary directory. Tests write answers with ad and file, drive the
 * main looper with await while the library's threads work, simulate page loads with pageLoaded,
 * and reach views and the JavaScript bridge through the helpers.
 */
package com.braranix.hoclib.adlib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.ImageButton;

import adserver.AdServerStub;

import com.braranix.hoclib.PManager;
import com.braranix.hoclib.adlib.utils.DownloadUtils;
import com.braranix.hoclib.adlib.utils.NetworkUtils;
import com.braranix.hoclib.adlib.utils.PrefsUtils;
import com.braranix.hoclib.adlib.utils.RecordDatabase;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A started host app, a phone as Robolectric plays it, and the ad server's stand-in behind the proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostTest.HostApp.class)
public abstract class HostTest {
    public static class HostApp extends Application {
        @Override
        protected void attachBaseContext(Context base) {
            super.attachBaseContext(base);
            PManager.getInstance().attachBaseContext(base);
        }

        @Override
        public void onCreate() {
            super.onCreate();
            PManager.getInstance().onCreate(this);
            PManager.getInstance().setChannel(this, "test");
        }
    }

    /**
     * Fixed ANDROID_ID written in startHost, so device info is the same on every run.
     */
    static final String ANDROID_ID = "a1b2c3d4e5f60718";
    protected Application app;
    protected AdServerStub server;
    /**
     * Directory that AdServerStub serves; a file's path below it is the path part of its URL.
     */
    protected File ads;

    @Before
    public void startHost() throws Exception {
        // the library keeps its state in statics; each test is a new app start
        set(AdInitializer.getInstance(), "initialized", false);
        set(RecordDatabase.class, "instance", null);
        set(NetworkUtils.class, "instance", null);
        set(PrefsUtils.class, "instance", null);
        set(VideoAd.class, "instance", null);
        // Public statics are reset directly, while the fields above go through set by reflection.
        VideoAd.adViewState = 0;
        DeviceInfo.deviceInfo = null;
        AdInitializer.lastReportTime = 0;

        app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli()); // a phone's clock, not the emulator's boot time
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // A connected mobile network, so the library sees the phone online; tests can replace it
        // through network.
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        // External storage is the parent of VIDEO_AD_DIR and is created here, so downloads land in
        // a real directory on the machine running the tests.
        Path storage = new File(DownloadUtils.VIDEO_AD_DIR).getParentFile().toPath();
        Files.createDirectories(storage);
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);

        // A new temporary directory per test, so one test's answers are never served in another.
        ads = Files.createTempDirectory("ads").toFile();
        server = new AdServerStub(ads);
        // The proxy properties send every plain http request, whatever its host, to the stub; this
        // is why the example hosts in the tests can be reached.
        proxyTo(server.port());
    }

    @After
    public void stopServer() {
        // Frees the stub's port after each test.
        server.stop();
    }

    /**
     * Builds a connected NetworkInfo of the given type; mTypeName is set by reflection because
     * newInstance takes no type name.
     */
    void network(int type, String name) throws Exception {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        set(info, "mTypeName", name);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /**
     * System properties are JVM-wide, so this redirects every later connection that reads them,
     * not just one client.
     */
    static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /**
     * target is either a Class, for a static field set with a null receiver, or an instance.
     * getDeclaredField searches only that exact class, not its superclasses.
     */
    static void set(Object target, String name, Object value) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target instanceof Class ? null : target, value);
    }

    /** An app on the phone that opens this link. */
    void installAppFor(String link) {
        // Resolves only a VIEW intent for exactly this link, pointing it to the com.example.game
        // activity.
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.game";
        handler.activityInfo.name = "com.example.game.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), handler);
    }

    /** Writes the ad that the stand-in answers for this id. */
    void ad(String id, String adData) throws Exception {
        // Wraps adData in a code 200 answer stored as <id>.json; for example, ad("banner1", ...)
        // writes banner1.json.
        file(id + ".json", "{\"code\":200,\"msg\":\"ok\",\"adData\":" + adData + "}");
    }

    void file(String path, String content) throws Exception {
        File file = new File(ads, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Counts recorded requests whose URL matches exactly, including query strings.
     */
    int asked(String url) {
        int count = 0;
        for (AdServerStub.Request request : server.requests()) {
            if (request.url.equals(url)) {
                count++;
            }
        }
        return count;
    }

    /** Runs the main looper until the condition holds, as the library's network threads answer. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Waits up to 10 s of real time. Each pass first drains the main looper, so callbacks
        // posted by background threads run before the check, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in 10 s");
    }

    /** What the phone's web engine reports for a page of data that finished loading. */
    static void pageLoaded(WebView view) {
        // Follows the order of a real load: started, then progress 100 if a chrome client is set,
        // then finished. The final idle runs whatever the clients posted.
        shadowOf(view).getWebViewClient().onPageStarted(view, "about:blank", null);
        if (shadowOf(view).getWebChromeClient() != null) {
            shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        }
        shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of this type in the tree, depth first. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The close button of the overlay shown over the window, if one is shown. */
    static ImageButton overlayCloseButton() {
        // Searches every window root, so an overlay added through WindowManager is found as well;
        // the result is null once the overlay is removed.
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            ImageButton button = find(view, ImageButton.class);
            if (button != null) {
                return button;
            }
        }
        return null;
    }

    /** What the ad's page is answered when it asks for the phone's location. */
    static List<Boolean> locationAsked(WebView view) {
        List<Boolean> granted = new ArrayList<>();
        // Each time the client answers the prompt, the allow flag is added to the list.
        shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://ads.example",
                (origin, allow, retain) -> granted.add(allow));
        return granted;
    }

    static AdWebView.JsBridge bridge(WebView view) {
        // The object that the view registered under the interface name "ht".
        return (AdWebView.JsBridge) shadowOf(view).getJavascriptInterface("ht");
    }

    Activity activity() {
        // windowFocusChanged(true) gives the activity window focus, as a screen in front would
        // have.
        return Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
    }
}
