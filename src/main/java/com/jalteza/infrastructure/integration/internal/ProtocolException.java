package com.jalteza.infrastructure.integration.internal;

import com.jalteza.exception.ApplicationException;

/**
 * Carries the exchange ID of the failing message, when known, so the error reply can name it.
 */
public class ProtocolException extends ApplicationException
{
	/**
	 * Null when the failure happened before an ID was read or could not be tied to one.
	 */
	private final String exchangeID;

	/**
	 * Constructor for ProtocolException.
	 * @param message The text description of the problem.
	 */
	public ProtocolException(String message)
	{
		this(message, null, null);
	}

	/**
	 * Constructor for ProtocolException.
	 * @param message The text description of the problem.
	 * @param exchangeID The ID of the message where the exception occurred.
	 */
	public ProtocolException(String message, String exchangeID)
	{
		this(message, exchangeID, null);
	}

	/**
	 * Constructor for ProtocolException.
	 * @param message The text description of the problem.
	 * @param inner The exception that caused this one.
	 */
	public ProtocolException(String message, Throwable inner)
	{
		this(message, null, inner);
	}

	/**
	 * Constructor for ProtocolException.
	 * @param message The text description of the problem.
	 * @param exchangeID The ID of the message where the exception occurred.
	 * @param inner The exception that caused this one.
	 */
	public ProtocolException(String message, String exchangeID, Throwable inner)
	{
		super(message, inner);

		this.exchangeID = exchangeID;
	}

	/**
	 * Returns the exchange ID associated with the exception or null.
	 * @return The exchange ID associated with the exception or null.
	 */
	public String getExchangeID()
	{
		return (exchangeID);
	}
}
