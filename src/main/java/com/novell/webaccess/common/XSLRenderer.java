package com.novell.webaccess.common;

import java.io.InputStream;
import java.io.OutputStream;

/**
* Transforms XML with a stylesheet.
*/
public class XSLRenderer
{
    public void render(String sXslPath, InputStream xml, OutputStream out)
    {
        throw new UnsupportedOperationException("issue 5: page rendering");
    }
}
