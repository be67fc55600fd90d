/*
 * A WebView that sets every touch event's x coordinate to 0 before normal handling, so touches
 * carry no horizontal position.
 */
package com.dorrevik.h5game.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * 将触摸事件的横坐标固定为0后再交给WebView处理
 */
public class DGWebView extends WebView {

    public DGWebView(Context context) {
        super(context);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The event is changed in place, so any later receiver also sees x = 0.
        ev.setLocation(0, ev.getY());
        return super.onTouchEvent(ev);
    }




}
