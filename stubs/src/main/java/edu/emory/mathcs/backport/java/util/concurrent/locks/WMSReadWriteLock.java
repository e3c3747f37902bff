// Small stand-in for the library type edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock: only the members called by the project, own code written from its callers.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

/**
 * Read/write lock as used by the server: the backport ReadWriteLock (readLock()/writeLock()).
 */
public interface WMSReadWriteLock extends ReadWriteLock
{
}
