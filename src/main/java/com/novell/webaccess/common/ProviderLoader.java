package com.novell.webaccess.common;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
* Provider loader loads provider classes named in the configuration,
* creates provider instances and keeps the context of each provider.
*/
public class ProviderLoader extends ClassLoader
{
	/**
	 * Shared by all loader instances. loadProvider holds it while it fills the class cache and
	 * creates providers.
	 */
	private static Object sm_syncObject = new Object();
	/**
	 * Set once the web-app session class has been checked for setAttribute(String, Object).
	 * sm_bCallSetAttr keeps the outcome for every later provider.
	 */
	protected static boolean sm_bCheckedSetAttr = false;
	protected static boolean sm_bCallSetAttr = true;
	
	// maps from a Provider to its associated ProviderContext
	private static Hashtable sm_providerContexts	= null;
	
	private Log					m_log				= null;
	private String				m_sDefaultProvider	= null;
	private Properties			m_propsConfig		= null;
	private Hashtable			m_providerData		= null;
	private ServletContext		m_servletContext 	= null;
	private HttpServlet			m_servlet			= null;
	
	
	/**
	 * Every lookup goes to the loader that defined ProviderLoader. When that is the bootstrap
	 * loader, getClassLoader() returns null and the system loader is used instead.
	 */
	public Class loadClass(String name, boolean bResolve) throws ClassNotFoundException
	{
		Class c = null;
		
		// first try using the same loader that we were loaded with
		ClassLoader classLoader = getClass().getClassLoader();
		
		if (classLoader == null)
		{
			// it is possible that the provider loader is loaded by the system loader, so
			// use it next
			c = findSystemClass(name);
		}
		else
		{
			c = classLoader.loadClass(name);
		}
		
		return c;
	}
	
	
	/**
	 * Can run more than once. Each call replaces the class cache, so every provider class is
	 * looked up again on the next loadProvider. Each call also refreshes the configuration data of
	 * providers already loaded. propsConfig must not be null, and a null context, servlet or log
	 * keeps the previous value.
	 */
	public void init(Properties propsConfig, Log log, 
					 ServletContext ctxApl, HttpServlet servlet)
	{
		if (ctxApl != null)
			m_servletContext = ctxApl;
			
		if (servlet != null)
			m_servlet = servlet;
			
		// initialize members
		if (m_providerData==null)
			m_providerData = new Hashtable();
			
		if (sm_providerContexts==null)
			sm_providerContexts = new Hashtable();
		
		// The key "_ClassCache_" does not start with "_Provider_", so the loop below skips it.
		m_providerData.put("_ClassCache_", new Hashtable()); // create a hashtable to house class definitions
		
		// we need a log to complain about things
		if (log!=null)
			m_log = log;	
		
		// parse the provider configuration properties
		m_propsConfig = propsConfig;
		
		m_sDefaultProvider = (String)m_propsConfig.get("Provider.default");
		
		if (m_sDefaultProvider == null)
		{
			// default to GWAP if not set explicitly
    		m_sDefaultProvider = "GWAP";
		}

		// walk the provider data looking for already loaded providers
		// (entries with a key of the form _Provider_X) and refresh their
		// configuration data from the configuration properties
		String strEntry = null;
		Object objContext = null;
		
		Enumeration list = m_providerData.keys();
		while(list.hasMoreElements())
		{
			strEntry = (String)list.nextElement();
			
			// "_Provider_" is 10 characters, so substring(10) turns "_Provider_GWAP" into "GWAP".
			// Refreshing only puts entries, so keys dropped from the configuration stay in the
			// context.
			if (strEntry.startsWith("_Provider_"))
			{
				// get the provider class context
				if ((objContext = m_providerData.get(strEntry))!= null)
				{
					ProviderClassContext classContext = (ProviderClassContext)objContext;
					
					// initialize the provider class 
					initializeProviderData(strEntry.substring(10) /*ProviderName*/, classContext, m_propsConfig);				
				}
			}
		} // end while (list of providers)		
	} // init()
	
		
	public String getDefaultProviderName()
	{
		return m_sDefaultProvider;
	}
	
	/**
	 * Keyed by provider instance in a map shared by all loaders. An entry stays until
	 * removeProviderContext is called for that provider.
	 */
	public static ProviderContext getProviderContext(Provider p)
	{
		return (ProviderContext)sm_providerContexts.get(p);
	}

	public static ProviderContext removeProviderContext(Provider p)
	{
		return (ProviderContext)sm_providerContexts.remove(p);
	}
	
