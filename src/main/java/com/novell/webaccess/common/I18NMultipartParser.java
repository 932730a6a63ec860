package com.novell.webaccess.common;

import javax.servlet.http.HttpServletRequest;

/**
* A request whose multipart/form-data body is parsed into its parameters.
*/
public class I18NMultipartParser extends I18NServletRequest
{
    public I18NMultipartParser(HttpServletRequest req, String sUploadDir, Log log)
    {
        super(req);
    }
}
