/*
 * Stand-in for the calendar widget library, written for this app from the calls its calendar
 * screen makes.
 */
package com.telerik.android.common;

import android.content.res.Resources;
import android.util.TypedValue;

public class Util {

    /**
     * The value in the given TypedValue unit, converted to pixels with the system display metrics.
     */
    public static float getDimen(int unit, float value) {
        return TypedValue.applyDimension(unit, value, Resources.getSystem().getDisplayMetrics());
    }
}
