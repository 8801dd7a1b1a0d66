/*
 * Empty class with no fields or methods, so it holds no state.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

public class SanJoseRepeaterHolder
{
}
