package com.novell.webaccess.common;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.Stack;

/**
* The characters of a template, read one at a time, with put-back. The bytes are decoded in the
* platform default charset, the one ByteCodeOutputStream and the rest of the compiler write with.
*/
public class TemplateTextStream
{
    private BufferedReader m_reader;
    // characters put back, read again last in first out
    private Stack m_putBack = new Stack();
    // '\n' characters read and not put back
    private int m_iNewLines = 0;
    // the last character read, so that a line counts from the character after its '\n'
    private char m_cLast = 0;

    public TemplateTextStream(FileInputStream in)
    {
        m_reader = new BufferedReader(new InputStreamReader(in));
    }

    /**
     * Returns the next character, a put-back one first. Throws EOTemplateException at the end of
     * the template; a read error is thrown as UncheckedIOException.
     */
    public char read() throws EOTemplateException
    {
        char c;

        if (!m_putBack.isEmpty())
            c = ((Character) m_putBack.pop()).charValue();
        else
        {
            int i;

            try
            {
                i = m_reader.read();
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }

            // Only reached once no put-back character is left, so characters put back after the
            // end are still read before this throws again.
            if (i < 0)
                throw new EOTemplateException();

            c = (char) i;
        }

        if (c == '\n')
            m_iNewLines++;

        m_cLast = c;
        return c;
    }

    /**
     * Gives a character back; the next read returns it. Several may be put back.
     */
    public void putBack(char c)
    {
        if (c == '\n')
            m_iNewLines--;

        m_cLast = 0;
        m_putBack.push(Character.valueOf(c));
    }

    public void close() throws IOException
    {
        m_reader.close();
    }

    /**
     * The line, counted from 1, of the last character read; a '\n' belongs to the line it ends.
     */
    public int getLineNumber()
    {
        return 1 + m_iNewLines - (m_cLast == '\n' ? 1 : 0);
    }
}
