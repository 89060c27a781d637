/*
 * Declares footer management: building footer maps, refreshing footers on demand or periodically,
 * composing footer text in HTML, RTF or text form from a list, and sending replies, alongside
 * shared format constants.
 */
package com.jalteza.domain.footer;

import com.jalteza.exception.ApplicationException;

import java.util.List;
import java.util.Map;

public interface FooterManager
{
    public static final String DEFAULT_LOCAL = "en_US";
    
    /**
     * These patterns use SimpleDateFormat syntax; the preferred form ends with a time zone, and
     * the alternate form is the same pattern without it.
     */
    public static final String PREFERRED_MANIFEST_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss z";
    public static final String ALTERNATE_MANIFEST_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static final String FOOTER_DATE_FORMAT = "d MMM yyyy HH:mm:ss (z)";

    public static final String VERSION_CHECK_DATE_FORMAT = "d MMM yyyy HH:mm:ss (z)";

    public static final String FOOTER_DESCRIPTOR_KEY = "footer.descriptor";
    
    Map createFooterMap();
    
    void refreshFooters();
    
    void refreshFootersPeriodically();
    
    String composeHtmlFooterText(List footerList);
    String composeRtfFooterText(List footerList);
    String composeTxtFooterText(List footerList);
    
    boolean isFooterEnabled();
    
    void sendReply(String sender, String recipient, boolean allowAll) throws ApplicationException;
}
