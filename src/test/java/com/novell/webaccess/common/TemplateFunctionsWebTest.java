/*
 * Writes one template that calls a wide set of template functions into the frames folder, compiles
 * it to a JSP with both compiler passes, logs in and requests it once in English and once in
 * German. The outer loop repeats all of this with the server set to render JSPs and then .htt, so
 * both engines must give the same text. EXPECTED is a format string, and the two strings that
 * change with the language fill its slots.
 */
package com.novell.webaccess.common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class TemplateFunctionsWebTest
{
    private static final String TEMPLATE = "{STRINGTABLE Strings}\n"
        + "S {STRING a}|{STRING b}|{STRING msg \"x\" \"y\"}|{VAR formatMessage(\"{0}-{1}\", \"a\", \"b\")}\n"
        + "T {VAR substring(\"hello world\", \"6\", \"11\")} {VAR toLower(\"AbC\")} {VAR toUpper(\"AbC\")}"
        + " {VAR length(\"abcd\")} {VAR findLast(\"abcabc\", \"c\")} {VAR find(\"abcabc\", \"c\")}"
        + " {VAR trim(\"  x  \")} {VAR startsWith(\"abc\", \"a\")} {VAR endsWith(\"abc\", \"a\")}"
        + " {VAR replaceWith(\"a.b\", \".\", \"-\")} {VAR toSpellerText(\"a b\", \"+\")}\n"
        + "D {SET d = createDate(\"2024\", \"2\", \"10\")}{VAR date(\"yyyy-MM-dd\", d)} {VAR date(\"long\", d)}"
        + " {VAR firstWeekDayOfMonth(d)} {VAR daysInMonth(d)} {VAR date(\"yyyy-MM-dd\", firstDayOfWeek(d, \"2\"))}"
        + " {VAR date(\"yyyy-MM-dd\", addToDate(d, \"3\", \"day\"))} {IF today() <= todayTZ()}ok{ENDIF}\n"
        + "E {VAR escape(\"a b\")} {VAR toHTML(\"<b>\")} {VAR toScript(\"</x>\")} {VAR urlEncode(\"a b\")}"
        + " {VAR urlEncodePath(\"/a b\")} {VAR toHTMLExt(\"a  b\")} {VAR toDisplay(\"<b>x</b>\")} {VAR toXML(\"<\")}"
        + " {VAR xmlEncode(\"&\")} {VAR xmlDecode(\"&lt;\")} {VAR toTag(\"a b\")} {VAR toWMLExt(\"$\")}"
        + " {VAR getHeader(\"X-Demo\")}\n"
        + "L {VAR linkURLs(\"see http://a.com/\", \"\", \"\", \"\", \"\")} {VAR linkEncodedURLs(\"http://a.com/\", \"r?u=\", \"\", \"\", \"\")}"
        + " {SET n = listToArray(\"b,a\", \",\", \"L\")}{VAR L.1}{VAR L.count} {SET n = listToSortedArray(\"b,a\", \",\", \"M\", \"1\")}{VAR M.1}\n"
        + "V {INC nx}{DEC ny}[{VAR nx}{VAR ny}] {SET x = 1.5}{INC x}{VAR x} {SET m = \"-\"}{SET n = m + 1}{VAR n}"
        + " {IF m < \"1\"}lt{ENDIF}\n";

    /**
     * The two %s slots take the language's STRING b and the long date; every literal percent sign
     * is doubled so String.format leaves one, e.g. a%%20b becomes a%20b.
     */
    private static final String EXPECTED = "S base a|%s|y then x|a-b\n"
        + "T world abc ABC 4 5 2 x 1 0 a-b a+b\n"
        + "D 2024-02-10 %s 5 29 2024-02-05 2024-02-13 ok\n"
        + "E a%%20b &lt;b&gt; <\\/x> a+b /a%%20b a &nbsp;b x &lt; &amp; < a_b $$ demo\n"
        + "L see <a href=\"http://a.com/\">http://a.com/</a> <a href=\"r?u=http%%3A%%2F%%2Fa.com%%2F\">http://a.com/</a> b2 a\n"
        + "V [] 1.5 -1 lt\n";

    /** The page, compiled and as .htt, in English and German, after a login. */
    @Test
    public void everyFunctionRendersInTwoLanguages() throws Exception
    {
        for (String format : new String[] { "jsp", "htt" })
        {
            try (WebAppServer s = new WebAppServer("Render.format=" + format))
            {
                File frames = new File(s.home(), "WEB-INF/templates/frames");
                Files.writeString(new File(frames, "funcs.htt").toPath(), TEMPLATE);
                // Pass 2 runs on the file pass 1 reports, and both run before any page is
                // requested; the compile happens in the htt run too.
                TemplateToJsp t = new TemplateToJsp(null, new File(frames, "funcs.htt").getPath(),
                    new File(s.home(), "WEB-INF/jsp/frames").getPath(), System.out, null);
                t.compile(false);
                TemplateToJspPass2.main(new String[] { t.getJSPFile() });

                // The login form's User.context ties the login and both page requests to one
                // session.
                String ctx = WebAppServer.context(s.get("webacc"));
                s.post("webacc", "action=User.Login&User.id=u&User.password=p&User.context=" + ctx);
                assertEquals(format, String.format(EXPECTED, "base b", "February 10, 2024"),
                    page(s, "webacc?merge=funcs&User.lang=en&User.context=" + ctx));
                assertEquals(format, String.format(EXPECTED, "M\u00fcnchen", "10. Februar 2024"),
                    page(s, "webacc?merge=funcs&User.lang=de&User.context=" + ctx));
            }
        }
    }

    /** The page, in the charset its Content-Type names. */
    private static String page(WebAppServer s, String path) throws Exception
    {
        // The X-Demo header is what getHeader("X-Demo") prints; carriage returns are dropped and
        // the text trimmed, then one newline is added back to match EXPECTED's last line end.
        return s.get(path, "X-Demo", "demo").body().replace("\r", "").trim() + "\n";
    }
}
