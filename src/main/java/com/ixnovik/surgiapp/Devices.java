/*
 * Joins the build's manufacturer and model into one display text, separated by a single space.
 */
package com.ixnovik.surgiapp;

import android.os.Build;

/**
 * Describes the device for the sign-in request.
 */
public class Devices {

    /**
     * Manufacturer and model, for example "Google Pixel 8".
     */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
