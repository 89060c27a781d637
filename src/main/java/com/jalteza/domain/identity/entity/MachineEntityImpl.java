/*
 * Represents a machine whose state lives entirely in a MachineDTO: getters read through getDTO()
 * and setters write through getModifiedDTO(), and the base class owns both objects. Status is
 * limited to CONFIRMED, REJECTED, UNCONFIRMED or null, and the predicate and setter helpers are
 * built on those three strings. The link to an identity is stored only as its Identifier, while
 * the full IdentityEntity is looked up through the identity repository. The version label joins
 * the three stored schema parts.
 */
package com.jalteza.domain.identity.entity;

import com.jalteza.domain.dto.Fingerprintable;
import com.jalteza.domain.entity.CategoryEntityImpl;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityEntityRepository;
import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.domain.identity.MachineEntityRepository;
import com.jalteza.domain.identity.dto.MachineDTO;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.Verify;

/**
 * Implementation representing an configured participating machine. This class
 * is associated with an underlying DTO that actually stores the state.
 */
public class MachineEntityImpl
    extends CategoryEntityImpl
    implements MachineEntity, Fingerprintable
{
    /**
     * The isPersistent flag is handed to the base class unchanged.
     */
    public MachineEntityImpl(EntityContext context, DataTransferObject dto,
        boolean isPersistent)
    {
        super(context, dto, isPersistent);
    }

    @Override
    public Class getRepositoryClass()
    {
        return MachineEntityRepository.class;
    }

    /**
     * Convenience method for obtaining the subclassed version of the persistent
     * state.
     *
     * @return the persistent state as a MachineDTO.
     */
    private MachineDTO getMachineDTO() {
        // Throws ClassCastException if the entity was built around a DTO that is not a MachineDTO.
        return (MachineDTO)getDTO();
    }

    /**
     * Convenience method for obtaining the changeable version of the persistent
     * state.
     *
     * @return the modified state as a MachineDTO.
     */
    private MachineDTO getModifiedMachineDTO() {
        // Every setter in this class writes through this copy, never through getMachineDTO().
        return (MachineDTO)getModifiedDTO();
    }

    protected IdentityEntityRepository getIdentityRepository()
    {
        // Fetches the repository that the base class has registered under the
        // IdentityEntityRepository class.
        return (IdentityEntityRepository)getRelatedRepository(
            IdentityEntityRepository.class);
    }

    public boolean isLocal() {
        return getMachineDTO().isLocal();
    }

    public void setLocal(boolean isLocal) {
        getModifiedMachineDTO().setLocal(isLocal);
    }

    public String getVersionLabel() {
        // Joins the parts with dots: "1", "0", "2" as set by createLocalMachine gives "1.0.2"; a
        // null part appears as the text "null".
        return getSchemaMajorVersion() + "."
            + getSchemaMinorVersion() + "."
            + getSchemaPatchVersion();
    }

    public String getSchemaMajorVersion() {
        return getMachineDTO().getSchemaMajorVersion();
    }

    public void setSchemaMajorVersion(String schemaMajorVersion) {
        getModifiedMachineDTO().setSchemaMajorVersion(schemaMajorVersion);
    }

    public String getSchemaMinorVersion() {
        return getMachineDTO().getSchemaMinorVersion();
    }

    public void setSchemaMinorVersion(String schemaMinorVersion) {
        getModifiedMachineDTO().setSchemaMinorVersion(schemaMinorVersion);
    }

    public String getSchemaPatchVersion() {
        return getMachineDTO().getSchemaPatchVersion();
    }

    public void setSchemaPatchVersion(String schemaPatchVersion) {
        getModifiedMachineDTO().setSchemaPatchVersion(schemaPatchVersion);
    }

    public Identifier getIdentityId()
    {
        return getMachineDTO().getIdentityId();
    }

    public void setIdentityId(Identifier identityId)
    {
        getModifiedMachineDTO().setIdentityId(identityId);
    }

    public IdentityEntity getIdentity()
    {
        // Passes this machine to the repository instead of reading the stored identity id here.
        return getIdentityRepository().find(this);
    }

    public void setIdentity(IdentityEntity identity)
    {
        // A null identity clears the link by storing a null id.
        Identifier id = identity != null ? identity.getId() : null;
        setIdentityId(id);
    }

    public int getFingerprint()
    {
        return getMachineDTO().getFingerprint();
    }

    public void setFingerprint(int fingerprint)
    {
        getModifiedMachineDTO().setFingerprint(fingerprint);
    }

    /**
     * Read-only here; this class has no setter for the sequence number.
     */
    public int getSequenceNumber()
    {
        return getMachineDTO().getSequenceNumber();
    }

    public byte[] getPublicKey() {
        return getMachineDTO().getPublicKey();
    }

    public void setPublicKey(byte[] publicKey) {
        getModifiedMachineDTO().setPublicKey(publicKey);
    }

    public String getEmailChallengeKey() {
        return getMachineDTO().getEmailChallengeKey();
    }

    public void setEmailChallengeKey(String emailChallengeKey)
    {
        getModifiedMachineDTO().setEmailChallengeKey(emailChallengeKey);
    }

    /**
     * @inheritDoc
     */
    public boolean isStatusUnknown()
    {
        // True for a null status and also for REJECTED, because only CONFIRMED and UNCONFIRMED
        // count as known.
        return !isStatusConfirmed() && !isStatusUnconfirmed();
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setStatus(String s)
    {
        // Any other value, for example "PENDING", fails Verify.argument before the base class
        // stores anything; the message includes the rejected value.
        Verify.argument(s == null || "CONFIRMED".equals(s) ||
            "REJECTED".equals(s) || "UNCONFIRMED".equals(s),
            "unknown status value: " + s);
        super.setStatus(s);
    }

    /**
     * @inheritDoc
     */
    public boolean isStatusConfirmed()
    {
        // Calling equals on the literal makes a null status give false instead of a
        // NullPointerException.
        return "CONFIRMED".equals(getStatus());
    }

    /**
     * @inheritDoc
     */
    public boolean isStatusRejected()
    {
        return "REJECTED".equals(getStatus());
    }

    /**
     * @inheritDoc
     */
    public boolean isStatusUnconfirmed()
    {
        return "UNCONFIRMED".equals(getStatus());
    }

    /**
     * @inheritDoc
     */
    public void setStatusConfirmed()
    {
        // Each of these setters goes through the checked setStatus above, so they pass the same
        // validation.
        setStatus("CONFIRMED");
    }

    /**
     * @inheritDoc
     */
    public void setStatusRejected()
    {
        setStatus("REJECTED");
    }

    /**
     * @inheritDoc
     */
    public void setStatusUnconfirmed()
    {
        setStatus("UNCONFIRMED");
    }

}
