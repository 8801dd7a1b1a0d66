/*
 * Empty class with no fields or methods, so it holds no state.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

public class HTTPStreamerSessionSmoothStreamer
{
}
