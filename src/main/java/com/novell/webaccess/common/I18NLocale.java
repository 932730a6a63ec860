package com.novell.webaccess.common;

import java.io.Serializable;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * The i18nlocale provides a Serializable object for storing information about
 * a user's charset and locale.
 * <p>
 * When called with no arguments, this object defaults to the
 * current VM's locale and the matching charset.
 * <p>
 * When called with a language, country and variant, this object extracts 
 * the proper charset and creates the proper locale from these values.
 * <p>
 * When called with an <code>HttpServletRequest</code>, this object extracts 
 * locale and charset information from the Content-Type http header or from
 * the Accept-Language and User-Agent headers.  
 */

public class I18NLocale implements Serializable
{
//
// Defaults for Language, Charset, and Variant
//
    private static final String DEFAULT_LANGUAGE = "en";
    private static final String DEFAULT_CHARSET  = "ISO-8859-1";

    /**
     * A locale's variant must equal one of these exactly, case included, for getCharsetForLocale
     * to pick a column. mapVariant produces them from the Browser OS.
     */
    private static final String VARIANT_ISO     = "ISO";
    private static final String VARIANT_ANSI    = "ANSI";
    private static final String VARIANT_MAC     = "MAC";
    private static final String VARIANT_UNIX    = "UNIX";
    private static final String VARIANT_WIN     = "WIN";
//
// Public Constants enumerating the charset variants available
//
    public static final int CHARSET_ISO = 1;
    public static final int CHARSET_ANSI = 2;
    public static final int CHARSET_MAC = 3;
    public static final int CHARSET_UNIX = 4;
//
// Public Constants enumerating the local identifier fields
//
    public static final int LOCALE_LANGUAGE = 1;
    public static final int LOCALE_COUNTRY = 2;
    public static final int LOCALE_VARIANT = 3;
//
// System supported character sets per locale
// Column 0 is the locale key; columns 1-4 are the ISO, ANSI, MAC and UNIX charsets
//
    private static final String[][] m_tblCharset = {
        { "af", "ISO-8859-1", "Cp1252", "ISO-8859-1", "ISO-8859-1" },
        { "sq", "ISO-8859-2", "Cp1250", "ISO-8859-2", "ISO-8859-2" },
        { "ar", "ISO-8859-6", "Cp1256", "ISO-8859-6", "ISO-8859-6" },
        { "bg", "ISO-8859-5", "Cp1251", "ISO-8859-5", "ISO-8859-5" },
        { "be", "ISO-8859-5", "Cp1251", "ISO-8859-5", "ISO-8859-5" },
        { "ca", "ISO-8859-1", "Cp1252", "ISO-8859-1", "ISO-8859-1" },
        { "zh", "Cp950", "Cp950", "Cp950", "Cp950" },
        { "zh_CN", "GBK", "GBK", "GBK", "GBK" },
        { "zh_SG", "GBK", "GBK", "GBK", "GBK" },
        { "zh_TW", "Cp950", "Cp950", "Cp950", "Cp950" },
        { "zh_HK", "Cp950", "Cp950", "Cp950", "Cp950" },
        { "hr", "ISO-8859-2", "Cp1250", "ISO-8859-2", "ISO-8859-2" },
        { "cs", "ISO-8859-2", "Cp1250", "ISO-8859-2", "ISO-8859-2" },
        { "da", "ISO-8859-1", "Cp1252", "ISO-8859-1", "ISO-8859-1" },
        { "nl", "ISO-8859-1", "Cp1252", "ISO-8859-1", "ISO-8859-1" },
        { "en", "ISO-8859-1", "Cp1252", "ISO-8859-1", "ISO-8859-1" },
        { "et", "ISO-8859-4", "Cp1257", "ISO-8859-4", "ISO-8859-4" },
        { "fi", "ISO-8859-1", "Cp1252", "ISO-8859-1", "ISO-8859-1" },
        { "fr", "ISO-8859-1", "Cp1252", "ISO-8859-1", "ISO-8859-1" },
        { "de", "ISO-8859-1", "Cp1252", "ISO-8859-1", "ISO-8859-1" },
        { "el", "ISO-8859-7", "Cp1253", "ISO-8859-7", "ISO-8859-7" },
        { "iw", "ISO-8859-8", "Cp1255", "ISO-8859-8", "ISO-8859-8" },
        { "he", "ISO-8859-8", "Cp1255", "ISO-8859-8", "ISO-8859-8" },
        { "hu", "ISO-8859-2", "Cp1250", "ISO-8859-2", "ISO-8859-2" },
        { "is", "ISO-8859-1", "Cp1252", "ISO-8859-1", "ISO-8859-1" },
        { "it", "ISO-8859-1", "Cp1252", "ISO-8859-1", "ISO-8859-1" },
        { "ja", "SJIS", "SJIS", "SJIS", "SJIS" },
        { "ko", "Cp949", "Cp949", "Cp949", "Cp949" },
        { "lv", "ISO-8859-4", "Cp1257", "ISO-8859-4", "ISO-8859-4" },
        { "lt", "ISO-8859-4", "Cp1257", "ISO-8859-4", "ISO-8859-4" },
        { "mk", "ISO-8859-5", "Cp1251", "ISO-8859-5", "ISO-8859-5" },
        { "no", "ISO-8859-1", "Cp1252", "ISO-8859-1", "ISO-8859-1" },
        { "pl", "ISO-8859-2", "Cp1250", "ISO-8859-2", "ISO-8859-2" },
        { "pt", "ISO-8859-1", "Cp1252", "ISO-8859-1", "ISO-8859-1" },
        { "ro", "ISO-8859-2", "Cp1250", "ISO-8859-2", "ISO-8859-2" },
        { "ru", "ISO-8859-5", "Cp1251", "ISO-8859-5", "ISO-8859-5" },
        { "sr", "ISO-8859-2", "Cp1250", "ISO-8859-2", "ISO-8859-2" },
        { "sk", "ISO-8859-2", "Cp1250", "ISO-8859-2", "ISO-8859-2" },
        { "sl", "ISO-8859-2", "Cp1250", "ISO-8859-2", "ISO-8859-2" },
        { "es", "ISO-8859-1", "Cp1252", "ISO-8859-1", "ISO-8859-1" },
        { "sv", "ISO-8859-1", "Cp1252", "ISO-8859-1", "ISO-8859-1" },
        { "th", "Cp874", "Cp874", "Cp874", "Cp874" },
        { "tr", "ISO-8859-9", "Cp1254", "ISO-8859-9", "ISO-8859-9" },
        { "uk", "ISO-8859-5", "Cp1251", "ISO-8859-5", "ISO-8859-5" }    };

