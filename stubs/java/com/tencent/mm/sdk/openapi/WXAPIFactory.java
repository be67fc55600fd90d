/*
 * Stand-in for the WeChat SDK's WXAPIFactory and its IWXAPI implementation.
 *
 * sendReq starts WeChat (package com.tencent.mm, action ACTION_REQUEST) with the request's
 * fields as Intent extras. WeChat (or a test standing in for it) answers by starting the
 * caller's <package>.wxapi.WXEntryActivity with extras in the same form; handleIntent decodes
 * them and calls the handler synchronously. Extra keys:
 *   _wx_app_id, _wx_caller_package  app id given to registerApp, and the package to answer
 *   _wx_req_type / _wx_resp_type    int: 1 SendAuth, 2 SendMessageToWX, 3 GetMessageFromWX,
 *                                   4 ShowMessageFromWX (request 3 decodes to
 *                                   GetMessageFromWX.Req, 4 to ShowMessageFromWX.Req); the
 *                                   intent carries one of the two
 *   _wx_transaction                 String
 *   _wx_err_code                    int, responses only (0 = ERR_OK)
 *   _wx_auth_scope, _wx_auth_state  SendAuth.Req
 *   _wx_auth_token                  SendAuth.Resp: the authorization code
 *   _wx_scene                       SendMessageToWX.Req: 0 chat, 1 Moments
 *   _wx_msg_title, _wx_msg_description, _wx_msg_thumb (byte[]), _wx_msg_object (int: 1 text,
 *   2 image, 4 video, 5 web page, 7 app extend) with _wx_msg_text, _wx_msg_image_path,
 *   _wx_msg_video_url, _wx_msg_webpage_url, _wx_msg_ext_info   the WXMediaMessage
 */
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class WXAPIFactory {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    public static final String ACTION_REQUEST = "com.tencent.mm.action.SDK_REQUEST";
    /** getWXAppSupportAPI() when WeChat is installed (Moments supported). */
    public static final int SUPPORTED_API = 0x21020001;

    static final String KEY_APP_ID = "_wx_app_id";
    static final String KEY_CALLER_PACKAGE = "_wx_caller_package";
    static final String KEY_REQ_TYPE = "_wx_req_type";
    static final String KEY_RESP_TYPE = "_wx_resp_type";
    static final String KEY_TRANSACTION = "_wx_transaction";
    static final String KEY_ERR_CODE = "_wx_err_code";
    static final String KEY_AUTH_SCOPE = "_wx_auth_scope";
    static final String KEY_AUTH_STATE = "_wx_auth_state";
    static final String KEY_AUTH_TOKEN = "_wx_auth_token";
    static final String KEY_SCENE = "_wx_scene";

    /**
     * checkSignature is ignored here, while the WeChat SDK, when it is true, verifies the signing
     * certificate of the installed WeChat.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApiImpl(context, appId);
    }

    private static class WXApiImpl implements IWXAPI {
        private final Context context;
        private String appId;

        WXApiImpl(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public int getWXAppSupportAPI() {
            // A fixed level whenever WeChat is installed, whereas the WeChat SDK reads the
            // supported level from the installed WeChat.
            return isWXAppInstalled() ? SUPPORTED_API : 0;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            Bundle extras = new Bundle();
            // No checkArgs step here, so any request is sent, whereas the WeChat SDK's sendReq
            // returns false for a request that fails checkArgs.
            req.toBundle(extras);
            extras.putString(KEY_APP_ID, appId);
            extras.putString(KEY_CALLER_PACKAGE, context.getPackageName());
            Intent intent = new Intent(ACTION_REQUEST).setPackage(WECHAT_PACKAGE).putExtras(extras);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle b = intent == null ? null : intent.getExtras();
            if (b == null) {
                return false;
            }
            if (b.containsKey(KEY_RESP_TYPE)) {
                BaseResp resp = b.getInt(KEY_RESP_TYPE) == 1 ? new SendAuth.Resp() : new SendMessageToWX.Resp();
                resp.fromBundle(b);
                handler.onResp(resp);
                return true;
            }
            int reqType = b.getInt(KEY_REQ_TYPE);
            if (reqType == 3 || reqType == 4) {
                BaseReq req = reqType == 3 ? new GetMessageFromWX.Req() : new ShowMessageFromWX.Req();
                req.fromBundle(b);
                handler.onReq(req);
                return true;
            }
            return false;
        }
    }
}
