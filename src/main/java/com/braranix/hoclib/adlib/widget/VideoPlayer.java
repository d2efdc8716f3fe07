/*
 * VideoPlayerView implements it, and its resume acts only after a pause.
 */
package com.braranix.hoclib.adlib.widget;

/**
 * 视频播放器
 */
public interface VideoPlayer {
    void pause();

    void resume();

    void release();
}
