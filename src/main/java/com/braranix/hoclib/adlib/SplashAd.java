/*
 * Requests a splash ad as soon as it is constructed, renders the returned HTML in an AdWebView,
 * and puts that view into the given ViewGroup once the page finishes loading. The network
 * callbacks, the page listener and a Handler share splashAdListener: each reports its outcome to
 * it, and most paths then clear the field so later events are dropped. A delayed Handler message
 * enforces the request timeout, a shared last-request time limits requests to one per 8 seconds,
 * and the first time load progress reaches 99 the impression tracking URLs are sent once.
 */
package com.braranix.hoclib.adlib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.braranix.hoclib.adlib.animation.AnimationFactory;
import com.braranix.hoclib.adlib.animation.SwitchAnimation;
import com.braranix.hoclib.adlib.net.AdHttpClient;
import com.braranix.hoclib.adlib.net.AdResponse;
import com.braranix.hoclib.adlib.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class SplashAd implements AdResponse.ResponseCallback {
    /**
     * Set to null after a failure, timeout or dismissal report, so later events from the other
     * paths go nowhere.
     */
    private SplashAdListener splashAdListener;

    /**
     * Held weakly so the ad does not keep an Activity alive; get() returns null once the context
     * has been collected.
     */
    private WeakReference<Context> contextWeakReference;

    private ViewGroup viewGroup;

    /**
     * Always this; the inner page listener calls onLoadAdFinish through it.
     */
    private SplashAd fullScreenAd;

    private String appid;

    /**
     * -1 until initAdView fills it from AdSize.getFixSplash; it is passed to the enter animation.
     */
    private int adSize;

    private AdWebViewClient adWebClient;

    /**
     * Created only when a 200 response arrives while a listener is still set; null before that.
     */
    protected AdWebView frontWebView;

    /**
     * Milliseconds; values below 2000 are raised to 2000 when the timeout message is queued.
     */
    private long requestTimeout;

	/**
	 * Keeps impression tracking to one send per instance, however many progress updates follow.
	 */
	private boolean showTracked;

    public SplashAd(Context context, ViewGroup viewGroup, String appid,
            SplashAdListener splashAdListener, long timeOut) {
        // Construction starts the network request right away through initAdView, so the listener
        // and ViewGroup must be ready when the constructor runs.
        this.contextWeakReference = new WeakReference<Context>(context);
        this.viewGroup = viewGroup;
        this.appid = appid;
        this.fullScreenAd = this;
        this.splashAdListener = splashAdListener;
        this.adSize = -1;
        this.requestTimeout = timeOut;
        initAdView();
    }

    private void initAdView() {

        AdInitializer.getInstance().init(contextWeakReference.get());

        // Only the -1 set by the constructor is replaced.
        if (adSize == -1) {
            adSize = AdSize.getFixSplash();
        }
        adWebClient = new AdWebViewClient(contextWeakReference.get());
        // Page events from the WebView go to SplashAdLoadListener, which moves the finished page
        // into the ViewGroup.
        adWebClient.pageListener = new SplashAdLoadListener();

        loadFullScreenAd();

		showTracked = false;

    }

    public void loadFullScreenAd() {
        try {
            // Math.abs also rejects a stored time that lies in the future. For example, with the
            // last request 5000 ms ago the call fails as busy; at 8000 ms or more it proceeds. The
            // time is a static field of AdInitializer, so the limit is shared by every SplashAd.
            if (Math.abs(AdInitializer.lastReportTime - System.currentTimeMillis()) < 8000){
            	if (splashAdListener != null)
            	{
            		splashAdListener.onSplashAdFailed("Request Busy !");
            	}
            	return ;
            }
            
            // Stamped before the device-info check, so even a request rejected for bad parameters
            // blocks the next one for 8 seconds; onResult sets it back to 0 when the server
            // answers with a code other than 200.
            AdInitializer.lastReportTime = System.currentTimeMillis();
            
            JSONObject object = new JSONObject();
            object.put(AdKeys.adIdKey, appid);
            object.put(AdKeys.deviceInfoKey, DeviceInfo.deviceInfo);
            // Device info shorter than 12 characters fails before any request is sent.
            if (DeviceInfo.deviceInfo.length() < 12) {
                if (splashAdListener != null) {
                    splashAdListener.onSplashAdFailed("参数错误");
                }
                return;
            }
            Logger.log("fetchedVideoAd", object.toString());
            AdHttpClient.post("http://ads.example/api/getAd", new StringEntity(object.toString(), "utf-8"),
                    new AdResponseParser(), this);
            // The timeout message is queued after the post; a 200 reply removes it, otherwise it
            // reports a failure when it fires. For example, a timeout of 1500 is raised to 2000
            // ms, while 3000 is used as given.
            if (requestTimeout >= 2000) {
                mHandler.sendEmptyMessageDelayed(256, requestTimeout);
            } else {
                mHandler.sendEmptyMessageDelayed(256, 2000);
            }
           
        } catch (Exception e) {
            if (splashAdListener != null) {
                splashAdListener.onSplashAdFailed("AdView Error");
            }
        }
    }

    @Override
    public void onResult(Object obj) {
        // Only code 256 is handled. On code 200 the timeout is cancelled and, if a listener
        // remains, the HTML goes into a new AdWebView; the ad is shown later from onPageFinished.
        // Any other code resets the throttle so a retry is not blocked and reports ad.message.
        AdResponse response = (AdResponse) obj;
        if (response.requestCode == 256) {
            Ad ad = (Ad) response.result;
            if (ad.code == 200) {
                mHandler.removeMessages(256);
                if (splashAdListener != null) {
                    String htmlSnippet = ad.htmlSnippet;
                    if (ad.reportType == 12) {
                        StringBuilder builder = new StringBuilder();
                        builder.append("<!DOCTYPE html>").append("\n").append("<html id=\"html\">")
                                .append("\n")
                                .append("<head>")
                                .append("\n")
                                .append(
                                        "<meta charset=\"UTF-8\">")
                                .append("\n")
                                .append(
                                        "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0\" />")
                                .append("\n")
                                .append(
                                        "<meta HTTP-EQUIV=\"pragma\" CONTENT=\"no-cache\">")
                                .append("\n")
                                .append("</head>")
                                .append("\n")
                                .append("<body>").append(htmlSnippet).append("</body>")
                                .append("\n")
                                .append("</html>");
                        htmlSnippet = builder.toString();
                    }
                    frontWebView = new AdWebView(contextWeakReference.get());
                    frontWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.FILL_PARENT));
                    frontWebView.setAd(ad);
                    frontWebView.setSplashAdListener(splashAdListener);
                    frontWebView.getSettings().setSupportZoom(false);
                    // Colour 0 is fully transparent, so the container shows through until the page
                    // paints.
                    frontWebView.setBackgroundColor(0);
                    frontWebView.setWebViewClient(adWebClient);
                    frontWebView.setWebChromeClient(new ChromeClient());
                    adWebClient.setAdInfo(ad);
                    // Empty base and history URLs are passed with the HTML string.
                    frontWebView.loadDataWithBaseURL("", htmlSnippet, "text/html", "UTF-8", "");
                }
                // Set on every 200 response, even when no listener is left to show the ad.
                adEntity = ad;
            } else {
				AdInitializer.lastReportTime = 0;
                if (splashAdListener != null) {
                    splashAdListener.onSplashAdFailed(ad.message);
                    splashAdListener = null;
                }
            }
        }
    }

    /**
     * Answers page dialogs without waiting for the user: an alert is shown in a dialog but
     * confirmed at once, a confirm is accepted, a prompt is accepted with its default value, and
     * geolocation requests are denied.
     */
    private final class ChromeClient extends WebChromeClient {

        public final boolean onJsAlert(WebView wv, String url, String message, JsResult result) {
            new AlertDialog.Builder(contextWeakReference.get())
                    .setMessage(message)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        public final void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
            result.confirm();
            return true;
        }

        @Override
        public final boolean onJsConfirm(WebView view, String url, String message,
                JsResult result) {
            Log.e("onJsConfirm", "onJsConfirm:" + message);
            result.confirm();
            return true;
        }

        @Override
        public final boolean onJsPrompt(WebView view, String url, String message,
                String defaultValue, JsPromptResult result) {
            Log.e("onJsPrompt", "onJsPrompt:" + message);
            result.confirm(defaultValue);
            return true;
        }

        @Override
        public final void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public final void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            Logger.log("onProgressChanged", newProgress + " -----newProgress -");
            // The first update of 99 or more sends the impression URLs of the ad attached to
            // frontWebView; showTracked stops later updates from sending them again.
            if (newProgress >= 99 && !showTracked) {
                showTrack(frontWebView.adData.showFollowUrls);
                showTracked = true;
            }
        }

        @Override
        public final void onGeolocationPermissionsHidePrompt() {
            super.onGeolocationPermissionsHidePrompt();
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin,
                GeolocationPermissions.Callback callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
            // Grants no location access and does not remember the answer.
            callback.invoke(origin, false, false);
        }
    }

    private Ad adEntity;

    /**
     * Connects AdWebViewClient page events to this ad: a finished page calls onLoadAdFinish, and a
     * started page cancels any pending message of type 1.
     */
    private final class SplashAdLoadListener implements AdLifecycleListener {

        @Override
        public void onPageFinished() {
            fullScreenAd.onLoadAdFinish();
        }

        @Override
        public void onPageStarted() {
            mHandler.removeMessages(1);
        }
    }

    private void generateSwitchAnime() {
        // AnimationFactory builds the switch animation from a fixed type, and its enter animation,
        // sized by adSize, is applied to the web view.
        SwitchAnimation switchAnimation = AnimationFactory.create(68);
        switchAnimation.enterAnimation(adSize).setAnimationListener(new AnimationStateListener());
        frontWebView.setAnimation(switchAnimation.enterAnimation(adSize));
    }

    /**
     * Replaces whatever the ViewGroup held with the loaded web view, animates it in and reports
     * onSplashAdShow. Any exception on the way is reported as a failure, and the listener is then
     * cleared.
     */
    private void onLoadAdFinish() {
        try {
            mHandler.removeMessages(1);
            viewGroup.removeAllViews();
            viewGroup.addView(frontWebView);
            generateSwitchAnime();
            viewGroup.requestFocus();
            if (splashAdListener != null) {
                splashAdListener.onSplashAdShow();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (splashAdListener != null) {
                splashAdListener.onSplashAdFailed("AdView Error");
                splashAdListener = null;
            }
        }
    }

    private final class AnimationStateListener implements Animation.AnimationListener {

        public final void onAnimationStart(Animation animation) {

        }

        public final void onAnimationRepeat(Animation animation) {

        }

        public final void onAnimationEnd(Animation animation) {

        }
    }

    /**
     * Bound to the thread that creates the SplashAd, which therefore needs a Looper; messages run
     * on that thread. Message 1 reports a dismissal and message 256 a request timeout, and each
     * reports only if the listener is still set, then clears it.
     */
    Handler mHandler = new Handler() {

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1: {
                    if (splashAdListener != null) {
                        splashAdListener.onSplashAdDismiss();
                        splashAdListener = null;
                    }
                }
                    break;
                // request timed out
                case 256: {
                    if (splashAdListener != null) {
                        splashAdListener.onSplashAdFailed("request >= " + requestTimeout);
                        splashAdListener = null;
                    }
                }
                    break;
            }
        }
    };

    private void showTrack(ArrayList<String> showFollowUrls) {
        try {
            // Each URL is requested with this object as the callback, so its reply reaches
            // onResult or onError, where only code 256 is acted on.
            for (String url : showFollowUrls) {
                Logger.log("showTrack", url);
                AdHttpClient.get(url, 261, new TrackParser(), this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Object obj) {
        // Only a failed request with code 256 reports its error message and clears the listener.
        AdResponse response = (AdResponse) obj;
        if (response.requestCode == 256) {
            if (splashAdListener != null) {
                splashAdListener.onSplashAdFailed(response.error.message);
                splashAdListener = null;
            }
        }
    }
}
