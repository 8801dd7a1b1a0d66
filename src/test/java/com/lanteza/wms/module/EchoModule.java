package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

/**
 * Test module: its command echo answers with the call's arguments (those after the command object) in an array.
 */
public class EchoModule extends ModuleBase
{
	public void echo(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFDataArray args = new AMFDataArray();
		for (int i = 3; i < params.size(); i++)
			args.add(params.get(i));
		sendResult(client, params, args);
	}
}
