/*
 * Pairs a confirmation flag with a license expiration time in epoch milliseconds.
 * getLicenseExpireDate builds a new Date on each call, so changing the returned Date never alters
 * the stored time.
 */
package com.jalteza.domain.identity;

import java.util.Date;

public class RefreshLocalIdentityResult
{
    boolean isConfirmed;
    long licenseExpireTime;
    
    public RefreshLocalIdentityResult(boolean isConfirmed, long licenseExpireTime)
    {
        this.isConfirmed = isConfirmed;
        this.licenseExpireTime = licenseExpireTime;
    }
    
    public boolean isConfirmed()
    {
        return isConfirmed;
    }
    
    public Date getLicenseExpireDate()
    {
        return new Date(licenseExpireTime);
    }
    
    public long getLicenseExpireTime()
    {
        return licenseExpireTime;
    }
}
