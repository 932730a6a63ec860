package com.novell.webaccess.common;

/**
* Thrown when a thread holding a read lock asks to write.
*/
public class UpgradeNotAllowed extends Exception
{
    /**
     * Carries no message; the type alone tells the caller what was refused.
     */
    public UpgradeNotAllowed()
    {
        super();
    }
}
