package com.novell.webaccess.common;

import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
* The interfaces the configuration defines, each the name of a sub-folder of the
* templates, stylesheets and JSPs, with the content type of its pages and whether
* its sessions use the session cookie.  Config keys, n = 0, 1, ... without a gap:
* Interface.n.name, Interface.n.contentType, Interface.n.useCookie (true/false) and
* Interface.n.browsers, the names (as Browser gives them, e.g. UP.BROWSER) of the
* browsers the interface is chosen for.  With none defined, the default interface
* is the only one.
*/
public class TemplateInterface
{
    private String m_sDefaultInterface = null;
    private String m_sDefaultContentType = null;

    // per interface: name, content type, use cookie, browsers (",NAME,NAME,")
    private Vector m_interfaces = new Vector();

    public TemplateInterface(String sDefaultInterface, String sDefaultContentType)
    {
        m_sDefaultInterface = sDefaultInterface;
        m_sDefaultContentType = sDefaultContentType;
        // Until load runs, only the default interface exists; it uses no cookie and matches no
        // browser.
        m_interfaces.addElement(new String[] { sDefaultInterface, sDefaultContentType, "false", "" });
    }

    /**
    * Reads the interfaces from the configuration.
    */
    public void load(Properties cfg)
    {
        Vector v = new Vector();
        String s;
        // Stops at the first missing n: with 0, 1 and 3 defined, 3 is not read.
        for (int i = 0; (s = cfg.getProperty("Interface." + i + ".name")) != null; i++)
        {
            v.addElement(new String[] { s,
                cfg.getProperty("Interface." + i + ".contentType", m_sDefaultContentType),
                cfg.getProperty("Interface." + i + ".useCookie", "false"),
                "," + cfg.getProperty("Interface." + i + ".browsers", "").replace(" ", "") + "," });
        }
        // With none configured, the default interface stays the only one.
        if (v.isEmpty())
            v.addElement(new String[] { m_sDefaultInterface, m_sDefaultContentType, "false", "" });
        m_interfaces = v;
    }

    /**
    * Returns the first interface whose browsers include the client's (from its
    * User-Agent), else the default interface.
    */
    public String getInterface(HttpServletRequest req)
    {
        String sName = new Browser(req.getHeader("User-Agent")).getName();
        // When Browser gives no name, no interface is searched and the default one is used.
        for (int i = 0; sName != null && i < m_interfaces.size(); i++)
        {
            String[] a = (String[])m_interfaces.elementAt(i);
            // The default entry's "" never matches.
            if (a[3].indexOf("," + sName + ",") != -1)
                return a[0];
        }
        return m_sDefaultInterface;
    }

    /**
    * Returns the index of the interface as text, or null if none has that name.
    */
    public String getInterfaceId(String sInterface)
    {
        for (int i = 0; i < m_interfaces.size(); i++)
        {
            if (((String[])m_interfaces.elementAt(i))[0].equals(sInterface))
                return String.valueOf(i);
        }
        return null;
    }

    public int getCount()
    {
        return m_interfaces.size();
    }

    /**
    * The content type of the interface's pages; the default one for an unknown interface.
    */
    public String getContentType(String sInterface)
    {
        String s = getInterfaceId(sInterface);
        // parseInt cannot fail here: the id comes from getInterfaceId.
        return s == null ? m_sDefaultContentType : ((String[])m_interfaces.elementAt(Integer.parseInt(s)))[1];
    }

    /**
    * True when the interface's sessions use the session cookie; false for an unknown interface.
    */
    public boolean useCookie(String sInterface)
    {
        String s = getInterfaceId(sInterface);
        return s != null && "true".equals(((String[])m_interfaces.elementAt(Integer.parseInt(s)))[2]);
    }
}
