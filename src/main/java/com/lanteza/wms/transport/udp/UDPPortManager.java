/*
 * Declares an empty public class with no fields or methods.
 */
package com.lanteza.wms.transport.udp;

public class UDPPortManager
{
}
