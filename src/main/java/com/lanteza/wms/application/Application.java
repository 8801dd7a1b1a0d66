/*
 * Keeps the named instances of one application, creating and initializing each on first request
 * and shutting them all down together; the instance map is guarded by synchronizing on itself.
 */
package com.lanteza.wms.application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class Application implements IApplication
{
	private String name = null;
	private IVHost vhost = null;
	private String configPath = null;
	private Map<String, ApplicationInstance> appInstances = new HashMap<String, ApplicationInstance>();

	public Application(IVHost vhost, String name, String configPath)
	{
		this.vhost = vhost;
		this.name = name;
		this.configPath = configPath;
	}

	public String getName()
	{
		return name;
	}

	public IApplicationInstance getAppInstance(String appInstanceName)
	{
		// Creation and init run inside the lock, so concurrent callers for one name get one
		// instance, and a slow init holds up every other lookup.
		synchronized (appInstances)
		{
			ApplicationInstance appInstance = appInstances.get(appInstanceName);
			if (appInstance == null)
			{
				appInstance = new ApplicationInstance(this, vhost, appInstanceName);
				appInstance.init(configPath);
				appInstances.put(appInstanceName, appInstance);
				WMSLoggerFactory.getLogger(Application.class).info("Application instance started: " + name + "/" + appInstanceName, "application", "app-instance-start");
			}
			return appInstance;
		}
	}

	public void shutdown()
	{
		List<ApplicationInstance> instanceList = null;
		synchronized (appInstances)
		{
			// Snapshot and clear under the lock, then shut down outside it; a lookup after the
			// clear builds a fresh instance.
			instanceList = new ArrayList<ApplicationInstance>(appInstances.values());
			appInstances.clear();
		}
		for (ApplicationInstance appInstance : instanceList)
		{
			appInstance.shutdown();
			WMSLoggerFactory.getLogger(Application.class).info("Application instance stopped: " + name + "/" + appInstance.getName(), "application", "app-instance-stop");
		}
	}
}
