/*
 * Puts a draggable floating button into its own window over an activity, and opens a left-side or
 * right-side menu beside it when it is tapped. createView adds a FloatView to the WindowManager
 * and removeView takes it out again; the FloatView reports taps through floatViewClick and drags
 * through floatViewMove. A tap opens or closes a PopupWindow after a short delay. When the popup
 * is dismissed it resets the icon, restarts the FloatView's hide timer and records dismissTime.
 * The menu-row listeners can only be attached once showMenu has inflated the popup, and the
 * onLoadFinish callback fired from initView signals that moment.
 */
package com.dorrevik.h5game.floatmenu;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.dorrevik.h5game.H5GameApplication;
import com.dorrevik.h5game.R;
import com.dorrevik.h5game.util.ScreenUtil;

/**
 * 悬浮按钮管理类
 */
public class FloatManager {

    //popwindow监听
    LinearLayout refreshLinear,backLinear,shortcutLinear;
    /**
     * Opened once here and read only at tap time, so a tap uses the side that the button last
     * saved on release.
     */
    private PreferenceManager mPreferenceManager;
    /**
     * Called each time a popup is inflated, because every showMenu creates new row views that need
     * their listeners again.
     */
    OnLoadSuccessed mListener;
    // 窗口管理器
    private WindowManager windowManager;
    // 窗口的布局参数
    private WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
    private Activity context;
    private FloatView floatView = null;
    /**
     * True from createView until removeView, so the button window is never added twice.
     */
    private boolean isDisplay = false;
    private boolean isHide;
    private boolean isOpen = false;//判断菜单是否打开
    private boolean isRight;
    private int postDelayedTime = 20;
    private PopupWindow popupWindow;
    private long dismissTime;//PopupWindow消失时间
    private View popupView;// PopupWindow填充View
    /**
     * The popup is placed relative to the button, so a drag closes an open menu rather than
     * leaving it at the old spot.
     */
    private FloatImageMoveListener floatViewMove = new FloatImageMoveListener() {

        @Override
        public void onStartMove() {
            //移动时如果菜单已打开则关闭
            if(isOpen){
                closeMenu();
            }
        }
    };
    private View.OnClickListener floatViewClick = new View.OnClickListener() {//监听点击事件
        @Override
        public void onClick(View v) {
            //菜单消失不足500毫秒时不弹出菜单,只重新计时(避免连续两个点击事件)
            //START
            if(System.currentTimeMillis()-dismissTime<500){
                floatView.startTimerCount();
            }
            else {
                // Read before the menu opens, because the delay below depends on whether the
                // button is in its hidden edge state.
                isHide =floatView.isHide();
                isRight = mPreferenceManager.isDisplayRight();
                postDelayedTime = isHide?100:20;//隐藏状态下延迟100ms开启菜单
                isHide=false;
                // isOpen is checked when the runnable runs, not at tap time, so it toggles
                // whatever state holds after the delay.
                H5GameApplication.getHandler().postDelayed(new Runnable() {//延迟pop窗口弹出时间
                    @Override
                    public void run() {
                        if (!isOpen) {
                            showMenu();
                        } else {
                            closeMenu();
                        }
                    }
                },postDelayedTime);
            }
            //END
        }
    };
    /**
     * Only gathers its collaborators; nothing appears on screen until createView is called.
     */
    public FloatManager(final Activity context) {
        this.context = context;
        mPreferenceManager = new PreferenceManager(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * 创建悬浮按钮
     */
    public void createView() {
        // A call while the button is shown does nothing. After removeView a new FloatView is
        // built, which reads the saved position again.
        if (!isDisplay || floatView==null) {
            // The FloatView constructor fills windowParams (type, flags, saved x/y) before addView
            // uses them.
            floatView = new FloatView(context, windowParams, windowManager);
            floatView.setClickListener(floatViewClick);
            floatView.setMoveListener(floatViewMove);
            windowManager.addView(floatView, windowParams);
            isDisplay = true;
        }
    }

    /**
     * 移除悬浮按钮
     */
    public void removeView() {
        if (isDisplay) {
            // The popup closes first, as its dismiss listener restarts the hide timer; then the
            // timers stop so no dim or hide step fires for a view that is being removed.
            dismissPopupWindow();
            floatView.cancelTimerCount();
            floatView.cancelSecondTimerCount();
            windowManager.removeView(floatView);
            isDisplay = false;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2) //展开菜单动画
    private void showMenu() {
        // Picks the layout that opens toward the screen's middle from the button's saved side.
        if (isRight) {
            popupView = View.inflate(context, R.layout.float_popup_window_right, null);
        } else {
            popupView = View.inflate(context, R.layout.float_popup_window_left, null);
        }
        // Must run before the PopupWindow is shown so that the caller's onLoadFinish can bind the
        // row listeners to these fresh views.
        initView();
        popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(false);
        popupWindow.setClippingEnabled(false);
        // With a transparent background and outside touch enabled, a tap elsewhere closes the
        // popup; being unfocusable leaves key input with the activity.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                floatView.setImageResource(R.mipmap.float_bear);
                floatView.startTimerCount();
                isOpen = false;
                dismissTime = System.currentTimeMillis();
            }
        });

        int popY;
        // Shifts the menu up by at most 25 dp relative to the button's window y. For example, at
        // 2x density with y=300, popY is -50; with y=30, popY is -30; with y=-10, popY is 0.
        if (floatView.getY() > ScreenUtil.dip2px(context, 25)) {
            popY = - ScreenUtil.dip2px(context, 25);
        } else{
            popY =(int) - floatView.getY();
        }
        if(floatView.getY()<0){
            popY = 0;
        }

        if (isRight) {
            popupWindow.setAnimationStyle(R.style.popupWindowRightAnimation);
            // The popup sits 35 dp in from the chosen screen edge, and the icon switches to that
            // side's pressed image.
            popupWindow.showAtLocation(floatView, Gravity.RIGHT, ScreenUtil.dip2px(context, 35),popY);
            floatView.setImageResource(R.mipmap.float_baer_rightclick);
        } else {
            popupWindow.setAnimationStyle(R.style.popupWindowAnimation);
            popupWindow.showAtLocation(floatView, Gravity.LEFT, ScreenUtil.dip2px(context, 35), popY);
            floatView.setImageResource(R.mipmap.float_bear_leftclick);
        }
        isOpen = true;
    }
    /**
     * Closing goes through dismiss, so the dismiss listener clears isOpen and restarts the hide
     * timer. With no popup it does nothing.
     */
    public void closeMenu(){
        dismissPopupWindow();
    }

