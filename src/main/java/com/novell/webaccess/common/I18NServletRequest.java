/*
 * Wraps a container HTTP request and passes most calls straight to it, but keeps its own
 * parameters, attributes, session and character encoding. Parameters are parsed lazily on first
 * access by getParametersFromRequest. The Cookie header is rewritten into query-string form, then
 * the query string and a form-encoded or XML POST body are merged into one table of String arrays.
 * The session cookie and the "User.context" parameter choose the session through the
 * SessionManager given to setSessionManager, so that must be set before parsing meets either.
 * Decoding uses getCharacterEncoding, which a session found from the cookie can change between the
 * cookie step and the query and body steps.
 */
package com.novell.webaccess.common;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/** I18NServletRequest wraps the container's HttpServletRequest object
*/
public class I18NServletRequest implements HttpServletRequest {
    /**
     * Cookie name whose value, after cookie parsing, names the session; it is looked up in the
     * merged parameter table like any other name.
     */
    public final static String SESSION_COOKIE_NAME = "NJSCN";
    /**
     * Splits a session cookie value into candidate cookies, e.g. "abc#def" gives the candidates
     * "abc" and "def".
     */
    public final static String SESSION_COOKIE_DELIM = "#";

    private static boolean sm_bCallGetCharacterEncoding = true;
    private static boolean sm_bCheckedForCharEncodingCall = false;

    /**
     * Every delegating method forwards to this object; it is set once in the constructor and never
     * replaced.
     */
    private HttpServletRequest m_req = null;
    /**
     * Created only when getCharacterEncoding is asked with no encoding set, then kept for later
     * calls.
     */
    private I18NLocale         m_locale = null;
    /**
     * Encoding used by decode for every key and value; null means it is derived from m_locale on
     * next use.
     */
    private String             m_sCharEncoding = null;
    /**
     * Parameter store mapping each name to a String array; null until first parameter access, and
     * it also collects cookie names.
     */
    private Hashtable          m_htParams = null;
    /**
     * Copy of m_htParams built by getParameterMap; set back to null whenever a parameter changes
     * so the next call rebuilds it.
     */
    private Map				   m_paramMap = null;
    /**
     * Attributes set through this wrapper; they shadow, but never write to, the container
     * request's attributes.
     */
    private Hashtable          m_attributes = new Hashtable();
    /**
     * Decoded path info, filled on the first getPathInfo call that sees a non-null value and
     * returned unchanged afterwards.
     */
    private String             m_sPathInfo = null;
    /**
     * Cookie value chosen for the current session; starts as the first candidate and may be
     * narrowed during parsing or by synchronizeSessionCookie.
     */
    private String             m_sSessionCookie=null;
    /**
     * Set only after an XML POST body has been parsed.
     */
    private boolean            m_bIsSoap = false;
    /**
     * Source of sessions for cookie lookup, "User.context" lookup and creation; must be set before
     * any of those happen.
     */
    private SessionManager     m_sessionManager = null;
    /**
     * Wrapper session, filled by parameter parsing, setI18NSession or getI18NServletSession(true).
     */
    private Session            m_session = null;
    /**
     * Reported by isRequestedSessionIdFromCookie; its negation is reported by both URL variants.
     */
    private boolean            m_bIsSessionFromCookie = false;
    /**
     * Only parameter parsing changes this flag, so it reads false until parameters are first
     * accessed.
     */
    private boolean            m_bIsSessionValid = false;
    /**
     * Session cookie candidates kept after parsing; a single-element array when the cookie had no
     * delimiter, null when there was no session cookie.
     */
    private String[]           m_cookieValues = null;
    /**
     * The two ends of a pipe; each getter creates its end lazily and connects it to the other end
     * if that exists.
     */
    private PipedOutputStream  m_xmlOut = null;
    private PipedInputStream   m_xmlIn = null;
    private InputStream        m_templateStream = null;

    protected static boolean    sm_bCheckedSetAttr   = false;
    protected static boolean    sm_bCallSetAttr      = true;

    /*----------------------------------------------------------
        I18NServletRequest Constructor

        @param hsr  HttpServletRequest

    ----------------------------------------------------------*/
    public I18NServletRequest(HttpServletRequest hsr) {
        // Only stores the request; no parsing happens until a parameter, session or encoding
        // method needs it.
        m_req = hsr;
    }

    /**
     * Gives callers the unwrapped request, bypassing this wrapper's own parameters, attributes and
     * session.
     */
    public HttpServletRequest getRootHttpServletRequest()
    {
    	return m_req;
    }
    /*----------------------------------------------------------
        getMethod()
    ----------------------------------------------------------*/
    public String getMethod() {
        return m_req.getMethod();
    }
    /*----------------------------------------------------------
        getRequestURI()
    ----------------------------------------------------------*/
    public String getRequestURI() {
        return m_req.getRequestURI();
    }

    /*----------------------------------------------------------
        getServletPath()
    ----------------------------------------------------------*/
    public String getServletPath() {
        return m_req.getServletPath();
    }

    /*----------------------------------------------------------
        getPathTranslated()
    ----------------------------------------------------------*/
    public String getPathTranslated() {
        return m_req.getPathTranslated();
    }

    /*----------------------------------------------------------
        getQueryString()
    ----------------------------------------------------------*/
    public String getQueryString() {
        // Raw query string as the container gives it; getQueryData decodes it separately into the
        // parameter table.
        return m_req.getQueryString();

    }

    /*----------------------------------------------------------
        getRemoteUser()
    ----------------------------------------------------------*/
    public String getRemoteUser() {
        return m_req.getRemoteUser();
    }

