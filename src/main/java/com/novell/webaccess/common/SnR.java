package com.novell.webaccess.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Vector;

public class SnR
{
    private Config  m_params     = new Config();
    private boolean m_bLogToFile = false;
    private boolean m_bLogConsole = false;
    private String  m_sFilename  = null;

    public static void main( String[] args )
    {
        CommandLine commandLine = new CommandLine(args);
        String      sSrcFile, sDstFile, sFilePattern, sParamFile, sLog;
        boolean     bLogConsole, bSubDirs;
        SnR         snr;
        File        srcFile;
        int         nFiles;

        bSubDirs = false;
        sDstFile = commandLine.getArg( "o" );
        sSrcFile = commandLine.getDefaultArg();
        sFilePattern = commandLine.getArg( "f" );
        sParamFile = commandLine.getArg( "p" );
        sLog = commandLine.getArg( "l" );
        bLogConsole = commandLine.getArg( "lc" ) != null;
        if( commandLine.getArg( "s" ) != null )
            bSubDirs = true;

        // Without -p the parameter file is looked up in the current directory.
        if( sParamFile == null )
            sParamFile = "SnR.properties";

        // check for help parameter
        if( commandLine.getArg( "hp" ) != null )
        {
            showParamFileHelp();
            return;
        }

        if( sDstFile == null || sSrcFile == null ||
            commandLine.getArg( "h" ) != null )
        {
            System.out.println( "SnR input_file -o output_file [options]" );
            System.out.println( "  -p Parameter_file     File of search and replace strings." );
            System.out.println( "                        (default: SnR.properties" );
            System.out.println( "  -o Output_file        New file to be created." );
            System.out.println( "  -f file_name_pattern  Pattern of file names (e.g. *.*) to process (valid " );
            System.out.println( "                        only when input_file is a directory name)." );
            System.out.println( "  -l Log_file           Write messages to Log_file" );
            System.out.println( "  -lc           \t\tWrite messages to console" );
            System.out.println( "  -s                    Include sub directories (valid only when input_file is" );
            System.out.println( "                        a directory name)." );
            System.out.println( "  -h                    Show this help text." );
            System.out.println( "  -hp                   Show parameter_file help." );
            return;
        }

        snr = new SnR();
        if( sLog != null )
            snr.setLogFile( sLog );
        snr.setLogConsole( bLogConsole );
        if( !snr.loadParameterFile( sParamFile ) )
        {
            System.out.println( "Could not load parameter file: " + sParamFile );
            return;
        }

        // remove potential trailing '/'
        srcFile = null;
        try
        {
            srcFile = new File(sSrcFile);
            // If the canonical path cannot be resolved, srcFile keeps the path as given.
            sSrcFile = srcFile.getCanonicalPath();
            srcFile = new File(sSrcFile);
        }
        catch(IOException e)
        {
        }

        if( srcFile.isDirectory() )
        {
            if( sFilePattern == null )
                sFilePattern = "*";

            nFiles = snr.searchReplaceDirs( sSrcFile, sFilePattern, sDstFile, bSubDirs );
        }
        else
        {
            // A single file is written to exactly sDstFile. For a directory, sDstFile names the
            // destination directory instead.
            nFiles = snr.searchReplaceFile( sSrcFile, sDstFile );
        }
        snr.logMessage( nFiles + " file" + ( (nFiles == 1) ? "" : "s" ) + " processed" );
    }

