/*
 * A VideoView that listens to its own preparation, completion and errors and forwards them to one
 * VideoPlayerCallback. During playback, a self-reposting task on the main looper reports position
 * and duration once a second. pause and resume switch both playback and that task.
 */
package com.braranix.hoclib.adlib.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

/**
 * 基于 VideoView 的播放器: 设置视频源后即开始播放, 播放中约每秒回报一次进度
 */
public class VideoPlayerView extends VideoView implements VideoPlayer, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private VideoPlayerCallback callback;
    /**
     * Set by pause and cleared by resume, so a resume without an earlier pause does nothing.
     */
    private boolean paused;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (isPlaying() && callback != null) {
                callback.onVideoProgress(VideoPlayerView.this, getCurrentPosition(), getDuration());
            }
            // Reposts itself every 1000 ms, even while not playing, until removeCallbacks stops
            // it.
            handler.postDelayed(this, 1000);
        }
    };

    public VideoPlayerView(Context context) {
        super(context);
        setOnPreparedListener(this);
        setOnCompletionListener(this);
        setOnErrorListener(this);
    }

    public void setCallback(VideoPlayerCallback callback) {
        this.callback = callback;
    }

    public void setSource(Uri uri) {
        setVideoURI(uri);
        // Starts at once; VideoView begins playback when the video is prepared.
        start();
    }

    public void setSource(String url) {
        setSource(Uri.parse(url));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (callback != null) {
            callback.onVideoPlay(this);
        }
        // Removing the task first keeps a second preparation from running two progress loops.
        handler.removeCallbacks(progress);
        handler.post(progress);
    }

    @Override
    public void pause() {
        super.pause();
        paused = true;
        handler.removeCallbacks(progress);
        if (callback != null) {
            callback.onVideoPause(this);
        }
    }

    @Override
    public void resume() {
        if (!paused) {
            return;
        }
        paused = false;
        start();
        handler.post(progress);
        if (callback != null) {
            callback.onVideoResume(this);
        }
    }

    @Override
    public void release() {
        handler.removeCallbacks(progress);
        stopPlayback();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        handler.removeCallbacks(progress);
        if (callback != null) {
            callback.onVideoComplete(this);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        handler.removeCallbacks(progress);
        if (callback != null) {
            callback.onVideoError(this);
        }
        // Returning true marks the error as handled, so VideoView neither shows its error dialog
        // nor calls onCompletion.
        return true;
    }
}
