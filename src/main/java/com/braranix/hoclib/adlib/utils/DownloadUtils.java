package com.braranix.hoclib.adlib.utils;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public final class DownloadUtils {
    /**
     * Evaluated once, when the class loads.
     */
    public static final String VIDEO_AD_DIR = Environment.getExternalStorageDirectory().toString()
            + File.separator + "VideoAd/";


    /**
     * Streams the URL to file in 1 KB chunks until read returns -1. An existing file is
     * overwritten. Returns true when the whole body is saved; IOExceptions are printed and not
     * rethrown, so a partial file can remain.
     */
    public static boolean downloadFile(File file, String urlString) {
        try {
            URL url = new URL(urlString);
            URLConnection connection = url.openConnection();
            connection.connect();

            // download the file
            InputStream input = new BufferedInputStream(connection.getInputStream());
            OutputStream output = new FileOutputStream(file);

            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
