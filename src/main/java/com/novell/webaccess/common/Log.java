package com.novell.webaccess.common;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Properties;

/**
* Writes the messages of the servlet to the file &lt;Log.path&gt;/&lt;name&gt;.log,
* or to the console when the configuration names no Log.path.  A message
* whose level is above Log.level (default 1) is left out.
*/
public class Log
{
    private String m_sName = null;
    private PrintWriter m_out = null;
    private int m_iLevel = 1;
    private I18NLocale m_locale = null;

    public Log(String sName)
    {
        m_sName = sName;
    }

    /**
    * (Re)reads the log settings from the configuration.
    */
    public synchronized void init(Properties cfg)
    {
        // Closes the old file first, so a second init does not leave it open.
        stop();
        m_locale = new I18NLocale();
        try
        {
            // A Log.level that is not a number counts as 1.
            m_iLevel = Integer.parseInt(cfg.getProperty("Log.level", "1").trim());
        }
        catch (NumberFormatException e)
        {
            m_iLevel = 1;
        }

        String sPath = cfg.getProperty("Log.path");
        // An empty Log.path, like none, logs to the console.
        if (sPath != null && sPath.length() != 0)
        {
            try
            {
                njFile dir = new njFile(sPath);
                dir.mkdirs();
                // Appends to the existing file, writes UTF-8 whatever the platform charset, and
                // flushes on each println.
                m_out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(
                    new java.io.File(dir, m_sName + ".log"), true), "UTF-8"), true);
            }
            catch (IOException e)
            {
                // With no file, messages go to the console.
                e.printStackTrace();
                m_out = null;
            }
        }
    }

    /**
    * Closes the log file.
    */
    public synchronized void stop()
    {
        if (m_out != null)
            m_out.close();
        m_out = null;
    }

    /**
    * The locale of the log's messages, or null before init.
    */
    public I18NLocale getI18NLocale()
    {
        return m_locale;
    }

    /**
     * Type 0, level 1: written whenever Log.level is 1 or more.
     */
    public void logMessage(String sMsg, String sCategory, Object x)
    {
        logMessage(sMsg, sCategory, x, null, 0, 1);
    }

    /**
    * Writes the message with its category and any objects given.
    * @param iType the kind of message (2 error, 0 information)
    * @param iLevel the detail level of the message (1 normal, 2 verbose)
    */
    public synchronized void logMessage(String sMsg, String sCategory, Object x, Object y,
        int iType, int iLevel)
    {
        // E.g. with Log.level 1 a level 2 message is dropped.
        if (iLevel > m_iLevel)
            return;

        StringBuffer sb = new StringBuffer(128);
        sb.append(new Date()).append(' ').append(m_sName).append(' ').append(sCategory);
        // Only type 2 is marked ERROR; any other type gets a plain colon.
        sb.append(iType == 2 ? " ERROR: " : ": ").append(sMsg);
        if (x != null)
            sb.append(' ').append(x);
        if (y != null)
            sb.append(' ').append(y);

        if (m_out != null)
            m_out.println(sb.toString());
        else
            System.out.println(sb.toString());
    }
}
