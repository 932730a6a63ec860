package com.novell.webaccess.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

/**
* A request whose multipart/form-data body is parsed into its parameters.
* A text part gives its field its value, decoded in the request's character
* encoding; a file part is saved in the upload folder as a *.mpf file and
* gives its field that file's path. A file field left empty saves no file.
*/
public class I18NMultipartParser extends I18NServletRequest
{
    private final static String UPLOAD_FILE_EXTENSION = ".mpf";

    private String m_sUploadDir = null;
    private Log    m_log = null;

    public I18NMultipartParser(HttpServletRequest req, String sUploadDir, Log log)
    {
        super(req);
        m_sUploadDir = sUploadDir;
        m_log = log;
    }

    /*----------------------------------------------------------
        getContentData()
        Parses a multipart/form-data body; any other body is
        parsed as I18NServletRequest does
    ----------------------------------------------------------*/
    protected Hashtable getContentData(Hashtable hEncodedHash)
    {
        String sContentType = getContentType();
        // Any other method or content type, in any letter case, is parsed by the parent class.
        if (!getMethod().equals("POST") || sContentType == null
            || !sContentType.toLowerCase().startsWith("multipart/form-data"))
        {
            return super.getContentData(hEncodedHash);
        }

        try
        {
            ServletFileUpload upload = new ServletFileUpload();
            // Part headers, file names among them, are decoded in the request's charset.
            upload.setHeaderEncoding(getCharacterEncoding());
            // Parts come in body order, so repeated values of a field keep that order.
            FileItemIterator iter = upload.getItemIterator(this);
            while (iter.hasNext())
            {
                FileItemStream item = iter.next();
                InputStream in = item.openStream();
                String sValue = "";
                if (item.isFormField())
                {
                    sValue = Streams.asString(in, getCharacterEncoding());
                }
                else if (item.getName().length() > 0)
                {
                    // With no upload folder, createTempFile uses the system temp folder.
                    File dir = (m_sUploadDir == null) ? null : new njFile(m_sUploadDir);
                    if (dir != null)
                        dir.mkdirs();
                    // createTempFile makes a new file with a unique name, so two uploads never
                    // share one.
                    File f = File.createTempFile("upload", UPLOAD_FILE_EXTENSION, dir);
                    // true closes the file stream when the copy ends.
                    Streams.copy(in, new FileOutputStream(f), true);
                    sValue = f.getPath();
                }
                // Every field holds an array; a repeated field gets its value appended, e.g. two
                // "to" parts give {"a", "b"}.
                String[] aOld = (String[])hEncodedHash.get(item.getFieldName());
                String[] aValues = new String[(aOld == null) ? 1 : aOld.length + 1];
                if (aOld != null)
                    System.arraycopy(aOld, 0, aValues, 0, aOld.length);
                aValues[aValues.length - 1] = sValue;
                hEncodedHash.put(item.getFieldName(), aValues);
            }
        }
        catch (Exception e)
        {
            /*
             * a body that cannot be read or parsed leaves the
             * parameters read so far
             */
            m_log.logMessage("multipart/form-data: " + e, "ERROR", null);
        }
        return hEncodedHash;
    }
}
