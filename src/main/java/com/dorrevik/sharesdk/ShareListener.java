package com.dorrevik.sharesdk;

public interface ShareListener {

	/**
	 * Called once a share ends. sucessed tells whether it worked.
	 */
	public void onShareCompletedListerner(boolean sucessed, String resultinfor,
			String callbackUri);

}