    /*----------------------------------------------------------
        getAuthType()
    ----------------------------------------------------------*/
    public String getAuthType() {
        return m_req.getAuthType();
    }

    /*----------------------------------------------------------
        getHeader()
    ----------------------------------------------------------*/
    public String getHeader(String name) {
        return m_req.getHeader(name);
    }

    /*----------------------------------------------------------
        getIntHeader()
    ----------------------------------------------------------*/
    public int getIntHeader(String name) {
        return m_req.getIntHeader(name);
    }

    /*----------------------------------------------------------
        getDateHeader()
    ----------------------------------------------------------*/
    public long getDateHeader(String name) {
        return m_req.getDateHeader(name);
    }

    /*----------------------------------------------------------
        getHeaderNames()
    ----------------------------------------------------------*/
    public Enumeration getHeaderNames() {
        return m_req.getHeaderNames();
    }
    /*----------------------------------------------------------
        getCookies()
    ----------------------------------------------------------*/
    public Cookie[] getCookies() {
        // Container-parsed cookies; getCookieData separately reads the same Cookie header into
        // parameters with its own rules.
        return m_req.getCookies();
    }

    /*----------------------------------------------------------
        getSession()
    ----------------------------------------------------------*/
    public HttpSession getSession(boolean bCreate) {
        // Returns this wrapper's own Session, not the container's; getWebAppSession reaches the
        // container session.
        return getI18NServletSession(bCreate);
    }

    /*----------------------------------------------------------
        getWebAppSession()
    ----------------------------------------------------------*/
    public HttpSession getWebAppSession(boolean bCreate) {
        return m_req.getSession(bCreate);
    }

    /*----------------------------------------------------------
        getRequestedSessionId()
    ----------------------------------------------------------*/
    public String getRequestedSessionId() {
        return m_req.getRequestedSessionId();
    }
    /*----------------------------------------------------------
        isRequestedSessionIdFromCookie()
    ----------------------------------------------------------*/
    public boolean isRequestedSessionIdFromCookie() {
        // False until setSessionByCookie is called or parsing finds a cookie session with no
        // "User.context" parameter.
        return m_bIsSessionFromCookie;
    }

    /*----------------------------------------------------------
        isRequestedSessionIdValid()
    ----------------------------------------------------------*/
    public boolean isRequestedSessionIdValid() {
        // True only when parsing matched a session by cookie or by "User.context"; an unknown
        // "User.context" sets it back to false.
        return m_bIsSessionValid;
    }

    /*----------------------------------------------------------
        getContentLength()
    ----------------------------------------------------------*/
    public int getContentLength() {
        // Declared body length; parsePostData reads exactly this many bytes and skips the body
        // when it is zero or negative.
        return m_req.getContentLength();
    }
    /*----------------------------------------------------------
        getContentType()
    ----------------------------------------------------------*/
    public String getContentType() {
        return m_req.getContentType();
    }
    /*----------------------------------------------------------
        getProtocol()
    ----------------------------------------------------------*/
    public String getProtocol() {
        return m_req.getProtocol();
    }
    /*----------------------------------------------------------
        getScheme()
    ----------------------------------------------------------*/
    public String getScheme() {
        return m_req.getScheme();
    }
    /*----------------------------------------------------------
        getServerName()
    ----------------------------------------------------------*/
    public String getServerName() {
        return m_req.getServerName();
    }
    /*----------------------------------------------------------
        getServerPort()
    ----------------------------------------------------------*/
    public int getServerPort() {
        return m_req.getServerPort();
    }

    /*----------------------------------------------------------
        getRemoteAddr()
    ----------------------------------------------------------*/
    public String getRemoteAddr() {
        return m_req.getRemoteAddr();
    }
    /*----------------------------------------------------------
        getRemoteHost()
    ----------------------------------------------------------*/
    public String getRemoteHost() {
        return m_req.getRemoteHost();
    }
    /*----------------------------------------------------------
        getAttribute()
        Falls back to the container's own request attributes,
        which its request dispatcher reads through this request
    ----------------------------------------------------------*/
    public Object getAttribute(String name) {
        // Local attributes win. Removing a local attribute makes the container's value of the same
        // name visible again.
        Object value = m_attributes.get (name);
        return (value != null ? value : m_req.getAttribute(name));
    }


    /*----------------------------------------------------------
        getReader()
    ----------------------------------------------------------*/
    public BufferedReader getReader() throws IOException {
        // getParametersFromRequest reads form and XML POST bodies through getInputStream, so after
        // the first parameter access the body has already been consumed.
        return m_req.getReader();
    }

    /*----------------------------------------------------------
        getInputStream()
    ----------------------------------------------------------*/
    public ServletInputStream getInputStream() throws IOException {
        return m_req.getInputStream();
    }

    /*----------------------------------------------------------
        getParameterMap()
    ----------------------------------------------------------*/
    public Map getParameterMap(){

    	// Rebuilt when null or empty, so a request with no parameters makes a new empty map on
    	// every call. The map holds the same String arrays as m_htParams, not copies.
    	if (m_paramMap == null || m_paramMap.isEmpty())
    	{
    		if (m_htParams == null) {
    			m_htParams = getParametersFromRequest();
    		}
    		m_paramMap = new HashMap();
    		Enumeration paramNames = null;
    		paramNames= m_htParams.keys();
    		while (paramNames.hasMoreElements()) {
    	        String paramName = (String) paramNames.nextElement();
    	        m_paramMap.put(paramName,m_htParams.get(paramName));
    		}
    	}
    	return m_paramMap;
    }


