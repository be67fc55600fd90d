/*
 * Reads and writes the floating button's x, y and side in the private preferences file named in
 * Config. Each call opens the file through the stored context. Setters use commit, which writes
 * before returning. When nothing is saved, x is 0, the side is left, and y is 38.2% of the screen
 * height.
 */
package com.dorrevik.h5game.floatmenu;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager{

    private Context mContext;

    public PreferenceManager(Context context) {
        mContext = context;
    }

    private SharedPreferences getSharedPreferences(){
        return mContext.getSharedPreferences(Config.PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getEditor(){
        return getSharedPreferences().edit();
    }

    public float getFloatX(){
        SharedPreferences preferences = getSharedPreferences();
        return preferences.getFloat(Config.PREF_KEY_FLOAT_X, 0);
    }

    public void setFloatX(float x){
        SharedPreferences.Editor editor = getEditor();
        editor.putFloat(Config.PREF_KEY_FLOAT_X, x);
        editor.commit();
    }

    public float getFloatY(){
        SharedPreferences preferences = getSharedPreferences();
        // For example, a 1920 px tall screen gives 733.44, which FloatView casts to 733.
        return preferences.getFloat(Config.PREF_KEY_FLOAT_Y, (float) (mContext.getResources().getDisplayMetrics().heightPixels * 0.382));
    }

    public void setFloatY(float y){
        SharedPreferences.Editor editor = getEditor();
        editor.putFloat(Config.PREF_KEY_FLOAT_Y, y);
        editor.commit();
    }

    public boolean isDisplayRight(){
        SharedPreferences preferences = getSharedPreferences();
        return preferences.getBoolean(Config.PREF_KEY_IS_RIGHT, false);
    }

    public void setDisplayRight(boolean isRight){
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(Config.PREF_KEY_IS_RIGHT, isRight);
        // commit runs on the calling thread; FloatView calls it from its touch handling on drag
        // release.
        editor.commit();
    }
}
