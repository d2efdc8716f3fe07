/*
 * Plays a full-screen video ad and, once playback ends, reveals a preloaded web page or HTML
 * snippet with a close button. onCreate reads the video URL, click URL, HTML and several tracking
 * URL lists from the intent, builds a FrameLayout with a hidden web view under the video player,
 * and registers itself as the player callback. Player callbacks send tracking pings through
 * sendTrack and notify the listener held by VideoAd. APK links, whether clicked, touched or
 * offered as downloads, are recorded through RecordDao and handed to DownloadService, after which
 * the activity finishes.
 */
package com.braranix.hoclib.adlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.braranix.hoclib.adlib.net.AdHttpClient;
import com.braranix.hoclib.adlib.utils.AppUtils;
import com.braranix.hoclib.adlib.utils.DownloadUtils;
import com.braranix.hoclib.adlib.utils.Logger;
import com.braranix.hoclib.adlib.utils.Md5Utils;
import com.braranix.hoclib.adlib.utils.Record;
import com.braranix.hoclib.adlib.utils.RecordDao;
import com.braranix.hoclib.adlib.widget.VideoPlayer;
import com.braranix.hoclib.adlib.widget.VideoPlayerCallback;
import com.braranix.hoclib.adlib.widget.VideoPlayerView;
import com.xyz.astatic.R;

import java.io.File;
import java.util.ArrayList;

/**
 * 用视频播放器, 此Activity支持全屏显示
 */
