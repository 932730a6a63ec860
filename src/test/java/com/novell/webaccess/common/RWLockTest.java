/*
 * Exercises RWLock with real threads: two readers hold it at once, and a writer blocks until both
 * let go. On a single thread, a reader asking for the write lock and an unlock with nothing held
 * must each throw. Every wait has a timeout, so a lock that never frees fails the test instead of
 * hanging it.
 */
package com.novell.webaccess.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RWLockTest
{
    /**
     * The thread takes a read lock, counts down held, and keeps the lock until release opens; an
     * exception from the wait just ends the thread, leaving the lock held.
     */
    private Thread runReader(final RWLock lock, final CountDownLatch held, final CountDownLatch release)
    {
        Thread t = new Thread()
        {
            public void run()
            {
                lock.lockRead();
                held.countDown();
                try
                {
                    release.await();
                    lock.unlock();
                }
                catch (Exception e)
                {
                }
            }
        };
        t.start();
        return t;
    }

    @Test
    public void readersShareAndWriterWaitsForThem() throws Exception
    {
        final RWLock lock = new RWLock();
        CountDownLatch held = new CountDownLatch(2);
        CountDownLatch release = new CountDownLatch(1);
        runReader(lock, held, release);
        runReader(lock, held, release);
        assertTrue("two readers hold the lock together", held.await(5, TimeUnit.SECONDS));

        final CountDownLatch written = new CountDownLatch(1);
        Thread writer = new Thread()
        {
            public void run()
            {
                try
                {
                    lock.lockWrite();
                    written.countDown();
                    lock.unlock();
                }
                catch (Exception e)
                {
                }
            }
        };
        writer.start();
        // The writer must still be blocked after 300 ms while both readers hold the lock; opening
        // release lets both readers unlock, and only then may the writer get in.
        assertFalse("the writer waits for the readers", written.await(300, TimeUnit.MILLISECONDS));
        release.countDown();
        assertTrue(written.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void readerCannotUpgradeAndUnlockNeedsALock() throws Exception
    {
        RWLock lock = new RWLock();
        lock.lockRead();
        try
        {
            // Asking for the write lock while holding a read lock must throw UpgradeNotAllowed;
            // reaching fail means the upgrade was granted.
            lock.lockWrite();
            fail("upgrade allowed");
        }
        catch (UpgradeNotAllowed e)
        {
        }
        lock.unlock();
        try
        {
            lock.unlock();
            fail("unlock without a lock");
        }
        catch (LockNotHeld e)
        {
        }
    }
}
