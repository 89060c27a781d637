/*
 * Declares the identity operations performed against a machine: finding identities by id or email,
 * listing and updating machines, registering and deleting identities, handling email challenges
 * and refreshing identity data. It extends ManagedLifeCycle, so implementations also take part in
 * that lifecycle, and every operation can fail with ApplicationException.
 */
package com.jalteza.domain.identity.remotable;

import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.domain.identity.RefreshLocalIdentityResult;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;

import java.util.List;

public interface IdentityServiceMessenger extends ManagedLifeCycle {

    /**
     * Takes the local machine and local identity, unlike most methods below, which take the remote
     * machine.
     */
    IdentityEntity findIdentity(MachineEntity localMachine, IdentityEntity localIdentity, Identifier identityId)
            throws ApplicationException;

    IdentityEntity findIdentityByEmail(MachineEntity localMachine, String email) throws ApplicationException;

    /**
     * The returned list is raw; its element type is not declared here.
     */
    List findMachines(MachineEntity remoteMachine) throws ApplicationException;

    void updateMachine(MachineEntity remoteMachine, IdentityEntity localIdentity) throws ApplicationException;

    void updateIdentity(MachineEntity remoteMachine, IdentityEntity localIdentity) throws ApplicationException;

    IdentityEntity registerEmailIdentity(MachineEntity remoteMachine, IdentityEntity localIdentity,
            Identifier identityId, String existingEmailAddress) throws ApplicationException;

    IdentityEntity registerIdentity(MachineEntity remoteMachine, Identifier identityId, String password,
            String displayName) throws ApplicationException;

    void deleteIdentity(MachineEntity remoteMachine, IdentityEntity localIdentity, Identifier identity)
            throws ApplicationException;

    void unregisterMachine(MachineEntity remoteMachine, IdentityEntity localIdentity) throws ApplicationException;

    void cancelRegisterIdentity(MachineEntity remoteMachine) throws ApplicationException;

    void reissueEmailChallenge(MachineEntity remoteMachine) throws ApplicationException;

    /**
     * The boolean separates a challenge for an email address change from any other email
     * challenge.
     */
    void rejectEmailChallenge(final MachineEntity remoteMachine, final boolean isEmailAddressChangeChallenge) throws ApplicationException;

    RefreshLocalIdentityResult refreshLocalIdentity(MachineEntity remoteMachine, IdentityEntity localIdentity)
            throws ApplicationException;

    /**
     * The contacts list is raw; the result carries the license expiry, whether a local update is
     * needed, and the contacts that need one.
     */
    IsIdentityServerUpdateRequiredResult isIdentityServerUpdateRequired(MachineEntity localMachine,
            IdentityEntity localIdentity, List contacts) throws ApplicationException;

    /**
     * Ids and fingerprints are passed as two separate raw lists. Nothing here ties their lengths,
     * but RefreshIdentitiesRemotable's verify requires its two lists to be the same size.
     */
    List refreshIdentities(MachineEntity localMachine, List identiyiIds, List fingerprints)
            throws ApplicationException;

}
