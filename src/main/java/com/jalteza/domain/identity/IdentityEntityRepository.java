/*
 * Lookup contract for stored identities: by identifier, by one of their machines, by email, or the
 * local identity.
 */
package com.jalteza.domain.identity;

import com.jalteza.domain.entity.EntityRepository;
import com.jalteza.infrastructure.identifier.Identifier;

public interface IdentityEntityRepository extends EntityRepository
{
    public IdentityEntity find(Identifier identifier);

    public IdentityEntity find(MachineEntity machine);

    public IdentityEntity findLocalIdentity();

    public IdentityEntity findByEmail(String email);
}
