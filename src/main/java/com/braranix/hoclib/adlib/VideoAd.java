/*
 * Fetches one ad from a remote endpoint, gets it ready and then shows it, all through a single
 * shared instance. The static adViewState drives the flow: fetchedVideoAd moves it from Default to
 * Request. onResult then either loads an HTML interstitial into a web view, which ReadyCallback
 * marks Ready when the page finishes, or downloads the video on a one-thread pool, whose outcome
 * reaches mHandler as message 257, 258 or 259. playVideoAd acts only in Ready state. It shows the
 * "CP" interstitial in an overlay window or starts VideoAdActivity with the ad's tracking lists,
 * then drops back to Default so a new fetch is needed before the next show.
 */
package com.braranix.hoclib.adlib;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;

import com.braranix.hoclib.adlib.net.AdHttpClient;
import com.braranix.hoclib.adlib.net.AdResponse;
import com.braranix.hoclib.adlib.utils.AppUtils;
import com.braranix.hoclib.adlib.utils.DownloadUtils;
import com.braranix.hoclib.adlib.utils.Logger;
import com.braranix.hoclib.adlib.utils.Md5Utils;
import com.xyz.astatic.R;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class VideoAd implements AdResponse.ResponseCallback {

	/**
	 * Shared readiness flag read by every public method; it only ever holds Default_State,
	 * Request_State or Ready_State, and failures always reset it to Default_State.
	 */
	protected static volatile int adViewState;
	static final int Default_State = 0;
	static final int Request_State = 1;
	static final int Ready_State = 2;
	private VideoAdListener videoAdListener;

	/**
	 * The single instance returned by getInstance and by init.
	 */
	private static volatile VideoAd instance = null;

	private Context context;

	private String appid;

	/**
	 * Counts consecutive caching failures handled in mHandler; a success or the fourth failure
	 * resets it to 0.
	 */
	private int retryTimes = 0;

	/**
	 * The last ad accepted in onResult; playVideoAd, showTrack and the loadVideo task all read it.
	 */
	private Ad adEntity;

	private AdWebViewClient adWebClient;

	/**
	 * Created fresh for each accepted "CP" ad in onResult and attached to the overlay in
	 * playVideoAd.
	 */
	protected AdWebView frontWebView;

	private int adSize;

	/**
	 * Call init on the returned instance before fetching, since context, appid and mThreadPool are
	 * set only there.
	 */
	public static synchronized VideoAd getInstance() {

		if (instance == null) {
			synchronized (VideoAd.class) {
				if (instance == null) {
					instance = new VideoAd();
				}
			}
		}

		return instance;
	}

	private VideoAd() {

	}

	/**
	 * Replaces the listener on each call, so only the most recent caller hears ready and failed
	 * events.
	 */
	public VideoAd init(Context context, String appid, VideoAdListener videoAdListener) {

		this.init(context, appid);
		this.videoAdListener = videoAdListener;

		return instance;

	}

	private void init(Context context, String appid) {

		this.context = context;
		this.appid = appid;
		AdInitializer.getInstance().init(context);

		// A new web client is made on every init, and onResult attaches it to each new
		// frontWebView, so page-finished events reach this instance's ReadyCallback.
		adWebClient = new AdWebViewClient(context);
		adWebClient.pageListener = new ReadyCallback();

		// The single-thread pool is kept across repeated init calls, so at most one video download
		// runs at a time.
		if (mThreadPool == null) {
			mThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
		}

		adSize = AdSize.getFixInterstitial();

	}

	/**
	 * Marks a "CP" interstitial ready once its HTML has finished loading in frontWebView;
	 * onPageStarted is ignored.
	 */
	private final class ReadyCallback implements AdLifecycleListener {

		@Override
		public final void onPageFinished() {
			adViewState = Ready_State;

			if (videoAdListener != null) {
				videoAdListener.onVideoAdReady();
			}

		}

		@Override
		public final void onPageStarted() {

		}

	}

	protected VideoAdListener getVideoAdListener() {

		return videoAdListener;

	}

	/**
	 * Ignored while a request is in flight; otherwise sends appid and device info, and the answer
	 * comes back through onResult or onError.
	 */
	public void fetchedVideoAd() {

		if (adViewState == Request_State) {
			return;
		}

		try {

			// Set before validation so a second call cannot start a parallel request; every
			// failure path below restores Default_State.
			adViewState = Request_State;
			JSONObject jsonObject = new JSONObject();
			jsonObject.put(AdKeys.adIdKey, appid);
			jsonObject.put(AdKeys.deviceInfoKey, DeviceInfo.deviceInfo);

			// Device info shorter than 12 characters is reported as a failure without contacting
			// the server.
			if (DeviceInfo.deviceInfo.length() < 12) {
				if (videoAdListener != null) {
					videoAdListener.onVideoAdFailed("参数错误");
				}
				adViewState = Default_State;
				return;
			}

			// Parsing is done by AdResponseParser, and this object receives the callback, matched
			// on request code 256 in onResult and onError.
			AdHttpClient.post("http://api.example/api/getAd", new StringEntity(jsonObject.toString(), "utf-8"),
					new AdResponseParser(), this);

		} catch (Exception e) {

			if (videoAdListener != null) {
				videoAdListener.onVideoAdFailed("参数错误");
			}

			adViewState = Default_State;
		}

	}

	public boolean isVideoReady() {

		if (adViewState == Ready_State) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Does nothing unless an ad is Ready; after any attempt the state returns to Default, so each
	 * shown ad needs a new fetch.
	 */
	public void playVideoAd() {
		try {

			if (adViewState == Request_State || adViewState == Default_State) {
				return;
			}

			if (context == null || adEntity == null) {
				return;
			}

			// "CP" ads are shown as a web view in an overlay window, and every other ad type opens
			// VideoAdActivity further down.
			if (adEntity.showType.equalsIgnoreCase("CP")) {

				LayoutParams layoutParams = null;

				int width = 0;
				int height = 0;

				int orientation = context.getResources().getConfiguration().orientation;

				// In landscape the ad is fitted to the shorter screen side minus 55 px. For a
				// 1920x1080 screen the width becomes 1025, and with an ad width of 500 the scale
				// is 2.05, so the height is the ad height times 2.05.
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

					DisplayMetrics dm = context.getResources().getDisplayMetrics();
					int screenWidth = dm.widthPixels;
					int screenHeight = dm.heightPixels;

					if (screenWidth >= screenHeight) {
						float scale = ((float) (screenHeight - 55) / AdSize.getAdWidth(adSize));
						width = screenHeight - 55;
						height = (int) (AdSize.getAdHeight(adSize) * scale);

					} else {
						float scale = ((float) (screenWidth - 55) / AdSize.getAdWidth(adSize));
						width = screenWidth - 55;
						height = (int) (AdSize.getAdHeight(adSize) * scale);

					}

					layoutParams = new LayoutParams(width, height, Gravity.CENTER);

				} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {

					// In portrait the ad is drawn at its density-scaled size and shrunk only if
					// wider than the screen. With density 3 and ad width 400 it needs 1200 px,
					// which on a 1080 px screen becomes 1070 px with scale 2.675 applied to the
					// height.
					DisplayMetrics dm = context.getResources().getDisplayMetrics();
					float density = context.getResources().getDisplayMetrics().density;

					width = (int) (AdSize.getAdWidth(adSize) * density);
					height = (int) (AdSize.getAdHeight(adSize) * density);
					if (width > dm.widthPixels) {
						float scale = ((float) (dm.widthPixels - 10) / AdSize.getAdWidth(adSize));
						width = dm.widthPixels - 10;
						height = (int) (AdSize.getAdHeight(adSize) * scale);
					}

					layoutParams = new LayoutParams(width, height, Gravity.CENTER);

				}

				FrameLayout frameLayout = new FrameLayout(context);
				// Full-screen backdrop that is black at alpha 144 of 255, so the app stays visible
				// behind it.
				frameLayout.setBackgroundColor(Color.argb(144, 0, 0, 0));
				frameLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

				FrameLayout webFrameLayout = new FrameLayout(context);
				webFrameLayout.removeAllViews();
				webFrameLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						Gravity.CENTER));

				webFrameLayout.addView(frontWebView, layoutParams);
				// Runs the page's getShowUrl script function in the ad web view.
				frontWebView.loadUrl("javascript:getShowUrl()");

				DisplayMetrics dm = context.getResources().getDisplayMetrics();

				try {

					ImageButton btn = new ImageButton(context);
					btn.setBackgroundResource(R.drawable.ht_close);

					float density = dm.density;
					// The close button is 33 dp square and is pinned to the top-right corner of
					// the ad frame with a 13 px margin.
					int closeSize = (int) (33 * density);
					FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(closeSize, closeSize,
							Gravity.RIGHT | Gravity.TOP);
					param.setMargins(0, 13, 13, 0);
					webFrameLayout.addView(btn, param);
					btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public final void onClick(View v) {

							AdOverlay.dismiss(true);

						}

					});

				} catch (Exception e) {
					e.printStackTrace();
				}

				frameLayout.removeAllViews();
				frameLayout.addView(webFrameLayout);

				// The window takes the same size computed for the web view above, centred on
				// screen.
				WindowManager.LayoutParams params = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.TYPE_TOAST);
				params.width = width;
				params.height = height;
				params.gravity = Gravity.CENTER;

				AdOverlay.show(context, frameLayout, params, videoAdListener);

				// Posted to the main looper because the overlay work touches views. Errors in it
				// reach the listener as failures instead of being thrown.
				new Handler(context.getMainLooper()).post(new Runnable() {

					@Override
					public final void run() {

						try {

							AdOverlay.dismiss(false);
							AdOverlay.displayOverlay();
							// Impressions are reported only after the overlay has been displayed.
							showTrack();

						} catch (Throwable t) {
							if (videoAdListener != null) {
								videoAdListener.onVideoAdFailed(t.getMessage());
							}
						}

					}

				});
				adViewState = Default_State;
				return;
			}

			String htmlSnippet = adEntity.htmlSnippet;
			// Report type 12 marks a bare fragment that is wrapped in a full HTML page with a
			// fixed, non-zoomable viewport and no-cache.
			if (adEntity.reportType == 12) {
				htmlSnippet = "<!DOCTYPE html>\n" + "<html id=\"html\">\n" + "<head>\n" + "<meta charset=\"UTF-8\">\n"
						+ "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0\" />\n"
						+ "<meta HTTP-EQUIV=\"pragma\" CONTENT=\"no-cache\">\n" + "</head>\n" + "<body>" + htmlSnippet
						+ "</body>\n" + "</html>";
			}

			// Each list is copied into an ArrayList so it can travel as an intent extra.
			ArrayList<String> showUrls = new ArrayList<String>();
			ArrayList<String> clickUrls = new ArrayList<String>();
			ArrayList<String> videoStartUrls = new ArrayList<String>();
			ArrayList<String> downloadFinish = new ArrayList<String>();
			ArrayList<String> installFinish = new ArrayList<String>();
			ArrayList<String> appActiveFinish = new ArrayList<String>();
			ArrayList<String> installStart = new ArrayList<String>();
			ArrayList<String> downloadStart = new ArrayList<String>();

			showUrls.addAll(adEntity.showFollowUrls);
			// Video-end trackers travel in the same extra as the show trackers.
			showUrls.addAll(adEntity.videoEndUrls);
			clickUrls.addAll(adEntity.clickFollowUrls);
			videoStartUrls.addAll(adEntity.videoStartUrls);
			downloadFinish.addAll(adEntity.downloadFinishFollowUrls);
			installFinish.addAll(adEntity.installFinishFollowUrls);
			appActiveFinish.addAll(adEntity.appActiveFinishFollowUrls);
			installStart.addAll(adEntity.installStartFollowUrls);
			downloadStart.addAll(adEntity.downloadStartFollowUrls);

			Intent intent = new Intent(context, VideoAdActivity.class);
			intent.putExtra(AdKeys.showFollowUrlKey, showUrls);
			intent.putExtra(AdKeys.clickFollowUrlKey, clickUrls);
			intent.putExtra(AdKeys.videoStartUrlKey, videoStartUrls);
			intent.putExtra(AdKeys.touchKey, adEntity.touch);
			intent.putExtra(AdKeys.downloadFinishFollowUrlKey, downloadFinish);
			intent.putExtra(AdKeys.installFinishFollowUrlKey, installFinish);
			intent.putExtra(AdKeys.appActiveFinishFollowUrlKey, appActiveFinish);
			intent.putExtra(AdKeys.installStartFollowUrlKey, installStart);
			intent.putExtra(AdKeys.downloadStartFollowUrlKey, downloadStart);

			intent.putExtra(AdKeys.htmlSnippetKey, htmlSnippet);
			intent.putExtra(AdKeys.clickUrlKey, adEntity.clickUrl);
			intent.putExtra(AdKeys.videoUrlKey, adEntity.videoUrl);
			intent.putExtra(AdKeys.packageKey, adEntity.packageName);
			intent.putExtra(AdKeys.appNameLegacyKey, adEntity.appName);

			// Needed because context may be an application context, which can only start an
			// activity in a new task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);

			adViewState = Default_State;

		} catch (Throwable t) {
			t.printStackTrace();

			if (videoAdListener != null) {
				videoAdListener.onVideoAdFailed(t.getMessage());
			}

			adViewState = Default_State;
		}
	}

	/**
	 * Fires one GET per impression URL of the current ad. A failure while starting them is only
	 * logged, and any later results arrive through the same onResult and onError callbacks.
	 */
	private void showTrack() {
		try {
			for (String show : adEntity.showFollowUrls) {
				AdHttpClient.get(show, 261, new TrackParser(), this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Built with the no-argument Handler, so messages from the download task are handled on the
	 * looper of the thread that created the instance.
	 */
	Handler mHandler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			// video cached
			case 257:
				adViewState = Ready_State;
				retryTimes = 0;
				if (videoAdListener != null) {
					videoAdListener.onVideoAdReady();
				}
				break;

			// video caching failed
			case 258:
				// A failed cache refetches up to three times: with retryTimes at 1, 2 and 3 it
				// calls fetchedVideoAd again, and at 4 it reports the failure and resets.
				adViewState = Default_State;
				retryTimes++;
				if (retryTimes <= 3) {
					fetchedVideoAd();
				} else {
					retryTimes = 0;
					if (videoAdListener != null) {
						videoAdListener.onVideoAdFailed("Video cache error");
					}
				}
				break;
			// advertised package already installed
			case 259:
				// An already installed package counts toward the same retry budget as a cache
				// failure and triggers a new fetch.
				adViewState = Default_State;
				retryTimes++;
				if (retryTimes <= 3) {
					fetchedVideoAd();
				} else {
					retryTimes = 0;
					if (videoAdListener != null) {
						videoAdListener.onVideoAdFailed("Video Ad not found");
					}
				}
				break;

			default:
				break;

			}

		}
	};

	private ThreadPoolExecutor mThreadPool;

	/**
	 * Only request code 256 is handled; other codes, including those of the impression requests,
	 * are ignored.
	 */
	@Override
	public void onResult(Object obj) {
		AdResponse resp = (AdResponse) obj;
		switch (resp.requestCode) {
		case 256:
			Ad ad = (Ad) resp.result;
			if (ad != null) {
				if (ad.code == 200) {
					// An ad without a video URL is accepted only if it is a "CP" interstitial;
					// readiness then comes later from ReadyCallback once the page loads.
					if (TextUtils.isEmpty(ad.videoUrl)) {
						if ("CP".equalsIgnoreCase(ad.showType)) {
							adEntity = ad;
							String htmlSnippet = adEntity.htmlSnippet;
							if (adEntity.reportType == 12) {
								htmlSnippet = "<!DOCTYPE html>\n" + "<html id=\"html\">\n" + "<head>\n"
										+ "<meta charset=\"UTF-8\">\n"
										+ "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0\" />\n"
										+ "<meta HTTP-EQUIV=\"pragma\" CONTENT=\"no-cache\">\n" + "</head>\n" + "<body>"
										+ htmlSnippet + "</body>\n" + "</html>";
							}
							frontWebView = new AdWebView(context);
							frontWebView.setAd(adEntity);
							frontWebView.getSettings().setSupportZoom(false); // 不支持缩放
							frontWebView.setBackgroundColor(0);
							frontWebView.setWebViewClient(adWebClient);
							adWebClient.setAdInfo(ad);
							// Loaded with an empty base URL. The wrapping for report type 12
							// matches the one in playVideoAd.
							frontWebView.loadDataWithBaseURL("", htmlSnippet, "text/html", "UTF-8", "");
						} else {
							if (videoAdListener != null) {
								videoAdListener.onVideoAdFailed("video url error");
							}
							adViewState = Default_State;
						}
					} else {
						// A video ad is not Ready until loadVideo has cached the file and mHandler
						// receives 257.
						adEntity = ad;
						loadVideo();
					}
				} else {
					if (videoAdListener != null) {
						videoAdListener.onVideoAdFailed(ad.message);
					}
					adViewState = Default_State;
				}
			} else {
				if (videoAdListener != null) {
					videoAdListener.onVideoAdFailed("Video Ad not found");
				}
				adViewState = Default_State;
			}

			break;
		default:
			break;
		}
	}

	private void loadVideo() {
		// Skips enqueueing while the same task is still waiting in the pool's queue.
		if (!mThreadPool.getQueue().contains(loadVideo)) {
			mThreadPool.execute(loadVideo);
		}
	}

	private Runnable loadVideo = new Runnable() {

		@Override
		public final void run() {

			try {

				// Copied once so the whole run uses one ad, even if onResult replaces adEntity
				// meanwhile.
				Ad adInfo = adEntity;

				if (AppUtils.isPackageInstalled(context, adInfo.packageName)) {
					Logger.log("JsonParser", adInfo.packageName + " installed");
					mHandler.sendEmptyMessage(259);
				} else {
					File dir = new File(DownloadUtils.VIDEO_AD_DIR);
					// The cache file name is the MD5 of the video URL, so the same URL always maps
					// to the same file.
					File videoAd = new File(dir, Md5Utils.md5(adInfo.videoUrl.getBytes()) + ".mp4");
					DownloadUtils.downloadFile(videoAd, adInfo.videoUrl);
					// Success is judged only by whether the file exists after the download call,
					// and any exception counts as a cache failure.
					if (videoAd.exists()) {
						mHandler.sendEmptyMessage(257);
					} else {
						mHandler.sendEmptyMessage(258);
					}
				}
			} catch (Exception e) {
				mHandler.sendEmptyMessage(258);
			}

		}

	};

	/**
	 * A transport error on the ad request resets the state so fetchedVideoAd can be called again.
	 */
	@Override
	public void onError(Object obj) {
		AdResponse resp = (AdResponse) obj;
		switch (resp.requestCode) {
		case 256:
			if (videoAdListener != null) {
				videoAdListener.onVideoAdFailed(resp.error.message);
			}
			adViewState = Default_State;
			break;
		}

	}

}
