/*
 * Converts Berkeley DB primary records to and from DataTransferObject instances. The record key
 * gives the identity from which the DTO factory builds an empty DTO, and the record data gives the
 * field values that are then filled in. Every conversion goes through the repository's DTOFactory
 * and the raw marshalers.
 */
package com.jalteza.domain.persistence.berkeley;

import com.jalteza.domain.dto.DTOFactory;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.RawMarshaler;
import com.jalteza.infrastructure.marshal.RawUnmarshaler;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.sleepycat.bind.tuple.TupleInput;
import com.sleepycat.bind.tuple.TupleOutput;
import com.sleepycat.bind.tuple.TupleTupleBinding;
import com.sleepycat.util.RuntimeExceptionWrapper;

import java.io.IOException;

class DTOBinding
	extends TupleTupleBinding
{
	/**
	 * The DTOFactory is asked for on each call rather than stored, so the binding uses whatever
	 * factory the repository returns at that time.
	 */
	private final BDBPersistenceRepositoryImpl repository;

	DTOBinding(BDBPersistenceRepositoryImpl repository)
	{
		this.repository = repository;
	}

	public Object entryToObject(TupleInput keyInput, TupleInput valueInput)
	{
		try
		{
			Unmarshaler idUnmarshaler = new RawUnmarshaler(keyInput);
			Unmarshaler valueUnmarshaler = new RawUnmarshaler(valueInput);

			DTOFactory dtoFactory = getDTOFactory();
			// The key must be read first, because it yields the DTO that the value stream then
			// populates.
			DataTransferObject dto = dtoFactory.unmarshalEmptyDTO(idUnmarshaler);
			return dtoFactory.unmarshalValue(dto, valueUnmarshaler);
		}
		catch (IOException ioe)
		{
			// Binding methods cannot throw checked exceptions, so I/O failures are wrapped in the
			// library's runtime wrapper here and in the write methods.
			throw new RuntimeExceptionWrapper(ioe);
		}
	}

	public void objectToKey(Object object, TupleOutput output)
	{
		try
		{
			Marshaler marshaler = new RawMarshaler(output);

			DTOFactory dtoFactory = getDTOFactory();
			dtoFactory.marshalKey((DataTransferObject) object, marshaler);
		}
		catch (IOException ioe)
		{
			throw new RuntimeExceptionWrapper(ioe);
		}
	}

	public void objectToData(Object object, TupleOutput output)
	{
		try
		{
			Marshaler marshaler = new RawMarshaler(output);

			DTOFactory dtoFactory = getDTOFactory();
			dtoFactory.marshalValue((DataTransferObject) object, marshaler);
		}
		catch (IOException ioe)
		{
			throw new RuntimeExceptionWrapper(ioe);
		}
	}

	private DTOFactory getDTOFactory()
	{
		return repository.getDTOFactory();
	}
}
