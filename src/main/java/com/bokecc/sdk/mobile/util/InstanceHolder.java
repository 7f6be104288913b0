/*
 * Keeps one process-wide SharedObject that callers set and read; it is null until setInstance
 * runs.
 */
package com.bokecc.sdk.mobile.util;

public class InstanceHolder
{
    private static SharedObject instance;

    public static SharedObject getInstance()
    {
        return instance;
    }

    public static void setInstance(SharedObject value)
    {
        instance = value;
    }
}
