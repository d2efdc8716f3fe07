/*
 * Downloads APKs for ad records on a two-thread pool and saves the finished file's path into the
 * record store. It then sends the record's tracking URLs and opens the system installer. running
 * counts downloads in flight. The service stops itself when that count is zero, either right after
 * a command that started nothing or when the last download finishes or fails.
 */
package com.braranix.hoclib.adlib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import com.braranix.hoclib.adlib.downloader.DownloadListener;
import com.braranix.hoclib.adlib.downloader.DownloadTask;
import com.braranix.hoclib.adlib.net.AdHttpClient;
import com.braranix.hoclib.adlib.utils.Logger;
import com.braranix.hoclib.adlib.utils.Md5Utils;
import com.braranix.hoclib.adlib.utils.Record;
import com.braranix.hoclib.adlib.utils.RecordDao;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 应用下载服务: "b" 下载一条广告记录的安装包, "e" 续下今天未完成的下载
 */
public class DownloadService extends Service {

    /**
     * Extras are copied only when given; a null bundle still starts the service with just the
     * action.
     */
    public static void start(Context context, String action, Bundle extras) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startService(intent);
    }

    /**
     * Two threads, so at most two downloads run at once and the rest queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private int taskId;
    /**
     * Incremented for each queued download and decremented in finished, so it is the number of
     * downloads not yet ended.
     */
    private int running;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "b".equals(intent.getAction())) {
            String url = intent.getStringExtra(AdKeys.clickUrlKey);
            String pkg = intent.getStringExtra(AdKeys.packageKey);
            // An existing record for this URL and package is reused. If its stored URL differs,
            // the new URL replaces it in the store as well.
            Record record = RecordDao.findRecord(this, url, pkg);
            if (record == null) {
                record = new Record();
                record.url = url;
                record.pkgName = pkg;
            } else if (!TextUtils.equals(url, record.url)) {
                record.url = url;
                RecordDao.updateUrl(this, record, pkg);
            }
            download(record);
        } else if (intent != null && "e".equals(intent.getAction())) {
            // Resumes only today's records that have no saved file path yet.
            for (Record record : RecordDao.getTodayRecords(this)) {
                if (TextUtils.isEmpty(record.filePath)) {
                    download(record);
                }
            }
        }
        // A command that queued nothing, such as "e" when every record is already downloaded,
        // stops the service at once. stopSelf(startId) does nothing if a newer start has arrived
        // since.
        if (running == 0) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    private void download(final Record record) {
        // The file name is the MD5 of the URL, so the same URL always maps to the same file and a
        // repeat download overwrites it.
        final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                Md5Utils.md5(record.url.getBytes()) + ".apk");
        running++;
        executor.execute(new DownloadTask(taskId++, record.url, file, new DownloadListener() {
            @Override
            public void onStart() {
                sendTrack(record.downStart);
            }

            @Override
            public void onFinish() {
                record.filePath = file.getAbsolutePath();
                record.dayOfYear = DeviceInfo.getDateCode();
                // Records without a package name keep their file path only in memory.
                if (!TextUtils.isEmpty(record.pkgName)) {
                    RecordDao.updateFileInfo(DownloadService.this, record, record.pkgName);
                }
                sendTrack(record.downSucc);
                Intent install = new Intent(Intent.ACTION_VIEW);
                FileUriUtils.setFileIntentData(DownloadService.this, install,
                        "application/vnd.android.package-archive", file);
                // The installer is started from a service, which has no activity task of its own,
                // hence FLAG_ACTIVITY_NEW_TASK.
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(install);
                sendTrack(record.installStart);
                finished();
            }

            @Override
            public void onProgress(int taskId, long currentLength, long totalLength) {
            }

            @Override
            public void onError(int taskId, String error) {
                Logger.error("DownloadService", record.url + " " + error);
                finished();
            }

            @Override
            public void onPaused(int taskId) {
            }
        }));
    }

    private void finished() {
        if (--running == 0) {
            stopSelf();
        }
    }

    /**
     * Sends each URL that AdHelper.parseIds yields as a GET with request code 261. No callback is
     * given, so the replies are dropped.
     */
    private static void sendTrack(String urls) {
        for (String url : AdHelper.parseIds(urls)) {
            AdHttpClient.get(url, 261, new TrackParser(), null);
        }
    }

    @Override
    public void onDestroy() {
        // shutdown lets already queued downloads run on but accepts no new ones.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
