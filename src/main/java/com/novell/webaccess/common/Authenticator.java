package com.novell.webaccess.common;

/**
* A provider that can check a user's credentials, as the default provider
* does when a session is let in again with basic authentication.
*/
public interface Authenticator
{
    /**
    * @return true when the user id and password are valid
    */
    public boolean authenticate(String userid, String password);
}
