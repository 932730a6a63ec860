package com.novell.webaccess.common;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.Assert;

/**
* Test helper: runs the web app as shipped (a copy of src/main/webapp with the
* build's compiled JSPs; classes and stubs from the class path) in an embedded
* Tomcat 9 on a free port, at /webaccess.  Config lines given to the
* constructor are laid over webaccess.cfg through the cfgAddendum system
* property.  get/post keep the cookies the web app sets; forget() drops them,
* so that the next request comes as from a new client.
*/
public class WebAppServer implements AutoCloseable
{
    private final Tomcat m_tomcat = new Tomcat();
    private final File m_home;
    private final String m_sUrl;
    private final CookieManager m_cookies = new CookieManager();
    private final HttpClient m_client = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1).cookieHandler(m_cookies).build();

    public WebAppServer(String... cfgLines) throws Exception
    {
        Path base = Files.createTempDirectory("webapp");
        m_home = base.resolve("webaccess").toFile();
        copy(Path.of("src/main/webapp"), m_home.toPath());
        copy(Path.of("target/generated-webapp"), m_home.toPath());
        if (cfgLines.length == 0)
            System.clearProperty("cfgAddendum");
        else
            System.setProperty("cfgAddendum", Files.write(base.resolve("addendum.cfg"),
                String.join("\n", cfgLines).getBytes("ISO-8859-1")).toString());

        m_tomcat.setBaseDir(base.toString());
        m_tomcat.setPort(0);
        m_tomcat.getConnector();
        Context ctx = m_tomcat.addWebapp("/webaccess", m_home.getAbsolutePath());
        StandardJarScanner scanner = new StandardJarScanner();
        scanner.setScanClassPath(false);
        ctx.setJarScanner(scanner);
        m_tomcat.start();
        m_sUrl = "http://localhost:" + m_tomcat.getConnector().getLocalPort() + "/webaccess/";
    }

    private static void copy(Path from, Path to) throws IOException
    {
        if (!Files.isDirectory(from))
            return;
        try (Stream<Path> paths = Files.walk(from))
        {
            for (Path p : (Iterable<Path>)paths::iterator)
            {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(t);
                else
                    Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** The folder the web app runs from (WebApp.Home.path). */
    public File home()
    {
        return m_home;
    }

    /** The web app's URL, ending in '/'. */
    public String url()
    {
        return m_sUrl;
    }

    /** The User.context of a login page; fails the test when the page has none. */
    public static String context(HttpResponse<String> r)
    {
        Matcher m = Pattern.compile("name=\"User.context\" value=\"(\\w+)\"").matcher(r.body());
        Assert.assertTrue(r.body(), m.find());
        return m.group(1);
    }

    /** Drops the cookies: the next request comes as from a new client. */
    public void forget()
    {
        m_cookies.getCookieStore().removeAll();
    }

    /** GETs path (relative to the web app, e.g. "webacc?merge=main") with the given headers. */
    public HttpResponse<String> get(String path, String... headers) throws Exception
    {
        return send(request(path, headers).GET());
    }

    /** POSTs the url-encoded form to path. */
    public HttpResponse<String> post(String path, String form) throws Exception
    {
        return send(request(path, "Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form)));
    }

    private HttpRequest.Builder request(String path, String... headers)
    {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(m_sUrl + path));
        for (int i = 0; i + 1 < headers.length; i += 2)
            b.header(headers[i], headers[i + 1]);
        return b;
    }

    public HttpResponse<String> send(HttpRequest.Builder b) throws Exception
    {
        return m_client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    public void close() throws Exception
    {
        m_tomcat.stop();
        m_tomcat.destroy();
        System.clearProperty("cfgAddendum");
        try (Stream<Path> paths = Files.walk(m_home.getParentFile().toPath()))
        {
            paths.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