    public StringBuffer getRequestURL(){
		StringBuffer url = new StringBuffer();
        url.append(getScheme())
           .append("://")
           .append(getServerName())
           .append(':')
           .append(getServerPort())
           .append(getRequestURI());
        return url;
	}

    /*----------------------------------------------------------
        setI18NSession
    ----------------------------------------------------------*/
    public void setI18NSession(Session session) {
        m_session = session;
    }

    /*----------------------------------------------------------
        getI18NServletSession
    ----------------------------------------------------------*/
    public Session getI18NServletSession() {
        // Creates the session through the SessionManager when none is present yet.
        return getI18NServletSession(true);
    }

    /*----------------------------------------------------------
        getI18NServletSession
    ----------------------------------------------------------*/
    public Session getI18NServletSession(boolean bCreate) {
        // Does not parse parameters first, so a session found from the cookie or "User.context" is
        // only present if parameters were already accessed. With bCreate false the result may be
        // null.
        if (bCreate && m_session == null )
            m_session = m_sessionManager.getSession(this, "x");

        return m_session;
    }

    /*--------------------------------------------------------
      setAttribute(String name, Object value)

      Adds an attribute to this servlet request

      @param name  attribute name
      @param value attribute value
    --------------------------------------------------------*/
    public void setAttribute(String name, Object value) {
        // Hashtable rejects null names and values with a NullPointerException, so passing a null
        // value does not remove an attribute.
        m_attributes.put (name, value);
    }

    /*--------------------------------------------------------
      removeAttribute(String name)

      Removes an attribute from this servlet request

      @param name  attribute name
    --------------------------------------------------------*/
    public void removeAttribute(String name) {
        m_attributes.remove (name);
    }

    /*--------------------------------------------------------
      getAttributeNames()

      returns an enumeration of attribute names in this
      servlet request
    --------------------------------------------------------*/
    public Enumeration getAttributeNames() {
        // Lists only locally set attributes, even though getAttribute also returns the
        // container's.
        return m_attributes.keys();
    }
    /*----------------------------------------------------------
        isRequestedSessionIdFromUrl()
    ----------------------------------------------------------*/
    public boolean isRequestedSessionIdFromUrl() {
        // Both URL variants are the negation of the cookie flag, so before parsing they report
        // true.
        return !isRequestedSessionIdFromCookie();
    }

    /*----------------------------------------------------------
      isRequestedSessionIdFromURL()
    ----------------------------------------------------------*/
    public boolean isRequestedSessionIdFromURL() {
        return !isRequestedSessionIdFromCookie();
    }

    /*----------------------------------------------------------
        getSession()
    ----------------------------------------------------------*/
    public HttpSession getSession() {
        return getI18NServletSession(true);
    }

    /*----------------------------------------------------------
        getWebAppSession()
    ----------------------------------------------------------*/
    public HttpSession getWebAppSession() {
        return m_req.getSession(true);
    }

    /*----------------------------------------------------------
       getRealPath()
       Returns a String containing the real path for a given
       virtual path
    ----------------------------------------------------------*/
    public String getRealPath(String path)
    {
        return m_req.getRealPath(path);
    }

    /*----------------------------------------------------------
       getHeaders(String name)
       Returns all the values of the specified request
       header as an Enumeration of String objects.
    ----------------------------------------------------------*/
    public Enumeration getHeaders(String name)
    {
        return m_req.getHeaders(name);
    }

    /*----------------------------------------------------------
      getContextPath()
      Returns the portion of the request URI that indicates
      the context of the request
    ----------------------------------------------------------*/
    public String getContextPath()
    {
        return m_req.getContextPath();
    }

    /*----------------------------------------------------------
      isUserInRole(String)
      Returns a boolean indicating whether the authenticated user
      is included in the specified logical "role".
    ----------------------------------------------------------*/
    public boolean isUserInRole(String role)
    {
        return m_req.isUserInRole(role);
    }

    /*----------------------------------------------------------
      getUserPrincipal()
      Returns a java.security.Principal object containing the
      name of the current authenticated user.
    ----------------------------------------------------------*/
    public Principal getUserPrincipal()
    {
        return m_req.getUserPrincipal();
    }

    /*----------------------------------------------------------
      Returns the prefered Locale that the client will accept
      content in, based on the Accept-Language header.
      If the client request doesnot provide an Accept-Language
      header, this method returns the default locale for the
      server.
    ----------------------------------------------------------*/
    public Locale getLocale()
    {
        return m_req.getLocale();
    }
    /*---------------------------------------------------------
      Returns the Locales that are acceptable to the client
      based on the Accept-Language header. The elements of the
      enumeration are in order of preference (highest first).
      If the client request doesnot provide an Accept-Language
      header, this method returns Enumeration containing one
      Locale, the default Locale for the server
    ---------------------------------------------------------*/
    public Enumeration getLocales()
    {
        return m_req.getLocales();
    }
    /*--------------------------------------------------------
      Returns a boolean indicating whether the request
      was made using a secure channel such as HTTPS.
    ---------------------------------------------------------*/
    public boolean isSecure()
    {
        return m_req.isSecure();
    }
    /*---------------------------------------------------------
      Returns a RequestDispatcher which acts as a wrapper for
      the resource located at the given path.
    ----------------------------------------------------------*/
    public RequestDispatcher getRequestDispatcher(String path)
    {
        return m_req.getRequestDispatcher(path);
    }

