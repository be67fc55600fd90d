/*
 * Reads the ShareSDK.xml asset once into per-platform attribute maps and a list of entries for the
 * share screen, then hands them out through getters. The constructor fills title and icon arrays
 * whose positions match the platform-name string array, and parserConfig uses those same positions
 * to pair each platform's XML element with its title and icon. Each platform found in the XML gets
 * its attributes copied into its own map and one OrderedPlatForms entry, and a fixed MoreShare
 * entry follows them. retConfigInstance keeps a single instance, so parsing happens only on the
 * first call and later callers share the same maps and list.
 */
package com.dorrevik.sharesdk.api;

import android.content.Context;
import android.content.res.AssetManager;

import com.dorrevik.sharesdk.R;
import com.dorrevik.sharesdk.platforms.OrderedPlatForms;
import com.dorrevik.sharesdk.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 配置文件Api，配置文件路劲：根目录下assets文件夹内ShareSDK.xml
 *
 */
public class ConfigParserApi {
	/**
	 * Shared by every retConfigInstance caller; once set it is never replaced, so a Context passed
	 * on a later call is ignored.
	 */
	private static ConfigParserApi configInstance = null;
	//所有平台
	private String[] allSharePlatforms = null;
	//新浪微博配置信息-用于api调用
	private Map<String, String> sinaPlatInfor = null;
	//腾讯微博配置信息-用于api调用
	private Map<String, String> tencentPlatInfor = null;
	//人人网配置信息-用于api调用
	private Map<String, String> renRPlatInfor = null;
	//微信配置信息-用于api调用
	private Map<String, String> microChatPlatInfor = null;
	//朋友圈配置信息-用于api调用
	private Map<String, String> friendsPlatInfor = null;
	//QQ平台配置信息 -用于api调用
	private Map<String, String> mQQPlatInfo;
	//Qzone平台配置信息 -用于api调用
	private Map<String, String> mQzonePlatInfo;
	//所有平台 title
	private int[] titles = null;
	//所有平台 Image
	private int[] imagedrawables = null;
	//排好序的列表-用于界面显示
	private List<OrderedPlatForms> orderPlatForms = null;

	/**
	 * Parsing runs inside the constructor, so when it returns every getter already reflects the
	 * XML. A getter returns null if the asset could not be read or parsed, or if its platform's
	 * tag was absent.
	 */
	public ConfigParserApi(Context context) {
		allSharePlatforms = context.getResources().getStringArray(R.array.dorrevik_sharesdk_all_platforms);
		// Position i here and in titles must describe the same platform as allSharePlatforms[i].
		// parserConfig pairs them only by index, so reordering one array without the others mixes
		// up icons and titles.
		imagedrawables = new int[] { R.drawable.dorrevik_sharesdk_share_popup_list_sina_n,
				R.drawable.dorrevik_sharesdk_share_popup_list_tengxun_n,
				R.drawable.dorrevik_sharesdk_share_popup_list_renren_n,
				R.drawable.dorrevik_sharesdk_share_popup_list_weixin_n,
				R.drawable.dorrevik_sharesdk_share_popup_list_quanzi_n,
				R.drawable.dorrevik_sharesdk_share_popup_list_qq_n,
				R.drawable.dorrevik_sharesdk_share_popup_list_qzone_n };
		titles = new int[] { R.string.dorrevik_sharesdk_sina_weibo_title, R.string.dorrevik_sharesdk_tencet_weibo_title,
				R.string.dorrevik_sharesdk_friends_net_title, R.string.dorrevik_sharesdk_microchat_title,
				R.string.dorrevik_sharesdk_friends_circle_title, R.string.dorrevik_sharesdk_qq_title,
				R.string.dorrevik_sharesdk_qq_zone_title };
		// Must come after the arrays above are filled, since parserConfig reads them.
		parserConfig(context);
	}

