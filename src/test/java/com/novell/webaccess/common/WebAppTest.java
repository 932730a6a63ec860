/*
 * Drives the web app end to end over HTTP through an embedded server that is started once before
 * the tests and closed after them. Tests on the shared server share its cookie jar, so each one
 * first forgets the cookies or logs in again, and none depends on the order in which tests run.
 * Tests that need other settings start their own server with extra config lines, inside
 * try-with-resources, so that it stops and its files are removed. Login works with any non-empty
 * id and password.
 */
package com.novell.webaccess.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
* What the web app does, over HTTP, through the web app as shipped.
*/
public class WebAppTest
{
    /**
     * These are the expected folder names, in page order; the list comparison also checks that
     * order.
     */
    private static final List<String> FOLDERS = Arrays.asList("Pat Sample", "Mailbox",
        "Sent Items", "Calendar", "Documents", "Task List", "Work In Progress", "Cabinet",
        "Test2", "Trash");
    /**
     * Selects the comparing provider and the folder-list action. The caller appends the render
     * kind and the merge page.
     */
    private static final String LIST = "Provider.name=RenderComparer&action=Folder.List&render=";

    /**
     * Shared by the tests that need no special configuration.
     */
    private static WebAppServer sm_server;

    @BeforeClass
    public static void start() throws Exception
    {
        sm_server = new WebAppServer();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        sm_server.close();
    }

    /**
     * Collects the text of each <li id="folderN"> in page order. An empty name also matches and is
     * collected.
     */
    private static List<String> folders(String page)
    {
        List<String> names = new ArrayList<String>();
        Matcher m = Pattern.compile("<li id=\"folder\\d+\">([^<]*)</li>").matcher(page);
        while (m.find())
            names.add(m.group(1));
        return names;
    }

    /** Logs in as pat from a new client; returns the User.context. */
    private static String login(WebAppServer s) throws Exception
    {
        // Forgetting first makes the login page hand out a fresh context instead of the current
        // session's.
        s.forget();
        String ctx = WebAppServer.context(s.get("webacc"));
        // merge names the page shown on success and error the page shown on failure.
        HttpResponse<String> r = s.post("webacc", "action=User.Login&User.context=" + ctx
            + "&User.id=pat&User.password=secret&merge=main&error=error");
        assertTrue(r.body(), r.body().contains("Welcome pat"));
        return ctx;
    }

