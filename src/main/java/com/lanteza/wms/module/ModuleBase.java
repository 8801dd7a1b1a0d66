/*
 * Static helpers for modules that reach a client's application instance, read typed command
 * parameters with fallbacks, and queue a "_result" reply that echoes the caller's transaction id.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;

public class ModuleBase
{
	public static IApplicationInstance getAppInstance(IClient client)
	{
		return client.getAppInstance();
	}

	public static WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(ModuleBase.class);
	}

	public static String getParamString(AMFDataList params, int index)
	{
		return params.getString(index);
	}

	public static boolean getParamBoolean(AMFDataList params, int index, boolean defaultValue)
	{
		AMFData param = params.get(index);
		// A missing parameter, or one of another type, yields defaultValue.
		if (param != null && param.getType() == AMFData.DATA_TYPE_BOOLEAN)
			return ((Boolean) param.getValue()).booleanValue();
		return defaultValue;
	}

	public static void sendResult(IClient client, AMFDataList params, double value)
	{
		sendResult(client, params, new AMFDataItem(value));
	}

	public static void sendResult(IClient client, AMFDataList params, String value)
	{
		sendResult(client, params, new AMFDataItem(value));
	}

	public static void sendResult(IClient client, AMFDataList params, AMFData value)
	{
		double transactionId = 0;
		AMFData param1 = params.get(1);
		// Parameter 1 holds the transaction id; when it is absent or not a number, the reply
		// carries 0.
		if (param1 != null && param1.getType() == AMFData.DATA_TYPE_NUMBER)
			transactionId = ((Number) param1.getValue()).doubleValue();

		ResponseFunction resp = new ResponseFunction(client);
		// The reply holds the name, the transaction id, an empty item, then the value; it is only
		// queued on the client's response list, not written here.
		resp.createDefaultMessage("_result", transactionId);
		resp.addBody(value);
		client.getRespFunctions().add(resp);
	}
}
