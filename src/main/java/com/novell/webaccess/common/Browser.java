package com.novell.webaccess.common;

// This class is used to gather up all the information
// known about a browser based on the user agent header.
// The object has default values when created and
// does string parsing in the constructor based on
// the user agent header information.

// Current tags are valid for BrowserName:
// NSN    Netscape
// MOZILLA    Mozilla
// MSIE   Microsoft Internet Explorer
// OPERA  Opera
// UP.BROWSER  UP.Browser
// PROXINET  ProxiNet
// AVANTGO  AvantGo
// UNKNOWN  Catch all

// Current set of operating system identification strings
// We support
// Win16 - Win95 - Win98 - WinNT
// Mac - Unix - WebTV - Palm - OS2
// Unknown is returned for
// if we don't detect the one of the above

public class Browser
{

    // List of browser names used in m_sName.
    private static final String AGENT_MSIE      = "MSIE";
    private static final String AGENT_NSN       = "NSN";
    private static final String AGENT_MOZILLA   = "MOZILLA";
    private static final String AGENT_UPBROWSER = "UP.BROWSER";
    private static final String AGENT_PROXINET  = "PROXINET";
    private static final String AGENT_AVANTGO   = "AVANTGO";
    private static final String AGENT_OPERA     = "OPERA";
    private static final String AGENT_UNKNOWN   = "UNKNOWN";

    // The following are each used in m_sOS to represent respective browser OSes.
    private static final String OS_WIN16        = "Win16";
    private static final String OS_WIN95        = "Win95";
    private static final String OS_WIN98        = "Win98";
    private static final String OS_WINNT        = "WinNT";
    private static final String OS_MAC          = "Mac";
    private static final String OS_UNIX         = "Unix";
    private static final String OS_WEBTV        = "WebTV";
    private static final String OS_OS2          = "OS2";
    private static final String OS_PALM         = "Palm";
    private static final String OS_UNKNOWN      = "Unknown";
	
	
    /**
     * With a null user agent the name and id string stay null, both versions stay "0" and the OS
     * stays "".
     */
    private String	m_sName = null;			// Name of the browser
    private String	m_sMajorVer = "0";	    // Browser major version
    private String	m_sMinorVer = "0";	    // Browser minor version
    /**
     * I18NLocale reads this value by upper-case prefix. Win16, Win95, Win98 and WinNT give the WIN
     * variant, Mac gives MAC and Unix gives UNIX. Every other value, including "", gives ISO, so
     * renaming an OS constant changes the chosen charset.
     */
    private String	m_sOS = "";			    // OS that the browser is running on
    private String	m_sUserAgent = null;	// User agent string of the browser

	
    // Detects the browser name, version and OS from the user agent string.
    // A null user agent leaves the default values in place.
	
    public Browser(String sUserAgent)
    {
	    if (sUserAgent != null)
	    {
		    m_sUserAgent = sUserAgent;
		    // AutoDetectName must run before AutoDetectOS, which calls m_sName.equals.
		    // AutoDetectName always sets a name, so that call never sees null.
		    AutoDetectName(sUserAgent);
		    AutoDetectOS(sUserAgent);
	    }
	}
	
    // Get the major version of the browser

    public String getMajorVersion()
    {
	    return (m_sMajorVer);
    }
	
    // Get the minor version of the browser

    public String getMinorVersion()
    {
	    return (m_sMinorVer);
    }
	
    // Get the idstring of the browser
	
    public String getIdString()
    {
	    return (m_sUserAgent);
    }
	
    // Get the type of browser being used

    public String getName()
    {
	    return (m_sName);
    }
	
    // get the OS that the browser is running on

    public String getOS()
    {
	    return (m_sOS);
    }
	
    // Convert the ID string into major, minor and a name

