/*
 * Declares what a DTO factory provides: creating an instance of its DTO, describing that DTO
 * (class, name, package, repository class, field descriptors), and marshaling it with key and
 * value written separately. Reading is split into unmarshalEmptyDTO and unmarshalValue, which
 * takes an existing DTO.
 */
package com.jalteza.domain.dto;

import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;
import java.util.List;

/**
 * A DTO factory.
 * 
 */
public interface DTOFactory extends ManagedLifeCycle {

	public DataTransferObject create();

	public Class getDTOClass();

	public String getDTOName();

	public String getDTOPackageName();

	public Class getRepositoryClass();

	public List getFieldDescriptorList();

	public void marshalKey(DataTransferObject dto, Marshaler m) throws IOException;

	public void marshalValue(DataTransferObject dto, Marshaler m) throws IOException;

	public DataTransferObject unmarshalEmptyDTO(final Unmarshaler um) throws IOException;

	public DataTransferObject unmarshalValue(final DataTransferObject dto, final Unmarshaler um) throws IOException;
}
