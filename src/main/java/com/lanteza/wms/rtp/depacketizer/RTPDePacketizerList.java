/*
 * Keeps de-packetizer entries read from configuration in document order and picks one for each
 * track. Each entry's class is instantiated by reflection in turn until one accepts the track;
 * that instance, possibly wrapped, is initialised and returned.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.ServerUtils;

public class RTPDePacketizerList
{
	private List<RTPDePacketizerItem> items = new ArrayList<RTPDePacketizerItem>();

	public void load(Element dePacketizersElem)
	{
		// Entries are kept in document order, and that order decides which entry wins when several
		// can handle the same track.
		for (Element dePacketizerElem : ServerUtils.getElements(dePacketizersElem, "DePacketizer"))
		{
			// An entry without BaseClass is skipped without any log message.
			String baseClass = ServerUtils.getText(dePacketizerElem, "BaseClass", null);
			if (baseClass == null)
				continue;
			// Name falls back to the base class name, and WrapperClass stays null when it is
			// absent.
			RTPDePacketizerItem item = new RTPDePacketizerItem(ServerUtils.getText(dePacketizerElem, "Name", baseClass), baseClass, ServerUtils.getText(dePacketizerElem, "WrapperClass", null));
			ServerUtils.loadProperties(ServerUtils.getElement(dePacketizerElem, "Properties"), item.getProperties());
			items.add(item);
		}
	}

	public IRTPDePacketizer getDePacketizer(RTPContext rtpContext, RTPTrack track)
	{
		for (RTPDePacketizerItem item : items)
		{
			try
			{
				// A fresh instance is made on every call, so tracks never share de-packetizer
				// state. An instance that declines the track is discarded.
				IRTPDePacketizer dePacketizer = (IRTPDePacketizer)Class.forName(item.getBaseClass()).getDeclaredConstructor().newInstance();
				if (!dePacketizer.canHandle(track))
					continue;
				// When a wrapper is configured, it receives the inner instance and the item's
				// properties, and the wrapper, not the inner instance, is initialised and
				// returned.
				if (item.getWrapperClass() != null)
				{
					IRTPDePacketizerWrapper wrapper = (IRTPDePacketizerWrapper)Class.forName(item.getWrapperClass()).getDeclaredConstructor().newInstance();
					wrapper.setDePacketizer(dePacketizer);
					wrapper.setProperties(item.getProperties());
					dePacketizer = wrapper;
				}
				dePacketizer.init(rtpContext, item);
				return dePacketizer;
			}
			catch (Exception e)
			{
				// Any reflection, construction or cast failure is logged under the item's name,
				// and the next entry is tried.
				WMSLoggerFactory.getLogger(RTPDePacketizerList.class).error("RTPDePacketizerList.getDePacketizer["+item.getName()+"]: "+e.toString());
			}
		}
		// Reached when no entry accepted the track or every attempt failed.
		return null;
	}
}
