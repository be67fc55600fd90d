/*
 * An ImageView shown as its own window (through WindowManager layout params) that acts as a
 * draggable floating button. A drag moves the window. Releasing a drag slides it in steps to the
 * nearer screen side and saves its x, y and side through PreferenceManager, while a touch without
 * movement goes to the click listener. When idle, a 2000 ms Timer sends KEEP_TO_SIDE, which sets
 * the dim image and starts a 600 ms timer that sends HIDE to show the edge image. The timer
 * threads only send messages, and every view change runs in the main-looper Handler.
 */
package com.dorrevik.h5game.floatmenu;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dorrevik.h5game.R;

import java.util.Timer;
import java.util.TimerTask;

// 描述：float按钮View
public class FloatView extends ImageView {
    // 靠边变暗
    private static final int KEEP_TO_SIDE = 0;
    // 自动隐藏
    private static final int HIDE = 1;
    // 慢移动
    private static final int MOVE_SLOWLY = 2;
    // 移动频率
    private static final int FREQUENCY = 16;
    /**
     * Loaded from preferences at construction and set again on each drag release. It picks the
     * edge image, the drag image and the target on configuration changes.
     */
    private boolean isRight = false;// 悬浮按钮是否在窗口右边
    // 设置按钮图片
    private int rightResource, leftResource, defaultResource,darkResource;
    private int moveLeftResource,moveRightResource;
    // 是否为移动行为
    private boolean isMove = false, isUp;
    private View image;//小熊悬浮窗口
    private Context context;
    private float mTouchX, mTouchY;
    /**
     * x and y hold raw screen coordinates, or the snap target after release; xStart is where a
     * slide begins.
     */
    private float mX, x, y, xStart;
    // 独立保存悬浮按钮坐标
    private PreferenceManager mPreferenceManager = null;
    // 缓慢移动距离
    private float distance;
    // 移动步伐
    private int step;
    // 缓慢移动计数
    private int count, moveIndex;
    // 触摸时不执行隐藏操作
    private boolean isTouch = false;
    /**
     * False while a snap slide runs, so taps during the slide are ignored.
     */
    private boolean canClick = true;
    /**
     * The timer tasks check these flags because a task can already be running when it is
     * cancelled.
     */
    private boolean isCancel, isSecondCancel;
    private boolean isHide = false;
    private int screenWidth;
    // 自动隐藏计时器
    private Timer timer, secondTimer;
    private TimerTask timerTask, secondTask;
    private View.OnClickListener mClickListener;
    private FloatManager.FloatImageMoveListener mMoveListener;
    private WindowManager.LayoutParams windowManagerParams;
    private WindowManager windowManager;

