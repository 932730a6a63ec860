/*
 * Compiles a brace-tagged HTML template into a first-pass JSP file (".jsp1") whose scriptlets call
 * a JSPConduit object named c. compile opens the template as a TemplateTextStream, and
 * compileStream writes a fixed page header and then calls CompilePart over and over. CompilePart
 * copies plain text through doTEXT; at a '{' followed by a name from m_tblKeywords it reads the
 * rest of the tag and calls the matching do* handler by reflection. Most handlers split their tag
 * text with SBTokenizer and write Java through evaluateOperand, arithmeticExpression and
 * doFunction, which call one another for parentheses, function calls and nested {...} tags. All
 * methods share m_tStream and m_jStream, so output appears in the order the handlers run, and
 * compileError turns any problem into a CompileException that carries the current template line.
 */
package com.novell.webaccess.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.Vector;

public class TemplateToJsp
{

	/**
	 * Name of the JSPConduit variable used in generated calls such as c.set( and c.var(. The page
	 * header and the DEF/NOTDEF output spell it out literally as c, so those must agree with this
	 * value.
	 */
	static final String OBJECT_NAME = "c";
	/**
	 * Results of isValidIdentifier. IDENT_BAD marks a malformed name. IDENT_GOOD marks a plain
	 * name, which may contain '.' and ':'. IDENT_SUBSCRIPT marks a name with [...] subscripts,
	 * which callers send to doArrayName.
	 */
	static final int IDENT_BAD = 0;
	static final int IDENT_GOOD = 1;
	static final int IDENT_SUBSCRIPT = 2;
	// Future: make this more efficient by rearranging and adding indexes

	// slot 0 is name, slot 1 is method (both required)
	// slot 2 is just like slot 1, but used for nested keywords
	static final String m_tblKeywords[][] = {
	{ "!", "doCOMMENT", "doCOMMENT" }, 
	{ "OUTPUT", "doOUTPUT", "doOUTPUT" }, 
	{ "NOOUTPUT", "doNOOUTPUT", "doNOOUTPUT" }, 
	{ "IF", "doIF", "doIF" }, 
	{ "IFDEF", "doIFDEF", "doIFDEF" }, 
	{ "ELSE", "doELSE", "doELSE" }, 
	{ "ELSEIFDEF", "doELSEIFDEF", "doELSEIFDEF" }, 
	{ "ELSEIF", "doELSEIF", "doELSEIF" }, 
	{ "ENDIF", "doENDIF", "doENDIF" }, 
	{ "WHILE", "doWHILE", "doWHILE" }, 
	{ "BREAK", "doBREAK", "doNOOP" }, 
	{ "CONTINUE", "doCONTINUE", "doNOOP" }, 
	{ "ENDWHILE", "doENDWHILE", "doENDWHILE" }, 
	{ "SET", "doSETLOCAL", "doNOOP" }, 
	{ "SETGLOBAL", "doSETGLOBAL", "doNOOP" }, 
	{ "INC", "doINC", "doNOOP" }, 
	{ "DEC", "doDEC", "doNOOP" }, 
	{ "INCLUDE", "doINCLUDE", "doNOOP" }, 
	{ "STRINGTABLE", "doSTRINGTABLE", "doNOOP" }, 
	{ "STRING", "doSTRING", "doNOOP" }, 
	{ "VAR", "doVAR", "doNOOP" }, 
	{ "IGNOREWHITE", "doIGNOREWHITE", "doNOOP" }, 
	{ "NOIGNOREWHITE", "doNOIGNOREWHITE", "doNOOP" }, 
	{ "ABORT", "doABORT", "doNOOP" }, 
	{ "FLUSH", "doFLUSH", "doNOOP" }, 
	{ "DUMPALL", "doDUMPALL", "doNOOP" }, 
	{ "COOKIE", "doCOOKIE", "doNOOP" },
	{ "HEADER", "doHEADER", "doNOOP" },
	{ "HEADER", "doHEADER", "doNOOP" },
	{ "ALIAS", "doALIAS", "doALIAS" },
	// unknown or unsupported or not yet implemented:
	{ "NOOP", "doNOOP", "doNOOP" } 
	
	};

	/**
	 * Number of m_tblKeywords rows that isTemplateKeyword scans. It must equal the table's row
	 * count, which is 31 now: a smaller value hides the last rows and a larger one indexes past
	 * the array.
	 */
	static final int TABLE_ENTRIES = 31;	// CHANGE THIS TO CALCULATE THE NEW VALUE!

	/**
	 * Template functions. Slot 0 is the case-sensitive name that isFunction matches, and slot 1 is
	 * the parameter count that doFunction enforces. A trailing '+', as in "1+", means that many or
	 * more, so formatMessage accepts one or more arguments.
	 */
	static final String[][] m_tblFunctions = 
	{
	{ "substring", "3" }, 
	{ "toLower", "1" }, 
	{ "toUpper", "1" }, 
	{ "length", "1" }, 
	{ "findLast", "2" }, 
	{ "find", "2" }, 
	{ "date", "2" }, 
	{ "createDate", "3" }, 
	{ "firstWeekDayOfMonth", "1" }, 
	{ "firstDayOfWeek", "2" }, 
	{ "daysInMonth", "1" }, 
	{ "today", "0" }, 
	{ "todayTZ", "0" }, 
	{ "addToDate", "3" }, 
	{ "escape", "1" }, 
	{ "replaceWith", "3" }, 
	{ "linkURLs", "5" }, 
	{ "linkEncodedURLs", "5" }, 
	{ "toHTML", "1" }, 
	{ "toScript", "1" }, 
	{ "urlEncode", "1" }, 
	{ "urlEncodePath", "1" }, 
	{ "listToArray", "3" }, 
	{ "trim", "1" }, 
	{ "startsWith", "2" }, 
	{ "endsWith", "2" }, 
	{ "toSpellerText", "2" }, 
	{ "getHeader", "1" }, 
	{ "toHTMLExt", "1" }, 
	{ "listToSortedArray", "4" }, 
	{ "toDisplay", "1" }, 
	{ "toXML", "1" }, 
	{ "xmlEncode", "1" }, 
	{ "xmlDecode", "1" }, 
	{ "formatMessage", "1+" } ,
	{ "toTag", "1" },
	{ "toWMLExt", "1" }
	};

	/**
	 * Number of m_tblFunctions rows that isFunction scans and getFunctionName checks against. It
	 * must match the table length, which is 37 now.
	 */
	static final int FUNCTION_COUNT = 37;	// CHANGE THIS TO CALCULATE THE NEW VALUE!

	/**
	 * Tag delimiters. getRestOfKeyword and getRestOfComment count nested pairs of these to find
	 * where a tag ends.
	 */
	static final char TEMPLATE_START_CHAR = '{';
	static final char TEMPLATE_END_CHAR = '}';

	/**
	 * A '!' directly after '{' makes the tag a comment, so "{ !" is not one.
	 */
	static final char TEMPLATE_COMMENT_CHAR = '!';
	/**
	 * Inside a tag, a backslash escapes the next character: b, f, n, r and t become control
	 * characters, and any other character is kept without the backslash.
	 */
	static final char TEMPLATE_ESCAPE_CHAR = '\\';



  /**
   * Canonical template path set by the constructor, or the path as given if canonicalization
   * failed. It supplies the output name, the default output directory and the file name in error
   * messages.
   */
  private String m_strTemplatePath;
	/**
	 * File name only, built by init; for example mail.htt gives mail.jsp1.
	 */
	private String m_strJspName;
	/**
	 * Output directory joined with m_strJspName. getJSPFile returns it so main can pass it to the
	 * second pass.
	 */
	private String m_strJspFile = null;
	/**
	 * Receives all generated JSP text. It is System.out in debug mode, otherwise a file opened in
	 * init and closed by compile.
	 */
	private OutputStream m_jStream = null;
 
	/**
	 * Created by compile. Error messages take their line number from it, and read/putBack let the
	 * parser look ahead and hand characters back.
	 */
	protected TemplateTextStream m_tStream = null;
	/**
	 * When true, output goes to the console and compile leaves that stream open.
	 */
	private boolean m_bDebug = false;
	// used for doing all the things we do based on the locale
	private I18NLocale m_uiLocale = null;
	/**
	 * Above zero while processKeyword runs a nested tag for handleLookup. doSTRING and doVAR then
	 * write a bare expression instead of a <%= %> block.
	 */
	private int m_iRecursionDepth = 0;
	/**
	 * Set by init when the template's extension is anything other than htt.
	 */
	private boolean m_bIsInclude = false;

	// keeps track of include files that are currently being converted
	private static Properties m_inProcess = new Properties();

	/**
	 * Command-line entry point. The default argument names the template, the d argument the output
	 * directory (by default the template's own directory), and a debug argument sends output to
	 * the console.
	 */
	public static void main(String[] args)
	{
		CommandLine cl = new CommandLine(args);
		String filename = cl.getDefaultArg();
		boolean bDebug = false;

		// With no template argument only the usage text is printed.
		if (filename == null)
		{
			// prompt for help
			System.out.println("Please specify a template to convert");
			System.out.println("    TemplateToJsp template.htt");
			return;
		}
		String outPath = cl.getArg("d");

		if (outPath == null)
		{
			// print to same dir as template
			File f = new File(filename);
			// getParent returns null for a bare file name; init then falls back to the template's
			// directory.
			outPath = f.getParent();
		}

		if (cl.getArg("debug") != null)
			bDebug = true;

		TemplateToJsp t = new TemplateToJsp(null, filename, outPath, System.out,
				new I18NLocale(), bDebug);

		try
		{
			// compile(false) writes the whole .jsp1 file and, outside debug mode, closes it. Only
			// after that is getJSPFile's path passed to TemplateToJspPass2.
			t.compile(false);

			// get the jsp we just did and run through the second pass
			// of converting the template (used for parsing expressions)
			TemplateToJspPass2.main(new String[] { t.getJSPFile() });
		}
		catch (Exception e)
		{
			// A CompileException has already printed its formatted message in compileError; this
			// adds the stack trace.
			e.printStackTrace();
		}

	}

	/**
	 * Same as the six-argument constructor with debug output turned off.
	 */
	public TemplateToJsp(InputStream htmlStream, String sTemplate,
			String outputDir, OutputStream outStream, I18NLocale uiLocale)
	{
		this(htmlStream, sTemplate, outputDir, outStream, uiLocale, false);
	}

