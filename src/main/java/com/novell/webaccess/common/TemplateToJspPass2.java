package com.novell.webaccess.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Second pass over an intermediate template file. Scriptlets separated only by whitespace are
 * merged into one. Text inside JSP tags has its quotes converted, its PASS2 format markers
 * rewritten as c.formatMessage calls and its ~x~ operators rewritten as c.x calls. All state is
 * static, so only one pass can run at a time.
 */
public class TemplateToJspPass2 
{
	static final String jspOpenTag = "<%";
	static final String jspCloseTag = "%>";
	static final String whitespaceChars = " \t\n\r\f";
	static final String pass2StartString = "/*PASS2: formatString*/";
	static final String pass2EndString = "/*ENDPASS2: formatString*/";
	
	static boolean sm_bSysout = false;
	
	static StringBuffer out;
	
	/**
	 * Number of tags open at the read position; text outside a tag is quote-converted only while
	 * this is above zero. runPass does not reset it.
	 */
	static int openTagCount = 0;
	static final int OPEN_TAG_NONE = 0;
	static final int OPEN_TAG_ACTION = 1;
	static final int OPEN_TAG_EXPR = 2;
	static final int OPEN_TAG_SCRIPT = 3;
	static final int OPEN_TAG_COMMENT = 4;
	static final int OPEN_TAG_DECL = 5;
	
	public static void main( String[] args )
	{
		String fileName = args[0];
		TemplateToJspPass2.runPass( fileName, false );
		
		// remove the intermediate input file
		File inFile = new File( fileName );
		// A failed pass throws, so the input is kept.
		if ( inFile.delete() == false )
			System.out.println( "Could not delete file " + inFile.getAbsolutePath() );
	}
	
