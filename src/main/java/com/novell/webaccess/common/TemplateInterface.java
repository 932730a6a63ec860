package com.novell.webaccess.common;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
* The interfaces the configuration defines.
*/
public class TemplateInterface
{
    private String m_sDefaultInterface = null;
    private String m_sDefaultContentType = null;

    public TemplateInterface(String sDefaultInterface, String sDefaultContentType)
    {
        m_sDefaultInterface = sDefaultInterface;
        m_sDefaultContentType = sDefaultContentType;
    }

    public void load(Properties cfg)
    {
    }

    public String getInterface(HttpServletRequest req)
    {
        return m_sDefaultInterface;
    }

    public String getInterfaceId(String sInterface)
    {
        return "0";
    }

    public int getCount()
    {
        return 1;
    }

    public String getContentType(String sInterface)
    {
        return m_sDefaultContentType;
    }

    public boolean useCookie(String sInterface)
    {
        return false;
    }
}
