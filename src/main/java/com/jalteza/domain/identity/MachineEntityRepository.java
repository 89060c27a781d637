/*
 * Lookup contract for stored machines: by identifier, all machines of an identity as an untyped
 * List, the local machine, or one by short name.
 */
package com.jalteza.domain.identity;

import com.jalteza.domain.entity.EntityRepository;
import com.jalteza.infrastructure.identifier.Identifier;

import java.util.List;

public interface MachineEntityRepository extends EntityRepository
{
    public MachineEntity find(Identifier identifier);

    public List find(IdentityEntity identity);

    public MachineEntity findLocalMachine();
    
    public MachineEntity find(IdentityEntity user, String shortName);
}
