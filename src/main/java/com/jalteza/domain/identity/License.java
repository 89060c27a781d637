/*
 * Read-only view of a license: key, expiration date, trial flag, expiry state and whole days
 * remaining.
 */
package com.jalteza.domain.identity;

import java.util.Date;

public interface License
{
    public boolean isExpired();
    
    public boolean isTrial();
    
    public int getDaysToExpire();
    
    public Date getExpirationDate();
    
    public String getLicenseKey();
}
