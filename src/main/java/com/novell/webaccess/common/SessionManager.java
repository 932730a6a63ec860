package com.novell.webaccess.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Session Manager
 */
public class SessionManager implements Runnable
{
    // duration before a session times out if no inactivity intervals are configured
    private static final int DEFAULT_TIMEOUT = 600000;
    private static final int DEFAULT_TIMEOUT_LIFE = 86400000;
    private static final int DEFAULT_TIMEOUT_INTERVAL = 60000;
    private static final int DEFAULT_CLEANUP_INTERVAL = 60;
    private static final String TIMEOUT_FILE_EXTENSION = ".tmp";
    private static final String TIMEOUT_FILTER = "*.tmp";

    private Hashtable m_pSessionList = null;   // maps session IDs to Session objects
    private Hashtable m_pCookieSessions = null; // maps session cookies to Session Objects
    private long m_lTimeout = DEFAULT_TIMEOUT;
    private int m_iMaximumUsers = 0;
    private String m_sRedirectURL = null;
    private String m_sTimeoutPath = null;
    private Thread m_sessionThread = null;
    private boolean m_bUseClientIP = true;
    private String m_TrustedServer = null;

    // Source of the random values used for session keys and session cookies
    private static final SecureRandom s_random = new SecureRandom();


    public SessionManager()
    {
        m_pSessionList = new Hashtable();
        m_pCookieSessions = new Hashtable();
    }

