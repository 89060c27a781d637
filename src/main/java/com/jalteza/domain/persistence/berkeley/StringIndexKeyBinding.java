/*
 * Writes a String field value as a tuple string for use as a secondary-index key; entryToObject
 * throws, so only the write side is usable.
 */
package com.jalteza.domain.persistence.berkeley;

import com.sleepycat.bind.tuple.TupleBinding;
import com.sleepycat.bind.tuple.TupleInput;
import com.sleepycat.bind.tuple.TupleOutput;

class StringIndexKeyBinding
	extends TupleBinding
{
	public StringIndexKeyBinding()
	{
	}

	public Object entryToObject(TupleInput input)
	{
		throw new UnsupportedOperationException();
	}

	public void objectToEntry(Object object, TupleOutput output)
	{
		String value = (String) object;
		output.writeString(value);
	}
}
