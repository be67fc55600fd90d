/*
 * Shared constants for the app: server result codes, channel ids, site prefixes and page
 * addresses, preference keys for update state, request parameter names and the two login style
 * values. As interface fields they are implicitly public static final. The literals are inlined
 * into callers, while DIGUA_USER_AGENT, BASE_USER_URL and BASE_URI are computed when the interface
 * initialises. H5GameApplication.checkOldVersion reads UPDATE_FILE_PATH and
 * NEWER_VERSIONCODE_ONLINE to decide whether a downloaded update package is deleted.
 */
package com.dorrevik.h5game.constant;

import android.net.Uri;

import com.dorrevik.h5game.H5GameApplication;

public interface Constant {
	/**
	 * Evaluated when the interface initialises, which needs H5GameApplication.onCreate to have set
	 * its instance first. If the http.agent property is missing, the text null ends up at the
	 * front.
	 */
	String DIGUA_USER_AGENT = System.getProperties().getProperty("http.agent") + " Digua/"+ H5GameApplication.get().getVersionName();
	/**
	 * 服务器返回的请求成功的代码
	 */
	int REQUEST_SUCCESS = 200;
	
	/**
	 * 账号异地登录时出现的返回码
	 */
	int REQUEST_CODE_ERROR_TOKEN = 403;
	
	/**
	 * 请求成功，但是用户需要实名制验证的返回码
	 */
	int REQUEST_NEED_VERTIFY = 2001;
	
	/**
	 * 联网时需要传的渠道ID
	 */
	String CHANNEL_ID = "300022";
	String DEFAULT_CHANNEL_ID = "100001";
	
	
	/**
	 * ui网站前缀
	 */
	String PREFIX_OTHER = "http://h5.gameportal.example/";
	/**
	 * 后台上存储游戏的网址前缀
	 */
	String PREFIX_GAME = "https://h5sdk.gameportal.example/";
	
	/*
	 * 公共参数签名 内容
	 */
	String COMM_PARAMS_SIGNATURE = "quote";
	
	/**
	 * 默认的临时文件的存储路径
	 */
	String DEFAULT_TEMP_DIR_NAME = "/digua/temp/";
	
	/**
	 * 首页网址
	 */
	String HOME_PAGE = "https://h5.gameportal.example/300022/?_f=sdk";
	
	/**
	 * 动态so库文件名字
	 */
	String FILENAME_DYNAMIC_SO = "libdcn_dynamic.so";
	
	/**
	 * 登录界面的样式
	 */
	
	int LOGIN_3_ICON_STYLE = 1; // 带有第三方登录的样式
	
	/**
	 * getLoginStyle returns one of these values; H5GameApplication.onCreate sets
	 * LOGIN_3_ICON_STYLE.
	 */
	int LOGIN_NORMAL_STYLE = 2; // 没有第三方登录的样式
	
	/**
	 * 检查游戏地址是否存在判量
	 */
	String IS_GAME_URL_EXIST = "IS_GAME_URL_EXIST";

	/**
	 * 检查礼包地址是否存在判量
	 */
	String IS_GIFT_URL_EXIST = "IS_GIFT_URL_EXIST";

	

	// **************************************参数工程**************************************************
	/**
	 * 请求的参数类型
	 */
	String PARAMS_TYPE = "type";
	
	/**
	 * These values are the literal key names written into requests; changing one changes the key
	 * sent everywhere it is used.
	 */
	String PARAMS_TOKEN = "token";
	
	String PARAMS_MID = "mid";
	/**
	 * 是否有访问option参数，如果存在，并且是对象类型，那么使用Post方式访问的。
	 */
	String PARMAS_TASK_HASACCESS_USEAGEOPTION = "useaccessOption";
	
	String PARAMS_ACCESS_TOKEN = "access_token";
	
	/**
	 * 参数userId的名称，表示userId 的参数key
	 */
	String PARAMS_USER_ID = "userId";
	
	String PARAMS_APP_VERSION = "version_code";
	
	String PARAMS_NAME = "realName";
	
	String PARAMS_IDCARD = "idCard";
	
	String PARAMS_NICKNAME = "nick_name";
	
	String PARAMS_CHANNEL_ID = "channel_id";
	// **************************************参数类工程结束**************************************************
	
	// ***********************************更新数据变量*******************************************************
	/***
	 * 下载的路径
	 */
	String UPDATE_FILE_PATH = "UPDATE_FILE_PATH";

	

	/***
	 * APK下载的最新版本号
	 */
	String NEWER_VERSIONCODE_ONLINE = "NEWER_VERSIONCODE_ONLINE";
	
	/***
	 * APK下载的最新MSG
	 */
	String NEWER_UPDATE_MSG_ONLINE = "NEWER_UPDATE_MSG_ONLINE";

	/***
	 * 是否强制升级的标识
	 */
	String NEWER_UPDATE_FORCE = "NEWER_UPDATE_FORCE";
	
	/**
	 * 最新版本升级包的下载链接
	 */
	String NEWER_UPDATE_URL_ONLINE = "NEWER_UPDATE_URL_ONLINE";
	
	String UPDATE_FILE_DOWNLOADING = "UPDATE_FILE_DOWNLOADING";
	
	
	
	// *******************************个人信息相关常量*********以下的常量为修改控制项**************************************
	
	/**
	 * 兴趣
	 */
	public static final String INTEREST_URL = "http://i.gameportal.example/member/interest?view=1&djca=2";
	
	/**
	 * 性别
	 */
	public static final String GENDER_URL = "http://i.gameportal.example/member/gender?view=4&djca=2";
	
	/**
	 * 生日
	 */
	public static final String BIRTHDAY_URL = "http://i.gameportal.example/member/birthday?view=5&djca=2";
	
	/**
	 * 城市地址
	 */
	public static final String CITYADDRESS_URL = "http://i.gameportal.example/member/edit_profile?view=6&djca=2";
	
	/**
	 * 用户中心
	 */
	public static final Uri BASE_USER_URL = Uri.parse("http://my.gameportal.example");
	
	/**
	 * 找回密码
	 */
	String FIND_PWD_URL = "http://oauth.gameportal.example/auth/goFindPwdWay.html?display=wap";
		
	/**
	 * 账号安全页面
	 */
	String SECURITY_PAGE = "http://i.gameportal.example/security/index";
	
	/**
	 * 注册协议地址
	 */
	String REGISTER_AGREEMENT_URL = "https://oauth.gameportal.example/auth/protocol/app.html";
	
	/**
	 * 客服联系
	 */
	String CUSTOMER_URL = "https://static.meiqia.com/dist/standalone.html?eid=YOUR_EID&agentid=YOUR_AGENT_ID&fallback=1";
	
	
	// **************************************接口URL******************************************************

	/*用户中心的官方API地址*/
	final static Uri BASE_URI = Uri.parse("http://api2014.app.gameportal.example/newdiguaserver/");

}
