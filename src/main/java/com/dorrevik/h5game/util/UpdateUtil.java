/*
 * Asks the server for a newer app build and takes the user from the reply to installing it.
 * checkUpdate sends the channel id and the installed version code on a background thread, stores
 * the returned URLs and update details through PreferenceUtil, then posts to H5GameApplication's
 * handler to open updateDialog after the given delay or to show a toast. updateDialog first runs
 * checkOldVersion, which deletes a cached APK that the online release has overtaken; its button
 * then installs an already downloaded file or starts DownloadUtil. The static sProgress dialog is
 * shared by showProgress and dismissProgress.
 */
package com.dorrevik.h5game.util;

import android.app.Activity;
import android.view.View;

import com.dorrevik.h5game.H5GameApplication;
import com.dorrevik.h5game.R;
import com.dorrevik.h5game.constant.Constant;
import com.dorrevik.h5game.constant.UrlHelper;
import com.dorrevik.h5game.fragment.UpdateAppDialogFragment;
import com.dorrevik.h5game.widget.LoadingDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UpdateUtil {
    /**
     * One loading dialog shared by all checks; dismissProgress resets it to null, and showProgress
     * builds a new one when a different activity asks for it.
     */
    private static LoadingDialog sProgress;

    /**
     * timeMillis delays only the update dialog, not the toasts; showProgress controls both the
     * loading dialog and the failure and up-to-date toasts, so with false the only visible result
     * is the update dialog.
     */
    public static void checkUpdate(final Activity activity, final long timeMillis, final boolean showProgress) {
        if (showProgress) {
            showProgress(activity.getResources().getString(R.string.operate_doing), activity);
        }
        // Network I/O runs on this new thread, and every UI step below is posted through
        // H5GameApplication.getHandler().
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair(Constant.PARAMS_CHANNEL_ID, Constant.CHANNEL_ID));
                    params.add(new BasicNameValuePair(Constant.PARAMS_APP_VERSION, String.valueOf(AppUtil.getVersionCode(
                            activity, activity.getPackageName()))));
                    // The parameters are URL-encoded as UTF-8 and appended as a query string, e.g.
                    // an installed version code of 42 adds its key with the value 42.
                    URI uri = new URI(UrlHelper.getUpdateUrl() + "?" + URLEncodedUtils.format(params, "utf-8"));
                    final HttpClient client = new DefaultHttpClient();
                    final HttpGet get = new HttpGet(uri);
                    final HttpResponse response = client.execute(get);
                    // Any status other than 200 goes to the last else branch, which shows the
                    // failure toast only when showProgress is set.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        final InputStream in = response.getEntity().getContent();
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        // The whole body is read into memory in 2048-byte chunks before it is
                        // parsed.
                        final byte[] chunk = new byte[2048];
                        int len;
                        while ((len = in.read(chunk)) != -1) {
                            buffer.write(chunk, 0, len);
                        }
                        // An empty body throws, so it reaches the catch block and gets the same
                        // failure handling as a network error.
                        if (buffer.size() > 0) {
                            JSONObject jsonObject = new JSONObject(buffer.toString("utf-8"));
                            String giftUrl = "";
                            String gameUrl = "";
                            // Both URLs are saved on every non-empty reply, before code is
                            // checked; a missing key overwrites the stored value with the default.
                            if (jsonObject.has("gift_index_url")) {
                                giftUrl = jsonObject.getString("gift_index_url");
                            }
                            if (jsonObject.has("my_game_url")) {
                                gameUrl = jsonObject.getString("my_game_url");
                            }
                            PreferenceUtil.getInstance(activity).saveString(Constant.IS_GIFT_URL_EXIST, giftUrl);
                            PreferenceUtil.getInstance(activity).saveString(Constant.IS_GAME_URL_EXIST, gameUrl);
                            // getInt throws JSONException when code is missing or not a number;
                            // that and any code other than REQUEST_SUCCESS both end in the catch
                            // block.
                            int code = jsonObject.getInt("code");
                            if (code == Constant.REQUEST_SUCCESS) {
                                // A success reply without version_code counts as a failure and
                                // goes to the else branch below.
                                if (jsonObject.has("version_code")) {
                                    int versionCodeNew = jsonObject.getInt("version_code");
                                    // version_name 必须存在，否则按失败处理
                                    jsonObject.getString("version_name");
                                    // optString tolerates a missing update_log, while url and
                                    // update_status use getters that throw and so abort the whole
                                    // check.
                                    final String updateContent = jsonObject.optString("update_log");
                                    final String addr = jsonObject.getString("url");
                                    int myVerCode = AppUtil.getVersionCode(activity, activity.getPackageName());
                                    int status = jsonObject.getInt("update_status");
                                    // Only update_status 1 forces the update; any other number,
                                    // e.g. 0 or 2, makes it optional.
                                    final boolean forceUpdate = status == 1 ? true : false;
                                    // Installed 41 against online 42 saves the details and
                                    // schedules the dialog, while 42 against 42 falls to the
                                    // up-to-date toast; an installed code of 0 never offers an
                                    // update.
                                    if (myVerCode < versionCodeNew && myVerCode != 0) {
                                        // The saved online version code is what checkOldVersion
                                        // later compares a cached APK against.
                                        PreferenceUtil.getInstance(activity)
                                                .saveInt(Constant.NEWER_VERSIONCODE_ONLINE, versionCodeNew);
                                        PreferenceUtil.getInstance(activity).saveString(
                                                Constant.NEWER_UPDATE_MSG_ONLINE, updateContent);
                                        PreferenceUtil.getInstance(activity).saveString(
                                                Constant.NEWER_UPDATE_URL_ONLINE, addr);
                                        PreferenceUtil.getInstance(activity).saveBoolean(
                                                Constant.NEWER_UPDATE_FORCE, forceUpdate);
                                        // The loading dialog is dismissed inside the same delayed
                                        // runnable, so it stays up until the update dialog
                                        // replaces it.
                                        H5GameApplication.getHandler().postDelayed(new Runnable() {

                                            @Override
                                            public void run() {
                                                if (showProgress) {
                                                    dismissProgress();
                                                }
                                                updateDialog(activity, updateContent, addr, forceUpdate);
                                            }
                                        }, timeMillis);
                                    } else if (showProgress) {
                                        // The up-to-date toast appears only on a visible check,
                                        // and the version it shows comes from H5GameApplication
                                        // rather than from the reply.
                                        H5GameApplication.getHandler().post(new Runnable() {

                                            @Override
                                            public void run() {
                                                ToastUtil.getInstance(activity).makeText(activity.getString(
                                                        R.string.latest_version, H5GameApplication.get().getVersionName()));
                                                dismissProgress();
                                            }
                                        });
                                    }
                                } else {
                                    H5GameApplication.getHandler().post(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (showProgress) {
                                                ToastUtil.getInstance(activity).makeText(R.string.operate_failed);
                                                dismissProgress();
                                            }
                                        }
                                    });
                                }
                            } else {
                                // Throwing reuses the failure handling in the catch block; the
                                // message is seen only in the printed stack trace.
                                throw new IOException("code " + code);
                            }
                        } else {
                            throw new IOException("empty reply");
                        }
                    } else {
                        H5GameApplication.getHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                if (showProgress) {
                                    ToastUtil.getInstance(activity).makeText(R.string.operate_failed);
                                    dismissProgress();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // URI, network, JSON and I/O errors all end here; the toast and dismiss still
                    // depend on showProgress, so a silent check fails with only a stack trace.
                    H5GameApplication.getHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            if (showProgress) {
                                ToastUtil.getInstance(activity).makeText(R.string.operate_failed);
                                dismissProgress();
                            }
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * addr is the download URL that the button uses when no finished file is already present.
     */
    public static void updateDialog(final Activity activity, final String updateContent, final String addr,
            final boolean forceUpdate) {
        // Runs before the dialog opens, so if a stale cached APK is deleted the button below finds
        // no file and downloads a new one.
        checkOldVersion(activity);
        final UpdateAppDialogFragment dialogFragment = UpdateAppDialogFragment.newInstance(updateContent, forceUpdate);
        // The fragment's class name serves as the transaction tag.
        dialogFragment.show(activity.getFragmentManager().beginTransaction(), dialogFragment.getClass().getName());
        dialogFragment.setUpdateButton(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only an optional update closes the dialog on tap; a forced one stays on screen.
                if (!forceUpdate) {
                    dialogFragment.dismiss();
                }
                final String filePath = PreferenceUtil.getInstance(activity).getString(
                        Constant.UPDATE_FILE_PATH, "");
                // The downloading flag is checked before the file, so while it is set the user
                // only gets a toast even if a file already exists at filePath.
                final boolean isDownloading = PreferenceUtil.getInstance(activity).getBoolean(
                        Constant.UPDATE_FILE_DOWNLOADING, false);
                if (isDownloading) {
                    ToastUtil.getInstance(activity).makeText(R.string.update_downloading);
                } else if (FileUtil.checkExist(filePath)) {
                    PreferenceUtil.getInstance(activity).saveString(Constant.UPDATE_FILE_PATH, filePath);
                    AppUtil.installApk(activity, filePath);
                } else {
                    ToastUtil.getInstance(activity).makeText(R.string.update_downloading);
                    // The same downloading toast is shown here as in the in-progress case, then
                    // DownloadUtil.startDownload is started with the server-given addr.
                    DownloadUtil.startDownload(addr, activity);
                }
            }
        });

    }

    /**
     * 本地已下载的安装包比线上版本旧时删除
     * 
     * @param activity
     */
    private static void checkOldVersion(Activity activity) {
        int curVerCode = AppUtil.getVersionCode(activity, activity.getPackageName());
        // When no online version has been saved, the installed version is used instead, so nothing
        // is deleted until a check has stored a newer code.
        int newVersion = PreferenceUtil.getInstance(activity).getInt(Constant.NEWER_VERSIONCODE_ONLINE, curVerCode);
        String path = PreferenceUtil.getInstance(activity).getString(Constant.UPDATE_FILE_PATH, "");
        if (FileUtil.checkExist(path)) {
            int localPathFileVersion = AppUtil.getApkVersionCodeFromPath(activity, path);
            // The cached APK is removed only if it is newer than the installed app but older than
            // the online release; e.g. installed 40, cached 41 and online 42 deletes it, while a
            // cached 40 or 42 is kept.
            if (localPathFileVersion > curVerCode) {
                if (newVersion > localPathFileVersion) {
                    FileUtil.deleteFile(new File(path));
                    ToastUtil.getInstance(activity).makeText(R.string.update_delete_old);
                }
            }
        }
    }

    /**
     * 顯示Progress
     * 
     * @param msg
     */
    private static void showProgress(String msg, Activity activity) {
        // A dialog left from another (maybe destroyed) activity is not shown again.
        if (sProgress == null || sProgress.getOwnerActivity() != activity) {
            // cancelable lets the back key close the dialog, but sProgress then stays set until
            // dismissProgress runs or another activity replaces it.
            sProgress = new LoadingDialog(activity);
            sProgress.setOwnerActivity(activity);
            sProgress.setCancelable(true);
        }
        sProgress.setText(msg);
        // The text is updated even when the activity is finishing; show() is skipped then, and
        // also when the dialog is already visible.
        if (!sProgress.isShowing() && !activity.isFinishing()) {
            sProgress.show();
        }
    }

    /**
     * 取消progress
     */
    public static void dismissProgress() {
        // sProgress is cleared only if it was showing, so a dialog that was cancelled or never
        // shown keeps its reference and is reused by the same activity.
        if (sProgress != null && sProgress.isShowing()) {
            sProgress.dismiss();
            sProgress = null;
        }
    }

}
