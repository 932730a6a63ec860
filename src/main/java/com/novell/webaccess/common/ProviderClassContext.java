package com.novell.webaccess.common;

import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;

/**
* The data shared by the instances of one provider class: its
* Provider.&lt;name&gt;.* configuration entries, its servlet and servlet context.
*/
public class ProviderClassContext extends Hashtable
{
    private String m_sProviderName = null;
    /**
     * Servlet and context are not serialized with the table, and are null after it is read back.
     */
    private transient ServletContext m_servletContext = null;
    private transient HttpServlet m_servlet = null;

    public ProviderClassContext(String sProviderName, ServletContext servletContext,
        HttpServlet servlet)
    {
        m_sProviderName = sProviderName;
        m_servletContext = servletContext;
        m_servlet = servlet;
    }
}
