/*
 * Logs the given code as a warning; that log entry is the whole effect of
 * sendConnectionLicenseLimit.
 */
package com.lanteza.wms.admin;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class AdminServerNotifier
{
	public static void sendConnectionLicenseLimit(IClient client, String code)
	{
		WMSLoggerFactory.getLogger(AdminServerNotifier.class).warn("AdminServerNotifier.sendConnectionLicenseLimit: " + code);
	}
}