	public static void runPass( String fileName, boolean bSysout )
	{
		sm_bSysout = bSysout;
		try ( BufferedReader br = new BufferedReader( new FileReader( new File( fileName ) ) ) )
		{
			StringBuffer jspTagBuf = null;
			out = new StringBuffer( 1000 );
			boolean inJspTag = false;
			String line = br.readLine();
			int readPtr = 0;
			int currOpenTagType = OPEN_TAG_NONE;
			while ( line != null )
			{
				// Tag mode: a close tag was just read. Its %> is held back, and following
				// whitespace, including line ends, is buffered in jspTagBuf until the next
				// non-whitespace decides what happens.
				if ( inJspTag == true )
				{
					while ( readPtr < line.length() && inJspTag == true )
					{
						char currChar = line.charAt( readPtr );
						/* Another tag starts right after the current one closed.
						   A following script tag is merged into the current
						   script tag; any other tag closes the current one. */
						if ( currChar == '<' &&
						     line.length() > readPtr + 1 &&
						     line.charAt( readPtr + 1 ) == '%' )
						{
							if ( currOpenTagType == OPEN_TAG_SCRIPT &&
							     isOpenTag( line, readPtr )==true ) // == open tag
							{
								// The skipped <% is counted here because readPtr moves past it and
								// the open-tag branch never sees it. Two spaces stand in for it.
								openTagCount++;
								// outputing any whitespace it ran into
								jspTagBuf.append( "  " );
								readPtr += jspOpenTag.length();
								inJspTag = false;
								write( jspTagBuf.toString() );
							}
							else
							{
								// end of current and new tag
								inJspTag = false;
								// readPtr stays on the <% so the open-tag branch handles it on the
								// next loop pass.
								write( jspCloseTag );
								currOpenTagType = OPEN_TAG_NONE;
								write( jspTagBuf.toString() );
							}
						}
						else
						if ( whitespaceChars.indexOf( currChar ) == -1 )
						{
							// end of current tag
							inJspTag = false;
							// readPtr stays on this character so it is processed outside tag mode.
							write( jspCloseTag );
							currOpenTagType = OPEN_TAG_NONE;
							write( jspTagBuf.toString() );
						}
						else
						{
							jspTagBuf.append( currChar );
							readPtr++;
						}
					}
				}
				else
				{
					int nextOpenTag = line.indexOf( jspOpenTag, readPtr );
					int nextCloseTag = line.indexOf( jspCloseTag, readPtr );
					// An open tag counts only when it comes before the next close tag; otherwise
					// the close is handled first.
					if ( nextOpenTag != -1 &&
						( nextCloseTag == -1 || nextOpenTag < nextCloseTag ) ) 
					{
						// found an opening tag
						if ( openTagCount > 0 )
							checkForSingleQuoteAndWrite( line.substring( readPtr, nextOpenTag ) );
						else
							write( line.substring( readPtr, nextOpenTag ) );
						// The <% itself is not written here; it goes out with the tag text through
						// the quote conversion.
						readPtr = nextOpenTag;
						openTagCount++;
						// At least 3 chars are needed from the tag start for the 3-char substrings;
						// the <%-- check needs 4.
						if ( nextOpenTag + 2 < line.length() ) // if length > tag length
						{
							// <%@, <%!, <%=, <%--, or <%
							if ( line.substring( nextOpenTag, nextOpenTag+"<%@".length() ).equals( "<%@" ) )
								currOpenTagType = OPEN_TAG_ACTION;
							else
							if ( line.substring( nextOpenTag, nextOpenTag+"<%!".length() ).equals( "<%!" ) )
								currOpenTagType = OPEN_TAG_DECL;
							else
							if ( line.substring( nextOpenTag, nextOpenTag+"<%=".length() ).equals( "<%=" ) )
								currOpenTagType = OPEN_TAG_EXPR;
							else
							if ( nextOpenTag + 3 < line.length() ) // if if length > the longest tag length
							{
								if ( line.substring( nextOpenTag, nextOpenTag+"<%--".length() ).equals( "<%--" ) )
									currOpenTagType = OPEN_TAG_COMMENT;
							}
						}
						// Anything not recognised as directive, declaration, expression or comment
						// is a scriptlet, and only scriptlets can be merged.
						if ( currOpenTagType == OPEN_TAG_NONE )
							currOpenTagType = OPEN_TAG_SCRIPT;
					}
					if ( nextCloseTag != -1 )
					{
						// Everything up to the %> is written, but the %> itself is held back by
						// tag mode.
						openTagCount--;
						// output the tag contents up to the close tag, quotes must be checked
						checkForSingleQuoteAndWrite( line.substring( readPtr, nextCloseTag ) );
						// change to tag mode
						jspTagBuf = new StringBuffer();
						inJspTag = true;
						readPtr = nextCloseTag + jspCloseTag.length();
					}
					else
					{
						// reached end of line, no more tags present
						if ( openTagCount > 0 )
							checkForSingleQuoteAndWrite( line.substring( readPtr ) );
						else
							write( line.substring( readPtr ) );
						readPtr = line.length();
					}
				}
			
				// In tag mode the line break is buffered, not written, so it lands after the held
				// %> or inside the merged scriptlet.
				if ( readPtr == line.length() ) // end of line reached
				{
					if ( inJspTag == true )
						jspTagBuf.append( "\n" );
					else
						write( "\n" );
					line = br.readLine();
					readPtr = 0;
				}
			}
			// Input ended in tag mode: flush the held %> and the buffered whitespace.
			if ( inJspTag == true && jspTagBuf != null )
			{
				// was not reset because end tag never hit
				write( jspCloseTag );
				write( jspTagBuf.toString() );
			}
	
			if ( sm_bSysout == false )
			{
				// The output name is the input name without its last character, e.g. page.jsp1
				// becomes page.jsp. Bytes use the platform default charset, as FileReader does.
				FileOutputStream fos = new FileOutputStream( fileName.substring(0,fileName.length()-1) );
				fos.write( out.toString().getBytes() );
				fos.close();
			}
		}
		catch ( Exception e )
		{
			// the caller reports it and keeps the input
			throw new RuntimeException( e );
		}
	}
	
	/**
	 * True only for a plain <% opener, not for <%@, <%!, <%= or <%--.
	 */
	static boolean isOpenTag( String line, int readPtr )
	{
		// need to exclude: <%@, <%!, <%=, or <%-- type tags
		if ( readPtr + 2 < line.length() ) // if length > tag length
		{
			// <%@, <%!, <%=, <%--, or <%
			if ( line.substring( readPtr, readPtr + "<%@".length()).equals("<%@" ) )
				return ( false );
			else
			if ( line.substring( readPtr, readPtr + "<%!".length() ).equals("<%!" ) )
				return ( false );
			else
			if ( line.substring( readPtr, readPtr + "<%=".length() ).equals("<%=" ) )
				return ( false );
			else
			if ( readPtr + 3 < line.length() ) // if length > the longest tag length
			{
				if ( line.substring( readPtr, readPtr + "<%--".length() ).equals( "<%--" ) )
					return ( false );
			}
		}
		return ( true );
	}

