package com.novell.webaccess.common;

import java.util.Vector;

/**
* Splits a StringBuffer into tokens. Each separator ends a token; a separator that is also a
* returned one comes back as a token of its own. A quote pair (such as "" or {}) makes one token of
* the quoted section, quotes included; a pair whose two chars differ nests, and inside it the other
* pairs are still matched. An opener ends the token before it, so "substring(x)" gives "substring"
* and "(x)", and the section it opens is a token of its own. The escape char takes the next char
* as it is.
*/
public class SBTokenizer
{
    private StringBuffer m_sbText;
    private String m_strSeparators = "";
    private String m_strReturned = "";
    private String m_strPairs = "";
    private String m_strOpeners = "";
    private char m_cEscape = '\0';
    // the tokens, and the index in m_sbText just past each
    private Vector m_vTokens = new Vector();
    private Vector m_vEnds = new Vector();
    private int m_iNext = 0;

    public SBTokenizer(StringBuffer sb)
    {
        m_sbText = sb;
    }

    public void setDelims(StringBuffer separators, StringBuffer returned)
    {
        m_strSeparators = separators.toString();
        m_strReturned = returned.toString();
    }

    /**
     * @param pairs each opening char followed by its closing char, e.g. "\"\"''{}()"
     * @param openers the opening chars that end the token before them
     * @param escape the escape char, or '\0' for none
     */
    public void setQuotes(StringBuffer pairs, StringBuffer openers, char escape)
    {
        m_strPairs = pairs.toString();
        m_strOpeners = openers.toString();
        m_cEscape = escape;
    }

    /**
     * Splits the text; the tokens are then read from the first one.
     */
    public void tokenize()
    {
        StringBuffer sbToken = new StringBuffer();
        // closing chars awaited, innermost last
        StringBuffer sbClose = new StringBuffer();
        int iEnd = m_sbText.length();

        m_vTokens.clear();
        m_vEnds.clear();
        m_iNext = 0;

        for (int ii = 0; ii < iEnd; ii++)
        {
            char c = m_sbText.charAt(ii);
            int iPair = openerIndex(c);

            // The escape is checked first, even inside quotes; it stays in the token, and the next
            // char is taken without meaning. A final escape char is kept alone.
            if (m_cEscape != '\0' && c == m_cEscape)
            {
                sbToken.append(c);

                if (ii + 1 < iEnd)
                    sbToken.append(m_sbText.charAt(++ii));
            }
            else if (sbClose.length() > 0)
            {
                // Only the innermost pair awaited decides what closes.
                char cClose = sbClose.charAt(sbClose.length() - 1);
                // a pair like "" does not nest: its closer opens a pair too
                boolean bNests = openerIndex(cClose) < 0;

                sbToken.append(c);

                // The closer is checked before nesting, so in a pair like "" the second quote
                // closes it.
                if (c == cClose)
                    sbClose.setLength(sbClose.length() - 1);
                else if (bNests && iPair >= 0)
                    sbClose.append(m_strPairs.charAt(iPair + 1));

                // A section opened by an opener is a token of its own once its last pair closes,
                // e.g. "(x)".
                if (sbClose.length() == 0 && m_strOpeners.indexOf(sbToken.charAt(0)) >= 0)
                    addToken(sbToken, ii + 1);
            }
            else if (iPair >= 0)
            {
                // Text before an opener becomes its own token, ending at ii.
                if (m_strOpeners.indexOf(c) >= 0)
                    addToken(sbToken, ii);

                sbToken.append(c);
                sbClose.append(m_strPairs.charAt(iPair + 1));
            }
            else if (m_strSeparators.indexOf(c) >= 0)
            {
                // Separators in a row give no empty tokens, since addToken skips an empty buffer.
                addToken(sbToken, ii);

                if (m_strReturned.indexOf(c) >= 0)
                {
                    sbToken.append(c);
                    // E.g. separators " =" with "=" returned: "a = b" gives "a", "=", "b".
                    addToken(sbToken, ii + 1);
                }
            }
            else
                sbToken.append(c);
        }

        // A section left unclosed at the end is still a token, its opener included.
        addToken(sbToken, iEnd);
    }

    public boolean hasMoreTokens()
    {
        return m_iNext < m_vTokens.size();
    }

    /**
     * Returns a new buffer holding the next token, which the caller may change.
     */
    public StringBuffer nextToken()
    {
        // A copy, so the caller's changes do not reach the stored token.
        return new StringBuffer((String) m_vTokens.elementAt(m_iNext++));
    }

    /**
     * Steps back one token, so that nextToken returns it again.
     */
    public void putBackToken()
    {
        if (m_iNext > 0)
            m_iNext--;
    }

    /**
     * Returns the text after the last token returned (all of it when none was).
     */
    public StringBuffer getRemaining()
    {
        // E.g. "a b c" after the token "a": the end is 1, so the rest is " b c".
        int iStart = m_iNext > 0 ? ((Integer) m_vEnds.elementAt(m_iNext - 1)).intValue() : 0;

        return new StringBuffer(m_sbText.substring(iStart));
    }

    // the index of c in m_strPairs when it opens a pair, else -1
    private int openerIndex(char c)
    {
        // A last unpaired char in m_strPairs is ignored.
        for (int ii = 0; ii + 1 < m_strPairs.length(); ii += 2)
        {
            if (m_strPairs.charAt(ii) == c)
                return ii;
        }

        return -1;
    }

    // keeps a non-empty token that ends before index iEnd, and empties the buffer
    private void addToken(StringBuffer sbToken, int iEnd)
    {
        if (sbToken.length() == 0)
            return;

        m_vTokens.addElement(sbToken.toString());
        m_vEnds.addElement(Integer.valueOf(iEnd));
        sbToken.setLength(0);
    }
}
