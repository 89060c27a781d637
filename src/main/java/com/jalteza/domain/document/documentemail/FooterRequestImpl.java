package com.jalteza.domain.document.documentemail;

import com.jalteza.domain.document.documentfile.EncodingException;
import com.jalteza.domain.document.documentfile.VersionDescriptor;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * Class FooterRequestImpl
 * 
 * This class implements the interface that will contain the messaging
 * contract between outlook add-in and nextpage api. A given instance of
 * this class will contain state required to process an email footer request
 * for a given document.
 *
 */
public class FooterRequestImpl implements FooterRequest {
    private static final Logger logger = Logger.getLogger(FooterRequestImpl.class);
	private java.util.List versionDescriptorList = new ArrayList();
	private String mimeType = null;
	private String officeVersion = null;
	private String servicePack = null;
	private String exchangeId = null; 

	/**
	 * Attachments are parsed before the format and version fields are read; an EncodingException
	 * from any attachment aborts construction.
	 */
	public FooterRequestImpl(String exchangeId, Map props) throws EncodingException {
		Verify.argument(exchangeId != null, "exchangeId cannot be null");
		Verify.argument(props != null, "properties cannot be null");
		this.exchangeId = exchangeId;
		versionDescriptorList = new ArrayList();	
		unmarshall(props); 	
		mimeType = (String)props.get(FooterRequest.EMAIL_FORMAT);
		officeVersion = (String)props.get(FooterRequest.OFFICE_VERSION);
		servicePack = (String)props.get(FooterRequest.SERVICE_PACK_LEVEL);
	}

	/**
	 * @see FooterRequest#getExchangeId()
	 */
	public String getExchangeId() {
		return exchangeId;
	}
	
	/**
	 * @see FooterRequest#getVersionDescriptors()
	 */	
	public java.util.List getVersionDescriptors() {
		return versionDescriptorList;
	}

	/**
	 * @return the Outlook version
	 */
	public String getOfficeVersion() {
 		return officeVersion;
 	}
	
	/**
	 * @return the service pack level
	 */
	public String getServicePack() {
 		return servicePack;
 	}
	
	/**
	 * @return true if the mail format upon which this footer was called is HTML
	 */
	public boolean isHTMLMimeType() {
 		// Matching is exact and case-sensitive; at most one of the three format checks is true,
 		// and all are false when EmailFormat is absent.
 		return "html".equals(mimeType);
 	}
	
	/**
	 * @return true if the mail format upon which this footer was called is RTF
	 */
	public boolean isRTFMimeType() {
 		return "rtf".equals(mimeType);
 	}
 	
	/**
	 * @return true if the mail format upon which this footer was called is TXT
	 */
	public boolean isTXTMimeType() {
 		return "txt".equals(mimeType);
 	}
	
	/**
	 * Unmarshalls the numbered attachment properties (fileName|extendedVersionID)
	 * into the list of version descriptors, stopping at the first missing one
	 */
	private void unmarshall(Map props)  throws EncodingException {
        // Attachment keys are numbered from 1 with no gaps: the scan stops at the first missing or
        // malformed entry, so with entries 1 and 3 only entry 1 is read.
        int index = 0;
        while(true) {
        	index++;
        	VersionDescriptor vd = unmarshalVersionDescriptor(index, props);
        	if (vd == null) {
        		if (index == 1) {
        			logger.debug("No " + "attachments found in EmailFooterRequest message from add in.");
        		}
        		break;
        	}
        	versionDescriptorList.add(vd);
        }
    }
	
	private VersionDescriptor unmarshalVersionDescriptor(int index, Map props) throws EncodingException {
		VersionDescriptor retval = null;
		// The key is "NextPage Attachment" plus the index, e.g. "NextPage Attachment2"; the value
		// has the form fileName|extendedVersionID.
		String vdstr = (String)props.get("NextPage Attachment" + index);
		
		if (vdstr == null) return retval;
		if (vdstr.equals("")) return retval;
		// Splits at the first bar; a bar at position 0 means an empty file name, and the entry
		// counts as missing. E.g. "a.doc|v7" gives label "a.doc" and id "v7".
		int idx = vdstr.indexOf("|");
		if (idx < 1) return retval;
		
		final String extendedVersionID = vdstr.substring(idx + 1);
		final String fileName = vdstr.substring(0, idx);
		
		if (extendedVersionID == null) return retval;
		// A bar with nothing after it, e.g. "a.doc|", also ends the scan.
		if (extendedVersionID.equals("")) return retval;

		// Each descriptor is built from the whole property map plus its own id, then labelled with
		// the file name.
		retval = new VersionDescriptor(props, extendedVersionID);
		retval.setLabel(fileName);
		return retval;
	}

}
