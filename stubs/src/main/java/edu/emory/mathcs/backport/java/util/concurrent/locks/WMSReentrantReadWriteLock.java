// Small stand-in for the library type edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock: only the members called by the project, own code written from its callers.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

/**
 * Reentrant read/write lock of the backport library, under the server's lock interface.
 */
public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
	private static final long serialVersionUID = 1L;

	public WMSReentrantReadWriteLock()
	{
		super();
	}
}
