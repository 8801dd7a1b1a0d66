/*
 * Walks the received messages in list order, skips all but types 20 and 17, and reads the command
 * name from parameter 0. A first "connect" binds the client to an application instance and queues
 * control messages and a reply. Any other command needs that binding and goes through the
 * instance's module functions: first by direct name, then by dotted component name, then to the
 * onCall catch-all. A failure in one message is logged, and the loop moves on to the next.
 */
package com.lanteza.wms.request;

import java.util.Iterator;
import java.util.List;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.vhost.IVHost;

/**
 * Handles the complete commands that RequestProcessData collected on a server-side connection:
 * connect, then every other command through the application instance's module functions. Data
 * messages (18/15) already went to their stream; shared object messages (19/16) are not served.
 */
public class RequestProcessFunctions
{
	/**
	 * Instance name used when the app path holds no slash.
	 */
	public static final String DEFAULTINSTANCE = "_definst_";
	/**
	 * Both sizes, in bytes, go into the control messages queued on a successful connect.
	 */
	public static final int WINDOWACKSIZE = 2500000;
	public static final int PEERBANDWIDTH = 2500000;

	public static void processFunctions(IVHost vhost, Client client, List functions)
	{
		for (Iterator functionIterator = functions.iterator(); functionIterator.hasNext();)
		{
			RequestFunction function = (RequestFunction)functionIterator.next();
			int type = function.getType();
			if (type != 20 && type != 17)
				continue;
			try
			{
				AMFDataList params = function.getParams();
				String functionName = params.getString(0);
				// A null name drops the message without a reply.
				if (functionName == null)
					continue;
				if (functionName.equals("connect"))
				{
					// A connect on a client that already has an instance is ignored, with no
					// reply.
					if (client.getAppInstance() == null)
						connect(vhost, client, function, params);
					continue;
				}
				IApplicationInstance appInstance = client.getAppInstance();
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(RequestProcessFunctions.class).warn("RequestProcessFunctions.processFunctions[" + client.getClientId() + "]: " + functionName + " before connect");
					continue;
				}
				ModuleFunctions modFunctions = appInstance.getModFunctions();
				if (modFunctions.invoke(functionName, client, function, params))
					continue;
				// Component lookup runs only for names with a dot, and only after direct
				// invocation reported no match.
				if (functionName.indexOf('.') >= 0 && modFunctions.invokeComponent(functionName, client, function, params))
					continue;
				// With no onCall handler the call is only logged; the caller gets no reply from
				// here.
				if (modFunctions.isOnCall())
					modFunctions.onCall(functionName, client, function, params);
				else
					WMSLoggerFactory.getLogger(RequestProcessFunctions.class).warn("RequestProcessFunctions.processFunctions[" + client.getClientId() + "]: function not found: " + functionName);
			}
			catch (Exception e)
			{
				// An exception ends only this message; the loop continues.
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).error("RequestProcessFunctions.processFunctions[" + client.getClientId() + "]: " + e.toString());
			}
		}
	}

	private static void connect(IVHost vhost, Client client, RequestFunction function, AMFDataList params)
	{
		String appName = null;
		String instanceName = DEFAULTINSTANCE;
		// Parameter 2 is the connect command object; without it, or without its app entry, appName
		// stays null and the connect is rejected.
		AMFDataObj connectObj = params.getObject(2);
		if (connectObj != null)
		{
			String appPath = connectObj.getString("app");
			if (appPath != null)
			{
				// "/live/room1/?x=1" loses its query, then its outer slashes, leaving
				// "live/room1": app "live", instance "room1". "vod/a/b" gives app "vod" and
				// instance "a/b".
				int qPos = appPath.indexOf('?');
				if (qPos >= 0)
					appPath = appPath.substring(0, qPos);
				while (appPath.startsWith("/"))
					appPath = appPath.substring(1);
				while (appPath.endsWith("/"))
					appPath = appPath.substring(0, appPath.length() - 1);
				int slashPos = appPath.indexOf('/');
				if (slashPos >= 0)
				{
					appName = appPath.substring(0, slashPos);
					instanceName = appPath.substring(slashPos + 1);
				}
				else
					appName = appPath;
			}
			// Without an objectEncoding key, the client keeps its current encoding.
			if (connectObj.containsKey("objectEncoding"))
				client.setObjectEncoding(connectObj.getInt("objectEncoding"));
			client.setFlashVer(connectObj.getString("flashVer"));
			client.setPageUrl(connectObj.getString("pageUrl"));
			client.setReferrer(connectObj.getString("swfUrl"));
		}

		// Defaults to 1 when parameter 1 is missing or not a number.
		double transactionId = 1;
		AMFData transactionData = params.get(1);
		if (transactionData != null && transactionData.getValue() instanceof Number)
			transactionId = ((Number)transactionData.getValue()).doubleValue();

		IApplicationInstance appInstance = null;
		// An empty or unresolved name leaves appInstance null and takes the reject path.
		if (appName != null && appName.length() > 0)
		{
			IApplication application = vhost.getApplication(appName);
			if (application != null)
				appInstance = application.getAppInstance(instanceName);
		}

		if (appInstance == null)
		{
			WMSLoggerFactory.getLogger(RequestProcessFunctions.class).warn("RequestProcessFunctions.connect[" + client.getClientId() + "]: application not found: " + appName + "/" + instanceName);
			// The "_error" reply is flushed before the client is removed from the vhost, and
			// nothing further is queued.
			ResponseFunction respInvoke = new ResponseFunction(client);
			respInvoke.createDefaultMessage("_error", transactionId);
			AMFDataObj info = new AMFDataObj();
			info.put("level", new AMFDataItem("error"));
			info.put("code", new AMFDataItem("NetConnection.Connect.Rejected"));
			info.put("description", new AMFDataItem("Application (" + appName + ") is not defined."));
			respInvoke.addBody(info);
			client.getRespFunctions().add(respInvoke);
			client.getRespFunctions().flush();
			vhost.removeClient(client.getClientId());
			return;
		}

		// The instance and stream type are set before onConnect, so module code it runs finds the
		// binding on the client.
		client.setAppInstance(appInstance);
		client.setStreamType(appInstance.getStreamType());
		appInstance.getModFunctions().onConnect(client, function, params);

		// window acknowledgement size, set peer bandwidth (dynamic), user control stream begin 0
		byte[] windowAckSize = new byte[] { 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x04, 0x05, 0x00, 0x00, 0x00, 0x00, (byte)(0xff & (WINDOWACKSIZE >> 24)), (byte)(0xff & (WINDOWACKSIZE >> 16)), (byte)(0xff & (WINDOWACKSIZE >> 8)), (byte)(0xff & WINDOWACKSIZE) };
		// Each size constant goes into four bytes in big-endian order: 2500000 is 0x002625A0,
		// giving 00 26 25 A0.
		byte[] peerBandwidth = new byte[] { 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x05, 0x06, 0x00, 0x00, 0x00, 0x00, (byte)(0xff & (PEERBANDWIDTH >> 24)), (byte)(0xff & (PEERBANDWIDTH >> 16)), (byte)(0xff & (PEERBANDWIDTH >> 8)), (byte)(0xff & PEERBANDWIDTH), 0x02 };
		byte[] streamBegin = new byte[] { 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x06, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		// The control bytes are queued ahead of the "_result" reply.
		ResponseFunction respControl = new ResponseFunction(client);
		respControl.addBytes(windowAckSize);
		respControl.addBytes(peerBandwidth);
		respControl.addBytes(streamBegin);
		client.getRespFunctions().add(respControl);

		ResponseFunction respInvoke = new ResponseFunction(client);
		respInvoke.createDefaultMessage("_result", transactionId);
		AMFDataObj info = new AMFDataObj();
		info.put("level", new AMFDataItem("status"));
		info.put("code", new AMFDataItem("NetConnection.Connect.Success"));
		info.put("description", new AMFDataItem("Connection succeeded."));
		// The encoding is sent as a double because AMF numbers are doubles.
		info.put("objectEncoding", new AMFDataItem((double)client.getObjectEncoding()));
		respInvoke.addBody(info);
		client.getRespFunctions().add(respInvoke);

		// The client is marked connected and added to the instance only after both replies are
		// queued; onConnectAccept runs last.
		client.setConnected(true);
		appInstance.addClient(client);
		appInstance.getModFunctions().onConnectAccept(client);
	}
}
