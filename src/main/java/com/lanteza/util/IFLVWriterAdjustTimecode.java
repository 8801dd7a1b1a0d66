package com.lanteza.util;

import java.nio.ByteBuffer;

public interface IFLVWriterAdjustTimecode
{
	/**
	 * Returns a replacement payload for a data tag of the given type written at absTimecode, or
	 * null to keep data as it is.
	 */
	public ByteBuffer adjustDataTimecode(ByteBuffer data, int type, long absTimecode);
}
