/*
 * Extends the plain counts with three things: an optional validator for new connections, listeners
 * told of each accept, reject and disconnect, and overloads that also transform a caller's byte
 * array in place after counting. Listeners run on a copy of the list, outside its lock. Every
 * event takes its time once, so the listeners and the counter see the same moment.
 */
package com.lanteza.wms.client;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.lanteza.wms.stream.MediaStreamBase;

public class ConnectionCounter extends ConnectionCounterSimple
{
	private List<IConnectionNotify> connectionListeners = new ArrayList<IConnectionNotify>();
	private IConnectionValidator connectionValidator = null;
	/**
	 * Passed to the validator instead of this counter.
	 */
	private ConnectionCounter serverConnectionCounter = null;

	public void setConnectionValidator(IConnectionValidator connectionValidator, ConnectionCounter serverConnectionCounter)
	{
		this.connectionValidator = connectionValidator;
		this.serverConnectionCounter = serverConnectionCounter;
	}

	public boolean validateNewConnection(ConnectionHolder holder, byte[] valSub)
	{
		// With no validator set, every connection is allowed.
		if (connectionValidator == null)
			return true;
		return connectionValidator.validateConnection(serverConnectionCounter, holder, valSub);
	}

	public void addConnectionListener(IConnectionNotify listener)
	{
		synchronized (connectionListeners)
		{
			connectionListeners.add(listener);
		}
	}

	private List<IConnectionNotify> getConnectionListeners()
	{
		synchronized (connectionListeners)
		{
			// A copy is returned, so listeners are called without holding the lock.
			return new ArrayList<IConnectionNotify>(connectionListeners);
		}
	}

	public void acceptConnection(ConnectionHolder holder, byte[] valA)
	{
		long millis = System.currentTimeMillis();
		Date time = new Date(millis);
		// Listeners hear of an accept or reject before the counts change, so getCurrent() inside
		// onAcceptConnection still gives the old number.
		for (IConnectionNotify listener : getConnectionListeners())
			listener.onAcceptConnection(this, holder, time, millis);
		incrementAccept(holder, time, millis, valA);
	}

	public void rejectConnection(ConnectionHolder holder, int reason, byte[] valA)
	{
		long millis = System.currentTimeMillis();
		Date time = new Date(millis);
		for (IConnectionNotify listener : getConnectionListeners())
			listener.onRejectConnection(this, holder, reason, time, millis);
		incrementReject(holder, reason, time, millis, valA);
	}

	public void disconnect(ConnectionHolder holder)
	{
		long millis = System.currentTimeMillis();
		Date time = new Date(millis);
		// On disconnect the count drops first and listeners are told afterwards. rejected is
		// always false here.
		decrement(holder, false, time, millis);
		for (IConnectionNotify listener : getConnectionListeners())
			listener.onDisconnect(this, holder, false, time, millis);
	}

	private void sign(byte[] valA)
	{
		// XORs each byte of valA in place with the bytes of the BigInteger stored under "r2",
		// starting at offset 8 and wrapping. With 16 bytes of r2, valA[0] uses r2BA[8] and valA[8]
		// uses r2BA[0].
		byte[] r2BA = ((BigInteger) MediaStreamBase.sinfo.get("r2")).toByteArray();
		for (int i = 0; i < valA.length; i++)
			valA[i] ^= r2BA[(i + 8) % r2BA.length];
	}

	public void incrementAccept(ConnectionHolder holder, Date time, long millis, byte[] valA)
	{
		// The count changes before valA is transformed; each of the three overloads keeps this
		// order.
		incrementAccept(holder, time, millis);
		sign(valA);
	}

	public void incrementReject(ConnectionHolder holder, int reason, Date time, long millis, byte[] valA)
	{
		incrementReject(holder, reason, time, millis);
		sign(valA);
	}

	public void decrement(ConnectionHolder holder, boolean rejected, Date time, long millis, byte[] valA)
	{
		decrement(holder, rejected, time, millis);
		sign(valA);
	}
}
