/*
 * Holds one share request's settings as a Serializable object so it can travel inside an Intent
 * Bundle. Only the content and type getters substitute defaults. All other getters return null
 * until set.
 */
package com.dorrevik.sharesdk;

import android.text.TextUtils;

import java.io.Serializable;

public class PlatformParams implements Serializable {

	/**
	 * A fixed ID keeps serialized instances readable across builds whose fields stay compatible.
	 */
	private static final long serialVersionUID = -6834651245875449723L;
	private String shareContent;
	private String shareTitle;
	private String shareResourceName;
	private String shareWxLinkUrl;
	private String shareType;
	private String shareimagePath;
	private String shareSinaImgPath;
	private String shareimageUrl;

	/**
	 * The path, URL, title, resource name, link and Sina image getters return null when never set.
	 */
	public String getShareimagePath() {
		return shareimagePath;
	}

	public void setShareimagePath(String shareimagePath) {
		this.shareimagePath = shareimagePath;
	}

	public String getShareimageUrl() {
		return shareimageUrl;
	}

	public void setShareimageUrl(String shareimageUrl) {
		this.shareimageUrl = shareimageUrl;
	}

	public PlatformParams() {
	};

	/**
	 * Returns "" rather than null when the setter was never called; the setter itself never stores
	 * null.
	 */
	public String getShareContent() {
		if (shareContent == null) {
			return "";
		}
		return shareContent;
	}

	public void setShareContent(String shareContent) {
		// Both null and "" are stored as "".
		if (TextUtils.isEmpty(shareContent)) {
			this.shareContent = "";
		} else {
			// Text is capped at 140 chars: a 200-char string keeps indexes 0 to 139, and a
			// 140-char string is kept whole.
			if (shareContent.length() > 140) {
				this.shareContent = shareContent.substring(0, 140);
			} else {
				this.shareContent = shareContent;
			}
		}
	}

	public String getShareWxLinkUrl() {
		return shareWxLinkUrl;
	}

	public void setShareWxLinkUrl(String shareLinkUrl) {
		this.shareWxLinkUrl = shareLinkUrl;
	}

	public String getShareResourceName() {
		return shareResourceName;
	}

	public void setShareResourceName(String shareResourceName) {
		this.shareResourceName = shareResourceName;
	}

	public String getShareTitle() {
		return shareTitle;
	}

	public void setShareTitle(String shareTitle) {
		this.shareTitle = shareTitle;
	}

	/**
	 * Falls back to "share_type_webpage" while unset; passing null to the setter restores this
	 * default.
	 */
	public String getShareType() {
		if (shareType == null) {
			return "share_type_webpage";
		}
		return shareType;
	}

	public void setShareType(String shareType) {
		this.shareType = shareType;
	}

	public String getShareSinaImgPath() {
		return shareSinaImgPath;
	}

	public void setShareSinaImgPath(String shareSinaImgPath) {
		this.shareSinaImgPath = shareSinaImgPath;
	}

}
