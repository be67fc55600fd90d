/*
 * Collects device, app and account facts once and turns them into the JSON "HEAD" request header
 * used by API and web calls, together with a signature over a fixed list of those facts. create
 * keeps one shared instance. The constructor takes the key from Cipher.vf and fills the package,
 * IMEI, channel, emulator and UDID fields through makeHeaderValue, while screen metrics are read
 * lazily on first use. getHeader builds the base map, and getHeaders and getWebHeaders each add a
 * timestamp, device info and a par_sig from DatabaseUtil.signParam before serializing the map with
 * Gson. getSesKeys maps a path under /newdiguaserver/ses/ to extra signing values, falling back to
 * regex patterns.
 */
package com.dorrevik.h5game.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.android.volley.toolbox.VProxy;
import com.diguayouxi.util.Cipher;
import com.dorrevik.accountshare.UserTO;
import com.dorrevik.accountshare.core.MD5Util;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.h5game.constant.Constant;
import com.dorrevik.h5game.constant.KeyConstant;
import com.dorrevik.h5game.login.AccountManager;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiContext {
    /**
     * Mixed into the MD5 sign that getVC computes for getHeaders.
     */
    private String mKey;
    private Context mContext;
    private final Map<String, Object> mHeaders;
    /**
     * The screen fields start at the INVALIDATE sentinels, and each getter calls initScreenPixels
     * while its field still holds the sentinel.
     */
    private int mScreenHeight = INVALIDATE;
    private int mScreenWidth = INVALIDATE;
    private float mDensity = INVALIDATE_F;
    /**
     * Stays 0 until initScreenPixels runs, which is also true of mScreenSize.
     */
    private int mDensityDpi = 0;
    private static ApiContext sApiContext;
    private static Map<String, Pattern> sRestFulUrls;
    private static Map<String, String[]> sSesKeys;
    private int mScreenSize = 0;
    /**
     * Filled once by makeHeaderValue and never refreshed, so later changes such as a new channel
     * are not seen by this instance.
     */
    private String mVersionName, mImei, mDevice, mChannelId, mVerifyCode, mSdRoot, mUdid;
    /**
     * 1 when FindEmulator reports an emulator, otherwise 0. It is sent as "emu" and signed as text
     * by getWebHeaders.
     */
    private int mIsEmulator;
    private int mVersionCode;
    /**
     * getHeader tests these flags against FLAG_SYSTEM.
     */
    private int mApplicationInfoFlags;

    private Gson mGson;
    private VProxy mProxy;

    private static final int INVALIDATE = -1;
    private static final float INVALIDATE_F = -1.0f;

    /**
     * Sent as "appid" and included in both signature lists.
     */
    private static final String APP_ID = "YOUR_APP_ID";

    /**
     * Static, so it is computed once per process, shared by every instance and not updated after a
     * configuration change.
     */
    private static int sCachedSmallestScreenWidthDp = INVALIDATE;

    /**
     * Lazy singleton guarded by the class lock. Later calls ignore their context and return the
     * first instance, although the public constructor still allows separate instances.
     */
    public static synchronized ApiContext create(Context context) {
        if (sApiContext == null) {
            sApiContext = new ApiContext(context);
        }
        return sApiContext;
    }

    public ApiContext(Context context) {
        this.mHeaders = new HashMap<String, Object>();
        mContext = context;
        mGson = new Gson();

        if (context != null) {
            mKey = Cipher.vf(context);
        }

        // Runs in the constructor, so every identity field is set before any header method reads
        // it.
        makeHeaderValue();
    }

    /**
     * The order matters: mImei must be resolved, including its fallback, before getVerifyCode uses
     * it, and mSdRoot must be set before getUdid receives it.
     */
    private void makeHeaderValue() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            mVersionName = packageInfo.versionName;
            mVersionCode = packageInfo.versionCode;
            mApplicationInfoFlags = packageInfo.applicationInfo.flags;
        } catch (PackageManager.NameNotFoundException e) {
            // Failing to read the app's own package is treated as fatal.
            throw new RuntimeException("Can't find our own package", e);
        }

        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId can throw, for example a SecurityException when the phone permission is
        // missing. The catch leaves mImei null so the fallback below fills it.
        try {
            mImei = telephonyManager.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(mImei)) {
            mImei = Utils.replaceImei(mContext);
        }
        mDevice = Utils.getDev();
        mChannelId = Utils.getChn(mContext);
        // variables for sign
        mVerifyCode = Utils.getVerifyCode(mImei, mVersionName);

        mIsEmulator = FindEmulator.isEmulator(mContext) ? 1 : 0;

        mSdRoot = FileUtil.getSDRootDir(mContext).getAbsolutePath();

        mUdid = DatabaseUtil.getUdid(mContext, mSdRoot);
    }

    /**
     * Each call builds a fresh map. The base header gets stamp, sign, sov, di, platform "1",
     * par_sig and mmc, and the whole map is serialized as JSON under the "HEAD" key next to
     * User-Agent.
     */
    public Map<String, String> getHeaders(String url, String... sesParams) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", Constant.DIGUA_USER_AGENT);

        Map<String, Object> jsonHeader = getHeader();

        long currentTime = System.currentTimeMillis();
        // The same currentTime goes into "stamp" and into the hash inside "sign", so the two
        // always agree.
        jsonHeader.put("stamp", currentTime);
        jsonHeader.put("sign", getVC(url, currentTime));

        String sov = DatabaseUtil.getSoVersion();
        String mac = Utils.getMacAddress(mContext);
        String mmc = DatabaseUtil.getMMC();
        String di = DatabaseUtil.getDeviceInfoWithAll(mContext, mImei, mac, mmc);

        String platform = "1";

        jsonHeader.put("sov", sov);
        jsonHeader.put("di", di);
        jsonHeader.put("platform", platform);

        String path = Uri.parse(url).getPath();

        // The values are passed by position, so reordering or inserting an entry changes what
        // signParam receives.
        String[] signparams = new String[] {path, platform, sov, di, mUdid, String.valueOf(mVersionCode), mChannelId, APP_ID, mImei, mac, mmc};

        // Session values are appended after the eleven fixed ones. For example, two sesParams give
        // a 13-element array.
        if (sesParams != null && sesParams.length > 0) {
            String[] dst = new String[signparams.length + sesParams.length];
            System.arraycopy(signparams, 0, dst, 0, signparams.length);
            System.arraycopy(sesParams, 0, dst, signparams.length, sesParams.length);

            signparams = dst;
        }

        String parsig = DatabaseUtil.signParam(mContext, mSdRoot, 4, signparams);
        jsonHeader.put("par_sig", parsig);
        jsonHeader.put("mmc", mmc);

        headers.put("HEAD", mGson.toJson(jsonHeader));

        return headers;
    }

    /**
     * Differs from getHeaders in several ways: it uses "pf" instead of "platform", adds no "sign",
     * and adds cpuType, pushcid, the encoded URL and logOut. It signs twelve values, including the
     * full URL, account mid and token, and passes 8 to signParam instead of 4.
     */
    public Map<String, String> getWebHeaders(String url) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", Constant.DIGUA_USER_AGENT);

        Map<String, Object> jsonHeader = getHeader();

        jsonHeader.put("stamp", System.currentTimeMillis());
        String pf = "1";
        jsonHeader.put("pf", pf);

        String sov = DatabaseUtil.getSoVersion();
        String mac = Utils.getMacAddress(mContext);
        String mmc = DatabaseUtil.getMMC();
        String di = DatabaseUtil.getDeviceInfoWithAll(mContext, mImei, mac, mmc);

        jsonHeader.put("sov", sov);
        jsonHeader.put("di", di);
        jsonHeader.put("cpuType", getGpuVendor());
        String pushcid = PreferenceUtil.getInstance(mContext).getString(KeyConstant.KEY_PUSH_CID, "");
        jsonHeader.put("pushcid", pushcid);

        String par_sig;
        String encodeUrl = url;

        // UTF-8 is a charset every Java platform must support, so in practice the catch never runs
        // and encodeUrl is always the encoded form.
        try {
            encodeUrl = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        jsonHeader.put("url", encodeUrl);

        String[] signparams = new String[] {encodeUrl, pf, mVersionName, mChannelId, pushcid, APP_ID, sov, di, mUdid, AccountManager.getMid(mContext), AccountManager.getToken(mContext), String.valueOf(mIsEmulator)};
        par_sig = DatabaseUtil.signParam(mContext, mSdRoot, 8, signparams);

        jsonHeader.put("par_sig", par_sig);
        jsonHeader.put("mmc", mmc);


        UserTO user = AccountManager.getUser(mContext);

        // True when no user is stored or the stored mid is 0.
        boolean logOut = (user == null || user.getMid() == 0);
        jsonHeader.put("logOut", logOut);

        headers.put("HEAD", mGson.toJson(jsonHeader));

        return headers;
    }

    public static String[] getSesKeys(String url) {
        String[] sesKeys = null;

        if (sSesKeys != null && !sSesKeys.isEmpty() && !TextUtils.isEmpty(url)) {
            String urlPath = Uri.parse(url).getPath();
            String SESURL = "/newdiguaserver/ses/";

            if (urlPath.startsWith(SESURL)) {
                String key = urlPath.replaceFirst(SESURL, "");
                sesKeys = sSesKeys.get(key);

                // A missing or empty direct entry falls back to the regex table. The path
                // remainder is only replaced by a pattern key when one matches.
                if (sesKeys == null || sesKeys.length == 0) {
                    key = getKeyOfRestFulUrl(key);

                    if (!TextUtils.isEmpty(key)) {
                        sesKeys = sSesKeys.get(key);
                    }
                }
            }
        }


        return sesKeys;
    }

    /**
     * Returns the key of the first pattern whose find() succeeds anywhere in the path, or null
     * when none does. Empty input is returned unchanged. When several patterns match, the map's
     * iteration order decides which key wins.
     */
    private static String getKeyOfRestFulUrl(String urlPath) {
        String result = urlPath;

        if (!TextUtils.isEmpty(result)) {
            boolean isFind = false;

            for (Map.Entry<String, Pattern> entry : sRestFulUrls.entrySet()) {
                Pattern pattern = entry.getValue();
                Matcher matcher = pattern.matcher(urlPath);

                if (matcher.find()) {
                    result = entry.getKey();
                    isFind = true;
                    break;
                }
            }

            if (!isFind) {
                result = null;
            }

        }

        return result;
    }

    /**
     * 获取http请求头信息
     *
     * @return Map<String, Object>
     */
    public Map<String, Object> getHeader() {

        // A new map is built on every call, so getHeaders and getWebHeaders can add their own keys
        // without affecting each other.
        Map<String, Object> header = new HashMap<>();

        // getScreenWidth runs first, and if the metrics were never read it calls initScreenPixels.
        // That also fills mScreenSize and mDensityDpi before "ss" and "dd" are read below.
        header.put("resolutionWidth", getScreenWidth());
        header.put("resolutionHeight", getScreenHeight());
        header.put("osName", Build.VERSION.RELEASE);
        header.put("version", mVersionName);
        header.put("versionCode", mVersionCode);
        header.put("clientChannelId", mChannelId);
        header.put("device", mDevice);
        header.put("imei", mImei);

        header.put("sdk", Build.VERSION.SDK_INT);
        header.put("ss", mScreenSize);
        header.put("sswdp", getSmallestScreenWidthDp(mContext));
        header.put("dd", mDensityDpi);
        // 1 for a system-installed app, 2 otherwise.
        header.put("it", ((mApplicationInfoFlags & ApplicationInfo.FLAG_SYSTEM) > 0) ? 1 : 2);
        header.put("verifyCode", mVerifyCode);
        header.put("gpu", getGpuRender());
        header.put("vender", getGpuVendor());
        header.put("glEsVersion", getGlESVersion(mContext));
        header.put("language", "2");
        header.put("mac", Utils.getMacAddress(mContext));
        header.put("vp", "");
        header.put("local", Locale.getDefault().toString());

        // mid and token are left out entirely when nobody is logged in.
        if (AccountManager.isLogin(mContext)) {
            header.put("mid", AccountManager.getMid(mContext));
            header.put("token", AccountManager.getToken(mContext));
        }
        header.put("cid", PreferenceUtil.getInstance(mContext).getString(KeyConstant.KEY_PUSH_CID, ""));
        header.put("emu", mIsEmulator);
        header.put("udid", mUdid);
        header.put("appid", APP_ID);

        return header;
    }

    /**
     * 获取VC值
     *
     * @param url
     * @param currentTime
     * @return
     */
    private String getVC(String url, long currentTime) {
        // An empty URL gives an empty sign instead of a hash.
        if (TextUtils.isEmpty(url)) {
            return "";
        }

        Uri uri = Uri.parse(url);
        String path = uri.getPath();

        // The hash input is path, then key, then time. For example, path "/api/x", key K and time
        // 1000 hash the string "/api/xK1000".
        return MD5Util.encode(path + mKey + currentTime, false);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private String getSmallestScreenWidthDp(Context context) {
        // Before Honeycomb MR2, the value is computed as the smaller of width and height divided
        // by density. For example, 1080x1920 at density 3.0 gives min(360, 640) = 360.
        if (sCachedSmallestScreenWidthDp == INVALIDATE) {
            if (com.dorrevik.libcore.util.Utils.hasHoneycombMR2()) {
                Configuration config = context.getResources().getConfiguration();
                sCachedSmallestScreenWidthDp = config.smallestScreenWidthDp;
            } else {
                sCachedSmallestScreenWidthDp = Math.min((int) (getScreenWidth() / getScreenDensity()), (int) (getScreenHeight() / getScreenDensity()));
            }
        }

        return String.valueOf(sCachedSmallestScreenWidthDp);
    }

    /**
     * 初始化屏幕像素的信息
     */
    private void initScreenPixels() {
        // mScreenSize keeps only the SCREENLAYOUT_SIZE bits, from 1 for small to 4 for xlarge.
        Resources resources = mContext.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        mDensity = dm.density;
        mDensityDpi = dm.densityDpi;
        Configuration config = resources.getConfiguration();
        mScreenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // Any orientation other than portrait swaps the values, so width and height are always
        // reported in portrait order. For example, a landscape display of 1920x1080 stores width
        // 1080 and height 1920.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mScreenHeight = dm.heightPixels;
            mScreenWidth = dm.widthPixels;

        } else {
            mScreenHeight = dm.widthPixels;
            mScreenWidth = dm.heightPixels;
        }
    }

    /** 获取显卡渲染信息 */
    private String getGpuRender() {
        return PreferenceUtil.getInstance(mContext).getString(KeyConstant.KEY_GPU_RENDER, "");
    }

    /** 获取显卡供应商信息 */
    private String getGpuVendor() {
        return PreferenceUtil.getInstance(mContext).getString(KeyConstant.KEY_GPU_VENDER, "");
    }

    /** 获取OpenGL ES支持的版本信息 */
    private int getGlESVersion(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = activityManager.getDeviceConfigurationInfo();

        // The major version is in the upper 16 bits and the minor version in the lower 16, so
        // 0x30000 means 3.0.
        return info.reqGlEsVersion;
    }

    public int getScreenWidth() {
        // 如果没值则去获取
        if (mScreenWidth == INVALIDATE) {
            // Any getter that triggers initialization fills all the screen fields together.
            initScreenPixels();
        }

        return mScreenWidth;
    }

    public int getScreenHeight() {
        // 如果没值则去获取
        if (mScreenHeight == INVALIDATE) {
            initScreenPixels();
        }

        return mScreenHeight;
    }

    public float getScreenDensity() {
        // 如果没值则去获取
        if (mDensity == INVALIDATE_F) {
            // Exact float comparison works here because the sentinel is assigned the same literal.
            initScreenPixels();
        }

        return mDensity;
    }

    public String getImei() {
        return mImei;
    }

    public String getKey() {
        return mKey;

    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[DfeApiContext headers={");
        boolean first = true;
        // Lists only mHeaders, not the values that getHeader builds.
        for (Iterator<String> iterator = mHeaders.keySet().iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            if (first) {
                first = false;
            } else {
                stringBuilder.append(", ");
            }
            stringBuilder.append(key).append(": ").append(mHeaders.get(key));
        }

        stringBuilder.append("}]");

        return stringBuilder.toString();
    }

    /** @return 当前App版本号 */
    public String getVersion() {
        return String.valueOf(mVersionCode);
    }

    /** @return 当前屏幕的 宽x高 */
    public String getSS() {
        // Always in portrait order, for example "1080x1920".
        return getScreenWidth() + "x" + getScreenHeight();
    }

    public VProxy getProxy() {
        return mProxy;
    }

    public void setProxy(VProxy proxy) {
        this.mProxy = proxy;
    }

}
