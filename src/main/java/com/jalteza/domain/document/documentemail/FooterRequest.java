package com.jalteza.domain.document.documentemail;

import java.util.List;

/**
 * A request for an email footer for a set of attached documents.
 */
public interface FooterRequest {
        
    /**
     * Keys read from the properties map of a footer request message.
     */
    public static final String OFFICE_VERSION = "OfficeVersion";    
   	public static final String SERVICE_PACK_LEVEL = "SPLevel";
	public static final String EMAIL_FORMAT = "EmailFormat";
    
	/**
	 * Versions are held as these plain strings; compare getOfficeVersion to them with equals.
	 */
	public static final String OFFICE_VERSION_2000 = "9";
	public static final String OFFICE_VERSION_XP = "10";
	public static final String OFFICE_VERSION_2003 = "11";
	
	/**
	 * Service pack levels are strings as well and are compared the same way.
	 */
	public static final String SERVICE_PACK_1 = "1";
	public static final String SERVICE_PACK_2 = "2";
	public static final String SERVICE_PACK_3 = "3";
    
    /**
     * @return the exchangeId of this request
     */
    public String getExchangeId();
    
    /**
     * @return the VersionDescriptors of this request
     */
    public List getVersionDescriptors();
   
	
	/**
	 * @return the outlook version for this request
	 */
	public String getOfficeVersion();
	
	/**
	 * @return the installed service pack
	 */
	public String getServicePack();
	
	/**
	 * @return true if the mail format is HTML
	 */
	public boolean isHTMLMimeType();

	/**
	 * @return true if the mail format is RTF
	 */
	public boolean isRTFMimeType();


	/**
	 * @return true if the mail format is TXT
	 */
	public boolean isTXTMimeType();
}
