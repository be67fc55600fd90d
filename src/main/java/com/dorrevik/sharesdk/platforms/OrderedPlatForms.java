/*
 * A mutable bean for one share-list row with a no-arg constructor. Title and image hold Android
 * resource ids, not text or bitmaps, so they must be resolved through Resources before display.
 */
package com.dorrevik.sharesdk.platforms;

/**
 * 分享界面列表中的一行：平台名称、排序号、标题和图标的资源id
 */
public class OrderedPlatForms {
	private String orderId;
	private String platFormsName;
	// R.string id
	private int platformsTitle;
	// R.drawable id
	private int srcImag;

	public OrderedPlatForms() {
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getPlatFormsName() {
		return platFormsName;
	}

	public void setPlatFormsName(String platFormsName) {
		this.platFormsName = platFormsName;
	}

	public int getPlatformsTitle() {
		return platformsTitle;
	}

	public void setPlatformsTitle(int platformsTitle) {
		this.platformsTitle = platformsTitle;
	}

	public int getSrcImag() {
		return srcImag;
	}

	public void setSrcImag(int srcImag) {
		this.srcImag = srcImag;
	}
}
