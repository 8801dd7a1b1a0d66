/*
 * Callback pair told when an application instance starts and stops validating its media casters.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;

public interface IMediaCasterValidateMediaCaster
{
	public void onValidateMediaCastersStart(IApplicationInstance appInstance);

	public void onValidateMediaCastersStop(IApplicationInstance appInstance);
}