    private static String basic(String credentials)
    {
        // Encodes with the default charset, which is enough for the ASCII credentials used here.
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());
    }

    @Test
    public void firstRequestGetsLoginPageAndNewSession() throws Exception
    {
        sm_server.forget();
        HttpResponse<String> r = sm_server.get("");
        assertEquals(200, r.statusCode());
        assertTrue(r.body(), r.body().contains("name=\"action\" value=\"User.Login\""));
        // The response must set the NJSCN session cookie.
        assertTrue(r.headers().allValues("Set-Cookie").stream().anyMatch(
            c -> c.startsWith("NJSCN=")));
        sm_server.forget();
        // A new client gets a different context than the previous one, so a context belongs to a
        // single session.
        assertNotEquals(WebAppServer.context(r), WebAppServer.context(sm_server.get("webacc")));
    }

    @Test
    public void loginGetsMainPageEmptyPasswordGetsErrorPage() throws Exception
    {
        // A valid login comes first; then a new client tries the empty password.
        login(sm_server);
        sm_server.forget();
        String ctx = WebAppServer.context(sm_server.get("webacc"));
        HttpResponse<String> r = sm_server.post("webacc", "action=User.Login&User.context=" + ctx
            + "&User.id=pat&User.password=&merge=main&error=error");
        assertTrue(r.body(), r.body().contains("<h1>Error</h1>"));
    }

    @Test
    public void foldersAsTemplateXslAndXml() throws Exception
    {
        // The context is passed in the query as well as through the cookie.
        String q = "webacc?User.context=" + login(sm_server) + "&" + LIST;
        assertEquals(FOLDERS, folders(sm_server.get(q + "HTT&merge=folders").body()));
        assertEquals(FOLDERS, folders(sm_server.get(q + "XSL&merge=folders").body()));
        // merge_xml=1 returns the data as text/xml instead of a rendered page.
        HttpResponse<String> r = sm_server.get(q + "XSL&merge_xml=1");
        assertTrue(r.headers().firstValue("Content-Type").get().startsWith("text/xml"));
        assertTrue(r.body(), r.body().startsWith("<?xml version=\"1.0\"?><Novell><WebAccess>"));
        assertTrue(r.body(), r.body().contains("<name>Work In Progress</name>"));
    }

    @Test
    public void secondLanguage() throws Exception
    {
        sm_server.forget();
        // User.lang=de picks the German strings for the login page, and the language stays with
        // the session through to the main page.
        HttpResponse<String> r = sm_server.get("webacc?User.lang=de");
        assertTrue(r.body(), r.body().contains("<h1>Anmelden</h1>"));
        r = sm_server.post("webacc", "action=User.Login&User.context=" + WebAppServer.context(r)
            + "&User.id=pat&User.password=secret&merge=main&error=error");
        assertTrue(r.body(), r.body().contains("Willkommen pat"));
    }

    @Test
    public void logoutGetsLoginPageWithNewSession() throws Exception
    {
        String ctx = login(sm_server);
        HttpResponse<String> r = sm_server.get("webacc?action=User.Logout&User.context=" + ctx);
        assertTrue(r.body(), r.body().contains("value=\"User.Login\""));
        // Logging out hands out a new context for the next login.
        assertNotEquals(ctx, WebAppServer.context(r));
        // the old session is gone: its context gets the login page with the notice
        r = sm_server.get("webacc?merge=main&User.context=" + ctx);
        // The old context now gets the login page with a notice instead of the main page.
        assertTrue(r.body(), r.body().contains("no longer current"));
    }

    @Test
    public void trustedServerLogsInWithBasicAuthentication() throws Exception
    {
        // With header=*, the Authorization header logs the user in, and start=main picks the page
        // shown after that login.
        try (WebAppServer s = new WebAppServer("Security.Authenticate.header=*",
            "Security.Authenticate.Header.start=main"))
        {
            HttpResponse<String> r = s.get("webacc", "Authorization", basic("pat:secret"));
            assertEquals(200, r.statusCode());
            assertTrue(r.body(), r.body().contains("Welcome pat"));
            s.forget();
            // Without the header, a new client is asked for credentials.
            assertEquals(401, s.get("webacc").statusCode());
            // An empty password after the colon is refused.
            assertEquals(401, s.get("webacc", "Authorization", basic("pat:")).statusCode());
            s.forget();
            // Basic credentials split at the first colon, so the password here is ":", which is
            // not empty.
            assertEquals(200, s.get("webacc", "Authorization", basic("pat::")).statusCode());
        }
    }

    @Test
    public void timedOutSessionIsSavedAndLetInAgainWithBasic() throws Exception
    {
        try (WebAppServer s = new WebAppServer("Security.timeout=1"))
        {
            String ctx = login(s);
            File saved = new File(s.home(), "WEB-INF/sessions/" + ctx + ".tmp");
            // Polls once a second, for at most 150 tries, until the timed-out session is saved
            // under its context's name.
            for (int i = 0; i < 150 && !saved.exists(); i++)
                Thread.sleep(1000);
            assertTrue(saved.exists());

            String page = "webacc?merge=main&User.context=" + ctx;
            HttpResponse<String> r = s.get(page);
            // A saved session's context is answered with 401, asking for Basic credentials, not
            // with the login page.
            assertEquals(401, r.statusCode());
            assertTrue(r.body(), r.body().contains("<h1>401 Unauthorized</h1>"));
            r = s.get(page, "Authorization", basic("pat::"));
            assertEquals(200, r.statusCode());
            assertTrue(r.body(), r.body().contains("Welcome pat"));
            // Letting the session in again loads it back and removes the saved file.
            assertTrue(!saved.exists());
        }
    }

    @Test
    public void renderFormatJspUsesTheCompiledJsps() throws Exception
    {
        try (WebAppServer s = new WebAppServer("Render.format=jsp"))
        {
            String q = "webacc?User.context=" + login(s) + "&" + LIST;
            assertEquals(FOLDERS, folders(s.get(q + "HTT&merge=folders").body()));
            // Tomcat's JSP compiler writes "-" as "_002d" in the package path of the compiled page
            // classes.
            File work = new File(s.home().getParentFile(),
                "work/Tomcat/localhost/webaccess/org/apache/jsp/WEB_002dINF/jsp/frames");
            assertTrue(new File(work, "folders_jsp.class").exists());
        }
    }

    @Test
    public void changedConfigIsTakenUp() throws Exception
    {
        try (WebAppServer s = new WebAppServer("Config.Update.check=1"))
        {
            assertEquals(200, s.get("webacc").statusCode());
            // Appending the header setting makes every request without credentials return 401 once
            // the change is taken up.
            Files.write(new File(s.home(), "WEB-INF/webaccess.cfg").toPath(),
                "\nSecurity.Authenticate.header=*\n".getBytes(), StandardOpenOption.APPEND);
            int status = 200;
            // Checks every 5 seconds, for at most 30 tries, until the status changes.
            for (int i = 0; i < 30 && status == 200; i++)
            {
                Thread.sleep(5000);
                status = s.get("webacc").statusCode();
            }
            assertEquals(401, status);
            // a change that no longer loads (a Windows path, not escaped) leaves requests answered
            Files.write(new File(s.home(), "WEB-INF/webaccess.cfg").toPath(),
                "\nLog.path=C:\\users\\logs\n".getBytes(), StandardOpenOption.APPEND);
            // Waits long enough for the broken file to be checked. The 20-second timeout then
            // shows that requests are still answered with the last good settings, which is why 401
            // is expected.
            Thread.sleep(70000);
            s.forget();
            assertEquals(401, s.send(HttpRequest.newBuilder(URI.create(s.url() + "webacc"))
                .timeout(Duration.ofSeconds(20))).statusCode());
        }
    }

    @Test
    public void newClientPastMaxUsersIsRedirected() throws Exception
    {
        // With one user allowed, the first client takes the only place.
        try (WebAppServer s = new WebAppServer("load.max.users=1",
            "load.redirect.url=http://localhost/busy"))
        {
            assertEquals(200, s.get("webacc").statusCode());
            s.forget();
            // After forgetting its cookies, the same test counts as a second user and is
            // redirected to the configured URL.
            HttpResponse<String> r = s.get("webacc");
            assertEquals(302, r.statusCode());
            assertEquals("http://localhost/busy", r.headers().firstValue("Location").get());
        }
    }
}
