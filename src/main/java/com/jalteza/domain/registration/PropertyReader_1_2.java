package com.jalteza.domain.registration;

import java.util.Map;

/**
 * The instance of this class knows how to read important data from a property object. The
 * data is parsed on first access and kept for later calls.
 * <p>
 * Note: The only difference between this class and {@link PropertyReader_1_3} are the properties
 * used and how the properties are interpreted. 
 * 
 */
public class PropertyReader_1_2 extends PropertyReader {
	
	/**
	 * @param elements Contains the content of a property file (i.e. stamp entries).
	 * @param extendedVersionId The extended version id, which uniquely identifies
	 * the stamp that contains the property entries.
	 * @throws DescriptorException if the properties have some issue
	 */
	public PropertyReader_1_2(Map elements, String extendedVersionId) throws DescriptorException {
		// Shared parsing lives in PropertyReader; this version reads the version list from the
		// unratified entries.
		super( elements, extendedVersionId );
	}

	/**
	 * @return a Version Descriptor with the current and unratified versions, 
	 * contributors, and merged versions.
	 * @throws DescriptorException if there is a problem parsing the version descriptor.
	 */
	public VersionDescriptor read() throws DescriptorException {
		// Arguments are evaluated left to right, so the current version exists before the
		// unratified entries need its sequence number and document id.
		return new VersionDescriptorImpl( getCurrentVersion(),
				getUnratifiedVersions(), getContributors(),
				getMergedVersionDescriptors() );
	}
	
}