public class VideoAdActivity extends Activity implements View.OnTouchListener,
		DownloadListener, VideoPlayerCallback {

	private String appName;
	private String html;
	/**
	 * Tracking lists copied from intent extras in onCreate. Show, click and video-start lists are
	 * pinged from here; the download, install and activation lists are joined into the download
	 * record.
	 */
	private ArrayList<String> showUrls = new ArrayList<String>();
	private ArrayList<String> clickUrls = new ArrayList<String>();
	private ArrayList<String> videoStartUrls = new ArrayList<String>();

	private ArrayList<String> downloadFinishUrls = new ArrayList<String>();
	private ArrayList<String> installFinishUrls = new ArrayList<String>();

	private ArrayList<String> installStartUrls = new ArrayList<String>();
	private ArrayList<String> downloadStartUrls = new ArrayList<String>();

	private ArrayList<String> appActiveUrls = new ArrayList<String>();

	private boolean isTouch = false;
	/**
	 * Never assigned in this class, so insertDownloadRecord always stores 0.
	 */
	private int notify;
	private String pkg;

	private String clickUrl;
	private String videoUrl;
	private Context context;

	private FrameLayout contentView;
	private FrameLayout webViewLayout;
	private WebView adWebView;
	private ImageButton closeButton;
	private VideoPlayerView videoPlayerView;
	/**
	 * Set by onVideoComplete. It stops onPause and onResume from touching the player afterwards
	 * and makes onDestroy report a close instead of a failure.
	 */
	private boolean isComplete = false;
	/**
	 * Only read in onCreate, where true would show the close button at once instead of after the
	 * video ends.
	 */
	private boolean videoSkip = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			context = this;

			// 隐藏标题栏
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// The window is set up before setContentView because requestFeature throws once
			// content has been added.
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);

			if (getIntent().hasExtra(AdKeys.videoUrlKey)) {
				videoUrl = getIntent().getStringExtra(AdKeys.videoUrlKey);
			}

			// finish() only schedules the close, and this method keeps running. With a null
			// videoUrl, the cache lookup below throws, so the catch block reports a play failure.
			if (TextUtils.isEmpty(videoUrl)) {
				finish();
			}

			// getStringArrayListExtra returns null if the extra holds another type; addAll then
			// throws and the outer catch ends the activity.
			if (getIntent().hasExtra(AdKeys.showFollowUrlKey)) {
				showUrls.addAll(getIntent().getStringArrayListExtra(
						AdKeys.showFollowUrlKey));
			}
			if (getIntent().hasExtra(AdKeys.clickFollowUrlKey)) {
				clickUrls.addAll(getIntent().getStringArrayListExtra(
						AdKeys.clickFollowUrlKey));
			}
			if (getIntent().hasExtra(AdKeys.videoStartUrlKey)) {
				videoStartUrls.addAll(getIntent().getStringArrayListExtra(
						AdKeys.videoStartUrlKey));
			}
			if (getIntent().hasExtra(AdKeys.downloadFinishFollowUrlKey)) {
				downloadFinishUrls.addAll(getIntent().getStringArrayListExtra(
						AdKeys.downloadFinishFollowUrlKey));
			}
			if (getIntent().hasExtra(AdKeys.installFinishFollowUrlKey)) {
				installFinishUrls.addAll(getIntent().getStringArrayListExtra(
						AdKeys.installFinishFollowUrlKey));
			}
			if (getIntent().hasExtra(AdKeys.appActiveFinishFollowUrlKey)) {
				appActiveUrls.addAll(getIntent().getStringArrayListExtra(
						AdKeys.appActiveFinishFollowUrlKey));
			}
			if (getIntent().hasExtra(AdKeys.downloadStartFollowUrlKey)) {
				downloadStartUrls.addAll(getIntent().getStringArrayListExtra(
						AdKeys.downloadStartFollowUrlKey));
			}

			if (getIntent().hasExtra(AdKeys.installStartFollowUrlKey)) {
				installStartUrls.addAll(getIntent().getStringArrayListExtra(
						AdKeys.installStartFollowUrlKey));
			}
			if (getIntent().hasExtra(AdKeys.htmlSnippetKey)) {
				html = getIntent().getStringExtra(AdKeys.htmlSnippetKey);
			}

			if (getIntent().hasExtra(AdKeys.clickUrlKey)) {
				clickUrl = getIntent().getStringExtra(AdKeys.clickUrlKey);
			}
			if (getIntent().hasExtra(AdKeys.touchKey)) {
				isTouch = getIntent().getBooleanExtra(AdKeys.touchKey, false);
			}

			if (getIntent().hasExtra(AdKeys.packageKey)) {
				pkg = getIntent().getStringExtra(AdKeys.packageKey);
			}
			if (getIntent().hasExtra(AdKeys.appNameLegacyKey)) {
				appName = getIntent().getStringExtra(AdKeys.appNameLegacyKey);
			}
			contentView = new FrameLayout(this);
			contentView.setBackgroundColor(Color.BLACK);

			// The web view is built and its content loaded now, while hidden, so the landing
			// content is already in place when the video ends.
			isComplete = false;
			webViewLayout = new FrameLayout(this);

			adWebView = new AdWebView(VideoAdActivity.this);
			adWebView.setAnimationCacheEnabled(true);
			adWebView.setBackgroundColor(Color.WHITE);
			adWebView.setWebViewClient(new AdWebViewClient());
			adWebView.setWebChromeClient(new AdWebChromeClient());
			adWebView.setDownloadListener(this);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			webViewLayout.addView(adWebView, lp);
			webViewLayout.setVisibility(View.GONE);
			// With no clickUrl, the HTML snippet is loaded with no base URL; otherwise the click
			// URL itself is loaded.
			if (TextUtils.isEmpty(clickUrl)) {
				adWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8",
						null);
			} else {
				adWebView.loadUrl(clickUrl);
			}
			contentView.addView(webViewLayout, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));

			// Added after webViewLayout, so the player draws above the hidden web layer in the
			// FrameLayout.
			videoPlayerView = new VideoPlayerView(this);
			contentView.addView(videoPlayerView,
					new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT));

			// Cached videos sit in VIDEO_AD_DIR, named by the MD5 of the URL plus ".mp4". The
			// local file plays if present; otherwise the remote URL is used.
			File targetVideo = new File(new File(DownloadUtils.VIDEO_AD_DIR),
					Md5Utils.md5(videoUrl.getBytes()) + ".mp4");
			Uri videoUri = FileUriUtils.getFileUri(context, targetVideo);

			if (targetVideo.exists()) {
				videoPlayerView.setSource(videoUri);
			} else {
				videoPlayerView.setSource(videoUrl);
			}
			videoPlayerView.setCallback(this);
			setContentView(contentView);

			try {
				// The close button is built here but only added to the layout when mHandler
				// handles message 0.
				this.closeButton = new ImageButton(context);
				closeButton.setBackgroundResource(R.drawable.ht_close);
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			} catch (Exception ex) {
			}
			// onTouch is attached to the web view only when the intent's touch flag is true.
			if (isTouch) {
				adWebView.setOnTouchListener(VideoAdActivity.this);
			}
			if (videoSkip) {
				mHandler.sendEmptyMessageDelayed(0, 0);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			// Any failure while building the screen is reported to the VideoAd listener with the
			// exception message, and the activity closes.
			if (VideoAd.getInstance().getVideoAdListener() != null) {
				VideoAd.getInstance().getVideoAdListener()
						.onVideoAdPlayFailed(e.getMessage());
			}
			finish();
		}
	}

	/**
	 * Message 0 pins the close button to the top right as a 29dp square with 13-pixel margins; for
	 * example, at density 3 the side is 87 px. A second message 0 makes addView throw because the
	 * button already has a parent, and the catch ignores it.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0: {
				try {
					DisplayMetrics metrics = getResources().getDisplayMetrics();
					float density = metrics.density;
					int dp29 = (int) (29 * density);

					FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(
							dp29, dp29, Gravity.TOP | Gravity.RIGHT);
					closeLp.setMargins(0, 13, 13, 0);
					contentView.addView(closeButton, closeLp);
					contentView.requestLayout();
				} catch (Exception ex) {
				}
			}
				break;
			}
		}

	};

	private final class AdWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			// The alert is shown but confirmed at once, so page script continues without waiting
			// for the user; the dialog's button only dismisses it.
			if (isFinishing()) {
				return true;
			}
			new AlertDialog.Builder(VideoAdActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
					.setMessage(message)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).create().show();
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {
			// Every JavaScript confirm is answered as accepted without showing anything.
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			// Every prompt is answered with its default value without showing anything.
			result.confirm(defaultValue);
			return true;
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			VideoAdActivity.this.setTitle(title);
			super.onReceivedTitle(view, title);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			VideoAdActivity.this.setProgress(newProgress);
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onGeolocationPermissionsHidePrompt() {
			super.onGeolocationPermissionsHidePrompt();
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			super.onGeolocationPermissionsShowPrompt(origin, callback);
			// Geolocation is denied for the origin, and the answer is not retained.
			callback.invoke(origin, false, false);
		}
	}

	private final class AdWebViewClient extends WebViewClient {

		/**
		 * Routes links as follows. An http or https path ending in .apk starts a download and
		 * finishes the activity. Other web pages load in this same view. tel and sms open in a new
		 * task. Any other scheme opens with ACTION_VIEW in a cleared new task, then the activity
		 * finishes. A missing scheme or an intent no activity accepts throws, and the code falls
		 * back to default handling.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				Uri uri = Uri.parse(url);
				String scheme = uri.getScheme().toLowerCase();
				Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
				Logger.log("shouldOverrideUrlLoading" , url);
				if (scheme.equals("http") || scheme.equals("https")) {
					// 判断对url后缀是否是.apk类型做下载操作
					String path = uri.getPath().toLowerCase();
					if (path.endsWith(".apk")) {
						downloadApk(url);
						if (!isFinishing()) {
							finish();
						}
						return false;
					} else {
						view.loadUrl(url);
						return true;
					}
				} else if (scheme.equals("tel")) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse(url));
					context.startActivity(intent);
					return true;
				} else if (scheme.equals("sms")) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse(url));
					context.startActivity(intent);
					return true;
				} else if (AppUtils.canResolveIntent(context, viewIntent)) {
					viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(viewIntent);
					if (!isFinishing()) {
						finish();
					}
					return true;
				} else {
					viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(viewIntent);
					if (!isFinishing()) {
						finish();
					}
					return true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// On API 16 and up, the finished page gets a 2-pixel scroll bar and a hardware layer.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				adWebView.setScrollBarSize(2);
				adWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Any certificate error cancels that load.
			handler.cancel();
		}
	}

	/**
	 * Issues one AdHttpClient.get per URL in list order, with a TrackParser for the reply. An
	 * exception stops the remaining URLs and is only printed.
	 */
	public void sendTrack(ArrayList<String> tracks) {
		try {
			for (String url : tracks) {
				AdHttpClient.get(url, 260, new TrackParser(), null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key-down events return false without being passed to Activity.onKeyDown; all other
		// keys are passed on.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Only an ACTION_UP on the web view with a clickUrl ending in .apk does anything: click
		// trackers are pinged, the download starts and the activity finishes. The method always
		// returns false, so the web view still gets the touch. A null clickUrl throws, and the
		// exception is ignored.
		try {
			if (view == this.adWebView) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					if (clickUrl.endsWith(".apk")) {
						sendTrack(clickUrls);
						downloadApk(clickUrl);
						finish();
					}
					break;
				default:
					return false;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, final String mimetype, long contentLength) {
		Logger.log("onDownloadStart ", " --> " + url+mimetype);
		// Only APK downloads are handled; other MIME types are ignored.
		if (mimetype.equals("application/vnd.android.package-archive")) {
			downloadApk(url);
			sendTrack(clickUrls);
			finish();
		}
	}

	private void downloadApk(String url) {
		// The record is written before the service starts so later download, install and
		// activation events can find their trackers. The service then gets "b" with the URL and
		// package.
		insertDownloadRecord(context, url);
		AdHelper.showToast(context, "正在下载中...请稍候!");
		Bundle bundle = new Bundle();
		bundle.putString(AdKeys.clickUrlKey, url);
		bundle.putString(AdKeys.packageKey, pkg);
		DownloadService.start(context, "b", bundle);
	}

	public void insertDownloadRecord(Context context, String recordUrl) {
		try {
			Record record = new Record();
			record.url = recordUrl;
			if (!TextUtils.isEmpty(pkg)) {
				record.pkgName = pkg;
			}

			// Lists are stored in the "@@" form that AdHelper.parseIds splits. Any exception drops
			// the record silently, while downloadApk still starts the download.
			record.downSucc = AdHelper.joinIds(downloadFinishUrls);
			record.installSucc = AdHelper.joinIds(installFinishUrls);
			record.appActive = AdHelper.joinIds(appActiveUrls);
			record.notify = notify;
			record.appName = appName;
			record.setOwner(context.getPackageName());
			record.dayOfYear = DeviceInfo.getDateCode();
			record.installStart = AdHelper.joinIds(installStartUrls);
			record.downStart = AdHelper.joinIds(downloadStartUrls);
			RecordDao.insertRecord(context, record);
		} catch (Exception e) {
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	public void onVideoClick(VideoPlayer videoPlayer) {

	}

	@Override
	public void onVideoComplete(VideoPlayer videoPlayer) {
		// Notifies the listener, marks completion, swaps the player for the preloaded web view and
		// pings the show trackers. The finally block posts message 0 so the close button appears
		// even if a step throws.
		try {
			if (VideoAd.getInstance().getVideoAdListener() != null) {
				VideoAd.getInstance().getVideoAdListener()
						.onVideoAdPlayComplete();
			}
			isComplete = true;
			videoPlayerView.setVisibility(View.GONE);
			adWebView.requestFocus();
			adWebView.requestLayout();
			webViewLayout.setVisibility(View.VISIBLE);
			sendTrack(showUrls);
		} catch (Exception ex) {

		} finally {
			mHandler.sendEmptyMessageDelayed(0, 0);
		}
	}

	@Override
	public void onVideoError(VideoPlayer videoPlayer) {
		// finish() leads to onDestroy, which sees isComplete false and reports a second failure,
		// "Video play error".
		if (VideoAd.getInstance().getVideoAdListener() != null) {
			VideoAd.getInstance().getVideoAdListener()
					.onVideoAdPlayFailed("Video player error");
		}
		finish();
	}

	@Override
	public void onVideoPause(VideoPlayer videoPlayer) {

	}

	boolean isStart = false;

	@Override
	public void onVideoPlay(VideoPlayer videoPlayer) {
		// isStart limits the video-start trackers to one send per activity, even when playback
		// resumes after a pause.
		if (!isStart) {
			sendTrack(videoStartUrls);
			isStart = true;
		}
	}

	@Override
	public void onVideoProgress(VideoPlayer videoPlayer, int currentPosition,
			int duration) {
		if (VideoAd.getInstance().getVideoAdListener() != null) {
			VideoAd.getInstance().getVideoAdListener()
					.onVideoAdPlayProgress(currentPosition, duration);
		}
	}

	@Override
	public void onVideoResume(VideoPlayer videoPlayer) {

	}

	public void onVideoVolumeChanged(VideoPlayer videoPlayer, int volume) {

	}

	@Override
	protected void onResume() {
		// Once the video is complete the player is left alone, so resume and pause act only during
		// playback.
		if (videoPlayerView != null) {
			if (!isComplete) {
				videoPlayerView.resume();
			}
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (videoPlayerView != null) {
			if (!isComplete) {
				videoPlayerView.pause();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// A completed video reports a close and anything else reports a play failure. The player
		// is then released and nulled, and the web view is detached and destroyed. Any throwable
		// is swallowed, so super.onDestroy always runs.
		try {
			if (videoPlayerView != null) {
				if (isComplete) {
					if (VideoAd.getInstance().getVideoAdListener() != null) {
						VideoAd.getInstance().getVideoAdListener()
								.onVideoAdClose();
					}
				} else {
					if (VideoAd.getInstance().getVideoAdListener() != null) {
						VideoAd.getInstance().getVideoAdListener()
								.onVideoAdPlayFailed("Video play error");
					}
				}
				videoPlayerView.release();
				videoPlayerView = null;
			}
			if (adWebView != null) {
				webViewLayout.removeView(adWebView);
				adWebView.destroy();
			}
			System.gc();
		} catch (Throwable e) {
		}
		super.onDestroy();
	}

}
