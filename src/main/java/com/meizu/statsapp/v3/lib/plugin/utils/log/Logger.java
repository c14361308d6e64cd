/*
 * Forwards log messages by reflection to a logging class named by string, but only when a system
 * property read once at class load equals "true". Each level method passes the tag and message as
 * two String arguments to the static method of the same name on that class.
 */
package com.meizu.statsapp.v3.lib.plugin.utils.log;

import com.meizu.statsapp.v3.lib.plugin.reflect.ReflectHelper;
import com.meizu.statsapp.v3.lib.plugin.reflect.SystemProperties;

public class Logger {
    private static final String TAG = "PLUGIN_";
    /**
     * Stays false when the property is absent, has any value other than "true", or cannot be read.
     */
    private static boolean sDebug = false;

    static {
        try {
            // Read only once, in the static initializer, so changing the property later has no
            // effect on a class that is already loaded.
            String value = SystemProperties.get("persist.meizu.usagestats.log", "false");
            sDebug = "true".equals(value);
        } catch (Exception e) {

        }
    }

    public static void v(String tag, String msg) {
        if (sDebug) {
            try {
                // The target class and method are looked up on every call; any failure is printed
                // and swallowed, so logging never throws to the caller.
                ReflectHelper.invokeStatic("com.meizu.statsapp.v3.utils.log.Logger", "v", new Class[]{String.class, String.class}, new Object[]{getTag(tag), msg});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void d(String tag, String msg) {
        if (sDebug) {
            try {
                ReflectHelper.invokeStatic("com.meizu.statsapp.v3.utils.log.Logger", "d", new Class[]{String.class, String.class}, new Object[]{getTag(tag), msg});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void i(String tag, String msg) {
        if (sDebug) {
            try {
                ReflectHelper.invokeStatic("com.meizu.statsapp.v3.utils.log.Logger", "i", new Class[]{String.class, String.class}, new Object[]{getTag(tag), msg});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void w(String tag, String msg) {
        if (sDebug) {
            try {
                ReflectHelper.invokeStatic("com.meizu.statsapp.v3.utils.log.Logger", "w", new Class[]{String.class, String.class}, new Object[]{getTag(tag), msg});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void e(String tag, String msg) {
        if (sDebug) {
            try {
                ReflectHelper.invokeStatic("com.meizu.statsapp.v3.utils.log.Logger", "e", new Class[]{String.class, String.class}, new Object[]{getTag(tag), msg});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the tag unchanged, so callers' tags reach the target logger as given.
     */
    private static String getTag(String tag) {
        return tag;
    }
}
