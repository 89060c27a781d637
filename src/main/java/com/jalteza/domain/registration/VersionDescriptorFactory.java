package com.jalteza.domain.registration;

import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VersionDescriptorFactory {
    
	/**
	 * These are the thresholds read(Map, String) uses to choose a reader.
	 */
	private static MetadataVersion VERSION_1_2;
	private static MetadataVersion VERSION_1_3;
	/**
	 * The marker value that write() puts under both wildcard keys.
	 */
	static final String DELETE_VALUE = "##DEL##";

	/**
	 * Both are static and shared across calls. reader holds the last one built, which getReader()
	 * returns.
	 */
	private static List writers;
	private static Map writersElements;
	private static String writersId;
	private static VersionDescriptorReader reader;

	private VersionDescriptorFactory() {
	}

    static
    {
        try
        {
            VERSION_1_2 = new MetadataVersion("1.2");
            VERSION_1_3 = new MetadataVersion("1.3");
        }
        catch (DescriptorException de)
        {
            assert false;
        }
    }

    /**
	 * Reads the version state from a set of key=value elements as provided in
	 * the document metadata. The extended version ID is derived by searching
	 * the elements for the key=value pair indicated by the key
	 * EXTENDED_VERSION_ID_KEY.
	 * 
	 * @param elements
	 *            The list of version elements describing version state
	 * @return the version descriptor, or null if no NextPage properties are present
	 */
	public static VersionDescriptor read(Map elements)
    throws DescriptorException
	{
		Verify.argument(elements != null);
		// Returns null when no key starts with "NextPage". A map with only chrome keys also gives
		// null.
		if (hasNextPageProperties(elements) == false)
			return null;
		// Only "true" in any letter case gives true. A missing key gives false.
		boolean excluded = parseBoolean((String) elements
			.get(StampKeys.EXCLUDED_KEY));
		// An excluded document yields an empty descriptor whose isExcluded() is true, with no
		// version check.
		if (excluded)
			return new VersionDescriptorImpl();
		String extendedVersionId = (String) elements
			.get(StampKeys.EXTENDED_VERSION_ID_KEY);
		if (extendedVersionId == null || extendedVersionId.length() < 1)
			throw new DescriptorException(
				"No extended version ID found.");
		return read(elements, extendedVersionId);
	}

	/**
	 * Reads the version state from a set of key=value elements as provided in
	 * the document metadata.
	 * 
	 * @param elements
	 *            The list of version elements describing version state
	 * @param extendedVersionId
	 *            The extended ID for the last version
	 * @return the version descriptor read from the elements
	 */
	static VersionDescriptor read(Map elements, String extendedVersionId)
    throws DescriptorException
	{
		Verify.argument(elements != null);
		Verify.argument(extendedVersionId != null
			&& extendedVersionId.length() > 0);
		StampKeys keys = new StampKeys(extendedVersionId);
		String versionStr = (String) elements.get(keys.metadataVersionKey());
		MetadataVersion version = new MetadataVersion( versionStr);
        // Versions before 1.2 are rejected. Versions from 1.2 up to but not including 1.3 use the
        // 1.2 reader, and 1.3 or later uses the 1.3 reader.
        if (version.before( VERSION_1_2))
			throw new DescriptorException("Unsupported version: " + version);
        if (version.before( VERSION_1_3))
			reader = new PropertyReader_1_2(elements, extendedVersionId);
		else
			reader = new PropertyReader_1_3(elements, extendedVersionId);
		return reader.read();
	}

	public static void write(Map elements, String extendedVersionId,
			VersionDescriptor descriptor) {
		Verify.argument(elements != null);
		Verify.argument(extendedVersionId != null
			&& extendedVersionId.length() > 0);
		Verify.argument(descriptor != null);
		// An excluded descriptor only sets the flag, and no other key is marked or written.
		if (descriptor.isExcluded()) {
			elements.put(StampKeys.EXCLUDED_KEY, "true");
			return;
		}
		elements.put(StampKeys.NEXTPAGE_PREFIX_WILDCARD_KEY, DELETE_VALUE);
		elements.put(StampKeys.CHROME_PREFIX_WILDCARD_KEY, DELETE_VALUE);
		StampKeys keys = new StampKeys(extendedVersionId);
		elements.put(keys.metadataVersionKey(), VersionDescriptor.METADATA_VERSION);
		// This key is stored unsuffixed so that read(Map) can find the id before building suffixed
		// keys.
		elements.put(StampKeys.EXTENDED_VERSION_ID_KEY, keys.getIdValue());
		VersionDescriptorWriter writer;
		
		// Every writer runs, so both the 1.2 and 1.3 formats are written.
		Iterator iterator = getWriters(elements, extendedVersionId).iterator();
		while (iterator.hasNext())
		{
		    writer = (VersionDescriptorWriter) iterator.next();
	        writer.write(descriptor);
		}
	}

	private static boolean hasNextPageProperties(Map elements) {
		assert elements != null;
		if (elements.isEmpty())
			return false;
		Iterator iter = elements.keySet().iterator();
		String key;
		while (iter.hasNext()) {
			key = (String) iter.next();
			if (StampKeys.isStampKey(key))
				return true;
		}
		return false;
	}

	static VersionDescriptorReader getReader() {
		return reader;
	}

	public static boolean parseBoolean(String boolString) {
		return Boolean.valueOf(boolString).booleanValue();
	}
    
    private static List getWriters(Map elements, String extendedVersionId)
    {
        // Writers are rebuilt when the map or id differs from those they were built for. Writers
        // given to setWriters are reused as they are.
        if (writers == null || (writersElements != null
            && (writersElements != elements || !writersId.equals(extendedVersionId))))
        {
            writersElements = elements;
            writersId = extendedVersionId;
            writers = new ArrayList();
            writers.add( new PropertyWriter_1_2(elements, extendedVersionId));
            writers.add( new PropertyWriter_1_3(elements, extendedVersionId));
        }
        return writers;
    }
    
    static void setWriters(List writerList)
    {
        // Replaces the writers with a copy of the given list.
        writers = new ArrayList(writerList);
        writersElements = null;
    }
 }
