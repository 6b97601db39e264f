/*
 * Fixed opaque colour values as packed ARGB ints, built with Color.rgb so they need no resources.
 */
package br.com.calvovio.pdv7.Utils;

import android.graphics.Color;

public abstract class Colors {
    public static final int LightGray = Color.rgb(211, 211, 211);
    public static final int LightPink = Color.rgb(255, 182, 193);
    public static final int Yellow = Color.rgb(255, 255, 0);
    public static final int LightGreen = Color.rgb(144, 238, 144);
}
