package com.novell.webaccess.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
* Transforms XML with a stylesheet.
*/
public class XSLRenderer
{
    /**
    * Writes the XML read from xml, transformed with the stylesheet file sXslPath, to out.
    * A stylesheet or document that fails is reported as an IOException.
    */
    public void render(String sXslPath, InputStream xml, OutputStream out) throws IOException
    {
        try
        {
            // A new factory and transformer are made per call, so the stylesheet is read again on
            // every render.
            TransformerFactory.newInstance().newTransformer(new StreamSource(new File(sXslPath)))
                .transform(new StreamSource(xml), new StreamResult(out));
        }
        catch (TransformerException e)
        {
            // The message carries the failing line and column when known; the TransformerException
            // is kept as the cause.
            throw new IOException(e.getMessageAndLocation(), e);
        }
    }
}