    /*----------------------------------------------------------
        Indicates how the user's session id was recieved.
    ----------------------------------------------------------*/
    void setSessionByCookie(boolean b) {
        // Package-private; overrides whatever parsing decided about the session id's source.
        m_bIsSessionFromCookie = b;
    }


    /*----------------------------------------------------------
        getCharacterEncoding()
    ----------------------------------------------------------*/
    public String getCharacterEncoding() {
        // The first call fixes the encoding: an I18NLocale built from this request supplies the
        // charset unless setCharacterEncoding ran earlier. Later calls return the cached value.
        if (m_sCharEncoding == null) {
            if (m_locale == null) {
                m_locale = new I18NLocale(this);
            }
            m_sCharEncoding = m_locale.getCharset();
        }
        return m_sCharEncoding;
    }

    /*----------------------------------------------------------
        setCharacterEncoding()
    ----------------------------------------------------------*/
    public void setCharacterEncoding(String sCharEncoding) {
        // Replaces any cached encoding. Passing null makes the next getCharacterEncoding ask
        // m_locale again, which is reused if it already exists.
        m_sCharEncoding = sCharEncoding;
    }

    /*----------------------------------------------------------
        setSessionManager
    ----------------------------------------------------------*/
    public void setSessionManager(SessionManager manager) {
        m_sessionManager = manager;
    }

    /*----------------------------------------------------------
        getPathInfo()
        The URL Decoded path info is returned from this function
    ----------------------------------------------------------*/
    public String getPathInfo() {
        // Decodes a copy of the path info bytes, made with the platform default charset, using the
        // request encoding, e.g. "/a%20b" becomes "/a b". Once cached, later changes in the
        // container value are not seen.
        String sPathInfo = m_req.getPathInfo();
        if (sPathInfo != null && m_sPathInfo == null) {
            byte[] bBuf = null;
            bBuf = sPathInfo.getBytes();
            // decode rewrites bBuf in place, which is safe here because getBytes returned a fresh
            // array.
            m_sPathInfo = decode(bBuf, 0, bBuf.length);
        }
        return m_sPathInfo;
    }
    /*------------------------------------
        setTemplateStream
    ------------------------------------*/
    public void setTemplateStream (InputStream stream) {
        m_templateStream = stream;
    }
    /*------------------------------------
        getTemplateStream
    ------------------------------------*/
    InputStream getTemplateStream () {
        return (m_templateStream);
    }
    /*-----------------------------------------------------
        setXmlInputStream
    ------------------------------------------------------*/
    public void setXmlInputStream(InputStream stream) {
        // Kept as the "XMLStream" attribute, so it shows in getAttributeNames and setAttribute or
        // removeAttribute can replace or drop it.
        m_attributes.put ("XMLStream", stream);
    }
    /*------------------------------------
        getXmlInputStream
    ------------------------------------*/
    InputStream getXmlInputStream() {
        // Null when no stream was set; throws ClassCastException if that attribute was replaced by
        // something that is not an InputStream.
        return ((InputStream) m_attributes.get ("XMLStream"));
    }

    /*----------------------------------------------------------
        setParameter
        Sets a single name-value pair. Does not support collisions
    ----------------------------------------------------------*/
    public void setParameter(String sName, String sValue) {
        // Parses first so the lazy parse cannot later overwrite this value. Replaces every
        // existing value with one, stores null as "", and ignores a null name.
        String[] aValues = null;
        if (m_htParams == null) {
            m_htParams = getParametersFromRequest();
        }
        if (sName != null) {
            if (sValue == null) {
                sValue = "";
            }
            aValues = new String[1];
            aValues[0] = sValue;
            m_htParams.put(sName, aValues);
            m_paramMap = null;
        }
    }

    /*----------------------------------------------------------
        removeParameter
        Removes the key/value pair for the given name
    ----------------------------------------------------------*/
    public void removeParameter(String sName) {
        // Hashtable.remove throws a NullPointerException for a null name.
        if (m_htParams == null) {
            m_htParams = getParametersFromRequest();
        }
        m_htParams.remove(sName);
        m_paramMap = null;
    }

    /*----------------------------------------------------------
        getParameter
        Returns all values for the given parameter name,
        joined with commas
    ----------------------------------------------------------*/
    public String getParameter(String sName) {
        // Joins all values with commas, e.g. ["red","blue"] gives "red,blue"; an unknown name
        // gives null.
        String[] aValues = null;
        String sValue = null;

        if (m_htParams == null) {
            m_htParams = getParametersFromRequest();
        }
        aValues = (String[])m_htParams.get(sName);
        if (aValues == null) {
            return null;
        }
        sValue = aValues[0];
        for (int i=1; i < aValues.length; i++) {
            sValue += "," + aValues[i];
        }
        return sValue;
    }

    /*----------------------------------------------------------
        getParameterValues
        Returns all the values of the given parameter as an
        array of String objects.
    ----------------------------------------------------------*/
    public String[] getParameterValues(String sName) {
        if (m_htParams == null) {
            m_htParams = getParametersFromRequest();
        }
        // Returns the stored array itself, so changes made by the caller change the parameter for
        // later readers.
        return (String[])m_htParams.get(sName);
    }
    /*----------------------------------------------------------
        getParameterNames
        Returns an enumeration of String objects containing the
        names of the parameters contained in this request.
    ----------------------------------------------------------*/
    public Enumeration getParameterNames() {
        if (m_htParams == null) {
            m_htParams = getParametersFromRequest();
        }
        return m_htParams.keys();
    }


