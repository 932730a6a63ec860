package com.novell.webaccess.common;

import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
* Reads the .properties resource bundles of the application as Properties.
*/
public class I18NPropertyBundle
{
    /**
    * Returns the entries of the bundle baseName for the locale, falling back
    * from language_country to language to the base bundle.  The answer is
    * empty, never null, when there is no such bundle.
    */
    public static Properties getI18NPropertyBundle(String baseName, I18NLocale locale)
    {
        Properties props = new Properties();
        // A null locale means the JVM's default locale.
        Locale loc = (locale == null) ? Locale.getDefault() : locale.getLocale();

        try
        {
            // The no-fallback control tries only language_country, language and base, and never
            // the default locale in place of the one asked for.
            ResourceBundle bundle = ResourceBundle.getBundle(baseName, loc,
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));

            for (Enumeration e = bundle.getKeys(); e.hasMoreElements();)
            {
                String sKey = (String)e.nextElement();
                props.put(sKey, bundle.getString(sKey));
            }
        }
        catch (MissingResourceException e)
        {
        }
        // Empty when the bundle is missing.
        return props;
    }
}
