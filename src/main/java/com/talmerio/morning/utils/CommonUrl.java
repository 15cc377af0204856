/*
 * Holds the server base address and the relative endpoint paths. Each ACTION_ path starts with a
 * slash and has no host, so a full address is COMMON_URL followed by one of them.
 */
package com.talmerio.morning.utils;

public class CommonUrl {
    public static final String COMMON_URL = "http://www.alarm-service.example:8088/morning";
    public static final String ACTION_CLOCKCALLLIST = "/clockcall/getClockCallList";
    public static final String ACTION_SAVEORDELETEISCALL = "/clockcall/saveOrDeleteIsCall";
    public static final String ACTION_RINGLIST = "/list";
    public static final String ACTION_RINGDOWNLOAD = "/download";
    public static final String ACTION_THEMESTATICS = "/logStatics/themeStatics";
    public static final String ACTION_LOGSTATICS = "/logStatics/userStatics";
}
