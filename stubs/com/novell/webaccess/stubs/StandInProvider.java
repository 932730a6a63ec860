package com.novell.webaccess.stubs;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.novell.webaccess.common.Authenticator;
import com.novell.webaccess.common.Provider;
import com.novell.webaccess.common.ProviderContext;
import com.novell.webaccess.common.UserInfo;

/**
* STAND-IN for the back-end provider (the default provider "GWAP", which
* ProviderLoader falls back to and BaseServlet asks to authenticate), which
* is not part of this project.  It keeps no mailbox: a login succeeds when
* User.id and User.password are both non-empty, and a logout succeeds.
*/
public class StandInProvider implements Provider, Authenticator
{
    public void init(ProviderContext context)
    {
    }

    public void destroy(int mode)
    {
    }

    public int preService(HttpServletRequest req, HttpServletResponse res, Properties props)
    {
        return 0;
    }

    /**
    * Serves User.Login (records User.id for the pages) and User.Logout;
    * any other action fails.
    */
    public boolean service(HttpServletRequest req, UserInfo userInfo, Properties props)
    {
        String action = req.getParameter("action");

        if ("User.Login".equals(action))
        {
            String userid = req.getParameter("User.id");
            if (!authenticate(userid, req.getParameter("User.password")))
                return false;
            userInfo.setProperty("User.id", userid);
            return true;
        }
        return "User.Logout".equals(action);
    }

    public void postService(HttpServletRequest req, Properties props, boolean bSuccess)
    {
    }

    /**
    * @return true when both the user id and the password are non-empty
    */
    public boolean authenticate(String userid, String password)
    {
        return userid != null && userid.length() != 0
            && password != null && password.length() != 0;
    }
}
