package com.novell.webaccess.common;

/**
 * Holds a value as a string and reads it as a number only when asked.
 */
public class Variable 
{
	public static final int VT_NUMERIC = 0;
	public static final int VT_STRING = 1;
	public static final int VT_DATE = 2;

	private String m_strValue;
	
	public Variable( String s )
	{
		m_strValue = s;
	}
	
	public void setStringValue( String s )
	{
		m_strValue = s;
	}
	
	public String getStringValue()
	{
		return m_strValue;
	}
	
	public String toString()
	{
		return ( getStringValue() );
	}
	
	/**
	 *	Converts the value to a long; throws NumberFormatException
	 *	if it is not a whole number.
	 */
	public long getLongValue()
	{
		return ( new Long( m_strValue ) );
	}
	
	public double getDoubleValue()
	{
		return ( new Double( m_strValue ) );
	}
	
	public boolean isDouble()
	{
		if ( isNumeric() == false )
			return ( false );
		if ( m_strValue.indexOf( '.' ) == -1 )
			return ( false );
		else
			return ( true );
	}
	
	/**
	 * Accepts an optional leading '-', digits and at most one '.'. ".5" and "5." pass; ".", "-",
	 * "-.", "" and "1e3" do not.
	 */
	public boolean isNumeric()
	{
		boolean foundDecimal = false;
		boolean foundDigit = false;
		int strLength = m_strValue.length();
		if ( strLength == 0 )
			return ( false );
		for ( int i = 0; i < strLength; i++ )
		{
			char c = m_strValue.charAt( i );
			// optionally have a leading '-'
			if ( i == 0 && c == '-' )
				;
			else
			if ( c == '.' )
				if ( foundDecimal == true )
					return ( false );
				else
					foundDecimal = true;
			else if ( c > '9' || c < '0' )
				return ( false );
			else
				foundDigit = true;
		}
		if ( foundDigit == false ) // only have ".", "-" or "-.". that is not a number
			return ( false );
		return ( true );
	}
	
	/**
	 *	@return	less than 0 if this < object
	 *			greater than 0 if this > object
	 *			0 if this == object
	 */
	public long compare( Variable object )
	{
		if ( this.isNumeric() == true &&
		     object.isNumeric() == true )
		{
			try
			{
				// Numbers compare by value, so "10" is above "9" although the strings order the
				// other way. Values with a '.' or beyond long range use the double comparison.
				return ( Long.compare( this.getLongValue(), object.getLongValue() ) );
			}
			catch( NumberFormatException nfe )
			{
				double val1 = this.getDoubleValue();
				double val2 = object.getDoubleValue();
				if ( val1 < val2 )
					return ( -1 );
				else
				if ( val1 > val2 )
					return ( 1 );
				return ( 0 );
			}
		}
		// If either side is not numeric, String.compareTo decides.
		return ( getStringValue().compareTo( object.getStringValue() ) );
	}
	
	public static double doArithmetic( Variable v1, char oper, Variable v2 )
	{
		// A null operand counts as 0. A non-numeric operand or an unknown operator gives 0.
		if ( v1 == null )
			v1 = new Variable( "0" );
		if ( v2 == null )
			v2 = new Variable( "0" );
		double result = 0;
		if ( v1.isNumeric() == true && v2.isNumeric() == true )
		{
			if ( oper == '+' )
				result = v1.getDoubleValue() + v2.getDoubleValue();
			else
			if ( oper == '-' )
				result = v1.getDoubleValue() - v2.getDoubleValue();
			if ( oper == '*' )
				result = v1.getDoubleValue() * v2.getDoubleValue();
			else
			if ( oper == '/' )
			{
				double val1 = v1.getDoubleValue();
				double val2 = v2.getDoubleValue();
				// "7" / "2" gives 3.0 and "7.5" / "2" gives 3.75. A whole zero divisor with a
				// whole dividend throws ArithmeticException, while 5.5 / 0 gives Infinity.
				long val1L = (long)val1;
				long val2L = (long)val2;
				// whole numbers use integer division
				if ( val1L == val1 && val2L == val2 )
					result = ( val1L / val2L );
				else
					result = val1 / val2;
			}
			else
			if ( oper == '%' )
				result = v1.getDoubleValue() % v2.getDoubleValue();
		}
		return ( result );
	}
}