	private void parserConfig(Context context) {
		// A null stream (asset missing or unopenable) skips parsing entirely, leaving every map
		// and orderPlatForms null.
		InputStream inputStream = getXmlStream(context);
		if (inputStream != null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;
			Document document;
			Element root;
			try {
				builder = factory.newDocumentBuilder();
				document = builder.parse(inputStream);
				root = document.getDocumentElement();
				// Indexes 0 to 6 require the platform-name array to hold at least seven names. A
				// shorter array throws ArrayIndexOutOfBoundsException, which the catches below do
				// not handle. Only the first element with each tag name is used.
				NodeList sinaNode = root.getElementsByTagName(allSharePlatforms[0]);
				NodeList tencentNode = root.getElementsByTagName(allSharePlatforms[1]);
				NodeList renrenNode = root.getElementsByTagName(allSharePlatforms[2]);
				NodeList wechatNode = root.getElementsByTagName(allSharePlatforms[3]);
				NodeList friendsCircleNode = root.getElementsByTagName(allSharePlatforms[4]);
				NodeList qqNode = root.getElementsByTagName(allSharePlatforms[5]);
				NodeList qzoneNode = root.getElementsByTagName(allSharePlatforms[6]);
				// Created before any platform is checked, so an exception thrown partway leaves a
				// partial list without the MoreShare entry.
				orderPlatForms = new ArrayList<OrderedPlatForms>();
				// A platform whose tag is absent keeps a null map and gets no list entry, which is
				// why callers of the getters must check for null.
				if (sinaNode != null && sinaNode.getLength() > 0 &&
						sinaNode.item(0).getNodeType() == Node.ELEMENT_NODE) {
					Element info = (Element) sinaNode.item(0);
					sinaPlatInfor = new HashMap<String, String>();
					// The per-platform resource array supplies the attribute names: positions 0 to
					// 3 are copied as they are, and position 4 is the order value. DOM
					// getAttribute returns an empty string for a missing attribute, so absent
					// attributes still get map entries with empty values.
					final String[] sinaAttributes = context.getResources().getStringArray(R.array.SinaWeibo);
					final String idValue = info.getAttribute(sinaAttributes[0]);
					sinaPlatInfor.put(sinaAttributes[0], idValue);
					final String appkeyValue = info.getAttribute(sinaAttributes[1]);
					sinaPlatInfor.put(sinaAttributes[1], appkeyValue);
					final String appSecretValue = info.getAttribute(sinaAttributes[2]);
					sinaPlatInfor.put(sinaAttributes[2], appSecretValue);
					final String redirectUrlValue = info.getAttribute(sinaAttributes[3]);
					sinaPlatInfor.put(sinaAttributes[3], redirectUrlValue);
					// A blank or whitespace-only order value becomes "0", and that same value goes
					// into both the map and the list entry. For example, an order attribute of " "
					// yields orderId "0".
					String orderId = info.getAttribute(sinaAttributes[4]);
					if (orderId.trim().equals("") || orderId == null) {
						orderId = "0";
					}
					sinaPlatInfor.put(sinaAttributes[4], orderId);
					final OrderedPlatForms sina = new OrderedPlatForms();
					sina.setOrderId(orderId);
					sina.setPlatFormsName(allSharePlatforms[0]);
					sina.setPlatformsTitle(titles[0]);
					sina.setSrcImag(imagedrawables[0]);
					orderPlatForms.add(sina);
				}
				// Same steps as the Sina block, using the Tencent attribute names and index 1 of
				// the name, title and icon arrays.
				if (tencentNode != null && tencentNode.getLength() > 0 &&
						tencentNode.item(0).getNodeType() == Node.ELEMENT_NODE) {
					Element info = (Element) tencentNode.item(0);
					tencentPlatInfor = new HashMap<String, String>();
					final String[] tencentAttributes = context.getResources().getStringArray(R.array.TencentWeibo);
					final String idValue = info.getAttribute(tencentAttributes[0]);
					tencentPlatInfor.put(tencentAttributes[0], idValue);
					final String appkeyValue = info.getAttribute(tencentAttributes[1]);
					tencentPlatInfor.put(tencentAttributes[1], appkeyValue);
					final String appSecretValue = info.getAttribute(tencentAttributes[2]);
					tencentPlatInfor.put(tencentAttributes[2], appSecretValue);
					final String redirectUrlValue = info.getAttribute(tencentAttributes[3]);
					tencentPlatInfor.put(tencentAttributes[3], redirectUrlValue);
					String orderId = info.getAttribute(tencentAttributes[4]);
					if (orderId.trim().equals("") || orderId == null) {
						orderId = "0";
					}
					tencentPlatInfor.put(tencentAttributes[4], orderId);
					final OrderedPlatForms tencentWeibo = new OrderedPlatForms();
					tencentWeibo.setOrderId(orderId);
					tencentWeibo.setPlatFormsName(allSharePlatforms[1]);
					tencentWeibo.setPlatformsTitle(titles[1]);
					tencentWeibo.setSrcImag(imagedrawables[1]);
					orderPlatForms.add(tencentWeibo);
				}
				// Same steps again, using the RenRen attribute names and index 2.
				if (renrenNode != null && renrenNode.getLength() > 0 &&
						renrenNode.item(0).getNodeType() == Node.ELEMENT_NODE) {
					Element info = (Element) renrenNode.item(0);
					renRPlatInfor = new HashMap<String, String>();
					final String[] renrenAttributes = context.getResources().getStringArray(R.array.RenRenNet);
					final String idValue = info.getAttribute(renrenAttributes[0]);
					renRPlatInfor.put(renrenAttributes[0], idValue);
					final String appkeyValue = info.getAttribute(renrenAttributes[1]);
					renRPlatInfor.put(renrenAttributes[1], appkeyValue);
					final String appSecretValue = info.getAttribute(renrenAttributes[2]);
					renRPlatInfor.put(renrenAttributes[2], appSecretValue);
					final String redirectUrlValue = info.getAttribute(renrenAttributes[3]);
					renRPlatInfor.put(renrenAttributes[3], redirectUrlValue);
					String orderId = info.getAttribute(renrenAttributes[4]);
					if (orderId.trim().equals("") || orderId == null) {
						orderId = "0";
					}
					renRPlatInfor.put(renrenAttributes[4], orderId);
					final OrderedPlatForms renren = new OrderedPlatForms();
					renren.setOrderId(orderId);
					renren.setPlatFormsName(allSharePlatforms[2]);
					renren.setPlatformsTitle(titles[2]);
					renren.setSrcImag(imagedrawables[2]);
					orderPlatForms.add(renren);
				}
				//收集微聊平台配置信息
				if (wechatNode != null && wechatNode.getLength() > 0 && wechatNode.item(0).getNodeType() == Node.ELEMENT_NODE) {
					// Same steps, using the MicroChat attribute names and index 3.
					Element info = (Element) wechatNode.item(0);
					microChatPlatInfor = new HashMap<String, String>();
					final String[] microChatAttributes = context.getResources().getStringArray(R.array.MicroChat);
					final String idValue = info.getAttribute(microChatAttributes[0]);
					microChatPlatInfor.put(microChatAttributes[0], idValue);
					final String appkeyValue = info.getAttribute(microChatAttributes[1]);
					microChatPlatInfor.put(microChatAttributes[1], appkeyValue);
					final String appSecretValue = info.getAttribute(microChatAttributes[2]);
					microChatPlatInfor.put(microChatAttributes[2], appSecretValue);
					final String redirectUrlValue = info.getAttribute(microChatAttributes[3]);
					microChatPlatInfor.put(microChatAttributes[3], redirectUrlValue);
					String orderId = info.getAttribute(microChatAttributes[4]);
					if (orderId.trim().equals("") || orderId == null) {
						orderId = "0";
					}
					microChatPlatInfor.put(microChatAttributes[4], orderId);
					final OrderedPlatForms microChat = new OrderedPlatForms();
					microChat.setOrderId(orderId);
					microChat.setPlatFormsName(allSharePlatforms[3]);
					microChat.setPlatformsTitle(titles[3]);
					microChat.setSrcImag(imagedrawables[3]);
					orderPlatForms.add(microChat);
				}
				//收集朋友圈平台配置信息
				if (friendsCircleNode != null && friendsCircleNode.getLength() > 0 &&
						friendsCircleNode.item(0).getNodeType() == Node.ELEMENT_NODE) {
					// Same steps, using the FriendsCircles attribute names and index 4.
					Element info = (Element) friendsCircleNode.item(0);
					friendsPlatInfor = new HashMap<String, String>();
					final String[] friendsAttributes = context.getResources().getStringArray(R.array.FriendsCircles);
					final String idValue = info.getAttribute(friendsAttributes[0]);
					friendsPlatInfor.put(friendsAttributes[0], idValue);
					final String appkeyValue = info.getAttribute(friendsAttributes[1]);
					friendsPlatInfor.put(friendsAttributes[1], appkeyValue);
					final String appSecretValue = info.getAttribute(friendsAttributes[2]);
					friendsPlatInfor.put(friendsAttributes[2], appSecretValue);
					final String redirectUrlValue = info.getAttribute(friendsAttributes[3]);
					friendsPlatInfor.put(friendsAttributes[3], redirectUrlValue);
					String orderId = info.getAttribute(friendsAttributes[4]);
					if (orderId.trim().equals("") || orderId == null) {
						orderId = "0";
					}
					friendsPlatInfor.put(friendsAttributes[4], orderId);
					final OrderedPlatForms friends = new OrderedPlatForms();
					friends.setOrderId(orderId);
					friends.setPlatFormsName(allSharePlatforms[4]);
					friends.setPlatformsTitle(titles[4]);
					friends.setSrcImag(imagedrawables[4]);
					orderPlatForms.add(friends);
				}

				// Unlike the five blocks above, QQ copies every attribute named in its resource
				// array, however many there are. Its order value comes from the "SortId" key
				// without the blank-to-"0" default. A missing SortId attribute therefore gives an
				// empty orderId, and an array that does not name SortId gives null.
				if (qqNode != null && qqNode.getLength() > 0 &&
						qqNode.item(0).getNodeType() == Node.ELEMENT_NODE) {
					Element info = (Element) qqNode.item(0);
					mQQPlatInfo = new HashMap<String, String>();
					final String[] qqAttrs = context.getResources().getStringArray(R.array.qq);
					for (int i = 0; i < qqAttrs.length; i++) {
						mQQPlatInfo.put(qqAttrs[i], info.getAttribute(qqAttrs[i]));
					}
					String sortId = mQQPlatInfo.get("SortId");
					final OrderedPlatForms qqForms = new OrderedPlatForms();
					qqForms.setOrderId(sortId);
					qqForms.setPlatFormsName(allSharePlatforms[5]);
					qqForms.setPlatformsTitle(titles[5]);
					qqForms.setSrcImag(imagedrawables[5]);
					orderPlatForms.add(qqForms);
					LogUtil.error("yjt", " ShareSDK ConfigParser qqPlatInfo:" + mQQPlatInfo);
				}
				// Same steps as the QQ block, using the Qzone attribute names and index 6.
				if (qzoneNode != null && qzoneNode.getLength() > 0 &&
						qzoneNode.item(0).getNodeType() == Node.ELEMENT_NODE) {
					Element info = (Element) qzoneNode.item(0);
					mQzonePlatInfo = new HashMap<String, String>();
					final String[] qzoneAttrs = context.getResources().getStringArray(R.array.Qzone);
					for (int i = 0; i < qzoneAttrs.length; i++) {
						mQzonePlatInfo.put(qzoneAttrs[i], info.getAttribute(qzoneAttrs[i]));
					}
					String sortId = mQzonePlatInfo.get("SortId");
					final OrderedPlatForms qzone = new OrderedPlatForms();
					qzone.setOrderId(sortId);
					qzone.setPlatFormsName(allSharePlatforms[6]);
					qzone.setPlatformsTitle(titles[6]);
					qzone.setSrcImag(imagedrawables[6]);
					orderPlatForms.add(qzone);
					LogUtil.error("yjt", " ShareSDK ConfigParser mQzonePlatInfo:" + mQzonePlatInfo);

				}

				// Appended after the configured platforms whenever parsing reaches this point,
				// even if no platform tag matched. It uses fixed resources rather than the
				// index-paired arrays. Entries stay in the order they were checked; this method
				// does not sort them by orderId.
				final OrderedPlatForms more = new OrderedPlatForms();
				more.setOrderId("65535");
				more.setPlatFormsName("MoreShare");
				more.setPlatformsTitle(R.string.dorrevik_sharesdk_more_title);
				more.setSrcImag(R.drawable.dorrevik_sharesdk_share_popup_list_more_n);
				orderPlatForms.add(more);

			} catch (ParserConfigurationException e) {
				// Parse failures are only printed. The constructor still completes, and the fields
				// keep whatever was set before the failure.
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closes the asset stream on every path, including after a caught exception.
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Lazy singleton: the Context is used only on the first call, to read resources and assets.
	 */
	public static ConfigParserApi retConfigInstance(Context context) {
		if (configInstance == null) {
			configInstance = new ConfigParserApi(context);
		}
		return configInstance;
	}

	/**
	 * Opens the file from the root of the app's assets. Returns null instead of throwing when it
	 * cannot be opened, and parserConfig treats that as having no configuration.
	 */
	private InputStream getXmlStream(Context context) {
		InputStream is = null;
		AssetManager assets = context.getAssets();
		try {
			is = assets.open("ShareSDK.xml");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * 获取新浪微博配置信息,调用前应先判断是否为空
	 * @return 配置信息Map组合
	 */
	public Map<String, String> retSinaInfor() {
		// Returns the map held by this instance itself, so any change a caller makes to it is seen
		// by every later caller.
		return sinaPlatInfor;
	}

	/**
	 * 获取腾讯微博配置信息，调用前应先判断是否为空
	 * @return 配置信息Map组合
	 */
	public Map<String, String> retTencertInfor() {
		return tencentPlatInfor;
	}

	/**
	 * 获取人人网配置信息,调用前应先判断是否为空
	 * @return 配置信息Map组合
	 */
	public Map<String, String> retRenRInfor() {
		return renRPlatInfor;
	}

	/**
	 * 获取微信配置信息,调用前应先判断是否为空
	 * @return 配置信息Map组合
	 */
	public Map<String, String> retMicroChatInfor() {
		return microChatPlatInfor;
	}

	/**
	 * 获取朋友圈配置信息,调用前应先判断是否为空
	 * @return 配置信息Map组合
	 */
	public Map<String, String> retFriendCInfor() {
		return friendsPlatInfor;
	}

	public Map<String, String> getQzonePlatInfo() {
		return mQzonePlatInfo;
	}

	public Map<String, String> getQQPlatInfo() {
		return mQQPlatInfo;
	}

	/**
	 * 获取分享界面底部列表队列,调用前应先判断是否为空
	 * @return 分享列表队列
	 */
	public List<OrderedPlatForms> retDisOrderList() {
		// Null if the asset could not be opened or parsing failed before the list was created.
		// Otherwise it holds the configured platforms in check order, followed by MoreShare.
		return orderPlatForms;
	}

	/**
	 * 获取平台列表队列，调用前应先判断是否为空
	 * @return 获取平台列表
	 */
	public String[] retPlatformsNodes() {
		// The same resource array whose positions parserConfig uses to pair names with titles and
		// icons.
		return allSharePlatforms;
	}
}
