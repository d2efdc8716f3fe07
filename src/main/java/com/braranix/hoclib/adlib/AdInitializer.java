/*
 * Runs the ad SDK's one-time startup after checking PManager's attach, create and channel flags.
 * Startup creates the video cache directory, collects device info and, for network type 2, starts
 * DownloadService with "e". The singleton's initialized flag only becomes true once
 * DeviceInfo.deviceInfo is longer than 12 characters, so a short or failed collection lets a later
 * init call run everything again.
 */
package com.braranix.hoclib.adlib;

import android.content.Context;
import android.util.Log;

import com.braranix.hoclib.PManager;
import com.braranix.hoclib.adlib.utils.DownloadUtils;

import java.io.File;

/**
 * 广告sdk的初始化
 */
public final class AdInitializer {
	private static AdInitializer instance = new AdInitializer();

	/**
	 * instance is created when the class loads, so the locked branch only runs if it has become
	 * null.
	 */
	public static AdInitializer getInstance() {
		if (instance == null) {
			synchronized (AdInitializer.class) {
				if (instance == null) {
					instance = new AdInitializer();
				}
			}
		}
		return instance;
	}

	private boolean initialized = false;

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	public static long lastInitTime;
	public static long lastReportTime;

	/**
	 * 初始化adsdk
	 */
	public final void init(Context context) {
		if (initialized) {
			return;
		}
		try {
			// A missing attach step ends init at once. A missing create step is logged, performed
			// here, and startup continues without checking the channel flag. A missing channel
			// step aborts. Every return still passes through the finally block.
			if (!PManager.isAttachInited) {
				Log.e("初始化失败",
						"请在Application的attachBaseContext()方法中添加PManager.getInstance().attachBaseContext(base)方法进行初始化!");
				return;
			}
			if (!PManager.isCreateInited) {
				Log.e("初始化失败",
						"请在Application的onCreate()方法中添加 PManager.getInstance().onCreate(context);方法进行初始化!");
				PManager.getInstance().onCreate(context);
			} else if (!PManager.isSetInited) {
				Log.e("初始化失败",
						"请在Application的onCreate()方法中添加 PManager.getInstance().setChannel(this,\"渠道号\");方法进行初始化!");
				return;
			}
			File videoDir = new File(DownloadUtils.VIDEO_AD_DIR);
			if (!videoDir.exists()) {
				videoDir.mkdir();
			}
			DeviceInfo.collectDeviceInfo(context);
			if (DeviceInfo.getNetworkType(context) == 2) {
				DownloadService.start(context, "e", null);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			try {
				// Example: a 12-character deviceInfo leaves initialized false, so the next call
				// repeats all work, while 13 characters set it true. A null deviceInfo leaves the
				// flag unchanged.
				if (DeviceInfo.deviceInfo != null) {
					if (DeviceInfo.deviceInfo.length() <= 12) {
						initialized = false;
					} else {
						initialized = true;
					}
				}
			} catch (Exception e) {
			}
		}

	}

}
