/*
 * Handles the WeChat SDK's callbacks. A message request brings the game's MainActivity forward. A
 * shown app-extend message has its extra info toasted. A login response is posted on EventBus and
 * the activity then closes, while every other response goes to the parent handler.
 */
package com.dorrevik.h5game.wxapi;

import android.content.Intent;
import android.widget.Toast;

import com.dorrevik.h5game.ui.MainActivity;
import com.dorrevik.h5game.wechat.WeChatLoginEvent;
import com.dorrevik.sharesdk.wxapi.WXEntryActivityHanlder;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import de.greenrobot.event.EventBus;

public class WXEntryActivity extends WXEntryActivityHanlder{

	@Override
	public void onGetMessageFromWXReq(WXMediaMessage msg) {
		Intent intent = new Intent(this, MainActivity.class);
		// Together these flags reuse an existing MainActivity by clearing the activities above it,
		// rather than stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void onShowMessageFromWXReq(WXMediaMessage msg) {
		if (msg != null && msg.mediaObject != null && (msg.mediaObject instanceof WXAppExtendObject)) {
			WXAppExtendObject obj = (WXAppExtendObject) msg.mediaObject;
			Toast.makeText(this, obj.extInfo, Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	public void onResp(BaseResp resp) {
		// 1: response to a SendAuth login request
		if(resp.getType() == 1){
			WeChatLoginEvent event = new WeChatLoginEvent();
			// A failed or cancelled login still posts the event, just without assigning code, so
			// subscribers must check code before using it.
			if(resp.errCode == BaseResp.ErrCode.ERR_OK){
				event.code = ((SendAuth.Resp)resp).token;
			}
			EventBus.getDefault().post(event);
			finish();
		}
		else super.onResp(resp);
	}
}
