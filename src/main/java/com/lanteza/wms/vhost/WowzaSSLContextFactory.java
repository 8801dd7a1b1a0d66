/*
 * Builds a server-side SSLContext. The keystore file is loaded with the password, and a key
 * manager factory of the named algorithm is initialized from that keystore with the same password.
 * The context for the named protocol is then initialized with those key managers and the
 * platform's default trust managers and random source.
 */
package com.lanteza.wms.vhost;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WowzaSSLContextFactory
{
	public static SSLContext createServerContext(String keyStorePath, String keyStorePass, String keyStoreType, String SSLProtocol, String algorithm) throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance(keyStoreType);
		FileInputStream in = new FileInputStream(keyStorePath);
		try
		{
			keyStore.load(in, keyStorePass == null ? null : keyStorePass.toCharArray());
		}
		finally
		{
			in.close();
		}

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
		kmf.init(keyStore, keyStorePass == null ? null : keyStorePass.toCharArray());

		SSLContext sslContext = SSLContext.getInstance(SSLProtocol);
		sslContext.init(kmf.getKeyManagers(), null, null);
		return sslContext;
	}
}