    /**
     * Must equal the number of rows in m_tblCharset. Rows beyond it are never loaded, and a larger
     * value fails class initialization with an index out of bounds.
     */
    private static final int CHARSET_TABLE_ENTRIES = 44;

    private static java.util.Hashtable m_hCharsetMappings 
                      = new java.util.Hashtable() ;

    static {
        // Fill the Hashtable with the set string array.
        for (int i=0; i<CHARSET_TABLE_ENTRIES; i++) {
            // Keys are the language alone, except Chinese rows with a country, which are keyed language_country.
            // Both "iw" and "he" are present, so Hebrew matches whichever code Locale reports.
            m_hCharsetMappings.put(m_tblCharset[i][0], m_tblCharset[i]);
        }
    }
//
// Members
//
    private java.util.Locale    m_locale = null;    
    /**
     * m_locale stays null when the request constructor finds a charset in Content-Type. Every
     * constructor leaves m_sCharset non-null by falling back to ISO-8859-1.
     */
    private String              m_sCharset = null;  

/** 
 * Updates this locale object with the contents from another locale object.
 * @param locale The I18NLocale from which to copy locale and charset data.
 */
    void update(I18NLocale locale)
    {
        m_locale = locale.getLocale();
        m_sCharset = locale.getCharset();
    }