    /*----------------------------------------------------------
        getParametersFromRequest collects the parameters from the
        cookies, the query string and the POST body, and picks
        up the session they refer to
    ----------------------------------------------------------*/
    private Hashtable getParametersFromRequest()
    {
        String[] aCookieValues  = null;
        Hashtable hEncodedHash  = new Hashtable();
        Hashtable hParaHash     = null;

        // With no method nothing is parsed and no session is sought; this also keeps
        // getContentData from being reached with a null method.
        if (getMethod() == null) {
            return hEncodedHash;
        }

        // Cookies go first into the same table, so cookie names become parameters and query or
        // body values of the same name are appended after them.
        getCookieData(hEncodedHash);
        aCookieValues   = (String[]) hEncodedHash.get(SESSION_COOKIE_NAME);

        if (aCookieValues != null)
        {
            // Only the first value of the session cookie is used. StringTokenizer skips empty
            // tokens, so "#abc" gives ["abc"]; a value of delimiters only yields no tokens and the
            // original value is kept.
            if (aCookieValues[0].indexOf(SESSION_COOKIE_DELIM) != -1) {
                String sSessionCookie = aCookieValues[0];
                Vector vCookieVals = new Vector();
                StringTokenizer stParser = null;
                int i = 0;
                stParser = new StringTokenizer(sSessionCookie, SESSION_COOKIE_DELIM);
                while (stParser.hasMoreTokens()) {
                    vCookieVals.addElement(stParser.nextToken());
                    i++;
                }
                if (i > 0) {
                    aCookieValues = new String[i];
                    for (i=0; i < aCookieValues.length; i++) {
                         aCookieValues[i] = (String) vCookieVals.elementAt(i);
                    }
                }
            }

            // The first candidate is chosen provisionally; a later "User.context" match may pick
            // another.
            setSessionCookie(aCookieValues[0]);
            m_session = m_sessionManager.getSessionByCookie(aCookieValues[0]);
            if (m_session!=null) {
                m_bIsSessionValid = true;
                String cookieCharset = m_session.getCharacterEncoding();
                // Changing the encoding here, before the query and body are parsed, makes their
                // values decode with the session's charset; cookie values were already decoded
                // with the earlier one.
                if (cookieCharset!=null) {
                    setCharacterEncoding(cookieCharset);
                }
            }
        }
        m_cookieValues = aCookieValues;
        // Order is cookies, then query, then body, so for "?a=1" and body "a=2" the table holds a
        // = ["1","2"].
        getQueryData (hEncodedHash);
        hParaHash = getContentData(hEncodedHash);
        // Only the first "User.context" value is used, and its session replaces any found from the
        // cookie.
        String[] aUserContext = (String[])hParaHash.get("User.context");
        if (aUserContext != null) {
            String context = aUserContext[0];
            Session session = m_sessionManager.getSessionById(context);
            if (session != null) {
                m_bIsSessionValid = true;
                m_session = session;

                if (aCookieValues != null) {
                     // Picks the candidate cookie that maps to the same session; if none does, the
                     // provisional first candidate stays.
                     for (int i=0; i<aCookieValues.length; i++) {
                         if (m_sessionManager.getSessionByCookie(aCookieValues[i]) == session) {
                             setSessionCookie(aCookieValues[i]);
                             break;
                         }
                     }
                }
            }
            else {
                // m_session is not cleared here, so a session already found by cookie stays while
                // the flag reads false.
                m_bIsSessionValid = false;
            }
        }else if(m_session!=null){
            // With no "User.context" but a cookie session, its id is added as that parameter so
            // later readers see it, and the id is marked as coming from the cookie.
            String[] aSessionId = new String[1];
            aSessionId[0] = m_session.getId();
            hParaHash.put("User.context",aSessionId);
            m_bIsSessionFromCookie = true;
        }
        return hParaHash;
    }

    /**
     * Selects the stored candidate equal to the session's own cookie value and leaves the current
     * choice when none matches or the session has no cookie. m_cookieValues is only filled by
     * parameter parsing, so this relies on that having run with a session cookie.
     */
    void synchronizeSessionCookie (Session session){
        String cookieval = session.getSessionCookie();
        if(cookieval!=null){
            for(int i=0;i<m_cookieValues.length;i++){
                if(cookieval.equals(m_cookieValues[i])){
                    setSessionCookie(m_cookieValues[i]);
                    return;
                }
            }
        }
    }

    public String getSessionCookie() {
        return m_sSessionCookie;
    }

    public void setSessionCookie(String sSessionCookie) {
        m_sSessionCookie=sSessionCookie;
    }

    String[] getCookieValues() {
        return m_cookieValues;
    }

