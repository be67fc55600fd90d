/*
 * Names the private preferences file, and the keys in it, that store the floating button's x, y
 * and side and a display-on-home flag.
 */
package com.dorrevik.h5game.floatmenu;

public interface Config {

    String PREFERENCE_NAME = "prefer_floating";
    String PREF_KEY_FLOAT_X = "float_x";
    String PREF_KEY_FLOAT_Y = "float_y";
    String PREF_KEY_DISPLAY_ON_HOME = "display_on_home";
    String PREF_KEY_IS_RIGHT = "is_right";

}
