/*
 * Carries a license expiration date and a day count through the event dispatcher. It is built
 * either from explicit values or from a LicenseExpiredException. In the second case the
 * exception's millisecond time becomes a Date, and LicenseUtils derives the days from that Date.
 */
package com.jalteza.domain.identity;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;
import com.jalteza.infrastructure.network.remotable.exception.LicenseExpiredException;
import com.jalteza.util.LicenseUtils;

import java.util.Date;

/**
 * Event signalling that the local machine license is nearing expiration.
 * 
 */
public class LicenseExpirationWarningEvent extends DispatchableEvent
{
    private Date licenseExpireDate;
    private int daysUntilExpiration;
    
    /**
     * Both values come from the caller and are not checked against each other.
     */
    public LicenseExpirationWarningEvent(Context context, Date licenseExpireDate, int daysUntilExpiration)
    {
        super(context);
        
        this.licenseExpireDate = licenseExpireDate;
        this.daysUntilExpiration = daysUntilExpiration;
    }
    
    /**
     * Here the day count is computed from the date, so the two always agree.
     */
    public LicenseExpirationWarningEvent(Context context, LicenseExpiredException lee)
    {
        super(context);

        this.licenseExpireDate = new Date(lee.getExpirationTime());
        this.daysUntilExpiration = LicenseUtils.getDaysToLicenseExpire(licenseExpireDate);
    }

    public Date getLicenseExpireDate()
    {
        return licenseExpireDate;        
    }
    
    public int getDaysUntilExpiration()
    {
        return daysUntilExpiration;
    }
}
