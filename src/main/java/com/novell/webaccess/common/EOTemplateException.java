package com.novell.webaccess.common;

/**
* Thrown when the end of a template is read.
*/
public class EOTemplateException extends Exception
{
    /**
     * Marks the normal end of input; readers catch it to stop reading.
     */
    public EOTemplateException()
    {
        super();
    }
}
