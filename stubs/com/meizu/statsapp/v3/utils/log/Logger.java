package com.meizu.statsapp.v3.utils.log;

import android.util.Log;

/**
 * Stand-in for the host stats SDK's logger, which the plug-in's own Logger finds by reflection.
 * Not part of this project: it writes each line to android.util.Log.
 */
public class Logger {

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
