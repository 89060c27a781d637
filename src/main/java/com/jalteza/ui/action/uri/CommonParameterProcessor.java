/*
 * Resolves dot-separated URI parameter strings into document, version and identity entities, using
 * repositories that the constructor takes from the Context. A two-part form such as "d.<id>" or
 * "v.<id>" looks the entity up directly. A three-part form such as "doc.v.<id>" or "lkv.d.<id>"
 * first resolves a document through getDocumentEntityHelper and then picks a related entity from
 * it. Identifiers must pass the Base64 check in parseIdentifier. A null lookup result goes to
 * handleEntityNotFound, which throws a URIException whose message depends on whether global
 * services are connected, and IllegalArgumentExceptions are rethrown as URIException.
 */
package com.jalteza.ui.action.uri;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.DocumentEntityRepository;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.VersionEntityRepository;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityEntityRepository;
import com.jalteza.domain.monitor.GlobalServicesAvailabilityMonitor;
import com.jalteza.domain.monitor.GlobalServicesAvailabilityState;
import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Base64;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.identifier.IdentifierImpl;
import com.jalteza.util.Verify;

/**
 * This class processes the common URI parameters that
 * identify documents, versions and identities.
 *
 */
public class CommonParameterProcessor {
	 /**
	  * Resource key prefix; the code appends "bad-syntax", "cant-find-online" or
	  * "cant-find-offline" to it to pick a message.
	  */
	 private static final String errorPrefix = "uri.bad-param.";

	 /**
	  * Fetched once in the constructor, and every lookup in this class goes through these.
	  */
	 DocumentEntityRepository dr;
	 VersionEntityRepository vr;
	 IdentityEntityRepository ir;
	 
	 Context context;
	 
	// Prefixes
	private static final String D = "d"; //Document entity guid
	private static final String V = "v"; //Version entity guid
	private static final String EM = "em"; //Identity email
	private static final String ID = "id"; //Identity entity id
	
	// Requests
    private static final String LKV = "lkv";
    private static final String LAV = "lav";
    private static final String LKM = "lkm";
    private static final String LAM = "lam";
    private static final String DOC = "doc";
    private static final String MASTER = "master";
    
    /**
     * The bad-syntax message is loaded once at construction and reused for every malformed
     * parameter.
     */
    String errorString;
    
	public CommonParameterProcessor(Context context) {
		Verify.argument(context != null);
		this.context = context;
		dr = (DocumentEntityRepository)context.getService(DocumentEntityRepository.class);
		vr = (VersionEntityRepository)context.getService(VersionEntityRepository.class);
		ir = (IdentityEntityRepository)context.getService(IdentityEntityRepository.class);
		errorString = Resources.getString(errorPrefix + "bad-syntax");
	}
	
	/**
	 * Accepts "d.<id>" (prefix case-insensitive) for a direct lookup, or "doc.<v|d>.<id>" and
	 * "master.<v|d>.<id>". For example, "master.v.abc" finds version abc, takes its document and
	 * returns that document's master.
	 */
	public DocumentEntity getDocument(String parameter) throws URIException {
		DocumentEntity returnValue = null;
		try {
			if(parameter == null) {
				throw new URIException(errorString);
			}
			Identifier identifier = null;
			// String.split drops trailing empty strings, so "d." yields one element and fails the
			// length check; length 0 arises only for inputs made entirely of dots.
			String[] keyArray = parameter.split("\\.");
			if(keyArray.length == 0) {
				throw new URIException(errorString);
			}
			String first = keyArray[0];
			if (D.equalsIgnoreCase(first)) {
				if(keyArray.length != 2) {
					throw new URIException(errorString);
				}
				identifier = parseIdentifier(keyArray[1]);
				if((identifier != null) && !identifier.equals("")) {
					returnValue = dr.find(identifier);
				}
			} else {
				if(keyArray.length != 3) {
					throw new URIException(errorString);
				}
				// The helper throws instead of returning null, so document is non-null on the
				// lines below.
				DocumentEntity document = getDocumentEntityHelper(keyArray[1], keyArray[2]);
				// "doc" and "master" are compared case-sensitively, unlike the "d" prefix above.
				if(DOC.equals(first)) {
					returnValue = document;
				} else if(MASTER.equals(first)) {
					returnValue = document.getMaster();
				} else {
					throw new URIException(errorString);
				}
			}
			// Covers both a missing repository entry and a document whose master is null.
			if(returnValue == null) {
				handleEntityNotFound();
			}
		} catch(IllegalArgumentException e) {
			throw new URIException(e.getMessage());
		}
		return returnValue;
	}
	
