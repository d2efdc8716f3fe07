/*
 * Builds one screen that exercises every ad type of the library and logs each callback with the
 * "[host]" prefix. The screen holds a banner AdView on top and a FrameLayout below it that
 * receives the splash. onCreate then requests an interstitial, a video ad and a native ad. The
 * interstitial and the video are shown from their own ready callbacks, and the native ad reports
 * its impression when ready, so the activity needs no later calls.
 */
package com.example.hostapp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.braranix.hoclib.adlib.AdBannerListener;
import com.braranix.hoclib.adlib.AdView;
import com.braranix.hoclib.adlib.HNativeListener;
import com.braranix.hoclib.adlib.InterstitialAd;
import com.braranix.hoclib.adlib.InterstitialAdListener;
import com.braranix.hoclib.adlib.NativeADDataInfo;
import com.braranix.hoclib.adlib.PNative;
import com.braranix.hoclib.adlib.SplashAd;
import com.braranix.hoclib.adlib.SplashAdListener;
import com.braranix.hoclib.adlib.VideoAd;
import com.braranix.hoclib.adlib.VideoAdListener;

/** The host app's screen: a banner, a splash, an interstitial, a video ad and a native ad. */
public class MainActivity extends Activity {

    /**
     * Writes to standard output, so the console of the example run shows host events next to the
     * phone's.
     */
    static void print(String line) {
        System.out.println("[host] " + line);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        AdView banner = new AdView(this, "banner1");
        banner.setAdBannerListener(new AdBannerListener() {
            @Override
            public void onAdShow(AdView adView) {
                print("banner onAdShow");
            }

            @Override
            public void onAdClick() {
                print("banner onAdClick");
            }

            @Override
            public void onAdError(String error) {
                print("banner onAdError " + error);
            }
        });
        screen.addView(banner);
        FrameLayout splashContainer = new FrameLayout(this);
        // A height of 0 with weight 1 lets the splash container take all the vertical space the
        // banner leaves.
        screen.addView(splashContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // The content view is set before SplashAd is created, so the container is already in the
        // window when the splash receives it.
        setContentView(screen);

        // The splash draws into splashContainer, and its three callbacks only log.
        new SplashAd(this, splashContainer, "splash1", new SplashAdListener() {
            @Override
            public void onSplashAdShow() {
                print("splash onSplashAdShow");
            }

            @Override
            public void onSplashAdFailed(String reason) {
                print("splash onSplashAdFailed " + reason);
            }

            @Override
            public void onSplashAdDismiss() {
                print("splash onSplashAdDismiss");
            }
        }, 3000);

        // Declared final so the listener below can call showInterstitialAd on the same instance.
        final InterstitialAd interstitial = new InterstitialAd(this, "inter1");
        // The listener is set before loadInterstitialAd, so the ready report, which at once shows
        // the ad over this activity, has a receiver.
        interstitial.setInterstitialAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialAdReady() {
                print("interstitial onInterstitialAdReady");
                interstitial.showInterstitialAd(MainActivity.this);
            }

            @Override
            public void onInterstitialAdShow() {
                print("interstitial onInterstitialAdShow");
            }

            @Override
            public void onInterstitialAdClick() {
                print("interstitial onInterstitialAdClick");
            }

            @Override
            public void onInterstitialAdFailed(String errorCode) {
                print("interstitial onInterstitialAdFailed " + errorCode);
            }

            @Override
            public void onInterstitialAdClose() {
                print("interstitial onInterstitialAdClose");
            }
        });
        interstitial.loadInterstitialAd();

        // VideoAd is a shared instance. init gets this activity, the id "video1" and the listener,
        // and fetchedVideoAd is called on what init returns; playback starts only from
        // onVideoAdReady.
        VideoAd.getInstance().init(this, "video1", new VideoAdListener() {
            @Override
            public void onVideoAdFailed(String error) {
                print("video onVideoAdFailed " + error);
            }

            @Override
            public void onVideoAdReady() {
                print("video onVideoAdReady");
                VideoAd.getInstance().playVideoAd();
            }

            @Override
            public void onVideoAdPlayProgress(int currentPosition, int total) {
                print("video onVideoAdPlayProgress " + currentPosition + "/" + total);
            }

            @Override
            public void onVideoAdPlayComplete() {
                print("video onVideoAdPlayComplete");
            }

            @Override
            public void onVideoAdPlayFailed(String error) {
                print("video onVideoAdPlayFailed " + error);
            }

            @Override
            public void onVideoAdClose() {
                print("video onVideoAdClose");
            }
        }).fetchedVideoAd();

        final PNative nativeAd = new PNative(this);
        // The id and the listener are set in one chain before fetch.
        nativeAd.setADId("native1").setHTNativeListener(new HNativeListener() {
            @Override
            public void onNativeAdIsReady(NativeADDataInfo info) {
                print("native onNativeAdIsReady " + info.getTitle() + " " + info.getMainImg());
                // handleImp runs only once the native data has arrived, after its title and main
                // image are logged.
                nativeAd.handleImp();
            }

            @Override
            public void onLoadNativeAdFail() {
                print("native onLoadNativeAdFail");
            }
        }).fetch();
    }
}
