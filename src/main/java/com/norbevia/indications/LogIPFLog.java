package com.norbevia.indications;

import org.apache.log4j.helpers.LogLog;

/**
 * The IPF logging component's internal log: hands each message on to log4j's LogLog.
 */
public class LogIPFLog
{
    /**
     * All messages go through LogLog, so debug output appears only when log4j's internal debugging
     * is switched on.
     */
    public static void debug(String msg) { LogLog.debug(msg); }
    public static void debug(String msg, Throwable t) { LogLog.debug(msg, t); }
    public static void warn(String msg) { LogLog.warn(msg); }
    public static void error(String msg) { LogLog.error(msg); }
    public static void error(String msg, Throwable t) { LogLog.error(msg, t); }
}