    private void AutoDetectName(String sUserAgent)
    {

        // Tests run in order and the first match wins. UP.Browser, ProxiNet and AvantGo beat
        // everything and set no version, so theirs stays "0"/"0". A string naming both Opera and
        // MSIE is classed as Opera.
        int     iVerStart;          // Starting position of the version number.

        // This function is used to detect the correct name for the given browser id
        // The following are true values for the browser id string

        if (sUserAgent.indexOf("UP.Browser") != -1)
        {
            m_sName = AGENT_UPBROWSER;
        }
        else
        if (sUserAgent.indexOf("ProxiNet") != -1)
        {
            m_sName = AGENT_PROXINET;
        }
        else
        if (sUserAgent.indexOf("AvantGo") != -1)
        {
            m_sName = AGENT_AVANTGO;
        }
        else
        // Opera Browser
        if (sUserAgent.indexOf("Opera") != -1)
        {
             m_sName = AGENT_OPERA;

            // Extract the version number.
            iVerStart = sUserAgent.indexOf("Opera");
            // 5 is the length of "Opera". ExtractVersion then skips any separator such as "/" or "
            // " up to the first digit.
            iVerStart += 5;
            ExtractVersion(sUserAgent, iVerStart);
        }
        else
        if (sUserAgent.indexOf("(compatible; MSIE") != -1)
        {
            m_sName = AGENT_MSIE;

            // Extract the version number.
            iVerStart = sUserAgent.indexOf("(compatible; MSIE");
            // 17 is the length of "(compatible; MSIE". For "Mozilla/4.0 (compatible; MSIE 5.5;
            // Windows 98)" this lands on the space before "5.5", giving major "5" and minor "5".
            iVerStart += 17;
            ExtractVersion(sUserAgent, iVerStart);
        }
        else if (sUserAgent.indexOf("Microsoft Internet Explorer") != -1)
        {
            m_sName = AGENT_MSIE;

            // Extract the version number.
            iVerStart = sUserAgent.indexOf("Microsoft Internet Explorer");
            // 27 is the length of "Microsoft Internet Explorer".
            iVerStart += 27;
            ExtractVersion(sUserAgent, iVerStart);
        }
        else
        if (sUserAgent.indexOf("Mozilla") != -1 && sUserAgent.indexOf("Netscape/") != -1)
        {
            m_sName = AGENT_NSN;

            // Extract the version number.
            iVerStart = sUserAgent.indexOf("Netscape/");
            // 9 is the length of "Netscape/". "Netscape6/" does not contain "Netscape/", so those
            // strings fall through to the next branch.
            iVerStart += 9;
            ExtractVersion(sUserAgent, iVerStart);
        }
        else
        if (sUserAgent.indexOf("Mozilla") != -1 && sUserAgent.indexOf("Netscape6/") != -1)
        {
            m_sName = AGENT_NSN;

            // Extract the version number.
            iVerStart = sUserAgent.indexOf("Netscape6/");
            // 10 is the length of "Netscape6/".
            iVerStart += 10;
            ExtractVersion(sUserAgent, iVerStart);
        }
        else if (sUserAgent.indexOf("Mozilla") != -1 && sUserAgent.indexOf("Netscape") != -1)
        {
            m_sName = AGENT_NSN;

            // Extract the version number.
            iVerStart = sUserAgent.indexOf("Mozilla");
            // A bare "Netscape" token carries no version, so the number after the 7 characters of
            // "Mozilla" is used.
            iVerStart += 7;
            ExtractVersion(sUserAgent, iVerStart);
        }
        else if (sUserAgent.indexOf("Mozilla") != -1 && sUserAgent.indexOf("[") != -1)
        {
            m_sName = AGENT_NSN;

            // Extract the version number.
            iVerStart = sUserAgent.indexOf("Mozilla");
            iVerStart += 7;
            ExtractVersion(sUserAgent, iVerStart);
        }
        else if (sUserAgent.indexOf("Mozilla") != -1)
        {
            // Reached by any other string containing "Mozilla".
            m_sName = AGENT_MOZILLA;

            // Extract the version number.
            iVerStart = sUserAgent.indexOf("Mozilla");
            iVerStart += 7;
            ExtractVersion(sUserAgent, iVerStart);
        }
        else
        // Default case.
        {
            m_sName = AGENT_UNKNOWN;
        }
    }

// Extracts the version number for the browser.
    private void ExtractVersion(String sUserAgent, int iVerStart)
    {

        // Major is the first run of digits at or after iVerStart. Minor is the digit run right
        // after a '.' that follows it. Example: "/4.75 [en]" gives major "4" and minor "75", and
        // "6b" gives major "6" and minor "0".
        int     iVerEnd;            // Ending position of the version number.
        int     iVerEndFULL;      // Ending position of the full version number.
        int     iAgentLen;          // Length of the user agent string.

        iAgentLen = sUserAgent.length();

        // Find the start of the version number.
        while ((iVerStart < iAgentLen) && (!Character.isDigit(sUserAgent.charAt(iVerStart))))
        {
            iVerStart++;
        }

        // No digit after the name: the version stays "0"
        if (iVerStart >= iAgentLen)
        {
            return;
        }

        // Find the end of the version number.
        iVerEnd = iVerStart + 1;
        // The first digit is already included, so the scan starts one past it and stops at '.' or
        // any other non-digit.
        while ((iVerEnd < iAgentLen) && (!((sUserAgent.charAt(iVerEnd)) == '.'))
                && (Character.isDigit(sUserAgent.charAt(iVerEnd))))
        {
            iVerEnd++;
        }

        // Extract the major number.
        m_sMajorVer = sUserAgent.substring(iVerStart, iVerEnd);

        // Find the minor number.  If there is none, use "0".
        iVerEndFULL = iVerEnd + 1;
        // A minor is taken only when the '.' is directly followed by a digit, so "5." and "5.x"
        // keep minor "0".
        if ((iVerEnd < iAgentLen)
                && (sUserAgent.charAt(iVerEnd)) == '.'
                && (iVerEndFULL < iAgentLen)
                && (Character.isDigit(sUserAgent.charAt(iVerEndFULL))))
        {
            iVerEndFULL++;
            iVerStart = iVerEnd + 1;

            while ((iVerEndFULL < iAgentLen) && (Character.isDigit(sUserAgent.charAt(iVerEndFULL))))
            {
                iVerEndFULL++;
            }

            // Extract the minor version number.
            m_sMinorVer = sUserAgent.substring(iVerStart, iVerEndFULL);
        }
        else
        {
            m_sMinorVer = "0";
        }

    }
	