    public void init(Properties securityProps)
    {
        try {
            // Only the text "false", in any case, turns off the client address check.
            String sUseClientIP = (String) securityProps.get("Security.UseClientIP.enable");
            if (sUseClientIP != null && sUseClientIP.equalsIgnoreCase("false"))
                m_bUseClientIP = false;
        } catch (Exception e) {}

        try {
            String sTimeout = (String) securityProps.get("Security.timeout");
            // The value is in minutes, so 30 gives 1800000 ms. A missing value makes parseLong
            // throw, and the default applies.
            m_lTimeout = Long.parseLong(sTimeout);
            m_lTimeout = m_lTimeout * 60000;    // convert minutes to milliseconds
        } catch (Exception e) {
            // leave m_lTimeout at default value
            m_lTimeout = DEFAULT_TIMEOUT;
        }
        m_TrustedServer = (String) securityProps.get("Security.Authenticate.header");

        String path = (String) securityProps.get("Security.Timeout.path");
        if (path != null) {

            // Use the canonical form of the configured path
            njFile fil = new njFile(path);
            try {
                // If canonicalization fails, the configured path is kept as given.
                path = fil.getCanonicalPath();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if (!fil.isDirectory())
            {
                if (!fil.mkdirs())
                    System.out.println("Bad directory name for security timeout files");
            }
            // Session file names are built by concatenating this path, the key and .tmp, so the
            // path needs a trailing separator.
            m_sTimeoutPath = path;

            // Make sure the temp path has a trailing slash
            if (!m_sTimeoutPath.endsWith("\\") &&
                !m_sTimeoutPath.endsWith("/")) {
                    m_sTimeoutPath = m_sTimeoutPath + njFile.separator;
            }
        }

        // setup redirect to another server support
        String threshhold = (String) securityProps.get("load.max.users");
        if (threshhold != null)
        {
            try {
                // this will throw if threshhold is not a number.
                // redirect is turned off if it is not a number
                m_iMaximumUsers = new Integer(threshhold).intValue();
            } catch (Exception e) {
                m_iMaximumUsers = 0;
            }
        }

        String sRedirectURL = (String) securityProps.get("load.redirect.url");
        if (sRedirectURL != null) {
            m_sRedirectURL = sRedirectURL;
        } else {
            // A threshold without a redirect URL is turned off, so getSession never refuses a
            // request.
            m_iMaximumUsers = 0;
        }

        // A lifetime of 0 deletes every .tmp file older than now, so sessions saved before a
        // restart cannot be restored.
        cleanup(0);
    }

    /**
     * Providers of every live session are destroyed with mode 1. These sessions are not saved to
     * disk, and cleanup(0) then deletes the saved files.
     */
    public void destroy()
    {
        String sKey = null;
        Session pSession = null;
        Enumeration keys = m_pSessionList.keys();
        while (keys != null && keys.hasMoreElements()) {
            sKey = (String) keys.nextElement();
            pSession = (Session) m_pSessionList.get(sKey);
            pSession.destroy(1);
        }

        cleanup(0);    // cleanup everything for shut down.
    }

    public void start()
    {
        m_sessionThread = new Thread(this);
        m_sessionThread.start();
    }

    public void stop()
    {
        m_sessionThread.stop();
    }

    /**
     * Looks the session up by the request's session cookie; getSession(HttpServletRequest,
     * String) calls it when the sessionParameter is null.
     */
    public Session getSession(HttpServletRequest request)
    {
        Session session = getSessionByCookie(((I18NServletRequest)request).getSessionCookie());
        // mark the request's session id as taken from the session cookie
        ((I18NServletRequest)request).setSessionByCookie(true);
        return session;
    }

    /**
     * This is the main function.  It looks up what is in the session cookie,
     * and url info and retrieves the corresponding session.
     *
     * @param request           - the browser's http request
     * @param sessionParameter  - the name of the url parameter that identifies the session
     *                            null indicates no url session id (use lcookies only)
     * @return Session          - the corresponding session to the request, or null
     *                            if the server is over loaded.
     */
    public Session getSession(HttpServletRequest request, String sessionParameter)
    {
        Session session = null;
        String sessionKey = null;  // unique key identifying this session
        long hash = 0;   // hash of the client address
        int flags = 0;              // communicates errors to main servlet

        I18NServletRequest i18nRequest = (I18NServletRequest)request;

        if (sessionParameter == null)   // unless null, sessionParameter is the name of a url parameter for the session id
        {
            // Try obtaining the session from the cookie
            session = getSession(request);
        }
        else
        {
            // lookup the session by its sessionParameter url value
            sessionKey = request.getParameter(sessionParameter);

            // Without the url parameter, look for the key in the path info
            if (sessionKey == null)
            {
                String pathInfo = null;
                pathInfo = request.getPathInfo();
                if (pathInfo != null)
                {
                    try
                    {
                        // For path info /webacc/ABC with servlet path /webacc, the tokens are
                        // webacc and ABC, so the key is ABC. Path info of just / makes nextToken
                        // throw, which also leaves no key.
                        StringTokenizer st = new StringTokenizer(pathInfo, "/,");

                        // The pathInfo would be of form servletPath/HashKey so we must ignore the extraneous servletPath
                        sessionKey = st.nextToken();

                        if (request.getServletPath().endsWith(sessionKey))
                        {
                            if (st.hasMoreElements())
                                sessionKey = st.nextToken();
                            else
                                sessionKey = null;
                        }
                    }
                    catch (Exception e)
                    {
                        sessionKey = null;
                    }
                }
            }

            // No session key: create a new session unless the redirect threshold is reached
            if (sessionKey == null)
            {
                // Returns null instead of a session once live sessions reach load.max.users, and 0
                // means no limit. With a limit of 100 and 100 sessions, the result is null.
                if (getRedirectThreshhold() != 0 && getCount() >= getRedirectThreshhold()) {
                    return null;
                }
                return createSession(request, null);
            }

            session = (Session)m_pSessionList.get(sessionKey);
        }

        if (session != null)
        {
            if (session.useCookie())
            {
                // A request without a cookie never equals the stored one, so it also sets
                // INVALID_COOKIE.
                if (!session.getSessionCookie().equals(i18nRequest.getSessionCookie()))
                    flags |= Session.INVALID_COOKIE;
            }

            if (m_bUseClientIP)
            {
                // the hash of the client address must match the one the session was created with
                hash = generateHash(request, 0);
                if (session.getHash() != hash)
                {
                    flags |= Session.INVALID_HASH;
                }
            }

            // The mismatched session stays in both maps. Only this request gets a new session,
            // whose flags tell the caller why.
            if (flags != 0)
            {
                // since there is something wrong with the current session, create a new one.
                session = createSession(request, null);
                session.setFlags(flags);
            }

            session.setLastAccessedTime();
            ((I18NServletRequest)request).setSessionByCookie(false);
            return session;
        }

        // No live session: try to restore one that was saved to disk when it timed out
        flags = loadTimedOutSession(request, i18nRequest, sessionKey, flags);
        // On success a restored session was put in the list under sessionKey. flags stay 0 because
        // the restored session carries its own TIMED_OUT flags.
        session = sessionKey != null ? (Session)m_pSessionList.get(sessionKey) : null;
        // Any failure gives a new, logged-out session carrying the accumulated flags.
        if (session == null || flags != 0)
        {
            session = createSession(request, null);
            session.setLoggedIn(false);
            session.setFlags(flags);
        }
        return session;
    }


    //---------------------------------------------------------------------
    //   loadTimedOutSession()
    //---------------------------------------------------------------------
    /**
    * loadTimedOutSession()
    *
    * @param request    the http request
    * @param i18nRequest    the i18nRequest associated with the request
    * @param sessionKey     key identifying the requested session
    * @param flags    a flag parameter containing session flags
    * @return The flags variable updated
    *
    * Examines the session file directory for session files related to the passed
    * sessionKey.  If Found loads session object from file and addes it to the session list.
    * Returns the updated session flags.
    *
    */

    private int loadTimedOutSession(HttpServletRequest request,
                        I18NServletRequest i18nRequest,
                        String sessionKey, int flags)
    {
        // Nothing to load without a timeout directory and a session key
        if ( m_sTimeoutPath == null ||
             sessionKey == null ) {
            // This sets flags instead of OR-ing them. With no directory or no key there is nothing
            // to restore, and the caller only needs a nonzero value to create a fresh session.
            flags = Session.INVALID_HASH;
            return flags;
        }

        // The key comes from the request; it must not point outside the timeout directory
        if (sessionKey.indexOf('/') != -1 || sessionKey.indexOf('\\') != -1 || sessionKey.indexOf("..") != -1)
        {
            flags |= Session.INVALID_HASH;
            return flags;
        }

        Session session = null;
        ObjectInputStream aResultStream = null;
        FileInputStream aFile = null;
        String sessionFile = new StringBuffer().append(m_sTimeoutPath).append(sessionKey).
                                    append(TIMEOUT_FILE_EXTENSION).toString();
        try
        {
          //
          // See if there is a stored session to load
          //
          aFile = new FileInputStream(sessionFile);
          aResultStream = new ObjectInputStream(aFile);

          // The file is named after the session id, so this reads the session that run() saved
          // under the same key.
          session = (Session) aResultStream.readObject();

          // If the session has not logged in, drop its file and report an invalid hash
          if (session.getLoggedIn() == false)
          {
              aFile.close();
              // Remove not-loggedIn timed out session file
              RemoveSessionTimeoutFile(session);
              flags |= Session.INVALID_HASH;
              return flags;
          }

          // Found a session that was timed out already and authenticated.
          // Now lets see if its valid and load it if so.

          // Set the transient session object references
          // to the session object just loaded from the file
          session.setSessionManager(this);

          if (session.useCookie())
          {
            // Synchronize the session cookie values before calling getSessionCookie()
            i18nRequest.synchronizeSessionCookie(session);

            if (!session.getSessionCookie().equals(i18nRequest.getSessionCookie()))
            {
              flags |= Session.INVALID_COOKIE;
              session = null;
            }
          }

          if (session != null)
          {
            // check the hash of the client address
            if (m_bUseClientIP)
            {
              long hash = generateHash(request, 0);

              if (session.getHash() != hash)
              {
                flags |= Session.INVALID_HASH;
                session = null;
              }
            }

            if (session != null)
            {
              // OK session looks good add it to session list
              m_pSessionList.put(sessionKey, session);
              // Both maps must hold the session, or a later cookie lookup through
              // getSession(request) misses it.
              m_pCookieSessions.put(session.getSessionCookie(), session);

              // Host and address are matched as substrings anywhere in the
              // Security.Authenticate.header value. A match gets only TIMED_OUT; other clients
              // also get AUTHENTICATION_REQUIRED. In both cases the restored session is not logged
              // in.
              String remoteAddr = request.getRemoteAddr();
              String remoteHost = request.getRemoteHost();

              // Users from trusted locations are allowed to refresh without authenticating at the entry page
              if (m_TrustedServer != null &&
                  ((m_TrustedServer.indexOf(remoteHost) != -1) || (m_TrustedServer.indexOf(remoteAddr) != -1)))
              {
                session.setFlags(Session.TIMED_OUT);
                session.setLoggedIn(false);
              }
              else
              {
                session.setFlags(Session.AUTHENTICATION_REQUIRED | Session.TIMED_OUT);
                session.setLoggedIn(false);
              }
            }
          }
        }

        // Exception handling/closing blocks for timed out session loading
        catch (ClassNotFoundException e)
        {
          // These two catches leave flags unchanged. Nothing was added to the session list, so the
          // caller still creates a fresh session, with zero flags.
          e.printStackTrace();
        }
        catch (InvalidClassException e)
        {
          e.printStackTrace();
        }
        catch (FileNotFoundException e)
        {
          flags |= Session.INVALID_HASH;    // no stored session for this key
        }
        catch (Exception e)
        {
          e.printStackTrace();
          flags |= Session.INVALID_HASH;
        }
        try
        {
            // aFile is null when the file could not be opened; the exception that causes
            // is ignored. Closing it also releases a file that aResultStream could not read.
            aFile.close();
        }
        catch (Exception ex) {}
        return flags;
    }

    /**
     * This method looks up a session by its unique key which is stored in
     * the session cookie.
     */
    public Session getSessionByCookie(String sessionCookie)
    {
        return (Session) m_pCookieSessions.get(sessionCookie);
    }

    public Session getSessionById(String sessionId)
    {
        return (Session) m_pSessionList.get(sessionId);
    }

    public Session createSession(HttpServletRequest request, String sessions_key)
    {
        Session pSession = null;
        if (sessions_key == null)
        {
            // Keys are random, so the loop retries until it gets one not already in the session
            // list.
            do {
                sessions_key = generateContext(System.currentTimeMillis());
            } while (m_pSessionList.containsKey(sessions_key));
        }

        long hash = generateHash(request, 0);
        String sessionCookie = generateSessionCookie(request);

        pSession = new Session(sessions_key, hash, sessionCookie);
        pSession.setSessionManager(this);
        // The value is in seconds, so the default 600000 ms becomes 600.
        pSession.setMaxInactiveInterval((int) (m_lTimeout / 1000));

        ((I18NServletRequest)request).setSessionByCookie(false);

        // Registered under both id and cookie; invalidate and run remove it from both.
        m_pSessionList.put(sessions_key, pSession);
        m_pCookieSessions.put(sessionCookie, pSession);
        return pSession;
    }

    public void invalidate(Session session)
    {
        // Clears every place the session is registered: both maps, provider contexts and any saved
        // file, so it cannot be restored later.
        m_pSessionList.remove(session.getId());
        m_pCookieSessions.remove(session.getSessionCookie());

        // remove the provider context for every provider configured for this session.
        for(Enumeration e = session.getProviders(); e.hasMoreElements();)
        {
            ProviderLoader.removeProviderContext((Provider)e.nextElement());
        }
        RemoveSessionTimeoutFile(session);
    }

    void RemoveSessionTimeoutFile(Session session)
    {
        if (m_sTimeoutPath != null)
        {
            String sessionFile = new StringBuffer().append(m_sTimeoutPath).append(session.getId()).
                                        append(TIMEOUT_FILE_EXTENSION).toString();
            // Try to remove the expired session file
            try
            {
                File sessionTimeoutFile = new File(sessionFile);
                if (sessionTimeoutFile.exists())
                {
                    sessionTimeoutFile.delete();
                } // sessionFile exists
            }
            // Exception handling/closing block for timeout cleanup
            catch (Exception e) {}
       } // m_sTimeoutPath != null
    }

    public String getRedirectURL()
    {
        // Returns null when redirect is off, either because the threshold is 0 or because there is
        // no URL.
        if (m_iMaximumUsers == 0 || m_sRedirectURL == null)
            return null;

        return m_sRedirectURL;
    }

    public int getRedirectThreshhold()
    {
        return m_iMaximumUsers;
    }

    public int getCount()
    {
        return m_pSessionList.size();
    }

    public Hashtable getSessionList()
    {
        return m_pSessionList;
    }

    /**
     * Used to periodically remove timed out Sessions
     */
    public void run()
    {
        Enumeration keys;

        Thread cur_thread = Thread.currentThread();
        long currentValue = 0;
        long timeout;
        int iLastRun = DEFAULT_CLEANUP_INTERVAL;

        while (true)
        {
            try {
                // A session is removed at the first pass after its idle time runs out, so up to
                // about a minute late. An interrupt ends the thread.
                cur_thread.sleep(DEFAULT_TIMEOUT_INTERVAL);    // every minute
            } catch (InterruptedException e) {
                return;
            } catch (Exception e)
            {
                return;
            }

            String sKey = null;
            Session pSession = null;
            Session removedSession = null;
            int removed = 0;    // number of sessions removed

            // stores "now"
            currentValue = System.currentTimeMillis();

            // push the keys in the table onto an enumeration
            keys = m_pSessionList.keys();

            // iterate through the list of keys
            while (keys != null && keys.hasMoreElements())
            {
                sKey = (String) keys.nextElement();
                pSession = (Session) m_pSessionList.get(sKey);
                if (pSession == null)
                    continue;   // invalidated since the keys were taken

                // determine how long this particular session is allowed to be idle
                // and if the session is expired, remove it
                int sesTimeout = pSession.getMaxInactiveInterval();
                // The per-session interval is in seconds and 0 falls back to the manager timeout
                // in ms, so 600 s becomes 600000 ms. A timeout of 0 or less never expires a
                // session.
                if (sesTimeout == 0)
                    timeout = m_lTimeout;
                else
                    timeout = sesTimeout * 1000;


                // remove the session if it has timed out
                if ((currentValue - pSession.getLastAccessedTime()) > timeout && timeout > 0)
                {
                    removed++;
                    // Removing the session from both maps keeps both lookups from finding it; the
                    // removed object is the one destroyed and saved.
                    removedSession = (Session) m_pSessionList.remove(sKey);
                    if (removedSession == null)
                        continue;   // invalidated meanwhile
                    m_pCookieSessions.remove(removedSession.getSessionCookie());

                    // Remove the providerContext associated with this session
                    for(Enumeration e = removedSession.getProviders(); e.hasMoreElements();)
                        ProviderLoader.removeProviderContext((Provider)e.nextElement());

                    // Perform provider timeout cleanup
                    removedSession.destroy(2);

                    // The session is saved after destroy(2), under its list key, for
                    // loadTimedOutSession to restore. The lock and manager are transient and are
                    // not written.
                    if (m_sTimeoutPath != null)
                    {
                        ObjectOutputStream aResultStream = null;

                        String sessionFile = new StringBuffer().append(m_sTimeoutPath).append(sKey).
                                                    append(TIMEOUT_FILE_EXTENSION).toString();
                        try
                        {
                            FileOutputStream aFile = new FileOutputStream(sessionFile);
                            aResultStream = new ObjectOutputStream(aFile);
                            aResultStream.writeObject(removedSession);

                            aResultStream.flush();
                            aResultStream.close();
                        }
                        // Exception handling/closing blocks for timeout session recording.
                        catch (NotSerializableException e)
                        {
                            e.printStackTrace();
                        }
                        catch (InvalidClassException e)
                        {
                            e.printStackTrace();
                        }
                        catch (Exception e)
                        {
                        }
                        try
                        {
                            aResultStream.close();
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                }
            }    // end of while loop

            // At specified time interval, do cleanups of pertinent directories
            // Cleanup interval is currently every hour.
            if (m_sTimeoutPath != null && --iLastRun <= 0)
            {
                iLastRun = DEFAULT_CLEANUP_INTERVAL;
                // iLastRun counts one-minute passes, so this runs about hourly and deletes files
                // older than 86400000 ms, which is 24 hours.
                cleanup(DEFAULT_TIMEOUT_LIFE);
            }

            if (removed > 0)
                System.runFinalization();   // run finalizers of the removed sessions
        }
    }


    /**
     * Builds a 12-character key from 6 random bytes. Each character lies between its base
     * character and base+15.
     */
    private static String generateContext( long context_timestamp)
    {
        final int MAX_STR_LEN = 12;
        final long byte_mask = 0xFF;

        char[] context_key = new char[MAX_STR_LEN];
        byte[] rnd = new byte[MAX_STR_LEN / 2];
        s_random.nextBytes(rnd);

        // Each byte is written as two characters, one per nibble, offset from a base character
        calculateContext(context_key, 0, (byte)(rnd[0] & byte_mask), 'c', 'j');
        calculateContext(context_key, 2, (byte)(rnd[1] & byte_mask), 'g', 'k');
        calculateContext(context_key, 4, (byte)(rnd[2] & byte_mask), 'K', 'a');
        calculateContext(context_key, 6, (byte)(rnd[3] & byte_mask), 'f', 'h');
        calculateContext(context_key, 8, (byte)(rnd[4] & byte_mask), 'b', 'd');
        calculateContext(context_key, 10, (byte)(rnd[5] & byte_mask), 'A', 'i');

        return new String(context_key);
    }



    private static void calculateContext(char[] context_key, int index,
                                         byte val, char a, char b)
    {
        // Sets 2 characters in the string using the two
        // nibbles in the byte sent.
        final int LOW_NIB = 0x0F;

        final int NUM_SHIFT = 4;

        // For val 0x3A with bases 'c' and 'j', the result is 'c'+3 = 'f' and 'j'+10 = 't'. The
        // byte cast and mask give the high nibble for negative bytes too, so 0xFA yields 15.
        int highnibble = (byte)(val >>> NUM_SHIFT) & LOW_NIB;
        int lownibble = val & LOW_NIB;
        int added = (byte)(a) + (byte)(highnibble);

        context_key[index] = (char)(added);

        // insert low nibble into lowest byte
        context_key[index + 1] = (char)((byte)(b) + lownibble);
    }



    /**
     * Generates a hash of the client's IP address, starting from
     * the given seed value.
     *
     * @param request       - the HTTP request
     * @param start_time    - the seed value of the hash
     */
    private static long generateHash(HttpServletRequest request, long start_time)
    {
        long hash = start_time;
        long temp_hash;

        String remoteAddr = request.getRemoteAddr();
        int addr_len = remoteAddr.length();

        // For address "12", '1' (0x31) becomes 0x62. Then 0x62 ^ '2' (0x32) = 0x50, which shifts
        // to 0xA0. A carry of 1 is added whenever bit 31 of the xor result is set. The same
        // address always gives the same value.
        for (int i = 0; i < addr_len; i++) {
            temp_hash = hash ^ remoteAddr.charAt(i);
            long carry = 0;
            if ((temp_hash & 0x80000000) != 0)
                carry = 1;

            hash =  (temp_hash << 1) + carry;
        }

        return hash;
    }

    /**
    * Generates the session cookie as a random decimal number
    *
    */
    public static String generateSessionCookie(HttpServletRequest request)
    {
        // 128 random bits written in decimal, at most 39 digits.
        return new BigInteger(128, s_random).toString();
    }

    /**
     * Cleanup old session files.
     */
    private void cleanup(long lifetime)
    {
        // Deletes .tmp files in the timeout directory whose age exceeds lifetime ms. Errors on any
        // file are ignored.
        if (m_sTimeoutPath != null)
        {
            try
            {
                // Generate a list of the files that match the filter in the session file directory
                File sesDir = new File(m_sTimeoutPath);
                String[] fileNames = sesDir.list();
                if (fileNames != null)
                {
                    int fileCount = fileNames.length;
                    long currentTime = System.currentTimeMillis();
                    File sessionFile;
                    for (int index = 0; index < fileCount; index++)
                    {
                        if (fileNames[index].endsWith(TIMEOUT_FILE_EXTENSION))
                        {
                            try
                            {
                                sessionFile = new File(m_sTimeoutPath + fileNames[index]);
                                if ((currentTime - sessionFile.lastModified()) > lifetime)
                                {
                                    sessionFile.delete();
                                }
                            } catch (Exception ex) {}
                        }
                    }
                }
            } catch (Exception ex) {}
        }
    }
}
