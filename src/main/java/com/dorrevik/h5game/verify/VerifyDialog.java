/*
 * Dialog that hosts the picture-code panel of VerifyLayout, which is built in onCreate from the
 * stored URL; a submit listener or URL given before or after that point still reaches it. The
 * window is cancellable by Back but not by touches outside.
 */
package com.dorrevik.h5game.verify;

import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import com.dorrevik.h5game.R;

public class VerifyDialog extends SdkDialog {

	private Context mContext;
	private VerifyLayout mVerifyLayout;
	private String url;
	private VerifyLayout.IOnSubmitListener mListener;
	
	
	public VerifyDialog(Context context, String url) {
        this(context, R.style.dcn_dialog_login, url);
    }


    public VerifyDialog(Context context, int theme, String url) {
        super(context, theme);
        mContext = context;
        this.url  = url;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVerifyLayout = new VerifyLayout(mContext,url);
        // A listener stored by setOnSubmitListener before onCreate is handed over here, since the
        // layout does not exist until now.
        if(mListener!=null){
        	mVerifyLayout.setOnSubmitListener(mListener);
        }
        setContentView(mVerifyLayout.getContent());
        setCanceledOnTouchOutside(false);
        setCancelable(true);
		Display display = getWindow().getWindowManager().getDefaultDisplay();

		int displayHeight = display.getHeight();
		int displayWidth = display.getWidth();
		// The shorter screen side sets the width, so it stays the same in both orientations; for
		// example a 1080 by 1920 display gives 972 pixels.
		int dialogWidth = (int) (Math.min(displayHeight, displayWidth) * 0.9);
        WindowManager.LayoutParams lp=getWindow().getAttributes();
        lp.width=dialogWidth;
        getWindow().setAttributes(lp);
    }
    
    public void setOnSubmitListener(VerifyLayout.IOnSubmitListener listener) {
		// A null listener is ignored, so any listener stored earlier is kept. A layout that
		// already exists gets the new listener at once.
		if (listener != null) {
			mListener = listener;
			if (mVerifyLayout != null) {
				mVerifyLayout.setOnSubmitListener(listener);
			}
		}
	}
    
    /**
     * Fetches a new picture from the current URL; before onCreate there is no layout and nothing
     * happens.
     */
    public void verifyError(){
    	if(mVerifyLayout!=null){
    		mVerifyLayout.refreshView(url);
    	}
    }
    
	/**
	 * The URL is stored even before onCreate so the layout built there uses it.
	 */
	public void updateUrl(String url){
		this.url = url;
		if(mVerifyLayout!=null){
			mVerifyLayout.refreshView(url);
		}
	}
    
}
