/*
 * A Runnable that fetches a URL with HttpURLConnection and streams the body into a file. It
 * reports start, per-chunk progress, and finish or error through a CallbackDispatcher bound to the
 * main looper; after a failure, getErrorMessage holds the cause.
 */
package com.braranix.hoclib.adlib.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载任务: 把地址的内容写入目标文件, 经 CallbackDispatcher 在主线程回调
 */
public final class DownloadTask implements Runnable {
  private final int id;
  private final String url;
  private final File file;
  private final DownloadListener listener;
  private final CallbackDispatcher dispatcher;
  private String errorMessage;

  public DownloadTask(int id, String url, File file, DownloadListener listener) {
    this.id = id;
    this.url = url;
    this.file = file;
    // A null listener becomes EMPTY_LISTENER, so callbacks never need a null check.
    this.listener = listener == null ? DownloadListener.EMPTY_LISTENER : listener;
    this.dispatcher = new CallbackDispatcher(new Handler(Looper.getMainLooper()));
  }

  public int getId() {
    return id;
  }

  public DownloadListener getListener() {
    return listener;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  @Override public void run() {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      int status = connection.getResponseCode();
      // A non-2xx status fails before anything is written, so no start is reported for it.
      if (status < 200 || status >= 300) {
        throw new IOException("HTTP " + status);
      }
      // getContentLength gives -1 when the size is unknown, and that -1 is passed on as
      // totalLength.
      long totalLength = connection.getContentLength();
      dispatcher.dispatchStart(this, 0);
      file.getParentFile().mkdirs();
      InputStream input = connection.getInputStream();
      OutputStream output = new FileOutputStream(file);
      byte[] buffer = new byte[8192];
      long currentLength = 0;
      int count;
      while ((count = input.read(buffer)) != -1) {
        output.write(buffer, 0, count);
        currentLength += count;
        // One report per read. read may return fewer than 8192 bytes, so a 20000-byte file gives
        // at least three reports.
        dispatcher.dispatchProgress(this, currentLength, totalLength);
      }
      output.close();
      input.close();
      dispatcher.dispatchFinish(this);
    } catch (Exception e) {
      // Any failure, such as an unreachable host or a full disk, records its text and reports an
      // error instead of finish.
      errorMessage = e.toString();
      dispatcher.dispatchError(this);
    }
  }
}
