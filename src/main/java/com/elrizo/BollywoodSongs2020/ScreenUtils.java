/*
 * Reads the screen's size class and its pixel width from the context's resources.
 */
package com.elrizo.BollywoodSongs2020;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The screen's size class and width, from the configuration and the display metrics.
 */
final class ScreenUtils {
    private ScreenUtils() {
        }

    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size values rise from small to xlarge, so both large and xlarge screens count as
        // large, while normal and small do not.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }

    /** In pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
        }
    }
