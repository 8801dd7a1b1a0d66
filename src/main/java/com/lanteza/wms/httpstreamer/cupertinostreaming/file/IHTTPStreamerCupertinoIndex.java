/*
 * An empty marker interface; it declares no methods or constants at all.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

public interface IHTTPStreamerCupertinoIndex
{
}
