package com.lanteza.wms.vhost;

import com.lanteza.wms.client.ConnectionCounter;

public interface IVHost
{
	public String getName();

	public String getHomePath();

	public ConnectionCounter getConnectionCounter();

	public boolean isSuspended();

	public void suspendAllHostPorts();

	public void unbindAllHostPorts();
}
