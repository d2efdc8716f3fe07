/*
 * Callbacks for the video ad's host; VideoAdActivity calls the progress, complete, play-failed and
 * close methods.
 */
package com.braranix.hoclib.adlib;

public interface VideoAdListener {

	public void onVideoAdFailed(String error);

	public void onVideoAdReady();

	public void onVideoAdPlayProgress(int currentPosition,int total);

	public void onVideoAdPlayComplete();
	
	public void onVideoAdPlayFailed(String error);

	public void onVideoAdClose();
}
