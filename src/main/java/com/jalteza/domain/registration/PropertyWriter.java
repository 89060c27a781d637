/*
 * Writes a version descriptor's parts into a caller's map as String entries, under per-stamp key
 * names built by StampKeys, in the layout PropertyReader parses back. Subclasses choose which
 * serialize methods to call. Each list is stored as entries numbered from 1, followed by a size
 * entry. Identifiers go in as Base64 text, and compound entries as pipe-separated strings from the
 * two toSerializedString methods.
 */
package com.jalteza.domain.registration;

import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.Verify;

import java.util.Iterator;
import java.util.Map;

/**
 * Serializes objects pertaining to the version descriptor to a map. 
 */
public abstract class PropertyWriter implements VersionDescriptorWriter {

	/**
	 * Used to separate the Registration elements.
	 */
    public static final char COMPOUND_ELEMENT_SEPARATOR = '|';
    
    /**
     * Written in place of a null id; the reader parses it back as null and rejects the entry.
     */
    private static final String EMPTY_STRING = "";
    
	private StampKeys keys;
	/**
	 * Entries are put directly into this map, so they replace any values already stored under the
	 * same keys.
	 */
	private Map map;
	
	protected PropertyWriter(Map map, String extendedVersionId) {
		Verify.argument(map != null);
        Verify.argument(extendedVersionId != null && extendedVersionId.length() > 0);
		this.map = map;
		keys = new StampKeys( extendedVersionId );
	}
	
	/**
	 * The three ids must be non-null, as setId asserts. The author entry is left out when it is
	 * null, and the reader then yields a null author.
	 */
	protected void serializeCurrentVersion(DescriptorCurrentVersion currentVersion) {
		Verify.argument( currentVersion != null );

		setId(keys.masterDocIdKey(), currentVersion.getMasterDocumentId());
		setId(keys.documentIdKey(), currentVersion.getDocumentId());
		setId(keys.versionIdKey(), currentVersion.getVersionId());
		setInt(keys.sequencenumberKey(), currentVersion.getRelativeSequenceNumber());
		if (currentVersion.getAuthorId() != null) {
			setId(keys.authorIdKey(), currentVersion.getAuthorId());
		}
	}

	/**
	 * Stores each version as a compound string and sets the ratified count from the first version
	 * only: 1 if it is file ratified, else 0. With an empty iterator only a size of 0 is written,
	 * and no ratified count.
	 */
	protected void serializePredecessors(Iterator versionIterator) {
		Verify.argument(versionIterator != null);
		int index = 1;
		while (versionIterator.hasNext()) {
			DescriptorVersion version = (DescriptorVersion) versionIterator.next();
			setString(keys.predecessorsKey(index), toSerializedString(version));
			if (index == 1) {
				int ratifiedCount = version.isFileRatified() ? 1 : 0;
				setInt(keys.ratifiedSize(), ratifiedCount);
			}
			index++;
		}
		// index ends one past the last entry written, so three versions give a size of 3.
		setInt(keys.predecessorsSizeKey(), index - 1);
	}
	
	
	/**
	 * Stores only each version id. The reader rebuilds sequence numbers by counting back from the
	 * current version, so the last entry must be the current version, which is checked when the
	 * iterator runs out.
	 */
	protected void serializeUnratifiedVersions(DescriptorCurrentVersion currentVersion, Iterator versionIterator) {
		Verify.argument(versionIterator != null);
		Verify.argument(currentVersion != null);
		
		int index = 1;
		while (versionIterator.hasNext()) {
			DescriptorVersion version = (DescriptorVersion) versionIterator.next();
			setString(keys.unratifiedVersionIdKey(index++), version.getVersionId().toString());
			if (!versionIterator.hasNext()) {
				Verify.state(isCurrentVersion(currentVersion, version));
			}
		}
		setInt(keys.unratifiedVersionIdsSizeKey(), index - 1);
	}
	
