/*
 * Minimal contract for a named application that hands out its instances by name.
 */
package com.lanteza.wms.application;

public interface IApplication
{
	public String getName();

	public IApplicationInstance getAppInstance(String appInstanceName);
}