    /**
     * Rewrites the Cookie header into query-string form and parses it into hEncodedHash; with no
     * header the table is returned unchanged.
     */
    protected Hashtable getCookieData(Hashtable hEncodedHash)
    {
        String sCookieHeader = getHeader("Cookie");
        if (sCookieHeader != null)
        {
            try
            {
                byte[] cookies  = null;
                byte[] bTarget  = null;
                try {
                    // ISO-8859-1 maps each char to one byte, so the byte count equals the header
                    // length.
                    cookies = sCookieHeader.getBytes("ISO-8859-1");
                }
                catch(UnsupportedEncodingException ux) {
                    /*
                     * Platform might not understand set encoding what then?
                     */
                    cookies = sCookieHeader.getBytes();
                }
                // Each input byte becomes at most three output bytes, so three times the length
                // always fits.
                bTarget     = new byte[sCookieHeader.length() * 3];
                int j       = 0;
                int i       = 0;
                // Rewrite the cookie header into query string form
                while (i < cookies.length) {
                    // A literal '&' becomes "%26" so it stays inside the cookie value instead of
                    // splitting a pair.
                    if ( cookies[i] == '&' ) {
                        bTarget[j++] = '%';
                        bTarget[j++] = '2';
                        bTarget[j++] = '6';
                        i++;
                        continue;
                    }

                    // The cookie separator "; " becomes '&', dropping at most one following space,
                    // e.g. "a=1; b=2" gives "a=1&b=2".
                    if ( cookies[i] == ';' ) {
                        bTarget[j++] = '&';
                        i++;
                        if (i < cookies.length && cookies[i] == ' ') {
                            i++;
                        }
                        continue;
                    }

                    // '%' and '+' are escaped so decode restores them literally rather than
                    // treating them as escapes or spaces.
                    if ( cookies[i] == '%' ) {
                        bTarget[j++] = '%';
                        bTarget[j++] = '2';
                        bTarget[j++] = '5';
                        i++;
                        continue;
                    }

                    if ( cookies[i] == '+' ) {
                        bTarget[j++] = '%';
                        bTarget[j++] = '2';
                        bTarget[j++] = 'B';
                        i++;
                        continue;
                    }

                    // A space becomes '+', which decode turns back into a space.
                    if (cookies[i] == ' ') {
                        bTarget[j++] = '+';
                        i++;
                        continue;
                    }
                    bTarget[j++] = cookies[i++];
                }

                // Only the first j bytes hold rewritten data; the rest of bTarget is unused.
                return parseKeyValues(bTarget, j, hEncodedHash);
            }
            catch (IllegalArgumentException e) {
                throw e;
            }
        }
        return hEncodedHash;
    }

    /**
     * Uses platform-default bytes of the query string; percent escapes are then decoded with the
     * request encoding. A null query string leaves the table unchanged.
     */
    protected Hashtable getQueryData(Hashtable hEncodedHash) {
        String sOriginal = getQueryString();
        if (sOriginal != null)
        {
            try
            {
                byte[] bTarget  = null;
                bTarget         = sOriginal.getBytes();
                return parseKeyValues(bTarget, bTarget.length, hEncodedHash);
            }
            catch (IllegalArgumentException e) {
                throw e;
            }
        }
        return hEncodedHash;
    }
    /**
     * Every path returns the same table that was passed in, filled further or unchanged. Only a
     * method exactly equal to "POST" has its body read.
     */
    protected Hashtable getContentData(Hashtable hEncodedHash) {
        /*
         * Parse POST data -
         */
        Hashtable    hParaHash    = hEncodedHash;
        if (getMethod().equals("POST"))
        {
            String sContentType = getContentType();
            if(sContentType != null)	{
                // A form-urlencoded type, compared case-insensitively, or a type that itself
                // begins with "CONTENT-TYPE" is parsed as key=value pairs.
                if (    sContentType.toLowerCase().startsWith("application/x-www-form-urlencoded")
                     || sContentType.toUpperCase().startsWith("CONTENT-TYPE"))	{
                    try {
                        // On any exception the table keeps only the cookie and query parameters.
                        hParaHash   =  parsePostData(getContentLength(), getInputStream(), hEncodedHash);
                   }
                   catch (Exception e) {
                   /*
                    * there is no body, or it cannot be read, then we have only
                    * the query string parameters
                    */
                    }
                }
                else if (sContentType.toLowerCase().startsWith("text/xml")) {  /* XMLHTTP object */
                    try 
                    {
                        Hashtable hXmlHash = parseXMLData (getContentLength(), getInputStream());
                        Enumeration htNames = null;
                        String sName = null;

                        htNames = hXmlHash.keys();

                        while (htNames.hasMoreElements()) {
                            sName = (String)htNames.nextElement();
                            String[] aValue = new String[1];
                            aValue[0]       = (String)hXmlHash.get(sName);
                            // Each XML property becomes a one-element array that replaces, rather
                            // than appends to, a cookie or query value of the same name.
                            hEncodedHash.put(sName, aValue);
                        }
                        return hEncodedHash;
                    }
                    catch (Exception e) {
                        /*
                         *  Incorrect XML Data
                         */
                        e.printStackTrace();
                    }
                }
            }
        }

        return hParaHash;
    }

    /*----------------------------------------------------------
        parsePostData()
    ----------------------------------------------------------*/
    private Hashtable parsePostData(int iLength, ServletInputStream in, Hashtable hEncodedHash)
    {
        // Reads exactly iLength bytes in chunks of at most 8192, then parses them as key=value
        // pairs into hEncodedHash.
        int iRead    = 0;
        int iCounter = 0;
        byte[] bTarget = null;
        // An unknown (-1) or zero length means no body is read and no body parameters are added.
        if (iLength <= 0)	{
            return hEncodedHash;
        }

        iCounter = 0;
        try {
            byte[] bBuf = new byte[Math.min(iLength, 8192)];
            ByteArrayOutputStream bos = new ByteArrayOutputStream(bBuf.length);
            do {
                // Never asks for more than the bytes still due, e.g. a length of 20000 is read as
                // 8192, 8192 and 3616.
                iRead = in.read(bBuf, 0, Math.min(bBuf.length, iLength - iCounter));
                if (iRead > 0) {
                    bos.write(bBuf, 0, iRead);
                    iCounter += iRead;
                }
                else {
                    // Hitting the end of the stream before iLength bytes counts as failure: the
                    // partial body is dropped and the table is returned without body parameters.
                    throw new IOException();
                }
            } while ((iLength - iCounter) > 0);
            bTarget = bos.toByteArray();
        }
        catch (IOException e) {
            System.out.println("IOException");
            System.out.println(e.getMessage());
            e.printStackTrace();
            return hEncodedHash;
        }
        return parseKeyValues(bTarget, bTarget.length, hEncodedHash);
    }
    /*----------------------------------------------------------
        parseXMLData()
    ----------------------------------------------------------*/
    private Hashtable parseXMLData (int iLength, ServletInputStream in) {
        // Fills a Properties table from the XML stream through XmlProperties.xmlToProperties with
        // "utf-8".
        Properties    prop = new Properties ();
        XmlProperties.xmlToProperties (in, prop, "utf-8");
        // Set only when xmlToProperties returns, so a failure during parsing leaves the flag
        // false.
        m_bIsSoap = true;  

        return (prop);
    }