	/**
	 * Compares document id, version id and relative sequence number only; master document and
	 * author are not compared.
	 */
	private boolean isCurrentVersion(DescriptorCurrentVersion currentVersion, DescriptorVersion version) {
		if (!currentVersion.getDocumentId().equals(version.getDocumentId())) {
			return false;
		}
		if (!currentVersion.getVersionId().equals(version.getVersionId())) {
			return false;
		}
		if (currentVersion.getRelativeSequenceNumber() != version.getRelativeSequenceNumber()) {
			return false;
		}
		return true;
	}
	
	protected void serializeContributors(Iterator contributorIterator) {
		Verify.argument(contributorIterator != null);
		int index = 1;
		while (contributorIterator.hasNext()) {
			DescriptorVersionPair versionPair = (DescriptorVersionPair) contributorIterator.next();
			setString(keys.contributorKey(index++), toSerializedString(versionPair));
		}
		setInt(keys.contributorsSizeKey(), index - 1);
	}
	
	/**
     * Returns a string representation of the given version. This is used when saving a version to
     * a property map.
     * @param version version to be converted to string
     * @return String representation of the version.
     */
    public static String toSerializedString(DescriptorVersion version) {
    	// Produces 'document|version|sequence'; for example, ids d and v with number 3 give
    	// 'd|v|3'.
    	Verify.argument( version != null );
        StringBuffer buf = new StringBuffer();
        buf.append(version.getDocumentId() == null ? EMPTY_STRING : version.getDocumentId().toString());
        buf.append(COMPOUND_ELEMENT_SEPARATOR);
        buf.append(version.getVersionId() == null ? EMPTY_STRING : version.getVersionId().toString());
        buf.append(COMPOUND_ELEMENT_SEPARATOR);
        buf.append(version.getRelativeSequenceNumber());
        return buf.toString();
    }
    
    /**
     * Returns a string representation of the given contributor. This is used when saving a 
     * contributor to a property map.
     * @param versionPair contributor to be converted to string
     * @return String representation of the contributor.
     */
    public static String toSerializedString(DescriptorVersionPair versionPair) {
		// Writes nine fields, where the doubled separators leave empty third and seventh fields
		// that the reader skips, for example 'sd|sv||2|dd|dv||5|predecessor'.
		Verify.argument( versionPair != null );
        StringBuffer buf = new StringBuffer();
        buf.append(versionPair.getSourceDocumentId() == null ? EMPTY_STRING : versionPair.getSourceDocumentId().toString());
        buf.append(COMPOUND_ELEMENT_SEPARATOR);
        buf.append(versionPair.getSourceVersionId() == null ? EMPTY_STRING : versionPair.getSourceVersionId().toString());
        buf.append(COMPOUND_ELEMENT_SEPARATOR);
        buf.append(COMPOUND_ELEMENT_SEPARATOR);
        buf.append(versionPair.getSourceSequenceNumber());
        buf.append(COMPOUND_ELEMENT_SEPARATOR);
        buf.append(versionPair.getDestDocumentId() == null ? EMPTY_STRING : versionPair.getDestDocumentId().toString());
        buf.append(COMPOUND_ELEMENT_SEPARATOR);
        buf.append(versionPair.getDestVersionId() == null ? EMPTY_STRING : versionPair.getDestVersionId().toString());
        buf.append(COMPOUND_ELEMENT_SEPARATOR);
        buf.append(COMPOUND_ELEMENT_SEPARATOR);
        buf.append(versionPair.getDestSequenceNumber());
        buf.append(COMPOUND_ELEMENT_SEPARATOR);
        // The reader treats only 'predecessor' as true, so 'contributor' reads back as false.
        buf.append(versionPair.isPredecessor() ? "predecessor" : "contributor"); //$NON-NLS-1$ //$NON-NLS-2$
        return buf.toString();
    }
    
    /**
     * Stores the Base64 form, which the reader checks with Base64.isValidEncoding.
     */
    private void setId(String name, Identifier value) {
    	assert name != null;
    	assert value != null;
    	map.put(name, value.toBase64String());
    }
    
    private void setInt(String name, int value) {
    	assert name != null;
    	map.put(name, Integer.toString(value));
    }

    private void setString(String name, String value) {
    	assert name != null;
    	assert value != null;
    	map.put(name, value);
    }    
}
