package com.novell.webaccess.common;

import java.io.FileInputStream;
import java.io.IOException;

/**
* The characters of a template, read one at a time, with put-back.
*/
public class TemplateTextStream
{
    public TemplateTextStream(FileInputStream in)
    {
        throw new UnsupportedOperationException("issue 3: template compiler");
    }

    public char read() throws EOTemplateException
    {
        throw new UnsupportedOperationException("issue 3: template compiler");
    }

    public void putBack(char c)
    {
        throw new UnsupportedOperationException("issue 3: template compiler");
    }

    public void close() throws IOException
    {
        throw new UnsupportedOperationException("issue 3: template compiler");
    }

    public int getLineNumber()
    {
        throw new UnsupportedOperationException("issue 3: template compiler");
    }
}
