package com.novell.webaccess.common;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.StringTokenizer;

/**
* The functions that templates call (compiled templates as c.name(...), on
* their JSPConduit).  Every argument is a String, and every answer too:
* numbers (length, find, findLast, firstWeekDayOfMonth, daysInMonth) are
* decimal text, as JSPConduit's lt and plus take them.
* <p>
* A date value is the number of milliseconds since 1970-01-01 00:00 UTC, as
* decimal text (so dates compare with lt and move with plus).  Calendar
* fields (day, month, weekday) are those of the server's time zone.  today,
* todayTZ, createDate, addToDate and firstDayOfWeek answer such a value;
* date, firstWeekDayOfMonth, firstDayOfWeek, daysInMonth and addToDate read
* one.
*/
public class Utils
{
    public static final String EMPTY_STRING = "";

    /**
    * Formats a date value.  formatId "short", "medium", "long" or "full"
    * (any case) picks the locale's date format of that length; any other
    * formatId is a SimpleDateFormat pattern, such as "yyyy-MM-dd HH:mm".
    */
    public static String date(String formatId, String date, Locale locale)
    {
        if (locale == null)
            locale = Locale.getDefault();
        // Kept in this order because the index is the DateFormat style constant: FULL 0, LONG 1,
        // MEDIUM 2, SHORT 3.
        String[] styles = { "full", "long", "medium", "short" };
        DateFormat df = null;

        for (int i = 0; i < styles.length; i++)
        {
            if (styles[i].equalsIgnoreCase(formatId))
                df = DateFormat.getDateInstance(i, locale);
        }
        if (df == null)
            df = new SimpleDateFormat(formatId, locale);
        // A date that is not decimal text throws NumberFormatException.
        return df.format(new java.util.Date(Long.parseLong(date.trim())));
    }

    /**
    * A query-string value: the value's bytes in the charset, with spaces as
    * '+' and every other special character as %XX.
    */
    public static String urlEncode(String value, String charset)
    {
        // An unknown charset name throws here.
        return URLEncoder.encode(value, Charset.forName(charset));
    }

    /**
    * A URL path: each part between '/' encoded as urlEncode does, but a space
    * as %20; the slashes stay.
    */
    public static String urlEncodePath(String path, String charset)
    {
        StringBuffer sb = new StringBuffer();
        // Delimiters are returned as tokens, so each '/' is copied as is. For example, "a b/c"
        // becomes "a%20b/c".
        StringTokenizer tok = new StringTokenizer(path, "/", true);

        while (tok.hasMoreTokens())
        {
            String part = tok.nextToken();
            // URLEncoder writes a literal '+' as %2B, so the only '+' left stand for spaces.
            sb.append(part.equals("/") ? part : urlEncode(part, charset).replace("+", "%20"));
        }
        return sb.toString();
    }

    /*******************************
        Strings
     *******************************/

    /**
    * The characters of text from index start up to, not including, index end
    * (both counted from 0 and kept within the text).
    */
    public static String substring(String text, String start, String end)
    {
        // Both ends are clamped. substring("hello", "-2", "10") gives "hello", and start at or
        // past end gives "".
        int e = Math.min(Integer.parseInt(end.trim()), text.length());
        int s = Math.max(Integer.parseInt(start.trim()), 0);
        return (s < e) ? text.substring(s, e) : EMPTY_STRING;
    }

    public static String toLower(String text)
    {
        return text.toLowerCase();
    }

    public static String toUpper(String text)
    {
        return text.toUpperCase();
    }

    public static String length(String text)
    {
        return String.valueOf(text.length());
    }

    /**
    * The index of the first occurrence of what in text, or -1.
    */
    public static String find(String text, String what)
    {
        // An empty what is found at 0.
        return String.valueOf(text.indexOf(what));
    }

    /**
    * The index of the last occurrence of what in text, or -1.
    */
    public static String findLast(String text, String what)
    {
        return String.valueOf(text.lastIndexOf(what));
    }

    /**
    * "1" when text starts with prefix, else "0".
    */
    public static String startsWith(String text, String prefix)
    {
        return text.startsWith(prefix) ? "1" : "0";
    }

    /**
    * "1" when text ends with suffix, else "0".
    */
    public static String endsWith(String text, String suffix)
    {
        return text.endsWith(suffix) ? "1" : "0";
    }

    public static String trim(String text)
    {
        return text.trim();
    }

