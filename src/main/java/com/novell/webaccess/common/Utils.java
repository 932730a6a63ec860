package com.novell.webaccess.common;

import java.util.Locale;

/**
* The functions that templates call.
*/
public class Utils
{
    public static final String EMPTY_STRING = "";

    public static String date(String formatId, String date, Locale locale)
    {
        throw new UnsupportedOperationException("issue 4: template runtime");
    }

    public static String urlEncode(String value, String charset)
    {
        throw new UnsupportedOperationException("issue 4: template runtime");
    }

    public static String urlEncodePath(String path, String charset)
    {
        throw new UnsupportedOperationException("issue 4: template runtime");
    }
}
