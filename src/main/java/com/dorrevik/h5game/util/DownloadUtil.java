/*
 * Downloads an update APK through the system DownloadManager and tracks its state in preferences.
 * startDownload enqueues the request and sets UPDATE_FILE_DOWNLOADING. The file goes into the
 * app's external Downloads folder and is named after the package and the online version code.
 * CompleteReceiver, on a completion broadcast, checks that the finished download's URI equals the
 * stored NEWER_UPDATE_URL_ONLINE. On success it saves the local file path, and in either case it
 * clears the flag.
 */
package com.dorrevik.h5game.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.dorrevik.h5game.H5GameApplication;
import com.dorrevik.h5game.constant.Constant;

public class DownloadUtil {


    public static void startDownload(final String url, final Context context) {

        DownloadManager dm = (DownloadManager) context.getSystemService(
                Context.DOWNLOAD_SERVICE);

        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(url));
        String type = "application/vnd.android.package-archive";
        request.setMimeType(type);
        request.setVisibleInDownloadsUi(true);


        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdir();
        // A missing version code gives -1, so the name becomes "<package>_-1.apk". A code of 57
        // gives "<package>_57.apk".
        int versionCode = PreferenceUtil.getInstance(context).getInt(Constant.NEWER_VERSIONCODE_ONLINE,-1);
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, H5GameApplication.get().getPackageName()+"_"+versionCode+".apk");

        // The notification stays visible after the download completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        dm.enqueue(request);
        // Set right after enqueueing; CompleteReceiver clears it when the download ends.
        PreferenceUtil.getInstance(context).saveBoolean(Constant.UPDATE_FILE_DOWNLOADING,true);
    }

    /**
     * Declared in the manifest for DownloadManager.ACTION_DOWNLOAD_COMPLETE: when the update package
     * (the download of NEWER_UPDATE_URL_ONLINE) ends, records its file if it succeeded and clears
     * UPDATE_FILE_DOWNLOADING, so the next "update now" installs it.
     */
    public static class CompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // A broadcast without an id queries -1, which finds no row, so nothing is changed.
            Cursor c = dm.query(new DownloadManager.Query().setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)));
            PreferenceUtil pref = PreferenceUtil.getInstance(context);
            // Downloads from any other URL are ignored and leave the flag as it is.
            if (c.moveToFirst() && c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)).equals(pref.getString(Constant.NEWER_UPDATE_URL_ONLINE, ""))) {
                if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                    // COLUMN_LOCAL_URI holds a file URI, and getPath turns it into a plain
                    // filesystem path. A failed download skips this step but still clears the
                    // flag, so the previous path remains.
                    pref.saveString(Constant.UPDATE_FILE_PATH, Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath());
                }
                pref.saveBoolean(Constant.UPDATE_FILE_DOWNLOADING, false);
            }
            c.close();
        }
    }
}
