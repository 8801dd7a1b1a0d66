/*
 * Keeps a module's handler methods in three stores. Plain functions are lists by name, where
 * normal calls reach only the last one added and invokePrevious steps back one. Special lifecycle
 * events are restricted to the names in SPECIALFUNCTIONS, and every handler registered for an
 * event runs in registration order. Components are a class name plus a function map, whose objects
 * are created lazily per instance name and dropped on onDisconnect. addComponentClass must run
 * before addComponentFunction for the same component. All stores are plain HashMaps, with no
 * locking in this class.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleFunctions 
{
	/**
	 * Reserved event names. The constructor pre-creates an empty list for each name, which is why
	 * lookups of these names never return null. addSpecial ignores any name not listed here.
	 */
	public static final String[] SPECIALFUNCTIONS = new String[]{
		"onAppStart",
		"onAppStop",
		"onConnect",
		"onDisconnect",
		"onConnectAccept",
		"onConnectReject",
		"onStreamCreate",
		"onStreamDestroy",
		"onCall",
		"onHTTPSessionCreate",
		"onHTTPSessionDestroy",
		"onHTTPCupertinoStreamingSessionCreate",
		"onHTTPCupertinoStreamingSessionDestroy",
		"onHTTPSanJoseStreamingSessionCreate",
		"onHTTPSanJoseStreamingSessionDestroy",
		"onHTTPSmoothStreamingSessionCreate",
		"onHTTPSmoothStreamingSessionDestroy", 
		"onRTPSessionCreate", 
		"onRTPSessionDestroy", 
		"onHTTPCupertinoEncryptionKeyRequest", 
		"onHTTPCupertinoEncryptionKeyCreateVOD",
		"onHTTPCupertinoEncryptionKeyCreateLive",
		"onHTTPSanJoseEncryptionKeyRequest", 
		"onHTTPSanJoseEncryptionKeyCreateVOD",
		"onHTTPSanJoseEncryptionKeyCreateLive"
	};
	
	/**
	 * Function name mapped to its handlers in registration order. A list exists only after at
	 * least one add, so it is never empty.
	 */
	private Map<String, List<ModuleFunction>> functions = new HashMap<String, List<ModuleFunction>>();
	private Map<String, List<ModuleFunction>> specials = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Component name mapped to its ComponentItem.
	 */
	private Map components = new HashMap();
	
	public ModuleFunctions()
	{
		for (int i = 0; i < SPECIALFUNCTIONS.length; i++)
		{
			specials.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
		}
	}

	/**
	 * Repeated names append rather than replace. Registering "play" twice keeps both handlers, and
	 * the second one becomes the one invoke calls.
	 */
	public void add(String functionName, ModuleFunction function) 
	{
		List<ModuleFunction> list = functions.get(functionName);
		if (list == null)
		{
			list = new ArrayList<ModuleFunction>();
			functions.put(functionName, list);
		}
		
		list.add(function);
	}

	/**
	 * Names outside SPECIALFUNCTIONS have no list here, so the handler is dropped silently.
	 */
	public void addSpecial(String functionName, ModuleFunction function) 
	{
		List<ModuleFunction> list = specials.get(functionName);
		if (list != null)
		{
			list.add(function);
		}
	}

	/**
	 * Counts distinct names, not handlers: two handlers under one name give 1.
	 */
	public int size()
	{
		return functions.size();
	}

	/**
	 * Returns the most recently added handler for the name.
	 */
	public ModuleFunction get(String functionName)
	{
		List<ModuleFunction> list = functions.get(functionName);
		if (list != null)
		{
			return list.get(list.size() - 1);
		}

		return null;
	}
	/**
	 * An index outside the list throws IndexOutOfBoundsException from ArrayList.get. Only an
	 * unknown name gives null.
	 */
	public ModuleFunction get(String functionName,int index)
	{
		List<ModuleFunction> list = functions.get(functionName);
		if (list != null)
		{
			return list.get(index);
		}

		return null;
	}

	/**
	 * Compares receivers by identity and returns the first matching position, or -1 if the name or
	 * receiver is absent.
	 */
	public int getIndex(String functionName, Object instance)
	{
		List<ModuleFunction> list = functions.get(functionName);
		if (list != null)
		{
			int count = 0;
			for (ModuleFunction moduleFunction : list)
			{
				if (moduleFunction.instance == instance)
				{
					return count;
				}
				count++;
			}
		}
		return -1;
	}

	public boolean exists(String functionName)
	{
		return functions.containsKey(functionName) ? true : false;
	}

	/**
	 * Lets a handler hand a call to the one registered before it. With handlers [A, B, C] for
	 * "play" and C's receiver passed in, idx is 2, so B runs on B's own receiver. An idx of 0
	 * (first handler) or -1 (not found) returns false.
	 */
	public boolean invokePrevious(String functionName, Object instance, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;
		int idx = getIndex(functionName, instance);
    	if (idx > 0)
    	{
    		idx--;
    		ModuleFunction moduleFunction = get(functionName, idx);
    		if (moduleFunction != null)
    		{
    			moduleFunction.invoke(client, function, params);
       			result = true;
    		}
    	}

		return result;
	}
	
	/**
	 * True means a handler was found, not that it succeeded, because ModuleFunction swallows
	 * failures.
	 */
	public boolean invoke(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		ModuleFunction moduleFunction = get(functionName);
		if (moduleFunction != null)
		{
			moduleFunction.invoke(client, function, params);
			
			return true;
		}

		return false;
	}

	/**
	 * The name must have exactly three dot-separated parts, "component.instance.function". For
	 * example, "chat.room1.send" targets component chat, instance room1, function send. "a.b" or
	 * "a.b.c.d" returns false.
	 */
	public boolean invokeComponent(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		// split takes a regex, so the dot is bracketed to match literally. Trailing empty parts
		// are dropped, so "a.b." gives two parts and is rejected.
		String[] fnparts = functionName.split("[.]");	
		if (fnparts.length != 3)
		{
			return false;
		}
		
		String componentName = fnparts[0];
		String instanceName = fnparts[1];
		String functionNameStr = fnparts[2];
		
		ComponentItem item = (ComponentItem)components.get(componentName);
		if (item == null)
		{
			return false;
		}

		ComponentInstance componentInstance = (ComponentInstance)item.instances.get(instanceName);
		// The first call for an instance name builds the object with the class's no-argument
		// constructor and caches it for later calls.
		if (componentInstance == null)
		{
			try
			{
				Class classDef = Class.forName(item.classStr);
				if (classDef != null)
				{
					Object instance = classDef.newInstance();
					componentInstance = new ComponentInstance(instanceName, instance);
					item.instances.put(instanceName, componentInstance);
				}
				
			} catch (Exception e) {
        		// When creation fails, componentInstance stays null, the method returns false
        		// below, and the next call tries to create it again.
        		WMSLoggerFactory.getLogger(ModuleFunction.class).error("invokeComponent: createClass("+item.classStr+"): " + e.toString());
			}
		}

		ModuleFunction componentFunction = (ModuleFunction)item.functions.get(functionNameStr);
		if (componentFunction != null && componentInstance != null)
		{
			componentFunction.invoke(client, function, params, componentInstance.instance);
			
        	// Removal happens after the handler has run on the object, so the next call with the
        	// same instance name builds a fresh one.
        	if (functionNameStr.equals("onDisconnect"))
        	{
        		item.instances.remove(instanceName);
        	}
        	
        	return true;
		}
		
		return false;
	}

	/**
	 * Runs every handler registered for the event and reports whether any ran. The list must
	 * exist, which holds because callers pass only reserved names.
	 */
	private boolean invokeSpecial(String functionName, String functionStr, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean isHandled = false;
		List<ModuleFunction> list = specials.get(functionName);
		for (ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(functionStr, client, function, params);
				isHandled = true;
			}
		}
		return isHandled;
	}
	
	private boolean invokeSpecial(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean isHandled = false;
		List<ModuleFunction> list = specials.get(functionName);
		for (ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params);
				isHandled = true;
			}
		}
		return isHandled;
	}

	private boolean invokeSpecial(String functionName, HTTPStreamerSessionCupertino httpSession, IHTTPRequest httpreq, IHTTPResponse httpres)
	{
		boolean isHandled = false;
		List<ModuleFunction> list = specials.get(functionName);
		for (ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, httpreq, httpres);
				isHandled = true;
			}
		}
		return isHandled;
	}

	private boolean invokeSpecial(String functionName, HTTPStreamerSessionSanJose httpSession, IHTTPRequest httpreq, IHTTPResponse httpres)
	{
		boolean isHandled = false;
		List<ModuleFunction> list = specials.get(functionName);
		for (ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, httpreq, httpres);
				isHandled = true;
			}
		}
		return isHandled;
	}

	private boolean invokeSpecial(String functionName, HTTPStreamerSessionCupertino httpSession, byte[] ckcDecoded)
	{
		boolean isHandled = false;
		List<ModuleFunction> list = specials.get(functionName);
		for (ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, ckcDecoded);
				isHandled = true;
			}
		}
		return isHandled;
	}

	private boolean invokeSpecial(String functionName, HTTPStreamerSessionSanJose httpSession, byte[] ckcDecoded)
	{
		boolean isHandled = false;
		List<ModuleFunction> list = specials.get(functionName);
		for (ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, ckcDecoded);
				isHandled = true;
			}
		}
		return isHandled;
	}
	private boolean invokeSpecial(String functionName, IApplicationInstance appInstance, String baseName, byte[] ckcEncoded)
	{
		boolean isHandled = false;
		List<ModuleFunction> list = specials.get(functionName);
		for (ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, baseName, ckcEncoded);
				isHandled = true;
			}
		}
		return isHandled;
	}
	/**
	 * Used by most events. Overloads are chosen at compile time by static types, so IClient-only
	 * events such as onDisconnect land here and call a one-parameter target.
	 */
	private boolean invokeSpecial(String functionName, Object arg0)
	{
		boolean isHandled = false;
		List<ModuleFunction> list = specials.get(functionName);
		for (ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(arg0);
				isHandled = true;
			}
		}
		return isHandled;
	}
	public void onAppStart(IApplicationInstance appInstance)
	{
		invokeSpecial("onAppStart", appInstance);
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		invokeSpecial("onAppStop", appInstance);
	}
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecial("onConnect", client, function, params);
	}
	public void onDisconnect(IClient client)
	{
		invokeSpecial("onDisconnect", client);
	}
	public void onConnectAccept(IClient client)
	{
		invokeSpecial("onConnectAccept", client);
	}
	public void onConnectReject(IClient client)
	{
		invokeSpecial("onConnectReject", client);
	}
	
	public void onStreamCreate(IMediaStream stream)
	{
		invokeSpecial("onStreamCreate", stream);
	}
	
	public void onStreamDestroy(IMediaStream stream)
	{
		invokeSpecial("onStreamDestroy", stream);
	}

	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		invokeSpecial("onHTTPSessionCreate", httpSession);
	}
	
	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		invokeSpecial("onHTTPSessionDestroy", httpSession);
	}

	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSession)
	{
		invokeSpecial("onHTTPCupertinoStreamingSessionCreate", httpSession);
	}

	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSession)
	{
		invokeSpecial("onHTTPSanJoseStreamingSessionCreate", httpSession);
	}

	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpSession)
	{
		invokeSpecial("onHTTPCupertinoStreamingSessionDestroy", httpSession);
	}

	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSession)
	{
		invokeSpecial("onHTTPSanJoseStreamingSessionDestroy", httpSession);
	}

	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		invokeSpecial("onHTTPSmoothStreamingSessionCreate", httpSession);
	}

	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		invokeSpecial("onHTTPSmoothStreamingSessionDestroy", httpSession);
	}

	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		invokeSpecial("onRTPSessionCreate", rtpSession);
	}

	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		invokeSpecial("onRTPSessionDestroy", rtpSession);
	}

	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpSession, IHTTPRequest httpreq, IHTTPResponse httpres)
	{
		invokeSpecial("onHTTPCupertinoEncryptionKeyRequest", httpSession, httpreq, httpres);
	}

	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSession, IHTTPRequest httpreq, IHTTPResponse httpres)
	{
		invokeSpecial("onHTTPSanJoseEncryptionKeyRequest", httpSession, httpreq, httpres);
	}

	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpSession, byte[] ckcDecoded)
	{
		invokeSpecial("onHTTPCupertinoEncryptionKeyCreateVOD", httpSession, ckcDecoded);
	}

	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSession, byte[] ckcDecoded)
	{
		invokeSpecial("onHTTPSanJoseEncryptionKeyCreateVOD", httpSession, ckcDecoded);
	}
	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String stream, byte[] keyBase64)
	{
		invokeSpecial("onHTTPCupertinoEncryptionKeyCreateLive", appInstance, stream, keyBase64);
	}

	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String stream, byte[] keyBase64)
	{
		invokeSpecial("onHTTPSanJoseEncryptionKeyCreateLive", appInstance, stream, keyBase64);
	}
	
	/**
	 * Forwards the called function's name first, matching the four-argument ModuleFunction
	 * overload.
	 */
	public void onCall(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecial("onCall", functionName, client, function, params);
	}
		
	/**
	 * Relies on the list pre-created in the constructor. It is true once any onCall handler is
	 * registered.
	 */
	public boolean isOnCall()
	{
		return specials.get("onCall").size() > 0;
	}
	
	/**
	 * True for any reserved name, whether or not handlers are registered for it.
	 */
	public boolean isSpecial(String functionName)
	{
		return specials.containsKey(functionName);
	}
	
	/**
	 * Ignored unless addComponentClass has already created the component. Re-adding a function
	 * name replaces the earlier handler.
	 */
	public void addComponentFunction(String componentName, String functionName, ModuleFunction function)
	{
		ComponentItem item = (ComponentItem)components.get(componentName);
		if (item != null)
			item.functions.put(functionName, function);
	}
	
	/**
	 * The first class registered for a component wins. Later calls with another class are ignored.
	 */
	public void addComponentClass(String componentName, String classStr)
	{
		ComponentItem item = (ComponentItem)components.get(componentName);
		if (item == null)
		{
			item = new ComponentItem(componentName, classStr);
			components.put(componentName, item);
		}
	}
	
	/**
	 * Pairs an instance name with the object created for it.
	 */
	class ComponentInstance
	{
		public String name = null;
		public Object instance = null;
		
		ComponentInstance(String name, Object instance)
		{
			this.name = name;
			this.instance = instance;
		}
	}
	
	/**
	 * functions maps a function name to a ModuleFunction. instances maps an instance name to a
	 * ComponentInstance, filled lazily by invokeComponent.
	 */
	class ComponentItem
	{
		public String name = null;
		public String classStr = null;
		public Map functions = new HashMap();
		public Map instances = new HashMap();

		ComponentItem(String name, String classStr)
		{
			this.name = name;
			this.classStr = classStr;
		}
	}

}
