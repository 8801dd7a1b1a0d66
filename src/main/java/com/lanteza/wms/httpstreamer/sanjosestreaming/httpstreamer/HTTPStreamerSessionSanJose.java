/*
 * Empty class with no fields or methods, so it holds no state.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

public class HTTPStreamerSessionSanJose
{
}
