package com.novell.webaccess.common;

import java.io.InputStream;
import java.util.Properties;

/**
* Reads an XML document as name/value pairs.
*/
public class XmlProperties
{
    public static void xmlToProperties(InputStream in, Properties out, String sEncoding)
    {
        throw new UnsupportedOperationException("issue 5: page rendering");
    }
}
