/*
 * Reads conf/VHosts.xml under the server home into a list of VHostItem entries. loadConfig builds
 * a new list and swaps it in at the end, and loadConfig and both getters are synchronized, so a
 * reader sees either the old list or the new one and always gets its own copy or map. If parsing
 * fails partway, the entries read before the error are kept, and the loaded count is still logged.
 */
package com.lanteza.wms.vhost;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.ServerUtils;

public class VHostList
{
	private List<VHostItem> vhostItems = new ArrayList<VHostItem>();

	public synchronized void loadConfig()
	{
		List<VHostItem> items = new ArrayList<VHostItem>();
		String home = Bootstrap.getServerHome(2);
		File file = new File(home + File.separatorChar + "conf" + File.separatorChar + "VHosts.xml");
		try
		{
			for (Element vhostElem : ServerUtils.getElements(ServerUtils.loadXML(file.toURI().toString()), "VHost"))
			{
				// Environment variables are expanded before the path test. A relative result,
				// including the default ".", is resolved against the server home and
				// canonicalized, so "." becomes the home directory itself.
				String configDir = SystemUtils.expandEnvironmentVariables(ServerUtils.getText(vhostElem, "ConfigDir", "."), null);
				if (!new File(configDir).isAbsolute())
					configDir = new File(home, configDir).getCanonicalPath();
				// A missing ConnectionLimit defaults to 0.
				int connectionLimit = Integer.parseInt(ServerUtils.getText(vhostElem, "ConnectionLimit", "0"));
				items.add(new VHostItem(ServerUtils.getText(vhostElem, "Name", null), configDir, connectionLimit));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostList.class).error("VHostList.loadConfig[" + file + "]: " + e.toString());
		}
		vhostItems = items;
		WMSLoggerFactory.getLogger(VHostList.class).info("Virtual hosts loaded: " + items.size(), "server", "comment");
	}

	public void reloadConfig()
	{
		loadConfig();
	}

	public synchronized List<VHostItem> getVHostItems()
	{
		return new ArrayList<VHostItem>(vhostItems);
	}

	public synchronized Map<String, VHostItem> getVHostMap()
	{
		Map<String, VHostItem> map = new HashMap<String, VHostItem>();
		// Items that share a name collapse to one key, and the later item wins.
		for (VHostItem item : vhostItems)
			map.put(item.getName(), item);
		return map;
	}
}