    public boolean isSoap()
        {

      // False until parameters have been parsed from a text/xml POST body.
      return m_bIsSoap;
    }
    /*----------------------------------------------------------
        parseKeyValues()
    ----------------------------------------------------------*/
    protected Hashtable parseKeyValues(byte[] bTarget, int iLength, Hashtable htHash)
    {
        // Splits bTarget up to iLength into '&'-separated pairs and adds them to htHash, decoding
        // keys and values in place inside bTarget.
        String
            sKeyName  = null,
            sKeyValue = null;
        int
            i         = 0,
            iKeyStart = 0,
            iKeyEnd	  = 0,
            iVal      = 0;
        String[]
            aValues   = null;

        if (bTarget == null) // if there are no values
            return htHash;

        i = 0;

        /******************************************************
         Walk through the byte array, splitting it into
         key=value pairs separated by '&'. A key without '='
         gets an empty value
         *****************************************************/
        while (i < iLength)
        {
            iKeyStart = i;
            // A key ends at the first '=' or '&', so "flag&x=1" gives flag = [""] and "=v" gives
            // the empty key "".
            while(i<iLength && bTarget[i] != '=' && bTarget[i] != '&')
            {
                i++;
            }
            sKeyName  = decode(bTarget, iKeyStart, i - iKeyStart);
            if ( i<iLength && bTarget[i] == '=') {// consume the '=',
                i++;
            }
            iKeyStart = i;
            // The value runs to the next '&', so later '=' signs stay in it: "a=b=c" gives a =
            // ["b=c"].
            while(i<iLength && bTarget[i] != '&')
            {
                i++;
            }

            sKeyValue = decode(bTarget, iKeyStart, i - iKeyStart);
            if ( i<iLength && bTarget[i] == '&') {// consume the '&',
                i++;
            }
            // a repeated key collects all its values in an array
            if (htHash.containsKey(sKeyName))
            {
                aValues = (String[])htHash.get(sKeyName);
                String[] holdValues = new String[aValues.length + 1];
                for (iVal=0; iVal<aValues.length; iVal++)
                {
                    holdValues[iVal] = aValues[iVal];
                }
                holdValues[aValues.length] = sKeyValue;
                aValues = holdValues;
            }
            else
            {
                aValues = new String[1];
                aValues[0] = sKeyValue;
            }
            htHash.put(sKeyName, aValues);
        }
        return htHash;
    }

    /*----------------------------------------------------------
      AddHttpParam
      Adds a parameter to an already established hashtable
    ----------------------------------------------------------*/
    public void AddHttpParam(String name, String value)
    {
      // Appends to existing values, unlike setParameter, and stores a null value as a null
      // element. Parses first so the lazy parse cannot overwrite the addition.
      String []data     = null;
      String []newData  = null;
      if (m_htParams == null) {
          m_htParams = getParametersFromRequest();
      }
      if (m_htParams.containsKey(name)) {
          data = (String [])m_htParams.get(name);
          newData=new java.lang.String[data.length+1];
          for (int i=0;i<data.length;i++)
                newData[i]=data[i];
          newData[data.length] = value;
      }
      else {
          newData = new java.lang.String[1];
          newData[0]=value;
      }
      m_htParams.put(name,newData);
      m_paramMap = null;
    }