	/**
	* loadProvider checks the session for the given provider.
	* if the provider is not there, this method loads
	* the provider class (if it exists), constructs and initializes
	* the provider.
	*/
	public Provider loadProvider(String strProvider, Session session, HttpServletRequest request)
	{
		// Returns the provider already stored in the session under its name, or loads, constructs
		// and initializes one. Returns null when the configuration has no class entry or a step
		// fails. Exceptions are logged or printed rather than passed to the caller.
		Provider provider = null;
		Hashtable classes = null;
		String strClass = null;
				
		try
		{
			// sanity checks
			if (strProvider == null || strProvider.length() == 0)
				strProvider = m_sDefaultProvider;
		
			// see if the provider is in the list
			if ((provider = (Provider)session.getValue(strProvider)) == null )
			{
				// look for a configuration entry that corresponds to the provider
				String strClassEntry = new StringBuffer().append("Provider.").append(strProvider).append(".class").toString();
				
				// The class name comes from "Provider.<name>.class", for example
				// "Provider.GWAP.class".
				if ((strClass = m_propsConfig.getProperty(strClassEntry))==null)
				{
					logError("Loader.missingCfgEntry", strProvider, null, null, null, null, null);
				}
				else
				{
					// The class cache, the "_Provider_" entries and the setAttribute check in
					// initProvider are all reached under this lock.
					synchronized (sm_syncObject)
					{
						// class cache maps provider to actual class -- USE
						// THIS INFO FIRST!
						classes = (Hashtable)m_providerData.get("_ClassCache_");
						
						Class providerClass = (Class)classes.get(strProvider);
											
						if (providerClass==null)
						{
							// if the provider class has not been found yet, attempt to load it
							try
							{																			
								// A newly loaded class gets a fresh ProviderClassContext filled
								// from configuration. A cached class reuses the existing one.
								if ((providerClass = loadClass(strClass, true)) != null)
								{
									// put the providerClass in the cache
									classes.put(strProvider, providerClass);
												
									// construct a context
									ProviderClassContext classContext = new ProviderClassContext(strProvider, m_servletContext, m_servlet);
									
									// initialize the provider class from config data
									initializeProviderData(strProvider, classContext, m_propsConfig);
																							
									// keep the provider class context in the provider data
									m_providerData.put("_Provider_" + strProvider, classContext);
									
									logVerbose("Loader.providerLoaded", strClass, null, null, null, null, null);
								} // if there is a class file to load...
							}
							catch (ClassNotFoundException eClassNotFound)
							{		
								logError("Loader.classNotFound", strClass, null, null, null, null, null);
								eClassNotFound.printStackTrace();	
							}
							catch (Exception e)
							{
								logError("Loader.failure", strClass, null, null, null, null, null);
								e.printStackTrace();
							}						
						} // if provider class is not present
							
						if (providerClass != null)
						{
							// found the class and it is cached -- do something productive with it
							try
							{
								// Needs a public no-argument constructor, since getConstructor
								// finds public ones only. The empty array passes zero arguments.
								Class classes_noargs[] = new Class[0];

								// construct an instance of the provider
								Constructor constructor = providerClass.getConstructor(classes_noargs);
								// The provider is initialized before it is stored in the session,
								// so a later request that finds it there gets an initialized
								// instance. It is registered both by name and through addProvider.
								provider = (Provider) constructor.newInstance(new Class [] {});
								
								// initialize the provider
								initProvider(strProvider, provider, session, request, m_log);
								
								// put the provider in the hashtable of providers (old)
								session.putValue(strProvider, provider);
								
								// put the provider in the vector of providers (new)
								
								session.addProvider(strProvider, provider);
							}
							catch (NoSuchMethodException e)
							{
								logError("Loader.missingMethod", strClass, null, null, null, null, null);
								e.printStackTrace();
							}
							catch (InstantiationException e)
							{
								logError("Loader.noInstantiation", strClass, null, null, null, null, null);
								e.printStackTrace();
							}
							catch (IllegalAccessException e)
							{
								logError("Loader.noConstructorAccess", strClass, null, null, null, null, null);
								e.printStackTrace();
							}
							catch (IllegalArgumentException e)
							{
								logError("Loader.badConstructorArg", strClass, null, null, null, null, null);
								e.printStackTrace();
							}
							catch (InvocationTargetException e)
							{
								logError("Loader.constructorException", strClass, null, null, null, null, null);
								((Exception) e.getTargetException()).printStackTrace();
							}
						} // if provider class is present
					} // synchronized						
				} // strClass is not null
			} // if provider is in the list of providers			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			provider = null;	// e.g. initProvider failed: the provider is neither initialized nor stored
		}
		
		return provider;
	}  // loadProvider()	
	
	
	/**
	* initProvider builds the ProviderContext for a newly constructed provider,
	* registers it and initializes the provider with it
	*/
	void initProvider(String strProvider, Provider provider,
						Session session, HttpServletRequest request, Log log)
	{							
		// put the session into the webapp session, which keeps it accessible
		Object objWebAppSession=null;
		// Any failure here is swallowed, including a request that is not an I18NServletRequest.
		// The provider is still initialized, only without the session stored in the web-app
		// session.
		try			
		{
			objWebAppSession = ((I18NServletRequest)request).getWebAppSession();
			
			// Runs once per load of this class. It covers session objects that lack
			// setAttribute(String, Object), and for those the store is skipped.
			if (sm_bCheckedSetAttr==false)
			{
				try 
				{
					Class cls = objWebAppSession.getClass();					
					Class params[] = new Class[2];
					params[0] = Class.forName("java.lang.String");
					params[1] = Class.forName("java.lang.Object");
					cls.getMethod("setAttribute", params);
					sm_bCallSetAttr = true;
				}
				catch (NoSuchMethodException e)
				{
					sm_bCallSetAttr = false;
				}
				
				sm_bCheckedSetAttr = true; // never execute the above reflection again
			}
			
			if (sm_bCallSetAttr)
			{
				HttpSession httpSession = (HttpSession)objWebAppSession;
				httpSession.setAttribute("WebAccessSession", session);
			}
		}
		catch (Exception e)
		{
		}
			
		// get OS from providers userinfo
		Properties providerUserprops= ((UserInfo)session.getValue("USER")).getProperties();	
		String providerOS = (String) providerUserprops.get("Browser.os");
		
		// initialize the provider
		I18NLocale UILocale = null;
		// Either locale is null when it is absent from the session, and it is passed on as is.
		I18NLocale BrowserLocale = null;
						
		// get the locale and character set for generating localized string
		UILocale = (I18NLocale)session.getValue("UILocale");

		// get the locale and character set for generating localized string to be rendered on the browser
		BrowserLocale = (I18NLocale)session.getValue("BrowserLocale");
		
		// The context is registered before provider.init runs, so code inside init can already
		// find it through getProviderContext.
		ProviderContext context = null;
		// Relies on the "_Provider_<name>" entry that loadProvider made when it loaded the class.
		ProviderClassContext classContext = 
			(ProviderClassContext)m_providerData.get("_Provider_" + strProvider);
		
		// construct a ProviderContext instance
		context = new ProviderContext(classContext, session, UILocale, BrowserLocale, providerOS, m_propsConfig, log);			
			
		// put the ProviderContext object in the hashtable that maps the provider to the context
		sm_providerContexts.put(provider, context);
			
		// initialize the provider with operational info and config data
		provider.init(context);				
	}
	
	
	/**
	* initializeProviderData trawls the configuration data for the provider to
	* find any relevant provider configuration data and puts it in the provider
	* context
	*/
	private void initializeProviderData(String				strProvider, 
	                                    ProviderClassContext 	context,
										Properties			configProps)
	{
		// build an identifier tag for the provider's entries
		String strTag = new StringBuffer().append("Provider.").append(strProvider).append(".").toString();
		
		// enumerate the configuration space, looking for any property that has the given identifier tag			
		// get the list of property names
		Enumeration list = configProps.keys();
		Object objVal = null;
		String strName = null;
		while(list.hasMoreElements())
		{
			// for each config data entry
			strName = (String)list.nextElement();
						
			// The tag keeps its trailing dot, so "Provider.GWAP." does not match
			// "Provider.GWAP2.class". Matching keys are stored whole. keys() ignores the
			// Properties defaults table.
			if (strName.startsWith(strTag))
			{
				objVal = configProps.get(strName);
				
				// add provider data to the context
				context.put(strName, objVal);	
			} // if the name starts with the provider tag
		} // for each entry in config data		
	}
	
	
	/**
	* logError logs error related to loading providers
	*/	
	private void logError(String strResourceID, String strParm0, String strParm1, String strParm2, 
						  String strParm3, String strParm4, String strParm5)
	{
		// guard against no log
		if (m_log == null)
			return;
				
		// package the provider parm into an array
		String[] rgstrParms = new String[6];
		// Six slots let the resource pattern use {0} to {5}. MessageFormat prints a null argument
		// as "null".
		rgstrParms[0] = strParm0;
		rgstrParms[1] = strParm1;
		rgstrParms[2] = strParm2;
		rgstrParms[3] = strParm3;
		rgstrParms[4] = strParm4;
		rgstrParms[5] = strParm5;
								
		// get the resource string		
		String strMsg = MessageFormat.format(
								I18NPropertyBundle.getI18NPropertyBundle("com.novell.webaccess.common.ProviderResources", m_log.getI18NLocale()).getProperty(strResourceID), 
								rgstrParms);		
		// logVerbose differs only in the two trailing arguments it passes to logMessage.
		m_log.logMessage(strMsg, "PROVIDER", null, null, 2, 1);		
	}	
	
	/**
	* logVerbose logs occurrence of loading providers
	*/
	private void logVerbose(String strResourceID, String strParm0, String strParm1, String strParm2, 
								String strParm3, String strParm4, String strParm5)
	{
    	// guard against no log
    	if (m_log == null)
    		return;
    		
    	// package the provider parm into an array
    	String[] rgstrParms = new String[6];
    	
    	rgstrParms[0] = strParm0;
    	rgstrParms[1] = strParm1;
    	rgstrParms[2] = strParm2;
    	rgstrParms[3] = strParm3;
    	rgstrParms[4] = strParm4;
    	rgstrParms[5] = strParm5;
    	
    	// get the resource string		
		String strMsg = MessageFormat.format(
    	                        I18NPropertyBundle.getI18NPropertyBundle("com.novell.webaccess.common.ProviderResources", m_log.getI18NLocale()).getProperty(strResourceID), 
                                rgstrParms);		
    	m_log.logMessage(strMsg, "PROVIDER", null, null, 0, 2);				
	}

}
