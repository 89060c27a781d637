/*
 * Builds identity entities by asking the identity DTO factory for a new data object and wrapping
 * it in an IdentityEntityImpl bound to this factory's entity context. Every entity made by the
 * named overloads starts non-persistent. The three groups differ mainly in the starting status
 * they set. The id-only local form is marked confirmed, and the other local forms that take an
 * email, plus all server forms, are marked unconfirmed. The client forms and the full local form
 * leave status to whatever the DTO carries. The DTO factory is fetched from the superclass once
 * and then cached.
 */
package com.jalteza.domain.identity.entity;

import com.jalteza.domain.entity.Entity;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityFactoryImpl;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityEntityFactory;
import com.jalteza.domain.identity.IdentityEntityRepository;
import com.jalteza.domain.identity.dto.IdentityDTOFactory;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;

public class IdentityEntityFactoryImpl extends EntityFactoryImpl implements IdentityEntityFactory {

    private static final Logger logger =
        Logger.getLogger(IdentityEntityFactoryImpl.class);
    /**
     * Cached result of getDTOFactory, filled on first use by getIdentityDTOFactory and null until
     * then.
     */
    private IdentityDTOFactory dtoFactory;

    //////// PUBLIC CONSTRUCTOR ///////

    public IdentityEntityFactoryImpl(EntityContext context) {
        super(context);
    }

    /////// CREATE METHODS ///////

    public Entity create() {
        // Any caller of the no-argument create gets an exception, so identities must come from one
        // of the overloads below, each of which supplies at least an id or an email.
        throw new IllegalStateException(
            "IdentityEntity does not support " +
            "a default create without a name");
    }

    public Entity create(DataTransferObject dto, boolean isPersistent) {
        // Wraps an existing DTO as is, with no status change, so the caller's isPersistent flag is
        // the only way this factory yields an entity marked persistent.
        return new IdentityEntityImpl(getContext(), dto, isPersistent);
    }

    //////// ENTITY TYPE INFORMATION ////////

    public Class getDTOFactoryClass() {

        // getIdentityDTOFactory casts the superclass's DTO factory to this same interface type.
        return IdentityDTOFactory.class;
    }

    public Class getEntityClass() {

        return IdentityEntity.class;
    }

    public Class getRepositoryClass() {

        return IdentityEntityRepository.class;
    }

    ///////// LOCAL  METHODS //////////

    public IdentityEntity createLocalRepresentation(Identifier id)
            throws ApplicationException {

        // Only this overload and the email overload below check arguments; the other overloads
        // hand their arguments to the DTO factory unchecked.
        Verify.argument(id != null, "The id cannot be null");

        IdentityEntity identity =
            new IdentityEntityImpl(getContext(),
                getIdentityDTOFactory().createLocalRepresentation(id), false);
        // An identity built from an id alone is the only local form marked confirmed; the local
        // forms that also take an email start unconfirmed.
        identity.setStatusConfirmed();
        return identity;
    }

    public IdentityEntity createLocalRepresentation(Identifier id, String email)
            throws ApplicationException {

        // Only the email is checked here, not the id, and the display name then reaches the
        // three-argument overload as null.
        Verify.argument(email != null,
            "Cannot create a local identity with a null email address.");

        return createLocalRepresentation(id, email, null);
    }

    public IdentityEntity createLocalRepresentation(Identifier id, String email,
            String displayName) throws ApplicationException {

        IdentityEntity identity =
            new IdentityEntityImpl(getContext(),
                getIdentityDTOFactory().createLocalRepresentation(id, email,
                displayName), false);
        identity.setStatusUnconfirmed();
        return identity;
    }

    public IdentityEntity createLocalRepresentation(Identifier id, String email,
            String displayName, String shortName) throws ApplicationException {

        IdentityEntity identity =
            new IdentityEntityImpl(getContext(),
                getIdentityDTOFactory().createLocalRepresentation(id, email,
                displayName, shortName), false);
        identity.setStatusUnconfirmed();
        return identity;
    }

    public IdentityEntity createLocalRepresentation(Identifier id,
            int fingerprint, String email, String displayName, String shortName,
            String status) throws ApplicationException {

        // No status is set on the entity here; the status string goes straight into the DTO, so it
        // never passes through IdentityEntityImpl.setStatus, which accepts only null, CONFIRMED,
        // REJECTED or UNCONFIRMED.
        return new IdentityEntityImpl(getContext(),
            getIdentityDTOFactory().createLocalRepresentation(id, fingerprint,
                email, displayName, shortName, status), false);
    }

    ///////// SERVER  METHODS //////////

    public IdentityEntity createServerRepresentation(Identifier id, String email)
            throws ApplicationException {

        IdentityEntity identity =
            new IdentityEntityImpl(getContext(),
                getIdentityDTOFactory().createServerRepresentation(id, email),
                false);
        // Every server form starts unconfirmed, including the one that carries a license key.
        identity.setStatusUnconfirmed();
        return identity;
    }

    public IdentityEntity createServerRepresentation(Identifier id, String email,
            String displayName) throws ApplicationException {

        IdentityEntity identity =
            new IdentityEntityImpl(getContext(),
                getIdentityDTOFactory().createServerRepresentation(id, email,
                displayName), false);
        identity.setStatusUnconfirmed();
        return identity;
    }

    public IdentityEntity createServerRepresentation(Identifier id, String email,
            String displayName, String shortName) throws ApplicationException {

        IdentityEntity identity =
            new IdentityEntityImpl(getContext(),
                getIdentityDTOFactory().createServerRepresentation(id, email,
                displayName, shortName), false);
        identity.setStatusUnconfirmed();
        return identity;
    }

    public IdentityEntity createServerRepresentation(Identifier id, String email,
            String displayName, String shortName, String licenseKey)
            throws ApplicationException {

        IdentityEntity identity =
            new IdentityEntityImpl(getContext(),
                getIdentityDTOFactory().createServerRepresentation(id, email,
                displayName, shortName, licenseKey), false);
        identity.setStatusUnconfirmed();
        return identity;
    }

    ///////// CLIENT  METHODS //////////

    public IdentityEntity create(String email) throws ApplicationException {

        // Client forms set no status, so the new entity's status is whatever the DTO factory
        // placed in the new DTO.
        return new IdentityEntityImpl(getContext(),
            getIdentityDTOFactory().create(email), false);
    }

    public IdentityEntity create(String email, String displayName)
            throws ApplicationException {

        return new IdentityEntityImpl(getContext(),
            getIdentityDTOFactory().create(email, displayName), false);
    }

    public IdentityEntity create(String email, String displayName,
            String shortName) throws ApplicationException {

        return new IdentityEntityImpl(getContext(),
            getIdentityDTOFactory().create(email, displayName, shortName), false);
    }

    public IdentityEntity create(String email, String displayName,
            String shortName, String licenseKey) throws ApplicationException {

        return new IdentityEntityImpl(getContext(),
            getIdentityDTOFactory()
                .create(email, displayName, shortName, licenseKey), false);
    }

    /////////// REGISTRATION ////////////

    public Class getRegistrationKey() {

        // Returns the interface type rather than this implementation class.
        return IdentityEntityFactory.class;
    }

    /////////// UTILITY /////////////

    private IdentityDTOFactory getIdentityDTOFactory() {
        // The cast throws ClassCastException on first use if the superclass returns a factory of
        // any other type.
        if (dtoFactory == null)
            dtoFactory = (IdentityDTOFactory) getDTOFactory();
        return dtoFactory;
    }
}
