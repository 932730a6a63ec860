package com.novell.webaccess.common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* Renders .htt templates and XML answers.
* <p>
* mergeDoc interprets a template in the language TemplateToJsp compiles (its
* keyword and function tables), with the meaning its compiled JSP has: the
* template is read as TemplateToJsp reads it, white space between two
* scriptlets is dropped as TemplateToJspPass2 drops it, and every value comes
* from the JSPConduit calls the JSP makes (variables, string tables,
* arithmetic, comparisons and functions).
*/
public class TemplateManager
{
    // TemplateToJsp's tokenizer settings: separators, separators returned, quote pairs, openers
    private static final String[] TOK_NAME = { " \r\n\t{}=+-*%/", "=+-*%/{", "\"\"''{}()", "\"'{(" };
    /**
     * Adds < > ! & | as returned one-char tokens; expression joins them into <=, &&, and so on.
     */
    private static final String[] TOK_BOOL = { " \r\n\t{}=+-*%/<>!&|", "=+-*%/{<>!&|", "\"\"''{}()", "\"'{(" };
    /**
     * The comma separates function arguments and is not returned.
     */
    private static final String[] TOK_FUNC = { ", \r\n\t{}=+-*%/<>!&|", "=+-*%/{<>!&|", "\"\"''{}()", "\"'{(" };
    /**
     * Only braces and parentheses group here; quotes do not.
     */
    private static final String[] TOK_SUB = { " \r\n\t{}=<>!+-*%/&|", "=+-*%/{<>!&|", "{}()", "{(" };
    /**
     * Braces separate without being returned, so "{VAR x}" gives "VAR", then the rest.
     */
    private static final String[] TOK_LOOKUP = { " \r\n\t{}=+-*%/", "", "\"\"''", "\"'" };
    /**
     * With no quote pairs set, the first word ends at white space or '}', and quotes stay in it.
     */
    private static final String[] TOK_PARAM = { " \r\n\t}", "x", null, null };

    // keyword handlers whose JSP code is not a scriptlet, and those that write no code at all
    private static final String NOT_SCRIPTLET = " doVAR doSTRING doDUMPALL doINCLUDE ";
    /**
     * These keywords leave no Item, so they have no effect on the page.
     */
    private static final String NO_CODE = " doOUTPUT doNOOUTPUT doIGNOREWHITE doNOIGNOREWHITE doFLUSH doALIAS doNOOP ";

    private Log m_log = null;
    private Properties m_cfg = null;

    public void setLog(Log log)
    {
        m_log = log;
    }

    /**
    * Takes the configuration the conduit of each page reads.
    */
    public void init(Properties cfg)
    {
        m_cfg = cfg;
    }

    public void destroy()
    {
        m_cfg = null;
    }

