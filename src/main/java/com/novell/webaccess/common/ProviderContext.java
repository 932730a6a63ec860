package com.novell.webaccess.common;

import java.util.Properties;

/**
* What ProviderLoader hands a provider at init: its class context, the
* session, the locales, the client's OS, the configuration and the log.
*/
public class ProviderContext
{
    private ProviderClassContext m_classContext = null;
    private Session m_session = null;
    private I18NLocale m_uiLocale = null;
    private I18NLocale m_browserLocale = null;
    private String m_sBrowserOS = null;
    private Properties m_cfg = null;
    private Log m_log = null;

    /**
     * The references are kept as given, not copied, so later changes to the configuration or the
     * locales show through.
     */
    public ProviderContext(ProviderClassContext classContext, Session session,
        I18NLocale uiLocale, I18NLocale browserLocale, String sBrowserOS,
        Properties cfg, Log log)
    {
        m_classContext = classContext;
        m_session = session;
        m_uiLocale = uiLocale;
        m_browserLocale = browserLocale;
        m_sBrowserOS = sBrowserOS;
        m_cfg = cfg;
        m_log = log;
    }

    /**
    * The UI locale of the session; the session updates this very object.
    */
    public I18NLocale getUILocale()
    {
        return m_uiLocale;
    }
}
