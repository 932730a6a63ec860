/*
 * Each test starts its own web app in try-with-resources, so no state carries from one test to the
 * next. Pages that need a session first fetch the login form, read its User.context, log in with
 * it and pass it on every later request. The JSP run differs from the .htt run only in the
 * Render.format setting and in the JSPs built from the same template files.
 */
package com.novell.webaccess.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

/**
* The ways BaseServlet.render answers a page, over HTTP through the web app,
* and the rules of the .htt interpreter, whose text must equal the compiled JSP's.
*/
public class RenderingTest
{
    /**
     * Worked values: m = 1 + 2 * 3 - 4 + 1 gives 4, so * binds first and the rest goes left to
     * right; neg = -2 - -5 gives 3; s joins "a", 'b' and n with no operator into ab3; the
     * undefined nosuch prints as empty.
     */
    static final String RULES =
        "{! rules }{STRINGTABLE Pages}\n"
        + "{SET n = 3}{SET s = \"a\" 'b' n}{SET m = 1 + 2 * 3 - 4 + 1}{SET neg = -2 - -5}\n"
        + "[{VAR n}|{VAR s}|{VAR m}|{VAR neg}|{VAR nosuch}|{STRING Login.title}]\n"
        + "{IF n == 3 && DEF s}A{ELSEIF n < 5}B{ELSE}C{ENDIF}"
        + "{IF n != 3 || NOTDEF s}D{ELSEIF n >= 3}E{ENDIF}{IFDEF nosuch}F{ELSE}G{ENDIF}\n"
        + "{SET i = 0}\n{WHILE i < 10}\n  {INC i}\n  {IF i == 2}{CONTINUE}{ENDIF}\n"
        + "  {IF i > 4}{BREAK}{ENDIF}\n({VAR i}){ENDWHILE}\n"
        + "{SET Row.1.x = \"one\"}{SET k = 0}{VAR Row[k + 1].x}{SET Row[k + 1].y = 2}{VAR Row.1.y}\n"
        + "{INCLUDE t_part.inc}{VAR fromInc}\n"
        + "{VAR toUpper(s)} {VAR length(\"hello\")} {VAR substring(toUpper(\"abcdef\"), 1, 3)}"
        + " {VAR {VAR ref}} {VAR fmt n s}";
    private static final String PART = "{SET fromInc = \"inc:\" n}part {VAR n}";
    /**
     * The loop prints (1), (3), (4): at i = 2 CONTINUE skips the print and at i = 5 BREAK leaves
     * the loop. {VAR {VAR ref}} reads ref = n from the query and prints n, so 3; fmt is {0}-{1},
     * so {VAR fmt n s} gives 3-ab3.
     */
    private static final String EXPECTED = "\n\n[3|ab3|4|3||Log in]\nAEG\n(1)\n(3)\n(4)one2\n"
        + "\npart 3\ninc:3\nAB3 5 BC 3 3-ab3\n";
    /**
     * The fmt value is the URL-encoded form of {0}-{1}, since braces cannot go raw in the query.
     */
    private static final String RULES_PAGE = "webacc?merge=t_rules&ref=n&fmt=%7B0%7D-%7B1%7D";
    /**
     * Callers append HTT or XSL to the trailing render= to pick how the folder list is rendered.
     */
    private static final String LIST = "Provider.name=RenderComparer&action=Folder.List&render=";

    /** Starts the web app with the rule templates in its interface frames, compiled for jsp. */
    private static WebAppServer start(boolean bJsp) throws Exception
    {
        WebAppServer s = bJsp ? new WebAppServer("Render.format=jsp") : new WebAppServer();
        File dir = new File(s.home(), "WEB-INF/templates");
        Files.write(new File(dir, "frames/t_rules.htt").toPath(), RULES.getBytes());
        Files.write(new File(dir, "frames/t_part.inc").toPath(), PART.getBytes());
        // The conversion runs only after both template files are written, so t_rules and t_part
        // are compiled along with the shipped templates.
        if (bJsp)
            ConvertToJsp.convert(new File(s.home(), "WEB-INF/jsp"), dir, false, true);
        return s;
    }

    private static String type(HttpResponse<String> r)
    {
        return r.headers().firstValue("Content-Type").orElse("");
    }

    private static Properties xml(String s)
    {
        Properties p = new Properties();
        XmlProperties.xmlToProperties(new ByteArrayInputStream(s.getBytes()), p, "utf-8");
        return p;
    }

    private static int count(String s, String what)
    {
        // The limit of -1 keeps trailing empty pieces, so a match at the very end still counts;
        // what is a regular expression, e.g. count("a<li b<li", "<li") splits into "a", " b", ""
        // and gives 2.
        return s.split(what, -1).length - 1;
    }

