/*
 * Declares no members and implements no interface.
 */
package com.lanteza.wms.rtp.depacketizer;

public class RTPDePacketizerQuicktimeH264
{
}
