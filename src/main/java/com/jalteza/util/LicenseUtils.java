/*
 * Counts whole days until a license expiry time, truncating toward zero, so 36 hours ahead gives 1
 * and a past time gives zero or less.
 */
package com.jalteza.util;

import java.util.Date;

public class LicenseUtils {

    public static final int getDaysToLicenseExpire(Date licenseExpireDate) {
        // A null date is passed on as 0, which yields 1024.
        if(null == licenseExpireDate) {
            return getDaysToLicenseExpire(0);
        }
        return getDaysToLicenseExpire(licenseExpireDate.getTime());
    }

    public static final int getDaysToLicenseExpire(long licenseExpireTime) {
        if (licenseExpireTime > 0L) {
            final long diff = licenseExpireTime - System.currentTimeMillis();
            return (int)(diff / (1000 * 60 * 60 * 24));
        }
        // No expiry time given
        return 1024;
    }

}
