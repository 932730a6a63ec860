package com.novell.webaccess.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class I18NMultipartParserTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /** A POST request carrying the given body. */
    static HttpServletRequest post(final String sContentType, final byte[] body)
    {
        final ByteArrayInputStream in = new ByteArrayInputStream(body);
        final ServletInputStream sin = new ServletInputStream()
        {
            public int read() { return in.read(); }
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener l) { }
        };
        return (HttpServletRequest)Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
            new Class[] { HttpServletRequest.class }, (p, m, a) ->
        {
            switch (m.getName())
            {
                case "getMethod": return "POST";
                case "getContentType": return sContentType;
                case "getContentLength": return body.length;
                case "getContentLengthLong": return (long)body.length;
                case "getInputStream": return sin;
                default: return null;
            }
        });
    }

    @Test
    public void multipartLoginOverHttp() throws Exception
    {
        try (WebAppServer server = new WebAppServer())
        {
            HttpResponse<String> login = server.get("webacc");
            // a browser posts the form in the charset of the page that holds it
            String sCharset = login.headers().firstValue("Content-Type").get().replaceAll(".*charset=", "");
            String sContext = WebAppServer.context(login);
            byte[] file = "x\u0000\u00ff--B0und".getBytes("ISO-8859-1");
            StringBuffer sb = new StringBuffer();
            String[] fields = { "action", "User.Login", "User.context", sContext, "merge", "main",
                "error", "error", "User.id", "J\u00fcrgen", "User.password", "pw" };
            for (int j = 0; j < fields.length; j += 2)
                sb.append("--B0und\r\nContent-Disposition: form-data; name=\"" + fields[j] + "\"\r\n\r\n"
                    + fields[j + 1] + "\r\n");
            sb.append("--B0und\r\nContent-Disposition: form-data; name=\"att\"; filename=\"a.bin\"\r\n\r\n");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(sb.toString().getBytes(sCharset));
            body.write(file);
            body.write("\r\n--B0und--\r\n".getBytes());
            String sBody = server.send(HttpRequest.newBuilder(URI.create(server.url() + "webacc"))
                .header("Content-Type", "multipart/form-data; boundary=B0und")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))).body();

            // the text fields, decoded in the page's charset, log in and pick the page after login
            assertTrue(sBody, sBody.contains("Welcome J\u00fcrgen"));
            // the file is saved in the upload folder with the same bytes
            File[] saved = new File(server.home(), "WEB-INF/upload").listFiles();
            assertEquals(1, saved.length);
            assertTrue(saved[0].getName().endsWith(".mpf"));
            assertArrayEquals(file, Files.readAllBytes(saved[0].toPath()));
        }
    }

    @Test
    public void parsesPartsIntoParameters() throws Exception
    {
        File dir = new File(m_tmp.getRoot(), "upload");
        String sBody = "--XyZ\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\nGr\u00fc\u00dfe\r\n"
            + "--XyZ\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\nx--XyZ y\r\n--XyZ\r\n"
            + "Content-Disposition: form-data; name=\"f\"; filename=\"t.bin\"\r\n"
            + "Content-Type: application/octet-stream\r\n\r\n\u0000\u00ff\r\n-XyZ--XyZ\r\n"
            + "--XyZ\r\nContent-Disposition: form-data; name=\"none\"; filename=\"\"\r\n\r\n\r\n--XyZ--\r\n";
        I18NMultipartParser req = new I18NMultipartParser(post("multipart/form-data; boundary=XyZ",
            sBody.getBytes("UTF-8")), dir.getPath(), new Log("test"));
        req.setCharacterEncoding("UTF-8");

        // a repeated field keeps both values; a boundary string inside the data is data
        assertArrayEquals(new String[] { "Gr\u00fc\u00dfe", "x--XyZ y" }, req.getParameterValues("a"));
        // the file part is saved in the upload folder as a .mpf file with the part's bytes
        File f = new File(req.getParameter("f"));
        assertEquals(dir.getPath(), f.getParent());
        assertEquals(true, f.getName().endsWith(".mpf"));
        assertArrayEquals("\u0000\u00ff\r\n-XyZ--XyZ".getBytes("UTF-8"), Files.readAllBytes(f.toPath()));
        // a file field left empty saves no file
        assertEquals("", req.getParameter("none"));
        assertEquals(1, dir.list().length);

        // any other body is parsed as before
        req = new I18NMultipartParser(post("application/x-www-form-urlencoded", "a=1+2&b=%41".getBytes()),
            dir.getPath(), new Log("test"));
        assertEquals("1 2", req.getParameter("a"));
        assertEquals("A", req.getParameter("b"));
        assertNull(req.getParameter("f"));
    }
}
