/*
 * Looks up machine entities by id, by owning identity, by identity plus label, or by the local
 * flag, building EntityQuery filters on MachineDTO fields. findLocalMachine also passes the local
 * machine's DTO to the DTO repository. The event hooks cast each Workable to MachineEntity:
 * created, changed and deleted events are dispatched asynchronously, while the repository-modified
 * event is dispatched immediately and may throw CompositeException.
 */
package com.jalteza.domain.identity.entity;

import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityRepositoryImpl;
import com.jalteza.domain.entity.query.EntityQuery;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.domain.identity.MachineEntityFactory;
import com.jalteza.domain.identity.MachineEntityRepository;
import com.jalteza.domain.identity.dto.MachineDTO;
import com.jalteza.domain.identity.dto.MachineDTORepository;
import com.jalteza.domain.identity.event.MachineEntityChangedEvent;
import com.jalteza.domain.identity.event.MachineEntityCreatedEvent;
import com.jalteza.domain.identity.event.MachineEntityDeletedEvent;
import com.jalteza.domain.identity.event.MachineRepositoryModifiedEvent;
import com.jalteza.domain.persistence.query.Query;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.work.Workable;
import com.jalteza.util.ArrayUtils;
import com.jalteza.util.CompositeException;
import com.jalteza.util.Verify;

import java.util.List;

import org.apache.log4j.Logger;

public class MachineEntityRepositoryImpl
    extends EntityRepositoryImpl
    implements MachineEntityRepository
{
    private static final Logger logger =
        Logger.getLogger(MachineEntityRepositoryImpl.class);

    /**
     * The same context is given to the base class and kept here to build queries and events.
     */
    private final EntityContext context;

    /**
     * Creates a new MachineEntityRepositoryImpl object.
     */
    public MachineEntityRepositoryImpl(EntityContext context)
    {
        super(context);
        this.context = context;
    }

    /**
     * @inheritDoc
     */
    public Class getDTORepositoryClass() {
        return MachineDTORepository.class;
    }

    public Class getFactoryClass() {
        return MachineEntityFactory.class;
    }

    public MachineEntity find(Identifier id)
    {
        return (MachineEntity)findById(id);
    }

    public List find(IdentityEntity identity)
    {
        Verify.argument(identity != null,
            "Attempt to find a Machines with a null identity.");

        // A single equality filter on the identity id; the list from executeImmediate is returned
        // as it is and may be empty.
        Query query = new EntityQuery(context, MachineDTO.IDENTITY_ID, "=",
            identity.getId());
        return query.executeImmediate();
    }

    public MachineEntity findLocalMachine()
    {
        Query query = new EntityQuery(context, MachineDTO.IS_LOCAL, "=", true);
        List results = query.executeImmediate();
        // With no local machine, the DTO repository is left unchanged.
        if (results.isEmpty()) {
            return null;
        }
        // Checked only when assertions are enabled; otherwise the first result is used without
        // warning.
        assert results.size() == 1 :
            "More than one machine is designated local. Size " + results.size();

        MachineEntity machine = (MachineEntity)results.get(0);
        // Unwraps the entity to its DTO so the DTO repository is told which record is local each
        // time this runs.
        MachineDTO dto = (MachineDTO)getFactory().unwrap(machine);
        ((MachineDTORepository)getDTORepository()).setLocalMachine(dto);
        return machine;
    }

    public MachineEntity find(IdentityEntity identity, String machineAlias)
    {
        Verify.argument(identity != null,
            "Attempt to find an Machine with a null identity.");

        Verify.argument(machineAlias != null,
            "Attempt to find an Machine with a null machineAlias.");

        // Both terms are pushed and then ANDed, so a match needs the identity id and the label to
        // be equal.
        Query query = new EntityQuery(context, MachineDTO.class);
        query.pushFilterTerm(MachineDTO.IDENTITY_ID, "=", identity.getId());
        query.pushFilterTerm(MachineDTO.LABEL, "=", machineAlias);
        query.andFilterTerms();

        List results = query.executeImmediate();
        // Two or more machines with the same label for one identity fail Verify.state; the message
        // uses the identity's display name.
        Verify.state(results.size() <= 1, "Identity "
            + identity.getDisplayName()
            + " should only have one machine named " + machineAlias);

        // At this point the list holds zero or one result, and the first one, if any, is returned.
        return (MachineEntity)ArrayUtils.getFirst(results);
    }

    /**
     * @inheritDoc
     */
    public Class getRegistrationKey() {
        return MachineEntityRepository.class;
    }

    @Override
    protected void fireEntityCreatedEvent(Workable workable)
    {
        MachineEntity machine = (MachineEntity)workable;

        // The cast assumes the base class only passes MachineEntity work items to these hooks.
        new MachineEntityCreatedEvent(context, machine).dispatchAsynchronously();
    }

    @Override
    protected void fireEntityChangedEvent(Workable workable)
    {
        MachineEntity machine = (MachineEntity)workable;

        new MachineEntityChangedEvent(context, machine).dispatchAsynchronously();
    }

    @Override
    protected void fireEntityDeletedEvent(Workable workable)
    {
        MachineEntity machine = (MachineEntity)workable;

        new MachineEntityDeletedEvent(context, machine).dispatchAsynchronously();
    }

    @Override
    protected void fireRepositoryModifiedEvent(Workable workable)
        throws CompositeException
    {
        MachineEntity machine = (MachineEntity)workable;
        // Unlike the other three hooks, dispatch happens right away, so listener failures can
        // reach the caller as a CompositeException.
        new MachineRepositoryModifiedEvent(context, machine)
            .dispatchImmediately();
    }
}
