package com.novell.webaccess.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
* The string tables of the templates.  A table is the .properties resource
* <pkg>/<name>[_lang[_country[_variant]]].properties; the keys of the more
* specific files of a locale hide those of the less specific ones, down to
* the base file, as resource bundles fall back.
*/
public class StringTable
{
    /** Tables already read, by resource name and charset, when caching. */
    private static Hashtable sm_cache = new Hashtable();

    /** The strings of the tables added, later tables over earlier ones. */
    private Properties m_strings = new Properties();

    /**
    * Adds the table name of package pkg for the locale, its files read in
    * charset (ISO-8859-1 when null).  With bCaching a file is read once for
    * all string tables.
    * @throws MissingResourceException when the table has no file at all
    */
    public void addStringTable(String name, String lang, String country, String variant,
        String pkg, String charset, boolean bCaching)
    {
        // Dots become slashes, e.g. pkg "com.x", name "Strings" gives "com/x/Strings".
        String base = ((pkg == null) ? name : pkg + "." + name).replace('.', '/');
        // A null part counts as empty.
        Locale loc = new Locale(lang == null ? "" : lang, country == null ? "" : country,
            variant == null ? "" : variant);
        // Candidates run most specific first, e.g. fr_CA, fr, then the base.
        List candidates = ResourceBundle.Control.getNoFallbackControl(
            ResourceBundle.Control.FORMAT_PROPERTIES).getCandidateLocales(base, loc);
        boolean bFound = false;

        if (charset == null)
            charset = "ISO-8859-1";

        // from the base file up to the most specific one
        for (int i = candidates.size() - 1; i >= 0; i--)
        {
            // The root locale prints as "", which gives the base file name.
            String suffix = candidates.get(i).toString();
            String file = base + (suffix.length() > 0 ? "_" + suffix : "") + ".properties";
            // The key holds the charset too: one file read in two charsets gives different
            // strings.
            Properties props = (Properties)sm_cache.get(file + "|" + charset);

            // A missing file is never cached, so it is looked for again each time.
            if (props == null || !bCaching)
            {
                props = load(file, charset);
                if (props != null && bCaching)
                    sm_cache.put(file + "|" + charset, props);
            }
            if (props != null)
            {
                // Later, more specific files overwrite the keys of earlier ones.
                m_strings.putAll(props);
                bFound = true;
            }
        }
        // Only when not one candidate file exists; some missing are allowed.
        if (!bFound)
            throw new MissingResourceException("No string table " + base, base, "");
    }

    private static Properties load(String file, String charset)
    {
        // The file is a path with slashes and no leading slash, found through this class's class
        // loader.
        InputStream in = StringTable.class.getClassLoader().getResourceAsStream(file);

        if (in == null)
            return null;
        try
        {
            Properties props = new Properties();
            props.load(new InputStreamReader(in, charset));
            return props;
        }
        catch (IOException e)
        {
            // A read error becomes the unchecked exception callers already handle.
            throw new MissingResourceException(e.toString(), file, "");
        }
        finally
        {
            try { in.close(); } catch (IOException e) {}
        }
    }

    /**
    * The string of the key, or null when no table added holds it.
    */
    public String getString(String key)
    {
        return m_strings.getProperty(key);
    }
}
