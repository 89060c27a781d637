/*
 * Declares a user identity record built on CategoryEntity. It holds an email and a proposed email
 * with its own verified flag, display and short names, license key, expiration and trial flag, the
 * machines attached to it, and a status read as unknown, unconfirmed, confirmed or rejected.
 * Status changes go through three setter methods, so unknown can be queried but not set through
 * this interface.
 */
package com.jalteza.domain.identity;

import com.jalteza.domain.entity.CategoryEntity;

import java.util.Date;
import java.util.List;

public interface IdentityEntity extends CategoryEntity
{
    // information
    
    public boolean isLocalIdentity();

    // machines
    
    public void addMachine(MachineEntity machine);

    public String getDisplayName();

    public boolean hasDisplayName();

    public String getEmail();

    public String getProposedEmail();

    public String getLicenseKey();

    public Date getLicenseExpirationDate();

    public void setLicenseExpirationDate(Date expirationDate);

    /**
     * Millisecond overload of the Date setter above.
     */
    public void setLicenseExpirationDate(long expirationTimeInMillis);
    
    public boolean isLicenseTrial();

    public void setIsLicenseTrial(boolean isTrial);    

    public MachineEntity getMachineByAlias(String alias);

    /**
     * The list is untyped, so callers cast its elements.
     */
    public List getMachines();

    public boolean hasLicense();

    public boolean isStatusConfirmed();

    public boolean isStatusRejected();

    public boolean isStatusUnknown();
    
    public boolean isStatusUnconfirmed();
    
    public boolean isProposedEmailVerified();

    public void removeMachine(MachineEntity machine);

    public void setEmail(String email);

    public void setProposedEmail(String proposedEmail);

    public void setLicenseKey(String licenseKey);

    public void setStatusConfirmed();

    public void setStatusRejected();

    public void setStatusUnconfirmed();

    public void setDisplayName(String name);
    
    public void setShortName(String shortName);
    
    public String getShortName();
    
    public License getLicense();
}
