package com.novell.webaccess.common;

import java.io.ByteArrayOutputStream;

/**
* Collects the characters of a template as bytes, each written as one char and encoded in the
* platform default charset, the one TemplateTextStream decodes with.
*/
public class ByteCodeOutputStream extends ByteArrayOutputStream
{
    // a high surrogate waiting for the low one that completes it
    private char m_cHigh = 0;

    /**
     * Writes the char c (not a byte) in its encoded form.
     */
    public synchronized void write(int c)
    {
        char ch = (char) c;

        // A high surrogate writes nothing yet; encoding it alone would not give the character its
        // pair stands for.
        if (Character.isHighSurrogate(ch))
        {
            m_cHigh = ch;
            return;
        }

        // A low surrogate with no high one before it is encoded by itself.
        String s = (m_cHigh != 0 && Character.isLowSurrogate(ch))
                ? new String(new char[] { m_cHigh, ch }) : String.valueOf(ch);

        // A high surrogate followed by anything but a low one is dropped, and so is a high one
        // followed by another high one.
        m_cHigh = 0;
        byte[] b = s.getBytes();
        write(b, 0, b.length);
    }
}
