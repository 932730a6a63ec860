package com.novell.webaccess.common;

import java.util.Hashtable;

/**
* A read/write lock: many readers or one writer.  Both locks may be taken
* again by the thread that holds them; a thread that holds a read lock
* only cannot upgrade it to a write lock.
*/
public class RWLock
{
    /**
    * The number of read locks each reading thread holds.
    */
    private Hashtable m_readers = new Hashtable();

    private Thread m_writer = null;
    private int m_iWriteCount = 0;

    /**
    * Waits until no other thread writes, then takes a read lock.
    */
    public synchronized void lockRead()
    {
        Thread t = Thread.currentThread();
        // An interrupt while waiting is remembered and set again once the lock is taken, so the
        // lock is always taken and the caller still sees the interrupt.
        boolean bInterrupted = false;

        // Readers wait only for a writer that holds the lock, not for one waiting for it.
        while (m_writer != null && m_writer != t)
        {
            try
            {
                wait();
            }
            catch (InterruptedException ie)
            {
                bInterrupted = true;
            }
        }
        Integer count = (Integer)m_readers.get(t);
        m_readers.put(t, new Integer(count == null ? 1 : count.intValue() + 1));
        if (bInterrupted)
            t.interrupt();
    }

    /**
    * Waits until no other thread reads or writes, then takes the write lock.
    * @exception UpgradeNotAllowed the thread holds a read lock only
    */
    public synchronized void lockWrite() throws UpgradeNotAllowed
    {
        Thread t = Thread.currentThread();
        boolean bInterrupted = false;

        // A writer may take read locks and more write locks; only a thread holding read locks
        // alone is refused.
        if (m_writer != t && m_readers.containsKey(t))
            throw new UpgradeNotAllowed();

        // The thread's own read locks, taken while it writes, do not count.
        while ((m_writer != null && m_writer != t) || (m_readers.size() - (m_readers.containsKey(t) ? 1 : 0)) > 0)
        {
            try
            {
                wait();
            }
            catch (InterruptedException ie)
            {
                bInterrupted = true;
            }
        }
        m_writer = t;
        m_iWriteCount++;
        if (bInterrupted)
            t.interrupt();
    }

    /**
    * Releases a lock the current thread holds, a read lock first.
    * @exception LockNotHeld the thread holds no lock
    */
    public synchronized void unlock() throws LockNotHeld
    {
        Thread t = Thread.currentThread();
        Integer count = (Integer)m_readers.get(t);

        // Read locks go first: after lockWrite then lockRead, the first unlock frees the read
        // lock.
        if (count != null)
        {
            if (count.intValue() > 1)
                m_readers.put(t, new Integer(count.intValue() - 1));
            else
                m_readers.remove(t);
        }
        else if (m_writer == t)
        {
            if (--m_iWriteCount == 0)
                m_writer = null;
        }
        else
        {
            throw new LockNotHeld();
        }
        // Wakes every waiter; each checks its own condition again.
        notifyAll();
    }
}
