/*
 * Writes an Integer field value as a four-byte tuple int for use as a secondary-index key;
 * decoding back to an object is not implemented.
 */
package com.jalteza.domain.persistence.berkeley;

import com.sleepycat.bind.tuple.TupleBinding;
import com.sleepycat.bind.tuple.TupleInput;
import com.sleepycat.bind.tuple.TupleOutput;

class IntIndexKeyBinding
	extends TupleBinding
{
	public IntIndexKeyBinding()
	{
	}

	public Object entryToObject(TupleInput input)
	{
		throw new UnsupportedOperationException();
	}

	public void objectToEntry(Object object, TupleOutput output)
	{
		Integer intvalue = (Integer) object;
		output.writeInt(intvalue.intValue());
	}
}
