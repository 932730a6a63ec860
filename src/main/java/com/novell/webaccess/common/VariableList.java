package com.novell.webaccess.common;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Resolves a name against local state, provider and configuration properties, the request and user
 * properties, taking the first source that has it.
 */
public class VariableList {
	
	Hashtable m_locals = new Hashtable();
	Hashtable m_globals = new Hashtable();
	
	Properties m_propUser = null;
	Properties m_propProvider = null;
	Properties m_cfgProperties = null;
	ServletRequest m_request = null;
	ServletRequest m_rootRequest = null;

	/** 
	 * Creates a variable list over the user, provider and configuration
	 * properties and the given request.
	 */
	public VariableList (Properties a_propUser, 
							Properties a_propProvider,
							ServletRequest a_request,
							Properties a_cfgProperties)
	{
		// a_request must be an I18NServletRequest; the cast below throws ClassCastException
		// otherwise.
		m_propUser = a_propUser;
		m_propProvider = a_propProvider;
		m_request = a_request;

		// All local state variables have to be visible to including or
		// forwarded servlets. So we save them to the root request.
		m_rootRequest = ((I18NServletRequest)m_request).getRootHttpServletRequest();
		
		m_cfgProperties = a_cfgProperties;
	}
	
	public VariableList ( ) {
	}	
	
	/**
	 * Takes the caller's locals table itself rather than a copy; used by clone.
	 */
	VariableList (Properties a_propUser, 
						Properties a_propProvider,
						ServletRequest a_request,
						Properties a_cfgProperties,
						Hashtable a_locals) {
		m_request = a_request;
		
		// All local state variables have to be visible to including or
		// forwarded servlets. So we save them to the root request.
		m_rootRequest = ((I18NServletRequest)m_request).getRootHttpServletRequest();

		m_locals = a_locals;
		m_propUser = a_propUser;
		m_propProvider = a_propProvider;
		m_cfgProperties = a_cfgProperties;
	}
	
	public String getHeader( String name) {
		return ((HttpServletRequest)m_request).getHeader(name);
	}

	/**
	 * Stack search order:
	 * 
	 * 1. local variables (local hashtable or request attributes)
	 * 2. provider properties
	 * 3. configuration properties
	 * 4. request parameters
	 * 5. HTTP headers
	 * 6. user/global properties
	 *
	 */
	public synchronized Variable get ( Object key ) {		
		String varName = (String) key;
		Variable theVar = null;
		Object theObject = null;
		
		//
		// Local static variables
		//
		
		if (!BaseServlet.isServletVersionAbove(2, 0)) { // http engine only
			theObject = m_locals.get(key);
			if ( theObject != null ) {
				theVar = (Variable) theObject;
				return theVar;
			}		
		} else if ( m_request != null ) { // servlet engine only	
			// In servlet mode, locals are request attributes, so anything set by an including or
			// forwarding servlet is found here too; a hit ends the search before any property or
			// parameter is consulted.
			theObject = m_request.getAttribute(varName);
			if (theObject != null) {
				if (theObject instanceof Variable) {
					// this is already a Variable object
					theVar = (Variable) theObject;
					return theVar;
				} else {
					// this is NOT a Variable object!?
					// try to translate this into a usable Variable object
					String theString = theObject.toString();
					// A non-Variable attribute is wrapped by its toString value, so callers always
					// get a Variable or null.
					if (theString != null) {
						theVar = new Variable(theString);					
						return theVar;						
					}
				}
			}
		} 
		
		String theString = null;
		
		//
		// Provider properties
		//
		
		theString = m_propProvider.getProperty(varName);
		// get reads the provider and configuration properties without a null check, so both must
		// be set before get is called.
		if (theString != null) {
			theVar = new Variable(theString);
			return theVar;
		}
		// The ".x" form is tried only when the plain name is missing, so a provider entry under
		// the plain name always wins.
		theString = m_propProvider.getProperty( varName + ".x");
		if (theString != null) {
			theVar = new Variable(theString);
			return theVar;
		}

		//
		// Configuration properties
		//

		theString = m_cfgProperties.getProperty(varName);
		if (theString != null) {
			theVar = new Variable(theString);
			return theVar;		
		}
		
		//
		// Request parameters
		//
		
		if ( m_request != null) {
			theString = m_request.getParameter(varName);
			if (theString != null) {
				theVar = new Variable(theString);
				return theVar;
			}
			theString = m_request.getParameter(varName+".x"); // for images
			if (theString != null) {
				theVar = new Variable(theString);
				return theVar;
			}		
		}
				
		//
		// HTTP headers
		//

		try {
			if ( m_request != null) {
				// A request that is not an HttpServletRequest throws here; the catch skips headers
				// and the search continues with user properties.
				theString = ((HttpServletRequest) m_request).getHeader(varName);
				if (theString != null) {
					theVar = new Variable(theString);
					return theVar;
				}
			}			
		} catch (ClassCastException cce) {
			// continue normal execution
		}
		
		//
		// User/global properties
		//
		
		if ( m_propUser != null) {
			theString = m_propUser.getProperty(varName);
			if (theString != null) {
				theVar = new Variable(theString);
				return theVar;
			}
		}			
				
		// 
		// if we got here, we have nothing
		//
		
		return null;
	}

