/*
 * Drives the host app end to end inside one Robolectric test. run prepares a simulated phone
 * (permissions, device id, Wi-Fi, clock, storage), routes HTTP through a local AdServerStub,
 * starts MainActivity and then polls the main looper for about five seconds. Each poll drains
 * posted work and hands any newly started activity to open, which walks a video ad or a landing
 * page through its life. It also taps the banner once through its JavaScript bridge. find is the
 * depth-first view search that both paths share.
 */
package com.example.hostapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.VideoView;

import adserver.AdServerStub;

import com.braranix.hoclib.adlib.AdActivity;
import com.braranix.hoclib.adlib.AdView;
import com.braranix.hoclib.adlib.VideoAdActivity;
import com.braranix.hoclib.adlib.utils.DownloadUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Runs the host app under Robolectric, which plays the phone: it grants the permissions, has an
 * ANDROID_ID, Wi-Fi, a clock and storage, finishes each page load, plays the video to its end and taps
 * the banner once through the page's script. The ad server's stand-in answers from example/ads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, shadows = LoadingWebViewShadow.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the app's manifest requests, so permission checks in the app and
        // the ad library pass.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Code that reads Settings.Secure.ANDROID_ID gets this fixed value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Starts the simulated clock at the real current time.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // getTypeName() reads the private mTypeName field, so it is written here by reflection to
        // make it return "WIFI"; the lookup throws if the platform class has no such field.
        Field typeName = NetworkInfo.class.getDeclaredField("mTypeName");
        typeName.setAccessible(true);
        typeName.set(wifi, "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // The parent of DownloadUtils.VIDEO_AD_DIR is created and made both the external storage
        // root and the public directory root. Library code that asks Environment for either
        // location then gets a folder that exists on disk.
        Path storage = new File(DownloadUtils.VIDEO_AD_DIR).getParentFile().toPath();
        Files.createDirectories(storage);
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);

        AdServerStub server = new AdServerStub(new File("example/ads"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));

        // setup() runs create, start and resume, and the focus change mimics the window gaining
        // focus.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        boolean tapped = false;
        // 100 rounds of at least 50 ms each give background request threads real time to finish
        // and post their results to the main looper.
        for (int i = 0; i < 100; i++) {
            // Runs everything posted to the main looper so far, including results that worker
            // threads handed over through a main-thread Handler.
            shadowOf(Looper.getMainLooper()).idle();
            // Takes at most one started activity per round; any others wait for later rounds.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                open(started);
            }
            // If no AdView exists yet, the inner find returns null and the outer find(null, ...)
            // also returns null, so banner stays null until the ad's WebView is attached.
            WebView banner = find(find(main.get().getWindow().getDecorView(), AdView.class), WebView.class);
            if (!tapped && banner != null) {
                System.out.println("[phone] taps the banner");
                // The page script would call htClick on the interface registered as "ht". Here it
                // is called directly by reflection with an empty argument, because the bridge's
                // class is not known to this code.
                Object bridge = shadowOf(banner).getJavascriptInterface("ht");
                Method htClick = bridge.getClass().getMethod("htClick", String.class);
                htClick.setAccessible(true);
                htClick.invoke(bridge, "");
                // Keeps the click to a single one across all rounds.
                tapped = true;
            }
            Thread.sleep(50);
        }
        server.stop();
        System.out.println("[phone] the ad server got " + server.requests().size() + " requests");
    }

    /**
     * Plays the phone's part for an activity the app started. VideoAdActivity is played to its end
     * card and closed, AdActivity is opened and its loaded URL printed, and anything else is only
     * printed.
     */
    private static void open(Intent intent) throws Exception {
        // An implicit intent, such as the installer's ACTION_VIEW, has no component, so name
        // becomes "" and only the last branch matches.
        String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        if (name.equals(VideoAdActivity.class.getName())) {
            ActivityController<VideoAdActivity> video = Robolectric.buildActivity(VideoAdActivity.class, intent).setup();
            View content = video.get().getWindow().getDecorView();
            VideoView player = find(content, VideoView.class);
            System.out.println("[phone] plays " + shadowOf(player).getVideoURIString());
            // No MediaPlayer exists under Robolectric, so the listeners are called with null and
            // must not use their argument.
            shadowOf(player).getOnPreparedListener().onPrepared(null);
            // Advancing the looper by one second lets a once-a-second progress task fire before
            // the video completes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            shadowOf(player).getOnCompletionListener().onCompletion(null);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("[phone] taps the close button of the end card");
            // The first ImageButton in the tree is taken as the end card's close button.
            find(content, ImageButton.class).performClick();
            // Ends the activity's lifecycle before the next polling round.
            video.pause().stop().destroy();
        } else if (name.equals(AdActivity.class.getName())) {
            AdActivity page = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
            WebView webView = find(page.getWindow().getDecorView(), WebView.class);
            System.out.println("[phone] landing page open: " + shadowOf(webView).getLastLoadedUrl());
        } else {
            System.out.println("[phone] opens " + intent);
        }
    }

    /**
     * Depth-first, pre-order search that returns the first view of the given type, the root
     * included. It returns null for a null root or when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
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
}