    /**
     * Show help for parameter file.
     */
    private static void showParamFileHelp()
    {
        String sHelp =
         "Search and Replace Parameters\n" +
         "The parameter file is made up of sets of search and replace strings.\n" +
         "Each set consists of a parameter named search.n and replace.n where\n" +
         "n is a number. The first set starts with the number 1 for n, the second\n" +
         "set uses the number 2 and so forth. The number must increase by 1 for\n" +
         "each set. There cannot be any missing numbers.\n" +
         "Example:\n" +
         "    search.1=hello world\n" +
         "    replace.1=Hello World\n" +
         "    search.2=irregardless\n" +
         "    replace.2=regardless\n" +
         "The search.n parameter specifies a string to search for. The replace.n\n" +
         "paramater specifies the string that should replace the string if it is\n" +
         "found.\n" +
         "\n" +
         "Using Wild Cards\n" +
         "Search strings can use any of three types of wild cards. They are the\n" +
         "question mark, asterisk, and filter. Text represented by wild cards\n" +
         "can be used in the replace parameter by specifying {0} for the first\n" +
         "wild char, {1} for the second, and so forth.\n" +
         "\n" +
         "Question mark (?)\n" +
         "A question mark in a search string matches any single character.\n" +
         "For example 'h?t' matches 'hat', 'hit', 'hot', 'hut', 'hbt', 'h1c', etc.\n" +
         "\n" +
         "Asterisk (*)\n" +
         "An asterisk in a search string matches any number of characters.\n" +
         "For example 'h*t' matches 'hat', 'have a great', etc.\n" +
         "\n" +
         "Filter ([...])\n" +
         "Filters are sequences of characters between square brackets. The\n" +
         "filter acts just as an asterisk would except that text represented\n" +
         "by the asterisk is filtered. If the first character is a dash (-),\n" +
         "the remaining characters are characters that must not occur. Otherwise\n" +
         "the characters listed in the filter are the only ones allowed.\n" +
         "\n" +
         "Examples:\n" +
         "# replace <img src=\"logo.gif\"> or <img alt=\"logo\" src='logo.gif'>\n" +
         "# with <img src=\"/images/logo.gif\"> or <img alt=\"logo\" src='/images/logo.gif'>\n" +
         "search.1=<img*src=['\"]/*.???['\"]*>\n" +
         "replace.1=<img{0}src={1}/images/{2}.{3}{4}{5}{6}{7}>\n" +
         "\n" +
         "# replace <input type=\"image\" src=\"logo.gif\">\n" +
         "# with <input type=\"image\" src=\"/images/logo.gif\">\n" +
         "search.2=<input*type=['\"]image['\"]*src=['\"]/*.*['\"]*>\n" +
         "replace.2=<input{0}type={1}image{2}{3}src={4}/images/{5}.{6}{7}{8}>\n" +
         "\n" +
         "Beware\n" +
         "Beware of runnaway search criteria in the search paramaters. For example\n" +
         "If the search criteria is\n" +
         "search.1=<input*type='image'\n" +
         "\n" +
         "and the data is\n" +
         "<input type='text' name='FirstName' value=''>\n" +
         "<input type='text' name='LastName' value=''>\n" +
         "<input type='image' src='/images/go.gif'>\n" +
         "\n" +
         "The asterisk in the search criteria will consume\n" +
         " type='text' name='FirstName' value=''>\n" +
         "<input type='text' name='LastName' value=''>\n" +
         "<input \n" +
         "\n" +
         "A better search criteria might be\n" +
         "search.1=<input*type?'image'>\n" +
         "In this case, using the question mark to replace the equal sign will\n" +
         "cause the search to match on type, then look for 'image' immediately\n" +
         "after one character thus avoiding running away in the text.\n";

        System.out.println( "Parameter File Help:\n" );
        System.out.println( sHelp );
    }

    /**
     * Set logging to the console.
     * @param bConsole   The value for enabling/disabling the console logging.
     */
    public void setLogConsole( boolean bConsole )
    {
        m_bLogConsole = bConsole;
    }