    /**
    * text with every occurrence of what replaced by with.
    */
    public static String replaceWith(String text, String what, String with)
    {
        // String.replace with an empty target would put with between every character, so an empty
        // what leaves text as it is.
        return (what.length() == 0) ? text : text.replace(what, with);
    }

    /**
    * The words of text (runs of letters, digits and apostrophes), joined by
    * separator: the list a spelling checker goes through.
    */
    public static String toSpellerText(String text, String separator)
    {
        StringBuffer sb = new StringBuffer();
        int i = 0, n = text.length();

        while (i < n)
        {
            int start = i;
            // An apostrophe counts as part of a word, so "it's ok!" with "," gives "it's,ok".
            while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '\''))
                i++;
            // Any other character is stepped over one at a time. Without the i++ the loop would
            // not end on it.
            if (i > start)
                sb.append(sb.length() > 0 ? separator : EMPTY_STRING).append(text, start, i);
            else
                i++;
        }
        return sb.toString();
    }

    /*******************************
        Dates (see the class comment)
     *******************************/

    private static Calendar calendar(String date)
    {
        // Uses the server's default time zone and locale, which set the day boundaries and week
        // fields below.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Long.parseLong(date.trim()));
        return cal;
    }

    private static Calendar startOfDay(Calendar cal)
    {
        // HOUR_OF_DAY, not HOUR, so the AM/PM field plays no part.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    private static String value(Calendar cal)
    {
        return String.valueOf(cal.getTimeInMillis());
    }

    /**
    * Today, at 00:00.
    */
    public static String today()
    {
        return value(startOfDay(Calendar.getInstance()));
    }

    /**
    * Now: today with the time of day.
    */
    public static String todayTZ()
    {
        // Not cut to the start of the day, unlike today.
        return String.valueOf(System.currentTimeMillis());
    }

    /**
    * The date value of year-month-day at 00:00; month runs from 1 to 12, and
    * a day past the month's end (or 0) rolls into the next (or previous).
    */
    public static String createDate(String year, String month, String day)
    {
        // Cleared before set(year, month, day), which leaves the time fields as they are, so the
        // result is at 00:00.
        Calendar cal = startOfDay(Calendar.getInstance());
        // Calendar months run from 0. The lenient calendar rolls over, so month 13 gives January
        // of the next year and day 0 gives the last day of the month before.
        cal.set(Integer.parseInt(year.trim()), Integer.parseInt(month.trim()) - 1,
            Integer.parseInt(day.trim()));
        return value(cal);
    }

    /**
    * date moved by amount (may be negative) units: "year", "month", "week",
    * "day", "hour", "minute" or "second" (any case).
    */
    public static String addToDate(String date, String amount, String unit)
    {
        String[] units = { "year", "month", "week", "day", "hour", "minute", "second" };
        int[] fields = { Calendar.YEAR, Calendar.MONTH, Calendar.WEEK_OF_YEAR,
            Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND };
        Calendar cal = calendar(date);

        for (int i = 0; i < units.length; i++)
        {
            if (units[i].equalsIgnoreCase(unit.trim()))
            {
                // Calendar.add keeps the day within the new month, so one month after the 31st
                // lands on that month's last day. A non-numeric amount throws
                // NumberFormatException.
                cal.add(fields[i], Integer.parseInt(amount.trim()));
                return value(cal);
            }
        }
        throw new IllegalArgumentException("addToDate: unknown unit " + unit);
    }

    /**
    * The weekday (1 Sunday ... 7 Saturday) of the first day of date's month.
    */
    public static String firstWeekDayOfMonth(String date)
    {
        Calendar cal = calendar(date);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, the range the comment gives.
        return String.valueOf(cal.get(Calendar.DAY_OF_WEEK));
    }

    /**
    * The first day (at 00:00) of the week holding date, for weeks that start
    * on weekStart (1 Sunday ... 7 Saturday).
    */
    public static String firstDayOfWeek(String date, String weekStart)
    {
        Calendar cal = startOfDay(calendar(date));
        // The +7 keeps the left side from going negative, since % can answer negative in Java. For
        // a Tuesday (3): weekStart 2 gives 1 day back, and weekStart 4 gives (3-4+7)%7 = 6.
        int back = (cal.get(Calendar.DAY_OF_WEEK) - Integer.parseInt(weekStart.trim()) + 7) % 7;
        // Adding to DAY_OF_MONTH crosses into the month before when needed.
        cal.add(Calendar.DAY_OF_MONTH, -back);
        return value(cal);
    }

    /**
    * The number of days in date's month.
    */
    public static String daysInMonth(String date)
    {
        // getActualMaximum takes the month's real length, so February gives 29 in a leap year.
        return String.valueOf(calendar(date).getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    /*******************************
        Encoding and escaping
     *******************************/

    /**
    * As JavaScript's escape(): letters, digits and @*_+-./ stay; other
    * characters become %XX, or %uXXXX above 255.
    */
    public static String escape(String text)
    {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // The c < 128 test is needed because isLetterOrDigit also accepts non-ASCII letters,
            // which escape() encodes.
            if ((c < 128 && Character.isLetterOrDigit(c)) || "@*_+-./".indexOf(c) >= 0)
                sb.append(c);
            else if (c < 256)
                sb.append(String.format("%%%02X", (int)c));
            else
                sb.append(String.format("%%u%04X", (int)c));
        }
        return sb.toString();
    }

    /**
    * Text for an HTML page or attribute: &amp; &lt; &gt; &quot;.
    */
    public static String toHTML(String text)
    {
        // '&' goes first; done later, it would turn the '&' of "&lt;" into "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;");
    }

    /**
    * Plain text laid out in HTML as it was typed: toHTML, each line break
    * as &lt;br&gt; and each space after a space or at a line's start as &amp;nbsp;.
    */
    public static String toHTMLExt(String text)
    {
        // Escaped first so the "&nbsp;" and "<br>" that lines adds are kept as markup.
        return lines(toHTML(text), "<br>");
    }

    /**
    * As toHTMLExt for WML: the XML escapes, '$' doubled, line breaks as
    * &lt;br/&gt;.
    */
    public static String toWMLExt(String text)
    {
        // WML reads '$' as the start of a variable reference; "$$" stands for a literal '$'.
        return lines(xmlEncode(text).replace("$", "$$"), "<br/>");
    }

    private static String lines(String text, String br)
    {
        StringBuffer sb = new StringBuffer();
        boolean bLineStart = true;

        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\r' || c == '\n')
            {
                // "\r\n" is one line break; a lone '\r' or '\n' is one too. So "a\r\n\r\nb" gives
                // "a<br><br>b".
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n')
                    i++;
                sb.append(br);
                bLineStart = true;
                continue;
            }
            // charAt(i - 1) is never read at i = 0, since bLineStart is true there. The first
            // space after a word stays plain, so "a   b" gives "a &nbsp;&nbsp;b".
            sb.append((c == ' ' && (bLineStart || text.charAt(i - 1) == ' ')) ? "&nbsp;" : String.valueOf(c));
            bLineStart = false;
        }
        return sb.toString();
    }

    /**
    * What a browser shows of HTML text: tags dropped (&lt;br&gt; and
    * &lt;/p&gt; as line breaks), &amp;nbsp; and the xmlDecode references decoded.
    */
    public static String toDisplay(String text)
    {
        // <br> and </p> become line breaks before all tags are dropped; otherwise they would
        // vanish. This matches any case and <br/>.
        String s = text.replaceAll("(?i)<br\\s*/?>|</p\\s*>", "\n").replaceAll("<[^>]*>", EMPTY_STRING);
        // "&nbsp;" is decoded before xmlDecode, so an escaped "&amp;nbsp;" comes out as the text
        // "&nbsp;".
        return xmlDecode(s.replace("&nbsp;", " "));
    }

    /**
    * Text for a JavaScript string literal in either quotes, also inside a
    * &lt;script&gt; block.
    */
    public static String toScript(String text)
    {
        // Backslashes are doubled first so those added before quotes stay single. "</" becomes
        // "<\/", which JavaScript reads as "</", so "</script>" in the text does not end the
        // block.
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
            .replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t").replace("</", "<\\/");
    }

    /**
    * Text for XML: &amp; &lt; &gt; &quot; &apos;.
    */
    public static String xmlEncode(String text)
    {
        return toHTML(text).replace("'", "&apos;");
    }

    /**
    * xmlEncode's reverse; it also decodes &amp;#NN; and &amp;#xHH;.
    */
    public static String xmlDecode(String text)
    {
        StringBuffer sb = new StringBuffer();
        String[] names = { "lt", "gt", "quot", "apos", "amp" };
        String chars = "<>\"'&";
        int i = 0, j;

        while ((j = text.indexOf('&', i)) >= 0)
        {
            int end = text.indexOf(';', j);
            sb.append(text, i, j);
            // Scanning resumes after this '&', so when a reference is not decoded, the '&' is
            // written and the text after it is copied as is.
            i = j + 1;
            if (end < 0)
            {
                sb.append('&');
                continue;
            }
            String ent = text.substring(j + 1, end);
            int k = java.util.Arrays.asList(names).indexOf(ent);
            try
            {
                if (k >= 0)
                    sb.append(chars.charAt(k));
                else if (ent.startsWith("#x") || ent.startsWith("#X"))
                    sb.appendCodePoint(Integer.parseInt(ent.substring(2), 16));
                else if (ent.startsWith("#"))
                    sb.appendCodePoint(Integer.parseInt(ent.substring(1)));
                else
                {
                    sb.append('&');
                    continue;
                }
                // Only a decoded reference skips past its ';'.
                i = end + 1;
            }
            catch (IllegalArgumentException e)
            {
                sb.append('&');
            }
        }
        return sb.append(text.substring(i)).toString();
    }

    /**
    * Text for any XML document whatever its charset: xmlEncode, with each
    * character above 127 as &amp;#NN;.
    */
    public static String toXML(String text)
    {
        StringBuffer sb = new StringBuffer();
        String s = xmlEncode(text);

        // Steps by code point, so a surrogate pair gives one reference, e.g. U+10000 gives
        // "&#65536;".
        for (int i = 0; i < s.length(); i = s.offsetByCodePoints(i, 1))
        {
            int c = s.codePointAt(i);
            if (c > 127)
                sb.append("&#").append(c).append(';');
            else
                sb.append((char)c);
        }
        return sb.toString();
    }

    /**
    * A name for an XML element or HTML id: characters other than letters,
    * digits, '_', '-' and '.' become '_', and '_' goes before a name that
    * does not start with a letter or '_'.
    */
    public static String toTag(String text)
    {
        String s = text.replaceAll("[^A-Za-z0-9_.-]", "_");
        // After the replacement only ASCII letters can start s. Empty text gives "_", and "1st"
        // gives "_1st".
        return (s.length() > 0 && (Character.isLetter(s.charAt(0)) || s.charAt(0) == '_')) ? s : "_" + s;
    }

    /**
    * Each URL in text (http://, https://, ftp://, mailto: or www.) as a link:
    * &lt;a href="prefix URL suffix" target="target" attributes&gt;URL&lt;/a&gt;;
    * an empty target is left out; a www. URL gets http:// in the href.
    * Punctuation ending a URL stays outside.
    */
    public static String linkURLs(String text, String prefix, String suffix, String target,
        String attributes)
    {
        return links(text, prefix, suffix, target, attributes, false);
    }

    /**
    * As linkURLs, with the URL in the href URL-encoded (UTF-8), for a prefix
    * that passes it on as a parameter (e.g. "redirect?url=").
    */
    public static String linkEncodedURLs(String text, String prefix, String suffix, String target,
        String attributes)
    {
        return links(text, prefix, suffix, target, attributes, true);
    }

    private static String links(String text, String prefix, String suffix, String target,
        String attributes, boolean bEncode)
    {
        java.util.regex.Matcher m = java.util.regex.Pattern
            .compile("(?i)(https?://|ftp://|mailto:|www\\.)[^\\s<>\"']*[^\\s<>\"'.,;:!?)]").matcher(text);
        StringBuffer sb = new StringBuffer();

        while (m.find())
        {
            String url = m.group();
            String href = (url.regionMatches(true, 0, "www.", 0, 4) ? "http://" : EMPTY_STRING) + url;
            href = bEncode ? urlEncode(href, "UTF-8") : href;
            String a = "<a href=\"" + prefix + href + suffix + "\""
                + (target.length() > 0 ? " target=\"" + target + "\"" : EMPTY_STRING)
                + (attributes.length() > 0 ? " " + attributes : EMPTY_STRING) + ">" + url + "</a>";
            // quoteReplacement keeps a '$' or '\' in the link from being read as a group
            // reference.
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(a));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /*******************************
        Messages
     *******************************/

    /**
    * The message pattern (as java.text.MessageFormat reads it: {0}, {1} ...)
    * with its arguments put in.  Templates call it with the arguments one by
    * one; the second pass of the compiler gives them as an array.
    */
    public static String formatMessage(String pattern, String... args)
    {
        // MessageFormat reads a single quote as quoting, so a literal apostrophe must be written
        // ''. The cast passes args as the argument array itself.
        return MessageFormat.format(pattern, (Object[])args);
    }
}