	public synchronized void put ( Object key, Variable value) {
		if ( !BaseServlet.isServletVersionAbove(2, 0) ) {
			// http engine only -> all variables saved in local hashmap
			m_locals.put(key, value);
		} else { // servlet engine only
			// The value is written to both requests, but get reads only m_request; the root copy
			// serves other servlets in the chain.
			m_request.setAttribute((String)key, value);
			// all local state variables have to be visible to including or
			// forwarded servlets. So we save them to the root request, too.
			m_rootRequest.setAttribute((String)key, value);
		}
	}

	// Syntax: vars.putGlobal( ( Object ) "{variable-name}", (Variable) variableObjectOfDataSet)
	public synchronized void putGlobal(Object key, Variable value) {
		// Only the string value is kept, and the user properties are searched last in get, so a
		// local, provider, configuration, parameter or header value of the same name hides it.
		m_propUser.put(key, value.getStringValue());
	}
	
	public String toString( ) {
		StringBuffer outSb = new StringBuffer(500);
		String sKey, sValue;
		Variable vValue = null;
		Vector keysVector = new Vector(100, 20);
   
		Enumeration e = m_locals.keys();
		Object aKeyObject = null;
		
		//
		// Local variables
		//
		
		if (!BaseServlet.isServletVersionAbove(2, 0)) { // http engine only
			
			outSb.append("\n============ Local variables ============\n");
			while ( e.hasMoreElements() ) {
				sKey = ( String ) e.nextElement();
				keysVector.addElement(sKey);
			}			

			sortStringVector(keysVector);
			for (e = keysVector.elements(); e.hasMoreElements(); ) {
				sKey = ( String ) e.nextElement();
				// In http-engine mode get returns the entry from m_locals itself, since locals are
				// searched first.
				vValue = get(sKey);
				outSb.append( sKey + "=" + vValue.getStringValue() + "\n");
			}
			// keysVector is reused for every section, so it must be emptied here or the next
			// section would also sort and look up these keys.
			keysVector.removeAllElements();
			
		} else if (m_request != null) {  // servlet engine only
			Enumeration eAttributes = m_request.getAttributeNames();
			outSb.append("\n============ Local variables ============\n");
			while ( eAttributes.hasMoreElements() ) {
				sKey = ( String ) eAttributes.nextElement();
				keysVector.addElement(sKey);
			}
			
			sortStringVector(keysVector);
			for (e = keysVector.elements(); e.hasMoreElements(); ) {
				sKey = ( String ) e.nextElement();
				sValue = m_request.getAttribute(sKey).toString();
				outSb.append( sKey + "=" + sValue + "\n");
			}
			keysVector.removeAllElements();
		}

		//
		// Provider properties
		//
		
		if (m_propProvider != null) {
			Enumeration ePP = m_propProvider.propertyNames();
			outSb.append("\n\n======= Provider variables =======\n");
			while ( ePP.hasMoreElements() ) {
				sKey = ( String )ePP.nextElement();
				keysVector.addElement(sKey);
			}
			
			sortStringVector(keysVector);
			for (ePP = keysVector.elements(); ePP.hasMoreElements(); ) {
				sKey = ( String ) ePP.nextElement();
				sValue = m_propProvider.getProperty( sKey );	
				outSb.append( sKey + "=" + sValue + "\n");
			}
			keysVector.removeAllElements();
		}		
		
		//
		// Configuration properties
		//

		if (m_cfgProperties != null) {
			Enumeration eCC = m_cfgProperties.propertyNames();
			outSb.append("\n\n======= Configuration variables =======\n");
			while ( eCC.hasMoreElements() ) {
				// A key is dropped if it contains any of the six listed spellings; the provider,
				// parameter, header and user sections are printed without this filter.
				sKey = ( String )eCC.nextElement();
				// Suppress passwords, however does not suppress passwords in the URL
				// -> goal: no accidental revealing
				if ( ( sKey.indexOf("password")==-1 ) &&
						( sKey.indexOf("Password")==-1 ) &&
						( sKey.indexOf("PASSWORD")==-1 ) &&
						( sKey.indexOf("PWD")==-1 ) &&
						( sKey.indexOf("Pwd")==-1 ) &&
						( sKey.indexOf("pwd")==-1 ) ) {
					keysVector.addElement(sKey);	
				}
			}
			
			sortStringVector(keysVector);
			for (eCC = keysVector.elements(); eCC.hasMoreElements(); ) {
				sKey = ( String ) eCC.nextElement();
				sValue = m_cfgProperties.getProperty( sKey );	
				outSb.append( sKey + "=" + sValue + "\n");
			}
			keysVector.removeAllElements();
		}		
		
		//
		// HTTP request params
		//

		if (m_request != null) {
			Enumeration ePR = m_request.getParameterNames();
			outSb.append("\n======== HTTP request parameters ========\n");
			while ( ePR.hasMoreElements() ) {
				sKey = ( String ) ePR.nextElement();
				keysVector.addElement(sKey);
			}			
			
			sortStringVector(keysVector);
			for (ePR = keysVector.elements(); ePR.hasMoreElements(); ) {
				sKey = ( String ) ePR.nextElement();
				sValue = m_request.getParameter( sKey );
				outSb.append( sKey + "=" + sValue + "\n");
			}
			keysVector.removeAllElements();
			
			//
			// HTTP request headers
			//
			
			try {
				HttpServletRequest hsrRequest = (HttpServletRequest)m_request;
				Enumeration ePRH = hsrRequest.getHeaderNames();
				outSb.append("\n======== HTTP request headers ========\n");
				while ( ePRH.hasMoreElements() ) {
					sKey = ( String ) ePRH.nextElement();
					keysVector.addElement(sKey);	
				}
				
				sortStringVector(keysVector);
				for (ePRH = keysVector.elements(); ePRH.hasMoreElements(); ) {
					sKey = ( String ) ePRH.nextElement();
					sValue = hsrRequest.getHeader( sKey );
					outSb.append( sKey + "=" + sValue + "\n");
				}
				keysVector.removeAllElements();
				
			} catch (ClassCastException cce) {
				// ignore... do nothing... just continue
			} 		
		}		
	
		//
		// User/global properties
		//
		
		if (m_propUser != null) {
			Enumeration eUC = m_propUser.propertyNames();
			outSb.append("\n\n======= User/Global variables =======\n");
			while ( eUC.hasMoreElements() ) {
				sKey = ( String )eUC.nextElement();				
				keysVector.addElement(sKey);	
			}
			
			sortStringVector(keysVector);
			for (eUC = keysVector.elements(); eUC.hasMoreElements(); ) {
				sKey = ( String ) eUC.nextElement();
				sValue = m_propUser.getProperty( sKey );
				outSb.append( sKey + "=" + sValue + "\n");
			}
			keysVector.removeAllElements();
		}		
		
		return new String(outSb);
	}
	// This method sorts a vector of strings in ascending order (bubble sort)
	public static void sortStringVector (Vector sortThis) {
		String oneElement = null;
		String theNext = null;
		
		// Passes repeat until one makes no swap; with zero or one element the loop body never runs
		// and a single pass ends it. Example: [b, a, c] becomes [a, b, c] after one pass, and a
		// second pass confirms it. Every element must be a non-null String, and compareTo orders
		// by character code, so "Z" sorts before "a".
		int nrOfElements = sortThis.size();
		boolean elementsSwapped = false;
		
		do {
			elementsSwapped = false;
			for (int i=0; i<nrOfElements-1; i++) {
				oneElement = (String)sortThis.elementAt(i);
				theNext = (String)sortThis.elementAt(i+1);
				if (oneElement.compareTo(theNext)>0) {
					sortThis.setElementAt(theNext, i);
					sortThis.setElementAt(oneElement, i+1);
					elementsSwapped = true;
				}
			}
		} while (elementsSwapped);
	}
	
	public Object clone( ) {
		// The clone shares this list's locals table, properties and request by reference, so a put
		// on either list in http-engine mode is seen by both.
		return new VariableList( m_propUser, m_propProvider, m_request, m_cfgProperties, m_locals );
	}	
}
