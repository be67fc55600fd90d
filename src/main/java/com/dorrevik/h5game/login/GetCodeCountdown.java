/*
 * Runs a 60-second countdown on a TextView after a code request: about once a second it posts the
 * seconds left to the UI thread and disables the view, then re-enables it with the request text
 * when time runs out or close() is called. The volatile flag lets close() from another thread stop
 * the loop at its next check.
 */
package com.dorrevik.h5game.login;

import android.app.Activity;
import android.widget.TextView;

public class GetCodeCountdown extends Thread {

	
	Activity activity;
	long startTime;
	TextView textView;
	volatile boolean isRunning;
	
	public  GetCodeCountdown(Activity activity, TextView tv) {
		this.activity = activity;
		this.textView = tv;
		this.startTime = System.currentTimeMillis();
		isRunning = true;
	}
	
	public void close() {
		isRunning = false;
	}
	
	@Override
	public void run() {
		while (isRunning) {
			long currTime = System.currentTimeMillis();
			// Whole elapsed seconds are truncated, so after 2.5 s this gives 60 - 2 = 58.
			final long timeLeft = 60 - (currTime - startTime) / 1000;
			if (timeLeft <= 0) {
				break;
			}
			
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					textView.setText(String.format("%s秒后重试", timeLeft));
					textView.setEnabled(false);
				}
			});
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Also reached after close(), so stopping early still restores the button.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				textView.setText("获取验证码");
				textView.setEnabled(true);
			}
		});
		
	}
	
}
