package com.novell.webaccess.common;

import java.io.Serializable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
* The user of a session: the user properties that templates read, the
* interface (HTML directory) and content type the pages are rendered with.
*/
public class UserInfo implements Serializable
{
    /**
     * Holds the keys templates read: Browser.os, User.context, User.lang and any set through
     * setProperty.
     */
    private Properties m_props = new Properties();
    private String m_sHtmlDirectory = null;
    private String m_sContentType = null;

    /**
    * Sets Browser.os from the client's User-Agent.
    */
    public UserInfo(HttpServletRequest req)
    {
        m_props.put("Browser.os", new Browser(req.getHeader("User-Agent")).getOS());
    }

    /**
    * The user properties themselves, not a copy.
    */
    public Properties getProperties()
    {
        return m_props;
    }

    /**
    * Sets a user property; a null value removes it.
    */
    public void setProperty(String sKey, String sValue)
    {
        // Properties takes no null value, so a null here means removal rather than a
        // NullPointerException.
        if (sValue == null)
            m_props.remove(sKey);
        else
            m_props.put(sKey, sValue);
    }

    /**
     * null until setHtmlDirectory is called; the same holds for the content type.
     */
    public String getHtmlDirectory()
    {
        return m_sHtmlDirectory;
    }

    public void setHtmlDirectory(String sDir)
    {
        m_sHtmlDirectory = sDir;
    }

    public String getContentType()
    {
        return m_sContentType;
    }

    public void setContentType(String sContentType)
    {
        m_sContentType = sContentType;
    }

    /**
    * Sets User.context, the parameter the session is found by.
    */
    public void setContext(String sSessionId)
    {
        // A null sSessionId throws NullPointerException, since Properties takes no null value. The
        // same holds for setLanguage.
        m_props.put("User.context", sSessionId);
    }

    /**
    * Sets User.lang, the language of the user interface.
    */
    public void setLanguage(String sLanguage)
    {
        m_props.put("User.lang", sLanguage);
    }
}
