/*
 * Holds the keystore path and password, keystore type, SSL protocol and key-manager algorithm,
 * with no setters. The defaults are JKS, TLS and SunX509.
 */
package com.lanteza.wms.vhost;

public class HostPortSSLConfig
{
	private String keyStorePath = null;
	private String keyStorePass = null;
	private String keyStoreType = "JKS";
	private String SSLProtocol = "TLS";
	private String algorithm = "SunX509";

	public HostPortSSLConfig(String keyStorePath, String keyStorePass, String keyStoreType, String SSLProtocol, String algorithm)
	{
		this.keyStorePath = keyStorePath;
		this.keyStorePass = keyStorePass;
		// Null arguments keep those defaults, so a config that omits KeyStoreType still gets JKS.
		// Path and password have no default and may stay null.
		if (keyStoreType != null)
			this.keyStoreType = keyStoreType;
		if (SSLProtocol != null)
			this.SSLProtocol = SSLProtocol;
		if (algorithm != null)
			this.algorithm = algorithm;
	}

	public String getKeyStorePath()
	{
		return keyStorePath;
	}

	public String getKeyStorePass()
	{
		return keyStorePass;
	}

	public String getKeyStoreType()
	{
		return keyStoreType;
	}

	public String getSSLProtocol()
	{
		return SSLProtocol;
	}

	public String getAlgorithm()
	{
		return algorithm;
	}
}
