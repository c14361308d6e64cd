package com.meizu.statsapp.v3.lib.plugin.reflect;

/**
 * android.os.SystemProperties, which is hidden from apps, reached through ReflectHelper.
 */
public class SystemProperties {

    /**
     * def is returned when the property is unset. Any reflection failure is thrown to the caller.
     */
    public static String get(String key, String def) throws Exception {
        return (String) ReflectHelper.invokeStatic("android.os.SystemProperties", "get",
                new Class[]{String.class, String.class}, new Object[]{key, def});
    }
}