	/**
	 * The template path is made canonical first, so names and directories are derived from one
	 * stable form; if that fails the given path is kept. An output file that cannot be opened is
	 * only reported on the console, so construction still completes.
	 */
	public TemplateToJsp(InputStream htmlStream, String sTemplate,
			String outputDir, OutputStream outStream, I18NLocale uiLocale,
			boolean bDebug)
	{
		// Convert to a canonical path if possible
		njFile templateFile = new njFile(sTemplate);
		try 
		{
			sTemplate = templateFile.getCanonicalPath();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		try
		{
			init(sTemplate, outputDir, outStream, uiLocale, bDebug);
		}
		catch (FileNotFoundException e)
		{
			System.out.println("Could not open output file: " + m_strJspName);
		}

	}

	/**
	 * Derives the output name from the template name. mail.htt gives mail.jsp1; menu.inc gives
	 * menu_inc.jsp1 and marks the template as an include; a name without a dot only gains .jsp1.
	 * The htt test ignores case, so MAIL.HTT gives MAIL.jsp1.
	 */
	void init(String strTemplatePath, String outputDir,
			OutputStream outStream, I18NLocale uiLocale, boolean bDebug)
			throws FileNotFoundException
	{
		m_bDebug = bDebug;
		m_strTemplatePath = strTemplatePath;
		m_strJspName = getTemplateName();
		// Only the last dot counts, so a.b.inc gives a.b_inc.jsp1.
		int iPos = m_strJspName.lastIndexOf(".");

		if (iPos != -1)
		{
			String extension = m_strJspName.substring(iPos + 1);

			m_strJspName = m_strJspName.substring(0, iPos);

			if (!extension.equalsIgnoreCase("htt"))
			{
				m_strJspName += "_" + extension;
				m_bIsInclude = true;
			}
		}

		m_strJspName += ".jsp1";

		if (outputDir == null)
		{
			outputDir = getTemplatePath().toString();
		}

		// Either separator is accepted; the file name is appended directly after it.
		if (!outputDir.endsWith("\\") && !outputDir.endsWith("/"))
		{
			outputDir += "/";
		}

		File path = new File(outputDir);

		// Creates any missing directories so the FileOutputStream below can create the file; if
		// that still fails, FileNotFoundException reaches the constructor.
		path.mkdirs();

		m_strJspFile = outputDir + m_strJspName;

		// Debug mode writes to the console and creates no file, though m_strJspFile is still set.
		if (m_bDebug)
			m_jStream = System.out;
		else
			m_jStream = new FileOutputStream(m_strJspFile);

		// A null locale falls back to a new I18NLocale; compileError uses it to pick the message
		// bundle.
		if (uiLocale == null)
			m_uiLocale = new I18NLocale();
		else
			m_uiLocale = uiLocale;

	}

	public String getJSPFile()
	{
		return m_strJspFile;
	}

	/**
	 * Returns the function name at a table index. Any index at or past FUNCTION_COUNT gives an
	 * empty string; a negative index throws ArrayIndexOutOfBoundsException.
	 */
	public static String getFunctionName(int iIndex)
	{
		if (iIndex >= FUNCTION_COUNT)
			return "";

		return m_tblFunctions[iIndex][0];
	}

	/**
	 * Opens the template and runs compileStream on it, then closes the output stream unless debug
	 * mode is on. The result is compileStream's value, which is true whenever no exception
	 * escapes. A missing or unreadable template raises CompileException before anything is written
	 * to the output.
	 */
	public boolean compile(boolean bNestedCall) throws CompileException,
			IOException
	{
		boolean bOK = false;

		File fTemplate = new File(m_strTemplatePath);

		// compileError always throws, so neither this branch nor the null check below reaches the
		// TemplateTextStream with a missing file.
		if (!fTemplate.exists())
		{
			String strFileName = fTemplate.getName();
			int iCut = strFileName.lastIndexOf('/');

			if (iCut < 0)
				iCut = strFileName.lastIndexOf('\\');

			if (iCut > 0)
				strFileName = strFileName.substring(iCut + 1);

			compileError("Error.Compile.Template.noExist", strFileName, null,
					null, null, null, null);
		}

		// Open input and output files
		FileInputStream f = null;

		try
		{
			// An open failure is left to the null check below, which reports it under its own
			// message key.
			f = new FileInputStream(fTemplate);
		}
		// If template can't be opened it is reported below
		catch (IOException e)
		{
		}

		if (f == null)
		{
			String strFileName = fTemplate.getName();
			int iCut = strFileName.lastIndexOf('/');

			if (iCut < 0)
				iCut = strFileName.lastIndexOf('\\');

			if (iCut > 0)
				strFileName = strFileName.substring(iCut + 1);

			compileError("Error.Compile.Template.noOpen", strFileName, null,
					null, null, null, null);
		}

		m_tStream = new TemplateTextStream(f);

		// Do the compile
		try
		{
			bOK = compileStream(bNestedCall);
		}
		finally
		{
			// Closing in finally releases the output file even when compileStream throws. The
			// console stream used in debug mode must stay open.
			if (!m_bDebug)
				m_jStream.close();
		}

		return bOK;
	}

	/**
	 * Writes the JSP page header, then passes each character to CompilePart until the stream
	 * signals its end with EOTemplateException, which is the normal way out. The input stream is
	 * closed both at the end and on CompileException.
	 */
	boolean compileStream(boolean bNestedCall) throws CompileException,
			IOException
	{
		char c;
		StringBuffer header = null;

		// The header imports JSPConduit and binds the page's conduit to c, which every later
		// scriptlet uses. It is written even for an empty template.
		header = new StringBuffer(
				"<%@  page import=\"com.novell.webaccess.common.JSPConduit\" %>\n");
		header.append("<%   JSPConduit c = JSPConduit.getJSPConduit(request); %>\n");

		m_jStream.write(header.toString().getBytes());

		try
		{
			// An empty template stops here, leaving only the header in the output.
			c = m_tStream.read();
		}

		catch (EOTemplateException e)
		{
			try
			{
				m_tStream.close();
			}

			catch (IOException e2)
			{
			}

			return true;
		}

		try
		{
			do
			{
				// CompilePart consumes one run of text or one whole tag; the next read starts at
				// whatever it left or put back.
				CompilePart(c);

				c = m_tStream.read();
			} while (true);
		}

		catch (CompileException e)
		{
			try
			{
				m_tStream.close();
			}

			catch (IOException e2)
			{
			}

			// Rethrown after the input is closed, so compile's finally can close the output.
			throw e;
		}

		catch (EOTemplateException e)
		{
			try
			{
				m_tStream.close();
			}

			catch (IOException e2)
			{
			}

			return true;
		}
	}

	/**
	 * c is the character already read. Plain text goes to doTEXT. A '{' starts a tag only when a
	 * table keyword follows, as in "{IF x}". For "{ 5 }" or "{foo}", the '{', any whitespace and
	 * any word read so far go to doTEXT as literal text, and reading resumes right after them.
	 */
	boolean CompilePart(char c) throws CompileException, EOTemplateException,
			IOException
	{
		StringBuffer sb = new StringBuffer(100);
		String strKey;
		int iKeyNum;

		sb.append(c);

		if (c != TEMPLATE_START_CHAR)
		{
			doTEXT(sb);
		}

		else
		{
			strKey = getPotentialKeyword(sb);
			iKeyNum = isTemplateKeyword(strKey);

			if (iKeyNum != -1)
			{
				compileKeyword(strKey, iKeyNum, sb);
			}

			else
			{	// just treat as text if the keyword was invalid
				doTEXT(sb);
			}
		}

		// Always true; compileStream ignores the value.
		return true;
	}

	/**
	 * Reads the next keyword out of the stream. Returns an empty string if the
	 * end of the stream is reached or no identifier follows.
	 */
	String getPotentialKeyword(StringBuffer sbBuffer)
	{
		char c = 0;

		try
		{
			c = m_tStream.read();
		}
		catch (EOTemplateException e)
		{	// EOF
			return "";
		}

		// The '!' is returned as the keyword but not added to sbBuffer, so compileKeyword sees
		// only the '{' before it.
		if (c == TEMPLATE_COMMENT_CHAR)
		{	// a comment
			return "" + TEMPLATE_COMMENT_CHAR;
		}

		// throw away leading whitespace
		while (Character.isWhitespace(c))
		{
			// Whitespace is kept in sbBuffer so the text can be written back unchanged if no
			// keyword follows.
			sbBuffer.append(c);
			// get another
			try
			{
				c = m_tStream.read();
			}
			catch (EOTemplateException e)
			{	// EOF
				return "";
			}
		}

		// read in the keyword
		StringBuffer sb = new StringBuffer();

		if (Character.isJavaIdentifierStart(c) == false)
		{
			// The character goes back to the stream. The empty result makes CompilePart write the
			// buffered '{' and whitespace as text.
			m_tStream.putBack(c);
			return "";
		}

		while (Character.isJavaIdentifierPart(c))
		{
			sbBuffer.append(c);
			sb.append(c);

			// get another
			try
			{
				c = m_tStream.read();
			}

			catch (EOTemplateException e)
			{	// EOF
				// If the template ends inside the word, the result is "", so a final unterminated
				// "{IF" is written as text.
				return "";
			}
		}

		// The character after the name, usually a space or '}', goes back so getRestOfKeyword
		// reads it.
		m_tStream.putBack(c);

		return sb.toString();

	}

	/**
	 * Linear, case-sensitive lookup in m_tblKeywords. It returns the first matching row index, or
	 * -1 for a null, empty or unknown name; with duplicate names only the first row can match.
	 */
	private int isTemplateKeyword(String strPotentialKey)
	{
		int iKeyNum = 0;

		if (strPotentialKey == null || strPotentialKey.length() == 0)
			return -1;

		for (iKeyNum = 0; iKeyNum < TABLE_ENTRIES; iKeyNum++)
		{
			if (strPotentialKey.equals(m_tblKeywords[iKeyNum][0]))
				return iKeyNum;
		}

		return -1;
	}

	/**
	 * sbBuffer holds the '{', any whitespace and the keyword, as getPotentialKeyword collected
	 * them. The loop below copies only characters that follow the keyword, and such a buffer has
	 * none, so sbTmp starts empty and the arguments are read fresh from the stream. Comments are
	 * written out by getRestOfComment itself. Every other tag is read by getRestOfKeyword up to
	 * its matching '}' and then passed to the keyword's handler.
	 */
	boolean compileKeyword(String strKeyword, int iKeyNum, StringBuffer sbBuffer)
			throws EOTemplateException, CompileException, IOException
	{
		// sbTmp gets what follows the keyword; sb gets the '{' and the whitespace
		StringBuffer sbTmp = new StringBuffer();
		StringBuffer sb;
		int iBufEnd = sbBuffer.length();
		int ii = 0;
		sb = new StringBuffer();
		sb.append(sbBuffer.charAt(ii++));	// the '{'

		if (ii < iBufEnd)
		{	// there is whitespace in here too
			char c = sbBuffer.charAt(ii);

			while (ii < iBufEnd && Character.isWhitespace(c))
			{
				sb.append(c);
				c = sbBuffer.charAt(ii++);
			}
		}

		for (; ii + strKeyword.length() < sbBuffer.length(); ii++)
		{
			sbTmp.append(sbBuffer.charAt(ii + strKeyword.length()));
		}

		// Row 0 of the keyword table is the comment keyword "!".
		if (strKeyword.equals(m_tblKeywords[0][0]) == true)
			// a comment??!!
			getRestOfComment(sbTmp);
		else
			getRestOfKeyword(sbTmp);

		// Runs as a top-level tag, so m_iRecursionDepth is unchanged and value keywords write <%=
		// %> blocks.
		return processKeyword(sbTmp, iKeyNum, false);
	}

	void getRestOfComment(StringBuffer sbBuffer) throws IOException
	{
		int iLevel = 1;
		StringBuffer sbOut = new StringBuffer();
		sbOut.append("<%/*");
		char c = 0;
		boolean bEscape = false;

		// already have TEMPLATE_COMMENT_CHAR and possibly some whitespace read
		try
		{
			c = m_tStream.read();
		}

		catch (EOTemplateException e)
		{
			// If the template ends right after "{!", an empty JSP comment is still written.
			sbOut.append(" */%> ");
			m_jStream.write(sbOut.toString().getBytes());
			return;
		}

		while (iLevel > 0)
		{
			if (bEscape == false && c == TEMPLATE_ESCAPE_CHAR)
				bEscape = true;
			else
			{
				if (bEscape == true)
				{
					switch (c)
					{
					case 'b':
						c = '\b';
						break;
						
					case 'f':
						c = '\f';
						break;
						
					case 'n':
						c = '\n';
						break;
						
					case 'r':
						c = '\r';
						break;
						
					case 't':
						c = '\t';
						break;
					}
				}
				else
				{
					if (c == TEMPLATE_START_CHAR)
						iLevel++;
					else if (c == TEMPLATE_END_CHAR)
						iLevel--;
				}

				bEscape = false;

				// The closing '}' brings the level to 0 and is kept out of the JSP comment text.
				if (iLevel > 0)
					sbOut.append(c);

				sbBuffer.append(c);
			}

			if (iLevel > 0)
			{
				try
				{
					c = m_tStream.read();
				}

				catch (EOTemplateException e)
				{
					// If the template ends inside the comment, the method returns without writing
					// what it collected.
					return;
				}
			}
		}

		sbOut.append(" */%> ");
		m_jStream.write(sbOut.toString().getBytes());
		return;
	}

	/**
	 * Appends the tag text that follows the keyword to sbBuffer, up to and including the matching
	 * '}'. For {SET x = "a}b"} that is ` x = "a}b"}`. Braces and parentheses count only outside
	 * quotes, and escapes are handled as in getRestOfComment. A line end inside an open quote, or
	 * a ')' with no open '(', raises a CompileException. At the end of the template it returns
	 * with what it has read.
	 */
	void getRestOfKeyword(StringBuffer sbBuffer) throws CompileException,
			EOTemplateException
	{
		char c = 0;
		boolean bEscape = false;
		int iLevel = 1;
		int iParenLevel = 0;
		int iDQuote = 0;
		int iSQuote = 0;
		int iStartSub = -1;
		int iEndSub = -1;
		StringBuffer sbRef = new StringBuffer();

		try
		{
			c = m_tStream.read();
		}

		catch (EOTemplateException e)
		{
			return;
		}

		while (iLevel > 0)
		{
			if (bEscape == false && c == TEMPLATE_ESCAPE_CHAR)
				bEscape = true;
			else
			{
				if (bEscape == true)
				{
					switch (c)
					{
					case 'b':
						c = '\b';
						break;
						
					case 'f':
						c = '\f';
						break;
						
					case 'n':
						c = '\n';
						break;
						
					case 'r':
						c = '\r';
						break;
						
					case 't':
						c = '\t';
						break;
					}
				}
				else
				{	// some logic for nested references
					// This test runs before quotes are toggled, so a real line break inside an
					// open quote is an error, while an escaped \n is not.
					if (c == '\r' || c == '\n')
					{	// error: quotes not terminated
						if (iDQuote > 0)
							compileError("Error.Compile.noEndDQuote", null,
									null, null, null, null, null);
						else if (iSQuote > 0)
							compileError("Error.Compile.noEndSQuopte", null,
									null, null, null, null, null);
					}

					if (iDQuote == 0 && iSQuote == 0)
					{	// only check for levels if not in mid-quote
						if (c == TEMPLATE_START_CHAR)
						{	// we may have a reference
							iStartSub = sbBuffer.length();
							iLevel++;
						}
						else if (c == TEMPLATE_END_CHAR)
							iLevel--;
						else if (c == '(')
							iParenLevel++;
						else if (c == ')')
						{	// must close paren
							if (iParenLevel > 0)
								iParenLevel--;
							else
								compileError("Error.Compile.parenNotBrace",
										null, null, null, null, null, null);
						}
					}

					if (iStartSub >= 0)
					{	// keep track of nested references
						if (c == TEMPLATE_END_CHAR
								|| Character.isSpaceChar(c) == true)
						{	// the end of a reference
							iEndSub = sbBuffer.length();
							sbRef.setLength(0);
						}
						else
						{	// keep grabbing chars
							if (sbBuffer.length() > iStartSub)
							{	// put the char in the buffer
								sbRef.append(c);
							}
						}
					}

					// A single quote inside double quotes, or a double quote inside single quotes,
					// is plain text and toggles nothing.
					if (c == '\'' && iDQuote == 0)
					{
						if (iSQuote == 0)
							iSQuote = 1;
						else
							iSQuote = 0;
					}
					else if (c == '"' && iSQuote == 0)
					{
						if (iDQuote == 0)
							iDQuote = 1;
						else
							iDQuote = 0;
					}
				}

				bEscape = false;

				// The closing '}' is appended as well, so handlers find it at the end of their
				// text; their tokenizers list '}' among the delimiters.
				sbBuffer.append(c);
			}

			if (iLevel > 0)
			{
				try
				{
					c = m_tStream.read();
				}

				catch (EOTemplateException e)
				{
					return;
				}
			}
		}
	}

	/**
	 * Calls the handler named in slot 1 of the keyword's row, for top-level and nested tags alike.
	 * The method is found by name among this class's declared methods that take one StringBuffer,
	 * and receives the tag text. With bNestedCall set, m_iRecursionDepth is raised for the call so
	 * value keywords write bare expressions.
	 */
	boolean processKeyword(StringBuffer sbBuffer, int iKeyNum,
			boolean bNestedCall) throws CompileException
	{
		if (bNestedCall == true)
			m_iRecursionDepth++;

		Class c = this.getClass();
		Class param[] = new Class[1];
		boolean bDone = true;

		try
		{
			param[0] = Class.forName("java.lang.StringBuffer");
			// the keyword handlers are looked up by name from the keyword table
			Method m = c.getDeclaredMethod(m_tblKeywords[iKeyNum][1], param);

			bDone = ((Boolean) m.invoke(this, sbBuffer)).booleanValue();

			if (bNestedCall == false && bDone == true)
			{
			}
		}
		catch (InvocationTargetException e)
		{
			// A CompileException from the handler is unwrapped and rethrown, so callers see the
			// original message. Any other failure inside a handler becomes an "Error.exception"
			// compile error.
			Throwable t = e.getTargetException();

			if (t.getClass().getName().equals(
					"com.novell.webaccess.common.CompileException"))
				throw (CompileException) e.getTargetException();
			else
			{
				e.getTargetException().printStackTrace();
				compileError("Error.exception", null, null, null, null, null,
						null);

				System.out.println(e
						.getTargetException().getMessage());
				e.getTargetException()
						.printStackTrace();
			}
		}
		catch (Exception e)
		{
			// Reached when reflection itself fails, for example when no method with the table's
			// name and a StringBuffer parameter exists.
			compileError("Error.Compile.unhandledKeyword",
					m_tblKeywords[iKeyNum][0], null, null, null, null, null);
			// Future: create appropriate warning or error
			System.out.println(e.getMessage());
		}

		if (bNestedCall == true)
			m_iRecursionDepth--;

		// Always returns true here, whatever the handler returned.
		return true;
	}

	void save(OutputStream jStream)
	{
	}

	/**
	 * Returns the text after the last '/', or after the last '\\' when there is no '/'. A
	 * separator at position 0 is kept, so "/x.htt" is returned whole.
	 */
	public String getTemplateName()
	{
		String strTemplatePath = new String(m_strTemplatePath);
		int iPathSep = strTemplatePath.lastIndexOf('/');

		if (iPathSep < 0)
			iPathSep = strTemplatePath.lastIndexOf('\\');

		if (iPathSep > 0)
			strTemplatePath = strTemplatePath.substring(iPathSep + 1);

		return strTemplatePath;
	}

	/**
	 * Absolute form of the stored path; a relative path is resolved against the working directory.
	 */
	public String getTemplateFullName()
	{
		File fTemplate = null;

		fTemplate = new File(m_strTemplatePath);

		return fTemplate.getAbsolutePath();
	}

	/**
	 * Returns the directory part of the absolute path, including its trailing separator, using
	 * whichever of '/' and '\\' comes last: "C:\\t\\mail.htt" gives "C:\\t\\". With no separator,
	 * or one only at position 0, the result is empty.
	 */
	public StringBuffer getTemplatePath()
	{
		File fTemplate = null;

		fTemplate = new File(m_strTemplatePath);
		String filename = fTemplate.getAbsolutePath();
		int iLast = filename.lastIndexOf('\\');
		int iLastSlash = filename.lastIndexOf('/');

		if (iLast < iLastSlash)
			iLast = iLastSlash;

		if (iLast < 0)
			filename = "";

		else
		{
			if (iLast > 0)
				iLast++;

			filename = filename.substring(0, iLast);
		}

		return new StringBuffer(filename);
	}

	/**
	 * getRestOfComment has already written the comment by the time this handler runs.
	 */
	private boolean doCOMMENT(StringBuffer sbKeyword) throws CompileException
	{
		return false;
	}

	/**
	 * NOOP writes nothing.
	 */
	private boolean doNOOP(StringBuffer sbKeyword) throws CompileException
	{
		return false;
	}

	private boolean doNOOUTPUT(StringBuffer sbKeyword) throws CompileException
	{
		// Not implemented; return true if enters nested keywords; otherwise false
		return false;
	}

	private boolean doOUTPUT(StringBuffer sbKeyword) throws CompileException
	{
		// Not implemented; return true if enters nested keywords; otherwise false
		return false;
	}

	private boolean doTEXT(StringBuffer sbBuffer) throws CompileException,
			IOException
	{
		ByteArrayOutputStream bosText = new ByteCodeOutputStream();
		char c = 0;
		int iCount = 0;	// bytes waiting in bosText
		boolean bDone = false;
		int iBufPos;
		int iBufEnd = sbBuffer.length();

		// put what was passed in in the stream first
		for (iBufPos = 0; iBufPos < iBufEnd; iBufPos++)
		{
			c = sbBuffer.charAt(iBufPos);
			bosText.write(c);
			iCount++;
		}

		try
		{
			c = m_tStream.read();
		}

		catch (EOTemplateException e)
		{	// hit end of stream
			// Returns without writing when there is no text at all; CompilePart does not use the
			// value.
			if (iCount == 0)
			{	// no text
				return false;
			}
			else
				bDone = true;
		}

		while (bDone == false)
		{
			if (c != TEMPLATE_START_CHAR)
			{
				bosText.write(c);
				iCount++;

				try
				{
					c = m_tStream.read();
				}
				catch (EOTemplateException e)
				{	// the end
					bDone = true;
				}

				continue;
			}

			// check for comment
			char cNext;

			try
			{
				cNext = m_tStream.read();
			}

			catch (EOTemplateException e)
			{	// eot: the '{' ends the text
				// A '{' at the very end of the template is kept as text.
				bosText.write(c);
				iCount++;
				bDone = true;
				break;
			}

			if (cNext != TEMPLATE_COMMENT_CHAR)
			{	// let the parser handle the keyword the normal way
				// Both characters go back to the stream, cNext here and the '{' after the loop, so
				// the next CompilePart parses the tag.
				m_tStream.putBack(cNext);
				break;
			}

			// a comment in the template -- we strip it out at compile time
			if (iCount > 0)
			{
				m_jStream.write(bosText.toByteArray());
				bosText.reset();
				iCount = 0;
			}

			getRestOfComment(new StringBuffer());

			try
			{
				c = m_tStream.read();
			}

			catch (EOTemplateException e)
			{	// eot
				bDone = true;
				break;
			}
		}

		// bDone stays false only after the break at a tag's '{', so c holds that '{'.
		if (bDone == false)
			m_tStream.putBack(c);

		if (iCount > 0)
			m_jStream.write(bosText.toByteArray());

		return false;
	}

	// -------------------------------------------------------------------------------
	// OUTPUT CONTROL
	// -------------------------------------------------------------------------------

	private boolean doIFDEF(StringBuffer sbBuffer) throws CompileException,
			IOException
	{
		// Prefixing "DEF " turns the name into a DEF operand, so {IFDEF name} compiles to an if on
		// c.def("name").
		StringBuffer sbTemp = new StringBuffer("DEF ");
		int iBufEnd = sbBuffer.length();
		char[] cBuf = new char[iBufEnd];

		sbBuffer.getChars(0, iBufEnd, cBuf, 0);
		sbTemp.append(cBuf);

		doIF(sbTemp);

		return false;
	}

	/**
	 * Writes "<% if (", the condition from evaluateBooleanExpression, and ") { %>", leaving the
	 * block open. ELSE, ELSEIF and ENDIF write the matching braces, so the template must pair
	 * these tags the way Java pairs braces. Example: {IF a == "x"} gives <% if
	 * (c.var("a").equals("x")) { %>.
	 */
	private boolean doIF(StringBuffer sbBuffer) throws CompileException,
			IOException
	{
		StringBuffer sbOut = null;

		sbOut = new StringBuffer("<% if (");

		m_jStream.write(sbOut.toString().getBytes());

		evaluateBooleanExpression(sbBuffer);

		sbOut = new StringBuffer(") { %>");

		m_jStream.write(sbOut.toString().getBytes());

		return false;
	}

	/**
	 * Closes the brace left open by IF, ELSE or ELSEIF.
	 */
	private boolean doENDIF(StringBuffer sbBuffer) throws CompileException,
			IOException
	{
		StringBuffer sbOut = null;

		sbOut = new StringBuffer("<% } %>");

		m_jStream.write(sbOut.toString().getBytes());

		return false;
	}

	/**
	 * Closes the open if block and opens the else block in one scriptlet.
	 */
	private boolean doELSE(StringBuffer sbBuffer) throws CompileException,
			IOException
	{
		StringBuffer sbOut = null;

		sbOut = new StringBuffer("<% } else { %>");

		m_jStream.write(sbOut.toString().getBytes());

		return false;
	}

	/**
	 * Compiles its condition the same way as doIF, but continues an existing if chain instead of
	 * starting one.
	 */
	private boolean doELSEIF(StringBuffer sbBuffer) throws CompileException,
			IOException
	{
		StringBuffer sbOut = null;

		sbOut = new StringBuffer("<% } else if (");

		m_jStream.write(sbOut.toString().getBytes());

		evaluateBooleanExpression(sbBuffer);

		sbOut = new StringBuffer(") { %>");

		m_jStream.write(sbOut.toString().getBytes());

		return false;
	}

	private boolean doELSEIFDEF(StringBuffer sbBuffer) throws CompileException,
			IOException
	{
		// Same DEF prefix as doIFDEF, used for an else-if branch.
		StringBuffer sbTemp = new StringBuffer("DEF ");
		int iBufEnd = sbBuffer.length();
		char[] cBuf = new char[iBufEnd];

		sbBuffer.getChars(0, iBufEnd, cBuf, 0);
		sbTemp.append(cBuf);

		doELSEIF(sbTemp);

		return false;
	}

	// -------------------------------------------------------------------------------
	// LOOPING AND CONTROL
	// -------------------------------------------------------------------------------

	private boolean doWHILE(StringBuffer sbBuffer) throws CompileException,
			IOException
	{
		// Opens a Java while loop that ENDWHILE closes. The condition is compiled like IF's and
		// evaluated by the page on each pass.
		StringBuffer sbOut = null;

		sbOut = new StringBuffer("<% while (");

		m_jStream.write(sbOut.toString().getBytes());

		evaluateBooleanExpression(sbBuffer);

		sbOut = new StringBuffer(") { %>");

		m_jStream.write(sbOut.toString().getBytes());

		return false;
	}

	/**
	 * Java accepts the generated break only inside the loop of an enclosing WHILE block; the same
	 * holds for CONTINUE.
	 */
	private boolean doBREAK(StringBuffer sbBuffer) throws CompileException,
			IOException
	{
		StringBuffer sbOut = null;

		sbOut = new StringBuffer("<% break; %>");

		m_jStream.write(sbOut.toString().getBytes());

		return false;
	}

	private boolean doCONTINUE(StringBuffer sbBuffer) throws CompileException,
			IOException
	{
		StringBuffer sbOut = null;

		sbOut = new StringBuffer("<% continue; %>");

		m_jStream.write(sbOut.toString().getBytes());

		return false;
	}

	private boolean doENDWHILE(StringBuffer sbBuffer) throws CompileException,
			IOException
	{
		StringBuffer sbOut = null;

		sbOut = new StringBuffer("<% } %>");

		m_jStream.write(sbOut.toString().getBytes());

		return false;
	}

	/**
	 * Parses NAME = VALUE from the tag text and raises a compile error for each missing part.
	 * Every token after the first value token is joined onto it with nothing in between.
	 */
	private boolean doALIAS(StringBuffer sbBuffer) throws CompileException,
		IOException
	{
		StringBuffer sbTokens = null;

		sbTokens = new StringBuffer(" \r\n\t{}=+-*%/");

		StringBuffer sbDelims = new StringBuffer(" \r\n\t{=+-*%/");

		StringBuffer sbQuoteDelims = new StringBuffer("\"\"''{}()");

		StringBuffer sbQuotes = new StringBuffer("\"'{(");

		SBTokenizer sbtParam = new SBTokenizer(sbBuffer);

		StringBuffer sbAliasName = null, sbAliasValue = null;

		sbtParam.setDelims(sbTokens, sbDelims);
		sbtParam.setQuotes(sbQuoteDelims, sbQuotes, '\0');
		sbtParam.tokenize();

		// skip the first token
		if(sbtParam.hasMoreTokens() == false)
		{
			compileError("Error.Compile.Alias.missingName", "ALIAS", null, null,
					null, null, null);
			return false;
		}
		sbtParam.nextToken();

		if(sbtParam.hasMoreTokens() == false)
		{
			compileError("Error.Compile.Alias.missingName", "ALIAS", null, null,
					null, null, null);
			return false;
		}
		
		sbAliasName = sbtParam.nextToken();

		if(sbtParam.hasMoreTokens() == false)
		{
			compileError("Error.Compile.Alias.missingName", "ALIAS", null, null,
					null, null, null);
			return false;
		}
		
		// skip the '='
		sbtParam.nextToken();

		if(sbtParam.hasMoreTokens() == false)
		{
			compileError("Error.Compile.Alias.missingValue", "ALIAS", null, null,
					null, null, null);
			return false;
		}
		
		sbAliasValue = sbtParam.nextToken();
		
		while(sbtParam.hasMoreTokens() == true)
		{
			sbAliasValue.append(sbtParam.nextToken());
		}

		// the alias text is built but nothing is written to the output
		StringBuffer sbOut = new StringBuffer("<% final STATIC String " + sbAliasName.toString() + " = " + sbAliasValue.toString());

		return false;
	}

	private boolean doHEADER(StringBuffer sbBuffer) throws CompileException,
			IOException
	{

		StringBuffer sbTokens = null;

		sbTokens = new StringBuffer(" \r\n\t{}=+-*%/");

		StringBuffer sbDelims = new StringBuffer("=+-*%/{");

		StringBuffer sbQuoteDelims = new StringBuffer("\"\"''{}()");

		StringBuffer sbQuotes = new StringBuffer("\"'{(");

		SBTokenizer sbtParam = new SBTokenizer(sbBuffer);

		StringBuffer sbTemp = null;

		sbtParam.setDelims(sbTokens, sbDelims);
		sbtParam.setQuotes(sbQuoteDelims, sbQuotes, '\0');
		sbtParam.tokenize();

		// response.setHeader(headername, headervalue)
		StringBuffer sbOut = new StringBuffer("<% response.setHeader(");

		m_jStream.write(sbOut.toString().getBytes());

		if (sbtParam.hasMoreTokens() == false)
		{
			compileError("Error.Compile.Header.missingName", "HEADER", null, null,
					null, null, null);
			return false;
		}

		sbTemp = sbtParam.nextToken();

		evaluateOperand(sbTemp, sbtParam, false, false);
		sbOut = new StringBuffer(", ");
		m_jStream.write(sbOut.toString().getBytes());

		if (sbtParam.hasMoreTokens() == false)
		{
			compileError("Error.Compile.Header.missingValue", "HEADER", null, null,
					null, null, null);
			return false;
		}

		sbTemp = sbtParam.nextToken();
		evaluateOperand(sbTemp, sbtParam, false, false);

		sbOut = new StringBuffer("); %>");
		m_jStream.write(sbOut.toString().getBytes());

		return false;
	}

	/**
	 * Builds a Set-Cookie header value as a Java string concatenation: name, "=", value, then
	 * optional domain, path, expires and one free-form attribute, in that order. {COOKIE "id" v ""
	 * "/"} gives <% response.setHeader("Set-Cookie", "id"+ "="+ c.var("v")+ "; path="+ "/"); %>,
	 * where the "" skips the domain.
	 */
	private boolean doCOOKIE(StringBuffer sbBuffer) throws CompileException,
			IOException
	{
		StringBuffer sbTokens = null;

		sbTokens = new StringBuffer(" \r\n\t{}=+-*%/");

		StringBuffer sbDelims = new StringBuffer("=+-*%/{");

		StringBuffer sbQuoteDelims = new StringBuffer("\"\"''{}()");

		StringBuffer sbQuotes = new StringBuffer("\"'{(");

		SBTokenizer sbtParam = new SBTokenizer(sbBuffer);

		StringBuffer sbTemp = null;

		sbtParam.setDelims(sbTokens, sbDelims);
		sbtParam.setQuotes(sbQuoteDelims, sbQuotes, '\0');
		sbtParam.tokenize();

		// the cookie is sent as a Set-Cookie header
		StringBuffer sbOut = new StringBuffer("<% response.setHeader(\"Set-Cookie\", ");

		m_jStream.write(sbOut.toString().getBytes());

		if (sbtParam.hasMoreTokens() == false)
		{
			compileError("Error.Compile.Cookie.missingParameter", "COOKIE", null, null,
					null, null, null);
			return false;
		}

		sbTemp = sbtParam.nextToken();

		evaluateOperand(sbTemp, sbtParam, false, false);
		sbOut = new StringBuffer("+ \"=\"+ ");
		m_jStream.write(sbOut.toString().getBytes());

		if (sbtParam.hasMoreTokens() == false)
		{
			compileError("Error.Compile.Cookie.missingParameter", "COOKIE", null, null,
					null, null, null);
			return false;
		}

		sbTemp = sbtParam.nextToken();
		evaluateOperand(sbTemp, sbtParam, false, false);

		// The remaining parameters (domain, path, expires, extra) are optional
		// and positional; a quoted empty string "" skips one.
		if (sbtParam.hasMoreTokens() == true)
		{
			sbTemp = sbtParam.nextToken();

			// Only a token that is exactly "" skips its position; '' or a variable holding an
			// empty value still writes the attribute.
			if (sbTemp.toString().equals("\"\"") == false)
			{
				sbOut = new StringBuffer("+ \"; domain=\"+ ");
				m_jStream.write(sbOut.toString().getBytes());
				evaluateOperand(sbTemp, sbtParam, false, false);
			}
		}

		if (sbtParam.hasMoreTokens() == true)
		{
			sbTemp = sbtParam.nextToken();

			if (sbTemp.toString().equals("\"\"") == false)
			{
				sbOut = new StringBuffer("+ \"; path=\"+ ");
				m_jStream.write(sbOut.toString().getBytes());
				evaluateOperand(sbTemp, sbtParam, false, false);
			}
		}

		if (sbtParam.hasMoreTokens() == true)
		{
			sbTemp = sbtParam.nextToken();

			if (sbTemp.toString().equals("\"\"") == false)
			{
				sbOut = new StringBuffer("+ \"; expires=\"+ ");
				m_jStream.write(sbOut.toString().getBytes());
				evaluateOperand(sbTemp, sbtParam, false, false);
			}
		}

		if (sbtParam.hasMoreTokens() == true)
		{
			sbTemp = sbtParam.nextToken();

			if (sbTemp.toString().equals("\"\"") == false)
			{
				sbOut = new StringBuffer("+ \"; \"+ ");
				m_jStream.write(sbOut.toString().getBytes());
				evaluateOperand(sbTemp, sbtParam, false, false);
			}
		}

		sbOut = new StringBuffer("); %>");
		m_jStream.write(sbOut.toString().getBytes());

		return false;
	}

	/**
	 * Writes c.set(name, value), or c.setGlobal(...) when bGlobal is true. The name is quoted, or
	 * built by doArrayName when it has a subscript. After the '=' comes either an arithmetic
	 * expression, when the token after the first operand is a one-character operator, or a list of
	 * operands joined by " ~+~ ". {SET x = 1 + 2} gives <% c.set("x", "1" ~+~ "2"); %>, and {SET s
	 * = "a" b} gives <% c.set("s", "a" ~+~ c.var("b")); %>.
	 */
	private void doSET(StringBuffer sbBuffer, boolean bGlobal)
			throws CompileException, IOException
	{
		StringBuffer sbTemp = null;
		StringBuffer sbOut = null;
		int iBufEnd = 0;
		String strSetter = null;
		int iIdentKind = IDENT_BAD;

		StringBuffer sbTokens = null;

		sbTokens = new StringBuffer(" \r\n\t{}=+-*%/");

		StringBuffer sbDelims = new StringBuffer("=+-*%/{");

		StringBuffer sbQuoteDelims = new StringBuffer("\"\"''{}()");

		StringBuffer sbQuotes = new StringBuffer("\"'{(");

		SBTokenizer sbtParam = new SBTokenizer(sbBuffer);

		sbtParam.setDelims(sbTokens, sbDelims);
		sbtParam.setQuotes(sbQuoteDelims, sbQuotes, '\0');
		sbtParam.tokenize();
		if (sbtParam.hasMoreTokens() == false)
		{
			compileError("Error.Compile.SET.missingLValue", "SET", null, null,
					null, null, null);
		}

		sbTemp = sbtParam.nextToken();

		if (bGlobal == true)
			strSetter = ".setGlobal(";
		else
			strSetter = ".set(";

		// isValidIdentifier may take more tokens from sbtParam to complete a subscript that the
		// tokenizer split, so it has to run before the '=' is read.
		iIdentKind = isValidIdentifier(sbTemp, sbtParam);

		if (iIdentKind == IDENT_BAD)
		{
			compileError("Error.Compile.SET.invalidRValue", sbTemp.toString(),
					null, null, null, null, null);
		}

		if (iIdentKind == IDENT_SUBSCRIPT)
		{	// we have an array
			sbOut = new StringBuffer("<% " + OBJECT_NAME + strSetter);
			m_jStream.write(sbOut.toString().getBytes());
			doArrayName(sbTemp, false, true);
			sbOut = new StringBuffer(", ");
		}
		else
			sbOut = new StringBuffer("<% " + OBJECT_NAME + strSetter + "\""
					+ sbTemp.toString() + "\", ");

		m_jStream.write(sbOut.toString().getBytes());

		if (sbtParam.hasMoreTokens() == false)
		{
			compileError("Error.Compile.SET.missingEq", "SET", null, null, null,
					null, null);
		}

		sbTemp = sbtParam.nextToken();

		// The token after the name must be a lone '='.
		if (sbTemp.length() > 1 || sbTemp.charAt(0) != '=')
		{
			compileError("Error.Compile.SET.missingEq", "SET", null, null, null,
					null, null);
		}

		// grab all the tokens and evaluate
		if (sbtParam.hasMoreTokens() == false)
		{
			compileError("Error.Compile.SET.missingRValue", "SET", null, null,
					null, null, null);
		}

		sbTemp = sbtParam.nextToken();

		// and make sure we handle negative numbers:
		if (sbTemp.length() == 1)
		{
			// A lone "-" token is joined with the next token, so "= -5" gives the operand "-5",
			// which isNumeric accepts.
			if (sbTemp.charAt(0) == '-')
			{
				if (sbtParam.hasMoreTokens() == true)
					sbTemp.append(sbtParam.nextToken());
			}
		}

		// This check determines if it looks like a math expression for parsing purposes.
		boolean bMath = false;
		if (sbtParam.hasMoreTokens() == true)
		{
			StringBuffer tmp = sbtParam.nextToken();
			// The lookahead token is put back so whichever branch runs still sees it.
			sbtParam.putBackToken();
			if (tmp.length() == 1)
			{
				char c = tmp.charAt(0);
				if (c == '+' || c == '-' || c == '*' || c == '/' || c == '%')
				{	// handle it like a math expression
					bMath = true;
				}
			}
		}

		if (bMath == false)
		{
			int iNumArgs = 1;
			iBufEnd = sbBuffer.length();

			evaluateOperand(sbTemp, sbtParam, false, false);

			StringBuffer sbOp = null;
			StringBuffer sbTmp = null;

			while (sbtParam.hasMoreTokens() == true)
			{
				// concatenate the following operands
				sbOp = new StringBuffer(" ~+~ ");

				m_jStream.write(sbOp.toString().getBytes());

				sbTmp = sbtParam.nextToken();
				
				evaluateOperand(sbTmp, sbtParam, false, false);
				
				iNumArgs++;
			}
		}
		else
		{
			arithmeticExpression(sbTemp, sbtParam, false, false);
		}

		sbOut = new StringBuffer("); %>");
		m_jStream.write(sbOut.toString().getBytes());
	}

	private boolean doSETLOCAL(StringBuffer sbBuffer) throws CompileException,
			IOException
	{
		doSET(sbBuffer, false);

		return false;
	}

	private boolean doSETGLOBAL(StringBuffer sbBuffer) throws CompileException,
			IOException
	{
		doSET(sbBuffer, true);

		return false;
	}

	/**
	 * Writes the first token as a literal name inside c.inc: {INC count} gives <% c.inc("count");
	 * %>.
	 */
	private boolean doINC(StringBuffer sbBuffer) throws CompileException,
			IOException
	{
		StringBuffer sbTemp = null;
		StringBuffer sbOut = null;
		int iBufEnd = 0;
		StringBuffer sbTokens = null;

		sbTokens = new StringBuffer(" \r\n\t{}=+-*%/");

		StringBuffer sbDelims = new StringBuffer("=+-*%/{");

		StringBuffer sbQuoteDelims = new StringBuffer("\"\"''{}()");

		StringBuffer sbQuotes = new StringBuffer("\"'{(");

		SBTokenizer sbtParam = new SBTokenizer(sbBuffer);

		sbtParam.setDelims(sbTokens, sbDelims);
		sbtParam.setQuotes(sbQuoteDelims, sbQuotes, '\0');
		sbtParam.tokenize();
		if (sbtParam.hasMoreTokens() == false)
		{
			compileError("Error.Compile.missingName", null, null, null, null,
					null, null);
		}

		sbTemp = sbtParam.nextToken();

		sbOut = new StringBuffer("<% " + OBJECT_NAME + ".inc(\"" + sbTemp.toString() + "\"); %>");
		m_jStream.write(sbOut.toString().getBytes());

		return false;
	}

	/**
	 * Same as doINC, but writes c.dec.
	 */
	private boolean doDEC(StringBuffer sbBuffer) throws CompileException,
			IOException
	{
		StringBuffer sbTemp = null;
		StringBuffer sbOut = null;
		int iBufEnd = 0;
		StringBuffer sbTokens = null;

		sbTokens = new StringBuffer(" \r\n\t{}=+-*%/");

		StringBuffer sbDelims = new StringBuffer("=+-*%/{");

		StringBuffer sbQuoteDelims = new StringBuffer("\"\"''{}()");

		StringBuffer sbQuotes = new StringBuffer("\"'{(");

		SBTokenizer sbtParam = new SBTokenizer(sbBuffer);

		sbtParam.setDelims(sbTokens, sbDelims);
		sbtParam.setQuotes(sbQuoteDelims, sbQuotes, '\0');
		sbtParam.tokenize();
		if (sbtParam.hasMoreTokens() == false)
		{
			compileError("Error.Compile.missingName", null, null, null, null,
					null, null);
		}

		sbTemp = sbtParam.nextToken();

		sbOut = new StringBuffer("<% " + OBJECT_NAME + ".dec(\"" + sbTemp.toString() + "\"); %>");
		m_jStream.write(sbOut.toString().getBytes());

		return false;
	}

	/**
	 * Writes a jsp:include of the page compiled from the named template, using init's naming rule:
	 * "hdr.htt" gives hdr.jsp, "menu.inc" gives menu_inc.jsp and "foot" gives foot.jsp. Only a
	 * lower-case htt extension is dropped here.
	 */
	private boolean doINCLUDE(StringBuffer sbBuffer) throws CompileException,
			IOException
	{
		StringBuffer sbOut = null;
		int iArgNum = 0;

		StringBuffer sbParamName = getParameterValue(sbBuffer);

		String strTemplate = sbParamName.toString();

		// Make sure there is an ending ".jsp" extension.  If there is a .htt on the end, remove it and add .jsp
		int iPos = strTemplate.lastIndexOf(".");

		if (iPos != -1)
		{	// have an extension
			if (strTemplate.substring(iPos + 1).equals("htt") == false)
				// other extensions become part of the name
				strTemplate = strTemplate.substring(0, iPos) + "_"
						+ strTemplate.substring(iPos + 1);
			else
			{
				boolean bInclude = true;
				// just translate the htt extension to jsp:
				strTemplate = strTemplate.substring(0, iPos);
			}
		}

		// flush="true" makes the page flush its buffer before the included page writes.
		sbOut = new StringBuffer("<jsp:include page=\"" + strTemplate + ".jsp\" flush=\"true\" />");

		m_jStream.write(sbOut.toString().getBytes());

		return false;
	}

	/**
	 * Writes c.stringTable("name"), taking the name from the tag's first word.
	 */
	private boolean doSTRINGTABLE(StringBuffer sbBuffer)
			throws CompileException, IOException
	{
		StringBuffer sbTemp = null;
		StringBuffer sbOut = null;

		sbTemp = getParameterValue(sbBuffer);

		sbOut = new StringBuffer("<% " + OBJECT_NAME + ".stringTable(\"" + sbTemp.toString() + "\"); %>");
		m_jStream.write(sbOut.toString().getBytes());

		return false;
	}

	/**
	 * Returns the first word of the tag text, so "{INCLUDE hdr.htt}" yields hdr.htt. An empty tag
	 * raises a compile error.
	 */
	StringBuffer getParameterValue(StringBuffer sbBuffer)
			throws CompileException
	{
		// Put the string into a tokenizer, with whitespace and '}' as delims
		StringBuffer sbDelims = new StringBuffer(" \r\n\t}");
		StringBuffer sbOps = new StringBuffer("x");

		SBTokenizer st = new SBTokenizer(sbBuffer);

		st.setDelims(sbDelims, sbOps);
		st.tokenize();
		if (st.hasMoreTokens() == false)
		{
			compileError("Error.Compile.missingValue", null, null, null, null,
					null, null);
		}

		// Use nextToken to return the content
		return st.nextToken();
	}

	/**
	 * Same as doVAR, but reads through c.string( instead of c.var(.
	 */
	private boolean doSTRING(StringBuffer sbBuffer) throws CompileException,
			IOException
	{
		String strPre = null;
		String strPost = null;
		boolean bRet = true;

		if (m_iRecursionDepth == 0)
		{	// top level
			strPre = "<%= ";
			strPost = " %>";
		}
		else
		{	// recursion level -- just return the text...no output
			strPre = "";
			strPost = "";
		}

		m_jStream.write(strPre.getBytes());

		doVariable(sbBuffer, true);
		m_jStream.write(strPost.getBytes());

		return bRet;
	}

	/**
	 * At top level writes <%= c.var("name") %>. Nested inside another tag's operand, where
	 * m_iRecursionDepth is above zero, it writes only c.var("name"), which then becomes part of
	 * that expression.
	 */
	private boolean doVAR(StringBuffer sbBuffer) throws CompileException,
			IOException
	{
		String strPre = null;
		String strPost = null;
		boolean bRet = true;

		if (m_iRecursionDepth == 0)
		{	// top level
			strPre = "<%= ";
			strPost = " %>";
		}
		else
		{	// recursion level -- just return the text...no output
			strPre = "";
			strPost = "";
		}

		m_jStream.write(strPre.getBytes());

		doVariable(sbBuffer, false);
		m_jStream.write(strPost.getBytes());

		return bRet;
	}

	/**
	 * Compiles the first token as the value to read, then any further tokens as replaceable
	 * parameters. The first token may be a nested tag, which is wrapped in c.var( or c.string(; a
	 * function name, whose argument list is the next token; or a plain or subscripted name. {VAR
	 * {VAR n}} gives <%= c.var(c.var("n")) %>, and {VAR toUpper(n)} gives <%=
	 * c.toUpper(c.var("n")) %>.
	 */
	private void doVariable(StringBuffer sbBuffer, boolean bIsString)
			throws CompileException, IOException
	{
		StringBuffer sbTemp = null;
		StringBuffer sbOut = null;
		int iIdentKind = IDENT_BAD;

		StringBuffer sbTokens = null;

		sbTokens = new StringBuffer(" \r\n\t{}=+-*%/");

		StringBuffer sbDelims = new StringBuffer("=+-*%/{");

		StringBuffer sbQuoteDelims = new StringBuffer("\"\"''{}()");

		StringBuffer sbQuotes = new StringBuffer("\"'{(");

		SBTokenizer sbtParam = new SBTokenizer(sbBuffer);

		sbtParam.setDelims(sbTokens, sbDelims);
		sbtParam.setQuotes(sbQuoteDelims, sbQuotes, '\0');
		sbtParam.tokenize();
		if (sbtParam.hasMoreTokens() == false)
		{
			compileError("Error.Compile.missingName", null, null, null, null,
					null, null);
		}

		sbTemp = sbtParam.nextToken();

		if (sbTemp.charAt(0) == TEMPLATE_START_CHAR)
		{	// we have a subexpression and we must handle it correctly
			String stmp = null;

			if (bIsString == true)
				stmp = OBJECT_NAME + ".string(";
			else
				stmp = OBJECT_NAME + ".var(";

			m_jStream.write(stmp.getBytes());

			evaluateOperand(sbTemp, sbtParam, false, bIsString);

			stmp = ")";
			m_jStream.write(stmp.getBytes());

			return;
		}

		int iFunction = isFunction(sbTemp);

		if (iFunction >= 0)
		{	// handle the function
			if (sbtParam.hasMoreTokens() == false)
			{
				compileError("Error.Compile.Function.syntax", sbTemp.toString(),
						null, null, null, null, null);
			}

			// The token after a function name is its parenthesised argument list, which the '('
			// ')' quote pair keeps together as one token.
			doFunction(sbTemp, iFunction, sbtParam.nextToken(), bIsString, false);
			handleReplaceableParams(sbtParam, false);
			return;
		}

		iIdentKind = isValidIdentifier(sbTemp, sbtParam);

		if (iIdentKind == IDENT_BAD)
		{
			compileError("Error.Compile.badName", sbTemp.toString(), null, null,
					null, null, null);
		}

		if (iIdentKind == IDENT_SUBSCRIPT)
		{
			// string array
			doArrayName(sbTemp, bIsString, false);
		}
		else
		{
			String stmp = null;
			if (bIsString == true)
				stmp = OBJECT_NAME + ".string(";
			else
				stmp = OBJECT_NAME + ".var(";

			sbOut = new StringBuffer(stmp + "\"" + sbTemp.toString() + "\")");
			m_jStream.write(sbOut.toString().getBytes());
		}

		handleReplaceableParams(sbtParam, false);
	}

	private void handleReplaceableParams(SBTokenizer sbtParam,
			boolean bIsInFunction) throws CompileException, IOException
	{
		/* Handle optional parameter(s)
		   - Format passed in is formatString
		   - Complete message is of the form:
		 TEXT Hey there {1}, wake up...
		 TEXT Hey there {FORMAT {0}: {1}} 
		 - Shortcut for one optional parameter:
		 TEXT Hey there {0}, wake up...
		 is the same as
		 TEXT Hey there {FORMAT {0}} 		
		 */
		boolean bHasFormat = false;

		if (sbtParam.hasMoreTokens() == true)
		{	// with format and maybe params
			m_jStream.write(" /*PASS2: formatString*/".getBytes());
			bHasFormat = true;
		}

		int iNumParam = 0;
		StringBuffer sbParam = null;

		while (sbtParam.hasMoreTokens() == true)
		{
			m_jStream.write(" ".getBytes());
			sbParam = sbtParam.nextToken();

			evaluateOperand(sbParam, sbtParam, false, bIsInFunction);
			iNumParam++;
		}

		if (bHasFormat == true)
			m_jStream.write(" /*ENDPASS2: formatString*/".getBytes());
		if (iNumParam > 0 && iNumParam > 10)
		{
			compileError("Error.Compile.Replaceable.tooMany", null, null, null,
					null, null, null);
		}

	}

	/**
	 * "ATTR[i+1].x" becomes c.var("ATTR."+(<i+1 expression>)+ ".x"). Each subscript becomes a "."
	 * plus the evaluated expression, in parentheses so that pass 2 finds its operands, joined into
	 * the name. With bIsName only the name expression "ATTR."+(...)+ ".x" is written. The buffer
	 * passed in is cut down in place to the text after the last ']', so the caller's StringBuffer
	 * is changed.
	 */
	private void doArrayName(StringBuffer sbBuffer, boolean bIsString, boolean bIsName)
			throws CompileException, IOException
	{
		StringBuffer sbOut = null;
		int iBufEnd = sbBuffer.length();
		int iArgNum = 0;
		int iSubTemp = 0;
		StringBuffer sbTemp = null;

		String stmp = null;
		if (bIsName == true)
			stmp = "";
		else if (bIsString == true)
			stmp = OBJECT_NAME + ".string(";
		else
			stmp = OBJECT_NAME + ".var(";

		// Example: ATTR[0] as a value gives c.var("ATTR."+("0")); as a name only "ATTR."+("0") is
		// written.
		sbOut = new StringBuffer(stmp + "\"");
		m_jStream.write(sbOut.toString().getBytes());

		// handle subscripts, if any: each subscript is evaluated as an
		// expression and concatenated into the variable name
		for (int ii = 0; ii < iBufEnd; ii++)
		{
			if (sbBuffer.charAt(ii) == '[')
			{
				int iStart = ii;

				iSubTemp++;

				char c = 0;
				// collect the subscript expression
				StringBuffer sb = new StringBuffer();
				ii++;
				// Expects a ']' after each '['. Callers get here only for IDENT_SUBSCRIPT names,
				// whose subscripts isValidIdentifier has already completed.
				while ((c = sbBuffer.charAt(ii)) != ']')
				{
					sb.append(c);
					ii++;
				}

				// output the current buffer
				sbOut = new StringBuffer(sbBuffer.substring(0, iStart)
						+ ".\"+(");
				m_jStream.write(sbOut.toString().getBytes());

				StringBuffer sbTokens = null;

				sbTokens = new StringBuffer(" \r\n\t{}=+-*%/");

				StringBuffer sbDelims = new StringBuffer("=+-*%/{");

				StringBuffer sbQuoteDelims = new StringBuffer("\"\"''{}()");

				StringBuffer sbQuotes = new StringBuffer("\"'{(");

				SBTokenizer sbtParam = new SBTokenizer(sb);

				sbtParam.setDelims(sbTokens, sbDelims);
				sbtParam.setQuotes(sbQuoteDelims, sbQuotes, '\0');
				sbtParam.tokenize();
				{
					// grab all the tokens and evaluate
					sbTemp = sbtParam.nextToken();

					// The subscript's first token starts an arithmetic expression that consumes
					// the rest of the subscript, so i+1 writes c.var("i") ~+~ "1".
					arithmeticExpression(sbTemp, sbtParam, false, false);
				}
				m_jStream.write(")".getBytes());

				// put everything onto the buffer after the subscript
				sb = sbBuffer;
				sbTemp = new StringBuffer(sb.toString().substring(ii + 1));
				sb.setLength(0);
				sb.append(sbTemp);
				sbBuffer = sb;
				iBufEnd = sbBuffer.length();
				// The buffer now holds only the text after this ']', and -1 restarts the scan at
				// position 0 of it.
				ii = -1;

				if (iBufEnd > 0)
				{
					sbOut = new StringBuffer("+ \"");
					m_jStream.write(sbOut.toString().getBytes());
				}
			}
		}

		// A remaining tail such as ".x" closes the last string literal. An empty tail writes
		// nothing, so the name ends with the subscript's parenthesis.
		if (sbBuffer.length() > 0)
			sbOut = new StringBuffer(sbBuffer.toString() + "\"");
		else
			sbOut = new StringBuffer("");

		if (bIsName == false)
			sbOut.append(")");
		m_jStream.write(sbOut.toString().getBytes());

		return;
	}

	/**
	 *  Returns >=0 if it is a function, or -1 if not
	 */
	static int isFunction(StringBuffer sbBuffer) throws CompileException
	{
		// Returns the row index, which doFunction then uses to read the parameter count.
		String strName = sbBuffer.toString();
		int iIndex = 0;

		for (iIndex = 0; iIndex < FUNCTION_COUNT; iIndex++)
		{
			// SENSITIVE TO CASE
			if (strName.equals(m_tblFunctions[iIndex][0]))
				return iIndex;
		}

		return -1;
	}

	/**
	 * Writes c.<name>(, then each argument as an operand separated by ", ", then ")". sbParams is
	 * the "(...)" token, which stripParens shortens in place before it is split on commas and
	 * operators. Too few arguments raise an error at the first missing one; too many raise it
	 * after the ")" is written. Example: substring(s, 0, 3) gives c.substring(c.var("s"), "0",
	 * "3").
	 */
	private void doFunction(StringBuffer sbBuffer, int iFunction,
			StringBuffer sbParams, boolean bIsString, boolean bIsCall)
			throws CompileException, IOException
	{

		StringBuffer sbOut = null;
		StringBuffer sbTemp = null;

		sbOut = new StringBuffer("" + OBJECT_NAME + "." + sbBuffer.toString()
				+ "(");
		m_jStream.write(sbOut.toString().getBytes());

		stripParens(sbParams);

		StringBuffer sbTokens = new StringBuffer(", \r\n\t{}=+-*%/<>!&|");

		StringBuffer sbDelims = new StringBuffer("=+-*%/{<>!&|");

		StringBuffer sbQuoteDelims = new StringBuffer("\"\"''{}()");

		StringBuffer sbQuotes = new StringBuffer("\"'{(");

		SBTokenizer sbtParam = new SBTokenizer(sbParams);

		sbtParam.setDelims(sbTokens, sbDelims);
		sbtParam.setQuotes(sbQuoteDelims, sbQuotes, '\0');
		sbtParam.tokenize();

		// blow through the parameters one at a time
		String strParamCount = m_tblFunctions[iFunction][1];
		boolean bMustBeExact = true;

		// a trailing "+" means at least that many parameters
		if (strParamCount.endsWith("+") == true)
		{
			strParamCount = strParamCount.substring(0, strParamCount
					.length() - 1);
			bMustBeExact = false;
		}
		int iMaxParam = Integer.parseInt(strParamCount);

		int iNumParam = 0;

		for (int i = 0; i < iMaxParam; i++)
		{
			if (iNumParam > 0)
				m_jStream.write(", ".getBytes());

			if (sbtParam.hasMoreTokens() == false)
			{
				compileError("Error.Compile.Function.badParamCount",
						m_tblFunctions[iFunction][0],
						strParamCount, null, null, null, null);
			}

			iNumParam++;
			sbTemp = sbtParam.nextToken();

			// tokenize the parameter on its own, with the same settings
			SBTokenizer sbtArg = new SBTokenizer(sbTemp);

			sbtArg.setDelims(sbTokens, sbDelims);
			sbtArg.setQuotes(sbQuoteDelims, sbQuotes, '\0');
			sbtArg.tokenize();

			// CHECK to see if operand is function
			StringBuffer sbFirst = sbtArg.nextToken();
			// A nested call appears in the outer token list as its name followed by "(...)", so
			// its argument list is taken from sbtParam rather than from the one-token sbtArg.
			int iFunc = isFunction(sbFirst);

			if (iFunc >= 0)
				evaluateOperand(sbFirst, sbtParam, false, bIsString);
			else
				evaluateOperand(sbFirst, sbtArg, false, bIsString);

			if ((i + 1) == iMaxParam && bMustBeExact == false)
			{	// we don't know how many parameters are left...so just keep going
				// through what is left
				if (sbtParam.hasMoreTokens() == true)
				{
					// Stepping i back keeps the loop on its last slot while tokens remain, so a
					// "1+" function such as formatMessage takes every remaining argument.
					i--;
				}
			}
		}

		sbOut = new StringBuffer(")");
		m_jStream.write(sbOut.toString().getBytes());

		if (sbtParam.hasMoreTokens() == true)
		{	// too many parameters by the number of params left
			compileError("Error.Compile.Function.badParamCount",
					m_tblFunctions[iFunction][0], strParamCount, null, null,
					null, null);
		}

		return;
	}

	// -------------------------------------------------------------------------------
	// OUTPUT FORMAT SUPPORT
	// -------------------------------------------------------------------------------

	private boolean doIGNOREWHITE(StringBuffer sbBuffer)
			throws CompileException
	{
		// Not implemented; return true if enters nested keywords; otherwise false
		return false;
	}

	private boolean doNOIGNOREWHITE(StringBuffer sbBuffer)
			throws CompileException
	{
		// Not implemented; return true if enters nested keywords; otherwise false
		return false;
	}

	// -------------------------------------------------------------------------------
	// DIAGNOSTICS
	// -------------------------------------------------------------------------------

	private boolean doABORT(StringBuffer sbBuffer) throws CompileException,
			IOException
	{
		// if the keyword is encountered, stop processing on it or anything with it
		// write out the necessary: jsp1 and "return;"
		m_jStream.write("<% return; %>".getBytes());	// does not have to propagate up

		return false;
	}

	private boolean doFLUSH(StringBuffer sbBuffer) throws CompileException
	{
		// Not implemented; return true if enters nested keywords; otherwise false
		return false;
	}

	private boolean doDUMPALL(StringBuffer sbBuffer) throws CompileException,
			IOException
	{
		// output a dump of all variables
		m_jStream.write(("<%= " + OBJECT_NAME + ".dumpAll() %>").getBytes());

		return false;
	}

	// -------------------------------------------------------------------------------
	// ERRORS AND WARNINGS
	// -------------------------------------------------------------------------------

	private void compileError(String strMsgName, String sData1, String sData2,
			String sData3, String sData4, String sData5, String sData6)
			throws CompileException
	{
		String[] sDataArray = new String[6];

		sDataArray[0] = sData1;
		sDataArray[1] = sData2;
		sDataArray[2] = sData3;
		sDataArray[3] = sData4;
		sDataArray[4] = sData5;
		sDataArray[5] = sData6;

		Properties langProps = I18NPropertyBundle.
			getI18NPropertyBundle("com.novell.webaccess.common.TemplateResources", m_uiLocale);

		// A key missing from the bundle gives null, which appears as the text "null" in the
		// message.
		String strFmt = langProps.getProperty(strMsgName);

		StringBuffer sbMessage = new StringBuffer();
		String strTemplatePath = new String(m_strTemplatePath);
		int iPathSep = strTemplatePath.lastIndexOf('/');

		if (iPathSep < 0)
			iPathSep = strTemplatePath.lastIndexOf('\\');

		if (iPathSep > 0)
			strTemplatePath = strTemplatePath.substring(iPathSep + 1);

		sbMessage.append(langProps.getProperty("Error.Compile.Error"));
		sbMessage.append(": ");
		sbMessage.append(strTemplatePath);
		sbMessage.append(": ");
		sbMessage.append(langProps.getProperty("Error.Compile.Line"));					
		sbMessage.append(" ");
		// the template stream does not exist yet if the template could not be opened
		sbMessage.append(String.valueOf(m_tStream == null ? 0 : m_tStream.getLineNumber()));
		sbMessage.append(": ");
		sbMessage.append(strFmt);
		sbMessage.append(".    ");

		strFmt = sbMessage.toString();
		strFmt = MessageFormat.format(strFmt, sDataArray);

		System.out.println(strFmt);
		throw new CompileException(strFmt);

	}

	/**
	 * Prints "<template path>: Line <n>: <message>" to the console. It reads m_tStream, so it
	 * works only after compile has opened the template.
	 */
	void info(String strMessage)
	{
		StringBuffer sbMessage = new StringBuffer();

		sbMessage.append(m_strTemplatePath);
		sbMessage.append(": Line ");
		sbMessage.append(String.valueOf(m_tStream.getLineNumber()));
		sbMessage.append(": ");
		sbMessage.append(strMessage);
		sbMessage.append("\n");

		System.out.println(m_strTemplatePath + ": Line "
				+ m_tStream.getLineNumber() + ": " + strMessage);
	}

	/**
	 * Compiles an IF, ELSEIF or WHILE condition. The tag text is split on whitespace and on
	 * comparison, logical and arithmetic operator characters, and arithmeticExpression runs in
	 * boolean mode, where a single '=' also compares. An empty condition raises a compile error.
	 */
	private void evaluateBooleanExpression(StringBuffer sbBuffer)
			throws CompileException, IOException
	{
		Vector vAND = new Vector();

		StringBuffer sbTokens = null;

		sbTokens = new StringBuffer(" \r\n\t{}=+-*%/<>!&|");

		StringBuffer sbDelims = new StringBuffer("=+-*%/{<>!&|");

		StringBuffer sbQuoteDelims = new StringBuffer("\"\"''{}()");

		StringBuffer sbQuotes = new StringBuffer("\"'{(");

		SBTokenizer sbtParam = new SBTokenizer(sbBuffer);

		sbtParam.setDelims(sbTokens, sbDelims);
		sbtParam.setQuotes(sbQuoteDelims, sbQuotes, '\0');
		sbtParam.tokenize();
		if (sbtParam.hasMoreTokens() == false)
		{
			compileError("Error.Compile.Expression.Conditional.missingExpression",
					null, null, null, null, null, null);
		}

		StringBuffer sbTemp = sbtParam.nextToken();

		arithmeticExpression(sbTemp, sbtParam, true, false);

		return;
	}

	/**
	 * Writes the chain operand, operator, operand, ... in source order; grouping comes only from
	 * "(...)" operands. Arithmetic and ordering operators are wrapped in '~', as in " ~+~ " or "
	 * ~<=~ ". == and != become a .equals( call, closed at the next && or || or at the end, with !=
	 * adding " == false". Example: a == "x" && b gives c.var("a").equals("x") && c.var("b").
	 */
	private void arithmeticExpression(StringBuffer sbExpression,
			SBTokenizer sbtParentTokenizer, boolean bIsBooleanExpression, boolean bIsString) throws 
		CompileException, IOException
	{
		StringBuffer sbTemp = null;
		StringBuffer sbOut = new StringBuffer();
		boolean bInEquals = false;	// a ".equals(" was written and still has to be closed
		boolean bIsEquals = false;	// true for ==, false for !=
		Vector vFunction = new Vector();

		// evaluate first operand
		evaluateOperand(sbExpression, sbtParentTokenizer, bIsBooleanExpression, bIsString);

		if(sbtParentTokenizer.hasMoreTokens() == false)
			return;

		do
		{
			if(sbtParentTokenizer.hasMoreTokens() == false)
			{	// a missing operator
				compileError("Error.Compile.Expression.invalid", null, null, null, null, null, null);
			}
			sbTemp = sbtParentTokenizer.nextToken();

			boolean bGoodOp = false;
			char cNext = 0;
			// The second character is read as well, so "&&" and "||" are accepted whether the
			// tokenizer returns them as one token or two.
			char cOp = sbTemp.charAt(0);

			if(sbTemp.length() > 1)
				cNext = sbTemp.charAt(1);

			if(sbTemp.length() == 1)
			{
				if(cOp == '+' ||
					cOp == '-' ||
					cOp == '*' ||
					cOp == '/' ||
					cOp == '%' )
				{
					bGoodOp = true;
				}
				else if(cOp == '=' ||
					cOp == '<' ||
					cOp == '>' ||
					cOp == '!'
					)
				{
					bGoodOp = true;

					// check next char to see if we are really an == != <= >=
					if(sbtParentTokenizer.hasMoreTokens() == true)
					{
						// A following '=' token is merged in, so "<" then "=" becomes "<="; any
						// other token is put back and read as the next operand.
						if(sbtParentTokenizer.nextToken().charAt(0) == '=')
							sbTemp.append('=');
						else
							sbtParentTokenizer.putBackToken();
					}
				}
				else if((cOp == '&' || cOp == '|') && sbtParentTokenizer.hasMoreTokens() == true)
				{	// && or || split into two tokens
					// If the second character does not match, bGoodOp stays false, so a lone '&'
					// or '|' raises badOperator.
					char cSecond = sbtParentTokenizer.nextToken().charAt(0);

					if(cSecond == cOp)
					{
						sbTemp.append(cSecond);
						bGoodOp = true;

						if(bInEquals == true)
						{	// close the pending .equals( before the logical operator
							if(bIsEquals == true)
								m_jStream.write(")".getBytes());
							else
								m_jStream.write(") == false".getBytes());

							bInEquals = false;
						}
					}
				}
			}
			else if(sbTemp.length() == 2 && (cOp == '&' || cOp == '|') && cNext == cOp)
			{
				bGoodOp = true;
			}

			if(bGoodOp == false)
			{
				compileError("Error.Compile.Expression.badOperator", null, null, null, null, null, null);
			}

			// if we have == or !=, convert it to a .equals test
			if((sbTemp.length() == 2 && sbTemp.charAt(1) == '=') ||
				(bIsBooleanExpression == true && sbTemp.charAt(0) == '=') )
			{
				if(sbTemp.charAt(0) != '=' && sbTemp.charAt(0) != '!')
				{	// <= >= pass through
					if(sbTemp.charAt(0) != '&' && sbTemp.charAt(0) != '|')
					{	// wrap in ~ and force to same type
						sbTemp.insert(0, '~');
						sbTemp.append('~');
					}

					m_jStream.write((" " + sbTemp.toString() + " ").getBytes());
				}
				else
				{
					m_jStream.write(".equals(".getBytes());
					bInEquals = true;

					if(sbTemp.charAt(0) == '=')
						bIsEquals = true;
					else
						bIsEquals = false;
				}
			}
			else
			{
				if(sbTemp.charAt(0) != '&' && sbTemp.charAt(0) != '|')
				{	// wrap in ~ and force to same type
					sbTemp.insert(0, '~');
					sbTemp.append('~');
				}

				m_jStream.write((" " + sbTemp.toString() + " ").getBytes());
			}

			// evaluate second operand
			if(sbtParentTokenizer.hasMoreTokens() == false)
			{	// no operand
				compileError("Error.Compile.Expression.badExpression", null, null, null, null, null, null);
			}

			StringBuffer sbMember = sbtParentTokenizer.nextToken();

			// could be a negative number
			if(sbMember.length() == 1 && sbMember.charAt(0) == '-' &&
				sbtParentTokenizer.hasMoreTokens() == true)
			{
				sbMember.append(sbtParentTokenizer.nextToken());
			}

			evaluateOperand(sbMember, sbtParentTokenizer, bIsBooleanExpression, bIsString);

		} while(sbtParentTokenizer.hasMoreTokens() == true);

		if(bInEquals == true)
		{	// close the parens
			if(bIsEquals == true)
				m_jStream.write(")".getBytes());
			else
				m_jStream.write(") == false".getBytes());
		}

		return;
	}

	/**
	 * Compiles the inside of a "(...)" operand; evaluateOperand writes the outer parentheses.
	 * stripParens drops the outer pair, and the rest goes through arithmeticExpression with its
	 * own tokenizer, so "(a + 1)" gives (c.var("a") ~+~ "1").
	 */
	void arithmeticSubExpression(StringBuffer sbExpression, boolean bIsBooleanExpression, boolean bIsString) throws CompileException, IOException
	{

		stripParens(sbExpression);

		StringBuffer sbTokens = new StringBuffer(" \r\n\t{}=<>!+-*%/&|");

		StringBuffer sbDelims = new StringBuffer("=+-*%/{<>!&|");

		StringBuffer sbQuoteDelims = new StringBuffer("{}()");

		StringBuffer sbQuotes = new StringBuffer("{(");

		SBTokenizer sbtParam = new SBTokenizer(sbExpression);

		sbtParam.setDelims(sbTokens, sbDelims);
		sbtParam.setQuotes(sbQuoteDelims, sbQuotes, '\0');
		sbtParam.tokenize();

		if(sbtParam.hasMoreTokens() == false)
		{
			compileError("Error.Compile.Expression.badExpression", null, null, null, null, null, null);
		}

		StringBuffer sbTemp = sbtParam.nextToken();

		arithmeticExpression(sbTemp, sbtParam, bIsBooleanExpression, bIsString);

		return;
	}
	
	/**
	 * Writes one operand, trying these forms in order: DEF or NOTDEF followed by a name, a "(...)"
	 * subexpression, a number, a quoted string, a nested "{...}" tag, a function call taking the
	 * next token as its arguments, and finally a variable read through doVariable. The operand
	 * must be non-empty, since its first character is read at once. DEF ATTR[0] gives
	 * c.def("ATTR."+("0")).
	 */
	void evaluateOperand(StringBuffer sbOperand, SBTokenizer sbtParentTokenizer, boolean bIsBooleanExpression, boolean bIsString) throws CompileException, IOException
	{
		StringBuffer sbName = null;
		char cFirst = sbOperand.charAt(0);
		
		String strKeyword = sbOperand.toString();
		// if DEF or NOTDEF -- handle specially
		if(strKeyword.equals("DEF") == true)
		{
			m_jStream.write(" c.def(".getBytes());
			// check next item to make sure its an identifier
			if(sbtParentTokenizer.hasMoreTokens() == false)
			{	// a missing variable
				compileError("Error.Compile.DEF.missingVariable", "DEF", null, null, null, null, null);
			
			}
			sbName = sbtParentTokenizer.nextToken();
			// isValidIdentifier may take more tokens to complete a split subscript before the name
			// is written.
			int iIdentifier = isValidIdentifier(sbName, sbtParentTokenizer);
			if(iIdentifier == IDENT_SUBSCRIPT)
			{	// it is something like ATTR[0]
				doArrayName(sbName, bIsString, true);
			}
			else
			{
				m_jStream.write(("\"" + sbName.toString() + "\"").getBytes());
			}
			m_jStream.write(")".getBytes());
			return;
		}
		else if(strKeyword.equals("NOTDEF") == true)
		{
			m_jStream.write(" c.notdef(".getBytes());
			// check
			if(sbtParentTokenizer.hasMoreTokens() == false)
			{	// a missing variable
				compileError("Error.Compile.DEF.missingVariable", "NOTDEF", null, null, null, null, null);
			
			}
			sbName = sbtParentTokenizer.nextToken();
			int iIdentifier = isValidIdentifier(sbName, sbtParentTokenizer);
			if(iIdentifier == IDENT_SUBSCRIPT)
			{	// it is something like ATTR[0]
				doArrayName(sbName, bIsString, true);
			}
			else 
			{
				m_jStream.write(("\"" + sbName.toString() + "\"").getBytes());
			}
			m_jStream.write(")".getBytes());
			return;
		}
		else
		{
		
			if(cFirst == '(')
			{	// subexpression

				m_jStream.write( "(".getBytes());
				arithmeticSubExpression(sbOperand, bIsBooleanExpression, bIsString);
				m_jStream.write( ")".getBytes());
				return;
			}

			// A bare number becomes a quoted string, so 3 and "3" compile the same way.
			if(isNumeric(sbOperand) == true)
			{	// numbers are passed on as string constants
				handleNumericConstant(sbOperand);
				return;
			}

			if(cFirst == '"' || cFirst == '\'')
			{	// a quoted string
				handleStringConstant(sbOperand);
				return;
			}
			else if(cFirst == TEMPLATE_START_CHAR)
			{	// a nested keyword
				handleLookup(sbOperand);
				return;
			}

			int iFunction = isFunction(sbOperand);
		
			if(iFunction >= 0)
			{	// handle the function
				if(sbtParentTokenizer.hasMoreTokens() == false)
				{
					compileError("Error.Compile.Function.syntax", sbOperand.toString(), null, null, null, null, null);
				}

				doFunction(sbOperand, iFunction, sbtParentTokenizer.nextToken(), bIsString, true);
				return;
			}
			else
			{	// then it must be an identifier
				// Any other word goes to doVariable, which checks it and raises badName if it is
				// not a valid name.
				doVariable(sbOperand, bIsString);
			}
		}
	}

	/**
	 * Accepts digits with an optional leading '-' and at most one '.', so "-1.5" passes while
	 * "1-2" and "1.2.3" fail. An empty buffer, or "-" or "." alone, also counts as numeric,
	 * because no character rejects it.
	 */
	static boolean isNumeric(StringBuffer sbValue)
	{
		char c = 0;
		int iEnd = 0;
		boolean bHasDecimal = false;

		iEnd = sbValue.length();

		for(int ii = 0; ii < iEnd; ii++)
		{
			c = sbValue.charAt(ii);
			switch(c)
			{
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				break;
			
			case '-':
				if(ii > 0)
					return false;
				break;

			case '.':
				if(bHasDecimal == true)
					return false;

				bHasDecimal = true;
				break;
			
			default:
				return false;
			}
		}

		return true;
	}

	void handleNumericConstant(StringBuffer sbValue) throws CompileException, IOException
	{
		// output the number as a quoted string
		String strOut = "\"" + sbValue.toString() + "\"";

		m_jStream.write(strOut.getBytes());
		return;
	}

	/**
	 * Writes the quoted token as it stands, its own quotes included.
	 */
	void handleStringConstant(StringBuffer sbValue) throws CompileException,
			IOException
	{
		String strOut = sbValue.toString();

		m_jStream.write(strOut.getBytes());
		return;
	}

	/**
	 * Compiles a nested "{KEYWORD args}" operand. Braces are delimiters here, so the first token
	 * is the keyword name, and the rest of the text goes to processKeyword as a nested call, which
	 * makes VAR and STRING write a bare expression. A name not found in m_tblKeywords raises
	 * badExpression.
	 */
	void handleLookup(StringBuffer sbLookup) throws CompileException,
			IOException
	{
		int iKey = 0;

		StringBuffer sbTokens = new StringBuffer(" \r\n\t{}=+-*%/");

		StringBuffer sbDelims = new StringBuffer("");

		StringBuffer sbQuoteDelims = new StringBuffer("\"\"''");

		StringBuffer sbQuotes = new StringBuffer("\"'");

		SBTokenizer sbtParam = new SBTokenizer(sbLookup);

		sbtParam.setDelims(sbTokens, sbDelims);
		sbtParam.setQuotes(sbQuoteDelims, sbQuotes, '\0');
		sbtParam.tokenize();

		if(sbtParam.hasMoreTokens() == false)
		{
			// bad expression
			compileError("Error.Compile.Expression.badExpression", null, null, null, null, null, null);
		}

		// now, we have a nested keyword
		String strPotentialKey = sbtParam.nextToken().toString();
		iKey = isTemplateKeyword(strPotentialKey);

		if(iKey == -1)
		{	// not a keyword
			compileError("Error.Compile.Expression.badExpression", null, null, null, null, null, null);
		}

		// now, process it as a nested keyword with the remaining buffer
		if(processKeyword(sbtParam.getRemaining(), iKey, true) == false)
		{
			compileError("Error.Compile.Expression.badExpression", null, null, null, null, null, null);
		}

		return;
	}

	/**
	 * Classifies a name: the first character must be able to start a Java identifier, and later
	 * ones must be identifier parts, '.' or ':'; characters between '[' and ']' are not checked.
	 * When a subscript runs past the token, as when "ATTR[i + 1]" was split into "ATTR[i", "+" and
	 * "1]", getRestOfSubscript appends the following tokens to sbIdentifier in place and consumes
	 * them from sbtParam, giving "ATTR[i+1]".
	 */
	int isValidIdentifier(StringBuffer sbIdentifier, SBTokenizer sbtParam) throws CompileException
	{
		char c = 0;
		int iEnd = 0;
		boolean bHasArray = false;
		iEnd = sbIdentifier.length();

		for(int ii = 0; ii < iEnd; ii++)
		{
			c = sbIdentifier.charAt(ii);

			if(c == '[')
			{	// array subscript
				bHasArray = true;
				while(c != ']' && ii < iEnd)
				{
					ii++;
					if(ii == iEnd)
					{	// check for the "rest"
						iEnd = getRestOfSubscript(sbIdentifier, sbtParam);
					}

					c = sbIdentifier.charAt(ii);
				}

				if(ii == iEnd)
					return IDENT_BAD;

				continue;
			}

			if(ii == 0)
			{
				if(Character.isJavaIdentifierStart(c) == false)
					return IDENT_BAD;
			}
			else
			{
				if(Character.isJavaIdentifierPart(c) == false)
				{
					// '.' and ':' are allowed inside names
					if(c != '.' && c != ':')
					{
						return IDENT_BAD;
					}
				}
			}
		}

		if(bHasArray == true)
			return IDENT_SUBSCRIPT;

		return IDENT_GOOD;
	}

	/**
	 * Appends whole tokens until one containing ']' has been added, then returns the new length.
	 * Running out of tokens first raises Subscript.badFormat. Text after the ']' in that token,
	 * such as ".x" in "1].x", stays part of the name.
	 */
	private int getRestOfSubscript(StringBuffer sbIdentifier, SBTokenizer sbtParam) throws CompileException
	{
		int iPos = 0;
		boolean bHasRBracket = false;

		while (bHasRBracket == false)
		{	// look at the next part of the subscript
			if(sbtParam.hasMoreTokens() == false)
			{	compileError("Error.Compile.Subscript.badFormat", null, null, null, null, null, null);
			}

			String strTemp = sbtParam.nextToken().toString();

			// Check for a right bracket and see if we are done...
			iPos = strTemp.indexOf(']');

			if(iPos >= 0)
				bHasRBracket = true;

			sbIdentifier.append(strTemp);
		}

		return sbIdentifier.length();
	}

	/**
	 * Removes the first and last characters in place without looking at them, so "(a, b)" becomes
	 * "a, b". A buffer shorter than two characters is left unchanged.
	 */
	void stripParens(StringBuffer sbExpression)
	{
		int iEnd = sbExpression.length();

		if(iEnd < 2)
			return;

		char[] cBuf = new char[iEnd - 2];

		sbExpression.getChars(1, iEnd - 1, cBuf, 0);
		sbExpression.setLength(0);
		sbExpression.append(cBuf);
	}

	private void stringExpression(SBTokenizer sbtParentTokenizer, StringBuffer sbExpression)
	{
	}
}
