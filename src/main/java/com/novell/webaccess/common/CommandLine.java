package com.novell.webaccess.common;

import java.io.File;
import java.util.Hashtable;

// Parses command line arguments into flags (starting with "-", or "/" where "/" does not
// start a path), their values, and a flagless default option.

public class CommandLine
{
    /**
     * Keys are flag names without their first character, so "-j" and, where "/" does not start a
     * path, "/j" both store under "j". A repeated flag keeps its last value.
     */
    Hashtable m_options = new Hashtable();
    String m_sFlaglessOption = null;
    int m_iFlagCount = 0;
    int m_iArgCount = 0;

/**
 * Creates a new command line to navigate.
 */
    public CommandLine(String[] args)
    {
        super();

        // the previous flag
        String  sFlag = null;
        // a flag that indicates we have encountered a flag and
        // are ready to encounter a value...
        boolean isValue = false;

        // Counts every argument, including flag values.
        m_iArgCount = args.length;
        // A flag takes the next argument as its value only if that argument is not itself a flag.
        // A flag followed by another flag, or by nothing, gets "". Example:
        // {"-k","-j","out","src"} gives k="", j="out" and default "src".
        for (int i = 0; i < args.length; i++)
        {
            // If we get an option...
            if (args[i].startsWith("-") || (args[i].startsWith("/") && File.separatorChar != '/'))
            {
                // If we already have a flag that is
                // waiting for a value...
                if (isValue)
                {
                    // Add that flag with an empty value.
                    m_options.put(sFlag, "");
                }
                m_iFlagCount++;
                isValue = true;
                sFlag = args[i].substring(1);
            }
            // If this is not a flag...
            else
            {
                // If we haven't set our default...
                // then set our default as this one
                if (m_sFlaglessOption == null)
                {
                    // The first plain argument becomes the default even when it is consumed as a
                    // flag value, so {"-j","out"} leaves the default as "out". A later unconsumed
                    // argument replaces it.
                    m_sFlaglessOption = args[i];
                }
                // If we are ready for a value...
                if (isValue)
                {
                    // Add it and then we aren't
                    // ready for a value.
                    m_options.put(sFlag, args[i]);
                    isValue = false;
                }
                // remember this value for Default
                // later
                else
                {
                    m_sFlaglessOption = args[i];
                }
            }
        }
        // If a flag was the last arg,
        // make sure we store it.
        if (isValue == true)
        {
            m_options.put(sFlag, "");
        }
    }

/**
 * Gets the argument for an option.
 * @param sFlag the option name with or without
 * the leading flag character.
 * @return the value of the flag.  If the flag does not
 * take arguments then "" is returned; null if the flag was not given.
 */
    public String getArg(String sFlag)
    {
        // Only one leading "-" or "/" is stripped, matching how keys are stored.
        if (sFlag.startsWith("-") || sFlag.startsWith("/"))
            sFlag = sFlag.substring(1);
        return (String)m_options.get(sFlag);
    }

/**
 * Returns The Flagless option (default option) after spanning off all the flags.
 */
    public String getDefaultArg()
    {
        return m_sFlaglessOption;
    }

/**
 * Returns Total number of command line parameters.
 */
    public int getArgCount()
    {
        return m_iArgCount;
    }

/**
 * Returns Total number of command line parameters that represent flags.
 */
    public int getFlagCount()
    {
        return m_iFlagCount;
    }
}
