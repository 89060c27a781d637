/*
 * Holds a license's key, trial flag and expiration date, setting every expiration date to
 * 23:59:59.000 of its day in the default time zone. getToday applies the same change to the
 * current time. isExpired and getDaysToExpire therefore compare one end of day with another, so a
 * license expiring today is still valid.
 */
package com.jalteza.domain.identity;

import com.jalteza.util.Verify;

import java.util.Calendar;
import java.util.Date;

public class LicenseImpl implements License
{
    private Date expirationDate;
    private boolean trial;
    private String licenseKey;

    public LicenseImpl(Date expiration, String key, boolean trial)
    {
        Verify.argument(expiration != null, "Expiration date cannot be null.");
        Verify.argument(key != null, "Key cannot be null.");

        setExpirationDate(expiration);
        this.licenseKey = key;
        this.trial = trial;
    }

    public LicenseImpl(IdentityEntity identity)
    {
        Verify.argument(identity != null, "Identity cannot be null.");

        setExpirationDate(identity.getLicenseExpirationDate());
        this.trial = identity.isLicenseTrial();
        this.licenseKey = identity.getLicenseKey();
    }

    public boolean isExpired()
    {
        // Strictly after: equal end-of-day times, meaning expiry today, count as not expired.
        return getToday().after(expirationDate);
    }

    public boolean isTrial()
    {
        return trial;
    }

    public int getDaysToExpire()
    {
        long difference = expirationDate.getTime() - getToday().getTime();
        // Past dates give 0 instead of a negative count.
        if (difference < 0)
        {
            return 0;
        }
        // Truncating division into days; an expiration two days ahead gives 172,800,000 ms / 1000
        // / 60 / 60 / 24 = 2.
        return (int) (((((difference / 1000) / 60) / 60) / 24));
    }

    public Date getExpirationDate()
    {
        return expirationDate;
    }

    /**
     * Nulls are allowed. If so, the expiration date is set five years into the future.
     * 
     * @param date
     */
    public void setExpirationDate(Date date)
    {
        if (date == null)
        {
            // The long cast comes first, so 5*365*24*60*60*1000 = 157,680,000,000 does not
            // overflow int; leap days are ignored.
            date = new Date(System.currentTimeMillis() + (long) 5 * 365 * 24 * 60 * 60 * 1000);
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        setHourMinuteSecond(cal);

        expirationDate = cal.getTime();
    }

    public String getLicenseKey()
    {
        return licenseKey;
    }

    public Date getToday()
    {
        Calendar cal = Calendar.getInstance();

        setHourMinuteSecond(cal);

        return cal.getTime();
    }

    private void setHourMinuteSecond(Calendar cal)
    {
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 0);
    }
}
