/*
 * Answers two yes-or-no questions through the PackageManager: whether a package name is installed
 * and whether any activity can handle an Intent.
 */
package com.braranix.hoclib.adlib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public final class AppUtils {

    public static boolean isPackageInstalled(Context ctx, String pkg) {
        try {
            // getPackageInfo throws NameNotFoundException for an unknown package, so the catch
            // below is the normal not-installed path.
            if (ctx.getPackageManager().getPackageInfo(pkg, PackageManager.GET_ACTIVITIES) == null)
                return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public static boolean canResolveIntent(Context context, Intent intent) {
        try {
            List<ResolveInfo> list = context.getPackageManager()
                    .queryIntentActivities(intent, 0);
            // One matching activity is enough to return true.
            return !list.isEmpty();
        } catch (NullPointerException e) {
            return false;
        }

    }
}