	/**
	 * Takes string with formatString calls as input and generates
	 * new formatString calls.  Executes checkForExprAndWrite to
	 * write the strings.
	 */
	static void checkForFormatAndWrite( String theString )
	{
		int readPtr = 0;
		int i = 0;
		// The word just before the start marker becomes the message key, and the words between
		// start and end marker become array entries: KEY, then marker, then a b, then end marker,
		// becomes c.formatMessage(KEY, new String[]{a, b}).
		while ( ( i = theString.indexOf( pass2StartString, readPtr ) ) != -1 )
		{
			// The key must end exactly one char before the marker. For "x KEY " with the marker at
			// i=6, the search back from 4 finds the space at 1, so the key is chars 2 to 4, "KEY".
			int order = i-1;
			int endOrder; // the space before the 'order' string, or -1
			int orderStart; // first char of 'order' string
			// its ok if endOrder == -1 to catch the format call at beginning of string
			endOrder = theString.lastIndexOf( ' ', order-1 );
			if ( endOrder == -1 )
				orderStart = 0;
			else
				orderStart = endOrder+1;
			if ( orderStart > readPtr ) // write the text preceding the format call
				checkForExprAndWrite( theString.substring( readPtr, orderStart ) );
			order = endOrder+1;
			String orderString = theString.substring( order, i-1 );
			
			int endOfComment = i + pass2StartString.length();
			// An end marker must follow; otherwise endMarker is -1, substring throws and runPass stops
			// with a stack trace.
			int endMarker = theString.indexOf( pass2EndString, endOfComment );
			String args = theString.substring( endOfComment, endMarker );
			// Delimiters come back as tokens so brackets can be rebuilt. "f(x, y) (z)" gives the
			// entries "f(x, y)" and "(z)", because an opener absorbs the token right before it.
			StringTokenizer st = new StringTokenizer( args, " \n\t()[]", true );
			ArrayList tokens = new ArrayList();
			boolean bSpace = false; // the token before is whitespace
			while ( st.hasMoreTokens() )
			{
				String nextToken = st.nextToken();
				String tmp = "";
				// a quoted string keeps its spaces and brackets up to its closing quote
				while ( nextToken.startsWith( "\"" ) && st.hasMoreTokens() &&
				        ( nextToken.length() == 1 || !nextToken.endsWith( "\"" ) || nextToken.endsWith( "\\\"" ) ) )
					nextToken += st.nextToken();
				if ( nextToken.equals( "(" ) || nextToken.equals( "[" ) )
				{
					// attach the preceding token (e.g. a method or array name) to the nested expression
					if ( tokens.size() > 0 && bSpace == false )
					{
						tmp = (String)tokens.remove( tokens.size() - 1 );
					}
					nextToken = getNestedExpression( st, tmp + nextToken );
				}
				// Single-character whitespace tokens are dropped; any other token is kept as an
				// entry.
				bSpace = nextToken.length() == 1 && whitespaceChars.indexOf( nextToken.charAt( 0 ) ) != -1;
				if ( bSpace == false )
					tokens.add( nextToken );
			}

			readPtr = endMarker+pass2EndString.length();
			checkForExprAndWrite( "c.formatMessage(" + orderString + ", new String[]{" );
				for ( int j = 0; j < tokens.size(); j++ )
				{
					String token = (String)tokens.get( j );
					if ( j > 0 )
						checkForExprAndWrite( ", " );
					checkForExprAndWrite( token );
				}
			checkForExprAndWrite( "})" );
		}
		// Text after the last marker, or the whole string if there was none.
		checkForExprAndWrite( theString.substring( readPtr ) );
	}
	
	/**
	 * Gets the string within ( and ) or [ and ].
	 */
	private static String getNestedExpression( StringTokenizer st, String expr )
	{
		// Appends tokens until the closer matching the last char of expr, recursing for inner
		// brackets. If tokens run out first, the result lacks the closer. st must hold at least
		// one token on entry.
		StringBuffer nestedExpr = new StringBuffer();
		String endToken = ")";
		if ( expr.endsWith( "[" ) )
			endToken = "]";
		nestedExpr.append( expr );
		String currToken = st.nextToken();
		while ( st.hasMoreTokens() && !currToken.equals( endToken ) )
		{
			String nextToken = st.nextToken();
			if ( !nextToken.equals( "(" ) && !nextToken.equals( "[" ) )
			{
				nestedExpr.append( currToken );
				currToken = nextToken;
			}
			else
			{
				nestedExpr.append( getNestedExpression( st, currToken+nextToken ) );
				currToken = "";
			}
		}
		nestedExpr.append( currToken );
		return ( nestedExpr.toString() );
	}
	
