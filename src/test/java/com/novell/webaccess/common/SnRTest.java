package com.novell.webaccess.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SnRTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private File write(String sName, String sText) throws Exception
    {
        File f = new File(m_tmp.getRoot(), sName);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), sText.getBytes("UTF-8"));
        return f;
    }

    private String read(File f) throws Exception
    {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** A path relative to the working folder, since the command line takes "/..." for a flag. */
    private String rel(File f)
    {
        return new File("").getAbsoluteFile().toPath().relativize(f.toPath()).toString();
    }

    /** Runs SnR.main and answers what it printed on System.out (or into its -l file). */
    private String run(String... args)
    {
        // Paths under the temporary folder are made relative because a leading '/' would be read
        // as a flag.
        for (int i = 0; i < args.length; i++)
            if (args[i].startsWith(m_tmp.getRoot().getPath()))
                args[i] = rel(new File(args[i]));
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush so everything printed is in bytes before the stream is read.
        System.setOut(new PrintStream(bytes, true));
        try
        {
            SnR.main(args);
        }
        finally
        {
            // Restored in finally so a throwing main does not leave later tests writing into this
            // buffer.
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    public void fileRun() throws Exception
    {
        File in = write("in.txt", "a hat, a hit\n<b>key=abc;</b>\nthe hat");
        // Rules run in number order over the whole text. hat becomes cap first, so h?t then
        // matches only "hit", giving HiT. search.4 holds "=[a-c]", a star taking only a to c, so
        // "=abc" becomes "=(abc)". A \f in a replacement gives the output file's name, so "the"
        // becomes out.txt:out.txt.
        File p = write("p.properties", "search.1=hat\nreplace.1=cap\n"
            + "search.2=h?t\nreplace.2=H{0}T\n"
            + "search.3=<b>*</b>\nreplace.3=<i>{0}</i>\n"
            + "search.4==[a-c]\nreplace.4==({0})\n"
            + "search.5=the\nreplace.5=\\f:\\f\n");
        File out = new File(m_tmp.getRoot(), "out.txt");
        run(in.getPath(), "-o", out.getPath(), "-p", p.getPath());
        assertEquals("a cap, a HiT\n<i>key=(abc);</i>\nout.txt:out.txt cap", read(out));
    }

    @Test
    public void missingParameterFileIsReported() throws Exception
    {
        File in = write("in.txt", "hat");
        File out = new File(m_tmp.getRoot(), "out.txt");
        String sOut = run(in.getPath(), "-o", out.getPath(), "-p", new File(m_tmp.getRoot(), "none").getPath());
        // No output file may be created when the parameters cannot be loaded.
        assertTrue(sOut, sOut.startsWith("Could not load parameter file: "));
        assertFalse(out.exists());
    }

    @Test
    public void folderRunMirrorsMatchingFilesAndLogs() throws Exception
    {
        write("site/index.htm", "<p>hat</p>");
        write("site/page.html", "hat");
        write("site/sub/a.HTM", "hat hat");
        write("site/sub/b.txt", "hat");
        File p = write("p.properties", "search.1=hat\nreplace.1=cap\n");
        File dst = new File(m_tmp.getRoot(), "out");
        File log = new File(m_tmp.getRoot(), "log.txt");
        // -s descends into sub. *.htm must also take a.HTM, so name matching ignores case, and
        // page.html and b.txt are not copied.
        run(new File(m_tmp.getRoot(), "site").getPath(), "-o", dst.getPath(), "-f", "*.htm", "-s",
            "-p", p.getPath(), "-l", log.getPath());

        assertEquals("<p>cap</p>", read(new File(dst, "index.htm")));
        assertEquals("cap cap", read(new File(dst, "sub/a.HTM")));
        assertFalse(new File(dst, "page.html").exists());
        assertFalse(new File(dst, "sub/b.txt").exists());
        String sLog = read(log);
        // The -l file gets the per-file lines and ends with the count of files written.
        assertTrue(sLog, sLog.contains("Processing ") && sLog.trim().endsWith("2 files processed"));

        // a name that only ends like the pattern is not taken
        write("pick/a.htm", "hat");
        write("pick/ba.htm", "hat");
        write("pick/b.html", "hat");
        File dst2 = new File(m_tmp.getRoot(), "out2");
        run(new File(m_tmp.getRoot(), "pick").getPath(), "-o", dst2.getPath(), "-f", "a*.htm", "-p", p.getPath());
        // The pattern must match the whole name, so ba.htm, which only ends like it, is left out.
        assertEquals(Arrays.asList("a.htm"), Arrays.asList(dst2.list()));
        // a last '?' takes one character, so the longer b.html is not taken
        File dst3 = new File(m_tmp.getRoot(), "out3");
        run(new File(m_tmp.getRoot(), "pick").getPath(), "-o", dst3.getPath(), "-f", "*.ht?", "-p", p.getPath());
        assertFalse(new File(dst3, "b.html").exists());
        assertEquals("cap", read(new File(dst3, "a.htm")));
        // the match must begin at the name's first character, so aabc.htm is not taken
        write("start/abc.htm", "hat");
        write("start/aabc.htm", "hat");
        File dst4 = new File(m_tmp.getRoot(), "out4");
        run(new File(m_tmp.getRoot(), "start").getPath(), "-o", dst4.getPath(), "-f", "a?c.htm", "-p", p.getPath());
        assertEquals(Arrays.asList("abc.htm"), Arrays.asList(dst4.list()));
    }

    @Test
    public void wildcardRules()
    {
        SnR snr = new SnR();
        Vector values = new Vector();
        Vector none = new Vector();

        // a match that ends exactly at the end of the text
        assertEquals(4, snr.MatchPattern("hat", "the hat", values, none, true));
        assertEquals(3, snr.MatchPattern("h*t", "xx have a great", values, none, true));
        assertEquals(Arrays.asList("ave a grea"), values);
        // Matching ignores case here too: H?T finds "hit" at 1.
        assertEquals(1, snr.MatchPattern("H?T", "ahit", values, none, true));
        assertEquals(Arrays.asList("i"), values);
        assertEquals(-1, snr.MatchPattern("h?t", "ht", values, none, true));
        // an 'h' not followed by the rest does not end the search
        assertEquals(6, snr.MatchPattern("h?t", "hello hat", values, none, true));
        assertEquals(Arrays.asList("a"), values);
        // a '?' run that reaches past the end of the text matches nothing
        assertEquals(-1, snr.MatchPattern("h??", "yes ha", values, none, true));
        // a last plain '*' takes the rest of the text
        assertEquals(2, snr.MatchPattern("y=*", "a y=b;c", values, new Vector(Arrays.asList("")), true));
        assertEquals(Arrays.asList("b;c"), values);

        // [el] is a star that takes only the listed characters; [-...] forbids the listed ones
        Vector el = new Vector(Arrays.asList("el"));
        // In "shello" the match starts at 1 and the star takes "ell", stopping at 'o', which is
        // not in "el".
        assertEquals(1, snr.MatchPattern("h*", "shello", values, el, true));
        assertEquals(Arrays.asList("ell"), values);
        assertEquals(0, snr.MatchPattern("h*", "hell", values, el, true));
        assertEquals(Arrays.asList("ell"), values);
        Vector noSemi = new Vector(Arrays.asList("-;"));
        // A ';' inside the brackets stops the star, so "<a;b>" has no match, while "<ab>" at 2
        // does.
        assertEquals(-1, snr.MatchPattern("<*>", "<a;b>", values, noSemi, true));
        assertEquals(2, snr.MatchPattern("<*>", "x;<ab>", values, noSemi, true));
        assertEquals(Arrays.asList("ab"), values);
        assertEquals(0, snr.MatchPattern("h*", "hax", values, new Vector(Arrays.asList("-xy")), true));
        // nothing after the match is taken with the last filter
        assertEquals(Arrays.asList("a"), values);

        // without partial the whole name must match, ignoring case
        assertEquals(0, snr.MatchPattern("*.htm", "INDEX.HTM", values, none, false));
        assertEquals(-1, snr.MatchPattern("*.htm", "index.html", values, none, false));
    }
}
