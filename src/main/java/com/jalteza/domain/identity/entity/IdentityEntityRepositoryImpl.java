/*
 * Looks up identity entities by id, by owning machine, by email, or as the identity of the local
 * machine, and turns unit-of-work callbacks into identity events. A null id or a machine with no
 * identity id gives a null result. A null machine, or a null or empty email, fails argument
 * verification instead. The local identity is found through the machine repository, fetched from
 * the shared entity context, which this class also uses for building queries and events. Created,
 * changed and deleted events are dispatched asynchronously, while the repository-modified event is
 * dispatched immediately.
 */
package com.jalteza.domain.identity.entity;

import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityRepositoryImpl;
import com.jalteza.domain.entity.query.EntityQuery;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityEntityFactory;
import com.jalteza.domain.identity.IdentityEntityRepository;
import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.domain.identity.MachineEntityRepository;
import com.jalteza.domain.identity.dto.IdentityDTO;
import com.jalteza.domain.identity.dto.IdentityDTORepository;
import com.jalteza.domain.identity.event.IdentityEntityChangedEvent;
import com.jalteza.domain.identity.event.IdentityEntityCreatedEvent;
import com.jalteza.domain.identity.event.IdentityEntityDeletedEvent;
import com.jalteza.domain.identity.event.IdentityRepositoryModifiedEvent;
import com.jalteza.domain.persistence.query.Query;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.work.Workable;
import com.jalteza.util.CompositeException;
import com.jalteza.util.Verify;

import java.util.List;

import org.apache.log4j.Logger;

public class IdentityEntityRepositoryImpl extends EntityRepositoryImpl
    implements IdentityEntityRepository {

    private static final Logger logger =
        Logger.getLogger(IdentityEntityRepositoryImpl.class);

    /**
     * Held here because the email query, the machine repository lookup and every event constructor
     * in this class need it.
     */
    private final EntityContext context;

    ////////////// PUBLIC CONSTRUCTOR //////////////

    public IdentityEntityRepositoryImpl(EntityContext context) {
        super(context);
        this.context = context;
    }

    //////////// REPOSITORY INFORMATION ////////////////

    public Class getDTORepositoryClass() {

        return IdentityDTORepository.class;
    }

    public Class getFactoryClass() {

        return IdentityEntityFactory.class;
    }

    ///////////// FIND /////////////////

    public IdentityEntity find(Identifier id) {

        // A null id returns null without reaching findById.
        if (id == null)
            return null;

        return (IdentityEntity) findById(id);
    }

    public IdentityEntity find(MachineEntity machine) {

        Verify.argument(machine != null,
            "Attempt to find an Identity with a null machine.");

        Identifier id = machine.getIdentityId();

        // A machine not yet linked to an identity yields null rather than an error.
        if (id == null)
            return null;
        else
            return find(id);
    }

    public IdentityEntity findLocalIdentity() {
        // Resolved from the context on each call rather than cached.
        MachineEntityRepository repository =
            (MachineEntityRepository) context
                .getService(MachineEntityRepository.class);
        MachineEntity machine = repository.findLocalMachine();

        // With no local machine there is no local identity; IdentityEntityImpl.isLocalIdentity
        // verifies that this result is non-null.
        if (machine == null) {
            return null;
        } else {
            return machine.getIdentity();
        }
    }

    public IdentityEntity findByEmail(String email) {
        // Both null and the empty string fail this check.
        Verify.argument(email != null && email.length() > 0,
            "Attempt to find an Identity with a null email address.");

        // Exact-match query on the EMAIL field; the argument is used as given, with no trimming or
        // case folding here.
        Query query =
            new EntityQuery(context,
            IdentityDTO.EMAIL,
            "=",
            email);

        return findSingleIdentityByQuery(query);
    }

    // Returns null unless exactly one identity matches
    private IdentityEntity findSingleIdentityByQuery(Query query) {
        List list = query.executeImmediate();

        // Example: if two identities share an email, the list has size 2 and null comes back, the
        // same result as no match at all.
        if (list.isEmpty()) {
            return null;
        } else if (list.size() == 1) {
            return (IdentityEntity) list.get(0);
        } else {
            return null;
        }
    }

    /////////// REGISTRATION ////////////

    public Class getRegistrationKey() {

        return IdentityEntityRepository.class;
    }

    ////////// EVENTS /////////////

    protected void fireEntityCreatedEvent(Workable workable) {

        // Throws ClassCastException if the workable is not an IdentityEntity; the same holds for
        // the three handlers below.
        IdentityEntity identity = (IdentityEntity) workable;

        (new IdentityEntityCreatedEvent(context, identity)
            ).dispatchAsynchronously();
    }

    protected void fireEntityChangedEvent(Workable workable) {

        IdentityEntity identity = (IdentityEntity) workable;

        (new IdentityEntityChangedEvent(context, identity)
            ).dispatchAsynchronously();
    }

    protected void fireEntityDeletedEvent(Workable workable) {

        IdentityEntity identity = (IdentityEntity) workable;

        (new IdentityEntityDeletedEvent(context, identity)
            ).dispatchAsynchronously();
    }

    /**
     * This is the only event here dispatched immediately rather than asynchronously, and the
     * method declares CompositeException, so a failure during that dispatch can reach the caller.
     */
    protected void fireRepositoryModifiedEvent(Workable workable)
            throws CompositeException {

        IdentityEntity identity = (IdentityEntity) workable;

        (new IdentityRepositoryModifiedEvent(context, identity)
            ).dispatchImmediately();
    }
}
