/*
 * Common base of authentication handlers, each initialised with its application instance.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;

public interface IAuthenticate
{
	public void init(IApplicationInstance appInstance);
}
