package com.novell.webaccess.common;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

//***************************************************************
//***************************************************************
// JSPConduit is the interface class to the JSP templates
//***************************************************************
//***************************************************************

public class JSPConduit extends Utils
{
    private Properties  m_cfgProps		= null;

	private I18NLocale  m_UILocale			= null;
	private String	    m_strTemplatePkg 	= null;
	private boolean	    m_bCaching 		    = true;

	private VariableList  m_variables 		= null;
	private StringTable   m_strTable 		= null;

    /**
     * Returns the conduit stored on the request under the attribute name "JSPConduit", or null
     * when none is stored there. A value of another type under that name fails the cast.
     */
    public static JSPConduit getJSPConduit(HttpServletRequest r)
    {
        return (JSPConduit)r.getAttribute("JSPConduit");
    }

	/**
	 * The session must hold a UserInfo under "USER", and cfgProps must not be null because it is
	 * read at once. The user properties, providerProps, the request and cfgProps seed the variable
	 * list. Each conduit owns a fresh string table, so tables added through stringTable() live
	 * only as long as this object.
	 */
	public JSPConduit(HttpSession webAppSession,
	                  HttpServletRequest request,
	                  Session session,
	                  Properties providerProps,
	                  Properties  cfgProps,
	                  I18NLocale  UILocale,
	                  Log         log,
	                  boolean     bCaching)
	{
        m_cfgProps = cfgProps;

		// get the locale and character set for generating localized string
		m_UILocale = UILocale;
		m_bCaching = bCaching;

		// get template package name
		m_strTemplatePkg 	= m_cfgProps.getProperty("Templates.Java.package");

		// get the user properties
		Properties userProps = ((UserInfo)session.getValue("USER")).getProperties();

		// create the VariableList object (managed by JSPConduit)
		m_variables 		= new VariableList(userProps, providerProps, request, m_cfgProps);

		// create the StringTable object (managed by JSPConduit)
		m_strTable  		= new StringTable();
	}

	/*******************************
		String Table Functions
	 *******************************/

	///////////////////////////////////////////////////////////////////
    /**
     *	set the current string table.<br><br>
	 *	This function supports strings externalized in string table files.
	 *	The parameter is the name of the string table file (e.g. MyTemplate);
	 *	the locale is taken from the UI locale.
	 *	The caching flag is passed on to the string table.<br><br>
     */
	///////////////////////////////////////////////////////////////////
	public void stringTable(String tableName)
	{
		// A missing resource is not passed to the caller. Only a stack trace is printed, and the
		// template keeps rendering.
		try
		{
	        Locale loc = m_UILocale.getLocale();

	        String language = loc.getLanguage();
	        String country  = loc.getCountry();
	        String variant  = loc.getVariant();
	        // Locale reports an absent country or variant as an empty string, and both are passed
	        // on as null instead. For example, a plain "de" locale gives language "de" and null
	        // for both.
	        if (country.length()==0) country = null;
	        if (variant.length()==0) variant = null;

	        // get the char set
	        String charset = m_UILocale.getCharset(I18NLocale.CHARSET_ANSI);

	        m_strTable.addStringTable(tableName, language, country, variant, m_strTemplatePkg, charset, m_bCaching);
		}
		catch(MissingResourceException eRsrc)
		{
			eRsrc.printStackTrace();
		}
	}


	///////////////////////////////////////////////////////////////////
    /**
     * string<br><br>
	 * Look up the given string in the current string table.
	 * An empty string is returned if it is not found.<br><br>
    */
	///////////////////////////////////////////////////////////////////
	public String string(String rsrcString)
	{
		// get the string from the current string table
		String result = m_strTable.getString(rsrcString);

		// A key missing from the table gives EMPTY_STRING instead of null.
		if(result == null)
		{
			return EMPTY_STRING;
		}
		else
			return result;
	}

	/*************************************************************************
	    Variable Management Functions
	 *************************************************************************/

	///////////////////////////////////////////////////////////////////
    /**
     * get variable value as string<br><br>
     */
	///////////////////////////////////////////////////////////////////
	public String var(String strVarName)
	{
		// An unknown name and a variable whose string value is null both give "".
		Variable var;
		String varString = null;

		// get the value of the variable
		if((var = m_variables.get(strVarName)) != null)
		{
			varString = var.getStringValue();
		}

		if (varString != null)
			return varString;
		else
			return "";
	}


	///////////////////////////////////////////////////////////////////
    /**
     * is variable defined.<br><br>
     */
    ///////////////////////////////////////////////////////////////////
	public boolean def(String strVarName)
	{
		// Defined means the variable exists and has a non-null string value. A variable holding
		// null counts as undefined, which matches var() returning "".
		Variable var;
		String varString = null;	// the string value of var

		// get the value of the variable
		if((var = m_variables.get(strVarName)) != null)
		{
			varString = var.getStringValue();
		}

		if (varString != null)
			return true;
		else
			return false;
	}


	///////////////////////////////////////////////////////////////////
    /**
    * is variable not defined.<br><br>
    */
	///////////////////////////////////////////////////////////////////
	public boolean notdef(String strVarName)
	{
        return !def(strVarName);
    }