	/**
	 * Accepts "v.<id>" for a direct lookup, or "lkv|lav|lkm|lam.<v|d>.<id>" with a
	 * case-insensitive selector; for example, "lam.d.xyz" resolves document xyz and returns its
	 * latest available master version.
	 */
	public VersionEntity getVersion(String parameter) throws URIException {
		VersionEntity returnValue = null;
		try {
			if(parameter == null) {
				throw new URIException(errorString);
			}
			Identifier identifier = null;
			String[] keyArray = parameter.split("\\.");
			if(keyArray.length == 0) {
				throw new URIException(errorString);
			}
			String first = keyArray[0];
			if (V.equalsIgnoreCase(first)) {
				if(keyArray.length != 2) {
					throw new URIException(errorString);
				}
				identifier = parseIdentifier(keyArray[1]);	
				if((identifier != null) && !identifier.equals("")) {
					returnValue = vr.find(identifier);
				}
			} else {
				if(keyArray.length != 3) {
					throw new URIException(errorString);
				}
				DocumentEntity documentEntity = getDocumentEntityHelper(keyArray[1], keyArray[2]);
				if(documentEntity != null) {
					if(LKV.equalsIgnoreCase(first)) { //NOTE: LKV not LKLV
						returnValue = documentEntity.getLatestKnownVersion();
					} else if(LAV.equalsIgnoreCase(first)) {
						returnValue = documentEntity.getLatestReachableVersion();
					} else if(LKM.equalsIgnoreCase(first)) {
						returnValue = documentEntity.getLatestKnownMasterVersion();
					} else if(LAM.equalsIgnoreCase(first)) {
						returnValue = documentEntity.getLatestAvailableMasterVersion();
					} else {
						// The selector is checked only after the document lookup, so an unknown
						// selector paired with a missing document reports not-found rather than
						// bad syntax.
						throw new URIException(errorString);
					}
				}
			}
			if(returnValue == null) {
				handleEntityNotFound();
			}
		} catch(IllegalArgumentException e) {
			throw new URIException(e.getMessage());
		}
		return returnValue;
	}
	
	/**
	 * The middle part must be exactly "v" or "d" (case-sensitive); "v" maps a version to its
	 * owning document. Never returns null, because a missing entity throws through
	 * handleEntityNotFound.
	 */
	private DocumentEntity getDocumentEntityHelper(
			String versionOrDocument, String guid) throws URIException {
		DocumentEntity returnValue = null;
		Identifier identifier;
		try {
			Verify.argument(versionOrDocument != null);
			identifier = parseIdentifier(guid);
			Verify.argument(identifier != null);
		} catch(IllegalArgumentException e) {
			// Argument failures here always surface as the generic bad-syntax message, not the
			// exception's own message.
			throw new URIException(errorString);
		}
		if(V.equals(versionOrDocument)) {
			VersionEntity version = vr.find(identifier);
			if(version!= null) {
				returnValue = version.getDocument();
			}
		} else if (D.equals(versionOrDocument)) {
			returnValue = dr.find(identifier);
		} else {
			throw new URIException(errorString);
		}
		if(returnValue == null) {
			handleEntityNotFound();
		}
		return returnValue;
	}
		
	public IdentityEntity getIdentity(String parameter) throws URIException{
		
		if(parameter == null) {
			throw new URIException(errorString);
		}
		int index = parameter.indexOf(".");
		if(index == -1) {
			throw new URIException(errorString);
		}
		String first = parameter.substring(0, index);
		String second = parameter.substring(index + 1);
		IdentityEntity returnValue = null;
		try {
			if(ID.equals(first)) {
				Identifier identifier = parseIdentifier(second);
				returnValue = ir.find(identifier);
			} else if(EM.equals(first)) {
				returnValue = ir.findByEmail(second);
			} else {
				throw new URIException(errorString);
			}
		} catch(IllegalArgumentException e) {
			throw new URIException(errorString);
		}
		if(returnValue == null) {
			handleEntityNotFound();
		}
		return returnValue;
	}
	
	public void validateSignature(String uriWithoutSignature, String signature) {
		// Signatures are currently accepted without verification.
		return;
	}
	
	/**
	 * Always throws, so callers never continue past a null result. The message differs for the
	 * connected and the offline state.
	 */
	private void handleEntityNotFound() throws URIException {
		 GlobalServicesAvailabilityMonitor monitor = (GlobalServicesAvailabilityMonitor)context.getService(GlobalServicesAvailabilityMonitor.class);
	        GlobalServicesAvailabilityState state = monitor.getAvailabilityState();
	        // This local shadows the errorString field.
	        String errorString;
	        if(state.isConnected()) {
	        	errorString = Resources.getString(errorPrefix + "cant-find-online");
	        } else {
	        	errorString = Resources.getString(errorPrefix + "cant-find-offline");
	        }
			throw new URIException(errorString);
	}
	
	/**
	 * Null or empty input returns null rather than throwing, leaving the decision to callers;
	 * anything else must be valid Base64 before an IdentifierImpl is built.
	 */
	private static Identifier parseIdentifier(String id) throws URIException {
        Identifier identifier = null;
        if(id != null && id.length() != 0) {
	        if(!Base64.isValidEncoding(id)) {
	            throw new URIException(Resources.getString("uri.bad-param.bad-syntax"));
	        }
	         identifier = new IdentifierImpl(id);
        }
        return identifier;
    }
}
