/*
 * Builds RelatedVersionDTOImpl instances, each keyed by an identifier from the inherited createId.
 * It also reports which interface it registers under, which DTO type it makes and which repository
 * goes with it. The three Class objects are resolved by name the first time each getter runs, then
 * cached in static fields for later calls.
 */
package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.DTOContext;
import com.jalteza.domain.dto.DTOFactoryImpl;
import com.jalteza.infrastructure.identifier.Identifier;

public class RelatedVersionDTOFactoryImpl extends DTOFactoryImpl implements RelatedVersionDTOFactory {
    static Class class$com$nextpage$domain$document$dto$RelatedVersionDTOFactory;
    static Class class$com$nextpage$domain$document$dto$RelatedVersionDTO;
    static Class class$com$nextpage$domain$document$dto$RelatedVersionDTORepository;

    public RelatedVersionDTOFactoryImpl(DTOContext context) {
        super(context);
    }

    public Class getRegistrationKey() {
        return class$com$nextpage$domain$document$dto$RelatedVersionDTOFactory != null ? class$com$nextpage$domain$document$dto$RelatedVersionDTOFactory : (class$com$nextpage$domain$document$dto$RelatedVersionDTOFactory = lookupClass("com.jalteza.domain.document.dto.RelatedVersionDTOFactory"));
    }

    public Class getDTOClass() {
        return class$com$nextpage$domain$document$dto$RelatedVersionDTO != null ? class$com$nextpage$domain$document$dto$RelatedVersionDTO : (class$com$nextpage$domain$document$dto$RelatedVersionDTO = lookupClass("com.jalteza.domain.document.dto.RelatedVersionDTO"));
    }

    public Class getRepositoryClass() {
        // Points at RelatedVersionDTORepository; a failed lookup throws NoClassDefFoundError from
        // this getter rather than at construction.
        return class$com$nextpage$domain$document$dto$RelatedVersionDTORepository != null ? class$com$nextpage$domain$document$dto$RelatedVersionDTORepository : (class$com$nextpage$domain$document$dto$RelatedVersionDTORepository = lookupClass("com.jalteza.domain.document.dto.RelatedVersionDTORepository"));
    }

    /**
     * Passes no category, so the DTO's category is whatever the five-argument
     * RelatedVersionDTOImpl constructor leaves it as.
     */
    public RelatedVersionDTO create(Identifier contributorDocumentId, Identifier contributorVersionId, Identifier derivedDocumentId, Identifier derivedVersionId) {
        return new RelatedVersionDTOImpl(this.createId(), contributorDocumentId, contributorVersionId, derivedDocumentId, derivedVersionId);
    }

    /**
     * Same as the four-argument create, with the category passed on to the six-argument
     * constructor.
     */
    public RelatedVersionDTO create(Identifier contributorDocumentId, Identifier contributorVersionId, Identifier derivedDocumentId, Identifier derivedVersionId, String category) {
        return new RelatedVersionDTOImpl(this.createId(), contributorDocumentId, contributorVersionId, derivedDocumentId, derivedVersionId, category);
    }

    /**
     * Converts the checked ClassNotFoundException into an unchecked NoClassDefFoundError whose
     * cause is the original exception.
     */
    static Class lookupClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