    /**
     * Set logging to a file.
     * @param sLogFile   The log file to write to.
     */
    public boolean setLogFile( String sLogFile )
    {
        try
        {
            PrintStream ps = new PrintStream( new FileOutputStream( sLogFile ) );
            // This redirects System.out for the whole process, so the log file gets these lines
            // and anything else printed with System.out. Console logging uses System.err, so it
            // stays on screen.
            System.setOut( ps );
            m_bLogToFile = true;
        }
        catch( FileNotFoundException e )
        {
            System.out.println( "Cannot create " + sLogFile );
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Searches and replaces in a directory.
     * 
     * @param sSrcDir      Directory to be searched.
     * @param sFilePattern Pattern of files to search.
     * @param sDstDir      Directory to write to.
     * @return             The number of files written.
     */
    public int searchReplaceDirs( String sSrcDir, String sFilePattern, String sDstDir, boolean bSubDirs )
    {
        int     nFiles;
        File    srcDir, dstDir;
        String[] fileNames;
        String  srcFilename, name;

        // remove potential trailing '/'
        if( sSrcDir.endsWith( "/" ) || sSrcDir.endsWith( "\\") )
            sSrcDir = sSrcDir.substring(0, sSrcDir.length() - 1);
        if( sDstDir.endsWith( "/" ) || sDstDir.endsWith( "\\"))
            sDstDir = sDstDir.substring(0, sDstDir.length() - 1);

        nFiles = 0;
        srcDir = new File( sSrcDir );
        dstDir = new File( sDstDir );
        // The destination directory is created at every level of the walk, even where no file
        // matches.
        dstDir.mkdirs();

        fileNames = srcDir.list();
        for( int i = 0; i < fileNames.length; i++ )
        {
            name = fileNames[i];
            File file = new File( srcDir, name );
            // Without -s, a directory entry is tested against the pattern like a file. If it
            // matches, searchReplaceFile cannot open it as a file and counts 0.
            if( bSubDirs && file.isDirectory() )
            {
                // Paths are joined with '/', which java.io.File also accepts on Windows.
                nFiles += searchReplaceDirs(sSrcDir + '/' + name, sFilePattern, sDstDir + '/' + name, bSubDirs);
            }
            else
            {
                srcFilename = sSrcDir + '/' + name;

                // check filename pattern
                Vector filters = new Vector();
                String sFilePatternExpanded = extractFilters( sFilePattern, filters );
                // This is not a partial match, so the whole file name must match, ignoring case.
                // For example, "*.htm" matches "INDEX.HTM" but not "index.html", and the match
                // must begin at the name's first character.
                if( MatchPattern( sFilePatternExpanded, name, new Vector(), filters, false) == 0 )
                    nFiles += searchReplaceFile( srcFilename, sDstDir + '/' + name );
            }
        }
        return nFiles;
    }

    /**
     * Searches and replaces in a file.
     * @param sSrcFile   The file to be searched.
     * @param sDstFile   The new file to be created.
     * @return           1 if successful.
     */
    public int searchReplaceFile( String sSrcFile, String sDstFile )
    {
        int             nFound;
        int             nCurParam;
        String          sToSearch, sToReplace, sFormattedReplace;
        String          sOrigString;
        File            origFile;
        FileInputStream origStream;
        FileOutputStream replStream;
        byte[]          bytes;
        Vector          filters, paramValues;

        nFound = 0;
        nCurParam = 0;
        sToSearch = sToReplace = sFormattedReplace = null;
        sOrigString = null;
        origStream = null;
        replStream = null;

        // file to read from
        origFile = new File( sSrcFile );

        try
        {
            origStream = new FileInputStream( origFile );
            replStream = new FileOutputStream( sDstFile );
        }
        catch( FileNotFoundException e )
        {
            e.printStackTrace();
            try { if( origStream != null ) origStream.close(); } catch( IOException e2 ) {}
            // 0 means the file was not processed, and searchReplaceDirs adds nothing for it.
            return 0;
        }

        // initialize the byte array
        bytes = new byte[ (int)origFile.length() ];

        try
        {
            origStream.read( bytes );
            origStream.close();
            // initialize the String
            sOrigString = new String(bytes);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            try { origStream.close(); } catch( IOException e2 ) {}
            try { replStream.close(); } catch( IOException e2 ) {}
            return 0;
        }

        logMessage( "Processing " + sSrcFile );
        // This must be set before parseReplaceString runs below, because the \f escape inserts
        // this destination name.
        m_sFilename = sDstFile; // remember for later so we can optionaly substitute the file name

        // loop through the search/replace params
        StringBuffer replacedString = new StringBuffer( 5000 );
        int nEnd = 0;

        // Sets are read from search.1 upward. The loop stops at the first number missing either
        // key, so a gap hides every later set.
        sToSearch = m_params.getProperty( "search."  +( ++nCurParam ));
        sToReplace = m_params.getProperty( "replace." +( nCurParam ));

        while( sToSearch != null && sToReplace != null )
        {
            logMessage( "     Search." + nCurParam + "=" + sToSearch );
            logMessage( "    Replace." + nCurParam + "=" + sToReplace );

            filters = new Vector();
            paramValues = new Vector();
            String s1 = extractFilters( sToSearch, filters );
            String s2 = parseReplaceString( sToReplace );

            boolean bMatches = true;
            while( bMatches )
            {
                paramValues.removeAllElements();
                // Matching always runs on sOrigString, which holds this set's input. Output builds
                // up in replacedString, so text inserted by a set is never searched again by the
                // same set.
                int nLen = MatchPattern( s1, sOrigString.substring( nEnd ), paramValues, filters, true );
                if( nLen == -1 )
                {
                    bMatches = false;
                    continue;
                }

                // we found something, do the replace
                nFound++;
                replacedString.append( sOrigString.substring( nEnd, nEnd + nLen ) );
                int nOldEnd = nEnd + nLen;
                // MatchPattern got the text from nEnd on, so the match starts nLen characters past
                // nEnd. Each wildcard counts as one character of s1, so only its captured length
                // minus one is added below. Example: s1 "h*t" on "xx have a great" gives nLen 3
                // and the capture "ave a grea" (10), so nEnd = 0 + 3 + 3 + 9 = 15, the end of
                // "have a great".
                nEnd += nLen + s1.length();

                // collect the wildcard values; each one widens the matched text
                String sParamsArray[] = new String[paramValues.size()];
                int nParams = sParamsArray.length;
                while( nParams > 0)
                {
                    nParams--;
                    sParamsArray[nParams] = (String)paramValues.elementAt( nParams);
                    // Widens nEnd by how far the captured text is longer than the one pattern
                    // character the wildcard took. A one-character '?' capture adds nothing.
                    nEnd += sParamsArray[nParams].length() - 1;
                }

                // When wildcard values were captured, the replace string goes through
                // MessageFormat: {n} takes the n-th value and a single quote starts quoted text.
                // With no values it is used as is, so a {n} in it stays literal.
                if( sParamsArray.length == 0 )
                    sFormattedReplace = s2;
                else
                    sFormattedReplace = MessageFormat.format( s2, sParamsArray );

                replacedString.append( sFormattedReplace );
                logMessage( "      Changed: " + sOrigString.substring( nOldEnd, nEnd ) );
                logMessage( "           To: " + sFormattedReplace );
            }
            // while( matching ) loop

            if( nFound > 0 )
                logMessage( "    ** Search." +nCurParam+ ": " + nFound + " occurance" + (( nFound == 1 ) ? "" : "s" ) + " replaced." );
            logMessage( "    -----------------------------------------------------------------------" );

            // add remaining after string
            replacedString.append( sOrigString.substring( nEnd ) );
            // replace the old sOrigString with the new string
            sOrigString = replacedString.toString();
            // look for next set of params
            sToSearch = m_params.getProperty( "search."  +( ++nCurParam ));
            sToReplace = m_params.getProperty( "replace." +( nCurParam ));
            // re-initialize our values
            replacedString.setLength( 0 );
            // nFound restarts for each set, so the logged count is for the current search.n only.
            nEnd = nFound = 0;
        } // while( search & replace != null ) loop

        // write the modified sOrigString to the file
        try
        {
            replStream.write( sOrigString.getBytes() );
            replStream.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
            try { replStream.close(); } catch( IOException e2 ) {}
            return 0;
        }
        logMessage( "" );
        logMessage( "===========================================================================" );
        // Returns 1 once the output file is written.
        return 1;
    }

    /**
     * Extracts the filters and returns the modified string
     * @param strIn     The original String possibly containing filters
     * @param vFilters  The void Vector for which the filters will be added to as Strings
     * @return The newly modified string to use in MatchPattern()
     */
    private String extractFilters(String strIn, Vector vFilters)
    {
        char ch;

        int i, nLen;
        int n_ch;

        StringBuffer sb;
        StringBuffer sbTemp;

        sb = new StringBuffer();
        sbTemp = new StringBuffer();

        nLen = strIn.length();

        char[] chars = strIn.toCharArray();

        for(i = 0; i < nLen; i++)
        {
            ch = chars[i];
            if( ch == '\\')
            {
                // A lone backslash at the end is dropped.
                if((i+1)==nLen)
                    break;
                ch = chars[i+1];
                switch( ch )
                {
                    case 't':
                        ch = '\t';
                        break;
                    case 'n':
                        ch = '\n';
                        break;
                    case 'r':
                        ch = '\r';
                        break;
                }
                // Any other escaped character is copied without its backslash.
                sb.append( ch );
                i++;
            }

            else if( ch == '[')
            {
                // add wildcard char to our buffer
                sb.append('*');
                i++;
                // extract filter
                while( i < nLen && chars[i] != ']')
                {
                    // check for letter ranges
                    if( i > 0 && i < nLen &&
                        chars[i-1] != '[' && chars[i] != ']' && chars[i] == '-')
                    {
                        // In a range like "a-e", 'a' was already stored and 'e' is stored on the
                        // next pass, so only b, c and d are added here, giving "abcde". A '-'
                        // right after '[' fails this test and is kept as the negation marker.
                        n_ch = chars[ i-1 ] + 1;
                        while( n_ch < chars[ i+1 ])
                            sbTemp.append( (char)n_ch++ );
                    }
                    else sbTemp.append( chars[i] );
                    // The loop stops on ']', which the for-loop's own increment then skips.
                    // Without a ']' the filter runs to the end of the string.
                    i++;
                }
                // add filter to vector
                vFilters.addElement( sbTemp.toString() );
                // initialize buffer;
                sbTemp = new StringBuffer();
            }
            else if( ch == '*' || ch == '?')
            {
            	// store as empty filter
            	vFilters.addElement(new String(""));
                sb.append( ch );
            }
            else
            {
                sb.append( ch );
            }
        }
        return sb.toString();
    }

    // expands the escapes \t, \n, \r, \\ and \f (output file name) in the replace string
    String parseReplaceString( String sReplace )
    {
        char ch;
        int  iCurCh;
        int  nLen;

        StringBuffer buf = new StringBuffer();

        char[] chars = sReplace.toCharArray();

        nLen = sReplace.length();
        iCurCh = 0;
        while( iCurCh < nLen )
        {
            ch = chars[iCurCh];
            if( ch == '\\' ||  ch == '\f')
            {
                // A form feed is the \f escape already read by the properties loader, so only a
                // backslash steps on to the character it escapes.
                if( ch == '\\' )
                    iCurCh++;
                // A backslash at the very end has nothing to escape and is output as is.
                if( iCurCh < nLen )
                {
                    ch = (ch == '\\') ? chars[iCurCh] : ch;
                    switch( ch )
                    {
                        case 't':
                            ch = '\t';
                            break;
                        case 'n':
                            ch = '\n';
                            break;
                        // "\\" yields one backslash, and both characters are consumed.
                        case '\\':
                            break;
                        case 'f':
                        case '\f':
                            // Keeps only the part after the last '/' or '\', whichever comes
                            // later. "out/dir\page.htm" gives "page.htm", and a name with neither
                            // separator is used whole.
                            int slash = m_sFilename.lastIndexOf( '/');
                            int backSlash = m_sFilename.lastIndexOf( '\\');
                            if( slash == -1 && backSlash != -1 )
                                slash = backSlash;
                            else if( slash != -1 && backSlash != -1 && slash < backSlash )
                                slash = backSlash;

                            if( slash == -1 )
                                slash = 0;
                            else slash++;

                            buf.append( m_sFilename.substring( slash ) );
                            iCurCh++;
                            continue;
                        case 'r':
                            ch = '\r';
                            break;
                        default:
                            // For an unknown escape the backslash is output and the index steps
                            // back, so the next character is handled on its own. For example,
                            // "\{0}" keeps both the backslash and {0}.
                            ch = '\\';
                            iCurCh--;
                            break;
                    }
                }
            }
            buf.append( ch );
            iCurCh++;
        }
        return buf.toString();
    }

    public boolean loadParameterFile( String sParamFile )
    {
        return m_params.LoadConfig( sParamFile );
    }

/**
 * Matches a pattern containing *, ?, and [] to a text value.
 * @param pattern - The pattern to match against
 * @param text - text to match
 * @param matchedVec - matched text values for the wildcard chars
 * @param filterVec - filter patterns
 * @param partial - allow partial match
 * @return  start position of pattern in text if it matches, otherwise -1
 */
    int MatchPattern(String pattern, String text, Vector matchedVec, Vector filterVec, boolean partial)
    {
        // Length of pattern and text:
        int       length, patlen, patPos;
        int       nStartPos, nQMarks;
        int       nStartMatches;
        int       nFilters;
        int       iFilter;
        String    filter;
        int       nStar;
        int       nQuestion;
        int       lp;
        int       match;
        // set once the pattern has matched
        boolean      bMatched = false;

        // nFilters is the number of filters. The nFilters >= iFilter + 2 tests keep ++iFilter inside
        // the vector, and iFilter (-1 at each attempt) is the index of the last filter used.
        nFilters = filterVec.size();
        nStartPos = -1;

        // try each start position in turn until the pattern matches
        nextStart:
        while( !bMatched )
        {
            // Each pass tries one start position. For a non-empty pattern, once nStartPos reaches
            // the text length the inner loop does not run and the check after it returns -1, which
            // ends the search.
            nStartPos++;
            int searchPos = nStartPos;
            // Restore variables
            patPos = 0;
            nStartMatches = 0;
            iFilter = -1;

            matchedVec.clear();
            filter = null;
            //      Pattern special cases:
            if( pattern.equals("*"))
            {
                // use the first filter if there is one
                if( nFilters >= 1)
                    filter = (String)filterVec.elementAt(iFilter+1);

                // default (*) is to filter
                if( filter( text, filter ))
                {
                    // A lone "*" matches the whole text at position 0 if it passes the first
                    // filter, and the whole text is its only value.
                    matchedVec.addElement( text );
                    return nStartPos;
                }
                return -1;
            }

            length = text.length();

            String temp;
            // partial match: allow any text before and after the pattern
            if( partial )
            {
                // In partial mode, stars are put around the pattern and nStartMatches lets the
                // first literal found set nStartPos. The text before that literal is not captured,
                // and the return value is where the pattern proper begins.
                nStartMatches = 1;
                temp = new StringBuffer("*").append(pattern).append("*").toString();
            }
            else
            {
                temp = pattern;
            }

            String text2 = text;
            patlen = temp.length();

            // compare case-insensitively
            String sText  = text2.toUpperCase();
            String sPat = temp.toUpperCase();
     
            while (searchPos < length && patPos < patlen)
            {
                nStar = 0;
                nQuestion = 0;
                nQMarks = 0;

                //      Test for '?' string
                if (sPat.charAt(patPos) == '?')
                {
                // A run of '?' is counted in nQMarks. That many characters are taken, and the next
                // literal must follow them directly.
                nQuestion = 1;
                while( patPos < patlen && sPat.charAt(patPos) == '?')
                {
                    patPos++;
                    nQMarks++;
                }
                // A run reaching past the end of the text fits neither here nor at a later start.
                if( searchPos + nQMarks > length )
                    break;
                //  If just '?', return a match
                if( patPos == patlen && searchPos + nQMarks == length )
                {
                for( int i = searchPos; i < searchPos + nQMarks; i++)
                {
                    if( nFilters >= iFilter + 2)
                        filter = (String)filterVec.elementAt( ++iFilter);
                    String currentChar = text2.substring( i, i+1);
                    if( !filter( currentChar, filter ))
                        continue nextStart;
                    matchedVec.addElement( currentChar );
                }
                return nStartPos;
                }
                else if( patPos + 1 == patlen && sPat.charAt( patPos ) == '*' && partial )
                {
                for( int i = searchPos; i < searchPos + nQMarks; i++)
                {
                    if( nFilters >= iFilter + 2)
                        filter = (String)filterVec.elementAt( ++iFilter);
                    String currentChar = text2.substring( i, i+1);
                    if( !filter( currentChar, filter ))
                        continue nextStart;
                    matchedVec.addElement( currentChar );
                }
                return nStartPos;
                }
                if( patPos < patlen && sPat.charAt( patPos ) == '*')
                {
                }
                }

                //      Test for '*' string
                else if( sPat.charAt(patPos) == '*')
                {
                    nStar++;
                    patPos++;
                    while( patPos < patlen && sPat.charAt(patPos) == '?')
                    {
                        patPos++;
                    }
                    // For a star at the end of the pattern: without partial it captures the rest
                    // of the text. With partial it captures only a leading run of characters
                    // listed in its filter, records it only if that run is not empty, and leaves
                    // the rest to the caller. The star partial mode adds has no filter, so it takes
                    // nothing.
                    if( patPos >= patlen)
                    {
                        if( nFilters >= iFilter + 2)
                            filter = (String)filterVec.elementAt( ++iFilter);
                        else
                            filter = null;
                        if( !partial )
                        {
                            String chunk = text2.substring(searchPos);
                            if( !filter( chunk, filter ))
                                continue nextStart; // bMatched new startPos
                            matchedVec.addElement( chunk );
                        }
                        else
                        {
                            StringBuffer sb = new StringBuffer();
                            char ch = text2.charAt(searchPos);
                            // look block of valid char
                            while( filter != null && filter.indexOf(ch) != -1 )
                            {
                                sb.append( text2.charAt(searchPos++));
                                if( searchPos == length )
                                    break;
                                ch = text2.charAt( searchPos );
                            }
                            // only add if we have found a filter starting at the first char

                            if( sb.length() > 0)
                                matchedVec.addElement( sb.toString() );
                        }
                        return nStartPos;
                    }
                }
         
                //------------------------ Get the sub String to search
                //      No wildcards, search for text
                lp = 0;
                temp = "";

                while( patPos < patlen &&
                    sPat.charAt(patPos) != '*' &&
                        sPat.charAt(patPos) != '?' )
                {
                if (sPat.charAt (patPos) == '\\')
                    if (++patPos == patlen)
                    break;
                    temp = new StringBuffer(temp).append( sPat.charAt(patPos++) ).toString();
                    lp++;
                }

                //      Search for sub string

                //------------------------ nStar != 0
                if (nStar != 0)
                {
                //    Start matching text
                match = sText.substring( searchPos).indexOf(temp);

                // match is relative to searchPos, and the text skipped up to it is the star's
                // capture.
                if (match == -1)
                {
                    // The literal does not occur anywhere after this start, so no later start can
                    // find it either. The break leaves text unmatched, and the check below returns
                    // -1.
                    if( searchPos == nStartPos)
                    break;
                    continue nextStart;   // bMatched new startPos
                }
                if( match >= 0 )
                {
                    if( nStartMatches != 0 )
                    {
                    nStartPos = searchPos + match;
                    nStartMatches = 0;
                    }
                    else
                    {
                    if( patPos > 0 && lp == 0 )
                    {
                        // get start filter
                        filter = (String)filterVec.elementAt( iFilter + 1);

                        if( filter != null && filter.length() > 0)
                        {
                        if( filter.charAt(0) == '-' ) // get the normal section of non-filtered chars
                        {
                            filter = filter.substring(1); // chop off '-' so we can use as a match filter
                            while( searchPos + match < length &&
                            filter.indexOf( text2.charAt( searchPos + match )) == -1 ) match++;
                        }
                        else // follow instruction to generate filtered block
                        {
                            if( filter.charAt(0) == '+' ) // we test for normal use with no '+' too
                            filter = filter.substring(1); // chop off '+'
                            while( searchPos + match < length &&
                            filter.indexOf( text2.charAt( searchPos + match )) != -1 ) match++;
                        }
                        }
                        else // empty filter: use the next one
                        {
                        // After a search's last '*' there is none; an empty one lets the star take the rest.
                        filter = nFilters > iFilter + 2 ? (String)filterVec.elementAt( iFilter + 2) : ""; //get next filter
                        if( filter.length() > 0 && filter.charAt(0) == '-')
                        {
                            filter = filter.substring(1); // chop off '-' for filter test
                            while( searchPos + match < length &&
                            filter.indexOf( text2.charAt( searchPos + match )) != -1 ) match++;
                        }
                        else
                        {
                            while( searchPos + match < length &&
                            filter.indexOf( text2.charAt( searchPos + match )) == -1 ) match++;
                        }
                        }
                    }

                    // Get next filter
                    if( nFilters >= iFilter + 2)
                        filter = (String)filterVec.elementAt( ++iFilter);
                    // The text between the star and the literal becomes the next wildcard value.
                    // If it fails its filter, the whole attempt restarts one position later.
                    String chunk = text2.substring( searchPos, searchPos + match );
                    if( !filter( chunk, filter ))
                        continue nextStart; // bMatched new startPos
                    matchedVec.addElement( chunk );
                    }
                    // Moves past the captured text and the literal.
                    searchPos = searchPos + match + temp.length();
                }
                }
                //------------------------ nQuestion != 0 //Part of pattern ?
                else if( nQuestion != 0 )
                {
                // match with text ? if it does then we can return start <= current pos
                if( sText.substring( searchPos+nQMarks ).startsWith(temp) )
                {
                if( nStartMatches != 0 )
                {
                    nStartPos = searchPos + nQMarks;
                    nStartMatches = 0;
                }

                // Each character taken by '?' uses its own filter entry and adds its own value.
                for( int i = searchPos; i < searchPos + nQMarks; i++ ) // step through string and test to filters
                {
                    if( nFilters >= iFilter + 2)
                        filter = (String)filterVec.elementAt( ++iFilter);
                    String currentChar = text2.substring( i, i+1);
                    if( !filter( currentChar, filter ))
                        continue nextStart; // bMatched new startPos
                    matchedVec.addElement( currentChar );
                }

                searchPos = searchPos + nQMarks + temp.length();
                }
                else
                {
                    if( searchPos == nStartPos)
                    break;
                    continue nextStart;   // bMatched new startPos
                }
                }
                //------------------------ normal type text, must match from start
                else
                {
                if( sPat.charAt( 0) != '*' &&
                    sPat.charAt( 0) != '?' )
                {
                }
                if( sText.substring( searchPos ).startsWith(temp) )
                {
                searchPos += temp.length();
                if( nStartMatches != 0 )
                {
                    nStartMatches = 0;
                    nStartPos = searchPos;
                }
                }
                else
                {
                if( searchPos == nStartPos)
                    break;
                continue nextStart;       // bMatched new startPos
                }
                }
            }
                     // while( searchPos && patPos )

            //-----------------Fell out of search loop. Did what we were looking for happen?
            // A last '*' left when the text ran out matches nothing, e.g. partial mode's own.
            if( searchPos < length || patPos < patlen && !sPat.substring( patPos ).equals( "*" ) )
                return -1;      // no! return '-1'
            bMatched = true;       // matched
            } // while( !bMatched )
        return nStartPos;       // Yes! Return start of pattern in text
    }


/**
 * Filter
 * sFilter lists the valid chars, or after a leading '-' the invalid ones.
 * ie '*[-az]*' accepts any chars except 'a' and 'z'
 * or '*[az]*' list of valid chars are 'a', and 'z'
 *
 * @param sMatch Matched String
 * @param sFilter Filter string to test
 * @return valid or not
 */
private boolean filter( String sMatch, String sFilter )
{
    // empty filter set means return what ever is brought in
    if( sFilter == null || sFilter.length() == 0 )
        return true;

    // A null or empty filter accepts anything, and an empty sMatch passes any filter. A leading
    // '-' lists forbidden characters; otherwise the listed characters are the only ones allowed.
    // Characters are compared with their case as passed in.
    boolean valid = true;
    boolean bAllowList = true; // '-' filters chars not in string, else the chars in string are all that are accepted
    char ch = '\0';
    int length, iFilter;

    length = sMatch.length();
    char[] chars = new char[length];
    sMatch.getChars( 0, length, chars, 0 );

    if( sFilter.charAt(0) == '-' )
    {
        bAllowList = false;
        sFilter = sFilter.substring(1);     
    }

    for( int i = 0; i < chars.length; i++)
    {
        ch = chars[i];
        iFilter = sFilter.indexOf(ch);
        if( bAllowList ) // are chars in the string the only ones that are allowed
        {
            if( iFilter < 0 )
            {
                valid = false;
                break;
            }
        }
        else // '-' (removes anything in this string)
        {
            if( iFilter != -1 )
            {
                valid = false;
                break;
            }
        }
    }
        return valid;
}


    /**
     * Writes a string to the log file.
     * @param sLog    the string to write
     */
    private void logMessage( String sLog )
    {
        // System.out is only written when -l redirected it, so with neither -l nor -lc nothing is
        // logged, including the final file count.
        if( m_bLogToFile )
            System.out.println( sLog );

		if( m_bLogConsole )
			System.err.println( sLog );
    }
}
