/*
 * Application subclass that publishes itself through a static instance and supplies app-wide data:
 * screen size and density, version code and name, a shared Handler and the login style. onCreate
 * sets the instance first. It then registers activity callbacks, initialises sharing, loads an
 * extra native library, creates the Handler, restores account state and removes a stale update
 * package. The screen fields start at -1. They are filled together on the first width or height
 * query and are never refreshed afterwards.
 */
package com.dorrevik.h5game;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.dorrevik.h5game.constant.Constant;
import com.dorrevik.h5game.login.AccountManager;
import com.dorrevik.h5game.util.AppUtil;
import com.dorrevik.h5game.util.FileUtil;
import com.dorrevik.h5game.util.PreferenceUtil;
import com.dorrevik.h5game.util.ToastUtil;

import java.io.File;

public class H5GameApplication extends Application {
	private static H5GameApplication sInstance;
	private int mScreenHeight = -1;
	private int mScreenWidth = -1;
	private float mDensity = -1F;
	private int mDensityDpi = 0;
	private int mScreenSize = Configuration.SCREENLAYOUT_SIZE_UNDEFINED;
	public static int STATUSBAR_HEIGHT = 0; //状态栏高度
	private static Handler mHandler;
	private int mLoginStyle = -1; // 登录界面的样式，是否添加第三方登录之后的样式
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// This must come first: Constant.DIGUA_USER_AGENT calls get().getVersionName() when that
		// interface initialises, and get() returns null until this line runs.
		sInstance = this;
		registerActivityLifecycleCallbacks(new com.dorrevik.h5game.util.StackManager());
		com.dorrevik.sharesdk.ShareSDk.initial(this); // 分享配置，微信登录回调(WXEntryActivity)也需要
		//加载动态库
		String nativePath = FileUtil.getNativeLibraryDir(this);
		// Path of the extra library inside the app's native library directory; FileUtil does the
		// loading.
		File file = new File(nativePath, Constant.FILENAME_DYNAMIC_SO);
		FileUtil.loadSoFile(this, file.getAbsolutePath());
		// Created on the main thread, so work posted to it runs on the main looper.
		mHandler = new Handler();
		//只是在初始化的时候到本地取了一下数据
		AccountManager.restoreStateFromLocal();
		//检查老版本，删除文件
		checkOldVersion();
		//自带登录样式，使用第三方登录
		mLoginStyle = Constant.LOGIN_3_ICON_STYLE;
		
	}

	/**
	 * 检查旧版本，删除已过期的更新文件
	 */
	private void checkOldVersion() {
		// With no saved online version, the newest version is taken to be the installed one.
		// Example: installed 5, newest 7, package 6 deletes the package as outdated. Installed,
		// newest and package all at 5 deletes it as already installed. Installed 5, newest 6,
		// package 6 keeps it.
		int localVersion = AppUtil.getVersionCode(this, getPackageName());
		int newestVersion = PreferenceUtil.getInstance(this).getInt(Constant.NEWER_VERSIONCODE_ONLINE, localVersion);
		String filePath = PreferenceUtil.getInstance(this).getString(Constant.UPDATE_FILE_PATH, "");

		if (FileUtil.checkExist(filePath)) {
			int oldVersion =  AppUtil.getApkVersionCodeFromPath(this, filePath);
			
			// 如果老的更新包版本比当前软件版本大，而最新的版本更高就删除老的更新包
			if (oldVersion > localVersion && newestVersion > oldVersion) {
				FileUtil.deleteFile(new File(filePath));
				ToastUtil.getInstance(this).makeText(R.string.update_delete_old);
			}
			
			// 更新包已安装且已是最新版本时删除更新包
			if (oldVersion == localVersion && newestVersion == oldVersion && newestVersion == localVersion) {
				FileUtil.deleteFile(new File(filePath));
				ToastUtil.getInstance(this).makeText(R.string.update_delete);
			}
		}
	}

	public static H5GameApplication get() {
		return sInstance;
	}

	/**
	 * 返回屏幕宽度（像素:px）
	 * @return 屏幕宽度(px)
	 */
	public int getScreenWidth() {
		if(mScreenWidth == -1) {
			initScreenPixels();
		}
		return mScreenWidth;
	}
	
	private void initScreenPixels() {
		Resources res = getApplicationContext().getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
        mDensity = dm.density;
        mDensityDpi = dm.densityDpi;
        Configuration config = res.getConfiguration();
        // Keeps only the screen-size bits of screenLayout.
        mScreenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Landscape swaps the values so the fields always hold portrait-based sizes: a landscape
        // display of 1920x1080 gives width 1080 and height 1920.
        if(config.orientation == Configuration.ORIENTATION_PORTRAIT) {
        	mScreenHeight = dm.heightPixels;
        	mScreenWidth = dm.widthPixels;
        } else {
        	mScreenWidth = dm.heightPixels;
        	mScreenHeight = dm.widthPixels;
        }
	}

	/**
	 * 返回屏幕高度（像素:px）
	 * @return 屏幕高度(px)
	 */
	public int getScreenHeight() {
		if(mScreenHeight == -1) {
			initScreenPixels();
		}
		return mScreenHeight;
	}
 
	/**
	 * 返回屏幕分辨率， 900x506的格式
	 * @return 分辨率
	 */
	public  String getSS() {
		int width = getScreenWidth();
		int height = getScreenHeight();
		// Built from the portrait-based cached sizes, for example 1080x1920, whatever the current
		// orientation.
		return width + "x" + height;
	}
	
	public String getVersionCode() {
		int versionCode;
    	try {
			PackageInfo packageinfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
			versionCode = packageinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package must always be found, so a lookup failure is treated as
			// unrecoverable.
			throw new RuntimeException("Can't find our own package", e);
		}
		return String.valueOf(versionCode);
    }
    
    public String getVersionName() {
		String versionName;
		try {
			PackageInfo packageinfo = getApplicationContext().getPackageManager()
					.getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
			versionName = packageinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Can't find our own package", e);
		}
		return versionName;
    }
    
    public static Handler getHandler() {
    	// Fallback for calls made before onCreate. The new Handler binds to the calling thread's
    	// Looper, and that thread must have one.
    	if(mHandler == null) {
    		mHandler = new Handler();
    	}
    	return mHandler;
    }
    
    /**
     * 判断应用当前的屏幕方向，竖屏或横屏。
     * 
     * @see {@link Configuration#ORIENTATION_PORTRAIT}
     * @see {@link Configuration#ORIENTATION_LANDSCAPE}
     * @return
     */
    public boolean isPortMode() {
    	// Read fresh on each call, unlike the screen sizes, which are fixed at the first query.
    	return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
	
	/**
	 * 获取应用的登录界面样式
	 * @see {@link Constant#LOGIN_3_ICON_STYLE}
	 * @see {@link Constant#LOGIN_NORMAL_STYLE}
	 */
	public int getLoginStyle() {
		// Holds -1 until onCreate has run.
		return mLoginStyle;
	}
	
}