    /**
    * Writes the template sTemplate, merged with the request's values, to out in
    * the browser's charset (which the response names).  A template that is missing gets 404; one that fails
    * is logged and its page ends there.  bMergeFlag: every caller merges.
    */
    public void mergeDoc(String sTemplate, OutputStream out, I18NLocale browserLocale,
        I18NLocale uiLocale, Properties userProps, Properties props,
        HttpServletRequest req, HttpServletResponse res, boolean bMergeFlag)
        throws IOException
    {
        // The conduit launchJSP gives a compiled page; its session stands in for the one being
        // rendered, whose user properties are userProps.
        final Properties user = userProps;
        // A session of its own whose USER answers with userProps, so the conduit reads the values
        // of the user being rendered.
        Session session = new Session(null, 0, null);
        session.putValue("USER", new UserInfo(req)
        {
            public Properties getProperties()
            {
                return user;
            }
        });
        // req must be an I18NServletRequest.
        JSPConduit c = new JSPConduit(((I18NServletRequest)req).getWebAppSession(false), req,
            session, props, m_cfg, uiLocale, m_log, true);

        // The response names the charset before the writer encodes in it, so header and bytes
        // agree.
        res.setCharacterEncoding(browserLocale.getCharset());
        Writer w = new BufferedWriter(new OutputStreamWriter(out, browserLocale.getCharset()));
        Merge merge = new Merge(c, res, w);
        try
        {
            merge.merge(new File(sTemplate));
        }
        catch (FileNotFoundException e)
        {
            m_log.logMessage(e.getMessage(), "TEMPLATE", null, null, 2, 1);
            // An INCLUDE that names a missing file also ends here.
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
        catch (Exception e)
        {
            // After a failure in an included template, m_file and m_iLine still name that template
            // and its line.
            m_log.logMessage(merge.m_file.getName() + ": line " + merge.m_iLine + ": " + e,
                "TEMPLATE", null, null, 2, 1);
        }
        // Flushed, not closed: out stays the caller's.
        w.flush();
    }

    /**
    * Writes the user properties and the provider's properties as one XML
    * document (UTF-8, as XmlProperties reads requests): each property an
    * element named by its key (XmlProperties.toXmlName) holding its value:
    * &lt;Novell>&lt;WebAccess>&lt;User>...&lt;/User>&lt;Provider_name>...&lt;/Provider_name>&lt;/WebAccess>&lt;/Novell>
    */
    public void outputXml(OutputStream out, I18NLocale browserLocale, Properties userProps,
        Properties props, String sProviderName, HttpServletRequest req, HttpServletResponse res)
        throws IOException
    {
        res.setContentType("text/xml; charset=UTF-8");
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Novell><WebAccess>");
        String[] names = { "User", XmlProperties.toXmlName("Provider_" + sProviderName) };
        Properties[] all = { userProps, props };
        for (int i = 0; i < all.length; i++)
        {
            Vector v = new Vector();
            for (Enumeration e = all[i].propertyNames(); e.hasMoreElements(); )
                v.addElement(e.nextElement());
            // Names are sorted, so the same properties always give the same document.
            VariableList.sortStringVector(v);
            sb.append('<').append(names[i]).append(">\n");
            for (int j = 0; j < v.size(); j++)
            {
                String sName = XmlProperties.toXmlName((String)v.elementAt(j));
                // getProperty gives null for a value that is not a String; it is written as
                // "null".
                String s = String.valueOf(all[i].getProperty((String)v.elementAt(j)));
                sb.append('<').append(sName).append('>');
                // A raw CR would be read back as LF by an XML parser; &#13; keeps it.
                sb.append(Utils.xmlEncode(s).replace("\r", "&#13;"));
                sb.append("</").append(sName).append(">\n");
            }
            sb.append("</").append(names[i]).append('>');
        }
        // Bytes in UTF-8, as the declaration says.
        out.write(sb.append("</WebAccess></Novell>\n").toString().getBytes("UTF-8"));
    }

    /**
    * A piece of a template: text, or a keyword with what follows it up to its '}'.
    */
    private static class Item
    {
        int m_iKey = -1;            // row of TemplateToJsp's keyword table; -1 for text
        String m_sText = null;
        StringBuffer m_sbBody = null;
        int m_iLine = 0;
        int m_iNext = -1;           // IF, ELSEIF, ELSE: the next branch or the end; WHILE: its end;
                                    // the end of a WHILE: the WHILE
        int m_iLoop = -1;           // BREAK, CONTINUE: the WHILE they are in
    }

    /**
    * One page being merged: reads each template into Items, then runs them.
    */
    private static class Merge
    {
        private JSPConduit m_c = null;
        private HttpServletResponse m_res = null;
        private Writer m_out = null;
        File m_file = null;         // the template read or run
        int m_iLine = 0;            // its line being read or run

        // while a template is read
        private TemplateTextStream m_ts = null;
        private Vector m_items = null;
        private StringBuffer m_sbText = null;   // text not yet an Item
        private boolean m_bScript = false;      // the code written last is a scriptlet
        private char m_cLast = 0;               // the last character written to the JSP
        private Vector m_open = null;           // IF chains and WHILEs not yet ended

        Merge(JSPConduit c, HttpServletResponse res, Writer out)
        {
            m_c = c;
            m_res = res;
            m_out = out;
        }

        /**
        * Reads the template and runs it.
        */
        void merge(File f) throws Exception
        {
            // m_file is put back after an included template; on failure it stays at the one that
            // failed, for the log.
            File prev = m_file;
            m_file = f;
            run(read(f));
            m_file = prev;
        }

        /**
        * Reads the template as TemplateToJsp.compileStream does.
        */
        private Vector read(File f) throws Exception
        {
            m_ts = new TemplateTextStream(new FileInputStream(f));
            m_items = new Vector();
            m_open = new Vector();
            // the compiled page starts with a directive and the scriptlet that gets the conduit,
            // each followed by a line end
            m_sbText = new StringBuffer("\n");
            m_bScript = false;
            // Stands for the scriptlet that gets the conduit: a template starting "{SET x=1}" then
            // loses the "\n" before it, as pass 2 drops it.
            tag(null, true);
            text('\n');
            try
            {
                for (;;)
                {
                    char c = m_ts.read();
                    // Only '{' can start a keyword; anything else is page text.
                    if (c != '{')
                    {
                        text(c);
                        continue;
                    }
                    StringBuffer sb = new StringBuffer("{");
                    try
                    {
                        c = m_ts.read();
                        if (c == '!')
                        {   // a comment: the JSP gets a scriptlet comment and a space
                            // A comment cut off by the end of the template writes nothing.
                            if (rest(sb, true))
                            {
                                tag(null, true);
                                text(' ');
                            }
                            continue;
                        }
                        // White space may follow '{', e.g. "{ VAR x}".
                        while (Character.isWhitespace(c))
                        {
                            sb.append(c);
                            c = m_ts.read();
                        }
                        int i = sb.length();
                        if (Character.isJavaIdentifierStart(c))
                        {
                            while (Character.isJavaIdentifierPart(c))
                            {
                                sb.append(c);
                                c = m_ts.read();
                            }
                        }
                        // The char after the name is read again by rest.
                        m_ts.putBack(c);
                        // Names match the table exactly, letter case included.
                        int k = keyword(sb.substring(i));
                        if (k >= 0)
                        {
                            // The line of the keyword's name, for messages.
                            m_iLine = m_ts.getLineNumber();
                            rest(sb = new StringBuffer(), false);
                            keyword(k, sb);
                            continue;
                        }
                    }
                    catch (EOTemplateException e)
                    {
                        // A keyword cut off by the end of the template is written as text.
                        text(sb);
                        throw e;
                    }
                    // E.g. "{foo" stays in the page as it is.
                    text(sb);   // not a keyword
                }
            }
            catch (EOTemplateException e)
            {
            }
            finally
            {
                m_ts.close();
            }
            if (m_cLast != '\n' && m_cLast != '\r')
                text('\n');     // pass 2 ends the last line
            // Adds the text left after the last tag.
            tag(null, false);
            return m_items;
        }

        private void text(char c)
        {
            m_sbText.append(c);
            m_cLast = c;
        }

        private void text(StringBuffer sb)
        {
            m_sbText.append(sb);
            // sb is never empty here: it always starts with '{'.
            m_cLast = sb.charAt(sb.length() - 1);
        }

        /**
        * Adds the text before a tag and the tag's Item (if any).  Pass 2 joins two
        * scriptlets that have only white space between them, and reads line ends as '\n'.
        */
        private void tag(Item it, boolean bScript)
        {
            String s = m_sbText.toString();
            // Text is dropped only between two scriptlets and only when it is all white space;
            // e.g. "{SET a=1}\n{SET b=2}" writes no line end.
            boolean bDrop = m_bScript && bScript;
            for (int i = 0; bDrop && i < s.length(); i++)
                bDrop = TemplateToJspPass2.whitespaceChars.indexOf(s.charAt(i)) != -1;
            if (!bDrop && s.length() > 0)
            {
                Item t = new Item();
                // E.g. "a\r\nb\rc" becomes "a\nb\nc".
                t.m_sText = s.replace("\r\n", "\n").replace('\r', '\n');
                m_items.addElement(t);
            }
            m_sbText.setLength(0);
            if (it != null)
                m_items.addElement(it);
            m_bScript = bScript;
            // After a tag the last char is no line end, so a template ending in a tag gets the
            // final '\n'.
            m_cLast = ' ';
        }

        /**
        * Reads up to the '}' that closes the keyword or comment, as
        * TemplateToJsp.getRestOfKeyword and getRestOfComment do; false if the
        * template ends first.
        */
        private boolean rest(StringBuffer sb, boolean bComment) throws CompileException
        {
            // iLevel counts braces, starting at 1 for the keyword's own '{'.
            int iLevel = 1, iParen = 0;
            char cQuote = 0;
            boolean bEscape = false;
            try
            {
                while (iLevel > 0)
                {
                    char c = m_ts.read();
                    // The backslash itself is not kept.
                    if (!bEscape && c == '\\')
                    {
                        bEscape = true;
                        continue;
                    }
                    // \b \f \n \r \t become control chars; any other escaped char, e.g. \} or \",
                    // is kept and not counted.
                    if (bEscape && "bfnrt".indexOf(c) != -1)
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    else if (!bEscape)
                    {
                        // Comments have no quotes; in a keyword a quote still open at a line end
                        // is an error.
                        if (!bComment && cQuote != 0 && (c == '\r' || c == '\n'))
                            error(cQuote == '"' ? "Error.Compile.noEndDQuote" : "Error.Compile.noEndSQuopte");
                        // Braces inside quotes do not count.
                        if (c == '{' && cQuote == 0)
                            iLevel++;
                        else if (c == '}' && cQuote == 0)
                            iLevel--;
                        else if (c == '(' && cQuote == 0 && !bComment)
                            iParen++;
                        else if (c == ')' && cQuote == 0 && !bComment && iParen-- == 0)
                            error("Error.Compile.parenNotBrace");
                        // A quote closes only on its own char, so ' inside "..." is text.
                        if (!bComment && (c == '"' || c == '\'') && (cQuote == 0 || cQuote == c))
                            cQuote = cQuote == 0 ? c : 0;
                    }
                    bEscape = false;
                    // The closing '}' is kept too, so the body ends with it.
                    sb.append(c);
                }
                return true;
            }
            catch (EOTemplateException e)
            {
                return false;
            }
        }

        /**
        * Adds a keyword read; links the IF chains and WHILEs as their JSP braces pair.
        */
        private void keyword(int k, StringBuffer sbBody)
        {
            String h = TemplateToJsp.m_tblKeywords[k][1];
            // Returns before tag, so the text on both sides of the keyword joins.
            if (NO_CODE.indexOf(" " + h + " ") != -1)
                return;
            Item it = new Item();
            it.m_iKey = k;
            it.m_sbBody = sbBody;
            it.m_iLine = m_iLine;
            // VAR, STRING, DUMPALL and INCLUDE are not scriptlets, so white space around them is
            // kept.
            tag(it, NOT_SCRIPTLET.indexOf(" " + h + " ") == -1);
            // n is the new Item; iTop is the innermost IF chain or WHILE open.
            int n = m_items.size() - 1, iTop = m_open.size() - 1;
            if (h.equals("doIF") || h.equals("doIFDEF") || h.equals("doWHILE"))
                m_open.addElement(Integer.valueOf(n));
            else if (h.startsWith("doELSE") && iTop >= 0)
            {
                // E.g. IF at 3, ELSEIF at 7, ENDIF at 9 link 3 to 7 and 7 to 9.
                item(m_items, ((Integer)m_open.elementAt(iTop)).intValue()).m_iNext = n;
                m_open.setElementAt(Integer.valueOf(n), iTop);
            }
            else if ((h.equals("doENDIF") || h.equals("doENDWHILE")) && iTop >= 0)
            {
                int i = ((Integer)m_open.remove(iTop)).intValue();
                item(m_items, i).m_iNext = n;
                // Whatever end closes a WHILE links back to it.
                if (handler(item(m_items, i)).equals("doWHILE"))
                    it.m_iNext = i;
            }
            else if (h.equals("doBREAK") || h.equals("doCONTINUE"))
            {
                // The innermost open WHILE; outside any WHILE m_iLoop stays -1.
                for (int i = iTop; i >= 0 && it.m_iLoop < 0; i--)
                {
                    int j = ((Integer)m_open.elementAt(i)).intValue();
                    if (handler(item(m_items, j)).equals("doWHILE"))
                        it.m_iLoop = j;
                }
            }
        }

        private static Item item(Vector v, int i)
        {
            return (Item)v.elementAt(i);
        }

        private static String handler(Item it)
        {
            return it.m_iKey < 0 ? "" : TemplateToJsp.m_tblKeywords[it.m_iKey][1];
        }

        /**
        * The index after the end that item i links to.
        */
        private static int after(Vector v, int i)
        {
            int n = item(v, i).m_iNext;
            // E.g. a WHILE at 4 ending at 9 gives 10; an unlinked one gives the end of the
            // template.
            return n < 0 ? v.size() : n + 1;
        }

        /**
        * Runs the Items of a template, as the Java of its JSP runs.
        */
        private void run(Vector v) throws Exception
        {
            int pc = 0;
            while (pc < v.size())
            {
                Item it = item(v, pc);
                String h = handler(it);
                m_iLine = it.m_iLine;
                if (it.m_iKey < 0)
                {
                    m_out.write(it.m_sText);
                    pc++;
                }
                else if (h.equals("doIF") || h.equals("doIFDEF"))
                {   // on to the first branch whose condition holds, the ELSE or the end
                    // Each failed condition moves to the next branch; an ELSE is entered without a
                    // test. E.g. IF false, ELSEIF true runs the ELSEIF's body.
                    while (" doIF doIFDEF doELSEIF doELSEIFDEF ".indexOf(" " + handler(it) + " ") != -1
                        && !condition(it))
                    {
                        if (it.m_iNext < 0)
                        {
                            // A chain with no end ends the template.
                            pc = v.size();
                            break;
                        }
                        it = item(v, pc = it.m_iNext);
                    }
                    pc++;
                }
                else if (h.startsWith("doELSE"))
                {   // the branch before ran: on after the end of the chain
                    // Reached after the branch that ran: follow the links to the ENDIF and go on
                    // after it.
                    while (handler(item(v, pc)).startsWith("doELSE") && item(v, pc).m_iNext >= 0)
                        pc = item(v, pc).m_iNext;
                    pc = handler(item(v, pc)).startsWith("doELSE") ? v.size() : pc + 1;
                }
                else if (h.equals("doWHILE"))
                    pc = condition(it) ? pc + 1 : after(v, pc);
                else if (h.equals("doENDIF") || h.equals("doENDWHILE"))
                    pc = it.m_iNext >= 0 ? it.m_iNext : pc + 1;
                else if (h.equals("doBREAK") && it.m_iLoop >= 0)
                    pc = after(v, it.m_iLoop);
                else if (h.equals("doCONTINUE") && it.m_iLoop >= 0)
                    pc = it.m_iLoop;
                else if (h.equals("doABORT"))
                    return;
                else
                {
                    // A copy: tokenizing changes the buffer, and an Item in a WHILE runs many
                    // times.
                    statement(h, new StringBuffer(it.m_sbBody), false);
                    pc++;
                }
            }
        }

        /**
        * The condition of an IF, ELSEIF or WHILE (IFDEF x is IF DEF x), as
        * TemplateToJsp.evaluateBooleanExpression compiles it.
        */
        private boolean condition(Item it) throws Exception
        {
            StringBuffer sb = new StringBuffer(it.m_sbBody);
            if (handler(it).endsWith("DEF"))
                sb.insert(0, "DEF ");
            SBTokenizer st = tokenizer(sb, TOK_BOOL);
            if (!st.hasMoreTokens())
                error("Error.Compile.Expression.Conditional.missingExpression");
            // A result that is not a Boolean is true only when it is the string "true".
            return truth(expression(st.nextToken(), st, true, false));
        }

        /**
        * Runs a keyword other than the control keywords.  VAR and STRING give a
        * value (written to the page unless nested in an expression).
        */
        private Object statement(String h, StringBuffer sb, boolean bNested) throws Exception
        {
            if (h.equals("doVAR") || h.equals("doSTRING"))
            {
                Object o = variable(sb, h.equals("doSTRING"));
                if (!bNested)
                    m_out.write(String.valueOf(o));
                return o;
            }
            // Only VAR and STRING may be nested in an expression.
            if (bNested)
                error("Error.Compile.Expression.badExpression");
            if (h.equals("doDUMPALL"))
                m_out.write(m_c.dumpAll());
            else if (h.equals("doSTRINGTABLE"))
                m_c.stringTable(parameter(sb));
            else if (h.equals("doINCLUDE"))
            {   // x.htt and x are the page x, x.inc is the page x_inc, in the same folder
                String s = parameter(sb);
                // The path is relative to the current template's folder, e.g. "menu" in
                // /t/main.htt reads /t/menu.htt.
                merge(new File(m_file.getParentFile(), s.lastIndexOf('.') == -1 ? s + ".htt" : s));
            }
            else if (h.equals("doSETLOCAL") || h.equals("doSETGLOBAL"))
                set(sb, h.equals("doSETGLOBAL"));
            else if (h.equals("doINC") || h.equals("doDEC"))
            {
                SBTokenizer st = tokenizer(sb, TOK_NAME);
                if (!st.hasMoreTokens())
                    error("Error.Compile.missingName");
                if (h.equals("doINC"))
                    m_c.inc(st.nextToken().toString());
                else
                    m_c.dec(st.nextToken().toString());
            }
            else if (h.equals("doHEADER") || h.equals("doCOOKIE"))
                header(sb, h.equals("doCOOKIE"));
            return null;
        }

        /**
        * The first word of the keyword's text (TemplateToJsp.getParameterValue).
        */
        private String parameter(StringBuffer sb) throws Exception
        {
            SBTokenizer st = tokenizer(sb, TOK_PARAM);
            if (!st.hasMoreTokens())
                error("Error.Compile.missingValue");
            return st.nextToken().toString();
        }

        /**
        * SET and SETGLOBAL, as TemplateToJsp.doSET compiles them.
        */
        private void set(StringBuffer sb, boolean bGlobal) throws Exception
        {
            SBTokenizer st = tokenizer(sb, TOK_NAME);
            if (!st.hasMoreTokens())
                error("Error.Compile.SET.missingLValue", "SET");
            StringBuffer sbName = st.nextToken();
            // May take more tokens to finish a subscript split by the tokenizer.
            int iKind = identifier(sbName, st);
            if (iKind == TemplateToJsp.IDENT_BAD)
                error("Error.Compile.SET.invalidRValue", sbName.toString());
            String sName = iKind == TemplateToJsp.IDENT_SUBSCRIPT ? arrayName(sbName) : sbName.toString();
            // "?" makes a missing '=' report missingEq.
            StringBuffer sbTok = st.hasMoreTokens() ? st.nextToken() : new StringBuffer("?");
            if (sbTok.length() > 1 || sbTok.charAt(0) != '=')
                error("Error.Compile.SET.missingEq", "SET");
            if (!st.hasMoreTokens())
                error("Error.Compile.SET.missingRValue", "SET");
            // E.g. "SET x = -1" joins "-" and "1".
            sbTok = negative(st.nextToken(), st);
            boolean bMath = false;
            if (st.hasMoreTokens())
            {   // an operator after the first value makes it arithmetic; else the values are joined
                StringBuffer sbOp = st.nextToken();
                // Put back, so expression reads the operator.
                st.putBackToken();
                bMath = sbOp.length() == 1 && "+-*/%".indexOf(sbOp.charAt(0)) != -1;
            }
            Object o = bMath ? expression(sbTok, st, false, false) : operand(sbTok, st, false, false);
            while (!bMath && st.hasMoreTokens())
                o = m_c.plus(String.valueOf(o), String.valueOf(operand(st.nextToken(), st, false, false)));
            if (bGlobal)
                m_c.setGlobal(sName, String.valueOf(o));
            else
                m_c.set(sName, String.valueOf(o));
        }

        /**
        * HEADER name value, and COOKIE name value [domain [path [expires [more]]]]
        * (a "" skips one), as TemplateToJsp.doHEADER and doCOOKIE compile them.
        */
        private void header(StringBuffer sb, boolean bCookie) throws Exception
        {
            SBTokenizer st = tokenizer(sb, TOK_NAME);
            String[] keys = bCookie ? new String[] { "Error.Compile.Cookie.missingParameter",
                "Error.Compile.Cookie.missingParameter", "COOKIE" } : new String[] {
                "Error.Compile.Header.missingName", "Error.Compile.Header.missingValue", "HEADER" };
            String[] a = new String[2];
            for (int i = 0; i < 2; i++)
            {
                if (!st.hasMoreTokens())
                    error(keys[i], keys[2]);
                // Name and value are operands: variables and quoted strings both work.
                a[i] = String.valueOf(operand(st.nextToken(), st, false, false));
            }
            if (!bCookie)
            {
                m_res.setHeader(a[0], a[1]);
                return;
            }
            String s = a[0] + "=" + a[1];
            String[] parts = { "; domain=", "; path=", "; expires=", "; " };    // as doCOOKIE writes them
            for (int i = 0; i < parts.length && st.hasMoreTokens(); i++)
            {
                StringBuffer sbTok = st.nextToken();
                // E.g. COOKIE n v "" "/" gives "n=v; path=/".
                if (!sbTok.toString().equals("\"\""))
                    s += parts[i] + operand(sbTok, st, false, false);
            }
            m_res.setHeader("Set-Cookie", s);
        }

        /**
        * VAR and STRING, as TemplateToJsp.doVariable compiles them: a variable,
        * a string of the string table, a function, or a nested keyword giving the
        * name; operands after it are the arguments of the message it formats.
        */
        private Object variable(StringBuffer sb, boolean bIsString) throws Exception
        {
            SBTokenizer st = tokenizer(sb, TOK_NAME);
            if (!st.hasMoreTokens())
                error("Error.Compile.missingName");
            StringBuffer sbTok = st.nextToken();
            Object o;
            // E.g. {VAR {VAR n}} reads the variable whose name is n's value.
            if (sbTok.charAt(0) == '{')
            {
                String s = String.valueOf(operand(sbTok, st, false, bIsString));
                return bIsString ? m_c.string(s) : m_c.var(s);
            }
            int iFunc = TemplateToJsp.isFunction(sbTok);
            if (iFunc >= 0)
            {
                // A function name must be followed by its "(...)" token.
                if (!st.hasMoreTokens())
                    error("Error.Compile.Function.syntax", sbTok.toString());
                o = call(iFunc, st.nextToken(), bIsString);
            }
            else
            {
                int iKind = identifier(sbTok, st);
                if (iKind == TemplateToJsp.IDENT_BAD)
                    error("Error.Compile.badName", sbTok.toString());
                String sName = iKind == TemplateToJsp.IDENT_SUBSCRIPT ? arrayName(sbTok) : sbTok.toString();
                o = bIsString ? m_c.string(sName) : m_c.var(sName);
            }
            if (!st.hasMoreTokens())
                return o;
            // E.g. {STRING msg a b} formats string msg with the values of a and b.
            Vector v = new Vector();
            v.addElement(String.valueOf(o));
            while (st.hasMoreTokens())
                v.addElement(String.valueOf(operand(st.nextToken(), st, false, false)));
            // At most 10 arguments after the pattern.
            if (v.size() > 11)
                error("Error.Compile.Replaceable.tooMany");
            return invoke("formatMessage", v, 1);
        }

        /**
        * An operand, as TemplateToJsp.evaluateOperand compiles it.
        */
        private Object operand(StringBuffer sb, SBTokenizer st, boolean bBool, boolean bIsString) throws Exception
        {
            String s = sb.toString();
            char c = sb.charAt(0);
            // The name after DEF or NOTDEF is not evaluated; only a subscript in it is.
            if (s.equals("DEF") || s.equals("NOTDEF"))
            {
                if (!st.hasMoreTokens())
                    error("Error.Compile.DEF.missingVariable", s);
                StringBuffer sbName = st.nextToken();
                String sName = sbName.toString();
                if (identifier(sbName, st) == TemplateToJsp.IDENT_SUBSCRIPT)
                    sName = arrayName(sbName);
                return Boolean.valueOf(s.equals("DEF") ? m_c.def(sName) : m_c.notdef(sName));
            }
            if (c == '(')
            {
                // "(a + b)" is evaluated without its parentheses; a lone "(" is kept as it is.
                SBTokenizer sub = tokenizer(new StringBuffer(s.length() < 2 ? s : s.substring(1, s.length() - 1)), TOK_SUB);
                if (!sub.hasMoreTokens())
                    error("Error.Compile.Expression.badExpression");
                return expression(sub.nextToken(), sub, bBool, bIsString);
            }
            // Numbers stay strings; the conduit does the arithmetic.
            if (TemplateToJsp.isNumeric(sb))
                return s;
            if (c == '"' || c == '\'')
                return s.substring(1, s.length() - 1);
            if (c == '{')
            {   // a nested keyword (TemplateToJsp.handleLookup)
                SBTokenizer sub = tokenizer(sb, TOK_LOOKUP);
                int k = sub.hasMoreTokens() ? keyword(sub.nextToken().toString()) : -1;
                if (k < 0)
                    error("Error.Compile.Expression.badExpression");
                // The rest after the keyword name still ends with '}', which TOK_NAME separates.
                return statement(TemplateToJsp.m_tblKeywords[k][1], sub.getRemaining(), true);
            }
            int iFunc = TemplateToJsp.isFunction(sb);
            // Not a function: a variable or string name.
            if (iFunc < 0)
                return variable(sb, bIsString);
            if (!st.hasMoreTokens())
                error("Error.Compile.Function.syntax", s);
            return call(iFunc, st.nextToken(), bIsString);
        }

        /**
        * A function of TemplateToJsp's table called on the conduit with the
        * arguments in sbParams, "(a, b)", as TemplateToJsp.doFunction compiles it.
        */
        private Object call(int iFunc, StringBuffer sbParams, boolean bIsString) throws Exception
        {
            String[] f = TemplateToJsp.m_tblFunctions[iFunc];
            // A count like "1+" means at least 1, the rest as one String[]: (a, b, c) calls f(a,
            // {b, c}).
            boolean bMore = f[1].endsWith("+");
            String sCount = bMore ? f[1].substring(0, f[1].length() - 1) : f[1];
            int iCount = Integer.parseInt(sCount);
            String s = sbParams.toString();
            SBTokenizer st = tokenizer(new StringBuffer(s.length() < 2 ? s : s.substring(1, s.length() - 1)), TOK_FUNC);
            Vector v = new Vector();
            while (st.hasMoreTokens() && (bMore || v.size() < iCount))
            {
                SBTokenizer arg = tokenizer(st.nextToken(), TOK_FUNC);
                StringBuffer sbArg = arg.nextToken();
                // a function's arguments follow it in the list of arguments
                v.addElement(String.valueOf(operand(sbArg, TemplateToJsp.isFunction(sbArg) >= 0 ? st : arg, false, bIsString)));
            }
            // Too few arguments, or more than a fixed count allows.
            if (v.size() < iCount || st.hasMoreTokens())
                error("Error.Compile.Function.badParamCount", f[0], sCount);
            return invoke(f[0], v, bMore ? iCount : -1);
        }

        /**
        * Calls the conduit's method with String arguments, those from iRest on
        * as one String[] (none when iRest is -1).
        */
        private Object invoke(String sName, Vector v, int iRest) throws Exception
        {
            // E.g. iRest 1 with 4 values calls method(String, String[3]).
            int n = iRest < 0 ? v.size() : iRest + 1;
            Class[] types = new Class[n];
            Object[] args = new Object[n];
            for (int i = 0; i < n; i++)
            {
                types[i] = i == iRest ? String[].class : String.class;
                args[i] = i == iRest ? v.subList(i, v.size()).toArray(new String[0]) : v.elementAt(i);
            }
            try
            {
                // Only a public method with exactly these parameter types is found.
                return m_c.getClass().getMethod(sName, types).invoke(m_c, args);
            }
            catch (InvocationTargetException e)
            {
                // The method's own exception is rethrown; an Error stays wrapped.
                throw e.getTargetException() instanceof Exception ? (Exception)e.getTargetException() : e;
            }
        }

        /**
        * An expression, as TemplateToJsp.arithmeticExpression compiles it and
        * TemplateToJspPass2 orders it: == and != compare the operand before them
        * with all up to the next && or ||; && binds before ||.
        */
        private Object expression(StringBuffer sbFirst, SBTokenizer st, boolean bBool, boolean bIsString) throws Exception
        {
            Vector vAll = new Vector();     // terms, and && or || between them
            Vector v = new Vector();        // operands and operators of the term
            Vector vEq = null;              // the term whose last operand == or != compares
            String sEq = null;
            v.addElement(operand(sbFirst, st, bBool, bIsString));
            while (st.hasMoreTokens())
            {
                StringBuffer sbOp = st.nextToken();
                char c = sbOp.charAt(0);
                boolean bGood = sbOp.length() == 2 && (c == '&' || c == '|') && sbOp.charAt(1) == c;
                if (sbOp.length() == 1 && "+-*/%".indexOf(c) != -1)
                    bGood = true;
                else if (sbOp.length() == 1 && "=<>!".indexOf(c) != -1)
                {   // the tokenizer splits == != <= >=
                    bGood = true;
                    // E.g. "<" then "=" becomes "<="; in a condition a lone "=" compares.
                    if (st.hasMoreTokens())
                    {
                        if (st.nextToken().charAt(0) == '=')
                            sbOp.append('=');
                        else
                            st.putBackToken();
                    }
                }
                else if (sbOp.length() == 1 && (c == '&' || c == '|') && st.hasMoreTokens()
                    && st.nextToken().charAt(0) == c)
                {
                    sbOp.append(c);
                    bGood = true;
                }
                if (!bGood)
                    error("Error.Compile.Expression.badOperator");
                String sOp = sbOp.toString();
                if (sOp.equals("&&") || sOp.equals("||"))
                {
                    // && or || ends the term: a pending == is settled and the term reduced.
                    v = equals(vEq, sEq, v);
                    sEq = null;
                    vAll.addElement(reduce(v));
                    vAll.addElement(sOp);
                    v = new Vector();
                }
                else if (sOp.equals("==") || sOp.equals("!=") || (bBool && sOp.equals("=")))
                {
                    // One comparison per term: "a == b == c" is an error.
                    if (sEq != null)
                        error("Error.Compile.Expression.badExpression");
                    sEq = sOp;
                    vEq = v;
                    v = new Vector();
                }
                else
                    v.addElement(sOp);
                if (!st.hasMoreTokens())
                    error("Error.Compile.Expression.badExpression");
                // Every operand is evaluated while parsing, before && and || are applied.
                v.addElement(operand(negative(st.nextToken(), st), st, bBool, bIsString));
            }
            vAll.addElement(reduce(equals(vEq, sEq, v)));
            if (vAll.size() == 1)
                return vAll.elementAt(0);
            boolean bOr = false, bAnd = true;
            // && binds first: "t || f && f" gives t || (f && f), true.
            for (int i = 0; i < vAll.size(); i += 2)
            {
                bAnd = bAnd && truth(vAll.elementAt(i));
                if (i + 1 == vAll.size() || vAll.elementAt(i + 1).equals("||"))
                {
                    bOr = bOr || bAnd;
                    bAnd = true;
                }
            }
            return Boolean.valueOf(bOr);
        }

        /**
        * Ends a pending == or != : the last operand of vEq .equals the value of v.
        */
        private Vector equals(Vector vEq, String sEq, Vector v) throws Exception
        {
            if (sEq == null)
                return v;
            // E.g. "a + b == c" compares b with c, giving a + (b == c).
            Object o = vEq.remove(vEq.size() - 1);
            // Compared with equals: the Strings "1" and "01" differ.
            vEq.addElement(Boolean.valueOf(o.equals(reduce(v)) != sEq.equals("!=")));
            return vEq;
        }

        /**
        * Applies the operators of a term as TemplateToJspPass2 turns them into
        * conduit calls: a level of its table at a time, the level's operators from the left.
        */
        private Object reduce(Vector v) throws Exception
        {
            int[] levels = TemplateToJspPass2.tokenLevel;
            for (int k = 0; k < TemplateToJspPass2.tokenList.length; k++)
            {
                // One pass per level; the table's rows of a level must follow each other.
                if (k > 0 && levels[k] == levels[k - 1])
                    continue;
                // v alternates operand, operator; i steps over the operators.
                for (int i = 1; i < v.size(); )
                {
                    int j = k;
                    while (j < levels.length && levels[j] == levels[k]
                        && !v.elementAt(i).equals(TemplateToJspPass2.tokenList[j][0].trim().replace("~", "")))
                        j++;
                    if (j == levels.length || levels[j] != levels[k])
                    {
                        i += 2;
                        continue;
                    }
                    Vector a = new Vector();
                    a.addElement(String.valueOf(v.elementAt(i - 1)));
                    a.addElement(String.valueOf(v.elementAt(i + 1)));
                    // E.g. [2, *, 3, +, 4] at the level of * becomes [6, +, 4].
                    v.setElementAt(invoke(TemplateToJspPass2.tokenList[j][1], a, -1), i - 1);
                    v.removeElementAt(i);
                    v.removeElementAt(i);
                }
            }
            // An operator left over belongs to no level.
            if (v.size() > 1)
                error("Error.Compile.Expression.badOperator");
            return v.elementAt(0);
        }

        private static boolean truth(Object o)
        {
            return o instanceof Boolean ? ((Boolean)o).booleanValue() : "true".equals(o);
        }

        /**
        * A "-" token followed by another is a negative number.
        */
        private static StringBuffer negative(StringBuffer sb, SBTokenizer st)
        {
            if (sb.length() == 1 && sb.charAt(0) == '-' && st.hasMoreTokens())
                sb.append(st.nextToken());
            return sb;
        }

        /**
        * As TemplateToJsp.isValidIdentifier: IDENT_BAD, IDENT_GOOD, or
        * IDENT_SUBSCRIPT for a name with [...] (a subscript the tokenizer split
        * is joined back from the tokens after it).
        */
        private static int identifier(StringBuffer sb, SBTokenizer st) throws CompileException
        {
            boolean bArray = false;
            for (int i = 0; i < sb.length(); i++)
            {
                char c = sb.charAt(i);
                if (c == '[')
                {
                    bArray = true;
                    // E.g. "A[i", "+", "1]" join to "A[i+1]"; the spaces are lost.
                    while (sb.indexOf("]", i) == -1)
                    {
                        if (!st.hasMoreTokens())
                            error("Error.Compile.Subscript.badFormat");
                        sb.append(st.nextToken());
                    }
                    i = sb.indexOf("]", i);
                }
                else if (i == 0 ? !Character.isJavaIdentifierStart(c)
                    : !Character.isJavaIdentifierPart(c) && c != '.' && c != ':')
                    return TemplateToJsp.IDENT_BAD;
            }
            return bArray ? TemplateToJsp.IDENT_SUBSCRIPT : TemplateToJsp.IDENT_GOOD;
        }

        /**
        * The name of a subscripted variable: A[i].x is "A." + the value of i + ".x".
        */
        private String arrayName(StringBuffer sb) throws Exception
        {
            StringBuffer sbName = new StringBuffer();
            String s = sb.toString();
            for (int i; (i = s.indexOf('[')) != -1; )
            {
                int j = s.indexOf(']', i);
                // The subscript is evaluated, so A[i] with i = 2 gives "A.2".
                SBTokenizer st = tokenizer(new StringBuffer(s.substring(i + 1, j)), TOK_NAME);
                sbName.append(s.substring(0, i)).append('.').append(expression(st.nextToken(), st, false, false));
                s = s.substring(j + 1);
            }
            return sbName.append(s).toString();
        }

        private static int keyword(String s)
        {
            for (int i = 0; i < TemplateToJsp.TABLE_ENTRIES; i++)
            {
                if (s.equals(TemplateToJsp.m_tblKeywords[i][0]))
                    return i;
            }
            return -1;
        }

        private static SBTokenizer tokenizer(StringBuffer sb, String[] a)
        {
            SBTokenizer st = new SBTokenizer(sb);
            st.setDelims(new StringBuffer(a[0]), new StringBuffer(a[1]));
            // With no pairs given, quotes do not group.
            if (a[2] != null)
                st.setQuotes(new StringBuffer(a[2]), new StringBuffer(a[3]), '\0');
            st.tokenize();
            return st;
        }

        /**
        * Throws the TemplateResources message sKey with its arguments.
        */
        private static void error(String sKey, String... args) throws CompileException
        {
            // Messages use a new I18NLocale, not the page's locale.
            Properties p = I18NPropertyBundle.getI18NPropertyBundle(
                "com.novell.webaccess.common.TemplateResources", new I18NLocale());
            throw new CompileException(MessageFormat.format(p.getProperty(sKey), (Object[])args));
        }
    }
}