    // Handler
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // 靠边变暗
                case KEEP_TO_SIDE:
                    // First stage done: the first timer stops and the second one starts, so HIDE
                    // follows 600 ms later unless something cancels it.
                    setImageResource(darkResource);
                    cancelTimerCount();
                    startSecondTimerCount();
                    break;
                // 自动隐藏
                case HIDE:
                    cancelSecondTimerCount();
                    // isHide becomes true only on the right edge, so FloatManager's 100 ms menu
                    // delay applies only there; on the left only the image changes.
                    if (isRight) {
                        isHide = true;
                        setImageResource(rightResource);
                    } else {
                        setImageResource(leftResource);
                    }
                    break;
                // 缓慢移动
                case MOVE_SLOWLY:
                    // moveIndex reaches count+1 on the message after the final step, which
                    // re-enables clicks and ends the slide.
                    if (moveIndex == count + 1) {
                        canClick = true;
                    }
                    // count is the number of steps: a half-screen slide takes exactly step steps.
                    // For example, with step=20, width 1920 and distance 560, count=(int)11.67=11,
                    // giving steps 0..11 that end at xStart-distance, the target.
                    count = (int) (step * 2 * Math.abs(distance) / screenWidth);
                    if (moveIndex <= count) {
                        windowManagerParams.x = (int) (xStart - moveIndex * distance / count);
                        windowManager.updateViewLayout(image, windowManagerParams);
                        moveIndex++;
                        // Each step posts the next one after 16 ms, roughly one frame.
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                handler.sendEmptyMessage(MOVE_SLOWLY);
                            }
                        }, FREQUENCY);
                    }
                    break;
            }
        }
    };

    /**
     * Fills the shared LayoutParams, which the caller then passes to addView.
     */
    public FloatView(Context context, WindowManager.LayoutParams windowParams, WindowManager windowManager) {
        super(context);
        this.context = context;
        image = this;
        this.windowManager = windowManager;
        defaultResource = R.mipmap.float_bear;
        darkResource = R.mipmap.float_bear;
        leftResource = R.mipmap.float_bear_onleft;
        rightResource = R.mipmap.float_bear_onright;
        moveLeftResource = R.mipmap.float_bear_leftmove;
        moveRightResource = R.mipmap.float_bear_rightmove;
        windowManagerParams = windowParams;
        isMove = false;
        //横屏
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // A step of 20 in landscape and 12 in portrait; any other orientation leaves it at 0.
            step = 20;
        }
        //竖屏
        else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            step = 12;
        }
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        mPreferenceManager = new PreferenceManager(context);
        windowParams.type = WindowManager.LayoutParams.LAST_APPLICATION_WINDOW;
        windowParams.format = PixelFormat.RGBA_8888;
        // Not focusable, so keys stay with the activity; not touch-modal, so touches outside the
        // button reach the windows behind.
        windowParams.flags = windowParams.flags
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // Top-left gravity makes x/y offsets from the screen corner, matching the raw touch
        // coordinates used while dragging.
        windowParams.gravity = Gravity.LEFT | Gravity.TOP;
        windowParams.x = (int) mPreferenceManager.getFloatX();
        windowParams.y = (int) mPreferenceManager.getFloatY();
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        isRight = mPreferenceManager.isDisplayRight();
        setImageResource(defaultResource);
        // Starts the idle countdown so that an untouched button dims after 2 s.
        startTimerCount();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stays true until ACTION_UP, and the first timer's task will not dim the button while it
        // is set.
        isTouch = true;
        isUp = false;
        // A snap slide still running (clicks blocked) keeps its start point.
        if (canClick) {
            xStart = 0;
        }
        // 获取相对屏幕的坐标，即以屏幕左上角为原点
        x = event.getRawX();
        y = event.getRawY();
        Log.i("tag","currX"+x + "====currY"+y);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isMove = false;
                // The grab offset inside the view, subtracted while dragging so the button does
                // not jump under the finger.
                mTouchX = event.getX();
                mTouchY = event.getY();
                Log.i("tag", "startX" + mTouchX + "====startY" + mTouchY);
                cancelTimerCount();
                cancelSecondTimerCount();
                break;
            case MotionEvent.ACTION_MOVE:
                int xMove = Math.abs((int) (event.getX() - mTouchX));
                int yMove = Math.abs((int) (event.getY() - mTouchY));
                // A tap with jitter of 5 px or less in both axes still counts as a click, for
                // example a 3 px wobble.
                if (xMove > 5 || yMove > 5) {
                    isMove = true;
                    //移动时图标判定
                    setImageResource(isRight ? moveLeftResource : moveRightResource);
                    updateViewPosition();
                    if (mMoveListener != null) {
                        mMoveListener.onStartMove();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                isTouch = false;
                // Integer half width: a 1080 px screen splits at 540.
                float halfScreen = screenWidth / 2;
                if (isMove) {
                    isUp = true;
                    mX = mTouchX;
                    isMove = false;
                    // On the left the slide starts at the view's left edge and targets 0. On the
                    // right it starts at the finger's raw x and targets screenWidth+mTouchX+width,
                    // beyond the edge.
                    if (x <= halfScreen) {
                        xStart = x - mTouchX;
                        x = 0;
                        isRight = false;
                    } else {
                        xStart = x;
                        x = screenWidth + mTouchX + image.getWidth();
                        isRight = true;
                    }
                    updateViewPosition();
                    // The snap target and the view's top are saved at release, before the slide
                    // finishes.
                    mPreferenceManager.setFloatX(x);
                    mPreferenceManager.setFloatY(y - mTouchY);
                    mPreferenceManager.setDisplayRight(isRight);
                    startTimerCount();
                    setImageResource(R.mipmap.float_bear);
                } else {
                    // A tap during a running slide is dropped.
                    if (mClickListener != null && canClick) {
                        mClickListener.onClick(this);
                    }
                }
                mTouchY = mTouchX = 0;
                break;
        }
        // Consuming every event keeps the whole gesture in this view.
        return true;
    }

    public boolean isHide() {
        return isHide;
    }

    public void setClickListener(View.OnClickListener l) {
        mClickListener = l;
    }

    public void setMoveListener(FloatManager.FloatImageMoveListener l) {
        mMoveListener = l;
    }

    /**
     * 更新窗口位置
     */
    private void updateViewPosition() {
        if (isUp) {
            canClick = false;
            // Sign matters: on the left, distance is positive and x falls; on the right, it is
            // negative and x rises.
            distance = xStart - x;
            moveIndex = 0;
            windowManagerParams.y = (int) ((y - mTouchY));
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    handler.sendEmptyMessage(MOVE_SLOWLY);
                }
            }, FREQUENCY);
        } else {
            // While dragging, the window's corner follows the finger minus the grab offset.
            windowManagerParams.x = (int) (x - mTouchX);
            windowManagerParams.y = (int) (y - mTouchY);
            windowManager.updateViewLayout(this, windowManagerParams);
        }
    }

    /**
     * 启用计时器,设置自动隐藏
     */
    public void startTimerCount() {
        isCancel = false;
        // The button is shown in full again until the next HIDE step.
        isHide = false;
        timer = new Timer();
        timerTask = new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer's own thread, so it only sends a message. If a finger is down
                // at the 2 s mark nothing is sent, and the next drag release restarts the
                // countdown.
                if (!isTouch && !isCancel) {
                    handler.sendEmptyMessage(KEEP_TO_SIDE);
                }
            }
        };
        timer.schedule(timerTask, 2000);
    }

    /**
     * 取消计时器,取消自动隐藏
     */
    public void cancelTimerCount() {
        // The flag is set first so that a task already firing skips its message.
        isCancel = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * 启用计时器,设置彻底隐藏
     */
    public void startSecondTimerCount() {
        isSecondCancel = false;
        secondTimer = new Timer();
        secondTask = new TimerTask() {

            @Override
            public void run() {
                if (!isSecondCancel) {
                    handler.sendEmptyMessage(HIDE);
                }
            }
        };
        secondTimer.schedule(secondTask, 600);
    }

    /**
     * 取消计时器,取消彻底隐藏
     */
    public void cancelSecondTimerCount() {
        isSecondCancel = true;
        if (secondTimer != null) {
            secondTimer.cancel();
            secondTimer = null;
        }
        if (secondTask != null) {
            secondTask.cancel();
            secondTask = null;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // screenWidth is refreshed so later slides use the new width. A right-side button is
        // pinned to the new display width; x on the left side and y on both sides are kept.
        if (image != null) {
            screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            int displayWidth = dm.widthPixels;
            // 默认靠右或者自动隐藏,需判断边界值
            int oldX = windowManagerParams.x;
            int oldY = windowManagerParams.y;
            switch (newConfig.orientation) {
                // 横屏
                case Configuration.ORIENTATION_LANDSCAPE:
                    if (isRight) {
                        windowManagerParams.x = displayWidth;
                        windowManagerParams.y = oldY;
                    } else {
                        windowManagerParams.x = oldX;
                        windowManagerParams.y = oldY;
                    }
                    break;
                // 竖屏
                case Configuration.ORIENTATION_PORTRAIT:
                    if (isRight) {
                        windowManagerParams.x = displayWidth;
                        windowManagerParams.y = oldY;
                    } else {
                        windowManagerParams.x = oldX;
                        windowManagerParams.y = oldY;
                    }
                    break;
            }
            windowManager.updateViewLayout(image, windowManagerParams);
        }
    }
    @Override
    public float getY() {
        return windowManagerParams!=null ? windowManagerParams.y : 0;
    }
}