	///////////////////////////////////////////////////////////////////
    /**
    * set the local variable<br><br>
    */
	///////////////////////////////////////////////////////////////////
	public void set(String strVarName, String strValue)
	{
		// put new value using the strVarName as key
		m_variables.put(strVarName, new Variable(strValue));
	}


	///////////////////////////////////////////////////////////////////
    /**
    * set the global variable<br><br>
    */
	///////////////////////////////////////////////////////////////////
	public void setGlobal(String strVarName, String strValue)
	{
		// putGlobal new value using the strVarName as key
		m_variables.putGlobal(strVarName, new Variable(strValue));
	}


	///////////////////////////////////////////////////////////////////
    /**
    * dumpAll variables<br><br>
    */
	///////////////////////////////////////////////////////////////////
	public String dumpAll()
	{
        return m_variables.toString();
	}


	/*************************************************************************
	    ARITHMETIC HANDLING TEMPLATE FUNCTIONS
	 *************************************************************************/

	public void inc(String strVarName)
	{
		// Only a whole number is changed, and any other or an undefined value is left as is. For
		// example, "41" becomes "42". The result is stored with put(), the same call set() uses.
		Variable curVal = m_variables.get(strVarName);
		if (curVal != null && curVal.isNumeric() && !curVal.isDouble())
		{
			// make a new value that is 1 greater than the current one
			long tmp = curVal.getLongValue() +1;
			Variable newVal = new Variable(Long.toString(tmp));

			// put the new value into the variable list
			m_variables.put(strVarName, newVal);
		}
	}

	public void dec(String strVarName)
	{
		// Mirror of inc(). For example, "5" becomes "4", and any other or an undefined value is
		// left unchanged.
		Variable curVal = m_variables.get(strVarName);
		if (curVal != null && curVal.isNumeric() && !curVal.isDouble())
		{
			// make a new value that is 1 smaller than the current one
			long tmp = curVal.getLongValue() - 1;
			Variable newVal = new Variable(Long.toString(tmp));

			// put the new value into the variable list
			m_variables.put(strVarName, newVal);
		}
	}

	/**
	 * Operands are literal values, not variable names. '+' concatenates when either side is not
	 * numeric, so "abc" and "1" give "abc1". Otherwise Variable.doArithmetic computes a double.
	 */
	public String doMath(String strVar1, char oper, String strVar2)
	{
		Variable var1 = new Variable(strVar1);
		Variable var2 = new Variable(strVar2);

		// If we are doing string cat and one of the operands
		// is non-numeric, then treat as a string to do the concatenation op.

		// Is a string cat operation?
		if (oper=='+' && (!var1.isNumeric() || !var2.isNumeric()))
		{
			return new StringBuffer().append(strVar1).append(strVar2).toString();
		}

		// The operation is either not a concatenation or both are numeric
		double result = Variable.doArithmetic(var1, oper, var2);
		// A result with no fractional part is printed as a long, so templates see "3" rather than
		// "3.0". A result such as 3.5 keeps its decimal form.
		long   tmp = (long)result;
		String sResult = null;
		if (result != tmp) // a floating point number
			sResult = String.valueOf(result);
		else sResult = String.valueOf(tmp);

		return sResult;
	}


	/**
	 * These wrappers only pick the operator character. Only '+' has the concatenation fallback in
	 * doMath.
	 */
	public String plus(String strVar1, String strVar2)
	{
		return doMath(strVar1, '+', strVar2);
	}

	public String minus(String strVar1, String strVar2)
	{
		return doMath(strVar1, '-', strVar2);
	}

	public String mult(String strVar1, String strVar2)
	{
		return doMath(strVar1, '*', strVar2);
	}

	public String div(String strVar1, String strVar2)
	{
		return doMath(strVar1, '/', strVar2);
	}

	public String mod(String strVar1, String strVar2)
	{
		return doMath(strVar1, '%', strVar2);
	}


	/*************************************************************************
	    Relative comparison template functions
	 *************************************************************************/

	public boolean lt(String strVal1, String strVal2)
	{
		// Both arguments are literal values, and Variable.compare decides the ordering. The four
		// comparison methods differ only in how they test the sign of its result.
		Variable var1 = new Variable(strVal1);
		Variable var2 = new Variable(strVal2);
		return (var1.compare(var2) < 0);
	}

	public boolean gt(String strVal1, String strVal2)
	{
		Variable var1 = new Variable(strVal1);
		Variable var2 = new Variable(strVal2);
		return (var1.compare(var2) > 0);
	}

	public boolean lte(String strVal1, String strVal2)
	{
		Variable var1 = new Variable(strVal1);
		Variable var2 = new Variable(strVal2);
		return (var1.compare(var2) <= 0);
	}

	public boolean gte(String strVal1, String strVal2)
	{
		Variable var1 = new Variable(strVal1);
		Variable var2 = new Variable(strVal2);
		return (var1.compare(var2) >= 0);
	}

	/*************************************************************************
    Locale Specific functions
	 *************************************************************************/

