/*
 * Reads the server XML configuration through DOM helpers and applies it to a Server. It sets the
 * command-interface host port, JMX remote settings, thread-pool sizes, user agents, listener
 * classes and typed properties. getElement looks only at direct children, while getElements
 * searches all descendants. Both, like getText, accept a null parent, so callers can chain lookups
 * of optional sections. loadConfigFile catches every exception and logs it, so a failure partway
 * leaves in place the settings applied before it. Providers and listeners are created by
 * reflection from class names in the file.
 */
package com.lanteza.wms.util;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortSSLConfig;

public class ServerUtils
{
	public static Element loadXML(String url) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Turns off the parser feature that loads external DTDs, so a document that references a
		// DTD parses without fetching it.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document document = factory.newDocumentBuilder().parse(url);
		return document.getDocumentElement();
	}

	public static List<Element> getElements(Element parent, String name)
	{
		List<Element> ret = new ArrayList<Element>();
		if (parent == null)
			return ret;
		// getElementsByTagName matches descendants at any depth, in document order, unlike
		// getElement.
		NodeList nodes = parent.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++)
			ret.add((Element) nodes.item(i));
		return ret;
	}

	public static Element getElement(Element parent, String name)
	{
		if (parent == null)
			return null;
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			// Returns the first direct child with this name, and later duplicates are ignored.
			if (node instanceof Element && node.getNodeName().equals(name))
				return (Element) node;
		}
		return null;
	}

	public static String getText(Element parent, String name, String defaultValue)
	{
		Element elem = getElement(parent, name);
		if (elem == null)
			return defaultValue;
		String value = elem.getTextContent().trim();
		// Whitespace-only text counts as absent, so an empty <Port/> falls back to the default.
		return value.length() == 0 ? defaultValue : value;
	}

	public static HostPort loadHostPort(Element hostPortElem) throws Exception
	{
		// A missing IpAddress, or *, means any address and becomes a null InetAddress below. A
		// non-numeric Port or ProcessorCount throws to the caller.
		String address = getText(hostPortElem, "IpAddress", "*");
		int port = Integer.parseInt(getText(hostPortElem, "Port", "0"));
		int processorCount = Integer.parseInt(getText(hostPortElem, "ProcessorCount", "1"));

		HostPortSSLConfig SSLConfig = null;
		// SSL settings exist only when an SSLConfig child is present. Its absent fields are passed
		// as null, and HostPortSSLConfig then supplies defaults for type, protocol and algorithm.
		Element sslElem = getElement(hostPortElem, "SSLConfig");
		if (sslElem != null)
			SSLConfig = new HostPortSSLConfig(getText(sslElem, "KeyStorePath", null), getText(sslElem, "KeyStorePassword", null), getText(sslElem, "KeyStoreType", null),
					getText(sslElem, "SSLProtocol", null), getText(sslElem, "Algorithm", null));

		List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
		for (Element providerElem : getElements(getElement(hostPortElem, "HTTPProviders"), "HTTPProvider"))
		{
			// A provider without BaseClass gives a null name, and Class.forName throws. That
			// failure is logged like any class that fails to load or cast, and the remaining
			// providers are still loaded.
			String className = getText(providerElem, "BaseClass", null);
			try
			{
				httpProviders.add((IHTTPProvider) Class.forName(className).newInstance());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerUtils.class).error("ServerUtils.loadHostPort: HTTP provider[" + className + "]: " + e.toString());
			}
		}
		// InetAddress.getByName throws for an unresolvable name, and the exception reaches the
		// caller.
		return new HostPort(address.equals("*") ? null : InetAddress.getByName(address), port, processorCount, getText(hostPortElem, "SSLFactoryClass", ""), SSLConfig, httpProviders);
	}

	public static void loadProperties(Element propertiesElem, WMSProperties properties)
	{
		for (Element propElem : getElements(propertiesElem, "Property"))
		{
			String name = getText(propElem, "Name", null);
			String value = getText(propElem, "Value", "");
			String type = getText(propElem, "Type", "String");
			// Properties without a Name are skipped.
			if (name == null)
				continue;
			// Type matching ignores case, and unknown types store the text as a String. An Integer
			// or Long value that does not parse throws out of this method, so the remaining
			// properties are not loaded.
			if (type.equalsIgnoreCase("Boolean"))
				properties.put(name, Boolean.valueOf(value));
			else if (type.equalsIgnoreCase("Integer"))
				properties.put(name, Integer.valueOf(value));
			else if (type.equalsIgnoreCase("Long"))
				properties.put(name, Long.valueOf(value));
			else
				properties.put(name, value);
		}
	}

	public static void loadConfigFile(Server server, String url)
	{
		try
		{
			// Server must be a direct child of the document root, not the root element itself.
			Element serverElem = getElement(loadXML(url), "Server");
			if (serverElem == null)
				throw new Exception("missing element Server");

			// A missing CommandInterface passes a null parent to the inner lookup, which returns
			// null, so no command port is set.
			Element cmdElem = getElement(getElement(serverElem, "CommandInterface"), "HostPort");
			if (cmdElem != null)
				server.setCommandInterfaceHostPort(loadHostPort(cmdElem));

			Element jmxElem = getElement(serverElem, "JMXRemoteConfiguration");
			if (jmxElem != null)
			{
				JMXRemoteConfig jmxRemoteConfig = server.getJmxRemoteConfig();
				// Enable defaults to false whenever the JMXRemoteConfiguration element exists,
				// while the address and ports fall back to the current config values.
				jmxRemoteConfig.setEnable(Boolean.parseBoolean(getText(jmxElem, "Enable", "false")));
				jmxRemoteConfig.setIpAddress(getText(jmxElem, "IpAddress", jmxRemoteConfig.getIpAddress()));
				jmxRemoteConfig.setRmiConnectorPort(Integer.parseInt(getText(jmxElem, "RMIConnectorPort", jmxRemoteConfig.getRmiConnectorPort() + "")));
				jmxRemoteConfig.setRmiServerPort(Integer.parseInt(getText(jmxElem, "RMIServerPort", jmxRemoteConfig.getRmiServerPort() + "")));
			}

			// The current pool sizes are passed as string defaults, so an absent element leaves
			// the size unchanged; for example, with no HandlerThreadPool the existing size stays.
			server.setCoreHandlerPoolSize(Integer.parseInt(getText(getElement(serverElem, "HandlerThreadPool"), "PoolSize", server.getCoreHandlerPoolSize() + "")));
			server.setCoreTransportPoolSize(Integer.parseInt(getText(getElement(serverElem, "TransportThreadPool"), "PoolSize", server.getCoreTransportPoolSize() + "")));

			String userAgents = getText(serverElem, "UserAgents", null);
			if (userAgents != null)
				server.setUserAgents(userAgents.split("[|]"));

			for (Element listenerElem : getElements(getElement(serverElem, "ServerListeners"), "ServerListener"))
			{
				String className = getText(listenerElem, "BaseClass", null);
				try
				{
					server.addServerListener((IServerNotify) Class.forName(className).newInstance());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error("ServerUtils.loadConfigFile: server listener[" + className + "]: " + e.toString());
				}
			}

			loadProperties(getElement(serverElem, "Properties"), server.getProperties());
			WMSLoggerFactory.getLogger(ServerUtils.class).info("Server configuration loaded: " + url, "server", "comment");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error("ServerUtils.loadConfigFile[" + url + "]: " + e.toString());
		}
	}
}
