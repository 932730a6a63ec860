package com.novell.webaccess.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
* The configuration of the servlet and its tools: key=value lines, as
* java.util.Properties reads them.  A value may name another key as
* $(Name); it is replaced by that key's value when the file is loaded.
*/
public class Config extends Properties
{
    public Config()
    {
        super();
    }

    /**
    * Loads the given file on top of the entries already held, then expands
    * the $(Name) references of its values.
    * @return false when the file cannot be read
    */
    public boolean LoadConfig(String sFile)
    {
        Properties props = new Properties();
        FileInputStream in = null;

        try
        {
            in = new FileInputStream(sFile);
            props.load(in);
        }
        catch (IOException e)
        {
            return false;
        }
        finally
        {
            try { if (in != null) in.close(); } catch (IOException e) {}
        }

        // The new entries go in before expanding, so a value can name a key from the same file.
        putAll(props);
        // Only the keys of this file are expanded; entries loaded earlier keep their text.
        for (Enumeration e = props.keys(); e.hasMoreElements();)
        {
            String sKey = (String)e.nextElement();
            put(sKey, expand(getProperty(sKey), 0));
        }
        return true;
    }

    /**
    * Returns the value with each $(Name) replaced by the value of Name;
    * an unknown name is left as it is.
    */
    private String expand(String sValue, int iDepth)
    {
        StringBuffer sb = new StringBuffer(sValue.length());
        int start = 0, i, j;

        // A "$(" with no ')' after it ends the loop and is copied as it is.
        while ((i = sValue.indexOf("$(", start)) != -1 && (j = sValue.indexOf(')', i)) != -1)
        {
            String s = getProperty(sValue.substring(i + 2, j));
            sb.append(sValue.substring(start, i));
            if (s == null)
                sb.append(sValue.substring(i, j + 1));
            else
                sb.append(iDepth < 8 ? expand(s, iDepth + 1) : s);
            start = j + 1;
        }
        sb.append(sValue.substring(start));
        return sb.toString();
    }
}
