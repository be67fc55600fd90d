/*
 * Abstract Activity that WeChat's SDK opens both to send a share and to deliver WeChat's reply. On
 * create it builds an IWXAPI from the AppKey in the platform config, checks that WeChat is
 * installed and, for Moments, new enough, picks up the ShareListener and lets the API dispatch the
 * intent to onReq or onResp. On resume it reads the PlatformParams from the extras and runs
 * ShareTask, which builds a thumbnail and message off the main thread, sends the request and
 * finishes the activity. WeChat's answer comes later through onResp, which reports using the
 * static resource name and platform kept from the share.
 */
package com.dorrevik.sharesdk.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.dorrevik.sharesdk.PlatformParams;
import com.dorrevik.sharesdk.R;
import com.dorrevik.sharesdk.ShareListener;
import com.dorrevik.sharesdk.ShareSDk;
import com.dorrevik.sharesdk.api.ConfigParserApi;
import com.dorrevik.sharesdk.platforms.PlatformsShare;
import com.dorrevik.sharesdk.utils.BitmapHelper;
import com.dorrevik.sharesdk.utils.ProgressBarHelper;
import com.dorrevik.sharesdk.utils.ToastUtil;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXVideoObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/*微信客户端回调 Activity
 * 
 *该类为第三方应用获取微信客户端处理消息类。
 */
