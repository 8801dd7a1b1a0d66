/*
 * Holds one listening endpoint: the bind address, port, processor count, SSL factory class name
 * and SSL settings, and the HTTP providers served on it. A null address stands for all interfaces
 * and prints as *. configureSocketAcceptor applies fixed socket options to a MINA acceptor
 * configuration.
 */
package com.lanteza.wms.vhost;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

import com.lanteza.wms.http.IHTTPProvider;

public class HostPort
{
	private InetAddress address = null;
	private int port = 0;
	private int processorCount = 1;
	private String sslFactoryClass = "";
	private HostPortSSLConfig SSLConfig = null;
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();

	public HostPort(InetAddress address, int port)
	{
		this.address = address;
		this.port = port;
	}

	public HostPort(InetAddress address, int port, int processorCount, String sslFactoryClass, HostPortSSLConfig SSLConfig, List<IHTTPProvider> httpProviders)
	{
		// Chains to the two-argument constructor. The provider list is stored as the same
		// reference, so later changes by the caller show here.
		this(address, port);
		this.processorCount = processorCount;
		this.sslFactoryClass = sslFactoryClass;
		this.SSLConfig = SSLConfig;
		this.httpProviders = httpProviders;
	}

	public void configureSocketAcceptor(SocketAcceptorConfig conn)
	{
		// Address reuse lets a restarted server bind a port that is still in TIME_WAIT.
		// disconnectOnUnbind false keeps open sessions when the acceptor unbinds, and TCP_NODELAY
		// sends small writes without the Nagle delay.
		conn.setReuseAddress(true);
		conn.setDisconnectOnUnbind(false);
		conn.getSessionConfig().setTcpNoDelay(true);
	}

	public InetAddress getAddress()
	{
		return address;
	}

	public String getAddressRawStr()
	{
		// Returns null for the wildcard address, while toString shows * instead.
		return address == null ? null : address.getHostAddress();
	}

	public int getPort()
	{
		return port;
	}

	public int getProcessorCount()
	{
		return processorCount;
	}

	public String getSslFactoryClass()
	{
		return sslFactoryClass;
	}

	public HostPortSSLConfig getSSLConfig()
	{
		return SSLConfig;
	}

	public List<IHTTPProvider> getHttpProviders()
	{
		return httpProviders;
	}

	public String toString()
	{
		return (address == null ? "*" : address.getHostAddress()) + ":" + port;
	}
}
