package com.lanteza.wms.server;

import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class RtmpServerProtocolCodecFactory implements ProtocolCodecFactory
{
	public ProtocolEncoder getEncoder() throws Exception
	{
		throw new UnsupportedOperationException("RtmpServerProtocolCodecFactory.getEncoder");
	}

	public ProtocolDecoder getDecoder() throws Exception
	{
		throw new UnsupportedOperationException("RtmpServerProtocolCodecFactory.getDecoder");
	}
}
