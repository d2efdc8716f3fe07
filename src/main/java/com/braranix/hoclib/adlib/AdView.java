/*
 * Shows a rotating HTML ad banner: attaching to a window arms a repeating timer on mHandler whose
 * message 256 posts the appid and device info to the ad server, and onResult hands a successful Ad
 * back to the handler as message 261, which loads its HTML into frontWebView the first time and
 * into backWebView after that. When a page finishes loading, AdWebViewListener calls
 * onLoadAdFinish, which adds or flips the ViewSwitcher child, notifies adListener and fires
 * show-tracking URLs. The end of each exit animation swaps the two web view references, so the
 * next ad always loads into the hidden one. requestInterval doubles as the on/off switch, since -1
 * stops the timer and pause, destory and detaching all set it.
 */
package com.braranix.hoclib.adlib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import com.braranix.hoclib.adlib.animation.AnimationFactory;
import com.braranix.hoclib.adlib.animation.SwitchAnimation;
import com.braranix.hoclib.adlib.net.AdHttpClient;
import com.braranix.hoclib.adlib.net.AdResponse;
import com.braranix.hoclib.adlib.net.AdResponse.ResponseCallback;
import com.braranix.hoclib.adlib.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class AdView extends FrameLayout implements ResponseCallback {

    /**
     * -1 means no size was given; initAdView replaces it with AdSize.getFixAdBanner(), and the
     * value then feeds AdSize for pixel dimensions and the switch animations.
     */
    protected int adSize;
    // first visit refresh time is 30s
    private int requestInterval = 30;

    /**
     * Spaces are stripped in initAdView before the id is sent as AdKeys.adIdKey.
     */
    private String appid;
    /**
     * Always this view; the inner listener classes and the onAdShow callbacks use it.
     */
    private AdView adbanner;
    /**
     * True only between onAttachedToWindow and onDetachedFromWindow; sendADRequest refuses to
     * request while it is false. It is volatile because it may be read off the thread that sets
     * it.
     */
    private volatile boolean isOnScreen;
    private int animeType;
    /**
     * Holds the last random animation id so generateSwitchAnime can keep the current animations
     * when the same id comes up again. It starts at 1, outside the random range, so the first load
     * always installs animations.
     */
    private int lastAnimeType;
    private int Delay_2Mins = 120;
    /**
     * destory clears this reference, and message 261 checks it so that an ad answer arriving after
     * destory is dropped.
     */
    private WeakReference<Context> contextWeakReference;
    /**
     * One client is shared by both web views; setAdInfo is called with the newest ad just before
     * each load.
     */
    private AdWebViewClient adWebClient;

    protected ViewSwitcher viewSwitcher;

    protected AdBannerListener adListener;

    /**
     * frontWebView takes the first ad, and backWebView takes every later one. switchAdView swaps
     * them after each transition, so front ends up as the visible view and back as the hidden one.
     */
    protected AdWebView frontWebView;
    protected AdWebView backWebView;
    private boolean status;

    public void setAdBannerListener(AdBannerListener listener) {
        adListener = listener;
    }

    public AdView(Context context, String id) {
        super(context);
        appid = id;
        adSize = -1;
        adbanner = this;
        initAdView(context);
    }

    public AdView(Context context, int adSize, final String id) {
        super(context);
        appid = id;
        this.adSize = adSize;
        adbanner = this;
        initAdView(context);
    }

    public AdView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        adSize = -1;
        // adSize and appid come from attributes in the app's own resource namespace; a missing
        // adSize stays -1 and is resolved in initAdView.
        adSize = attributeSet.getAttributeIntValue("http://schemas.android.com/apk/res/"
                + context.getPackageName(), "adSize", -1);
        appid = attributeSet.getAttributeValue("http://schemas.android.com/apk/res/"
                + context.getPackageName(), "appid");
        adbanner = this;
        initAdView(context);
    }

    @SuppressWarnings("deprecation")
    private void initAdView(Context context) {
        contextWeakReference = new WeakReference<Context>(context);
        setAnimationCacheEnabled(true);

        try {
            // Overrides the 30-second default with the configured "time" value; if the lookup or
            // the Integer cast fails, the exception is swallowed and 30 is kept.
            requestInterval = (Integer) AdConfig.getValue("time");
        } catch (Exception ex) {
        }

        isOnScreen = false;
        setFocusable(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setClickable(true);
        animeType = 1;
        lastAnimeType = 1;
        appid = appid.replace(" ", "");

        // The shared initializer runs before the web client and web views are created.
        AdInitializer.getInstance().init(context);

        adWebClient = new AdWebViewClient(contextWeakReference.get());
        adWebClient.pageListener = new AdWebViewListener();

        if (adSize == -1) {
            adSize = AdSize.getFixAdBanner();
        }

        viewSwitcher = new ViewSwitcher(contextWeakReference.get());

        Resources res = contextWeakReference.get().getResources();
        float dip = res.getDisplayMetrics().density;

        // Both sizes are in dp multiplied by density; for example, 320 dp at density 2.0 gives 640
        // px. Only the width is clamped to DeviceInfo.screenWidth, so the height is never reduced
        // to match.
        int width = (int) (AdSize.getAdWidth(adSize) * dip);
        int height = (int) (AdSize.getAdHeight(adSize) * dip);

        if (width >= DeviceInfo.screenWidth) {
            width = DeviceInfo.screenWidth;
        }

        FrameLayout.LayoutParams params = new LayoutParams(width, height, 153);
        viewSwitcher.setLayoutParams(params);
        addView(viewSwitcher);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        Logger.debug("onWindowFocusChanged ", hasWindowFocus + " hasWindowFocus");
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        Logger.debug("onVisibilityChanged ", visibility + " visibility");
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        Logger.debug("onWindowVisibilityChanged ", visibility + " visibility");
    }

    /**
     * Returns only this view's own visibility flag, which sendADRequest compares with VISIBLE;
     * parent visibility is not considered.
     */
    @Override
    public int getVisibility() {
        return super.getVisibility();
    }

    @Override
    protected void onAttachedToWindow() {
        // Arms the repeating timer and also requests once immediately, so the first ad does not
        // wait a full interval. Because detaching sets requestInterval to -1, a later re-attach
        // neither requests nor schedules unless setRefreshInterval is first called with a positive
        // value.
        Logger.debug("onAttachedToWindow ", requestInterval + " requestInterval ");
        isOnScreen = true;
        setRefreshInterval(requestInterval);
        if (requestInterval != -1) {
            sendADRequest();
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        isOnScreen = false;
        setRefreshInterval(-1);
        super.onDetachedFromWindow();
    }

    /**
     * The interval is in seconds; 0 and -1 both stop refreshing. Any pending 256 message is
     * removed before one is posted, so at most one tick is queued; for example, 30 posts a tick
     * 30000 ms out.
     */
    public void setRefreshInterval(int timeWaitSend) {
        if (timeWaitSend == -1 || timeWaitSend == 0) {
            this.requestInterval = -1;
            mHandler.removeMessages(256);
        } else {
            this.requestInterval = timeWaitSend;
            mHandler.removeMessages(256);
            Message msg = mHandler.obtainMessage(256);
            mHandler.sendMessageDelayed(msg, this.requestInterval * 1000);
        }
    }

    /**
     * 暂停广告刷新
     */
    public void pause() {
        // Stops refreshing without touching the web views; refreshing resumes only through
        // setRefreshInterval with a positive value.
        try {
            this.requestInterval = -1;
            mHandler.removeMessages(256);
        } catch (Exception ex) {
        }
    }

    /**
     * Stops the timer, drops the listener, and removes and destroys both web views. Clearing the
     * context reference makes any ad still in flight get ignored at message 261. Any exception
     * during teardown is swallowed.
     */
    public void destory() {
        try {
            this.requestInterval = -1;
            mHandler.removeMessages(256);

            if (adListener != null) {
                adListener = null;
            }

            viewSwitcher.removeAllViews();
            if (frontWebView != null) {
                frontWebView.destroy();
            }
            if (backWebView != null) {
                backWebView.destroy();
            }
            frontWebView = null;
            backWebView = null;
            contextWeakReference.clear();

        } catch (Exception e) {
        }
    }

    /**
     * send ad request
     */
    private void sendADRequest() {
        // A request needs both attachment and this view being VISIBLE; otherwise the listener gets
        // an error instead.
        if (isOnScreen && getVisibility() == View.VISIBLE) {
            try {
                JSONObject postObj = new JSONObject();
                postObj.put(AdKeys.adIdKey, appid);
                postObj.put(AdKeys.deviceInfoKey, DeviceInfo.deviceInfo);

                // Device info shorter than 12 characters is reported as a parameter error, and no
                // request is sent.
                if (DeviceInfo.deviceInfo.length() < 12) {
                    String errInfo = "参数错误";
                    if (adListener != null) {
                        adListener.onAdError(errInfo);
                    }
                    return;
                }

                Logger.debug("fetchedVideoAd", postObj.toString());
                // The JSON body is posted as UTF-8 and parsed by AdResponseParser; this view
                // receives the outcome in onResult or onError.
                AdHttpClient.post("http://a.adnetwork.example/api/getAd",
                        new StringEntity(postObj.toString(), "utf-8"),
                        new AdResponseParser(),
                        this);
            } catch (Exception e) {
                // JSON and encoding failures are reported to the listener with the same
                // parameter-error text.
                if (adListener != null) {
                    adListener.onAdError("参数错误");
                }
            }
        } else {
            Logger.error("AdBanner", "This AdBanner is invisible");
            if (adListener != null) {
                adListener.onAdError("This AdBanner is invisible");
            }
        }
    }

    /**
     * when web load finished
     */
    private void onLoadAdFinish() {
        // Picks the transition animations before any child is added or flipped, so the change
        // below is animated with them.
        generateSwitchAnime();

        try {
            // The child count tells which load this is. With 0, the front view is added and shown
            // as the only child. With 1, the back view is added and displayed. With 2, the
            // switcher just flips to the back view. Each case notifies onAdShow and sends show
            // tracking for the ad that became visible.
            final int savedCount = viewSwitcher.getChildCount();
            switch (savedCount) {
                case 0:
                    viewSwitcher.addView(frontWebView);
                    if (adListener != null) {
                        adListener.onAdShow(adbanner);
                    }
                    showTrack(frontWebView.adData.showFollowUrls);
                    break;
                case 1:
                    // Detaching the old front view's client means its later page events no longer
                    // reach onLoadAdFinish.
                    frontWebView.setWebViewClient(null);
                    viewSwitcher.addView(backWebView);
                    viewSwitcher.setDisplayedChild(viewSwitcher.indexOfChild(backWebView));
                    if (adListener != null) {
                        adListener.onAdShow(adbanner);
                    }
                    showTrack(backWebView.adData.showFollowUrls);
                    break;
                case 2:
                    frontWebView.setWebViewClient(null);
                    viewSwitcher.setDisplayedChild(viewSwitcher.indexOfChild(backWebView));
                    if (adListener != null) {
                        adListener.onAdShow(adbanner);
                    }
                    showTrack(backWebView.adData.showFollowUrls);
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Each URL is fetched with request code 261. onResult and onError act only on code 256, so
     * these answers are ignored; a null list throws and is caught here.
     */
    private void showTrack(ArrayList<String> urls) {
        try {
            for (String url : urls) {
                AdHttpClient.get(url, 261, new TrackParser(),
                        this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs at the end of each exit animation. After the swap, front is the displayed view and back
     * is the hidden one that the next message 261 reloads.
     */
    public void switchAdView() {
        AdWebView shown = backWebView;
        backWebView = frontWebView;
        frontWebView = shown;
    }

    /**
     * 随机生成动画id
     */
    private void generateSwitchAnime() {
        // Math.random() is in [0, 1), so the id is 66 plus 0 to 4, giving 66 through 70.
        int animeID = 66 + (int) (Math.random() * 5.0);

        // A repeated id keeps the animations already installed, including their listener.
        if (lastAnimeType == animeID) {
            return;
        }
        lastAnimeType = animeID;

        // 使用静态工厂,生成一个动画实例
        final SwitchAnimation switchAnimation = AnimationFactory.create(animeID);
        viewSwitcher.setInAnimation(switchAnimation.enterAnimation(adSize));
        Animation outAnimation = switchAnimation.exitAnimation(adSize);
        // Only the exit animation gets the listener, so switchAdView runs once per transition.
        outAnimation.setAnimationListener(new SwitchAnimationListener());
        viewSwitcher.setOutAnimation(outAnimation);
    }

    /**
     * send show track
     */
    private void sendShowTrack(ArrayList<String> urls) {
        // Works like showTrack, but each GET uses request code 260, which onResult and onError
        // also ignore.
        try {
            for (String url : urls) {
                AdHttpClient.get(url, 260, new TrackParser(),
                        this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the view, and
     * every message below runs there.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 256:
                    // Message 256 is the refresh tick. It stops when refreshing is off. Without
                    // window focus it skips the request but still reschedules, so the loop
                    // survives focus loss.
                    if (requestInterval == -1) {
                        return;
                    }
                    if (AdView.this.adbanner.hasWindowFocus()) {
                        sendADRequest();
                    }

                    mHandler.removeMessages(256);
                    Message msg1 = mHandler.obtainMessage(256);
                    mHandler.sendMessageDelayed(msg1, requestInterval * 1000);
                    break;
                case 261:
                    if (contextWeakReference.get() == null) {
                        return; // destory() came before the ad
                    }
                    Ad ad = (Ad) msg.obj;
                    String content = ad.htmlSnippet;

                    // Snippets of reportType 12 are wrapped in a full HTML page with a fixed
                    // viewport and a no-cache meta tag; other snippets are loaded as they are.
                    if (ad.reportType == 12) {
                        content = "<!DOCTYPE html>\n<html id=\"html\">\n<head>\n<meta charset=\"UTF-8\">\n" +
                                "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, " +
                                "initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0\" />\n" +
                                "<meta HTTP-EQUIV=\"pragma\" CONTENT=\"no-cache\">\n</head>\n<body>"
                                + content + "</body>\n</html>";
                    }
                    // The first ad creates and loads the front view. Every later ad goes to the
                    // back view, which is created once and then reused.
                    if (frontWebView == null) {
                        frontWebView = new AdWebView(contextWeakReference.get());

                        adWebClient.setAdInfo(ad);
                        frontWebView.setAd(ad);
                        frontWebView.getSettings().setSupportZoom(false);
                        frontWebView.setBackgroundColor(0);
                        frontWebView.setWebViewClient(adWebClient);
                        frontWebView.setWebChromeClient(new AdChromeClient());
                        frontWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
                        if (adListener != null) {
                            frontWebView.setBannerListener(adListener);
                        }
                    } else {
                        if (backWebView == null) {
                            backWebView = new AdWebView(contextWeakReference.get());
                            backWebView.setBackgroundColor(0);
                            backWebView.getSettings().setSupportZoom(false);
                        }
                        adWebClient.setAdInfo(ad);
                        backWebView.setAd(ad);
                        backWebView.setWebViewClient(adWebClient);
                        backWebView.setWebChromeClient(new AdChromeClient());
                        backWebView.loadDataWithBaseURL("", content, "text/html", "UTF-8", "");

                        if (adListener != null) {
                            backWebView.setBannerListener(adListener);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    public void onResult(Object data) {
        AdResponse adResponse = (AdResponse) data;
        // Only answers to the ad request (code 256) are handled. A code-200 Ad is posted to the
        // handler as message 261, so web view work happens on the handler's thread.
        if (adResponse.requestCode == 256) {
            Ad adBean = (Ad) adResponse.result;
            if (adBean.code == 200) {
                Message msg = mHandler.obtainMessage();
                msg.what = 261;
                msg.obj = adBean;
                mHandler.sendMessage(msg);
            } else {
                if (adListener != null) {
                    adListener.onAdError(adBean.message);
                }
                // On a server-side failure, the timer is re-armed to a full interval counted from
                // now; if refreshing was stopped, this keeps it stopped.
                setRefreshInterval(requestInterval);
            }
        }
    }

    @Override
    public void onError(Object err) {
        AdResponse resp = (AdResponse) err;

        if (resp.requestCode == 256) {
            if (adListener != null) {
                adListener.onAdError(resp.error.message);
            }
            // Network errors re-arm the timer the same way as a failed ad answer.
            setRefreshInterval(requestInterval);
            Logger.debug("onError", resp.error.message);
        }
    }

    /**
     * Callbacks from the web client when an ad page finishes loading or is clicked.
     */
    private final class AdWebViewListener implements AdLifecycleListener {

        @Override
        public void onPageFinished() {
            // Every finished page load in the shared client leads to a switch; front's client is
            // removed once a back view exists, so its later loads do not.
            adbanner.onLoadAdFinish();
        }

        @Override
        public void onPageStarted() {
            // Every page start the web client reports is forwarded to the listener as an ad click.
            if (adListener != null) {
                adListener.onAdClick();
            }
        }

    }

    private final class AdChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The alert is shown as a native dialog whose button does nothing, and the JavaScript
            // result is confirmed at once without waiting for the user.
            AlertDialog.Builder dialog = new AlertDialog.Builder(contextWeakReference.get());
            dialog.setMessage(message)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).create().show();
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            // Confirm dialogs are never shown; they are logged and always answered as accepted.
            Log.e("onJsConfirm", "onJsConfirm:" + message);
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                                  JsPromptResult result) {
            Log.e("onJsPrompt", "onJsPrompt:" + message);
            // Prompts are answered with their default value without asking the user.
            result.confirm(defaultValue);
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            super.onGeolocationPermissionsHidePrompt();
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
            // Every geolocation request is denied and not remembered, so the page asks again next
            // time.
            callback.invoke(origin, false, false);
        }
    }

    /**
     * AdView switch animation listener
     */
    private final class SwitchAnimationListener implements Animation.AnimationListener {

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            // Keeps the reference roles in step with the child the switcher now shows.
            switchAdView();
        }

        public void onAnimationRepeat(Animation animation) {
        }

    }
}
