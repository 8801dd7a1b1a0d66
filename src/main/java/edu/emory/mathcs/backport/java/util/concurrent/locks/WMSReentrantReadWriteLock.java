/*
 * Reentrant read-write lock that also counts as a WMSReadWriteLock, which is how VHost constructs
 * its application lock.
 */
package edu.emory.mathcs.backport.java.util.concurrent.locks;

public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
}
