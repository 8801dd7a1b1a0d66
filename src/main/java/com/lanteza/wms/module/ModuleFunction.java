/*
 * Calls one reflected method on a target object, with one fixed argument list per event kind: RPC
 * calls, generic lifecycle events, HTTP streaming sessions, key bytes and application instances.
 * Each overload packs its parameters into an Object array in the order the target method must
 * declare them, then calls Method.invoke. No overload returns a value or rethrows. A failure is
 * unwrapped to its cause, logged with the first stack frame, and printed, so the caller carries on
 * as if the call had worked.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;

public class ModuleFunction 
{
	Class classDef = null;
	Method method = null;
	String name = null;
	/**
	 * Receiver passed to Method.invoke for every overload except the one that takes an explicit
	 * instance. For a static method, reflection ignores the receiver, so null also works.
	 * ModuleFunctions.getIndex compares this field by identity.
	 */
	Object instance = null;
	
	public ModuleFunction(Class classDef, Method method, String name, Object instance)
	{
		this.classDef = classDef;
		this.method = method;
		this.name = name;
		this.instance = instance;
	}
		
	/**
	 * Four-argument form used for onCall dispatch. The called function's name comes first, so one
	 * handler can serve every name. The target method must accept (String, IClient,
	 * RequestFunction, AMFDataList) in that order, or Method.invoke throws
	 * IllegalArgumentException, which is logged below.
	 */
	public void invoke(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			Object[] args = new Object[]{functionName, client, function, params};
			method.invoke(instance, args);
		} catch (Exception e) {
			// Method.invoke wraps anything the target throws in InvocationTargetException. Taking
			// getCause reports the module's own exception rather than the reflection wrapper.
			// Argument-mismatch errors usually have no cause, so e itself is kept.
			Throwable cause = e;
			if (e.getCause() != null)
			{
				cause = e.getCause();
			}
			
			String loc = "unknown";
			StackTraceElement[] ste = cause.getStackTrace();
			// The top frame names where the failure was raised, for example
			// "MyModule.onConnect(MyModule.java:42)". If the trace is empty, the text stays
			// "unknown".
			if (ste != null && ste.length > 0)
				loc = ste[0].getClassName() + "." + ste[0].getMethodName() + "(" + ste[0].getFileName() + ":" + ste[0].getLineNumber() + ")";
				
			WMSLoggerFactory.getLogger(ModuleFunction.class).error("invoke("+name+"): " + cause.toString() + ": " + loc);
			cause.printStackTrace();
		}
	}

	/**
	 * The explicit instance replaces the stored receiver. This lets one ModuleFunction serve every
	 * per-name object that ModuleFunctions.invokeComponent creates from the same class.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params, Object instance)
	{
		try
		{
			Object[] args = new Object[]{client, function, params};
			method.invoke(instance, args);
		} catch (Exception e) {
			Throwable cause = e;
			if (e.getCause() != null)
			{
				cause = e.getCause();
			}
			
			String loc = "unknown";
			StackTraceElement[] ste = cause.getStackTrace();
			if (ste != null && ste.length > 0)
				loc = ste[0].getClassName() + "." + ste[0].getMethodName() + "(" + ste[0].getFileName() + ":" + ste[0].getLineNumber() + ")";
				
			WMSLoggerFactory.getLogger(ModuleFunction.class).error("invoke("+name+"): " + cause.toString() + ": " + loc);
			cause.printStackTrace();
		}
	}

	/**
	 * Java picks between this overload and the SanJose one at compile time, from the session's
	 * static type. The target method must take the matching session class first.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPRequest httpreq, IHTTPResponse httpres)
	{
		try
		{
			Object[] args = new Object[]{httpSession, httpreq, httpres};
			method.invoke(instance, args);
		} catch (Exception e) {
			Throwable cause = e;
			if (e.getCause() != null)
			{
				cause = e.getCause();
			}
			
			String loc = "unknown";
			StackTraceElement[] ste = cause.getStackTrace();
			if (ste != null && ste.length > 0)
				loc = ste[0].getClassName() + "." + ste[0].getMethodName() + "(" + ste[0].getFileName() + ":" + ste[0].getLineNumber() + ")";
				
			WMSLoggerFactory.getLogger(ModuleFunction.class).error("invoke("+name+"): " + cause.toString() + ": " + loc);
			cause.printStackTrace();
		}
	}

	public void invoke(HTTPStreamerSessionSanJose httpSession, IHTTPRequest httpreq, IHTTPResponse httpres)
	{
		try
		{
			Object[] args = new Object[]{httpSession, httpreq, httpres};
			method.invoke(instance, args);
		} catch (Exception e) {
			Throwable cause = e;
			if (e.getCause() != null)
			{
				cause = e.getCause();
			}
			
			String loc = "unknown";
			StackTraceElement[] ste = cause.getStackTrace();
			if (ste != null && ste.length > 0)
				loc = ste[0].getClassName() + "." + ste[0].getMethodName() + "(" + ste[0].getFileName() + ":" + ste[0].getLineNumber() + ")";
				
			WMSLoggerFactory.getLogger(ModuleFunction.class).error("invoke("+name+"): " + cause.toString() + ": " + loc);
			cause.printStackTrace();
		}
	}
	/**
	 * Target must accept (session, byte[]) in this order.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, byte[] ckcDecoded)
	{
		try
		{
			Object[] args = new Object[]{httpSession, ckcDecoded};
			method.invoke(instance, args);
		} catch (Exception e) {
			Throwable cause = e;
			if (e.getCause() != null)
			{
				cause = e.getCause();
			}
			
			String loc = "unknown";
			StackTraceElement[] ste = cause.getStackTrace();
			if (ste != null && ste.length > 0)
				loc = ste[0].getClassName() + "." + ste[0].getMethodName() + "(" + ste[0].getFileName() + ":" + ste[0].getLineNumber() + ")";
				
			WMSLoggerFactory.getLogger(ModuleFunction.class).error("invoke("+name+"): " + cause.toString() + ": " + loc);
			cause.printStackTrace();
		}
	}

	public void invoke(HTTPStreamerSessionSanJose httpSession, byte[] ckcDecoded)
	{
		try
		{
			Object[] args = new Object[]{httpSession, ckcDecoded};
			method.invoke(instance, args);
		} catch (Exception e) {
			Throwable cause = e;
			if (e.getCause() != null)
			{
				cause = e.getCause();
			}
			
			String loc = "unknown";
			StackTraceElement[] ste = cause.getStackTrace();
			if (ste != null && ste.length > 0)
				loc = ste[0].getClassName() + "." + ste[0].getMethodName() + "(" + ste[0].getFileName() + ":" + ste[0].getLineNumber() + ")";
				
			WMSLoggerFactory.getLogger(ModuleFunction.class).error("invoke("+name+"): " + cause.toString() + ": " + loc);
			cause.printStackTrace();
		}
	}
	/**
	 * Target must accept (IApplicationInstance, String, byte[]) in this order.
	 */
	public void invoke(IApplicationInstance appInstance, String baseName, byte[] ckcEncoded)
	{
		try
		{
			Object[] args = new Object[]{appInstance, baseName, ckcEncoded};
			method.invoke(instance, args);
		} catch (Exception e) {
			Throwable cause = e;
			if (e.getCause() != null)
			{
				cause = e.getCause();
			}
			
			String loc = "unknown";
			StackTraceElement[] ste = cause.getStackTrace();
			if (ste != null && ste.length > 0)
				loc = ste[0].getClassName() + "." + ste[0].getMethodName() + "(" + ste[0].getFileName() + ":" + ste[0].getLineNumber() + ")";
				
			WMSLoggerFactory.getLogger(ModuleFunction.class).error("invoke("+name+"): " + cause.toString() + ": " + loc);
			cause.printStackTrace();
		}
	}

	/**
	 * Three-argument RPC form, used by ModuleFunctions.invoke, invokePrevious and the onConnect
	 * event, with the stored receiver.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			Object[] args = new Object[]{client, function, params};
			method.invoke(instance, args);
		} catch (Exception e) {
			Throwable cause = e;
			if (e.getCause() != null)
			{
				cause = e.getCause();
			}
			
			String loc = "unknown";
			StackTraceElement[] ste = cause.getStackTrace();
			if (ste != null && ste.length > 0)
				loc = ste[0].getClassName() + "." + ste[0].getMethodName() + "(" + ste[0].getFileName() + ":" + ste[0].getLineNumber() + ")";
				
			WMSLoggerFactory.getLogger(ModuleFunction.class).error("invoke("+name+"): " + cause.toString() + ": " + loc);
			cause.printStackTrace();
		}
	}
	
	/**
	 * Single-argument form for lifecycle events. The target method must take exactly one parameter
	 * that can be assigned from the argument's runtime type.
	 */
	public void invoke(Object args0)
	{
		try
		{
			Object[] args = new Object[]{args0};
			method.invoke(instance, args);
		} catch (Exception e) {
			Throwable cause = e;
			if (e.getCause() != null)
			{
				cause = e.getCause();
			}
			
			String loc = "unknown";
			StackTraceElement[] ste = cause.getStackTrace();
			if (ste != null && ste.length > 0)
				loc = ste[0].getClassName() + "." + ste[0].getMethodName() + "(" + ste[0].getFileName() + ":" + ste[0].getLineNumber() + ")";
				
			WMSLoggerFactory.getLogger(ModuleFunction.class).error("invoke("+name+"): " + cause.toString() + ": " + loc);
			cause.printStackTrace();
		}
	}
	
}