    // Parse out the operating system that
    // the browser reports as running on
    // Individual detectors for the most normal OS
    // If no OS can be detected set it to Unknown

    private void AutoDetectOS(String sUserAgent)
    {
        // The first match wins. Win16 markers are tested before Win95, Win98 and NT, and "Win32"
        // counts as WinNT. Palm is chosen only for ProxiNet or AvantGo names when no OS token
        // matched.
        if ((sUserAgent.indexOf("Win16") != -1) ||
                (sUserAgent.indexOf("Windows 3.1")!= -1) ||
                (sUserAgent.indexOf("16bit") != -1) ||
                (sUserAgent.indexOf("Windows x86") != -1))
            m_sOS = OS_WIN16;
        else if ((sUserAgent.indexOf("Win95") != -1) ||
                (sUserAgent.indexOf("Windows 95") != -1))
            m_sOS = OS_WIN95;
        else if ((sUserAgent.indexOf("Win98") != -1) ||
                (sUserAgent.indexOf("Windows 98") != -1))
            m_sOS = OS_WIN98;
        else if ((sUserAgent.indexOf("WinNT") != -1) || 
                (sUserAgent.indexOf("Win32") != -1) ||
                (sUserAgent.indexOf("Windows NT") != -1))
            m_sOS = OS_WINNT;
        else if ((sUserAgent.indexOf("Mac_") != -1) ||
                (sUserAgent.indexOf("Macintosh") != -1))
            m_sOS = OS_MAC;
        else if (sUserAgent.indexOf("X11") != -1)
            m_sOS = OS_UNIX;
        else if (sUserAgent.indexOf("WebTV") != -1)
		m_sOS = OS_WEBTV;
        else if (sUserAgent.indexOf("OS/2") != -1)
            m_sOS = OS_OS2;
        else if (m_sName.equals(AGENT_PROXINET))
        // ProxiNet and AvantGo browsers are reported as OS_PALM
        // when no other OS was detected
        m_sOS = OS_PALM;
        else if (m_sName.equals(AGENT_AVANTGO))
        // ProxiNet and AvantGo browsers are reported as OS_PALM
        // when no other OS was detected
        m_sOS = OS_PALM;
        else
            m_sOS = OS_UNKNOWN;
    }		
}
