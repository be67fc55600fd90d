/*
 * Robolectric tests for the share module, from ShareSDk.share through the platform panel to each
 * platform's screen and its reported result. Sina Weibo is authorised through its OAuth page and
 * then posts text, a local image or an image URL; the resulting posts are read back with
 * AppTestSupport.debug queries. WeChat requests and answers pass through WXEntryActivity, QQ and
 * QZone send Tencent's share intent and are answered with receiveResult, and "More" opens the
 * system share intent. The completion listener set before each test appends "ok resource tag" to
 * heard, so each test asserts the exact order of results. The helpers pick, post, weChat, answer
 * and qqAnswers chain these steps, and image writes a PNG whose bytes it keeps in pngBytes.
 */
package com.dorrevik.sharesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v4.graphics.ColorUtils;

import com.dorrevik.h5game.AppTestSupport;
import com.dorrevik.h5game.ui.MainActivity;
import com.dorrevik.h5game.wxapi.WXEntryActivity;
import com.dorrevik.sharesdk.platform.datas.SinaWeiboDB;
import com.dorrevik.sharesdk.platform.datas.TencentDB;
import com.dorrevik.sharesdk.platforms.OrderedPlatForms;
import com.dorrevik.sharesdk.qzone.QZoneShareApi;
import com.dorrevik.sharesdk.ui.ShareSDKCommonUI;
import com.dorrevik.sharesdk.ui.ShareSDKMainUI;
import com.dorrevik.sharesdk.ui.ShareSDkAuthUI;
import com.dorrevik.sharesdk.utils.QQShareHelper;
import com.tencent.tauth.Tencent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareSDkTest {
    /**
     * The Robolectric application; ShareSDk is initialised with it and its shadow records the
     * activities the share flow starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Results in order as "ok res tag": res is the resource name params sets, and the tag names
     * the platform, for example "true res SINA_WEIBO".
     */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void listen() {
        // Initialises before each test and then adds the listener; tests that clear the listener
        // check only toasts.
        ShareSDk.initial(app);
        ShareSDk.setShareCompleted((ok, res, tag) -> heard.add(ok + " " + res + " " + tag));
    }

    @Test
    public void sharePanelListsConfiguredPlatformsInOrderThenMore() {
        PlatformParams params = new PlatformParams();
        params.setShareTitle("Game");
        params.setShareContent("Come and play");
        // share starts ShareSDKMainUI with the params as the serializable extra share_object.
        ShareSDk.share(params);

        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(ShareSDKMainUI.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getSerializableExtra("share_object") instanceof PlatformParams);

        ShareSDKMainUI ui = Robolectric.buildActivity(ShareSDKMainUI.class, started).setup().get();
        ListView list = (ListView) ui.findViewById(R.id.dorrevik_sharesdk_contanier);
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((OrderedPlatForms) adapter.getItem(i)).getPlatFormsName());
        }
        // The configured platforms come in a fixed order, and MoreShare is always the last row.
        assertEquals(Arrays.asList("SinaWeibo", "MicroChat", "FriendsCircles", "QQ", "QZone", "MoreShare"), names);
        TextView first = (TextView) adapter.getView(0, null, list);
        TextView last = (TextView) adapter.getView(names.size() - 1, null, list);
        assertEquals("Sina Weibo", first.getText().toString());
        assertEquals("More", last.getText().toString());
        // The More row shows an icon as its left compound drawable.
        assertTrue(last.getCompoundDrawables()[0] != null);
        // The panel colour is read from the window's GradientDrawable background; the row text
        // must reach a contrast ratio of at least 4.5:1 against it.
        int panel = ((GradientDrawable) ui.getWindow().getDecorView().getBackground()).getColor().getDefaultColor();
        assertTrue(ColorUtils.calculateContrast(first.getCurrentTextColor(), panel) >= 4.5);
    }

    @Test
    public void sinaWeiboAuthorisesThenPostsTextLocalImageAndImageUrl() throws Exception {
        SinaWeiboDB db = SinaWeiboDB.getInstance(app);
        // Clearing the stored login forces the authorisation path when Sina is picked.
        db.clear();
        // A code made unique by nanoTime lets this run's posts be told apart from all earlier ones
        // that debug returns.
        String code = "sharejobs" + System.nanoTime();
        // The content "unused" is never posted: the first post keeps the text the editor starts
        // with, which is title, link and suffix, as the first expected entry below shows.
        PlatformParams text = params("unused", null, null);
        text.setShareWxLinkUrl("http://h5.gameportal.example/game/" + code);
        Intent auth = pick("SinaWeibo", text);
        ShareSDkAuthUI authUi = AppTestSupport.launch(auth);
        WebView page = (WebView) authUi.findViewById(R.id.dorrevik_sharesdk_authority_page);
        String authorize = shadowOf(page).getLastLoadedUrl();
        assertTrue(authorize, authorize.startsWith("https://api.weibo.com/oauth2/authorize?")
                && authorize.contains("client_id=YOUR_SINA_APP_KEY"));
        // the OAuth page redirects to the configured RedirectUrl with the code
        String back = ShareSDk.retEachPlatInfor().retSinaInfor().get("RedirectUrl") + "?code=" + code;
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The redirect goes through the client callbacks in the order a WebView calls them.
        client.shouldOverrideUrlLoading(page, back);
        client.onPageStarted(page, back, null);
        client.onPageFinished(page, back);
        ShadowActivity authShadow = shadowOf(authUi);
        // After the token exchange the authorisation screen starts the share editor; waiting for
        // that start means the token is stored.
        AppTestSupport.waitFor("the token", () -> authShadow.peekNextStartedActivity() != null);
        String uid = new JSONObject(AppTestSupport.debug("weibo_token?code=" + code)).getString("uid");
        assertTrue(db.isSuccessAuth());
        // The stored user name is the uid the server returned for this code, prefixed with "wb_".
        assertEquals("wb_" + uid, db.getUserName());
        post(AppTestSupport.launchNext(authUi), null); // the text the editor starts with

        // A local image goes through upload.json, and its recorded pic gives the file's exact byte
        // length.
        File png = image("sina.png");
        post(AppTestSupport.launch(pick("SinaWeibo", params("Sina pic " + code, png.getPath(), null))), "Sina pic " + code);
        // An image URL is downloaded and uploaded as a PNG; its length is not fixed, so only the
        // prefix is compared.
        post(AppTestSupport.launch(pick("SinaWeibo", params("Sina url " + code, null, "http://tools.example/userhead/get?mid=0"))),
                "Sina url " + code);

        JSONArray posts = new JSONObject(AppTestSupport.debug("weibo")).getJSONArray("posts");
        List<String> mine = new ArrayList<String>();
        for (int i = 0; i < posts.length(); i++) {
            JSONObject post = posts.getJSONObject(i);
            if (post.getString("status").contains(code)) {
                assertEquals(uid, post.getString("uid"));
                mine.add(post.getString("api") + " " + post.getString("status") + " " + post.getString("pic"));
            }
        }
        assertEquals("/2/statuses/update.json Gamehttp://h5.gameportal.example/game/" + code + " (shared from H5 Game) ", mine.get(0));
        assertEquals("/2/statuses/upload.json Sina pic " + code + " image/png, " + png.length() + " bytes", mine.get(1));
        assertTrue(mine.get(2), mine.get(2).startsWith("/2/statuses/upload.json Sina url " + code + " image/png, "));
        // Exactly three posts carry this run's code: text, local image and image URL, in that
        // order.
        assertEquals(3, mine.size());
        post(AppTestSupport.launch(pick("SinaWeibo", params("", null, null))), ""); // an empty text: the default one
        posts = new JSONObject(AppTestSupport.debug("weibo")).getJSONArray("posts");
        assertEquals("Come and play with me: http://app.share.example", posts.getJSONObject(posts.length() - 1).getString("status"));
        // All four posts, including the one with the default text, reach the listener as
        // successes.
        assertEquals(Arrays.asList("true res SINA_WEIBO", "true res SINA_WEIBO", "true res SINA_WEIBO", "true res SINA_WEIBO"), heard);
        assertEquals("Shared to Sina Weibo", AppTestSupport.latestToast());
    }

    @Test
    public void sinaExpiredTokenAsksAgainAndRejectedPostToastsFailureWithoutListener() throws Exception {
        SinaWeiboDB db = SinaWeiboDB.getInstance(app);
        // A lifetime of 1 followed by a wait of 1.1 s leaves the token stale: picking Sina opens
        // authorisation again and the stored token is cleared to "".
        db.saveThirdLoginData("me", "2.00expired", "1234", 1);
        Thread.sleep(1100);
        assertEquals(ShareSDkAuthUI.class.getName(), pick("SinaWeibo", params("late", null, null)).getComponent().getClassName());
        assertEquals("", db.getAccessToken());

        // A still-valid token the server does not know skips authorisation; the post is rejected
        // and, without a listener, only the failure toast reports it.
        db.saveThirdLoginData("me", "2.00unknown" + System.nanoTime(), "1234", 3600);
        ShareSDk.setShareCompleted(null);
        post(AppTestSupport.launch(pick("SinaWeibo", params("rejected", null, null))), "rejected");
        assertEquals("Sharing to Sina Weibo failed", AppTestSupport.latestToast());
    }

    @Test
    public void weChatAndMomentsSendThroughTheStandInAndTheReplyReachesTheListener() throws Exception {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Installing a package named com.tencent.mm makes the app treat WeChat as present.
        shadowOf(app.getPackageManager()).installPackage(weChat);

        PlatformParams page = params("wx page", image("wx1.jpg").getPath(), null);
        page.setShareWxLinkUrl("http://h5.gameportal.example/game/1");
        // A share with a link sets _wx_msg_object to 5 and carries the link, title and
        // description; position 0 is the chat scene.
        Intent req = weChat("MicroChat", page, 0);
        assertEquals(5, req.getIntExtra("_wx_msg_object", 0));
        assertEquals("http://h5.gameportal.example/game/1", req.getStringExtra("_wx_msg_webpage_url"));
        assertEquals("Game", req.getStringExtra("_wx_msg_title"));
        assertEquals("wx page", req.getStringExtra("_wx_msg_description"));
        answer(req, 0);

        PlatformParams picture = params("wx picture", image("wx2.jpg").getPath(), null);
        // share_type_bitmap with scene 1 sends object 2 with the path of an image file that
        // exists.
        picture.setShareType("share_type_bitmap");
        req = weChat("FriendsCircles", picture, 1);
        assertEquals(2, req.getIntExtra("_wx_msg_object", 0));
        assertTrue(new File(req.getStringExtra("_wx_msg_image_path")).isFile());
        answer(req, 0);

        // Text alone sends object 1 with the text; the answer with error code -2 is reported as
        // false for WEIXIN.
        req = weChat("MicroChat", params("wx text", null, null), 0);
        assertEquals(1, req.getIntExtra("_wx_msg_object", 0));
        assertEquals("wx text", req.getStringExtra("_wx_msg_text"));
        answer(req, -2);
        assertEquals(Arrays.asList("true res WEIXIN", "true res FRIENDSHIP", "false res WEIXIN"), heard);
    }

    @Test
    public void qqAndQZoneSendTheBundleThroughTencentAndTheAnswerReachesTheListener() throws Exception {
        PlatformParams p = params("qq text", null, "http://tools.example/userhead/get?mid=0");
        p.setShareWxLinkUrl("http://h5.gameportal.example/game/2");
        // QQ is started for a result from the SDK activity with Tencent's share action and request
        // code; the extras carry the app id, the title, the content as summary, the link and the
        // image URL.
        Activity sdk = AppTestSupport.launch(pick("QQ", p));
        IntentForResult qq = shadowOf(sdk).getNextStartedActivityForResult();
        assertEquals(Tencent.REQUEST_SHARE_QQ, qq.requestCode);
        assertEquals(Tencent.ACTION_SHARE, qq.intent.getAction());
        assertEquals("YOUR_QQ_APP_ID", qq.intent.getStringExtra("client_id"));
        assertEquals(1, qq.intent.getIntExtra("req_type", 0));
        assertEquals("Game", qq.intent.getStringExtra("title"));
        assertEquals("qq text", qq.intent.getStringExtra("summary"));
        assertEquals("http://h5.gameportal.example/game/2", qq.intent.getStringExtra("targetUrl"));
        assertEquals("http://tools.example/userhead/get?mid=0", qq.intent.getStringExtra("imageUrl"));
        qqAnswers(sdk, qq, "{\"ret\":0}");

        File png = image("qzone.jpg");
        sdk = AppTestSupport.launch(pick("QZone", params("qzone text", png.getPath(), null)));
        IntentForResult qzone = shadowOf(sdk).getNextStartedActivityForResult();
        assertEquals(Tencent.REQUEST_SHARE_QZONE, qzone.requestCode);
        assertEquals("qzone text", qzone.intent.getStringExtra("summary"));
        // For QZone the first imageUrl entry is a local file holding the same bytes as the PNG
        // written just before.
        String sent = qzone.intent.getStringArrayListExtra("imageUrl").get(0);
        assertArrayEquals(pngBytes, Files.readAllBytes(new File(sent).toPath()));
        qqAnswers(sdk, qzone, "{\"ret\":0}");
        assertEquals(Arrays.asList("true res QQ", "true res QQ_SPACE"), heard);

        sdk = AppTestSupport.launch(pick("QQ", p));
        int toasts = ShadowToast.shownToastCount();
        // A ret of -6 gives the "Sharing failed" toast and no listener call, so heard still holds
        // only the two earlier successes.
        qqAnswers(sdk, shadowOf(sdk).getNextStartedActivityForResult(), "{\"ret\":-6,\"msg\":\"refused\"}");
        assertTrue(ShadowToast.shownToastCount() > toasts);
        assertEquals("Sharing failed", AppTestSupport.latestToast());
        assertEquals(2, heard.size());
    }

    /** QQ answers the activity that started it, as it answers the SDK. */
    private static void qqAnswers(Activity sdk, IntentForResult request, String response) {
        // The answer arrives as RESULT_OK with Tencent's response JSON, and the SDK activity must
        // finish after it.
        shadowOf(sdk).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(Tencent.KEY_RESPONSE, response));
        assertTrue(sdk.isFinishing());
    }

    @Test
    public void moreOpensTheSystemShareWithTextAndImage() throws Exception {
        Intent send = pick("MoreShare", params("more text", image("more.png").getPath(), null));
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals("more text", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream points at a file holding the same bytes as the image written for this share.
        assertArrayEquals(pngBytes, Files.readAllBytes(new File(stream.getPath()).toPath()));
    }

    /**
     * Bytes of the file image() wrote last; each call overwrites them, so a comparison must follow
     * the matching image call.
     */
    private byte[] pngBytes;

    /**
     * Writes a 160 x 120 single-colour PNG to the external cache; the nanoTime prefix keeps the
     * names of repeated calls apart.
     */
    private File image(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 140, 200));
        File file = new File(app.getExternalCacheDir(), System.nanoTime() + name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pngBytes = Files.readAllBytes(file.toPath());
        return file;
    }

    /**
     * Every share has the title "Game" and the resource name "res", which is why each heard entry
     * contains "res".
     */
    private static PlatformParams params(String content, String imagePath, String imageUrl) {
        PlatformParams p = new PlatformParams();
        p.setShareTitle("Game");
        p.setShareContent(content);
        p.setShareResourceName("res");
        p.setShareimagePath(imagePath);
        p.setShareimageUrl(imageUrl);
        return p;
    }

    /** ShareSDk.share, then a click on the panel's row for the platform; the intent the click starts. */
    private Intent pick(String platform, PlatformParams params) throws Exception {
        ShareSDk.share(params);
        ShareSDKMainUI ui = AppTestSupport.launch(Shadows.shadowOf(app).getNextStartedActivity());
        ListView list = (ListView) ui.findViewById(R.id.dorrevik_sharesdk_contanier);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((OrderedPlatForms) list.getAdapter().getItem(i)).getPlatFormsName().equals(platform)) {
                list.performItemClick(null, i, i);
            }
        }
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertTrue("nothing started for " + platform, next != null);
        return next;
    }

    /** Types the text (unless null) in the share screen and commits; waits for the result toast. */
    private void post(ShareSDKCommonUI ui, String text) throws Exception {
        if (text != null) {
            ((EditText) ui.findViewById(R.id.dorrevik_sharesdk_sharecontent)).setText(text);
        }
        int toasts = ShadowToast.shownToastCount();
        ui.findViewById(R.id.dorrevik_sharesdk_commit_share).performClick();
        AppTestSupport.waitFor("the share result", () -> ShadowToast.shownToastCount() > toasts);
    }

    /** The share through the panel row to WXEntryActivity; the request the WeChat stand-in starts. */
    private Intent weChat(String row, PlatformParams params, int position) throws Exception {
        Intent entry = pick(row, params);
        assertEquals(WXEntryActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals(position, entry.getIntExtra("position", -1));
        ShadowActivity wx = shadowOf(AppTestSupport.<WXEntryActivity>launch(entry));
        AppTestSupport.waitFor("sendReq", () -> wx.peekNextStartedActivity() != null);
        Intent req = wx.getNextStartedActivity();
        assertEquals("com.tencent.mm", req.getPackage());
        assertEquals(position, req.getIntExtra("_wx_scene", -1));
        if (req.getIntExtra("_wx_msg_object", 0) != 1) {
            assertTrue(req.getByteArrayExtra("_wx_msg_thumb").length > 0);
        }
        return req;
    }

    /** WeChat answers by starting a new WXEntryActivity with the response. */
    private void answer(Intent req, int errCode) throws Exception {
        // Response type 2 with the request's own transaction ties the answer to that request;
        // error code 0 is reported as success.
        AppTestSupport.launch(new Intent(app, WXEntryActivity.class).putExtra("_wx_resp_type", 2)
                .putExtra("_wx_err_code", errCode).putExtra("_wx_transaction", req.getStringExtra("_wx_transaction")));
    }

    @Test
    public void sinaImageUrlThatFailsToDownloadStillPostsTheText() throws Exception {
        String code = "nopic" + System.nanoTime();
        // A token issued for a fresh code is saved with a lifetime of 3600, so the post skips
        // authorisation.
        JSONObject token = new JSONObject(AppTestSupport.debug("weibo_token?code=" + code));
        SinaWeiboDB.getInstance(app).saveThirdLoginData("me", token.getString("access_token"), token.getString("uid"), 3600);
        // The image download is made to fail; the finally block lifts the failure so later tests
        // are not affected.
        AppTestSupport.debug("set?fail=tools.example/userhead/get");
        try {
            post(AppTestSupport.launch(pick("SinaWeibo", params("x", null, "http://tools.example/userhead/get?mid=0"))),
                    "lost pic " + code);
        } finally {
            AppTestSupport.debug("set?fail=");
        }
        JSONArray posts = new JSONObject(AppTestSupport.debug("weibo")).getJSONArray("posts");
        // The post still goes out with the typed text, which replaces the "x" content.
        assertEquals("lost pic " + code, posts.getJSONObject(posts.length() - 1).getString("status"));
        assertEquals(Arrays.asList("true res SINA_WEIBO"), heard);
    }

    @Test
    public void sinaAuthorisationWhoseTokenRequestFailsSaysSoAndCloses() throws Exception {
        SinaWeiboDB.getInstance(app).clear();
        ShareSDkAuthUI authUi = AppTestSupport.launch(pick("SinaWeibo", params("auth", null, null)));
        WebView page = (WebView) authUi.findViewById(R.id.dorrevik_sharesdk_authority_page);
        String back = ShareSDk.retEachPlatInfor().retSinaInfor().get("RedirectUrl") + "?code=c" + System.nanoTime();
        // The token exchange fails, so the authorisation screen toasts the failure, finishes and
        // starts nothing.
        AppTestSupport.debug("set?fail=api.weibo.com/oauth2/access_token");
        try {
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, back);
            shadowOf(page).getWebViewClient().onPageFinished(page, back);
            AppTestSupport.waitFor("the authorisation result", authUi::isFinishing);
        } finally {
            AppTestSupport.debug("set?fail=");
        }
        assertEquals("Authorisation failed", AppTestSupport.latestToast());
        assertTrue(shadowOf(authUi).peekNextStartedActivity() == null);
    }

    @Test
    public void weChatAskingForAMessageOpensTheAppAndAPageWithA125PixelImageSendsItsThumbnail() throws Exception {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(weChat);
        // Request type 3 makes the entry activity open MainActivity and finish.
        Activity entry = AppTestSupport.launch(new Intent(app, WXEntryActivity.class)
                .putExtra("_wx_req_type", 3).putExtra("_wx_transaction", "get" + System.nanoTime()));
        assertEquals(MainActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertTrue(entry.isFinishing());

        Bitmap square = Bitmap.createBitmap(125, 125, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.rgb(200, 40, 40));
        File file = new File(app.getExternalCacheDir(), System.nanoTime() + "square.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            square.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PlatformParams page = params("wx square", file.getPath(), null);
        page.setShareWxLinkUrl("http://h5.gameportal.example/game/3");
        Intent req = weChat("MicroChat", page, 0);
        byte[] thumb = req.getByteArrayExtra("_wx_msg_thumb");
        Bitmap sent = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        assertEquals(125, sent.getWidth());
        // The thumbnail keeps the 125-pixel width and the red centre; ORing in 0xff000000 ignores
        // the alpha byte in the comparison.
        assertEquals(Color.rgb(200, 40, 40), sent.getPixel(60, 60) | 0xff000000);
        answer(req, 0);
        assertEquals(Arrays.asList("true res WEIXIN"), heard);
    }

    @Test
    public void tencentLoginDataKeepsTheNickname() {
        TencentDB db = TencentDB.getInstance(app);
        // The stored user name is the nickname, not the first argument.
        db.saveThirdLoginData("qq_name", "Nick", "token", "refresh", 3600, "openid");
        assertEquals("Nick", db.getUserName());
    }

    @Test
    public void qqShareFromALaterPanelLetsTheClosedPanelGo() throws Exception {
        // Clears QQShareHelper's static instance by reflection, so the test starts without one
        // even if an earlier test in this process created it.
        Field helper = QQShareHelper.class.getDeclaredField("mInstance"); // none yet in a new process
        helper.setAccessible(true);
        helper.set(null, null);
        PlatformParams p = params("qq text", null, null);
        WeakReference<Activity> first = qqFromPanelThenClose(p);
        Activity sdk = AppTestSupport.launch(pick("QQ", p));
        qqAnswers(sdk, shadowOf(sdk).getNextStartedActivityForResult(), "{\"ret\":0}");
        AppTestSupport.idleFor(5000); // the closed panel's list posted its scroll bar fade
        // Up to 50 collections, 20 ms apart, give the weak reference about a second to clear; if
        // it stays set, something still holds the closed panel.
        for (int i = 0; i < 50 && first.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertTrue("the closed panel is still held", first.get() == null);
        // Both QQ shares, the closed panel's and the later one, reach the listener.
        assertEquals(Arrays.asList("true res QQ", "true res QQ"), heard);
    }

    /** A share panel the user picks QQ in, answered by QQ; the panel is then destroyed as the system does. */
    private WeakReference<Activity> qqFromPanelThenClose(PlatformParams p) throws Exception {
        ShareSDk.share(p);
        // Built through a controller so that the test can destroy the panel itself; once the
        // method returns, only the weak reference to it remains.
        ActivityController<ShareSDKMainUI> panel = Robolectric.buildActivity(ShareSDKMainUI.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup();
        ListView list = (ListView) panel.get().findViewById(R.id.dorrevik_sharesdk_contanier);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((OrderedPlatForms) list.getAdapter().getItem(i)).getPlatFormsName().equals("QQ")) {
                list.performItemClick(null, i, i);
            }
        }
        Activity sdk = AppTestSupport.launch(Shadows.shadowOf(app).getNextStartedActivity());
        qqAnswers(sdk, shadowOf(sdk).getNextStartedActivityForResult(), "{\"ret\":0}");
        panel.pause().stop().destroy();
        return new WeakReference<Activity>(panel.get());
    }

    @Test
    public void qzoneTakesTheTokenOfANewAuthorisation() {
        QZoneShareApi api = QZoneShareApi.getInstance(app);
        String back = ShareSDk.retEachPlatInfor().getQzonePlatInfo().get("RedirectUrl") + "?#access_token=";
        // Tokens are given as redirect URLs; a second authorisation with a different token must
        // still be accepted after an earlier one.
        api.hasAccessToken(back + "old" + System.nanoTime() + "&expires_in=7776000");
        assertTrue(api.hasAccessToken(back + "new" + System.nanoTime() + "&expires_in=7776000"));
    }
}
