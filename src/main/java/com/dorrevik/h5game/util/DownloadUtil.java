package com.dorrevik.h5game.util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.dorrevik.h5game.H5GameApplication;

public class DownloadUtil {


    public static void startDownload(final String url, final Context context) {

        DownloadManager dm = (DownloadManager) context.getSystemService(
                Context.DOWNLOAD_SERVICE);

        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(url));
        String type = "application/vnd.android.package-archive";
        // Marks the download as an APK.
        request.setMimeType(type);
        request.setVisibleInDownloadsUi(true);


        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdir();
        int versionCode = PreferenceUtil.getInstance(context).getInt("NEWER_VERSIONCODE_ONLINE",-1);
        // The file is "<package>_<versionCode>.apk" in the app's own external Downloads directory.
        // If the pref is missing, versionCode is -1, giving "<package>_-1.apk".
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, H5GameApplication.get().getPackageName()+"_"+versionCode+".apk");

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        dm.enqueue(request);
        // Set right after enqueueing, and not cleared here.
        PreferenceUtil.getInstance(context).saveBoolean("UPDATE_FILE_DOWNLOADING",true);
    }
}
