package com.novell.webaccess.common;

import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
* Reads an XML document as name/value pairs: each element that holds no other
* element is a pair, its name (as toXmlName wrote it) the name and its text the
* value.  TemplateManager.outputXml writes properties in this form.
*/
public class XmlProperties
{
    /**
    * Puts the pairs of the XML document read from in (in the given encoding)
    * into out.  A document that can't be parsed throws IllegalArgumentException.
    */
    public static void xmlToProperties(InputStream in, Properties out, String sEncoding)
    {
        final Properties props = out;
        InputSource src = new InputSource(in);
        src.setEncoding(sEncoding);
        try
        {
            SAXParserFactory.newInstance().newSAXParser().parse(src, new DefaultHandler()
            {
                // text of the element opened last; null once an element inside it opened
                private StringBuffer m_sbText = null;

                public void startElement(String uri, String local, String qName, Attributes a)
                {
                    // Each start resets the text, so a parent's text before its first child is
                    // dropped.
                    m_sbText = new StringBuffer();
                }

                public void characters(char[] ch, int start, int length)
                {
                    if (m_sbText != null)
                        m_sbText.append(ch, start, length);
                }

                public void endElement(String uri, String local, String qName)
                {
                    if (m_sbText != null)
                        props.put(fromXmlName(qName), m_sbText.toString());
                    // Cleared at every end, so when a parent ends no text is buffered and only
                    // leaf elements become pairs. For example, <a><b>1</b></a> gives b=1 and no a.
                    // A later leaf with the same name replaces the earlier value.
                    m_sbText = null;
                }
            });
        }
        catch (Exception e)
        {
            // Parser, configuration and read failures all arrive here; the message is the text of
            // that exception.
            throw new IllegalArgumentException(e.toString());
        }
    }

    /**
    * Returns the name as an XML element name: each character that is not an
    * ASCII letter or '_' (or, after the first, a digit, '.' or '-') becomes
    * _xHHHH_ (its hex code), and so does a '_' that is followed by 'x'.
    * For example "Folder.1.name" stays, "1st key" becomes "_x0031_st_x0020_key".
    */
    public static String toXmlName(String sName)
    {
        StringBuffer sb = new StringBuffer(sName.length());
        for (int i = 0; i < sName.length(); i++)
        {
            char c = sName.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                || (c == '_' && !sName.startsWith("x", i + 1))
                || (i > 0 && ((c >= '0' && c <= '9') || c == '.' || c == '-')))
                sb.append(c);
            else
                sb.append("_x").append(Integer.toHexString(0x10000 | c).substring(1).toUpperCase()).append('_');
        }
        return sb.toString();
    }

    /**
    * The inverse of toXmlName.
    */
    private static String fromXmlName(String sName)
    {
        StringBuffer sb = new StringBuffer(sName.length());
        for (int i = 0; i < sName.length(); i++)
        {
            // The i + 6 check makes sure the closing '_' exists; any other "_x" is copied as is.
            if (sName.startsWith("_x", i) && i + 6 < sName.length() && sName.charAt(i + 6) == '_'
                && sName.substring(i + 2, i + 6).matches("[0-9A-Fa-f]{4}"))
            {
                sb.append((char)Integer.parseInt(sName.substring(i + 2, i + 6), 16));
                // With the loop's i++ this skips all seven characters of _xHHHH_.
                i += 6;
            }
            else
                sb.append(sName.charAt(i));
        }
        return sb.toString();
    }
}
