package com.novell.webaccess.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Locale;
import java.util.MissingResourceException;

import org.junit.Test;

public class UtilsTest
{
    @Test
    public void strings()
    {
        assertEquals("world", Utils.substring("hello world", "6", "99"));
        assertEquals("", Utils.substring("abc", "2", "1"));
        assertEquals("2|5|-1", Utils.find("abcabc", "c") + "|" + Utils.findLast("abcabc", "c")
            + "|" + Utils.find("abc", "x"));
        assertEquals("3", Utils.length("a\u00e4b"));
        assertEquals("1|0", Utils.startsWith("abc", "ab") + "|" + Utils.endsWith("abc", "b"));
        assertEquals("x-y-", Utils.replaceWith("x.y.", ".", "-"));
        assertEquals("It's,a,dog,cat,42", Utils.toSpellerText(" It's a dog-cat, 42!", ","));
    }

    @Test
    public void dates()
    {
        String d = Utils.createDate("2024", "2", "10");
        assertEquals("2024-02-10 00:00 Sat", Utils.date("yyyy-MM-dd HH:mm EEE", d, Locale.US));
        assertEquals("10. Februar 2024", Utils.date("LONG", d, Locale.GERMAN));
        assertEquals("29", Utils.daysInMonth(d));
        assertEquals("5", Utils.firstWeekDayOfMonth(d));
        assertEquals(Utils.createDate("2024", "2", "5"), Utils.firstDayOfWeek(d, "2"));
        assertEquals(d, Utils.firstDayOfWeek(d, "7"));
        assertEquals(Utils.createDate("2024", "2", "29"), Utils.createDate("2024", "3", "0"));
        assertEquals(Utils.createDate("2023", "12", "10"), Utils.addToDate(d, "-2", "Month"));
        assertEquals(Utils.createDate("2024", "2", "24"), Utils.addToDate(d, "2", "week"));
        String today = Utils.today();
        assertEquals("00:00", Utils.date("HH:mm", today, null));
        long since = Long.parseLong(Utils.todayTZ()) - Long.parseLong(today);
        assertTrue(since >= 0 && since < 86400000L);
        try
        {
            Utils.addToDate(d, "1", "fortnight");
            fail();
        }
        catch (IllegalArgumentException e)
        {
        }
    }

    @Test
    public void encodingAndEscaping()
    {
        assertEquals("a+b%26%C3%BC", Utils.urlEncode("a b&\u00fc", "UTF-8"));
        assertEquals("/a%20b/%FC%2B.htm", Utils.urlEncodePath("/a b/\u00fc+.htm", "ISO-8859-1"));
        assertEquals("a%20b/%FC%u20AC", Utils.escape("a b/\u00fc\u20ac"));
        assertEquals("a&lt;b&gt;<br>&nbsp;&nbsp;x &nbsp;&quot;", Utils.toHTMLExt("a<b>\r\n  x  \""));
        assertEquals("$$a&apos;<br/>b", Utils.toWMLExt("$a'\nb"));
        assertEquals("a&b\nc AB&bogus; & x\n", Utils.toDisplay("<p>a&amp;b<br/>c&nbsp;&#65;&#x42;&bogus; & x</p>"));
        assertEquals("it\\'s \\\"x\\\"\\n<\\/script>", Utils.toScript("it's \"x\"\n</script>"));
        assertEquals("a&lt;&#233;&#128512;&gt;", Utils.toXML("a<\u00e9\ud83d\ude00>"));
        assertEquals("<a href='x'>&</a>", Utils.xmlDecode(Utils.xmlEncode("<a href='x'>&</a>")));
        assertEquals("_1_Folder_x|Folder.count", Utils.toTag("1 Folder/x") + "|" + Utils.toTag("Folder.count"));
    }

    @Test
    public void linksAndFormatMessage()
    {
        assertEquals("see <a href=\"go?u=http://a.com/x?y=1\" target=\"_blank\" class=\"l\">http://a.com/x?y=1</a>."
            + " <a href=\"go?u=http://www.b.org\" target=\"_blank\" class=\"l\">www.b.org</a>",
            Utils.linkURLs("see http://a.com/x?y=1. www.b.org", "go?u=", "", "_blank", "class=\"l\""));
        assertEquals("at <a href=\"r?url=https%3A%2F%2Fa.com%2F%3Fy%3D1&amp;t\">https://a.com/?y=1</a>",
            Utils.linkEncodedURLs("at https://a.com/?y=1", "r?url=", "&amp;t", "", ""));
        assertEquals("b and a", Utils.formatMessage("{1} and {0}", "a", "b"));
        assertEquals("x y {1}", Utils.formatMessage("x {0} '{1}'", new String[] { "y" }));
        assertEquals("plain", Utils.formatMessage("plain"));
    }

    @Test
    public void stringTableFallsBackLikeResourceBundles()
    {
        String pkg = "com.novell.webaccess.common";
        StringTable t = new StringTable();
        t.addStringTable("Strings", "de", "AT", null, pkg, "Cp1252", true);
        assertEquals("base a|M\u00fcnchen|at c", t.getString("a") + "|" + t.getString("b") + "|" + t.getString("c"));
        assertNull(t.getString("missing"));

        StringTable fr = new StringTable();
        fr.addStringTable("Strings", "fr", null, null, pkg, null, false);
        assertEquals("base c", fr.getString("c"));
        try
        {
            fr.addStringTable("NoSuch", "de", null, null, pkg, null, true);
            fail();
        }
        catch (MissingResourceException e)
        {
        }
    }
}