public abstract class WXEntryActivityHanlder extends Activity implements
		IWXAPIEventHandler {
	/**
	 * isShareInCircle accepts Moments only when the installed WeChat reports a support API level
	 * at or above this value.
	 */
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	/**
	 * 微信朋友圈分享
	 */
	private static final int WXMOMENTS_SHARE = 1;

	/**
	 * 压缩后的图片大小
	 */
	private static final int THUMB_SIZE = 125;

	/*
	 * 微信客户端向第三方应用res请求数据
	 */
	@Override
	public void onReq(final BaseReq req) {
		switch (req.getType()) {
		// Type 3 is a GetMessageFromWX.Req, which carries no message; type 4 is a
		// ShowMessageFromWX.Req.
		case 3: // 微信获取消息
			onGetMessageFromWXReq(null);
			break;
		case 4: // 微信展示消息
			onShowMessageFromWXReq(((ShowMessageFromWX.Req) req).message);
			break;
		// Any other request type is ignored.
		default:
			break;
		}
	}

	/**
	 * 微信从第三方应用分享到微信
	 * 
	 * @param req
	 */
	public abstract void onGetMessageFromWXReq(final WXMediaMessage req);

	/**
	 * 
	 * 微信分享到第三方应用
	 * 
	 * @param req
	 */
	public abstract void onShowMessageFromWXReq(final WXMediaMessage req);

	/**
	 * 请求微信客户端处理后返回的消息类。
	 */
	@Override
	public void onResp(final BaseResp resp) {
		// Only ERR_OK counts as success; cancel, denial and every other code report false.
		boolean result = false;
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = true;
			break;
		default:
			break;
		}
		// The label is FRIENDSHIP when the kept position is 1 and WEIXIN otherwise; in a reply
		// instance onResp runs during onCreate, before initialData, so mShareResName still holds
		// the value stored by the sharing instance.
		if (null != shareListener) {
			shareListener.onShareCompletedListerner(result, mShareResName,
					(mSharePlatform == WXMOMENTS_SHARE ? "FRIENDSHIP" : "WEIXIN"));
		}
	}

	/**
	 * Created at the end of onCreate; ShareTask shows it before sending and dismisses it after.
	 */
	private ProgressBarHelper mProgressBar;

	/**
	 * All extras of the launching intent; initialData reads the PlatformParams stored under
	 * share_object.
	 */
	private Bundle shareDatas = null;
	// Static: WeChat's reply arrives in a new instance, which must still know the share.
	private static String mShareResName;
	private static int mSharePlatform;
	private ShareListener shareListener = null;

	/**
	 * Stays null when the config or its WeChat entry is missing, in which case onCreate finishes
	 * at once.
	 */
	private IWXAPI api = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		shareDatas = intent.getExtras();
		// A reply carries no "position" and keeps the last share's (0, chat, before any share).
		mSharePlatform = intent.getIntExtra("position", mSharePlatform);
		ConfigParserApi configParser = ShareSDk.retEachPlatInfor();
		if (null != configParser
				&& (null != configParser.retMicroChatInfor())) {
			final String appKey = configParser.retMicroChatInfor()
					.get("AppKey");
			api = WXAPIFactory.createWXAPI(this, appKey, false);
			api.registerApp(appKey);
			// preShareWork may call onBackPressed, which by default finishes the activity, yet the
			// rest of onCreate still runs; a finish during onCreate makes Android skip onResume,
			// so no share task starts.
			preShareWork();
			// For Moments, a WeChat too old for the timeline gets an upgrade toast and the same
			// early finish.
			if (WXMOMENTS_SHARE == mSharePlatform) {
				if (!isShareInCircle()) {
					ToastUtil
							.getInstance(this)
							.makeText(
									R.string.dorrevik_share_upgrade_wechat_client);
					finish();
				}
			}
			setListenerShareState(PlatformsShare.retPlatForms(this)
					.getShareListener());
			// Hands the launch intent to the API, which calls onReq or onResp when the intent
			// carries a WeChat request or reply.
			api.handleIntent(getIntent(), this);
			mProgressBar = new ProgressBarHelper(this);
		} else {
			this.finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// initialData runs on every onResume, not only the first, each time starting a new
		// ShareTask.
		initialData(mSharePlatform);
	}

	private void initialData(int sharePlatform) {
		PlatformParams datas = (PlatformParams) shareDatas
				.getSerializable("share_object");
		// Without share_object the activity backs out instead of sharing.
		if (null != datas) {
			mShareResName = datas.getShareResourceName();
			// 能走到这里说明数据已经准备好了
			new ShareTask(datas, sharePlatform).execute();
		} else {
			onBackPressed();
		}
	}

	/**
	 * 未安装微信客户端时提示并返回
	 */
	private void preShareWork() {
		if ((api != null) && (!api.isWXAppInstalled())) {
			ToastUtil
					.getInstance(getApplicationContext())
					.makeText(R.string.dorrevik_sharesdk_no_wx_client,
							Toast.LENGTH_SHORT);
			onBackPressed();
		}
	}

	/**
	 * Runs the share off the main thread because scaledBitmap and sendTypeBitmap may download
	 * images; the activity finishes right after sending, without waiting for WeChat's reply.
	 */
	class ShareTask extends AsyncTask<Void, Void, String> {

		/**
		 * Inside the task this field shadows the activity's Bundle field of the same name.
		 */
		private PlatformParams shareDatas;
		private int sharePlatform;

		ShareTask(PlatformParams params, int platformType) {
			shareDatas = params;
			sharePlatform = platformType;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressBar.showProgressBar();
		}

		@Override
		protected String doInBackground(final Void... params) {
			share(shareDatas, sharePlatform);
			return null;
		}

		@Override
		protected void onPostExecute(final String filePath) {
			super.onPostExecute(filePath);
			mProgressBar.dismissProgressBar();
			finish();
		}
	}

	/**
	 * 分享功能实现
	 * 
	 * @param datas
	 * @param sharePlatform
	 */
	private void share(final PlatformParams datas, int sharePlatform) {
		final String shareType = datas.getShareType();
		// Dispatch on share type; any type other than webpage, bitmap or video is sent as a web
		// page.
		if (shareType.equals("share_type_webpage")) {
			sendTypeWebpage(datas, sharePlatform);
		} else if (shareType.equals("share_type_bitmap")) {
			sendTypeBitmap(datas, sharePlatform);
		} else if (shareType.equals("share_type_video")) {
			sendTypeVideo(datas, sharePlatform);
		} else {
			sendTypeWebpage(datas, sharePlatform);
		}
	}

	/**
	 * 微信分享网页
	 * 
	 * @param datas
	 */
	private void sendTypeWebpage(final PlatformParams datas, int sharePlatform) {
		// Each media sender falls back to a plain-text message when no thumbnail can be built, so
		// a media message here always carries thumbnail bytes.
		final Bitmap thumbBitmap = scaledBitmap(datas);

		if (thumbBitmap == null) {
			sendTypeText(datas, sharePlatform);
			return;
		}
		final WXWebpageObject webPage = new WXWebpageObject();
		webPage.webpageUrl = datas.getShareWxLinkUrl();

		final WXMediaMessage msg = new WXMediaMessage(webPage);
		msg.title = datas.getShareTitle();
		// For Moments the title is replaced by the content, so title and description then hold the
		// same text.
		if (WXMOMENTS_SHARE == sharePlatform) {
			msg.title = datas.getShareContent();
		}
		msg.description = datas.getShareContent();
		msg.thumbData = Util.bmpToByteArray(thumbBitmap, true);

		final SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// Position 1 goes to the Moments timeline and anything else to a chat session; every
		// sender below chooses the scene the same way.
		req.scene = (WXMOMENTS_SHARE == sharePlatform ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession);
		api.sendReq(req);
	}

	/**
	 * 微信分享图片
	 * 
	 * @param datas
	 */
	private void sendTypeBitmap(final PlatformParams datas, int sharePlatform) {
		String imagePath = datas.getShareimagePath();
		// A missing local path is filled by downloading the URL, and written back so scaledBitmap
		// decodes that file instead of downloading again.
		if (TextUtils.isEmpty(imagePath)) {
			imagePath = BitmapHelper
					.downloadImage(this, datas.getShareimageUrl());
			datas.setShareimagePath(imagePath);
		}
		File file = new File(imagePath);
		if (!file.exists()) {
			sendTypeText(datas, sharePlatform);
			return;
		} else {
			// The file is renamed with the current milliseconds before .jpg (a.jpg becomes
			// a<millis>.jpg) and the new path stored in datas; scaledBitmap must run after this
			// because it reads that path and the old name no longer exists.
			File renamedFile = new File(file.getAbsolutePath().replace(".jpg", "")
					+ System.currentTimeMillis() + ".jpg");
			file.renameTo(renamedFile);
			imagePath = renamedFile.getAbsolutePath();
			datas.setShareimagePath(imagePath);
		}
		final Bitmap thumbBitmap = scaledBitmap(datas);

		if (thumbBitmap == null) {
			sendTypeText(datas, sharePlatform);
			return;
		}

		// 初始化一个WXImageObject对象
		WXImageObject imgObj = new WXImageObject();
		// 设置发送的图片文件路径
		imgObj.setImagePath(imagePath);
		// 初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage();
		// WeChat receives the full image as a file path, while the thumbnail travels as bytes in
		// thumbData.
		msg.mediaObject = imgObj;
		// 设置缩略图
		msg.thumbData = Util.bmpToByteArray(thumbBitmap, true);

		final SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		req.scene = (WXMOMENTS_SHARE == sharePlatform ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession);
		api.sendReq(req);
	}

	/**
	 * 微信分享视频
	 * 
	 * @param datas
	 */
	private void sendTypeVideo(final PlatformParams datas, int sharePlatform) {
		final Bitmap thumbBitmap = scaledBitmap(datas);

		if (thumbBitmap == null) {
			sendTypeText(datas, sharePlatform);
			return;
		}

		final WXVideoObject video = new WXVideoObject();
		// The video object only points at the share link URL; no video data is attached.
		video.videoUrl = datas.getShareWxLinkUrl();
		final WXMediaMessage msg = new WXMediaMessage(video);

		msg.title = datas.getShareTitle();
		if (WXMOMENTS_SHARE == sharePlatform) {
			msg.title = datas.getShareContent();
		}
		msg.description = datas.getShareContent();
		msg.thumbData = Util.bmpToByteArray(thumbBitmap, true);

		final SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("video");
		req.message = msg;
		req.scene = (WXMOMENTS_SHARE == sharePlatform ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession);
		api.sendReq(req);
	}

	/**
	 * 创建并压缩Bitamp
	 * 
	 * @param datas
	 * @return
	 */
	private Bitmap scaledBitmap(final PlatformParams datas) {
		System.currentTimeMillis();

		Bitmap bitmap = null;
		try {
			// Source order: the local path; else the URL downloaded to a file whose path is saved
			// in datas; else, when that download gives no path, a direct stream read of the URL.
			if (!TextUtils.isEmpty(datas.getShareimagePath())) {
				bitmap = BitmapFactory.decodeFile(datas.getShareimagePath());
			} else if (!TextUtils.isEmpty(datas.getShareimageUrl())) {
				String filePath = BitmapHelper.downloadImage(this,
						datas.getShareimageUrl());
				if (TextUtils.isEmpty(filePath)) {
					final URL imageBitmapUrl = new URL(datas.getShareimageUrl());
					final InputStream in = imageBitmapUrl.openStream();
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				} else {
					datas.setShareimagePath(filePath);
					bitmap = BitmapFactory.decodeFile(filePath);
				}
			}
		} catch (final MalformedURLException e) {
			// Any failure is printed and leaves bitmap null, so the caller sends text instead.
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final Exception e) {
			e.printStackTrace();
		}

		Bitmap thumbBitmap = null;
		if (bitmap != null) {
			if (datas.getShareType().equals("share_type_bitmap")) {
				// Bitmap shares are first compressed by quality with a limit of 32 * 1024 (32768),
				// then passed to compressImgByPixel with 125 x 125.
				bitmap = BitmapHelper.compressImgByQuality(bitmap, 32 * 1024);
				thumbBitmap = BitmapHelper.compressImgByPixel(bitmap,
						THUMB_SIZE, THUMB_SIZE);
			} else {
				// Other types are stretched to 125 x 125 whatever their aspect ratio; the source
				// is recycled after scaling unless it already was 125 x 125 and is the thumbnail.
				thumbBitmap = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE,
						THUMB_SIZE, true);

				if (thumbBitmap != bitmap) {
					bitmap.recycle();
				}
				// The scaled thumbnail is passed to drawBg4Bitmap with white as the colour.
				thumbBitmap = BitmapHelper.drawBg4Bitmap(Color.WHITE, thumbBitmap);
			}
		}

		// Null when no image could be read, which every sender treats as the cue to send text.
		return thumbBitmap;
	}

	/**
	 * 微信发送文本
	 * 
	 * @param datas
	 */
	private void sendTypeText(final PlatformParams datas, int sharePlatform) {
		final String text = datas.getShareContent();
		final WXTextObject textObj = new WXTextObject();
		textObj.text = text;

		final WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		// The same text fills both the text object and the message description.
		msg.description = text;

		final SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("text");
		req.message = msg;
		req.scene = (WXMOMENTS_SHARE == sharePlatform ? SendMessageToWX.Req.WXSceneTimeline
				 : SendMessageToWX.Req.WXSceneSession);
		api.sendReq(req);
	}

	/**
	 * 生成带时间戳的请求标识
	 * 
	 * @param type
	 * @return
	 */
	private String buildTransaction(final String type) {
		// Tags a request with its kind and the current milliseconds, e.g. img with 1234 gives
		// img1234; a null type gives only the digits.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return the new intent before it is handed to the
		// API.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	/**
	 * 检测是否可以分享到朋友圈
	 * 
	 * @return
	 */
	private boolean isShareInCircle() {
		int wxSdkVersion = api.getWXAppSupportAPI();
		if (wxSdkVersion >= TIMELINE_SUPPORTED_VERSION) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * onCreate sets this to PlatformsShare's listener, and onResp reports to it.
	 */
	public void setListenerShareState(final ShareListener listener) {
		shareListener = listener;
	}

	@Override
	protected void onDestroy() {
		// The bar may still be showing if the activity is destroyed before ShareTask's
		// onPostExecute runs.
		if (mProgressBar != null) {
			mProgressBar.dismissProgressBar();
		}
		super.onDestroy();
	}
}
