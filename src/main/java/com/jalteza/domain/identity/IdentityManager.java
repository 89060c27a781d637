package com.jalteza.domain.identity;

import com.jalteza.domain.identity.remotable.IsIdentityServerUpdateRequiredResult;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.identifier.Identifier;

import java.util.Date;
import java.util.List;

public interface IdentityManager
{
    /**
     * Creates representation of local machine.
     * 
     * @return a local MachineEntity
     */
    public MachineEntity createLocalMachine() throws ApplicationException;

    /**
     * Creates representation of local machine with given alias.
     * 
     * @return a local MachineEntity
     */
    public MachineEntity createLocalMachine(String alias) throws ApplicationException;

    /**
     * Registers the local identity.
     * 
     * @return a local IdentityEntity
     */
    public IdentityEntity registerLocalIdentity(String email, String key) throws ApplicationException;

    /**
     * Registers an identity by email.
     * 
     * @return an IdentityEntity
     */
    public IdentityEntity registerEmailIdentity(String email) throws ApplicationException;

    /**
     * Returns if a local machine exists.
     * 
     * @return boolean whether machine exists
     */
    public boolean existsLocalMachine();
    
    /**
     * Returns if a local identity exists.
     * 
     * @return boolean whether identity exists
     */
    public boolean existsLocalIdentity();
    
    /**
     * Returns the local machine representation.
     * 
     * @return a MachineEntity
     */
    public MachineEntity getLocalMachine();

    /**
     * Returns local representation of the user.
     * 
     * @return an IdentityEntity
     */
    public IdentityEntity getLocalIdentity();
    
    /**
     * Mechanism for quickly refreshing a local machine that isn't modified.
     * 
     * @return a MachineEntity
     */
    public MachineEntity refetchLocalMachine();
    
    /**
     * Mechanism for quickly refreshing a local identity that isn't modified.
     * 
     * @return an IdentityEntity
     */
    public IdentityEntity refetchLocalIdentity();

    /**
     * Returns an IdentityEntity by identifier
     * 
     * @return an IdentityEntity
     */
    public IdentityEntity findIdentity(Identifier identifier) throws ApplicationException;

    /**
     * Updates every listed field of the local identity in a single call.
     */
    public IdentityEntity updateLocalIdentity(String name, String email, String displayName, String licenseKey) throws ApplicationException;

    public MachineEntity updateLocalMachine(String displayName) throws ApplicationException;

    /**
     * Determines whether the MachineEntity is confirmed
     * 
     * @return boolean whether confirmed
     */
    public boolean isLocalMachineConfirmed() throws ApplicationException;

    /**
     * Removes machine from identity.
     * 
     * @return boolean whether machine was deleted.
     */
    public boolean unregisterMachine() throws ApplicationException;

    /**
     * Unlike findIdentity, this looks up by email and may throw ApplicationException.
     */
    public IdentityEntity findIdentityByEmail(String email) throws ApplicationException;

    public void reissueEmailChallenge() throws ApplicationException;

    /**
     * The force flag's effect is decided by the implementation.
     */
    public void rejectEmailChallenge(boolean force) throws ApplicationException;

    /**
     * Takes and returns raw Lists. Element types are not declared.
     */
    public List refreshIdentities(List identities) throws ApplicationException;

    public void cancelRegisterIdentity() throws ApplicationException;

    public List findMachines() throws ApplicationException;

    /**
     * Returns a boolean outcome. Callers must check it, since the method does not throw for that
     * case.
     */
    public boolean refreshLocalIdentity() throws ApplicationException;

    /**
     * Checks the same kind of raw List that refreshIdentities takes.
     */
    public IsIdentityServerUpdateRequiredResult isIdentityServerUpdateRequired(List identities) throws ApplicationException;

    /**
     * Returns the license expire date.
     * 
     * @return an expire date
     */
    public Date getLicenseExpireDate() throws ApplicationException;

    /**
     * Publishes machine changes (such as machine alias).
     * 
     * @param alias
     * @throws ApplicationException
     */
    public MachineEntity updateClientMachine(String alias) throws ApplicationException;
}
