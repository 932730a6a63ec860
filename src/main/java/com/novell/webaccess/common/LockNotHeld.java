package com.novell.webaccess.common;

/**
* Thrown when a thread releases a lock it does not hold.
*/
public class LockNotHeld extends Exception
{
    /**
     * Thrown by RWLock.unlock when the thread holds neither kind of lock.
     */
    public LockNotHeld()
    {
        super();
    }
}
