/*
 * Reports a download's life to its owner, and DownloadTask falls back to EMPTY_LISTENER when given
 * null. DownloadService uses onStart and onFinish to send tracking and open the installer and
 * onError to log, and leaves progress and pause empty.
 */
package com.braranix.hoclib.adlib.downloader;

/**
 * 下载状态监听接口
 */
public interface DownloadListener {
  // 开始
  void onStart();

  // 结束
  void onFinish();

  // 进度
  void onProgress(int taskId, long currentLength, long totalLength);

  // 失败
  void onError(int taskId, String error);

  // 暂停
  void onPaused(int taskId);

  /**
   * This is a shared listener for callers that want no callbacks. Every method does nothing, so it
   * can stand in where null would fail.
   */
  final DownloadListener EMPTY_LISTENER = new DownloadListener() {
    @Override public void onStart() {}

    @Override public void onFinish() {}

    @Override public void onProgress(int taskId, long currentLength, long totalLength) {}

    @Override public void onError(int taskId, String error) {}

    @Override public void onPaused(int taskId) {}
  };

}