    /**
     * Chinese is forced to one of two countries so the table finds a Simplified or Traditional
     * row. CN and SG become CN; anything else, including an empty or null country, becomes TW.
     * Example: zh-hk gives zh_TW, zh-sg gives zh_CN and plain zh gives zh_TW. Other languages pass
     * through unchanged.
     */
    private static java.util.Locale fixupLocale(String language, String country, String variant)
    {
        if (language.equals("zh"))
        {
            // Complicated hack required for correct i18n Simplified Chinese / Traditional Chinese processing
            if (country != null && ( country.equals("CN") || country.equals("SG")) )
            {
                country = "CN";
            }
            else
            {
                country = "TW";
            }    
        }
        return new java.util.Locale(language, country, variant);
    }
    
/** 
 * Creates a default I18NLocale object from the JVM locale information.
 * @see #getLocale
 */
    public I18NLocale()
    {
        // Get the JVM's locale information
	java.util.Locale l = java.util.Locale.getDefault();
        // Complicated hack required for correct i18n Simplified Chinese / Traditional Chinese processing
        m_locale = fixupLocale(l.getLanguage(), l.getCountry(), l.getVariant());

        // Set the charset according to the JVM default locale
        if (m_locale != null)
            m_sCharset = getCharsetForLocale(m_locale);

        // Default to "ISO-8859-1" if the locale is unknown
        if (m_sCharset == null)
            m_sCharset = DEFAULT_CHARSET;
    }

/** 
 * Create an I18NLocale with the given language, country and variant.
 * @param language The ISO Language Code as defined by ISO-639.
 * @param country The ISO Country Code as defined by ISO-3166.
 * @param variant A String used to further specify the localization.
 * @see #getLocale
 *
 * Example:
 *         nl_NL                 Dutch
 *         en_GB                 British English
 *         es_ES                 Spanish (Spain)
 *         de_DE                 German
 *         zh_CN                 Simplified Chinese
 *         zh_TW                 Traditional Chinese
 *
 * @see #getCharsetForLocale
 */