    @Test
    public void eachWayOfRenderingAPage() throws Exception
    {
        try (WebAppServer s = new WebAppServer())
        {
            // a client whose User-Agent fits the interface wml gets its page and content type
            HttpResponse<String> r = s.get("webacc", "User-Agent", "UP.Browser/4.1 (GUI)");
            assertTrue(type(r), type(r).startsWith("text/vnd.wap.wml"));
            assertTrue(r.body(), r.body().contains("<card id=\"login\" title=\"Log in\">"));
            // its login card leads to its main card, or to its error card without a password
            for (String pw : new String[] { "pw", "" })
            {
                // Each round fetches a new login context from a WML page before posting the login.
                String wctx = WebAppServer.context(s.get("webacc", "User-Agent", "UP.Browser/4.0"));
                r = s.send(HttpRequest.newBuilder(URI.create(s.url() + "webacc")).header("User-Agent", "UP.Browser/4.0")
                    .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(
                    "action=User.Login&User.id=wap&merge=main&error=error&User.password=" + pw + "&User.context=" + wctx)));
                assertTrue(type(r), type(r).startsWith("text/vnd.wap.wml"));
                // An empty password must end on the card named by error=error; pw ends on the main
                // card.
                assertTrue(r.body(), r.body().contains(pw.isEmpty() ? "<card id=\"error\"" : "<p>Welcome wap</p>"));
            }

            r = s.get("webacc");
            assertTrue(r.body(), r.body().contains("<form"));
            String ctx = WebAppServer.context(r);
            // The answer to the login is not checked; the context is what carries the session into
            // the following GETs.
            s.post("webacc", "action=User.Login&User.id=u&User.password=p&merge=main&User.context=" + ctx);
            String page = "webacc?User.context=" + ctx + "&" + LIST;

            // the folders from the .htt template and from the .xsl
            for (String way : new String[] { "HTT", "XSL" })
            {
                r = s.get(page + way + "&merge=folders");
                assertTrue(type(r), type(r).startsWith("text/html"));
                // The HTT and XSL renderings must give the same ten folders, with folder16 named
                // Trash.
                assertEquals(r.body(), 10, count(r.body(), "<li id=\"folder"));
                assertTrue(r.body().contains("<li id=\"folder16\">Trash</li>"));
            }

            // the provider's XML as it came, and the properties as XML
            r = s.get(page + "XSL&merge_xml=1");
            assertEquals("text/xml", type(r));
            // With XSL, merge_xml returns the provider's XML as it came, with a content type of
            // exactly text/xml; with HTT the properties themselves are written out as XML and read
            // back through xml().
            assertTrue(r.body(), r.body().startsWith("<?xml version=\"1.0\"?><Novell><WebAccess><Provider_GWAP><FolderList>"));
            r = s.get(page + "HTT&merge_xml=1");
            assertTrue(type(r), type(r).startsWith("text/xml"));
            Properties p = xml(r.body());
            assertEquals("Pat Sample", p.getProperty("Folder.1.name"));
            assertEquals("10", p.getProperty("Folder.count"));
            assertEquals(ctx, p.getProperty("User.context"));

            // a text/xml body gives the request's parameters; the answer is XML
            r = s.send(HttpRequest.newBuilder(URI.create(s.url() + "webacc"))
                .header("Content-Type", "text/xml").POST(HttpRequest.BodyPublishers.ofString(
                "<r><User.context>" + ctx + "</User.context><Provider.name>RenderComparer</Provider.name>"
                + "<action>list</action><render>HTT</render></r>")));
            assertTrue(type(r), type(r).startsWith("text/xml"));
            assertEquals("Trash", xml(r.body()).getProperty("Folder.10.name"));

            // a key that is no XML name comes back as it was
            String sName = XmlProperties.toXmlName("1 a_x:b");
            assertEquals("v & w", xml("<a><" + sName + ">v &amp; w</" + sName + "></a>").getProperty("1 a_x:b"));
        }
    }

    @Test
    public void templateRulesGiveTheTextOfTheCompiledJsp() throws Exception
    {
        // Index 0 holds the rules page and index 1 the folder page, for the .htt run and the JSP
        // run.
        String[] htt = new String[2], jsp = new String[2];
        String folders = "webacc?" + LIST + "HTT&merge=folders";
        try (WebAppServer s = start(false))
        {
            htt[0] = s.get(RULES_PAGE).body();
            htt[1] = s.get(folders).body();
        }
        try (WebAppServer s = start(true))
        {
            jsp[0] = s.get(RULES_PAGE).body();
            jsp[1] = s.get(folders).body();
            // the pages came from the compiled JSPs, not from render's fall-back to the .htt
            File work = new File(s.home().getParentFile(), "work/Tomcat/localhost/webaccess/org/apache/jsp/WEB_002dINF/jsp/frames");
            assertTrue(new File(work, "t_005frules_jsp.class").exists() && new File(work, "folders_jsp.class").exists());
        }
        assertEquals(EXPECTED, htt[0]);
        assertEquals(htt[0], jsp[0]);
        assertEquals(10, count(htt[1], "<li id=\"folder"));
        // The two servers hand out different contexts, so every User.context value is removed
        // before the folder pages are compared.
        String ctx = "User.context=[^&]*";
        assertEquals(htt[1].replaceAll(ctx, ""), jsp[1].replaceAll(ctx, ""));
    }
}
