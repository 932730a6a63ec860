package com.novell.webaccess.common;

/**
* Thrown when a template cannot be compiled.
*/
public class CompileException extends Exception
{
    /**
     * sMessage is the finished text; TemplateManager formats it from TemplateResources.
     */
    public CompileException(String sMessage)
    {
        super(sMessage);
    }
}
