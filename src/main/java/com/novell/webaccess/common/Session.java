/*
 * Holds one client's server-side session state behind the HttpSession interface: attributes in a
 * Properties table, Provider objects by name and Authenticator objects by protocol, the
 * client-address hash and cookie it was created with, timing values and status flags.
 * startInService and stopInService let callers admit one request per session at a time, using a
 * lock object that is transient and is rebuilt in readObject after deserialization. invalidate
 * hands removal to the attached SessionManager, while destroy passes a mode on to every registered
 * Provider.
 */
package com.novell.webaccess.common;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class Session implements Serializable, HttpSession
{
    // These flags are consumed or set by getSession()
    public static final int TIMED_OUT = 0x1;
    public static final int AUTHENTICATION_REQUIRED = 0x2;
    public static final int ALREADY_LOGGED_IN = 0x4;
    public static final int INVALID_HASH = 0x8;
    public static final int INVALID_COOKIE = 0x10;

    // Config file keys
    public static final String USE_SESSION_COOKIE_KEY = "Security.Session.UseClientCookie.enable";

    private String m_sId = null;
    private String m_sSessionCookie = null;
    private String m_sCharEncoding = null;
    private boolean m_bUseCookie = false;
    private long m_lHash = 0;     // hash of the client address
    private long m_lCreationTime = 0;
    private long m_lLastAccessTime = 0;
    /**
     * Held in seconds; SessionManager stores its timeout divided by 1000 here, and its cleanup
     * thread treats 0 as "use the manager default".
     */
    private int m_maxInactiveInterval = 0;
    private boolean m_bNew = true;
    private boolean m_bIsLoggedIn = false;
    /**
     * Bit set built from the constants above, which can combine; for example INVALID_COOKIE |
     * INVALID_HASH gives 0x18.
     */
    private int m_iFlags = 0;

    private Properties m_properties = null;
    private Hashtable m_authenticators = new Hashtable();
    private Hashtable m_providers = new Hashtable();
    private boolean m_bInService = false; // is this session currently in a servlet Service method?
    /**
     * Transient, so default deserialization leaves it null; readObject recreates it before any
     * in-service call can synchronize on it.
     */
    private transient Object m_syncInService = null;
    /**
     * Transient; after a session is read back from disk this stays null until setSessionManager is
     * called, and until then invalidate does nothing.
     */
    private transient SessionManager m_sessionManager = null;

    public Session(String sId, long hash, String sessionCookie)
    {
        m_syncInService = new Object();   // must not be serialized
        // Last access starts equal to creation, so a new session's idle time counts from zero.
        setCreationTime();

        m_properties = new Properties();
        m_sId = sId;
        m_lHash = hash;
        m_sSessionCookie = sessionCookie;
    }

    // HttpSession interface
    public ServletContext getServletContext() { return null; }

    /**
     * Without recreating the lock here, stopInService would synchronize on null and throw
     * NullPointerException.
     */
    private void readObject(ObjectInputStream s)
        throws IOException, ClassNotFoundException
    {
        s.defaultReadObject(); // read in all properties except the synchronization object
        m_syncInService = new Object();
    }

    public void setFlags(int iFlags)
    {
        m_iFlags = iFlags;
    }

    public int getFlags()
    {
        return m_iFlags;
    }

    /**
     * Waits until this session is not in service, then marks it as in service.
     * Polls every 300 ms instead of blocking on the lock.
    **/
    public void startInService()
    {
        // The lock is held only for the check-and-set, not for the whole service period, so
        // stopInService can always get it; waiters poll instead of using wait/notify, and an
        // interrupt is swallowed and polling continues.
        for (;;) {
            if (m_syncInService == null)
                m_syncInService = new Object();

            synchronized(m_syncInService) {
                if (m_bInService == false) {
                    m_bInService = true;
                    return;
                }
            }
            try {
                Thread.currentThread().sleep(300);    // should this value be configurable?
            } catch (InterruptedException e)
            {}
        }
    }

    /**
     * Clearing the flag under the same lock used by startInService makes the release visible to
     * the next poll.
     */
    public synchronized void stopInService()
    {
        synchronized(m_syncInService)
        {
            m_bInService = false;
        }
    }

    /**
     * Reads under the Session monitor rather than m_syncInService, so the result is only a
     * snapshot.
     */
    public synchronized boolean isInService()
    {
        return m_bInService;
    }

    public String getCharacterEncoding()
    {
        return m_sCharEncoding;
    }

    public void setCharacterEncoding(String sEncoding)
    {
        m_sCharEncoding = sEncoding;
    }

    private void setCreationTime()
    {
        m_lCreationTime = System.currentTimeMillis();
        m_lLastAccessTime = m_lCreationTime;
    }

    public long getCreationTime()
    {
        return m_lCreationTime;
    }

    /**
     * SessionManager stamps this on each matched request; its cleanup thread compares the current
     * time against it to expire idle sessions.
     */
    public void setLastAccessedTime()
    {
        m_lLastAccessTime = System.currentTimeMillis();
    }

    public long getLastAccessedTime()
    {
        return m_lLastAccessTime;
    }

    public void setMaxInactiveInterval(int interval)
    {
        m_maxInactiveInterval = interval;
    }

    public int getMaxInactiveInterval()
    {
        return m_maxInactiveInterval;
    }

    public boolean isNew()
    {
        return m_bNew;
    }

    public void setNew(boolean bNew)
    {
        m_bNew = bNew;
    }

    public void setLoggedIn(boolean bIsLoggedIn)
    {
        m_bIsLoggedIn = bIsLoggedIn;
    }

    public boolean getLoggedIn()
    {
        return m_bIsLoggedIn;
    }

    void setSessionManager(SessionManager sessionManager)
    {
        m_sessionManager = sessionManager;
    }

    /**
     * Does nothing when no manager is attached.
     */
    public void invalidate()
    {
        if (m_sessionManager != null)
            m_sessionManager.invalidate(this);
    }

    /**
     * The mode is passed through unchanged; SessionManager passes 1 at shutdown and 2 when a
     * session times out.
     */
    public void destroy(int destroyMode)
    {
        for(Enumeration e = getProviders(); e.hasMoreElements();)
        {
            Provider provider = (Provider)e.nextElement();
            provider.destroy(destroyMode);
        }
    }

    /**
     * Unlike putValue, this does not pass a changed "UILocale" on to the providers; Properties
     * rejects a null key or value with NullPointerException.
     */
    public void setAttribute(String key, Object value)
    {
        m_properties.put(key, value);
    }

    /** @deprecated */
    public void putValue(String key, Object value)
    {
        m_properties.put(key, value);

        // For this key the value is cast to I18NLocale, so any other type throws
        // ClassCastException after it has already been stored; providers without a context are
        // skipped.
        if (key.equals("UILocale")) {
            // the caller changed the ui locale.  Make sure all providers get the change.
            for(Enumeration e = m_providers.elements(); e.hasMoreElements();)
            {
                ProviderContext providerCntxt = ProviderLoader.getProviderContext((Provider)e.nextElement());
                if (providerCntxt != null) {
                    // tell the ui locale to update is self
                    providerCntxt.getUILocale().update((I18NLocale)value);
                }
            }
        }
    }

    public Object getAttribute(String key)
    {
        return m_properties.get(key);
    }

    /** @deprecated */
    public Object getValue(String key)
    {
        return m_properties.get(key);
    }

    public void removeAttribute(String key)
    {
        m_properties.remove(key);
    }

    /** @deprecated */
    public void removeValue(String key)
    {
        m_properties.remove(key);
    }

    public Enumeration getAttributeNames()
    {
        return m_properties.keys();
    }

    /** @deprecated */
    public String[] getValueNames()
    {
        // The array is sized from the table before filling it, and each key is cast to String, so
        // a non-String key would throw ClassCastException.
        Enumeration keys = m_properties.keys();

        int i=0;
        String[] valueNames = new String[m_properties.size()];
        while(keys.hasMoreElements())
            valueNames[i++] = (String)keys.nextElement();

        return valueNames;
    }

    public String getId()
    {
        return m_sId;
    }

    /** @deprecated */
    public HttpSessionContext getSessionContext() { return null; }

    public long getHash()
    {
        return m_lHash;
    }

    /**
     * When a "USER" attribute is present, the setting is also written to its properties as "true"
     * or "false" under USE_SESSION_COOKIE_KEY, so the user's stored preference matches the
     * session.
     */
    public void setUseCookie(boolean bUseCookie)
    {
        m_bUseCookie = bUseCookie;

        // Mirror the setting into the user's properties, if a user is present
        UserInfo userInfo = (UserInfo) getValue("USER");
        if (userInfo != null)
        {
            String cookieProp = null;
            if (m_bUseCookie)
                cookieProp = "true";
            else
                cookieProp = "false";

            userInfo.setProperty(USE_SESSION_COOKIE_KEY, cookieProp);
        }
    }

    public boolean useCookie()
    {
        return m_bUseCookie;
    }

    public String getSessionCookie()
    {
        return m_sSessionCookie;
    }

    /**
     * Reads the same "USER" attribute that setUseCookie updates; it returns null if none is set.
     */
    public UserInfo getUserInfo()
    {
        return (UserInfo) getValue("USER");
    }

    /**
     * Registering a second provider under the same name replaces the first one, so destroy and the
     * locale update reach only the latest.
     */
    public void addProvider(String sName, Provider provider)
    {
        m_providers.put(sName, provider);
    }

    public Provider getProvider(String sName)
    {
        return (Provider) m_providers.get(sName);
    }

    public Enumeration getProviders()
    {
        return m_providers.elements();
    }

    public Enumeration getProviderNames()
    {
        return m_providers.keys();
    }

    public void addAuthenticator(String protocol, Authenticator authenticator)
    {
        m_authenticators.put(protocol, authenticator);
    }

    public Authenticator getAuthenticator(String protocol)
    {
        return (Authenticator) m_authenticators.get(protocol);
    }

    public Enumeration getAuthenticators()
    {
        return m_authenticators.elements();
    }
}
