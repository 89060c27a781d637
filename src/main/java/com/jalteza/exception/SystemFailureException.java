package com.jalteza.exception;

import com.jalteza.util.CompositeException;
import com.jalteza.util.Verify;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * An expected system failure. This should only be thrown when a documented system failure mode
 * occurs. This is intended for "panic situations."
 */
public class SystemFailureException extends RuntimeException
{
	/**
	 * Constructs a new exception.
	 * 
	 * @param message  The detail message
	 */
	public SystemFailureException( String message )
	{
		super( message );
	}

	/**
	 * Constructs a new exception.
	 * 
	 * @param message  The detail message
	 * @param cause    The cause of the failure
	 */
	public SystemFailureException( String message, Throwable cause )
	{
		super( message, cause );
	}

	/**
	 * Constructs a new exception.
	 * 
	 * @param cause    The cause of the failure
	 */
	public SystemFailureException( Throwable cause )
	{
		super( cause );
	}

	/**
	 * Prints the stack trace, including all inner exceptions, to a stream.
	 * 
	 * @param stream   The stream to print to
	 */
	public void printStackTrace( PrintStream stream )
	{
		// A null stream is rejected here, before the lock is taken.
		Verify.argument( stream != null );

		// Holding the stream's lock while writing and flushing keeps this trace from interleaving
		// with other output that locks the same stream.
		synchronized( stream )
		{
			// Wrapping the stream lets both overloads share one printing path. PrintWriter
			// buffers, so without the flush below the text might never reach the stream.
			PrintWriter writer = new PrintWriter( stream );
			
			printStackTrace( writer );
			writer.flush();
		}
	}

	/**
	 * Prints the stack trace, including all inner exceptions, to a writer.
	 * 
	 * @param writer   The writer to print to
	 */
	public void printStackTrace( PrintWriter writer )
	{
		Verify.argument( writer != null );

		synchronized( writer )
		{
			super.printStackTrace( writer );
			
			Throwable cause = getCause();
			
			// This check skips a cause that points back to this exception. super.printStackTrace
			// already prints the normal cause chain; only a CompositeException cause gets its
			// inner causes printed in addition.
			if( ( cause != null ) && ( cause != this ) )
			{
				// Print inner exceptions, if they exist
				if ( cause instanceof CompositeException )
				{
					CompositeException compositeException = ( CompositeException )( cause );
					compositeException.printStackTraceForCauses( writer );
				}
			}
		}
	}
}
