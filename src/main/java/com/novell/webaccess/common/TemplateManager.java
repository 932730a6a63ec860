package com.novell.webaccess.common;

import java.io.OutputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* Renders .htt templates and XML answers.
*/
public class TemplateManager
{
    private Log m_log = null;

    public void setLog(Log log)
    {
        m_log = log;
    }

    public void init(Properties cfg)
    {
    }

    public void destroy()
    {
    }

    public void mergeDoc(String sTemplate, OutputStream out, I18NLocale browserLocale,
        I18NLocale uiLocale, Properties userProps, Properties props,
        HttpServletRequest req, HttpServletResponse res, boolean bMergeFlag)
    {
        throw new UnsupportedOperationException("issue 5: page rendering");
    }

    public void outputXml(OutputStream out, I18NLocale browserLocale, Properties userProps,
        Properties props, String sProviderName, HttpServletRequest req, HttpServletResponse res)
    {
        throw new UnsupportedOperationException("issue 5: page rendering");
    }
}
