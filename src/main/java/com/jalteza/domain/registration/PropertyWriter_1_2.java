package com.jalteza.domain.registration;

import java.util.Map;

/**
 * Serializes objects pertaining to the version descriptor to a map. 
 * <p>
 * Note: The only difference between this class and {@link PropertyWriter_1_3} are the properties
 * used and how the properties are interpreted. 
 */
public class PropertyWriter_1_2 extends PropertyWriter {
	
	/**
	 * Creates the object responsible for keeping track of the data required
	 * for a registration.
	 *
	 * @param map Map where the data is stored.
	 * @param extendedVersionId This should only contain the version id reported by 
	 * the properties manager. This parameter is needed to generate the keys necessary
	 * for appropriately storing each of the fields required for a registration.
	 */
	public PropertyWriter_1_2 ( Map map, String extendedVersionId ) {
		// Layout 1.2 stores the version list as unratified version ids, ending with the current
		// version.
		super( map, extendedVersionId );
	}
	
	/**
	 * Writes the registration data to the map. This method should not be called more than once
	 * for a map and extendedVersion.
	 * 
	 * @param	versionDescriptor data required to register
	 */
	public void write(VersionDescriptor versionDescriptor) {
		// The same descriptor supplies the current version twice, because the unratified list must
		// end with it.
		serializeCurrentVersion(versionDescriptor.getCurrentVersion());
		serializeUnratifiedVersions(versionDescriptor.getCurrentVersion(),
				versionDescriptor.getVersionIterator());
		serializeContributors(versionDescriptor.getContributorIterator());
	}
	
}
