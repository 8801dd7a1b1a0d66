/*
 * Handles stream and session commands that arrive from a client as AMF argument lists, with call
 * arguments read from index 3 onward. Most handlers look up an IMediaStream in the application
 * instance's MediaStreamMap, either by the request's source id or by a numeric argument. They
 * change its state inside synchronized(stream) and answer through the client's ResponseFunctions
 * queue or through sendResult. Stream names pass through the same normalisation each time:
 * decodeStreamExtension splits off the extension, and a "?query" part is cut off unless the name
 * contains "://". play and play2 only parse arguments and then hand off to internalPlay,
 * internalStop or internalSwitch according to a numeric reset code. createStream and initStream
 * record the client's last stream id, which getLastStreamId later returns.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * All members are command handlers with the same (client, function, params) signature;
 * getStreamBitrate is the only instance method, the rest are static.
 */
public class ModuleCore extends ModuleBase {
	/**
	 * Gets the next free index for this client from the stream map and creates the stream there
	 * (the true flag asks getStream to create it). It then returns the index to the caller as the
	 * command result.
	 */
	public static void createStream(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int streamId = streams.getNextStreamIndex(client);
		IMediaStream stream = streams.getStream(client, streamId, true);
		if (stream != null) {
			if (client.isConnected()) {
				// The create event is logged only for a connected client and only when the map
				// actually returned a stream.
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, "stream", "create", 200, "streamType:" + client.getStreamType() + " streamIndex:" + streamId);
			}
		}
		((Client) client).setLastStreamId(streamId);
		// The last id is stored and the index is sent even when getStream returned null, so the
		// caller always gets a number back.
		sendResult(client, params, streamId);
	}

	/**
	 * Rebuilds a stream at an index the client chooses: any stream already at that index is closed
	 * and removed, then a fresh one is created in its place. No result is sent back.
	 */
	public static void initStream(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int streamIndex = 0;
		if (params.size() >= 4) {
			AMFData param3 = params.get(3);
			// Only an AMF number is accepted; its Double value is truncated, so 3.7 becomes index
			// 3 and a string argument leaves the index at 0.
			if (param3.getType() == AMFData.DATA_TYPE_NUMBER)
				streamIndex = ((Double) param3.getValue()).intValue();
		}
		// An index of 0 or below, or a missing or non-numeric argument, makes the whole call a
		// no-op.
		if (streamIndex > 0) {
			IMediaStream stream = streams.getStream(client, streamIndex);
			if (stream != null) {
				((Client) client).closeOpenStream(stream);
				streams.removeStream(client, streamIndex);
			}
			IMediaStream newStream = streams.getStream(client, streamIndex, true);
			if (newStream != null) {
				if (client.isConnected()) {
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, newStream, "stream", "create", 200, "streamType:" + client.getStreamType() + " streamIndex:" + streamIndex);
				}
				((Client) client).setLastStreamId(streamIndex);
			}
		}
	}

	/**
	 * Drops the registration of a published name and tells players of that name that publishing
	 * ended, so a new publisher can take the name. With fewer than four arguments nothing happens,
	 * and the "[unknown]" default is never used.
	 */
	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params) {
		String publicName = "[unknown]";
		if (params.size() >= 4) {
			publicName = getParamString(params, 3);
			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap streams = appInstance.getStreams();
			streams.clearStreamName(publicName);
			streams.notifyPlayUnpublish(publicName);
		}
	}

	/**
	 * Returns the id stored by the latest createStream or successful initStream call on this
	 * client.
	 */
	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params) {
		int lastStreamId = ((Client) client).getLastStreamId();
		sendResult(client, params, lastStreamId);
	}

	/**
	 * Closes and removes the stream at the index given in argument 3; indexes of 0 or below, or a
	 * non-numeric argument, are ignored.
	 */
	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int streamId = 0;
		if (params.size() >= 4) {
			AMFData param3 = params.get(3);
			if (param3.getType() == AMFData.DATA_TYPE_NUMBER)
				streamId = ((Double) param3.getValue()).intValue();
		}
		if (streamId > 0) {
			IMediaStream stream = streams.getStream(client, streamId);
			((Client) client).closeOpenStream(stream);
			streams.removeStream(client, streamId);
		}
	}

	/**
	 * Starts or stops publishing on the stream the command arrived on. A usable name is checked
	 * for write access and, if granted, opens the stream for publishing, optionally recording; a
	 * missing name closes the stream instead.
	 */
	public static void publish(IClient client, RequestFunction function, AMFDataList params) {
		ResponseFunctions respFunctions = client.getRespFunctions();
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		double clientId = client.getClientId();
		String publicName = null;
		String name = "";
		String queryStr = "";
		String ext = "flv";
		// The request's source id is the stream id the client sent publish on, and it is used both
		// to find the stream and as the source of every reply.
		int publishId = function.getSrc();

		if (params.size() >= 4) {
			AMFData param3 = params.get(3);
			if (param3.getType() == AMFData.DATA_TYPE_STRING) {
				publicName = (String) param3.getValue();
				if (publicName != null) {
					publicName = publicName.trim();
					// The literal strings "false" and "null", in any case, are treated as no name
					// and lead to the close branch at the end of the method.
					if (publicName.equalsIgnoreCase("false") || publicName.equalsIgnoreCase("null")) {
						publicName = null;
					}
				}
			}
		}

		if (publicName != null) {
			// decodeStreamExtension returns {name, extension} and uses "flv" when the name carries
			// none.
			String[] nameext = ModuleUtils.decodeStreamExtension(publicName, ext);
			name = nameext[0];
			ext = nameext[1];
			boolean isIntent = name.indexOf("://") >= 0;
			int qPos = name.indexOf("?");
			if (!isIntent && qPos >= 0) {
				queryStr = name.substring(qPos + 1);
				name = name.substring(0, qPos);
			}

			IMediaStream stream = streams.getStream(client, publishId);
			boolean record = false;
			boolean append = false;
			// append starts from the stream's current flag, so the mode argument below can turn it
			// on but never off.
			if (stream != null)
				append = stream.isAppend();
			if (params.size() >= 5) {
				AMFData param4 = params.get(4);
				if (param4.getType() == AMFData.DATA_TYPE_STRING) {
					// The mode string is split on ':' and only its first part matters. "record"
					// sets record, "append" sets record and append, and any other value such as
					// "live" sets neither; for example "append:x" yields record=true, append=true.
					String[] recordMode = ((String) param4.getValue()).split("[:]");
					if (recordMode.length > 0) {
						if ((recordMode[0].compareToIgnoreCase("record") == 0) || (recordMode[0].compareToIgnoreCase("append") == 0)) {
							record = true;
						}
						if (recordMode[0].compareToIgnoreCase("append") == 0) {
							append = true;
						}
					}
				}
			}
			if (stream != null) {
				// The lock covers the access check, the replies and every state change, so no
				// other command can change this stream halfway through a publish.
				synchronized (stream) {
					// Index 1 of the access array gates publishing here, while the play paths
					// check index 0.
					boolean[] access = stream.getAccess(client, name);

					AMFDataObj respAMFData = null;
					// The status reply is built on the publishing stream's client and message
					// object and tagged with publishId so the client routes it to that stream.
					ResponseFunction respInvoke = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respInvoke.createDefaultMessage("onStatus", 0);
					respInvoke.setSrc(publishId);

					if (access[1]) {
						respAMFData = new AMFDataObj();
						respAMFData.put("level", new AMFDataItem("status"));
						respAMFData.put("code", new AMFDataItem("NetStream.Publish.Start"));
						respAMFData.put("description", new AMFDataItem("Publishing " + name + "."));
						respAMFData.put("clientid", new AMFDataItem(clientId));
						respInvoke.addBody(respAMFData);
						// RTMP user control message "stream begin" for the publishing stream id
						byte[] respSC = new byte[] { 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x06, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) (0xff & (publishId >> 24)), (byte) (0xff & (publishId >> 16)), (byte) (0xff & (publishId >> 8)), (byte) (0xff & publishId) };

						// The last four bytes of the control message are publishId, most
						// significant byte first; publishId 5 gives 00 00 00 05. The message is
						// queued before the onStatus reply.
						ResponseFunction respUC = new ResponseFunction(client);
						respUC.addBytes(respSC);
						respUC.doBreak = true;
						respFunctions.add(respUC);

						// The flag makes a matching stop log event be written when publishing
						// later ends.
						stream.setSendPublishStopLogEvent(true);
					} else {
						respAMFData = new AMFDataObj();
						respAMFData.put("level", new AMFDataItem("error"));
						respAMFData.put("code", new AMFDataItem("NetStream.Record.NoAccess"));
						respAMFData.put("description", new AMFDataItem("Write access denied for stream " + name + "."));
						respAMFData.put("clientid", new AMFDataItem(clientId));
						respInvoke.addBody(respAMFData);
					}

					// The onStatus reply is queued in both the granted and the denied case; on
					// denial it is the only reply.
					respFunctions.add(respInvoke);

					// All stream fields are set before startPublishing so that the publish start
					// and the listeners notified below see the final name, extension and modes.
					if (access[1]) {
						stream.setOpen(true);
						stream.setRecord(record);
						stream.setAppend(append);
						stream.setName(name);
						stream.setExt(ext);
						stream.setQueryStr(queryStr);
						((Client) client).addPublishStreams(stream);

						if (access[1]) {
							// A recording publish gets an extra Record.Start status. A live-only
							// publish instead wakes players already waiting on the name through
							// notifyPlayPublish.
							if (record) {
								respInvoke = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								respInvoke.createDefaultMessage("onStatus", 0);
								respInvoke.setSrc(publishId);

								respAMFData = new AMFDataObj();
								respAMFData.put("level", new AMFDataItem("status"));
								respAMFData.put("code", new AMFDataItem("NetStream.Record.Start"));
								respAMFData.put("description", new AMFDataItem("Recording " + name + "."));
								respAMFData.put("clientid", new AMFDataItem(clientId));
								respInvoke.addBody(respAMFData);

								respFunctions.add(respInvoke);

								stream.setSendRecordStopLogEvent(true);
							} else {
								streams.notifyPlayPublish(stream);
							}
						}

						stream.startPublishing();

						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, "stream", "publish", 200, name);
						if (record)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, "stream", "record", 200, name);

						// Listeners are told about the publish only after the stream has started
						// and the event has been logged.
						stream.notifyActionPublish(name, record, append);
					} else {
						// On denial the stream is left closed and unchanged; only a 401 event is
						// logged.
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, "stream", "publish", 401, name);
					}
				}
			}
		} else {
			// With no usable name, publish acts as unpublish: the stream the command came on is
			// closed if it exists.
			IMediaStream stream = streams.getStream(client, publishId);
			if (stream != null)
				((Client) client).closeOpenStream(stream);
		}
	}

	public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params) {

	}

	/**
	 * Changes the playing item of a stream to a new name when read access (index 0) allows it; the
	 * work is done by switchName. On denial an error status NetStream.Play.Transition is queued on
	 * the stream's own source id and a 401 play event is logged.
	 */
	private static void internalSwitch(IClient client, IMediaStream stream, String name, String lastName, String ext, String queryStr, double start, double len, int reset) {
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null) {
			synchronized (stream) {
				boolean[] access = stream.getAccess(client, name);
				if (access[0]) {
					stream.switchName(name, lastName, ext, queryStr, start, len, reset);
				} else {
					AMFDataObj respAMFData = null;
					ResponseFunction respInvoke = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respInvoke.createDefaultMessage("onStatus", 0);
					respInvoke.setSrc(stream.getSrc());

					respAMFData = null;
					respAMFData = new AMFDataObj();
					respAMFData.put("level", new AMFDataItem("error"));
					respAMFData.put("code", new AMFDataItem("NetStream.Play.Transition"));
					respAMFData.put("description", new AMFDataItem("Read access denied for stream " + name + "."));
					respAMFData.put("clientid", new AMFDataItem(clientId));
					respInvoke.addBody(respAMFData);

					respFunctions.add(respInvoke);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, "stream", "play", 401, name);
				}
			}
		}
	}

	/**
	 * Same shape as internalSwitch, but a permitted call stops the named item through stopName. A
	 * denial reports NetStream.Play.Stop.
	 */
	private static void internalStop(IClient client, IMediaStream stream, String name, String lastName, String ext, String queryStr, double start, double len, int reset) {
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null) {
			synchronized (stream) {
				boolean[] access = stream.getAccess(client, name);
				if (access[0]) {
					stream.stopName(name, lastName, ext, queryStr, start, len, reset);
				} else {
					AMFDataObj respAMFData = null;
					ResponseFunction respInvoke = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respInvoke.createDefaultMessage("onStatus", 0);
					respInvoke.setSrc(stream.getSrc());

					respAMFData = null;
					respAMFData = new AMFDataObj();
					respAMFData.put("level", new AMFDataItem("error"));
					respAMFData.put("code", new AMFDataItem("NetStream.Play.Stop"));
					respAMFData.put("description", new AMFDataItem("Read access denied for stream " + name + "."));
					respAMFData.put("clientid", new AMFDataItem(clientId));
					respInvoke.addBody(respAMFData);

					respFunctions.add(respInvoke);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, "stream", "play", 401, name);
				}
			}
		}
	}

	/**
	 * Starts or queues playback on a stream when read access (index 0) allows it. The reset code
	 * decides whether the player restarts or keeps its current playlist; a denial queues
	 * NetStream.Play.Failed.
	 */
	private static void internalPlay(IClient client, IMediaStream stream, String name, String lastName, String ext, String queryStr, double start, double len, int reset) {
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null) {
			synchronized (stream) {
				boolean[] access = stream.getAccess(client, name);
				if (access[0]) {
					stream.setOpen(true);
					stream.setPlay(true);
					// setName takes all play arguments, and the name is read back afterwards so
					// that the registration below uses the stream's own form of it.
					stream.setName(name, lastName, ext, queryStr, start, len, reset);

					name = stream.getName();

					IMediaStreamPlay mediaStreamPlay = stream.getPlayer();

					// Codes 1 and 3 restart playback. Pending fast play settings move from the
					// client to the stream and are cleared on the client, and the stream is added
					// to the client's play list. The player is reset, interrupted and started in
					// that order, and the stream is registered under its name.
					if (reset == 1 || reset == 3) {
						stream.setFastPlaySettings(client.getFastPlaySettings());
						client.clearFastPlaySettings();
						((Client) client).addPlayStreams(stream);
						if (mediaStreamPlay != null) {
							mediaStreamPlay.reset(true);
							mediaStreamPlay.interruptPlay();
							mediaStreamPlay.startPlay();
						}
						appInstance.addPlayStreamByName(stream, name);
					} else if (reset == 0 || reset == 2) {
						if (mediaStreamPlay != null)
							mediaStreamPlay.reset(false);
					}
				} else {
					AMFDataObj respAMFData = null;
					ResponseFunction respInvoke = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respInvoke.createDefaultMessage("onStatus", 0);
					respInvoke.setSrc(stream.getSrc());

					respAMFData = null;
					respAMFData = new AMFDataObj();
					respAMFData.put("level", new AMFDataItem("error"));
					respAMFData.put("code", new AMFDataItem("NetStream.Play.Failed"));
					respAMFData.put("description", new AMFDataItem("Read access denied for stream " + name + "."));
					respAMFData.put("clientid", new AMFDataItem(clientId));
					respInvoke.addBody(respAMFData);

					respFunctions.add(respInvoke);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, "stream", "play", 401, name);
				}
			}
		}
	}

	/**
	 * Object-argument form of play: argument 3 must be an AMF object with the optional keys
	 * streamName, oldStreamName, start, len and transition. Any other argument type makes the call
	 * a no-op.
	 */
	public static void play2(IClient client, RequestFunction function, AMFDataList params) {
		try {
			if (params.size() > 3) {
				AMFData param3 = params.get(3);
				if (param3.getType() == AMFData.DATA_TYPE_OBJECT) {
					AMFDataObj amfObj = params.getObject(3);

					String name = "unknown";
					String lastName = null;
					String ext = "flv";
					String queryStr = "";
					// These defaults are passed through unchanged when the object lacks the
					// matching key; reset 1 means a plain restart of playback.
					double start = -2;
					double len = -1;
					int reset = 1;
					boolean canPlay = true;
					int playId = function.getSrc();
					IApplicationInstance appInstance = client.getAppInstance();

					IMediaStream stream = appInstance.getStreams().getStream(client, playId);
					ResponseFunctions respFunctions = client.getRespFunctions();
					double clientId = client.getClientId();

					if (amfObj.containsKey("streamName")) {
						name = amfObj.getString("streamName");
						if (name != null) {
							String rawName = name;
							// Alias resolution can rewrite the name, and it returns null when the
							// client may not use the alias.
							name = ((ApplicationInstance) appInstance).internalResolvePlayAlias(name, client);
							if (name == null) {
								AMFDataObj respAMFData = null;
								ResponseFunction respInvoke = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								respInvoke.createDefaultMessage("onStatus", 0);
								respInvoke.setSrc(stream.getSrc());

								respAMFData = null;
								respAMFData = new AMFDataObj();
								respAMFData.put("level", new AMFDataItem("error"));
								respAMFData.put("code", new AMFDataItem("NetStream.Play.Failed"));
								respAMFData.put("description", new AMFDataItem("Stream alias access denied " + rawName + "."));
								respAMFData.put("clientid", new AMFDataItem(clientId));
								respInvoke.addBody(respAMFData);

								respFunctions.add(respInvoke);

								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, "stream", "play", 401, name);

								// A denied alias still lets parsing run to the end, but canPlay
								// blocks the dispatch, so the error reply is the only effect.
								canPlay = false;
							}
						}
						if (name != null) {
							String[] nameext = ModuleUtils.decodeStreamExtension(name, ext);
							name = nameext[0];
							ext = nameext[1];
							boolean isIntent = name.indexOf("://") >= 0;
							int qPos = name.indexOf("?");
							if (!isIntent && qPos >= 0) {
								queryStr = name.substring(qPos + 1);
								name = name.substring(0, qPos);
							}
						}
					}

					if (amfObj.containsKey("oldStreamName")) {
						lastName = amfObj.getString("oldStreamName");
						if (lastName != null) {
							// The old name is decoded with the extension already parsed from
							// streamName as its default; only its base name is kept, and any query
							// part is dropped.
							lastName = ModuleUtils.decodeStreamExtension(lastName, ext)[0];
							boolean isIntent = lastName.indexOf("://") >= 0;
							int qPos = lastName.indexOf("?");
							if (!isIntent && qPos >= 0) {
								lastName = lastName.substring(0, qPos);
							}
						}
					}

					if (amfObj.containsKey("len")) {
						len = amfObj.getInt("len");
					}

					if (amfObj.containsKey("start")) {
						start = amfObj.getInt("start");
					}

					// Transition words map to reset codes: append→0, reset→1, stop→10, swap→12,
					// switch→13. An unknown word or a null value keeps the default 1, and the
					// match ignores case.
					if (amfObj.containsKey("transition")) {
						String transition = amfObj.getString("transition");
						if (transition != null) {
							if (transition.equalsIgnoreCase("append"))
								reset = 0;
							else if (transition.equalsIgnoreCase("reset"))
								reset = 1;
							else if (transition.equalsIgnoreCase("stop"))
								reset = 10;
							else if (transition.equalsIgnoreCase("swap"))
								reset = 12;
							else if (transition.equalsIgnoreCase("switch"))
								reset = 13;
						}
					}

					if (canPlay) {
						// Codes 12 and 13 switch, 10 stops, and every other code goes to
						// internalPlay; for example "swap" reaches internalSwitch with reset 12.
						if (reset == 12 || reset == 13)
							internalSwitch(client, stream, name, lastName, ext, queryStr, start, len, reset);
						else if (reset == 10)
							internalStop(client, stream, name, lastName, ext, queryStr, start, len, reset);
						else
							internalPlay(client, stream, name, lastName, ext, queryStr, start, len, reset);
					}
				}
			}
		} catch (Exception e) {
			// Any exception while parsing or dispatching is only logged, so the client gets no
			// reply for that call.
			getLogger().error("play2: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Positional form of play: argument 3 is the name, 4 the start, 5 the length, and 6 the reset
	 * flag or code. It uses the same alias check, name normalisation and dispatch as play2.
	 */
	public static void play(IClient client, RequestFunction function, AMFDataList params) {
		String name = "unknown";
		String lastName = null;
		String ext = "flv";
		String queryStr = "";
		double start = -2;
		double len = -1;
		int reset = 1;
		int playId = function.getSrc();
		IApplicationInstance appInstance = client.getAppInstance();
		// The stream is looked up from the request's source id before parsing, and the alias error
		// reply below is built on it.
		IMediaStream stream = appInstance.getStreams().getStream(client, playId);
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();

		try {
			if (params.size() > 3) {
				AMFData param3 = params.get(3);
				if (param3.getType() == AMFData.DATA_TYPE_STRING) {
					boolean canPlay = true;
					name = (String) param3.getValue();

					if (name != null) {
						String rawName = name;
						name = ((ApplicationInstance) appInstance).internalResolvePlayAlias(name, client);
						if (name == null) {
							AMFDataObj respAMFData = null;
							ResponseFunction respInvoke = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							respInvoke.createDefaultMessage("onStatus", 0);
							respInvoke.setSrc(stream.getSrc());

							respAMFData = null;
							respAMFData = new AMFDataObj();
							respAMFData.put("level", new AMFDataItem("error"));
							respAMFData.put("code", new AMFDataItem("NetStream.Play.Failed"));
							respAMFData.put("description", new AMFDataItem("Stream alias access denied " + rawName + "."));
							respAMFData.put("clientid", new AMFDataItem(clientId));
							respInvoke.addBody(respAMFData);

							respFunctions.add(respInvoke);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, "stream", "play", 401, name);
							canPlay = false;
						}
					}

					// The extension is split off even after a denied alias, but then name is null
					// and this step is skipped.
					if (name != null) {
						String[] nameext = ModuleUtils.decodeStreamExtension(name, ext);
						name = nameext[0];
						ext = nameext[1];
					}

					// The query string is split off only when the alias check passed, so a denied
					// call never reaches the lines below.
					if (canPlay) {
						boolean isIntent = name.indexOf("://") >= 0;
						int qPos = name.indexOf("?");
						if (!isIntent && qPos >= 0) {
							queryStr = name.substring(qPos + 1);
							name = name.substring(0, qPos);
						}

						if (name == null)
							name = "unknown";

						// Each later argument is read only if its AMF type matches; a wrong type
						// leaves that default in place.
						if (params.size() > 4) {
							AMFData param4 = params.get(4);
							if (param4.getType() == AMFData.DATA_TYPE_NUMBER) {
								start = ((Double) param4.getValue()).doubleValue();
							}
						}
						if (params.size() > 5) {
							AMFData param5 = params.get(5);
							if (param5.getType() == AMFData.DATA_TYPE_NUMBER) {
								len = ((Double) param5.getValue()).doubleValue();
							}
						}
						if (params.size() > 6) {
							AMFData param6 = params.get(6);
							if (param6.getType() == AMFData.DATA_TYPE_BOOLEAN) {
								// A boolean reset maps true→1 (restart) and false→0 (append). A
								// number is truncated, so 12.0 becomes 12 and routes to switch.
								reset = ((Boolean) param6.getValue()).booleanValue() ? 1 : 0;
							} else if (param6.getType() == AMFData.DATA_TYPE_NUMBER) {
								reset = ((Double) param6.getValue()).intValue();
							}
						}

						if (reset == 12 || reset == 13)
							internalSwitch(client, stream, name, lastName, ext, queryStr, start, len, reset);
						else if (reset == 10)
							internalStop(client, stream, name, lastName, ext, queryStr, start, len, reset);
						else
							internalPlay(client, stream, name, lastName, ext, queryStr, start, len, reset);
					}
				}
			}
		} catch (Exception e) {
			getLogger().error("play: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Before closing, the stream is removed from the client's play list if it is playing,
	 * otherwise from its publish list.
	 */
	public static void closeStream(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int streamId = function.getSrc();
		IMediaStream stream = streams.getStream(client, streamId);
		if (stream != null) {
			if (stream.isPlay()) {
				((Client) client).removePlayStreams(stream);
			} else {
				((Client) client).removePublishStreams(stream);
			}
			((Client) client).closeOpenStream(stream);
		}
	}

	/**
	 * Moves the player of the stream the command arrived on to a new position given in argument 3.
	 * A missing or non-numeric argument seeks to 0.
	 */
	public static void seek(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int streamId = function.getSrc();
		IMediaStream stream = streams.getStream(client, streamId);

		int seekto = 0;
		double dseekto = 0;
		if (params.size() >= 4) {
			AMFData param3 = params.get(3);
			if (param3.getType() == AMFData.DATA_TYPE_NUMBER) {
				// The player gets the truncated integer and listeners get the full value; 12.5
				// seeks the player to 12 and reports 12.5.
				seekto = ((Double) param3.getValue()).intValue();
				dseekto = ((Double) param3.getValue()).doubleValue();
			}
		}

		if (stream != null) {
			synchronized (stream) {
				// Pending fast play settings are moved onto the stream and cleared on the client,
				// so they apply to this seek only.
				stream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();
				IMediaStreamPlay seekPlayer = stream.getPlayer();
				if (seekPlayer != null)
					seekPlayer.seek(seekto);
				stream.notifyActionSeek(dseekto);
			}
		}
	}

	/**
	 * Pauses or resumes the player on the stream the command arrived on. Argument 3 is the boolean
	 * pause flag and argument 4 a numeric offset.
	 */
	public static void pause(IClient client, RequestFunction function, AMFDataList params) {
		try {
			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap streams = appInstance.getStreams();
			int streamId = function.getSrc();
			IMediaStream stream = streams.getStream(client, streamId);

			// -1 means the flag was missing or not a boolean; it is passed to the player
			// unchanged.
			int pauseValue = -1;

			if (params.size() >= 4) {
				AMFData param3 = params.get(3);
				if (param3.getType() == AMFData.DATA_TYPE_BOOLEAN) {
					pauseValue = ((Boolean) param3.getValue()).booleanValue() ? 1 : 0;
				}
			}

			long offset = 0;

			if (params.size() >= 5) {
				AMFData param4 = params.get(4);
				if (param4.getType() == AMFData.DATA_TYPE_NUMBER) {
					// The offset is truncated to a long, so 1500.9 becomes 1500.
					offset = ((Double) param4.getValue()).longValue();
				}
			}

			if (stream != null) {
				boolean currentState = false;
				// With no flag the reported state is the current isPlaying value. Otherwise it is
				// true when pausing, so pause(true) reports true and pause(false) reports false.
				if (pauseValue == -1)
					currentState = stream.isPlaying();
				else
					currentState = (pauseValue == 1);

				synchronized (stream) {
					stream.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();
					IMediaStreamPlay pausePlayer = stream.getPlayer();
					if (pausePlayer != null)
						pausePlayer.pause(pauseValue, offset);
					stream.notifyActionPause(currentState, offset);
				}
			}
		} catch (Exception e) {
			getLogger().error("pause: error: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Stores the buffer time from argument 3, truncated to an int, on the stream the command
	 * arrived on. Stream id 0 is skipped.
	 */
	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int stream_id = function.getSrc();
		int bufferTime = 0;

		if (params.size() >= 4) {
			AMFData param3 = params.get(3);
			if (param3.getType() == AMFData.DATA_TYPE_NUMBER) {
				bufferTime = ((Double) param3.getValue()).intValue();
			}
		}

		if (stream_id > 0) {
			IMediaStream stream = streams.getStream(client, stream_id);
			if (stream != null) {
				synchronized (stream) {
					stream.setBufferTime(bufferTime);
					WMSLoggerFactory.getLogger(ModuleCore.class).debug(bufferTime + "", null, "session", "setbuffertime", 200, "[" + client.getClientId() + "," + stream.getSrc() + "]: " + bufferTime + "");
				}
			}
		}
	}

	public static void getClientID(IClient client, RequestFunction function, AMFDataList params) {
		double clientId = client.getClientId();
		sendResult(client, params, clientId);
	}

	/**
	 * Returns a single string made of three values separated by spaces, the last one prefixed with
	 * "build".
	 */
	public static void getVersion(IClient client, RequestFunction function, AMFDataList params) {
		sendResult(client, params, MediaStreamBase.p + " " + ReleaseInfo.getVersion() + " build" + ReleaseInfo.getBuildNumber());
	}

	/**
	 * Sets the packetizer string from argument 3 on the addressed stream; stream id 0 or an
	 * unknown stream is ignored.
	 */
	public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params) {
		String streamType = getParamString(params, 3);
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int stream_id = function.getSrc();
		if (stream_id > 0) {
			IMediaStream stream = streams.getStream(client, stream_id);
			if (stream != null) {
				synchronized (stream) {
					stream.setLiveStreamPacketizer(streamType);
				}
			}
		}
	}

	/**
	 * Passes the origin (argument 3) and the stream name (argument 4) to the addressed stream to
	 * set up live repeating.
	 */
	public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params) {
		String origin = getParamString(params, 3);
		String streamName = getParamString(params, 4);
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int stream_id = function.getSrc();
		if (stream_id > 0) {
			IMediaStream stream = streams.getStream(client, stream_id);
			if (stream != null) {
				synchronized (stream) {
					stream.initLiveStreamRepeating(origin, streamName);
				}
			}
		}
	}

	public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params) {
		sendResult(client, params, client.getLiveStreamPacketizerList());
	}

	/**
	 * The stream type is stored on the client and later chooses the stream definition that
	 * getStreamBitrate and getStreamLength consult.
	 */
	public static void setStreamType(IClient client, RequestFunction function, AMFDataList params) {
		String streamType = getParamString(params, 3);
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, "application", "setstreamtype", 200, streamType);
		client.setStreamType(streamType);
	}

	public static void getStreamType(IClient client, RequestFunction function, AMFDataList params) {
		sendResult(client, params, client.getStreamType());
	}

	/**
	 * A missing argument falls back to true, so receiveAudio with no argument turns audio on.
	 */
	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int stream_id = function.getSrc();
		boolean receiveAudio = getParamBoolean(params, 3, true);
		if (stream_id > 0) {
			IMediaStream stream = streams.getStream(client, stream_id);
			if (stream != null) {
				synchronized (stream) {
					stream.setReceiveAudio(receiveAudio);
				}
			}
		}
	}

	/**
	 * Sets video reception and a frame-rate mode on the addressed stream from argument 3, which
	 * may be a boolean or a number.
	 */
	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int stream_id = function.getSrc();
		boolean receiveVideo = true;
		int receiveVideoFPSMode = -1;
		if (params.size() > 3) {
			AMFData param3 = params.get(3);
			if (param3.getType() == AMFData.DATA_TYPE_NUMBER) {
				int receiveMode = ((Double) param3.getValue()).intValue();
				// A positive number turns video on and uses that number as the mode. -1, -2 and -3
				// turn video on with that mode. 0 or anything below -3 turns video off with mode
				// -1; for example 0 disables video.
				if (receiveMode > 0) {
					receiveVideo = true;
					receiveVideoFPSMode = receiveMode;
				} else if (receiveMode == -1) {
					receiveVideo = true;
					receiveVideoFPSMode = -1;
				} else if (receiveMode == -2) {
					receiveVideo = true;
					receiveVideoFPSMode = -2;
				} else if (receiveMode == -3) {
					receiveVideo = true;
					receiveVideoFPSMode = -3;
				} else {
					receiveVideo = false;
					receiveVideoFPSMode = -1;
				}

			} else if (param3.getType() == AMFData.DATA_TYPE_BOOLEAN) {
				// A boolean sets reception directly and always resets the mode to -1; a missing
				// argument keeps video on with mode -1.
				receiveVideo = ((Boolean) param3.getValue());
				receiveVideoFPSMode = -1;
			}
		}

		if (stream_id > 0) {
			IMediaStream stream = streams.getStream(client, stream_id);
			if (stream != null) {
				synchronized (stream) {
					stream.setReceiveVideo(receiveVideo);
					stream.setReceiveVideoFPS(receiveVideoFPSMode);
				}
			}
		}
	}

	/**
	 * Returns the average bitrate of a stored file in bits per second. Live stream types and a
	 * missing name give 0.
	 */
	public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params) {
		double ret = 0;

		String streamType = "default";
		String clientStreamType = client.getStreamType();
		if (clientStreamType != null)
			streamType = clientStreamType;

		IApplicationInstance appInstance = client.getAppInstance();
		boolean streamIsLive = false;
		// The stream definition is chosen by the client's stream type, or "default" when none is
		// set, and its isLive property decides whether a file is read at all.
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDef != null) {
			streamIsLive = streamDef.getProperties().getPropertyBoolean("isLive", streamIsLive);
		}

		String name = getParamString(params, 3);
		if (!streamIsLive && name != null) {
			String ext = "flv";
			String queryStr = "";
			String[] nameext = ModuleUtils.decodeStreamExtension(name, ext);
			name = nameext[0];
			ext = nameext[1];
			boolean isIntent = name.indexOf("://") >= 0;
			int qPos = name.indexOf("?");
			if (!isIntent && qPos >= 0) {
				queryStr = name.substring(qPos + 1);
				name = name.substring(0, qPos);
			}
			String lastName = null;

			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), ext);
			if (mediaReader != null) {
				MediaStreamMap streams = appInstance.getStreams();
				// A throwaway disconnected stream, set up with index 0 and empty properties, only
				// carries the name and client so the media reader can find the file.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(name, lastName, ext, queryStr, 0, -1, 1);
				stream.setClient(client);
				String streamStoragePath = client.getAppInstance().getStreamStoragePath();
				mediaReader.init(client.getAppInstance(), stream, ext, streamStoragePath, name);
				// Duration comes in milliseconds and is converted to seconds. For example
				// 1,000,000 bytes over 8000 ms gives 8,000,000 bits / 8 s = 1,000,000; a zero
				// duration leaves 0.
				double duration = (double) mediaReader.getDuration() / 1000.0;
				long fileSize = mediaReader.getLength();
				if (duration != 0) {
					ret = (fileSize * 8.0) / duration;
				}
				// The reader is closed as soon as the size and duration have been read, before any
				// result is sent.
				mediaReader.close();
				getLogger().debug("ModuleCore.getStreamBitrate duration:" + duration + " length:" + fileSize + " ret:" + ret);
			} else {
				getLogger().warn("ModuleCore.getStreamBitrate: Could not create MediaReader for stream: " + name);
			}
		}

		getLogger().info("ModuleCore.getStreamBitrate [" + name + "] bitrate:" + ret);

		sendResult(client, params, ret);
	}

	/**
	 * Returns the duration in seconds of one stored stream (string argument) or of several (mixed
	 * array argument). For any other argument type, or a null argument, no result is sent.
	 */
	public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params) {
		AMFData param3 = params.get(3);
		if (param3 == null) {
			return;
		}

		String streamType = "default";
		String clientStreamType = client.getStreamType();
		if (clientStreamType != null)
			streamType = clientStreamType;

		IApplicationInstance appInstance = client.getAppInstance();
		boolean streamIsLive = false;
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDef != null) {
			streamIsLive = streamDef.getProperties().getPropertyBoolean("isLive", streamIsLive);
		}

		if (param3.getType() == AMFData.DATA_TYPE_STRING) {
			double streamLength = 0;
			String name = getParamString(params, 3);
			String ext = "flv";
			String queryStr = "";

			if (name != null) {
				String rawName = name;
				name = ((ApplicationInstance) appInstance).internalResolvePlayAlias(name, client);
				// A denied alias is only logged: name becomes null, the file step is skipped and 0
				// is returned.
				if (name == null)
					getLogger().warn("ModuleCore.getStreamLength[" + rawName + "]: Stream alias access denied.");
			}

			if (!streamIsLive && name != null) {
				String[] nameext = ModuleUtils.decodeStreamExtension(name, ext);
				name = nameext[0];
				ext = nameext[1];
				boolean isIntent = name.indexOf("://") >= 0;
				int qPos = name.indexOf("?");
				if (!isIntent && qPos >= 0) {
					queryStr = name.substring(qPos + 1);
					name = name.substring(0, qPos);
				}
				String lastName = null;

				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), ext);
				if (mediaReader != null) {
					MediaStreamMap streams = appInstance.getStreams();
					IMediaStream stream = new MediaStreamDisconnected();
					stream.init(streams, 0, new WMSProperties());
					stream.setName(name, lastName, ext, queryStr, 0, -1, 1);
					stream.setClient(client);
					String streamStoragePath = client.getAppInstance().getStreamStoragePath();
					mediaReader.init(client.getAppInstance(), stream, ext, streamStoragePath, name);
					// Milliseconds become seconds; 90500 ms gives 90.5.
					streamLength = (double) mediaReader.getDuration() / 1000.0;
					mediaReader.close();
				}
				getLogger().debug("stream getStreamLength [" + name + "] streamLength:" + streamLength);
			}

			// A result is sent in every string case, with 0 for live types, denied aliases or an
			// extension no reader handles.
			sendResult(client, params, streamLength);

		} else if (param3.getType() == AMFData.DATA_TYPE_MIXED_ARRAY) {
			AMFDataArray resultsArray = new AMFDataArray();
			AMFDataMixedArray param3Map = (AMFDataMixedArray) params.get(3);
			for (int i = 0; i < param3Map.size(); i++) {
				String name = param3Map.getString("" + i);
				String lastName = null;
				String ext = "flv";
				String queryStr = "";

				if (name != null) {
					String rawName = name;
					name = ((ApplicationInstance) appInstance).internalResolvePlayAlias(name, client);
					if (name == null)
						getLogger().warn("ModuleCore.getStreamLength[" + rawName + "]: Stream alias access denied.");
				}

				if (name != null) {
					String[] nameext = ModuleUtils.decodeStreamExtension(name, ext);
					name = nameext[0];
					ext = nameext[1];
				}

				double streamLength = 0;
				if (!streamIsLive && name != null) {
					boolean isIntent = name.indexOf("://") >= 0;
					int qPos = name.indexOf("?");
					if (!isIntent && qPos >= 0) {
						queryStr = name.substring(qPos + 1);
						name = name.substring(0, qPos);
					}
					IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), ext);
					if (mediaReader != null) {
						MediaStreamMap streams = appInstance.getStreams();
						IMediaStream stream = new MediaStreamDisconnected();
						stream.init(streams, 0, new WMSProperties());
						stream.setName(name, lastName, ext, queryStr, 0, -1, 1);
						stream.setClient(client);
						String streamStoragePath = client.getAppInstance().getStreamStoragePath();
						mediaReader.init(client.getAppInstance(), stream, ext, streamStoragePath, name);
						streamLength = (double) mediaReader.getDuration() / 1000.0;
						mediaReader.close();
					}
				}

				getLogger().debug("stream getStreamLength [" + name + "] streamLength:" + streamLength);

				resultsArray.add(new AMFDataItem(streamLength));
			}
			sendResult(client, params, resultsArray);
		}
	}

	public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params) {
		sendResult(client, params, client.getRepeaterOriginUrl());
	}

	public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params) {
		String url = getParamString(params, 3);
		client.setRepeaterOriginUrl(url);
	}

	/**
	 * Answers with an onFCPublish Publish.Start status naming the stream and leaves all stream
	 * state untouched. With no name nothing is queued.
	 */
	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params) {
		String name = null;
		if (params.size() > 3) {
			name = params.getString(3);
		}
		AMFDataObj respAMFData = null;
		ResponseFunction respInvoke = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		String ext = "flv";
		String queryStr = "";
		if (name != null) {
			String[] nameext = ModuleUtils.decodeStreamExtension(name, ext);
			name = nameext[0];
			ext = nameext[1];
			boolean isIntent = name.indexOf("://") >= 0;
			int qPos = name.indexOf("?");
			if (!isIntent && qPos >= 0) {
				queryStr = name.substring(qPos + 1);
				name = name.substring(0, qPos);
			}

			respInvoke = new ResponseFunction(client);
			respInvoke.createDefaultMessage("onFCPublish", 0);

			respAMFData = new AMFDataObj();
			respAMFData.put("level", new AMFDataItem("status"));
			respAMFData.put("code", new AMFDataItem("NetStream.Publish.Start"));
			respAMFData.put("description", new AMFDataItem("FCPublish to stream " + name + "."));
			respAMFData.put("clientid", new AMFDataItem(clientId));
			respInvoke.addBody(respAMFData);
		}

		if (respInvoke != null)
			respFunctions.add(respInvoke);
	}

	/**
	 * Different capitalisation of the same command; it delegates to FCUnpublish.
	 */
	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params) {
		FCUnpublish(client, function, params);
	}

	/**
	 * Answers with an onFCUnpublish Publish.Stop status naming the stream; no stream is closed
	 * here, and a missing name sends nothing.
	 */
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params) {
		String name = null;
		if (params.size() > 3) {
			name = params.getString(3);
		}
		AMFDataObj respAMFData = null;
		ResponseFunction respInvoke = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		String ext = "flv";
		String queryStr = "";
		if (name != null) {
			String[] nameext = ModuleUtils.decodeStreamExtension(name, ext);
			name = nameext[0];
			ext = nameext[1];
			boolean isIntent = name.indexOf("://") >= 0;
			int qPos = name.indexOf("?");
			if (!isIntent && qPos >= 0) {
				queryStr = name.substring(qPos + 1);
				name = name.substring(0, qPos);
			}

			respInvoke = new ResponseFunction(client);
			respInvoke.createDefaultMessage("onFCUnpublish", 0);

			respAMFData = new AMFDataObj();
			respAMFData.put("level", new AMFDataItem("status"));
			respAMFData.put("code", new AMFDataItem("NetStream.Publish.Stop"));
			respAMFData.put("description", new AMFDataItem("FCUnpublish to stream " + name + "."));
			respAMFData.put("clientid", new AMFDataItem(clientId));
			respInvoke.addBody(respAMFData);
		}

		if (respInvoke != null)
			respFunctions.add(respInvoke);
	}

	/**
	 * Same argument handling as pause, but it leaves the client's fast play settings in place and
	 * calls the raw pause variants on the player and the listeners.
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params) {
		try {
			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap streams = appInstance.getStreams();
			int streamId = function.getSrc();
			IMediaStream stream = streams.getStream(client, streamId);

			int pauseValue = -1;

			if (params.size() >= 4) {
				AMFData param3 = params.get(3);
				if (param3.getType() == AMFData.DATA_TYPE_BOOLEAN) {
					pauseValue = ((Boolean) param3.getValue()).booleanValue() ? 1 : 0;
				}
			}

			long offset = 0;

			if (params.size() >= 5) {
				AMFData param4 = params.get(4);
				if (param4.getType() == AMFData.DATA_TYPE_NUMBER) {
					offset = ((Double) param4.getValue()).longValue();
				}
			}

			if (stream != null) {
				boolean currentState = false;
				if (pauseValue == -1)
					currentState = stream.isPlaying();
				else
					currentState = (pauseValue == 1);

				synchronized (stream) {
					IMediaStreamPlay pausePlayer = stream.getPlayer();
					if (pausePlayer != null)
						pausePlayer.pauseRaw(pauseValue, offset);
					stream.notifyActionPauseRaw(currentState, offset);
				}
			}
		} catch (Exception e) {
			getLogger().error("pause: error: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * A null referrer becomes an empty string, so the caller always receives a string result.
	 */
	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params) {
		String strVal = client.getReferrer();
		if (strVal == null)
			strVal = "";

		sendResult(client, params, new AMFDataItem(strVal));
	}

	/**
	 * A null page URL becomes an empty string, as in getReferrer.
	 */
	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params) {
		String strVal = client.getPageUrl();
		if (strVal == null)
			strVal = "";

		sendResult(client, params, new AMFDataItem(strVal));
	}

	/**
	 * Subscribes the client to a name after alias resolution and answers with onFCSubscribe. A
	 * denied alias queues a Play.Failed reply instead, and because name is then null the success
	 * block is skipped. A missing name sends nothing.
	 */
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params) {
		String name = null;
		if (params.size() > 3) {
			name = params.getString(3);
		}
		AMFDataObj amfData = null;
		ResponseFunction respInvoke = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = client.getAppInstance();
		String ext = "flv";
		String queryStr = "";
		if (name != null) {
			String rawName = name;
			name = ((ApplicationInstance) appInstance).internalResolvePlayAlias(name, client);
			if (name == null) {

				respInvoke = new ResponseFunction(client);
				respInvoke.createDefaultMessage("onFCSubscribe", 0);

				amfData = new AMFDataObj();
				amfData.put("level", new AMFDataItem("error"));
				amfData.put("code", new AMFDataItem("NetStream.Play.Failed"));
				amfData.put("description", new AMFDataItem("Stream alias access denied " + rawName + "."));
				amfData.put("clientid", new AMFDataItem(clientId));
				respInvoke.addBody(amfData);
				getLogger().warn("ModuleCore.FCSubscribe[" + rawName + "]: Stream alias access denied.");
			}
		}
		if (name != null) {
			String[] nameext = ModuleUtils.decodeStreamExtension(name, ext);
			name = nameext[0];
			ext = nameext[1];
			boolean isIntent = name.indexOf("://") >= 0;
			int qPos = name.indexOf("?");
			if (!isIntent && qPos >= 0) {
				queryStr = name.substring(qPos + 1);
				name = name.substring(0, qPos);
			}

			String messageId = null;
			if (params.size() > 4) {
				messageId = params.getString(4);
			}
			// The optional message id from argument 4 selects the two-argument fcSubscribe;
			// without it the name-only form is used.
			if (name != null && messageId != null)
				client.fcSubscribe(name, messageId);
			else if (name != null)
				client.fcSubscribe(name);

			// This success reply replaces any earlier value of respInvoke, so exactly one reply is
			// queued per call.
			respInvoke = new ResponseFunction(client);
			respInvoke.createDefaultMessage("onFCSubscribe", 0);

			amfData = new AMFDataObj();
			amfData.put("level", new AMFDataItem("status"));
			amfData.put("code", new AMFDataItem("NetStream.Play.Start"));
			amfData.put("description", new AMFDataItem("FCSubscribe to stream " + name + "."));
			amfData.put("clientid", new AMFDataItem(clientId));
			respInvoke.addBody(amfData);
		}

		if (respInvoke != null)
			respFunctions.add(respInvoke);
	}

	/**
	 * Different capitalisation of the same command; it delegates to FCUnSubscribe.
	 */
	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params) {
		FCUnSubscribe(client, function, params);
	}

	/**
	 * Removes the client's subscription to a resolved name and answers with onFCUnSubscribe
	 * Play.Stop. A denied alias is only logged and gets no reply, unlike FCSubscribe.
	 */
	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params) {
		String name = null;
		if (params.size() > 3) {
			name = params.getString(3);
		}
		AMFDataObj amfData = null;
		ResponseFunction respInvoke = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = client.getAppInstance();
		String ext = "flv";
		String queryStr = "";
		if (name != null) {
			String rawName = name;
			name = ((ApplicationInstance) appInstance).internalResolvePlayAlias(name, client);
			if (name == null) {
				getLogger().warn("ModuleCore.FCUnSubscribe[" + rawName + "]: Stream alias access denied.");
			}
		}
		if (name != null) {
			String[] nameext = ModuleUtils.decodeStreamExtension(name, ext);
			name = nameext[0];
			ext = nameext[1];
			boolean isIntent = name.indexOf("://") >= 0;
			int qPos = name.indexOf("?");
			if (!isIntent && qPos >= 0) {
				queryStr = name.substring(qPos + 1);
				name = name.substring(0, qPos);
			}

			client.fcUnSubscribe(name);

			respInvoke = new ResponseFunction(client);
			respInvoke.createDefaultMessage("onFCUnSubscribe", 0);

			amfData = new AMFDataObj();
			amfData.put("level", new AMFDataItem("status"));
			amfData.put("code", new AMFDataItem("NetStream.Play.Stop"));
			amfData.put("description", new AMFDataItem("FCUnsubscribe to stream " + name + "."));
			amfData.put("clientid", new AMFDataItem(clientId));
			respInvoke.addBody(amfData);
		}

		if (respInvoke != null)
			respFunctions.add(respInvoke);
	}
}