	/* For the order expression '{JSP_START}=( arg + ${getServerConfig( 'LActiveLoginTimeout' )\ ~+~ ( 10 * 60 * 1000 ) )}' 
	              and tokens  '                      ~+~                                        31007                ~*~ 10'       */
	// need to make sure operators inside of parentheses are not taken!
	// This will search for each of the operators, replacing them with their
	// operations equivalent.
	// These operators are:
	// ~+~  plus
	// ~-~  minus
	// ~*~  mult
	// ~/~  div
	// ~%~  mod
	// ~<~  lt
	// ~>~  gt
	// ~<=~ lte
	// ~>=~ gte
	final static String[][] tokenList =
	{
		{ " ~*~ ", "mult" },
		{ " ~/~ ", "div" },
		{ " ~%~ ", "mod" },
		{ " ~+~ ", "plus" },
		{ " ~-~ ", "minus" },
		// needs to handle && and || or things will get messed up
		{ " ~<~ ", "lt" },
		{ " ~>~ ", "gt" },
		{ " ~<=~ ", "lte" },
		{ " ~>=~ ", "gte" }
	};
	/** Precedence level of each tokenList entry; the operators of one level are taken from the left. */
	final static int[] tokenLevel = { 0, 0, 0, 1, 1, 2, 3, 4, 5 };
	/**
	 * Takes a line of text as input and replaces each "op1 ~x~ op2"
	 * operator expression with the matching c.operation( op1, op2 ) call.
	 */
	static void checkForExprAndWrite( String theString )
	{
		// doing this for each operator in this order because we need to have this order of precedence
		for ( int k = 0; k < tokenList.length; k++ )
		{
			// Operators earlier in tokenList are rewritten first and so end up innermost: "a ~+~ b
			// ~*~ c" becomes "c.plus(a, c.mult(b, c))". Each operator needs a space on both sides.
			StringBuffer rebuiltStr = null;
			String operToken;
			int lastToken = 0;
			int readPtr = 0;
			int operIndex;
			String[] tokenPair = tokenList[k];
			operToken = tokenPair[0];
			int commandStringStart;
			
			// Each match rebuilds theString and the search restarts at 0. The loop ends because
			// each rewrite removes one operator.
			while ( ( operIndex = theString.indexOf( operToken, readPtr ) ) != -1 )
			{
				// an operator of the same level further left goes first: "a ~-~ b ~+~ c" is (a - b) + c
				tokenPair = tokenList[k];
				for ( int j = k + 1; j < tokenList.length && tokenLevel[j] == tokenLevel[k]; j++ )
				{
					int left = theString.indexOf( tokenList[j][0] );
					if ( left != -1 && left < operIndex )
					{
						operIndex = left;
						tokenPair = tokenList[j];
					}
				}
				rebuiltStr = new StringBuffer();
				// Operands run to the nearest unquoted space or unmatched bracket. In "f(x ~+~ y)"
				// op1 starts at 2 and op2 ends at 8, giving "f(c.plus(x, y))".
				commandStringStart = lastIndexOfTokenVarSeparator( theString, operIndex-1 );
				if ( commandStringStart > lastToken )
					rebuiltStr.append( theString.substring( lastToken, commandStringStart ) );
				String opString1 = theString.substring( commandStringStart, operIndex );
				/* We want a plus( op1, op2 ) command, so take the string from the
				   operIndex + the length of the token we're finding, finding the
				   token var separator. */
				int opString2End = indexOfTokenVarSeparator( theString, operIndex + tokenPair[0].length() ) + 1;
				String opString2 = theString.substring( operIndex + tokenPair[0].length(), opString2End );
				rebuiltStr.append( "c." + tokenPair[1] + "(" + opString1 + ", " + opString2 + ")" );
				lastToken = opString2End;
				rebuiltStr.append( theString.substring( lastToken ) );
				lastToken = 0;
				readPtr = 0;
				theString = rebuiltStr.toString();
			}
		}
		write( theString );
	}
	
