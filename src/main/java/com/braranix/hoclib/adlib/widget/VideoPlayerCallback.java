/*
 * VideoPlayerView calls onVideoPlay when the video is prepared and onVideoProgress about once a
 * second while playing. Playback ends with either complete or error, and both stop the progress
 * reports.
 */
package com.braranix.hoclib.adlib.widget;

/**
 * 视频播放状态回调
 */
public interface VideoPlayerCallback {
    void onVideoPlay(VideoPlayer videoPlayer);

    void onVideoPause(VideoPlayer videoPlayer);

    void onVideoResume(VideoPlayer videoPlayer);

    void onVideoProgress(VideoPlayer videoPlayer, int currentPosition, int duration);

    void onVideoComplete(VideoPlayer videoPlayer);

    void onVideoError(VideoPlayer videoPlayer);
}