    private void dismissPopupWindow() {
        // Nulled after dismissing, so a second call does not dismiss again.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /**
     * Stops both the dim and the hide stages so the button keeps its current look. Before
     * createView there is no view, and nothing happens.
     */
    public void cancelTimerCount() {
        if (floatView != null) {
            floatView.cancelTimerCount();
            floatView.cancelSecondTimerCount();
        }
    }

    private void initView() {
        refreshLinear = (LinearLayout) popupView.findViewById(R.id.ll_refresh);
        backLinear = (LinearLayout) popupView.findViewById(R.id.ll_back);
        shortcutLinear = (LinearLayout) popupView.findViewById(R.id.ll_shortcut);
        if(mListener!=null) {
            mListener.onLoadFinish();
        }
    }
    //刷新监听
    public void setOnRefreshClickListener(View.OnClickListener listener){
        // refreshLinear, shortcutLinear and backLinear are null until showMenu has run once, so
        // these setters belong in the onLoadFinish callback, and each one affects only the current
        // popup.
        refreshLinear.setOnClickListener(listener);
    }
    //桌面快捷方式
    public void setOnShortCutClickListener(View.OnClickListener listener){
        shortcutLinear.setOnClickListener(listener);
    }
    //返回监听
    public void setOnBackClickListener(View.OnClickListener listener){
        backLinear.setOnClickListener(listener);
    }
    //popupwindow完成初始化
    public void setOnLoadFinishListener(OnLoadSuccessed listener){
        mListener = listener;
    }
    public interface FloatImageMoveListener{
        void onStartMove();
    }
    public interface OnLoadSuccessed {
        void onLoadFinish();
    }
}
