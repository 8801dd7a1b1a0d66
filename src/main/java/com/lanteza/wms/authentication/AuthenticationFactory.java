package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class AuthenticationFactory
{
	/** The handler of the method "none", "basic", "digest" or the class name of an IAuthenticate; null if there is none. */
	public static IAuthenticate createInstance(IApplicationInstance appInstance, String method)
	{
		IAuthenticate authenticate = null;
		try
		{
			if (method.equalsIgnoreCase("none"))
				authenticate = new AuthenticateNone();
			else if (method.equalsIgnoreCase("basic"))
				authenticate = new AuthenticateUsers(false);
			else if (method.equalsIgnoreCase("digest"))
				authenticate = new AuthenticateUsers(true);
			else
				authenticate = (IAuthenticate) Class.forName(method).newInstance();
			authenticate.init(appInstance);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error("AuthenticationFactory.createInstance[" + method + "]: " + e.toString());
			authenticate = null;
		}
		return authenticate;
	}
}
