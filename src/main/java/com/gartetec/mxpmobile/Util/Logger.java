/*
 * Wraps android.util.Log: info, debug, verbose and warning messages are written only when
 * Constants.DEBUG is true, while errors are always written. Every method drops a null message
 * instead of passing it to Log.
 */
package com.gartetec.mxpmobile.Util;

import android.util.Log;

public class Logger
{

    public Logger()
    {

    }

    public static void i(String logger, String log)
    {
        if (Constants.DEBUG)
        {
            if (log != null) Log.i(logger, log);
        }
    }
    public static void d(String logger, String log)
    {
        if (Constants.DEBUG)
        {
            if (log != null) Log.d(logger, log);
        }
    }

    public static void v(String logger, String log)
    {
        if (Constants.DEBUG)
        {
            if (log != null) Log.v(logger, log);
        }
    }

    public static void w(String logger, String log)
    {
        if (Constants.DEBUG)
        {
            if (log != null) Log.w(logger, log);
        }
    }

    public static void e(String logger, String log)
    {
        if (log != null) Log.e(logger, log);
    }

    public static void e(String logger, String log, Throwable t)
    {
        if (log != null) Log.e(logger, log, t);
    }

}
