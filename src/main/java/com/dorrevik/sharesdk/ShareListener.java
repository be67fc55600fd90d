package com.dorrevik.sharesdk;

public interface ShareListener {

	/**
	 * Called once a share ends. isSuccess tells whether it worked.
	 */
	public void onShareCompletedListerner(boolean isSuccess, String resourceName,
			String platform);

}
