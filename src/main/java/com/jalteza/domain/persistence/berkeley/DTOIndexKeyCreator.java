/*
 * Derives a secondary-index key from each primary record. It decodes the full record into a DTO
 * with DTOBinding, reads one field through a FieldDescriptor, and writes that value with the index
 * key binding the caller supplies, such as the int, string or identifier bindings.
 */
package com.jalteza.domain.persistence.berkeley;

import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.sleepycat.bind.tuple.TupleBinding;
import com.sleepycat.bind.tuple.TupleInput;
import com.sleepycat.bind.tuple.TupleOutput;
import com.sleepycat.bind.tuple.TupleTupleKeyCreator;

import org.apache.log4j.Logger;

public class DTOIndexKeyCreator
	extends TupleTupleKeyCreator
{
	private static final Logger logger = Logger.getLogger(DTOIndexKeyCreator.class);

	private final FieldDescriptor indexKeyDescriptor;
	private final DTOBinding dtoBinding;
	private final TupleBinding indexKeyBinding;

	DTOIndexKeyCreator(BDBPersistenceRepositoryImpl repository,
					   TupleBinding indexKeyBinding,
					   FieldDescriptor indexKeyDescriptor)
	{
		this.indexKeyDescriptor = indexKeyDescriptor;
		// Each creator builds its own DTOBinding over the same repository, so decoding uses that
		// repository's current DTOFactory.
		this.dtoBinding = new DTOBinding(repository);
		this.indexKeyBinding = indexKeyBinding;
	}

	public boolean createSecondaryKey(TupleInput keyInput,
	                                  TupleInput valueInput,
	                                  TupleOutput secondaryKeyOutput)
	{
		DataTransferObject dto = (DataTransferObject) this.dtoBinding.entryToObject(keyInput, valueInput);
		Object indexKey = this.indexKeyDescriptor.getValue(dto);
		// Pass our existing TupleOutput
		this.indexKeyBinding.objectToEntry(indexKey, secondaryKeyOutput);

		// Always returning true puts an entry in the secondary index for every record.
		return true;
	}

	public boolean nullifyForeignKey(TupleInput valueInput, TupleOutput valueOutput)
	{
		throw new UnsupportedOperationException();
	}
}