	///////////////////////////////////////////////////////////////////
    /**
    * format date<br><br>
    */
	///////////////////////////////////////////////////////////////////
	public String date(String strFormatId, String strDate)
	{
		// Uses the UI locale, the same locale that selects string tables.
		return Utils.date(strFormatId, strDate, m_UILocale.getLocale());
	}


	///////////////////////////////////////////////////////////////////
    /**
    * encode a value in the UI locale's character set<br><br>
    */
	///////////////////////////////////////////////////////////////////
	public String urlEncode(String value)
	{
		// Uses getCharset() with no argument, unlike stringTable(), which calls getCharset(I18NLocale.CHARSET_ANSI).
		return Utils.urlEncode(value, m_UILocale.getCharset());
	}


	///////////////////////////////////////////////////////////////////
    /**
    * encode a url-path<br><br>
    */
	///////////////////////////////////////////////////////////////////
	public String urlEncodePath(String path)
	{
	    return Utils.urlEncodePath(path, m_UILocale.getCharset());
	}

	/*************************************************************************
    List handling functions
	 *************************************************************************/

	///////////////////////////////////////////////////////////////////
    /**
    * listToArray<br>
    */
    ///////////////////////////////////////////////////////////////////
	public String listToArray(String list, String delim, String baseVarName)
	{
		// Stores tokens as <base>.1 to <base>.N and N in <base>.count. For example, "a,b" with
		// delimiter "," and base "x" sets x.1=a, x.2=b and x.count=2. StringTokenizer skips empty
		// tokens, so "a,,b" also gives a count of 2. An empty list sets only count 0. Entries
		// above N left by an earlier call with the same base stay in the list.
		StringTokenizer tok = new StringTokenizer(list, delim);

		String elem = null;
		int iNdx=0;
		while (tok.hasMoreTokens())
		{
			// Incremented before use, so numbering starts at 1.
			iNdx++;
			elem = (String) tok.nextElement();
			m_variables.put(new StringBuffer().append(baseVarName).append(".").append(iNdx).toString(), new Variable(elem));
		}
		m_variables.put(new StringBuffer().append(baseVarName).append(".count").toString(), new Variable(String.valueOf(iNdx)));

		return EMPTY_STRING;	// so things look good in JSP
	}

	///////////////////////////////////////////////////////////////////
    /**
    * listToSortedArray.  The list is sorted alphabetically<br>
    */
    ///////////////////////////////////////////////////////////////////
	public String listToSortedArray(String list, String delim, String baseVarName, String bAscending)
	{
		// Uses the same naming as listToArray, but elements are stored in ascending compareTo
		// order, which is case-sensitive by UTF-16 code unit. For example, "b,A,a" becomes A, a,
		// b. bAscending must not be null because equals() is called on it.
		String elem = null, listItem = null;

		// order flag; the list is always stored in ascending order
		boolean bFlipIt = bAscending.equals("1") ? true : false;

		int iNdx = 0, iMax = 0;

		// tokenize the String, as usual
		StringTokenizer tok = new StringTokenizer(list, delim);

		Vector vList = new Vector();

		// sort the list using a very simple insertion sort
		while (tok.hasMoreTokens())
		{
			elem = (String) tok.nextElement();

			iMax = vList.size();

			int iSortNdx = 0;

			// advance the insertion point past the strings that are smaller than the one
			// we just got
			for (iSortNdx = 0; iSortNdx != iMax; iSortNdx++)
			{
				listItem = (String) vList.elementAt(iSortNdx);
				// Stopping at the first element that is not smaller puts a new string ahead of
				// equal ones. Duplicates are kept.
				if (elem.compareTo(listItem) <= 0) // (elem <= sortedListElement)
					break;
			}

			// iSortNdx is either at the end of the list if we did not stop early, or at the
			// element we wish to insert before

			vList.insertElementAt( elem, iSortNdx );
		}

		// put into variable list in order
		iMax = vList.size();
		iNdx = 0;
		while(iNdx!=iMax)
		{
			// The post-increment reads position iNdx-1 but names it iNdx, so position 0 becomes
			// <base>.1. When the loop ends, iNdx equals the element count.
			elem = (String) vList.elementAt(iNdx++);
			m_variables.put(new StringBuffer().append(baseVarName).append(".").append(iNdx).toString(), new Variable(elem));
		}

		// put the count in the expected variable
		m_variables.put(new StringBuffer().append(baseVarName).append(".count").toString(), new Variable(String.valueOf(iNdx)));

		return EMPTY_STRING;	// so things look good in JSP
	}

	/*************************************************************************
    Retrieve request headers
	 *************************************************************************/

	///////////////////////////////////////////////////////////////////
    /**
     * Returns empty string value if the header is not defined.
    */
    ///////////////////////////////////////////////////////////////////
    public String getHeader(String strVarName)
    {
        // A missing header gives EMPTY_STRING instead of null.
        String  value = m_variables.getHeader(strVarName);

        if (value == null)
            value = EMPTY_STRING;

        return value;
    }


}  // end of JSPConduit class
