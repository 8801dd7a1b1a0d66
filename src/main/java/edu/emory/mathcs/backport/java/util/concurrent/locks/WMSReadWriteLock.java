/*
 * Adds nothing to ReadWriteLock; VHost declares its application lock with this type.
 */
package edu.emory.mathcs.backport.java.util.concurrent.locks;

public interface WMSReadWriteLock extends ReadWriteLock
{
}
