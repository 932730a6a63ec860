package com.novell.webaccess.common;

/**
* Splits a StringBuffer into tokens.
*/
public class SBTokenizer
{
    public SBTokenizer(StringBuffer sb)
    {
        throw new UnsupportedOperationException("issue 3: template compiler");
    }

    public void setDelims(StringBuffer separators, StringBuffer returned)
    {
        throw new UnsupportedOperationException("issue 3: template compiler");
    }

    public void setQuotes(StringBuffer pairs, StringBuffer openers, char escape)
    {
        throw new UnsupportedOperationException("issue 3: template compiler");
    }

    public void tokenize()
    {
        throw new UnsupportedOperationException("issue 3: template compiler");
    }

    public boolean hasMoreTokens()
    {
        throw new UnsupportedOperationException("issue 3: template compiler");
    }

    public StringBuffer nextToken()
    {
        throw new UnsupportedOperationException("issue 3: template compiler");
    }

    public void putBackToken()
    {
        throw new UnsupportedOperationException("issue 3: template compiler");
    }

    public StringBuffer getRemaining()
    {
        throw new UnsupportedOperationException("issue 3: template compiler");
    }
}
