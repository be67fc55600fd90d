/*
 * Home tab whose entire view is a CommonWebView built in code, bound to the hosting activity and
 * loading Constant.HOME_PAGE. getCommonWebView lets the host reach that page.
 */
package com.dorrevik.h5game.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrevik.h5game.constant.Constant;
import com.dorrevik.h5game.widget.CommonWebView;

/**
 * 首页：显示游戏门户网页
 */
public class FragmentHome extends Fragment {
	private CommonWebView mCommonWebView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new web view is built every time onCreateView runs, so the page reloads whenever the
		// view is recreated. getCommonWebView returns null until the first call.
		mCommonWebView = new CommonWebView(getActivity());
		mCommonWebView.setActivity(getActivity());
		mCommonWebView.loadWebUrl(Constant.HOME_PAGE);
		return mCommonWebView;
	}

	public CommonWebView getCommonWebView() {
		return mCommonWebView;
	}
}
