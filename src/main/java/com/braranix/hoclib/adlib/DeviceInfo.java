/*
 * Gathers identifiers, network, cell, screen, build and app details of the device into the static
 * JSON object deviceInfo, keyed by AdKeys constants, and keeps the user agent and screen size in
 * static fields. collectDeviceInfo is the only entry point and must run before deviceInfo is read.
 * It calls the private helpers for the MAC address, user agent, root check and location in a fixed
 * order. Each call replaces deviceInfo with a new object, while simOperator, the app version
 * fields and the locationCollected flag keep their values across calls. Most failures are
 * swallowed, so missing data shows up as defaults rather than exceptions.
 */
package com.braranix.hoclib.adlib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.braranix.hoclib.adlib.utils.Logger;
import com.braranix.hoclib.adlib.utils.Md5Utils;
import com.braranix.hoclib.adlib.utils.PrefsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class DeviceInfo {
    /**
     * Set on every collectDeviceInfo call, from the WebView default where available and from
     * buildUserAgent otherwise; null until the first call.
     */
    public static String userAgent;

    /**
     * Rebuilt by each collectDeviceInfo call. collectLocation also writes into it, so the object
     * must already exist when that helper runs.
     */
    protected static JSONObject deviceInfo;

    /**
     * Pixel width, height and densityDpi of the default display, refreshed by every
     * collectDeviceInfo call.
     */
    protected static int screenWidth;
    protected static int screenHeight;
    protected static int screenDensity;

    /**
     * Reads ids, MAC, SSID, subscriber id, user agent, cell data, country, screen, operator codes,
     * Android id, location and package info into locals and static fields first. It then writes
     * everything into the JSON inside one try block, so an exception there leaves the remaining
     * keys unset.
     */
    public static void collectDeviceInfo(Context context) {
        deviceInfo = new JSONObject();
        List<String> deviceIds;

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        PackageManager pm = context.getPackageManager();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        deviceIds = DeviceIdUtils.getDeviceIds(context);
        WifiInfo info = wifi.getConnectionInfo();
        String mac = "";
        // The MAC source depends on the API level: the WifiManager value below M, the sysfs files
        // from M up to but not including N, and from N the network interfaces, then a busybox
        // ifconfig scan.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.e("=====", "6.0以下");
            mac = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();// 老式获取mac方式
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.e("=====", "6.0以上7.0以下");
            mac = getWlanMacFromSysfs(context);//新式获取mac方式
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.e("=====", "7.0以上");
            // A helper that returns a non-empty value is called a second time to fetch that value.
            // The emptiness check also covers a null return.
            if (!TextUtils.isEmpty(getMacFromNetworkInterface())) {
                Log.e("=====", "7.0以上1");
                mac = getMacFromNetworkInterface();
            } else if (!TextUtils.isEmpty(getMacFromAllInterfaces())) {
                Log.e("=====", "7.0以上2");
                mac = getMacFromAllInterfaces();
            } else {
                Log.e("=====", "7.0以上3");
                // runCommandForLine returns the first output line that contains HWaddr, or null
                // when the command ran and no line matched; the fixed placeholder below replaces
                // that null.
                mac = runCommandForLine("busybox ifconfig", "HWaddr");
                if (mac == null) {
                    mac = "网络异常";
                } else {
                    if (mac.length() > 0 && mac.contains("HWaddr")) {
                        // Keeps the text after the marker and drops the line's last character, so
                        // a line ending in "HWaddr AB " gives " AB" with its leading space kept.
                        mac = mac.substring(mac.indexOf("HWaddr") + 6, mac.length() - 1);
                    }
                }
            }
        } else {
            mac = "02:00:00:00:00:00";
        }
        String bssid = info.getBSSID();//返回路由器的MAC地址，一个扩展的服务集识别号码识别你的接入点或路由器，通常是一个BSSID的接入点的MAC地址。
        // The SSID can come wrapped in double quotes, and these are removed so only the name is
        // stored.
        String ssid = info.getSSID().replaceAll("\"", "");//当前所接入路由器的SSID

        // A failure here leaves subscriberId with the value from an earlier call, or null on the
        // first call.
        try {
            subscriberId = tm.getSubscriberId();
            String simSerialNumber = tm.getSimSerialNumber();
        } catch (Exception e) {
        }

        // WebSettings.getDefaultUserAgent exists only from JELLY_BEAN_MR1, so older systems get
        // the string assembled by buildUserAgent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            userAgent = WebSettings.getDefaultUserAgent(context);
        } else {
            userAgent = buildUserAgent();
        }

        // All three stay 0 when no usable cell is found or the lookup throws.
        int cid = 0, lac = 0, baseStationCode = 0;
        try {
            CellLocation cellLocation = tm.getCellLocation();
            int mobileType = tm.getPhoneType();
            if (mobileType == TelephonyManager.PHONE_TYPE_GSM && cellLocation instanceof GsmCellLocation) {
                GsmCellLocation gsmLoc = (GsmCellLocation) cellLocation;
                int cellId = gsmLoc.getCid();
                // A GSM cid is used only when it is positive and not 0xffff. Only then are lac and
                // the base station code set, and the base station code equals cid.
                if (cellId > 0 && cellId != 0xffff) {
                    cid = cellId;
                    lac = gsmLoc.getLac();
                    baseStationCode = cid;
                }
            } else if (mobileType == TelephonyManager.PHONE_TYPE_CDMA && cellLocation instanceof CdmaCellLocation) {
                // For CDMA only baseStationCode changes, so cid and lac stay 0.
                CdmaCellLocation cdmaLoc = (CdmaCellLocation) cellLocation;
                //cdma's basestationid take the position of gsm's cid
                baseStationCode = cdmaLoc.getBaseStationId();
            }
        } catch (Exception ignored) {

        }
        String countryCodeISO = "";
        try {
            // Upper-cased ISO country of the SIM; stays empty if the lookup throws.
            countryCodeISO = tm.getSimCountryIso().toUpperCase();
        } catch (Exception e) {
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        screenDensity = dm.densityDpi;

        // A 1080 by 1920 display gives the resolution string 1080x1920.
        String resolution = screenWidth + "x" + screenHeight;
        // Underscores in the model become "!", so a model A_B is sent as A!B.
        String model = Build.MODEL.replaceAll("_", "!");
        String brand = Build.BRAND;

        int networkType = getNetworkType(context);

        // simOperator is static and is refreshed only while it is empty, so once a ready SIM has
        // given a value, later calls reuse it. CDMA phones take the network operator and other
        // phones the SIM operator, and nothing is read unless the SIM is ready.
        if (TextUtils.isEmpty(simOperator)) {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA
                        && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    simOperator = telephonyManager.getNetworkOperator();
                } else if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    simOperator = telephonyManager.getSimOperator();
                }
            }
        }

        // mcc is the first three characters of the operator string and stays empty when the string
        // is shorter. mnc keeps the whole string, so an operator ABCDE gives mcc ABC and mnc
        // ABCDE.
        String mcc = "";
        if (simOperator.length() >= 3) {
            mcc = simOperator.substring(0, 3);
        }
        String mnc = simOperator;

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String androidIdMd5 = Md5Utils.md5(androidId.getBytes());

        // Must run after deviceInfo is created because it writes longitude and latitude into it.
        // Its once-only flag means that only the first call in a process adds those keys to the
        // new object.
        collectLocation(context);
        // Package name, versionName and versionCode land in static fields, so a failed lookup
        // keeps the previous values or the field defaults.
        try {
            packageName = context.getPackageName();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
        }

        try {
            deviceInfo.put(AdKeys.deIdKey, androidId);
            deviceInfo.put(AdKeys.deIdMd5Key, androidIdMd5);

            // Only the first id from DeviceIdUtils is used. An empty list stores AdKeys.defaultKey
            // and its MD5 instead.
            if (deviceIds.size() > 0) {
                imei = deviceIds.get(0);
                deviceInfo.put(AdKeys.deImeiKey, imei);
                deviceInfo.put(AdKeys.deImeiMd5Key, Md5Utils.md5(
                        imei.getBytes()));
            } else {
                deviceInfo.put(AdKeys.deImeiKey, AdKeys.defaultKey);
                deviceInfo.put(AdKeys.deImeiMd5Key, Md5Utils.md5(
                        AdKeys.defaultKey.getBytes()));
            }
            deviceInfo.put(AdKeys.deImsiKey, subscriberId);

            // 判断是否被Root
            boolean isRoot = false;
            // Root is reported as 1 when the build tags contain test-keys, otherwise when
            // /system/app/Superuser.apk exists, otherwise when "which su" prints at least one
            // line. Each later check runs only if the earlier ones fail.
            String buildTags = android.os.Build.TAGS;
            if (buildTags != null && buildTags.contains("test-keys")) {
                isRoot = true;
            } else {
                if (hasSuperuserApk()) {
                    isRoot = true;
                } else {
                    List<String> suPaths = new ShellExecutor().runCommand(ShellExecutor.ShellCommand.check_su_binary);
                    if (suPaths != null && !suPaths.isEmpty()) {
                        isRoot = true;
                    }
                }
            }
            deviceInfo.put(AdKeys.deJbKey, isRoot ? 1 : 0);

            deviceInfo.put(AdKeys.deNetworkConnectionTypeKey, networkType);
            // Maps the telephony network type to 11, 12 or 13. Types not listed keep the default
            // 11; for example HSPA gives 12 and LTE gives 13.
            int networkTypeC = 11;
            switch (tm.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    networkTypeC = 11;
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    networkTypeC = 11;
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    networkTypeC = 11;
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    networkTypeC = 13;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    networkTypeC = 12;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    networkTypeC = 12;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    networkTypeC = 13;
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    networkTypeC = 11;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    networkTypeC = 13;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    networkTypeC = 12;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    networkTypeC = 13;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    networkTypeC = 13;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    networkTypeC = 13;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    networkTypeC = 12;
                    break;
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    networkTypeC = 11;
                    break;
            }
            deviceInfo.put(AdKeys.deNetworkConnectionTypeCKey, networkTypeC);
            // The IP field is always the fixed loopback address, not a looked-up one.
            deviceInfo.put(AdKeys.deIpKey, "127.0.0.1");
            deviceInfo.put(AdKeys.deMacKey, mac);
            deviceInfo.put(AdKeys.deOsKey, "android");
            deviceInfo.put(AdKeys.deVersionKey, Build.VERSION.RELEASE);
            deviceInfo.put(AdKeys.deMakeKey, Build.MANUFACTURER);
            deviceInfo.put(AdKeys.deBrandKey, brand);
            deviceInfo.put(AdKeys.deModelKey, model);
            deviceInfo.put(AdKeys.deMccKey, mcc);
            deviceInfo.put(AdKeys.deIsoKey, countryCodeISO);
            deviceInfo.put(AdKeys.deMncKey, mnc);
            // The cn key carries the same operator string as mnc.
            deviceInfo.put(AdKeys.deCnKey, mnc);
            deviceInfo.put(AdKeys.deMobileBaseStationCodeKey, baseStationCode);
            deviceInfo.put(AdKeys.deWifiMacKey, bssid);
            deviceInfo.put(AdKeys.deWifiSsidKey, ssid);
            // Orientation is coded as p for portrait, l for landscape and u for anything else.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                deviceInfo.put(AdKeys.deScreenStateKey, "p");
            } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                deviceInfo.put(AdKeys.deScreenStateKey, "l");
            } else {
                deviceInfo.put(AdKeys.deScreenStateKey, "u");
            }
            deviceInfo.put(AdKeys.deScreenResolutionKey, resolution);
            deviceInfo.put(AdKeys.deWidthKey, screenWidth);
            deviceInfo.put(AdKeys.deHeightKey, screenHeight);
            deviceInfo.put(AdKeys.deDensityKey, screenDensity);
            deviceInfo.put(AdKeys.packageNameKey, packageName);
            deviceInfo.put(AdKeys.appVersionKey, versionName);
            deviceInfo.put(AdKeys.versionCodeKey, versionCode);
            // The sdk version and type fields are constants, independent of the device.
            deviceInfo.put(AdKeys.sdkVersionKey, 1);
            deviceInfo.put(AdKeys.cidKey, cid);
            deviceInfo.put(AdKeys.lacKey, lac);
            deviceInfo.put(AdKeys.deTypeKey, "1");//应用类型
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Kept between calls; collectDeviceInfo queries telephony again only while it is empty.
     */
    private static String simOperator = "";
    /**
     * Filled from the host app's PackageInfo during collectDeviceInfo; they keep these defaults if
     * that lookup fails.
     */
    static int versionCode = 0;
    static String packageName = "";
    static String versionName = "";

    /**
     * Any exception from the file check counts as not rooted for this test.
     */
    private static boolean hasSuperuserApk() {
        try {
            return new File("/system/app/Superuser.apk").exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 返回当前网络类型：WIFI 为 2，移动网络为 3，其他或未连接为 0
     */
    public static int getNetworkType(Context context) {
        // A null context gives 0, the same result as no connection.
        if (context == null) {
            return 0;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network counts, and only when it is connected. Its type name is compared
        // case-insensitively, so any other name, such as ETHERNET, gives 0.
        NetworkInfo infos = cm.getActiveNetworkInfo();
        if (infos != null && infos.isConnected()) {
            String typeName = infos.getTypeName();
            if (typeName.equalsIgnoreCase("WIFI")) {
                return 2;
            } else if (typeName.equalsIgnoreCase("MOBILE")) {
                return 3;
            } else {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Returns the WifiManager MAC only when ACCESS_WIFI_STATE is granted to the caller or this
     * app. Without that permission, or on any exception, it returns an empty string.
     */
    private static String getMacFromWifiManager(Context context) {
        boolean accessWifiState = false;
        //判断权限
        if (PackageManager.PERMISSION_GRANTED == context
                .checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE")) {
            Log.e("----->NetInfoManager", "isAccessWifiStateAuthorized:" + "access wifi state is enabled");
            accessWifiState = true;
        }
        if (accessWifiState) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            try {
                return wm.getConnectionInfo().getMacAddress();
            } catch (Exception e) {
                Log.e("----->NetInfoManager", "getMacAddress0:" + e.toString());
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Tries sources in order and returns the first non-empty one: WifiManager below M, then the
     * first line of wlan0's sysfs address, then the eth0 file upper-cased. Failures in each step
     * are swallowed, so an empty string means every source failed.
     */
    private static String getWlanMacFromSysfs(Context context) {
        //在android6.0之下，用getMacFromWifiManager 获取
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            String value = getMacFromWifiManager(context);
            if (!TextUtils.isEmpty(value))
                return value;
        }
        //android6.0之上，用cat /sys/class/net/wlan0/address
        String ret = "";
        try {
            Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            String line = "";
            // Stops at the first non-null line and keeps it trimmed. A null first read ends the
            // loop with ret still empty.
            for (; null != line; ) {
                line = input.readLine();
                if (line != null) {
                    ret = line.trim();
                    break;
                }
            }
        } catch (Exception e) {
        }
        //如果还是空，读取 eth0 的地址
        if (ret == null || "".equals(ret)) {
            try {
                String line = "";
                FileReader fstream = new FileReader("/sys/class/net/eth0/address");
                line = readAll(fstream);
                fstream.close();
                // 17 characters is the length of six two-digit hex bytes with five colons, so a
                // trailing newline or anything after the address is cut. A shorter file throws and
                // leaves ret empty.
                ret = line.toUpperCase().substring(0, 17);
            } catch (Exception e) {
            }
        }
        Logger.log("----->NetInfoManager", "getMacAddress:" + ret);
        return ret;
    }


    /**
     * Joins the year with the unpadded day of year, so day 5 of year Y gives Y followed by 5, and
     * day 45 gives Y followed by 45. With a four-digit year the result has at most seven digits
     * and fits an int. The day-of-year fallback applies only if parsing fails.
     */
    public static int getDateCode() {
        Calendar now = Calendar.getInstance();
        String dc = "" + now.get(Calendar.YEAR) + now.get(Calendar.DAY_OF_YEAR);
        try {
            return Integer.parseInt(dc);
        } catch (Exception e) {
            return now.get(Calendar.DAY_OF_YEAR);
        }
    }

    /**
     * Builds a useragent string from various system properties
     *
     * @return a User-Agent style string
     */
    private static synchronized String buildUserAgent() {

        Locale locale = Locale.getDefault();

        // Build a useragent string from the source fields
        StringBuffer buffer = new StringBuffer();

        String version = Build.VERSION.RELEASE;
        if (version.length() > 0) {
            buffer.append("Mozilla/" + version);
        } else {
            // default to "1.0"
            buffer.append("Mozilla/1.0");
        }
        buffer.append("(Linux; Android " + version);

        String codeName = Build.VERSION.CODENAME;
        buffer.append("; ");
        String language = locale.getLanguage();
        // An empty language passes this check and adds an empty tag, and an empty country still
        // adds the hyphen. Only a null language falls back to en.
        if (language != null) {
            buffer.append(language.toLowerCase());
            String country = locale.getCountry();
            if (country != null) {
                buffer.append("-");
                buffer.append(country.toLowerCase());
            }
        } else {
            buffer.append("en");
        }
        // The model is added only for release builds; any other codename leaves it out.
        if ("REL".equals(codeName)) {
            String model = Build.MODEL;
            if (model.length() > 0) {
                buffer.append("; ");
                buffer.append(model);
            }
        }
        String id = Build.ID;
        // The closing parenthesis and the browser suffix are appended only when the build id is
        // non-empty.
        if (id.length() > 0) {
            buffer.append(" Build/");
            buffer.append(id);
            buffer.append(")AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/45.0.2454.95 Mobile Safari/537.36");
        }

        return buffer.toString();
    }

    /**
     * Set after the first collectLocation attempt, whatever its outcome, and never reset, so the
     * location is looked up once per process.
     */
    private static boolean locationCollected = false;

    /**
     * Takes the last known fix from the best enabled provider, writes it into deviceInfo and
     * stores it through PrefsUtils. With no fix, or on any Throwable, it writes the values stored
     * in PrefsUtils instead. It always returns true.
     */
    private static boolean collectLocation(Context context) {

        if (locationCollected) {
            return locationCollected;
        }
        try {
            LocationManager locMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            String provider = locMan.getBestProvider(new Criteria(), true);
            Location loc = locMan.getLastKnownLocation(provider);
            if (loc != null) {
                deviceInfo.put(AdKeys.deLongitudeKey, loc.getLongitude());
                deviceInfo.put(AdKeys.deLatitudeKey, loc.getLatitude());
                // Coordinates are narrowed to float precision before storage, so the saved value
                // can differ slightly from the double placed in the JSON.
                PrefsUtils.getInstance(context).setLon(Float.parseFloat(String.valueOf(loc.getLongitude())));
                PrefsUtils.getInstance(context).setLat(Float.parseFloat(String.valueOf(loc.getLatitude())));
            } else {
                deviceInfo.put(AdKeys.deLongitudeKey, PrefsUtils.getInstance(context).getLon());
                deviceInfo.put(AdKeys.deLatitudeKey, PrefsUtils.getInstance(context).getLat());
            }
        } catch (Throwable e) {
            try {
                deviceInfo.put(AdKeys.deLongitudeKey, PrefsUtils.getInstance(context).getLon());
                deviceInfo.put(AdKeys.deLatitudeKey, PrefsUtils.getInstance(context).getLat());
            } catch (Exception ignored) {
            }
        }
        locationCollected = true;
        return locationCollected;
    }

    /**
     * Reads 4096-character chunks until read returns -1 and joins them; the caller closes the
     * reader.
     */
    private static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] cbuf = new char[4096];
        int cread = rd.read(cbuf);
        while (cread >= 0) {
            sb.append(cbuf, 0, cread);
            cread = rd.read(cbuf);
        }
        return sb.toString();
    }

    /**
     * subscriberId keeps the last value read by collectDeviceInfo. imei holds the first valid id
     * and is set only when DeviceIdUtils returns one.
     */
    private static String subscriberId;
    private static String imei;

    /**
     * Runs a fixed command as a separate process and collects its standard output lines.
     */
    private static class ShellExecutor {
        private String tag = ShellExecutor.class.getName();

        private ShellExecutor() {
        }

        public enum ShellCommand {
            /**
             * Run as an argument array, not through a shell; which prints the su path only if su
             * is found on its search path.
             */
            check_su_binary(new String[]{"/system/xbin/which", "su"});
            String[] command;

            ShellCommand(String[] command) {
                this.command = command;
            }
        }

        /**
         * Returns null when the process cannot start, an empty list when it prints nothing, and
         * otherwise every output line. A read failure midway returns the lines read so far.
         */
        public final List<String> runCommand(ShellCommand shellCommand) {
            String line;
            List<String> fullResponse = null;

            try {
                Process localProcess = Runtime.getRuntime().exec(shellCommand.command);

                BufferedReader in = new BufferedReader(new InputStreamReader(localProcess.getInputStream()));

                fullResponse = new ArrayList<String>();

                while ((line = in.readLine()) != null) {
                    Log.d(tag, "--> Line received: " + line);
                    fullResponse.add(line);
                }

                Log.d(tag, "--> Full response was: " + fullResponse);

            } catch (Exception e) {
            }

            return fullResponse;
        }

    }

    private static String getMacFromNetworkInterface() {
        try {
            // Picks the interface by the first non-loopback IPv4 address. A null address, or an
            // interface without a hardware address, throws inside the try and yields null.
            InetAddress ia = getLocalInetAddress();

            byte[] mac = NetworkInterface.getByInetAddress(ia).getHardwareAddress();

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < mac.length; i++) {
                if (i != 0) {
                    sb.append(':');
                }
                int b = mac[i] & 0xFF;
                String s = Integer.toHexString(b);
                // Adding 0 to a one-character string gives a leading zero, so byte 0x0A becomes 0a
                // and finally 0A after upper-casing.
                sb.append(s.length() == 1 ? 0 + s : s);
            }
            return sb.toString().toUpperCase();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first address, across all interfaces, that is not loopback and contains no
     * colon, which rules out IPv6 text. Returns null if there is none or listing fails.
     */
    private static InetAddress getLocalInetAddress() {
        InetAddress ip = null;
        try {
            //列举
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {//是否还有元素
                NetworkInterface ni = interfaces.nextElement();//得到下一个元素
                Enumeration<InetAddress> addresses = ni.getInetAddresses();//得到一个ip地址的列举
                while (addresses.hasMoreElements()) {
                    ip = addresses.nextElement();
                    // A rejected address resets ip to null, so the outer check breaks only on an
                    // accepted address.
                    if (!ip.isLoopbackAddress() && ip.getHostAddress().indexOf(":") == -1)
                        break;
                    else
                        ip = null;
                }

                if (ip != null) {
                    break;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return ip;
    }

    /**
     * Returns the hardware address of the first interface that has a non-empty one, as upper-case
     * hex pairs joined by colons. Returns null when listing fails or no interface has such an
     * address.
     */
    private static String getMacFromAllInterfaces() {
        Enumeration<NetworkInterface> nets = null;
        String address = null;
        try {
            nets = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        if (nets == null) {
            return null;
        }
        while (nets.hasMoreElements()) {
            NetworkInterface netint = nets.nextElement();
            byte[] mac;
            try {
                mac = netint.getHardwareAddress();
            } catch (SocketException e) {
                e.printStackTrace();
                continue;
            }
            if (mac == null || mac.length == 0) {
                continue;
            }
            StringBuilder stringBuilder = new StringBuilder();
            for (byte mc : mac) {
                // %02X pads each byte to two digits, and the final colon is removed below, so
                // bytes 1 and 171 give 01:AB.
                stringBuilder.append(String.format("%02X:", mc));
            }
            if (stringBuilder.length() > 0) {
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }
            address = stringBuilder.toString();

            // address is non-null after any formatted interface, so the loop always stops at the
            // first one.
            if (null != address) break;
        }
        return address;
    }

    /**
     * Returns the first output line that contains target. If the output ends without a match the
     * loop exits with line null, and null is returned. The joined non-matching lines in mac are
     * returned only when an exception is thrown, and an empty string if exec itself fails.
     */
    private static String runCommandForLine(String command, String target) {

        String mac = "";
        try {
            Process pp = Runtime.getRuntime().exec(command);
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            BufferedReader input = new BufferedReader(ir);

            String line;
            while (null != (line = input.readLine())) {

                if (!line.contains(target)) {
                    mac += line;
                    continue;
                }

                return line;
            }

            return line;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return mac;
    }
}
