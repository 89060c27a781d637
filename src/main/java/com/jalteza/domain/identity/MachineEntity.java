/*
 * Declares a machine record linked to an identity both by object and by identifier. It also holds
 * schema version parts as strings, a public key byte array, an email challenge key, and the same
 * four status queries with three status setters as IdentityEntity.
 */
package com.jalteza.domain.identity;

import com.jalteza.domain.entity.CategoryEntity;
import com.jalteza.infrastructure.identifier.Identifier;

public interface MachineEntity extends CategoryEntity
{
    // information

    public IdentityEntity getIdentity();

    public void setIdentity(IdentityEntity identity);

    public boolean isLocal();

    public void setLocal(boolean isLocal);

    public String getSchemaMajorVersion();

    public void setSchemaMajorVersion(String majorVersion);

    public String getSchemaMinorVersion();

    public void setSchemaMinorVersion(String minorVersion);

    public String getSchemaPatchVersion();

    public void setSchemaPatchVersion(String patchVersion);

    /**
     * The identifier and the object link have separate setters, and nothing in this interface
     * keeps them in step.
     */
    public Identifier getIdentityId();

    public void setIdentityId(Identifier identityId);

    public byte[] getPublicKey();

    public void setPublicKey(byte[] publicKey);

    public String getEmailChallengeKey();

    public void setEmailChallengeKey(String emailChallengeKey);

    public boolean isStatusUnknown();

    public boolean isStatusConfirmed();

    public boolean isStatusRejected();

    public boolean isStatusUnconfirmed();

    public void setStatusConfirmed();

    public void setStatusRejected();

    public void setStatusUnconfirmed();

    String getVersionLabel();

}
