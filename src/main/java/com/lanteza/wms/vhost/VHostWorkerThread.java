/*
 * Thread that runs the given Runnable under the given name and also stores an application instance
 * set through setAppInstance.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.application.IApplicationInstance;

public class VHostWorkerThread extends Thread
{
	private IApplicationInstance appInstance = null;

	public VHostWorkerThread(Runnable runnable, String name)
	{
		super(runnable, name);
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
}
