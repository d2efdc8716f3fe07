/*
 * Static helpers for the ad code: a storage permission request, a short toast, and a pair of
 * methods that store a URL list as one "@@"-separated string and split it back.
 */
package com.braranix.hoclib.adlib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public final class AdHelper {
  private static ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(2);
  private static String[] PERMISSIONS = {
      "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"
  };

  /**
   * Only the write permission is checked, but when it is missing both read and write are requested
   * with request code 1.
   */
  public static void requestStoragePermissions(Activity activity) {
    int permission = ActivityCompat.checkSelfPermission(activity,
        "android.permission.WRITE_EXTERNAL_STORAGE");
    //如果没有写sd卡权限
    if (permission != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(activity, PERMISSIONS, 1);
    }
  }

  public static void showToast(final Context context, final String text) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
  }

  public static ArrayList<String> parseIds(String codes) {
    ArrayList<String> list = new ArrayList<>();
    try {
      StringTokenizer st = new StringTokenizer(codes, "@@");
      while (st.hasMoreTokens()) {
        list.add(st.nextToken());
      }
    } catch (Exception ignored) {
    }
    return list;
  }

  public static String joinIds(List<String> values) {
    StringBuffer stringBuffer = new StringBuffer();

    try {
      for (String value : values) {
        stringBuffer.append(value).append("@@");
      }
    } catch (Exception ignored) {
    }
    return stringBuffer.toString();
  }
}
