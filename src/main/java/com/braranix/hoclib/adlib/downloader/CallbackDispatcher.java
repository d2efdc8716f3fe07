/*
 * Posts download listener callbacks onto the thread of the given Handler, so listener code runs
 * there and not on the thread that reports progress. Each dispatch method wraps one listener call
 * in a Runnable. The task's listener, id and error message are read when the Runnable runs, not
 * when it is posted. Callbacks posted from one thread arrive in the order they were posted.
 */
package com.braranix.hoclib.adlib.downloader;

import android.os.Handler;

import java.util.concurrent.Executor;

/**
 * Download Callback调度
 */
final class CallbackDispatcher {
  private final Executor executor;

  public CallbackDispatcher(Handler uiHandler) {
    this.executor = new Executor() {
      @Override public void execute(Runnable command) {
        // The Handler's post result is ignored, so a callback that cannot be queued is dropped
        // without notice.
        uiHandler.post(command);
      }
    };
  }

  final void dispatchStart(final DownloadTask task, final long currentLength) {
    executor.execute(new Runnable() {
      @Override public void run() {
        task.getListener().onStart();
      }
    });
  }

  final void dispatchFinish(final DownloadTask task) {
    executor.execute(new Runnable() {
      @Override public void run() {
        task.getListener().onFinish();
      }
    });
  }

  final void dispatchProgress(final DownloadTask task, final long currentLength,
      final long totalLength) {
    executor.execute(new Runnable() {
      @Override public void run() {
        // The two lengths are captured when the callback is posted, while the id is read from the
        // task when it runs.
        task.getListener().onProgress(task.getId(), currentLength, totalLength);
      }
    });
  }

  final void dispatchError(final DownloadTask task) {
    executor.execute(new Runnable() {
      @Override public void run() {
        task.getListener().onError(task.getId(), task.getErrorMessage());
      }
    });
  }

  final void dispatchPaused(final DownloadTask task, final int id, final String fileName) {
    executor.execute(new Runnable() {
      @Override public void run() {
        task.getListener().onPaused(task.getId());
      }
    });
  }
}
