/*
 * Implements DocumentCache with no storage, so create, find and getVersions give null with or
 * without a document id; callers must handle a null entity or list.
 */
package com.jalteza.domain.registration;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.infrastructure.identifier.Identifier;

import java.util.List;

/**
 * A document cache that holds nothing; every method returns null.
 */
public class RegistrationDocumentCache implements DocumentCache {

	public DocumentEntity create() {
		return null;
	}

	public DocumentEntity find() {
		return null;
	}

	public List getVersions() {
		return null;
	}

	public DocumentEntity create(Identifier documentId) {
		return null;
	}

	public DocumentEntity find(Identifier documentId) {
		return null;
	}

	public List getVersions(Identifier documentId) {
		return null;
	}

}
