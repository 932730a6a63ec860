package com.novell.webaccess.common;

import java.io.ByteArrayOutputStream;

/**
* Collects the characters of a template as bytes.
*/
public class ByteCodeOutputStream extends ByteArrayOutputStream
{
    public synchronized void write(int c)
    {
        throw new UnsupportedOperationException("issue 3: template compiler");
    }
}
