/*
 * Preference file name and the keys for stored values such as the push channel id and the GPU
 * renderer and vendor.
 */
package com.dorrevik.h5game.constant;

/**
 * 
 * 保存preference时用到的键
 */
public interface KeyConstant {
	/**
	 * 在preferences里保存时用到的文件名
	 */
	String PREFERENCE_NAME = "PREFERENCE_H5GAME";
	
	/**
	 * Push通道id键
	 */
	String KEY_PUSH_CID = "KEY_PUSH_CID";
	
	String KEY_CHN = "KEY_CHN";
	
	/**
	 * GPU渲染
	 */
	String KEY_GPU_RENDER = "gpu_render";

	/**
	 * GPU厂商
	 */
	String KEY_GPU_VENDER = "gpu_vender";

	String KEY_MAC_IP = "KEY_MAC_IP";
}
