/*
 * Builds an ACTION_SEND intent from a PlatformParams and starts it from the given activity. Before
 * that, it copies any local image into the shared cache file so that the intent points at that
 * copy.
 */
package com.dorrevik.sharesdk.api;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dorrevik.sharesdk.PlatformParams;
import com.dorrevik.sharesdk.R;
import com.dorrevik.sharesdk.utils.BitmapHelper;
import com.dorrevik.sharesdk.utils.LogUtil;

import java.io.File;

/**
 * 更多分享弹出Api
 */
public class MoreShareApi {



	/**
	 * 通用分享界面（输入参数封装了具体分享内容及类型）
	 * 
	 * @param params 分享内容
	 * @param activity 当前Activity
	 */
	public static void commonShare(PlatformParams params, Activity activity) {
		Uri imagePathUri = null;
		String content = params.getShareContent();

		// Runs first because it may rewrite the params' image path to the cache file, which the
		// check below then tests.
		File imageFile = checkImagePathExist(params);

		// A local image takes priority over an image URL. With no usable local file, the URL is
		// appended to the text: for example, content "Hi " and URL "u" give "Hi u", sent as
		// text/plain.
		if (!TextUtils.isEmpty(params.getShareimagePath()) && imageFile.exists()) {
			imagePathUri = Uri.fromFile(imageFile);
		} else if (!TextUtils.isEmpty(params.getShareimageUrl())) {
			content = content + params.getShareimageUrl();
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		if (imagePathUri != null) {
			shareIntent.putExtra(Intent.EXTRA_STREAM, imagePathUri);
			shareIntent.setType("image/jpeg");
			// sms_body carries the text for messaging apps that read that extra instead of
			// EXTRA_TEXT.
			shareIntent.putExtra("sms_body", content);
		} else {
			shareIntent.setType("text/plain");
		}
		shareIntent.putExtra(Intent.EXTRA_TEXT, content);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.dorrevik_sharesdk_title));
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(shareIntent);
	}

	/**
	 * 根据本地图片的路径，返回其对应的Uri
	 * @param imageFilePath 本地图片路径
	 * @param activity 当前Activity
	 * @return 图片对应的Uri
	 */
	private static Uri getImagePath2Uri(String imageFilePath, Activity activity) {
		Uri imagePathUri = null;
		// Looks up the MediaStore row whose DATA column equals the path and builds its content Uri
		// from the _ID. If no row exists but the file does, a new row is inserted and its Uri
		// returned; otherwise the result is null.
		Cursor imageCursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
				new String[] { imageFilePath }, null);

		if (imageCursor != null && imageCursor.moveToFirst()) {
			int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
			Uri baseUri = Uri.parse("content://media/external/images/media");
			imagePathUri = Uri.withAppendedPath(baseUri, "" + id);
		} else {
			File file = new File(imageFilePath);
			if (file.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, imageFilePath);
				imagePathUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
		}
		return imagePathUri;
	}


	/**
	 * 判断当前分享的图片是否在本地存在
	 * @param params 分享内容
	 * @return 分享图片的缓存文件
	 */
	private static File checkImagePathExist(PlatformParams params) {
		File cacheFile = BitmapHelper.getShareCacheFile();
		String imagePath = params.getShareimagePath();
		// Copies only when a path is given and the cache file is missing or differs from that
		// path, ignoring case. Afterwards the params point at the cache file, so a repeat call
		// with the same params skips the copy.
		if (!TextUtils.isEmpty(imagePath) && (!cacheFile.exists() || !cacheFile.getAbsolutePath().equalsIgnoreCase(imagePath))) {
			cacheFile.delete();
			LogUtil.error("yjt","checkImagePathExist copyFile !!!");
			BitmapHelper.copyImageFile(new File(params.getShareimagePath()), cacheFile);
			params.setShareimagePath(cacheFile.getAbsolutePath());
		}
		// Returned even when no image path was set, so callers must check the path themselves.
		return cacheFile;

	}
}
