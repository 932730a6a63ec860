package com.novell.webaccess.common;

import java.io.Serializable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* A provider serves the requests named for it.  ProviderLoader creates it
* with its public no-argument constructor from the class that the
* configuration entry Provider.&lt;name&gt;.class names.  Providers are saved
* with the sessions that time out, so they are Serializable.
*/
public interface Provider extends Serializable
{
    /**
    * Called once, after the provider is constructed.
    */
    public void init(ProviderContext context);

    /**
    * Releases the provider.
    * @param mode 1 at shutdown, 2 when the session times out
    */
    public void destroy(int mode);

    /**
    * Called before service.
    * @return -1 when the request must not go on
    */
    public int preService(HttpServletRequest req, HttpServletResponse res, Properties props);

    /**
    * Serves the request, putting what it answers into props.
    * @return true on success
    */
    public boolean service(HttpServletRequest req, UserInfo userInfo, Properties props);

    /**
    * Called after the answer is rendered.
    */
    public void postService(HttpServletRequest req, Properties props, boolean bSuccess);
}
