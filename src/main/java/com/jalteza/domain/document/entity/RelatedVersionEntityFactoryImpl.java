/*
 * Creates related-version entities that link a contributor version to a derived version, each
 * wrapping a DTO. Entities built from fresh DTOs are marked non-persistent. create(dto,
 * isPersistent) instead wraps an existing DTO with whatever persistence flag the caller passes.
 * The VersionEntity overloads unpack document and version ids and delegate to the identifier
 * overloads. Those overloads build their DTO through a DTO factory that is looked up once and then
 * cached.
 */
package com.jalteza.domain.document.entity;

import com.jalteza.domain.document.RelatedVersionEntity;
import com.jalteza.domain.document.RelatedVersionEntityFactory;
import com.jalteza.domain.document.RelatedVersionEntityRepository;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.dto.RelatedVersionDTOFactory;
import com.jalteza.domain.entity.Entity;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityFactoryImpl;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.identifier.Identifier;

import org.apache.log4j.Logger;

/**
 * A default implementation of the RelatedVersionEntityFactory.
 *
 */
public class RelatedVersionEntityFactoryImpl extends EntityFactoryImpl implements RelatedVersionEntityFactory {
    private static final Logger logger = Logger.getLogger(RelatedVersionEntityFactoryImpl.class);
    /**
     * Null until the first create call that needs a new DTO; filled by
     * getRelatedVersionDTOFactory.
     */
    private RelatedVersionDTOFactory dtoFactory;

    public RelatedVersionEntityFactoryImpl(EntityContext context) {
        super(context);
    }

    public Entity create() {
        // A new, empty DTO is wrapped with persistence false, since nothing has been stored yet.
        return new RelatedVersionEntityImpl(getContext(), getRelatedVersionDTOFactory().create(), false);
    }

    /**
     * The DTO is wrapped as given, and its persistence state is taken from the caller rather than
     * from the DTO.
     */
    public Entity create(DataTransferObject dto, boolean isPersistent) {
        return new RelatedVersionEntityImpl(getContext(), dto, isPersistent);
    }

    public Class getDTOFactoryClass() {
        return RelatedVersionDTOFactory.class;
    }

    public Class getEntityClass() {
        return RelatedVersionEntity.class;
    }

    public Class getRepositoryClass() {
        return RelatedVersionEntityRepository.class;
    }

    public Class getRegistrationKey() {
        return RelatedVersionEntityFactory.class;
    }

    /**
     * Arguments come in two pairs, contributor then derived, each with its document id before its
     * version id; this order is passed unchanged to the DTO factory.
     */
    public RelatedVersionEntity create(
            Identifier contributorDocumentId,
            Identifier contributorVersionId,
            Identifier derivedDocumentId,
            Identifier derivedVersionId
    ) {
        return new RelatedVersionEntityImpl(
                getContext(),
                getRelatedVersionDTOFactory().create(contributorDocumentId, contributorVersionId, derivedDocumentId, derivedVersionId),
                false
        );
    }

    /**
     * Same as the four-identifier create, with a category also stored in the DTO.
     */
    public RelatedVersionEntity create(
            Identifier contributorDocumentId,
            Identifier contributorVersionId,
            Identifier derivedDocumentId, 
            Identifier derivedVersionId, 
            String category
    ) {
        return new RelatedVersionEntityImpl(
                getContext(),
                getRelatedVersionDTOFactory().create(contributorDocumentId, contributorVersionId, derivedDocumentId, derivedVersionId, category),
                false
        );
    }

    /**
     * Both versions are dereferenced for their ids, so neither may be null.
     */
    public RelatedVersionEntity create(VersionEntity contributor, VersionEntity derived) {
        return create(
                contributor.getDocumentId(), 
                contributor.getId(), 
                derived.getDocumentId(), 
                derived.getId()
        );
    }

    public RelatedVersionEntity create(VersionEntity contributor, VersionEntity derived, String category) {
        return create(
                contributor.getDocumentId(),
                contributor.getId(),
                derived.getDocumentId(),
                derived.getId(),
                category
        );
    }

    /**
     * The first call fetches the factory from the base class and casts it. Later calls reuse the
     * cached instance.
     */
    private RelatedVersionDTOFactory getRelatedVersionDTOFactory() {
        if (dtoFactory == null) {
            dtoFactory = (RelatedVersionDTOFactory) getDTOFactory();
        }
        return dtoFactory;
    }
}
