/*
 * Writes an Identifier as a secondary-index key. It uses RawMarshaler.writeIdentifier, so index
 * keys follow the same identifier encoding the marshaler uses elsewhere.
 */
package com.jalteza.domain.persistence.berkeley;

import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.RawMarshaler;
import com.sleepycat.bind.tuple.TupleBinding;
import com.sleepycat.bind.tuple.TupleInput;
import com.sleepycat.bind.tuple.TupleOutput;
import com.sleepycat.util.RuntimeExceptionWrapper;

import java.io.IOException;

class IdentifierIndexKeyBinding
	extends TupleBinding
{
	public IdentifierIndexKeyBinding()
	{
	}

	/**
	 * Only the write direction is implemented; reading a key back into an object throws.
	 */
	public Object entryToObject(TupleInput input)
	{
		throw new UnsupportedOperationException();
	}

	public void objectToEntry(Object object, TupleOutput output)
	{
		try
		{
			Identifier id = (Identifier) object;
			Marshaler marshaler = new RawMarshaler(output);

			marshaler.writeIdentifier(id);
		}
		catch (IOException ioe)
		{
			throw new RuntimeExceptionWrapper(ioe);
		}
	}
}