    /*----------------------------------------------------------
        decode()
    ----------------------------------------------------------*/
    protected String decode(byte[] bTarget, int iOffset, int iLength) {
        // Decodes in place: '+' becomes a space, %XX one byte and %uXXXX a character converted to
        // bytes in the request encoding. The rewritten range is then read as a String in that
        // encoding, e.g. "a+b%41" gives "a bA".
        int iSource = iOffset;
        int iTarget = iOffset;
        int iChar   = 0;
        int iEnd    = iOffset + iLength;

        for (int i=0; i<iLength; i++) {

            /*
             * URL-decode in place: '+' becomes a space, %XX a byte and
             * %uXXXX a character encoded in the request's charset.
             */
            switch (bTarget[iSource])
            {
                case '+':
                    bTarget[iTarget] = (byte)' ';
                    break;
                case '%':
                    // Check to see if it is Unicode
                    if (iSource + 1 < iEnd && bTarget[iSource + 1] == (byte)'u') {
                        if (iSource + 5 >= iEnd) {
                            bTarget[iTarget] = bTarget[iSource];
                            break;
                        }
                        char c2Byte = 0;
                        int  i2Byte = 0;
                        c2Byte = (char)(Character.digit((char)bTarget[iSource + 2], 16) * 16 +
                            Character.digit((char)bTarget[iSource + 3], 16) & 0xFF);

                        i2Byte |= c2Byte;
                        i2Byte = i2Byte << 8;

                        c2Byte = (char)(Character.digit((char)bTarget[iSource + 4], 16) * 16 +
                                        Character.digit((char)bTarget[iSource + 5], 16) & 0xFF);

                        i2Byte |= c2Byte;
                        i2Byte  = i2Byte & 0x0000ffff;

                        // The two hex pairs form a 16-bit char, e.g. "%u00E9" gives 0xE9, which in
                        // UTF-8 writes the bytes C3 A9.
                        String sTemp = new Character((char)i2Byte).toString();
                        try {
                            byte[] bTemp = sTemp.getBytes(getCharacterEncoding());
                            for (int j=0; j < bTemp.length; j++) {
                                bTarget[iTarget++] = bTemp[j];
                            }
                            // Steps back one because the loop's own increment follows the bytes
                            // just written.
                            iTarget--;
                        }
                        catch (UnsupportedEncodingException enc) {
                            System.out.println("Unsupported Encoding Exception" + "(" + getCharacterEncoding() + ")");
                        }
                        iSource += 5;
                        i+=5;
                    }
                    else if (iSource + 2 >= iEnd) {
                        bTarget[iTarget] = bTarget[iSource];
                    }
                    else { /*
                            * (d+)=  '0'==48    'A'==65   'Z'==90
                            *         'a'==97    'f'==102
                            */
                        iChar = Character.digit((char)bTarget[iSource + 1], 16) * 16 +
                                Character.digit((char)bTarget[iSource + 2], 16);

                        i+=2;
                        iSource+=2;
                        bTarget[iTarget] = (byte)iChar;
                    }
                    break;
                default:
                    bTarget[iTarget] = bTarget[iSource];
            }
            iSource++;
            iTarget++;
        }  // end for
        String retval = null;
        try {
            // Builds the string only from bytes written in this range, which may now be shorter
            // than iLength.
            retval = new String(bTarget, iOffset, iTarget - iOffset, getCharacterEncoding());
        }
        catch (UnsupportedEncodingException enc) {
            System.out.println("Unsupported Encoding Exception" + "(" + getCharacterEncoding() + ")");
        }
        catch (ArrayIndexOutOfBoundsException e) {
            // Falls back to the platform default charset for the same byte range.
            retval = new String(bTarget, iOffset, iTarget - iOffset);
        }
        return retval;
    }

    /**
     * Whichever end of the pipe is requested second connects the pair, so the two getters may be
     * called in either order.
     */
    public PipedOutputStream getXMLOutputStream () {
        if (m_xmlOut == null) {
              m_xmlOut = new PipedOutputStream ();
              if (m_xmlIn != null) {
                  try {
                      m_xmlOut.connect (m_xmlIn);
                  }
                  catch (IOException ioex) {
                      ioex.printStackTrace ();
                  }
              }
        }
        return (m_xmlOut);
    }

    /**
     * Java piped streams are meant for a writer thread and a reader thread; doing both on one
     * thread can block once the pipe buffer fills.
     */
    public PipedInputStream getXMLInputStream () {
        if (m_xmlIn == null) {
            m_xmlIn = new PipedInputStream ();
            if (m_xmlOut != null) {
                try {
                    m_xmlIn.connect (m_xmlOut);
                }
                catch (IOException ioex) {
                    ioex.printStackTrace ();
                }
            }
        }
        return (m_xmlIn);
    }

    /*----------------------------------------------------------
        Servlet 3.0 - 4.0 methods, passed on to the wrapped request
    ----------------------------------------------------------*/
    public boolean authenticate(HttpServletResponse res) throws IOException, ServletException {
        // From here on each method forwards to the container request and ignores this wrapper's
        // own parameters, attributes and session.
        return m_req.authenticate(res);
    }

    /**
     * Changes the container session's id; m_session and the wrapper's session cookie are not
     * touched.
     */
    public String changeSessionId() {
        return m_req.changeSessionId();
    }

    public AsyncContext getAsyncContext() {
        return m_req.getAsyncContext();
    }

    public long getContentLengthLong() {
        // parsePostData uses the int length from getContentLength, not this value.
        return m_req.getContentLengthLong();
    }

    public DispatcherType getDispatcherType() {
        return m_req.getDispatcherType();
    }

    public String getLocalAddr() {
        return m_req.getLocalAddr();
    }

    public String getLocalName() {
        return m_req.getLocalName();
    }

    public int getLocalPort() {
        return m_req.getLocalPort();
    }

    /**
     * Parts come from the container; getContentData reads only form-urlencoded and text/xml
     * bodies, so multipart fields are not in this wrapper's parameters.
     */
    public Part getPart(String name) throws IOException, ServletException {
        return m_req.getPart(name);
    }

    public Collection<Part> getParts() throws IOException, ServletException {
        return m_req.getParts();
    }

    public int getRemotePort() {
        return m_req.getRemotePort();
    }

    public ServletContext getServletContext() {
        return m_req.getServletContext();
    }

    public boolean isAsyncStarted() {
        return m_req.isAsyncStarted();
    }

    public boolean isAsyncSupported() {
        return m_req.isAsyncSupported();
    }

    public void login(String user, String password) throws ServletException {
        m_req.login(user, password);
    }

    public void logout() throws ServletException {
        m_req.logout();
    }

    public AsyncContext startAsync() {
        return m_req.startAsync();
    }

    /**
     * The given objects are passed through unchanged, so a caller who wants this wrapper in the
     * async context must pass it as req.
     */
    public AsyncContext startAsync(ServletRequest req, ServletResponse res) {
        return m_req.startAsync(req, res);
    }

    public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws IOException, ServletException {
        return m_req.upgrade(handlerClass);
    }
}
