/*
 * Covers the template compiler from the outside in: ConvertToJsp over a folder tree, TemplateToJsp
 * for one file, the SBTokenizer that splits template text, line-numbered CompileException
 * messages, and TemplateToJspPass2. Pass 1 leaves an intermediate .jsp1 with marked operators and
 * format calls, which pass 2 rewrites into the finished .jsp. Most checks match fragments of the
 * generated code, so the exact text of the c.* calls is what these tests pin down.
 */
package com.novell.webaccess.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TemplateToJspTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * Writes the text in the platform's default charset, creating parent folders as needed.
     */
    private File write(String sName, String sText) throws Exception
    {
        File f = new File(m_tmp.getRoot(), sName);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), sText.getBytes());
        return f;
    }

    // the build passes the tools relative paths
    private static String rel(File f)
    {
        // Both paths must be absolute for relativize, which holds for folders made under
        // TemporaryFolder.
        return Paths.get("").toAbsolutePath().relativize(f.toPath()).toString();
    }

    private static String read(File f) throws Exception
    {
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void convertToJspMirrorsAFolderAndGoesOnAfterAnError() throws Exception
    {
        write("src/page.htt", "{! note }caf\u00e9{NOOP}{INCLUDE part.inc}\n"
                + "{WHILE i < Folder.count}{VAR Folder[i + 1].name}{INC i}{ENDWHILE}\n"
                + "{VAR formatMessage(\"{0}-{1}\", a, b)}\n");
        write("src/part.inc", "{IF a == \"x\" && DEF b}y{ENDIF}\n");
        write("src/sub/s.htt", "{STRINGTABLE Main}{STRING Title}\n");
        write("src/bad.htt", "one\ntwo {VAR \"open}\nthree\n");
        File out = new File(m_tmp.getRoot(), "jsp");
        PrintStream old = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.out is captured to read the error, and restored in finally so a failed run does
        // not leave it redirected.
        System.setOut(new PrintStream(log, true));
        try
        {
            ConvertToJsp.main(new String[] { "-j", out.getPath(), new File(m_tmp.getRoot(), "src").getPath() });
        }
        finally
        {
            System.setOut(old);
        }
        assertTrue(log.toString().contains("Error: bad.htt: line 2: Missing closing double quote"));
        String page = read(new File(out, "page.jsp"));
        // INCLUDE part.inc becomes a jsp:include of part_inc.jsp, with the dot turned into an
        // underscore; the comment and NOOP produce no text between café and the include.
        assertTrue(page, page.contains("caf\u00e9<jsp:include page=\"part_inc.jsp\" flush=\"true\" />"));
        // Folder[i + 1].name compiles to a name built at run time, "Folder." plus c.plus(i, "1")
        // plus ".name".
        assertTrue(page, page.contains("while (c.lt(c.var(\"i\"), c.var(\"Folder.count\"))) { %>"
                + "<%= c.var(\"Folder.\"+(c.plus(c.var(\"i\"), \"1\"))+ \".name\") %>"));
        assertTrue(page, page.contains("c.formatMessage(\"{0}-{1}\", c.var(\"a\"), c.var(\"b\"))"));
        assertTrue(read(new File(out, "part_inc.jsp")).contains(
                "if (c.var(\"a\").equals(\"x\") &&  c.def(\"b\")) { %>y<% }"));
        assertTrue(read(new File(out, "sub/s.jsp")).contains("c.stringTable(\"Main\"); %><%= c.string(\"Title\") %>"));
        // No intermediate .jsp1 file may remain in the output folder, at the top or in sub.
        assertFalse(new File(out, "page.jsp1").exists());
        assertFalse(new File(out, "sub/s.jsp1").exists());
    }

    @Test
    public void templateToJspWritesIntoTheFolderGiven() throws Exception
    {
        File t = write("in/t.htt", "{SET n = -1}{VAR n}{SET s = \"it's\"}{SET A[n] = s}{IF DEF A[n]}{ENDIF}\n"
                + "{COOKIE a s \"\" \"/\"}\n");
        File out = new File(m_tmp.getRoot(), "out");
        // The -d flag names the output folder; t.jsp is written there under the template's base
        // name.
        TemplateToJsp.main(new String[] { rel(t), "-d", rel(out) });
        String jsp = read(new File(out, "t.jsp"));
        // A literal -1 stays the string "-1" rather than becoming an expression.
        assertTrue(jsp, jsp.contains("c.set(\"n\", \"-1\"); %><%= c.var(\"n\") %>"));
        // a single quote inside double quotes stays a plain character
        assertTrue(jsp, jsp.contains("c.set(\"s\", \"it's\");"));
        // a subscripted name is the element's name; cookie attributes follow "; "
        assertTrue(jsp, jsp.contains("c.set(\"A.\"+(c.var(\"n\")), c.var(\"s\"));"));
        assertTrue(jsp, jsp.contains("c.def(\"A.\"+(c.var(\"n\")))"));
        assertTrue(jsp, jsp.contains("\"; path=\"+ \"/\"); %>"));
        assertFalse(new File(out, "t.jsp1").exists());
    }

    @Test
    public void tokenizerRules() throws Exception
    {
        // Expected tokens: a quoted or bracketed run, nested parentheses included as in (1 + (2)),
        // is one token with its delimiters; = and + come back as tokens of their own, while spaces
        // only separate.
        SBTokenizer st = new SBTokenizer(new StringBuffer(
                "toUpper({VAR a}) \"x = (y\" '{'+(1 + (2)) z=index.htt}"));
        st.setDelims(new StringBuffer(" {}=+"), new StringBuffer("=+{x"));
        st.setQuotes(new StringBuffer("\"\"''{}()"), new StringBuffer("\"'{("), '\0');
        st.tokenize();
        String[] as = { "toUpper", "({VAR a})", "\"x = (y\"", "'{'", "+", "(1 + (2))", "z", "=",
                "index.htt" };
        assertEquals("toUpper", st.nextToken().toString());
        assertTrue(st.getRemaining().toString().startsWith("({VAR a}) \""));
        // putBackToken returns toUpper to the stream, so the loop reads it again as its first
        // token.
        st.putBackToken();
        for (int i = 0; i < as.length; i++)
            assertEquals(as[i], st.nextToken().toString());
        assertFalse(st.hasMoreTokens());
        // The final unmatched } is never returned as a token and stays in the remaining text.
        assertEquals("}", st.getRemaining().toString());

        st = new SBTokenizer(new StringBuffer("{VAR y + 1}"));
        st.setDelims(new StringBuffer(" {}=+"), new StringBuffer(""));
        st.setQuotes(new StringBuffer("\"\"''"), new StringBuffer("\"'"), '\0');
        st.tokenize();
        assertEquals("VAR", st.nextToken().toString());
        // The leading { only separates, so VAR comes first, and the remaining text starts at the
        // space after it.
        assertEquals(" y + 1}", st.getRemaining().toString());
    }

    @Test
    public void compileErrorsGiveTheLine() throws Exception
    {
        // Each pair is a template and the tail of its message; lines count from 1, and the message
        // begins with Error:, then the file name and the line.
        String[][] aCases = { { "a\nb\n{VAR 'x}\n", "line 3: Missing closing single quote" },
                { "{SET x = a)}\n", "line 1: Closing parenthesis where a closing brace is expected" } };
        for (int i = 0; i < aCases.length; i++)
        {
            File t = write("e" + i + ".htt", aCases[i][0]);
            try
            {
                new TemplateToJsp(null, t.getPath(), m_tmp.getRoot().getPath(), null, null).compile(false);
                fail(aCases[i][0]);
            }
            catch (CompileException e)
            {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Error: e" + i + ".htt: " + aCases[i][1]));
            }
        }
    }

    @Test
    public void pass2Rules() throws Exception
    {
        // JSP comments at a line end stay apart from scriptlets; * before +, - and + from the left;
        // format arguments split at tabs, not inside quotes or before a bracketed argument
        String sTags = "<p>\n<%--\nx --%>\n<% a(); %>\n<%--\ny --%>\n";
        // 1 ~-~ 2 ~+~ 3 ~*~ 4 must come out as c.plus(c.minus(1, 2), c.mult(3, 4)); the
        // formatString arguments a, "b c" and (d) become three array elements, with no split at
        // the space inside "b c".
        File f = write("p.jsp1", sTags + "<% c.set(\"v\", 1 ~-~ 2 ~+~ 3 ~*~ 4); %>\n"
                + "<%= k /*PASS2: formatString*/ a\t\"b c\" (d) /*ENDPASS2: formatString*/ %>\n");
        TemplateToJspPass2.main(new String[] { f.getPath() });
        // Pass 2 writes p.jsp next to p.jsp1, and the leading HTML, JSP comments and scriptlet
        // come through unchanged.
        assertEquals(sTags + "<% c.set(\"v\", c.plus(c.minus(1, 2), c.mult(3, 4))); %>\n"
                + "<%= c.formatMessage(k, new String[]{a, \"b c\", (d)}) %>\n", read(new File(m_tmp.getRoot(), "p.jsp")));
    }
}
