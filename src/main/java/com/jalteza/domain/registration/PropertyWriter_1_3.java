package com.jalteza.domain.registration;

import java.util.Map;

/**
 * Serializes objects pertaining to the version descriptor to a map. 
 * <p>
 * Note: The only difference between this class and {@link PropertyWriter_1_2} are the properties 
 * used and how the properties are interpreted. 
 */
public class PropertyWriter_1_3 extends PropertyWriter {
	
	/**
	 * Creates the object responsible for keeping track of the data required
	 * for a registration.
	 * 
	 * @param map Map where the data is stored.
	 * @param extendedVersionId This should only contain the version id reported by 
	 * the properties manager. This parameter is needed to generate the keys necessary
	 * for appropriately storing each of the fields required for a registration.
	 */
	public PropertyWriter_1_3 ( Map map, String extendedVersionId ) {
		// Layout 1.3 stores the version list as predecessors, together with the first one's
		// ratified flag.
		super( map, extendedVersionId );
	}
	
	/**
	 * Writes the registration data to the map. This method should not be called more than once
	 * for a map and extendedVersion.
	 * 
	 * @param	versionDescriptor data required to register
	 */
	public void write(VersionDescriptor versionDescriptor) {
		serializeCurrentVersion(versionDescriptor.getCurrentVersion());
		// The first predecessor's ratified flag becomes the stamp's ratified size.
		serializePredecessors(versionDescriptor.getVersionIterator());
		serializeContributors(versionDescriptor.getContributorIterator());
	}
	
}
