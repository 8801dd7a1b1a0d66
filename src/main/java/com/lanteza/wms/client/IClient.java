/*
 * The view of a client that the rest of the server uses: its id, vhost and application instance,
 * and the connection details the player sent. It also carries per-client stream settings and
 * subscriptions by stream name. Client implements it, for example testFlashVersion returning 1, 0
 * or -1 against a given version.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.vhost.IVHost;

public interface IClient
{
	public int getClientId();

	public IApplicationInstance getAppInstance();

	public IVHost getVHost();

	public boolean isConnected();

	public ResponseFunctions getRespFunctions();

	public int testFlashVersion(int[] version);

	public int getProtocol();

	public String getUri();

	public int getObjectEncoding();

	public int getBufferTime();

	public String getStreamType();

	public void setStreamType(String streamType);

	public String getLiveStreamPacketizerList();

	public FastPlaySettings getFastPlaySettings();

	public void clearFastPlaySettings();

	public String getRepeaterOriginUrl();

	public void setRepeaterOriginUrl(String repeaterOriginUrl);

	public String getReferrer();

	public String getPageUrl();

	public void fcSubscribe(String streamName);

	public void fcSubscribe(String streamName, String messageId);

	public void fcUnSubscribe(String streamName);
}
