/*
 * Fetches one interstitial HTML ad from the server, renders it in an off-screen AdWebView, and
 * later shows it as a dimmed overlay window with a close button. loadInterstitialAd posts the
 * request, onResult builds frontWebView from the reply, ReadyListener marks the ad ready when the
 * page finishes, and showInterstitialAd lays the web view out and hands it to AdOverlay. All of
 * these steps share adViewState and isLoaded. Request_State blocks new loads and shows while a
 * fetch is pending, and isLoaded is true only between page finish and the next load, show or
 * destory.
 */
package com.braranix.hoclib.adlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.braranix.hoclib.adlib.net.AdHttpClient;
import com.braranix.hoclib.adlib.net.AdResponse;
import com.braranix.hoclib.adlib.utils.Logger;
import com.braranix.hoclib.adlib.utils.NetworkUtils;
import com.xyz.astatic.R;

import java.lang.ref.WeakReference;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class InterstitialAd implements AdResponse.ResponseCallback
{
    /**
     * Values of adViewState: Request_State lasts from the start of a fetch until the page finishes
     * or the fetch fails; Default_State holds otherwise.
     */
    static final int Default_State = 0;
    static final int Request_State = 1;
    protected int adViewState;
    /**
     * Set only by ReadyListener.onPageFinished; it is cleared when a load starts, after a show,
     * and in destory.
     */
    private boolean isLoaded;
    private WeakReference<Context> contextWeakReference;
    private AdWebViewClient adWebClient;
    /**
     * The ad behind frontWebView, stored once the web view is set up; showTrack reads its
     * showFollowUrls.
     */
    private Ad ad;
    /**
     * -1 means unset; the first showInterstitialAd replaces it with AdSize.getFixInterstitial().
     */
    private int adSize = -1;
    private InterstitialAdListener interstitialAdListener;
    private String appid;
    protected AdWebView frontWebView;

    public InterstitialAd(Context context, String appId)
    {
        // appid is assigned before init, so the id is kept even when init returns early while
        // offline; loadInterstitialAd later passes it back to init.
        appid = appId;
        init(context, appId);
    }

    public int getAdSize()
    {
        return adSize;
    }

    public void setAdSize(int adSize)
    {
        this.adSize = adSize;
    }

    /**
     * Strips spaces from the id and creates the web client only when the network is up; otherwise
     * adWebClient stays null, which loadInterstitialAd treats as a sign to run init again. From
     * the constructor no listener can be set yet, so the offline callback only fires on such a
     * retry.
     */
    private void init(Context context, String appId)
    {
        contextWeakReference = new WeakReference<>(context);
        if (!NetworkUtils.getInstance(contextWeakReference.get()).isNetworkConnected()) {
            if (interstitialAdListener != null) {
                interstitialAdListener.onInterstitialAdFailed("Network Error");
            }
            return;
        }
        // Removes every space, e.g. " ab 12 " becomes "ab12".
        appid = appId.replace(" ", "");
        AdInitializer.getInstance().init(contextWeakReference.get());
        adWebClient = new AdWebViewClient(contextWeakReference.get());
        // ReadyListener.onPageFinished is what sets isLoaded and reports ready, so the client is
        // wired before any page loads.
        adWebClient.pageListener = new ReadyListener();
    }

    public boolean isInterstitialAdReady()
    {
        return isLoaded;
    }

    protected InterstitialAdListener getInterstitialAdListener()
    {
        return interstitialAdListener;
    }

    public void setInterstitialAdListener(InterstitialAdListener interstitialAdListener)
    {
        this.interstitialAdListener = interstitialAdListener;
    }

    /**
     * Starts a fetch unless the device is offline, the load is throttled, or a fetch is already
     * pending; the reply arrives in onResult or onError. The throttle and pending checks return
     * without any callback.
     */
    public void loadInterstitialAd()
    {
        try {
            if (!NetworkUtils.getInstance(contextWeakReference.get()).isNetworkConnected()) {
                if (interstitialAdListener != null) {
                    interstitialAdListener.onInterstitialAdFailed("network error!");
                }
                return;
            }
            if (adWebClient == null) {
                init(contextWeakReference.get(), appid);
            }
            //判断间隔
            if (Math.abs(AdInitializer.lastInitTime - System.currentTimeMillis()) < 8 * 1000) {
                return;
            }
            if (adViewState == Request_State) {
                return;
            }
            isLoaded = false;
            // The fetch is marked pending before the request is built, so a second call returns at
            // the guard above; every failure path below resets it.
            adViewState = Request_State;
            //请求广告
            JSONObject params = new JSONObject();
            params.put(AdKeys.adIdKey, appid);
            params.put(AdKeys.deviceInfoKey, DeviceInfo.deviceInfo);
            // A deviceInfo shorter than 12 characters fails the load with a parameter error
            // instead of being posted.
            if (DeviceInfo.deviceInfo.length() < 12) {
                adViewState = Default_State;
                if (interstitialAdListener != null) {
                    interstitialAdListener.onInterstitialAdFailed("参数错误");
                }
                return;
            }
            Logger.log("fetchedVideoAd", params.toString());
            // AdResponseParser builds the reply, and this object receives it in onResult or
            // onError.
            AdHttpClient.post("http://a.adserver.example/api/getAd", new StringEntity(params.toString(), "utf-8"),
                    new AdResponseParser(), this);
        } catch (Throwable e) {
            e.printStackTrace();
            adViewState = Default_State;
            if (interstitialAdListener != null) {
                interstitialAdListener.onInterstitialAdFailed(e.getMessage());
            }
        }
    }

    /**
     * Returns to an idle state: the overlay is dismissed, the listener dropped and the ready flag
     * cleared, while frontWebView and ad are kept. Any exception is swallowed.
     */
    public void destory()
    {
        try {
            adViewState = Default_State;
            AdOverlay.dismiss(false);
            interstitialAdListener = null;
            isLoaded = false;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Does nothing while a fetch is pending. Otherwise it wraps the web view at screen width
     * inside a dimmed frame with a close button and shows it through AdOverlay.
     */
    public void showInterstitialAd(Activity activity)
    {
        if (adViewState == Request_State) {
            return;
        }
        if (adSize == -1) {
            adSize = AdSize.getFixInterstitial();
        }
        try {
            DisplayMetrics dm = contextWeakReference.get().getResources().getDisplayMetrics();
            int padding = 10;
            // The ad is scaled so its width is the screen width minus 10 px and its height keeps
            // the ratio. For a 1080 px screen and a 320 by 480 size, scale is 1070/320 = 3.34375,
            // giving 1070 by 1605.
            float scale = ((float) dm.widthPixels - padding) / AdSize.getAdWidth(adSize);
            int finalW = (int) (AdSize.getAdWidth(adSize) * scale);
            int finalH = (int) (AdSize.getAdHeight(adSize) * scale);
            FrameLayout.LayoutParams wParams = new FrameLayout.LayoutParams(finalW, finalH, Gravity.CENTER);
            FrameLayout dimLayer = new FrameLayout(contextWeakReference.get());
            dimLayer.setBackgroundColor(Color.argb(144, 0, 0, 0));
            dimLayer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout
                    .LayoutParams.MATCH_PARENT));
            FrameLayout root = new FrameLayout(contextWeakReference.get());
            root.removeAllViews();
            root.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout
                    .LayoutParams.MATCH_PARENT, Gravity.CENTER));
            root.addView(frontWebView, wParams);
            // A failure while building the close button is only printed, so the ad still shows
            // without one.
            try {
                ImageButton closeBtn = new ImageButton(contextWeakReference.get());
                closeBtn.setBackgroundResource(R.drawable.ht_close);
                // 33 dp in pixels, e.g. 99 at density 3; the 13 margins below are raw pixels.
                final int width = (int) (33 * dm.density);
                final int height = (int) (33 * dm.density);
                FrameLayout.LayoutParams layParams = new FrameLayout.LayoutParams(width, height, Gravity.RIGHT | Gravity
                        .TOP);
                layParams.setMargins(0, 13, 13, 0);
                root.addView(closeBtn, layParams);
                closeBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Within this class only this user close passes true to dismiss; the other
                        // paths pass false.
                        AdOverlay.dismiss(true);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            dimLayer.removeAllViews();
            dimLayer.addView(root);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_TOAST);
            params.width = finalW;
            params.height = finalH;
            params.gravity = Gravity.CENTER;
            Logger.log("Inters", finalW + " --> " + finalH);
            AdOverlay.show(contextWeakReference.get(), dimLayer, params, interstitialAdListener);
            // The posted runnable runs on the main looper after the current message. It calls
            // dismiss(false), then displayOverlay, then the show tracking, then clears isLoaded so
            // the same ad is not reported ready again. Errors there go to the listener.
            Handler handler = new Handler(contextWeakReference.get().getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try {
                        AdOverlay.dismiss(false);
                        AdOverlay.displayOverlay();
                        showTrack();
                        isLoaded = false;
                    } catch (Throwable e) {
                        if (interstitialAdListener != null) {
                            interstitialAdListener.onInterstitialAdFailed(e.getMessage());
                        }
                    }
                }
            });
        } catch (Exception e) {
            if (interstitialAdListener != null) {
                interstitialAdListener.onInterstitialAdFailed(e.getMessage());
            }
        }

    }

    /**
     * Fires one GET per show tracking URL with request code 261 and TrackParser, with this object
     * as callback, and onResult and onError act only on code 256. An exception, including a
     * missing ad or list, is printed and skips the remaining URLs.
     */
    private void showTrack()
    {
        try {
            for (String url : ad.showFollowUrls) {
                AdHttpClient.get(url, 261, new TrackParser(), this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the ad fetch reply and ignores any other requestCode. On code 200 it builds a fresh
     * frontWebView and loads the HTML; adViewState stays Request_State until the page finishes, so
     * loads and shows wait for it. Any other code resets the state and reports ad.message.
     */
    @Override
    public void onResult(Object object)
    {
        AdResponse response = (AdResponse) object;
        if (response.requestCode == 256) {
            Ad ad = (Ad) response.result;
            if (ad.code == 200) {
                String snippet = ad.htmlSnippet;
                // With reportType 12 the snippet is wrapped in a full page with a fixed,
                // non-zoomable viewport and a no-cache header; other snippets load as sent.
                if (ad.reportType == 12) {
                    StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n" + "<html id=\"html\">\n" + "<head>\n" +
                            "<meta charset=\"UTF-8\">\n" +
                            "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1.0, " +
                            "maximum-scale=1.0, minimum-scale=1.0\" />\n" + "<meta HTTP-EQUIV=\"pragma\" CONTENT=\"no-cache\">\n" +
                            "</head>\n" + "<body>");
                    sb.append(snippet);
                    sb.append("</body>\n" + "</html>");
                    snippet = sb.toString();
                }
                frontWebView = new AdWebView(contextWeakReference.get());
                frontWebView.setAd(ad);
                WebSettings settings = frontWebView.getSettings();
                settings.setSupportZoom(false);
                frontWebView.setBackgroundColor(Color.TRANSPARENT);
                frontWebView.setWebViewClient(adWebClient);
                frontWebView.setWebChromeClient(new JsChromeClient());
                // The listener is copied onto the web view now, so one set later does not reach
                // this web view.
                if (interstitialAdListener != null) {
                    frontWebView.setInterstitialAdListener(interstitialAdListener);
                }
                adWebClient.setAdInfo(ad);
                frontWebView.loadDataWithBaseURL("", snippet, "text/html", "UTF-8", "");
                this.ad = ad;
            } else {
                adViewState = Default_State;
                if (interstitialAdListener != null) {
                    interstitialAdListener.onInterstitialAdFailed("error msg " + ad.message);
                }
            }
        }
    }

    /**
     * The state is reset only after the listener returns, so a reload started inside
     * onInterstitialAdFailed here returns at the Request_State guard.
     */
    @Override
    public void onError(Object object)
    {
        Logger.log("InterstitialAd", "onError " + object.toString());
        AdResponse response = (AdResponse) object;
        if (response.requestCode == 256) {
            if (interstitialAdListener != null) {
                interstitialAdListener.onInterstitialAdFailed("error msg " + response.error.message);
            }
            adViewState = Default_State;
        }
    }

    private final class ReadyListener implements AdLifecycleListener
    {
        private ReadyListener()
        {
        }

        @Override
        public void onPageFinished()
        {
            // isLoaded is set and the pending state cleared before the listener hears ready, so it
            // may call showInterstitialAd at once.
            isLoaded = true;
            adViewState = Default_State;
            if (interstitialAdListener != null) {
                interstitialAdListener.onInterstitialAdReady();
            }
        }

        @Override
        public void onPageStarted()
        {
        }
    }

    private final class JsChromeClient extends WebChromeClient
    {
        private JsChromeClient()
        {
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {
            // The OK button does nothing. result.confirm runs right away, so the script continues
            // without waiting for the dialog, and returning true stops the WebView from showing
            // its own.
            new AlertDialog.Builder(contextWeakReference.get()).setMessage(message).setPositiveButton("确定", new
                    DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            }).create().show();
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
        {
            // Every confirm is answered as accepted without asking the user; only the message is
            // logged.
            Log.e("onJsConfirm", "onJsConfirm:" + message);
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
        {
            Log.e("onJsPrompt", "onJsPrompt:" + message);
            // The prompt resolves with its default value, so the script gets back what it offered.
            result.confirm(defaultValue);
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title)
        {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onGeolocationPermissionsHidePrompt()
        {
            super.onGeolocationPermissionsHidePrompt();
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // Each dialog path answers the callback with retain false, so the choice is not
            // remembered. OK grants, while Cancel, back-dismiss or a dialog that cannot be shown
            // deny.
            super.onGeolocationPermissionsShowPrompt(origin, callback);
            try {
                new AlertDialog.Builder(contextWeakReference.get()).setMessage(origin + " 请求获取您的位置信息")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                callback.invoke(origin, true, false);
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                callback.invoke(origin, false, false);
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                callback.invoke(origin, false, false);
                            }
                        }).create().show();
            } catch (Exception e) {
                callback.invoke(origin, false, false);
            }
        }
    }
}
