package com.novell.webaccess.common;

import java.io.File;

/**
* A file whose path may be given with either separator, '/' or '\\';
* both are turned into the separator of this platform.
*/
public class njFile extends File
{
    public njFile(String sPath)
    {
        // Both are replaced, so "a\\b/c" ends up with the local separator on any platform, and a
        // backslash can't stay in a name.
        super(sPath.replace('/', File.separatorChar).replace('\\', File.separatorChar));
    }

    /**
    * Returns this file as a plain java.io.File.
    */
    public File toFile()
    {
        return new File(getPath());
    }
}
