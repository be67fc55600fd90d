/*
 * One process-wide wrapper around a single SharedPreferences file, with typed get and save
 * methods. Each save commits before returning. Simple objects are stored as Gson JSON, keyed by
 * their full class name.
 */
package com.dorrevik.h5game.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrevik.h5game.constant.KeyConstant;
import com.google.gson.Gson;

/**
 * 偏好设置存取，文件为KeyConstant.PREFERENCE_NAME；简单对象以Gson的JSON按类名保存
 */
public class PreferenceUtil {
	private static PreferenceUtil sInstance;
	private final SharedPreferences mPreferences;
	private final Gson mGson = new Gson();

	private PreferenceUtil(Context context) {
		// The application context is kept, so the singleton never holds on to an activity.
		mPreferences = context.getApplicationContext().getSharedPreferences(KeyConstant.PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized PreferenceUtil getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PreferenceUtil(context);
		}
		return sInstance;
	}

	public String getString(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return mPreferences.getInt(key, defValue);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mPreferences.getBoolean(key, defValue);
	}

	public void saveString(String key, String value) {
		// commit writes synchronously and blocks the caller until the data is stored.
		mPreferences.edit().putString(key, value).commit();
	}

	public void saveInt(String key, int value) {
		mPreferences.edit().putInt(key, value).commit();
	}

	public void saveBoolean(String key, boolean value) {
		mPreferences.edit().putBoolean(key, value).commit();
	}

	public void remove(String key) {
		mPreferences.edit().remove(key).commit();
	}

	/**
	 * 保存对象，同一个类只保存一个
	 */
	public void saveSimpleObject(Object object) {
		// The key is the runtime class, so a subclass instance is saved under the subclass name
		// and must be read back with that class.
		saveString(object.getClass().getName(), mGson.toJson(object));
	}

	/**
	 * 取出保存的对象，没有时返回null
	 */
	public Object getSimpleObject(Class<?> clazz) {
		String json = getString(clazz.getName(), null);
		// A missing key returns null without parsing; otherwise Gson builds a new clazz instance
		// that the caller must cast.
		return json == null ? null : mGson.fromJson(json, clazz);
	}

	public void removeSimpleObject(Class<?> clazz) {
		remove(clazz.getName());
	}
}
