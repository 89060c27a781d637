/*
 * Document DTO repository, registered under the DocumentDTORepository interface and paired with
 * DocumentDTOFactory. That pairing mirrors DocumentDTOFactoryImpl.getRepositoryClass, so the two
 * classes name each other. getName returns a fixed string.
 */
package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.DTOContext;
import com.jalteza.domain.dto.DTORepositoryImpl;

import org.apache.log4j.Logger;

public class DocumentDTORepositoryImpl extends DTORepositoryImpl implements
		DocumentDTORepository {

	private static final Logger logger = Logger
			.getLogger(DocumentDTORepositoryImpl.class);
	private static final String REPOSITORY_NAME = "DocumentDTORepository";

	public DocumentDTORepositoryImpl(final DTOContext context) {
		super(context);
	}

	public Class getRegistrationKey() {
		return DocumentDTORepository.class;
	}

	/**
	 * Must stay consistent with DocumentDTOFactoryImpl.getRepositoryClass, which names
	 * DocumentDTORepository.
	 */
	public Class getFactoryClass() {
		return DocumentDTOFactory.class;
	}

	/**
	 * Obtain the DocumentDTORepository name.
	 * 
	 * @return the name of this DTORepository.
	 */
	public String getName() {
		return REPOSITORY_NAME;
	}

}