	/**
	 * Converts single quotes to double quotes, escaping double quotes
	 * found within single quotes, and checks for formatString calls.
	 */
	static void checkForSingleQuoteAndWrite( String theString )
	{
		// Quotes are converted first because the separator scans only know double quotes and
		// backslash escapes; 'say "hi"' becomes "say \"hi\"".
		StringBuffer sb = new StringBuffer( theString.length() );
		boolean inSingleQuotes = false;
		boolean inDoubleQuotes = false;
		char currChar;
		for ( int i = 0; i < theString.length(); i++ )
		{
			currChar = theString.charAt( i );
			if ( currChar == '\'' )
			{
				if ( inDoubleQuotes == true )
					sb.append( currChar );
				else
				{
					sb.append( "\"" );
					inSingleQuotes = !inSingleQuotes;
				}
			}
			else
			if ( currChar == '"' )
			{
				// "
				if ( inSingleQuotes == true )
				{
					// we must escape the quote so it will be ignored
					sb.append( "\\\"" );
				}
				else
				{
					sb.append( currChar );
					if ( inDoubleQuotes == true )
						inDoubleQuotes = false;
					else
						inDoubleQuotes = true;
				}
			}
			else
				sb.append( currChar );
		}
		checkForFormatAndWrite( sb.toString() );
	}
	
	/**
	 *  Given a string 's' and a start position 'pos', returns
	 *  the position of the last index of a ' '
	 *  in the string 's' that is not within quotes starting
	 *  from 'pos' moving toward 0 or this char:
	 *  ( that is not nested in a matching ')
	 */
	static int lastIndexOfTokenVarSeparator( String s, int pos )
	{
		// Returns the operand's first index: one past the separator, or 0 if none is found. Only
		// the single char before a quote is checked for a backslash.
		char currChar;
		int p = pos;
		boolean inQuotes = false;
		int nestedLevel = 0;
		for ( ; p >= 0; p-- )
		{
			currChar = s.charAt( p );
			if ( currChar == '(' && inQuotes == false )
			{
				if ( nestedLevel <= 0 )
				{
					return ( p+1 );
				}
				else
					nestedLevel--;
			}
			else
			if ( currChar == ')' && inQuotes == false )
			{
				nestedLevel++;
			}
			else
			if ( currChar == '"' ) // "
			{
				if ( p-1 >= 0 && s.charAt( p-1 ) == '\\' ) // this quote is escaped
					;
				else
				{
					if ( inQuotes == false )
						inQuotes = true;
					else
						inQuotes = false;
				}
			}
			else
			if ( currChar == ' ' && nestedLevel == 0 )
			{
				// non-quoted space found
				if ( inQuotes == false )
					return ( p+1 );
			}
		}
		return ( p+1 );
	}
	
	/**
	 *  Given a string 's' and a start position 'pos', returns
	 *  the position of a non-quoted ' '
	 *  in the string 's' that is not within quotes starting
	 *  from 'pos' moving toward length of string or this char:
	 *  ) that is not nested within a pair of parentheses.
	 */
	static int indexOfTokenVarSeparator( String s, int pos )
	{
		// Returns the operand's last index: one before the separator, or s.length()-1 if none is
		// found.
		char currChar;
		int p = pos;
		boolean inQuotes = false;
		int nestedLevel = 0;
		for ( ; p < s.length(); p++ )
		{
			currChar = s.charAt( p );
			if ( currChar == ')' && inQuotes == false )
			{
				if ( nestedLevel <= 0 )
				{
					return ( p-1 );
				}
				else
					nestedLevel--;
			}
			else
			if ( currChar == '(' && inQuotes == false )
			{
				nestedLevel++;
			}
			else
			if ( currChar == '"' ) // "
			{ 
				if ( p-1 >= 0 && s.charAt( p-1 ) == '\\' ) // this quote is escaped
					;
				else
				{
					if ( inQuotes == false )
						inQuotes = true;
					else
						inQuotes = false;
				}
			}
			else
			if ( currChar == ' ' && nestedLevel == 0 )
			{
				// non-quoted space found
				if ( inQuotes == false )
					return ( p-1 );
			}
		}
		return ( p-1 );
	}
	
	static void write( String s )
	{
		// Printed output is flushed on each call; otherwise it accumulates in out, which runPass
		// must have created.
		if ( sm_bSysout == true )
		{
			System.out.print( s );
			System.out.flush();
		}
		else
			out.append( s );
	}
	
	static void write( char c )
	{
		if ( sm_bSysout == true )
		{
			System.out.print( c );
			System.out.flush();
		}
		else
			out.append( c );
	}
}
