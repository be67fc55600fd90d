/*
 * Front end for sharing. It reports whether stored authorization is still valid, opens the
 * authorization screen when it is not, reads the display name, clears stored data to unbind, and
 * runs a share request off the calling thread. Each operation goes through the QZoneDB or
 * QZoneShareApi singleton built from the context given here. A share takes its PlatformParams from
 * a bundle and posts the outcome as a boolean in a Message to stateHandler. A lock flag keeps a
 * second share from starting while one runs.
 */
package com.dorrevik.sharesdk.qzone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dorrevik.sharesdk.PlatformParams;
import com.dorrevik.sharesdk.platforms.ShareStateListener;
import com.dorrevik.sharesdk.ui.ShareSDkAuthUI;
import com.dorrevik.sharesdk.utils.BitmapHelper;

public class QZonePlatforms {
    private Context             context         = null;
    private Thread              shareThread     = null;
    /**
     * Set before the share thread starts and cleared at the end of its run; shareApi ignores calls
     * while it is set.
     */
    private boolean             islocked        = false;
    private ShareStateListener  stateListener   = null;
    /**
     * Bundle key under which the share result is posted.
     */
    private static final String STATE           = "STATE";
    private Handler             stateHandler    = new Handler() {
                                                    @Override
                                                    public void handleMessage(Message msg) {
                                                    }
                                                };

    public QZonePlatforms(Context context) {
        this.context = context;
    }

    public boolean isQZoneAuthorized() {
        return QZoneDB.getInstance(context).isSuccessful();
    }

    /**
     * Expects a PlatformParams serialized under "share_object". A call made while a share is
     * running returns without doing anything, and the result is reported only through
     * stateHandler, never returned.
     */
    public void shareApi(Bundle sharedatas) {
        final PlatformParams params = (PlatformParams) sharedatas.getSerializable("share_object");
        if (!islocked) {
            islocked = true;
            try {
                shareThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // When a local image path is given, it is compressed with the limit 1024 *
                        // 100 = 102400 before the request is sent.
                        if (null != params.getShareimagePath()) {
                            String filePath = BitmapHelper.compressBitmap(params.getShareimagePath(), 1024 * 100);
                            if (TextUtils.isEmpty(filePath)) {
                            }
                        }
                        boolean isShared = false;
                        // The network call runs here on the worker thread, so the caller of
                        // shareApi never blocks on it.
                        isShared = QZoneShareApi.getInstance(context).addShare(params);
                        Message msg = Message.obtain();
                        if (msg == null) {
                            msg = new Message();
                        }
                        Bundle stateBundle = new Bundle();
                        // The outcome travels as a boolean under STATE in the message data.
                        stateBundle.putBoolean(STATE, isShared);
                        msg.setData(stateBundle);
                        stateHandler.sendMessage(msg);
                        // Cleared only after the result is posted, so a new share cannot start
                        // before this one's outcome has been sent to the handler.
                        islocked = false;
                    }
                });
                shareThread.start();

            } catch (Exception e) {
                Message msg = Message.obtain();
                Bundle stateBundle = new Bundle();
                stateBundle.putBoolean(STATE, false);
                stateHandler.sendMessage(msg);
                islocked = false;
            } finally {
                if (shareThread != null) {
                    shareThread.interrupt();
                    shareThread = null;
                }
            }
        }
    }

    /**
     * 设置状态
     * 
     * @param listener
     */
    public void setOnShareStateListener(ShareStateListener listener) {
        this.stateListener = listener;
    }

    /**
     * Does nothing when stored authorization is still valid; otherwise opens ShareSDkAuthUI for a
     * result, which comes back to the activity's onActivityResult with requestCode.
     */
    public void qzoneAuthorized(Activity activity, int requestCode) {
        if (!QZoneDB.getInstance(activity).isSuccessful()) {
            Intent jumpIntent = new Intent(activity, ShareSDkAuthUI.class);
            jumpIntent.putExtra("auth_position", 1);
            jumpIntent.putExtra("just_ask_authority", false);
            activity.startActivityForResult(jumpIntent, requestCode);
        }
    }

    public String getUserName() {
        return QZoneDB.getInstance(context).getUserName();
    }

    /**
     * Clears every stored authorization value, after which isQZoneAuthorized returns false.
     */
    public void unBandQZone() {
        QZoneDB.getInstance(context).clearDatas();
    }

}
