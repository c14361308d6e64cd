package com.meizu.statsapp.v3.lib.plugin.reflect;

public class ReflectHelper {

    /**
     * Calls a public static method by reflection and returns its result. Whatever reflection
     * throws reaches the caller.
     */
    public static Object invokeStatic(String className, String methodName, Class[] parameterTypes, Object[] args)
            throws Exception {
        // The target is null because the method is static. invoke wraps the method's own exception
        // in InvocationTargetException.
        return Class.forName(className).getMethod(methodName, parameterTypes).invoke(null, args);
    }
}
