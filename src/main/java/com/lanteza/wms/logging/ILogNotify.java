/*
 * Empty interface with no methods, so implementing it adds no behavior.
 */
package com.lanteza.wms.logging;

public interface ILogNotify
{
}