    public I18NLocale(String language, String country, String variant)
    {
        // The country is upper-cased first so "cn" still passes fixupLocale's CN test. The variant
        // is used as given, so only an exact "WIN", "MAC" or "UNIX" selects a non-ISO column.
        if (country != null)
            country = country.toUpperCase();
        m_locale = fixupLocale(language, country, variant);
        m_sCharset = getCharsetForLocale(m_locale); 
        // Default to "ISO-8859-1" if the locale is unknown
        if (m_sCharset == null)
            m_sCharset = DEFAULT_CHARSET;
    }

/** 
 * Create an I18NLocale from HTTP servlet request information.  This constructor
 * extracts the charset from the Content-Type http header or degrades to
 * using the Accept-Language and User-Agent http headers.
 * @param req The HttpServletRequest to get headers from
 * @param skipEnglish Don't use English (en) as a possible locale
 */
    public I18NLocale(HttpServletRequest req, boolean skipEnglish)
    {
       constructI18NLocale(req,skipEnglish);
    }

/** 
 * Create an I18NLocale from HTTP servlet request information.  This constructor
 * extracts the charset from the Content-Type http header or degrades to
 * using the Accept-Language and User-Agent http headers.
 * <p>
 * This function is a wrapper for <code>constructI18NLocale(req,true)</code>
 * @param req The HttpServletRequest to get headers from
 * @see #constructI18NLocale
 */
    public I18NLocale(HttpServletRequest req)
    {
       constructI18NLocale(req,true);
    }

// the real HTTP constructor
    public void constructI18NLocale(HttpServletRequest req,boolean skipEnglish)
    {
        // First, look for the charset in the Content-Type HTTP header
        String sContentType = req.getContentType();
        int nCharsetIndex = -1;
        if (sContentType != null)
            nCharsetIndex = sContentType.indexOf("; charset="); // leading space needed
        // Matching is case-sensitive and needs exactly "; charset=". "text/html; charset=UTF-8"
        // gives "UTF-8", keeping everything after the "=" to the end. "text/html;charset=UTF-8"
        // falls through to the header path. In this branch m_locale is not assigned.
        if (nCharsetIndex != -1)
        {
            m_sCharset = sContentType.substring(nCharsetIndex+"; charset=".length());
        }
        else
        {
            // A null User-Agent yields OS "", which maps to the ISO variant.
            Browser browser = new Browser(req.getHeader("User-Agent"));
            // Next, determine a top choice based on the list of Accept-Language
            // in the HTTP header
            m_locale = getLocaleFromHttp(req.getHeader("Accept-Language"), req.getHeader("Accept-Charset"), browser.getOS(), skipEnglish);

            // Next, choose a charset based on the chosen locale
            m_sCharset = getCharsetForLocale(m_locale);
        }
        // Default to "ISO-8859-1" if the locale is unknown
        if (m_sCharset == null)
            m_sCharset = DEFAULT_CHARSET;
    }
/** 
 * Returns a Locale Object representation of this I18NLocale.
 * @return A the java.util.Locale for this object.
 */
    public java.util.Locale getLocale()
    {
        return m_locale;
    }

/** 
 * Returns a Locale Identifier representing this I18NLocale.
 * @param identifierType Code Type as defined above.
 * @param includeCountry If false, the country code is dropped unless the
 *        represented locale is Chinese.
 * @return A String representing the requested identifier of this I18NLocale
 *         or a NULL String if the requested identifier does not exist.
 * @see #getLocaleIdentifier(int)
 */
    public String getLocaleIdentifier(int identifierType, boolean includeCountry)
    {
        java.lang.StringBuffer stringBuffer = null;
        String language = null;
        String country = null;
        String variant = null;

//
// Get the various elements from the Locale Object based on the identifierType
//
        switch (identifierType){
            // The cases fall through on purpose. VARIANT gathers variant, country and language;
            // COUNTRY gathers country and language; LANGUAGE gathers only language. Empty parts
            // become null, and a variant without a country is dropped.
            case  LOCALE_VARIANT:
                variant = m_locale.getVariant();
                if (variant != null && variant.length() == 0)
                    variant = null;
                /* fall through */
            case  LOCALE_COUNTRY:
                country = m_locale.getCountry();
                if (country != null && country.length() == 0)
                    country = null;
                if (country == null)
                    variant = null;
                /* fall through */
            case  LOCALE_LANGUAGE:
                language = m_locale.getLanguage();
                if (language != null && language.length() == 0)
                    language = null;
                break;
            default:
                return null;
        }
//
// Validate Country Code
//
        if (!includeCountry && country != null && !language.equals("zh"))
        {
            // skip country code for non-china
            country=null;    
        }
        if (language == null) // Country is meaningless without language.
            return null;
//
// Build the string from the identifier components
//
        stringBuffer = new java.lang.StringBuffer();
        stringBuffer.append(language);
        // The variant is appended only after a country, so dropping the country for non-Chinese
        // locales drops the variant too. Example: en_US_WIN with LOCALE_VARIANT gives "en_US_WIN"
        // when includeCountry is true and "en" when it is false. zh_TW_WIN gives "zh_TW_WIN"
        // either way.
        if (country!=null){
            stringBuffer.append("_").append(country);
            if (variant!=null){
                stringBuffer.append("_").append(variant);
            }
        }    
        return stringBuffer.toString();
    }

/** 
 * Returns a Locale Identifier representing this I18NLocale.
 * @param identifierType Code Type as defined above.
 * @return A String representing the requested identifier of this I18NLocale
 *         or a NULL String if the requested identifier does not exist.
 * @see #getLocaleIdentifier(int, boolean)
 */
    public String getLocaleIdentifier(int identifierType)
    {
       return getLocaleIdentifier(identifierType,true);
    }
/** 
 * Updates the charset of this I18NLocale with the supplied string.
 * @param newCharset String A Java qualified charset String.
 */
    public void setCharset(String newCharset)
    {
        m_sCharset = newCharset;
    }

/** 
 * Returns a Java qualified charset String representing the charset for this 
 * I18NLocale.
 * @see #getCharset(int)
 */
    public String getCharset()
    {
        return m_sCharset;
    }

/** 
 * Returns a Java qualified charset String representing the charset for this 
 * I18NLocale for the supplied type.
 * @param charsetType The charset type as described above.
 * @see #getCharset()
 */
    public String getCharset(int charsetType)
    {
        // Unlike getCharset(), this reads only the table, so it returns null for a locale with no
        // row. It needs a non-null m_locale.
        return getCharsetForLocale(m_locale, charsetType);
    }

/**
 * Get a Locale based on the HTTP headers sent by the user's browser.
 * @param langStrings The Accept-Language string from the http request.
 * @param csetStrings The Accept-Charset string from the http request.
 * @param browserOS The OS of the browser, used to pick the locale variant.
 * @param bSkipEnglish Don't use English (en) as a possible locale.
 * @return java.util.Locale A locale object based on the HTTP String.
 */
    public static java.util.Locale getLocaleFromHttp(String langStrings, String csetStrings, String browserOS, boolean bSkipEnglish)
    {
        java.util.StringTokenizer langTok;
        java.util.Locale returnObj = null;

        // A null langStrings still has to produce a locale, so use English.
        if (langStrings == null)
            langStrings = DEFAULT_LANGUAGE;
        
        // browserOS must not be null, since mapVariant upper-cases it.
        String variant = mapVariant(browserOS);

        // Tokens are tried in header order and the first acceptable one wins; q values are
        // stripped and ignored. Example: "en-us,de;q=0.7,fr;q=0.9" with bSkipEnglish gives German,
        // not the higher-weighted French.
        langTok = new  java.util.StringTokenizer(langStrings, ",");

        while (langTok.hasMoreTokens())
        {
            // Get locale based on a language string corresponding to the current
            // language token
            returnObj = getLocaleForLanguage(langTok.nextToken(), variant);

            if (bSkipEnglish == true && (returnObj.getLanguage().equalsIgnoreCase("en") == true))
            {
                // Specifically looking for no-English languages.
                // Keep parsing the languages.
                returnObj = null;
                continue;
            }

            // keep looking until we find a locale that has an entry
            // in the charset table
            if ( getCharsetForLocale(returnObj) == null)
            {
                // An unlisted language is skipped here, and so is a blank token such as the one
                // in "de, ,fr".
                returnObj = null;  // no charset known for this locale
                continue;
            }
            break;
        }

        // The fallback is English with no country, even when bSkipEnglish is set.
        if (returnObj == null)
        {
            // If none was found but still something is needed, return the default.
            returnObj = new java.util.Locale(
                DEFAULT_LANGUAGE, "", variant);
        }
        return returnObj;
    }

/**
 * Map the browser OS into a Locale variant.
 * @param browserOS The OS String from which the variant is extracted.
 * @return String string representing the charset variant
 */
    private static String mapVariant (String browserOS)
    {
        String returnVal = null;
        // This is a prefix test on the upper-cased OS. "Unknown", "WebTV", "Palm", "OS2" and ""
        // all give ISO.
        String tmp = browserOS.toUpperCase();

        if (tmp.startsWith(VARIANT_WIN))
            returnVal = VARIANT_WIN;
        else if (tmp.startsWith(VARIANT_MAC))
            returnVal = VARIANT_MAC;
        else if (tmp.startsWith(VARIANT_UNIX))
            returnVal = VARIANT_UNIX;
        else
            returnVal = VARIANT_ISO;

        return returnVal;
    }

/**
 * Map an HTTP language String (such as "en-us;q=0.5") to a locale.
 * @param langString One entry of the Accept-Language header.
 * @param variant The locale variant to use.
 * @see #getCharsetForLocale
 *
 * Example:
 *         nl_NL                 Dutch
 *         en_GB                 British English
 *         es_ES                 Spanish (Spain)
 *         de_DE                 German
 */
    private static Locale getLocaleForLanguage(String langString, String variant)
    {
        int semicolon;
        int dash;
        String trimmed;
        String lang;
        Locale returnObj;
        // Example: " en-us;q=0.5" loses ";q=0.5", is trimmed and splits at the first '-' into "en"
        // and "US". Only the first dash splits, so "zh-Hant-TW" yields country "HANT-TW", which
        // fixupLocale turns into TW.
        if ((semicolon = langString.indexOf(';')) != -1)
            langString = langString.substring(0, semicolon);

        if ((dash = (trimmed = langString.trim()).indexOf('-')) == -1)
        {
            returnObj = fixupLocale(trimmed.toLowerCase(), "", variant);
        }
        else
        {
            returnObj =
                fixupLocale(
                    trimmed.substring(0, dash).toLowerCase(),
                    trimmed.substring(dash + 1).toUpperCase(),
                    variant);
        }
        return returnObj;
    }

/*
 ------------------------------------------------------------------------
 * Static functions for getting an appropriate charset for a given locale
 * according to the table defined by the member variable
 * m_tblCharset.
 * ----------------------------------------------------------------------
 */

/**
 * Get the charset specifically supported by this locale. The set of supported
 * character sets per locale is defined by the class member variable
 * m_tblCharset.
 * @param locale A <code>java.util.locale</code> key of locale to be mapped
 * into a supported character set.
 * @return a String key into the character set map which corresponds to the
 * appropriate Java character set for the given locale.
 *          returns null if no entry exists for that locale.
 */
    private static String getCharsetForLocale(java.util.Locale locale)
    {
        int desiredCharset;
        // The variant picks the table column: WIN gives ANSI, MAC and UNIX give their own, and
        // anything else gives ISO.
        if (locale.getVariant().equals(VARIANT_WIN))
            desiredCharset=CHARSET_ANSI;
        else
        if (locale.getVariant().equals(VARIANT_MAC))
            desiredCharset=CHARSET_MAC;
        else
        if (locale.getVariant().equals(VARIANT_UNIX))
            desiredCharset=CHARSET_UNIX;
        else // normal
             desiredCharset=CHARSET_ISO;

        return getCharsetForLocale(locale,desiredCharset);
    }

/**
 * Get the character set of the given type supported by this locale.
 * The set of supported character sets per locale is defined by the
 * class member variable m_tblCharset.
 * @param locale A <code>java.util.locale</code> key of locale to be mapped
 * @param desiredCharset The charset type (CHARSET_ISO, CHARSET_ANSI, CHARSET_MAC or CHARSET_UNIX).
 * @return a String key into the character set map which corresponds to the
 * appropriate Java character set for the given locale.
 *          returns null if no entry exists for that locale.
 */
    private static String getCharsetForLocale(java.util.Locale locale, int desiredCharset)
    {
        String[] setValue             = null;
        String code = null;

        // Chinese entries are keyed by language and country
        if (locale.getLanguage().equals("zh")) 
            if (!locale.getCountry().equals(""))
                code = locale.getLanguage() + "_" + locale.getCountry();
            else
                code = locale.getLanguage();
        else 
            code = locale.getLanguage();
        
            setValue = (String[]) m_hCharsetMappings.get(code);
        
        if (setValue != null)
        {
            // The column index follows the CHARSET_ constants (ANSI 2, MAC 3, UNIX 4). Any other
            // value, including an unknown one, gives the ISO column 1.
            if (desiredCharset==CHARSET_ANSI)
                return setValue[CHARSET_ANSI];
            else if (desiredCharset==CHARSET_MAC)
                return setValue[CHARSET_MAC];
            else if (desiredCharset==CHARSET_UNIX)
                return setValue[CHARSET_UNIX];
            else // default is CHARSET_ISO
                return setValue[CHARSET_ISO];
        } else {
            return null;        
        }    
    }
}
