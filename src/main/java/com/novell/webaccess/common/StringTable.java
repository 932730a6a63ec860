package com.novell.webaccess.common;

/**
* The string tables of the templates.
*/
public class StringTable
{
    public void addStringTable(String name, String lang, String country, String variant,
        String pkg, String charset, boolean bCaching)
    {
        throw new UnsupportedOperationException("issue 4: template runtime");
    }

    public String getString(String key)
    {
        throw new UnsupportedOperationException("issue 4: template runtime");
    }
}
