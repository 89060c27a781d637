/*
 * Reads one version stamp out of a map of property strings and turns it into version descriptor
 * parts: the current version, its predecessors or unratified versions, its contributors, and the
 * descriptors of the other stamps in the same map. Each stamp's entries are found through key
 * names that StampKeys builds from the extended version id. The constructor reads only the
 * ratified count and, for the stamp the map names as current, the merged descriptors. Everything
 * else is parsed on first request and then cached in fields, so the getters assume the map does
 * not change between calls. Version and contributor entries are pipe-separated strings in the
 * layout PropertyWriter produces.
 */
package com.jalteza.domain.registration;

import com.jalteza.infrastructure.identifier.Base64;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.identifier.IdentifierImpl;
import com.jalteza.infrastructure.util.DateUtils;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The instance of this class knows how to read important data from a property object. The
 * data is parsed on first access and kept for later calls.
 * 
 */
public abstract class PropertyReader implements VersionDescriptorReader {
	
	private static final String VERSION_FORMAT_STRING = 
		"documentID|versionID|sequenceNumber|<'unratified'> or <'ratified'>"; //$NON-NLS-1$
	private static final String CONTRIBUTOR_FORMAT_STRING = 
		"srcDocumentID|srcVersionID||destSequenceNumber" +
		"|destDocumentID|destVersionId||destSequcenNumber" +
		"|isPredecessor"; //$NON-NLS-1$
		
	/**
	 * Eight pipe-separated groups plus an optional trailing group 9. Because callers use
	 * matches(), the lazy groups still have to cover the whole string. For example,
	 * 'sd|sv||2|dd|dv||5|predecessor' gives empty groups 3 and 7, group 8 '5' and group 9
	 * 'predecessor'. Without a ninth field, group 9 is null.
	 */
	private static final Pattern contributorDeserializePattern = 
		Pattern.compile("(.*?)\\|(.*?)\\|(.*?)\\|(.*?)\\|(.*?)\\|(.*?)\\|(.*?)\\|(.*?)(?:\\|(.*?))*?"); //$NON-NLS-1$
	/**
	 * Under matches() the third group takes everything after the second pipe, so 'd|v|3|x' yields
	 * '3|x' and then fails as an integer.
	 */
	private static final Pattern versionDeserializePattern = Pattern.compile("(.*?)\\|(.*?)\\|(.*?)");

	/**
	 * Raw stamp entries, keyed by property name and holding String values; the same map is handed
	 * to the readers built for merged stamps and is only read here.
	 */
	private Map elements;
	
	// The extended version id that identifies the stamp being read.
	private String extendedVersionId;
	
	/**
	 * Builds this stamp's key names from the extended version id. Every lookup except the
	 * untracked flag, the current extended version id and the time stamp goes through it.
	 */
	private StampKeys keys;
	
	/**
	 * These fields are filled only while currentVersion is being built, so
	 * validateCurrentVersionFields can check them before the object is made.
	 */
	private Identifier masterDocumentId;
	private Identifier documentId;
	private Identifier versionId;
	private int sequenceNumber;
	private Identifier authorId;
	private Date timeStamp;
	/**
	 * Read in the constructor, where a missing entry counts as 0. A value of 1 marks the first
	 * predecessor as ratified by file, and the current version too when there is exactly one
	 * predecessor.
	 */
	private int ratifiedSize;
	
	/**
	 * Null means not yet parsed. getPredecessorVersions resets it to null on a parse failure, so
	 * the next call parses again.
	 */
	private List predecessors;
	private List unratifiedVersions;
	private List contributors;
	/**
	 * Never null; it stays empty unless this reader's id equals the map's current extended version
	 * id.
	 */
	private List mergedVersionDescriptors;
		
	/**
	 * Null until getCurrentVersion succeeds. A failed validation leaves it null, so each later
	 * call re-reads the entries and throws again.
	 */
	private DescriptorVersionImpl currentVersion;
	
	/**
	 * @param elements Contains the content of a property file (i.e. stamp entries).
	 * @param extendedVersionId The extended version id, which uniquely identifies
	 * the stamp that contains the property entries.
	 * @throws DescriptorException if the properties have some issue
	 */
	public PropertyReader(Map elements, String extendedVersionId) throws DescriptorException {
		Verify.argument(elements != null);
		Verify.argument(extendedVersionId != null && extendedVersionId.length() > 0);
	
		this.elements = elements;
		this.extendedVersionId = extendedVersionId;
		
		// Reading goes on only when the untracked flag does not parse as true.
		boolean isUntracked = VersionDescriptorFactory.parseBoolean((String) elements.get("NextPage Untracked"));
		Verify.state(!isUntracked);
		
		mergedVersionDescriptors = new ArrayList();
		
		String currentExtendedVersionId = (String) elements.get("NextPage ExtendedVersionId");
		keys = new StampKeys(extendedVersionId);
		ratifiedSize = parseInt((String) elements.get(keys.ratifiedSize()));
		// Only the reader for the map's current stamp gathers merged descriptors. The readers it
		// builds for other ids fail this test, so they do not gather again or recurse.
		if ( extendedVersionId.equals( currentExtendedVersionId ) ) {
			parseMergedVersionDescriptors();
		}
	}

	protected String getExtendedVersionId() {
		return extendedVersionId;
	}

	protected Identifier getMasterDocumentId() throws DescriptorException {
		return getCurrentVersion().getMasterDocumentId();
	}

	protected Identifier getDocumentId() throws DescriptorException {
		return getCurrentVersion().getDocumentId();
	}

	protected Identifier getVersionId() throws DescriptorException {
		return getCurrentVersion().getVersionId();
	}

	protected int getRelativeSequenceNumber() throws DescriptorException {
		return getCurrentVersion().getRelativeSequenceNumber();
	}

	protected Identifier getAuthorId() throws DescriptorException {
		return getCurrentVersion().getAuthorId();
	}

	protected Date getTimeStamp() throws DescriptorException {
		return getCurrentVersion().getCreationTime();
	}

	protected int getPredecessorsSize() throws DescriptorException {
		return getPredecessorVersions().size();
	}
	
	protected int getUnratifiedSize() throws DescriptorException {
		return getUnratifiedVersions().size();
	}
	
	protected int getContributorSize() throws DescriptorException {
		return getContributors().size();
	}
	
	protected int getRatifiedSize() {
		return ratifiedSize;
	}
	
	protected List getUnratifiedVersions() throws DescriptorException {
		if ( unratifiedVersions == null ) {
			unratifiedVersions = new ArrayList();
			parseUnratifiedVersions(keys);
		}
		return unratifiedVersions;
	}
	
	protected List getPredecessorVersions() throws DescriptorException {
		if ( predecessors == null ) {
			predecessors = new ArrayList();
			try {
				parsePredecessorVersions(keys);
			} catch (DescriptorException e) {
				predecessors = null;
				throw e;
			}
		}
		return predecessors;
	}
	
	protected List getContributors() throws DescriptorException {
		if ( contributors == null ) {
			contributors = new ArrayList();
			parseContributors(keys);
		}
		return contributors;
	}
	
	protected List getMergedVersionDescriptors() {
		return mergedVersionDescriptors;
	}
	
	/**
	 * Reads and validates every current-version field on the first call. The ratified flag comes
	 * from isCurrentVersionRatified, which forces the predecessor list to be parsed, so a bad
	 * predecessor entry also makes this method throw.
	 */
	protected DescriptorCurrentVersion getCurrentVersion() throws DescriptorException {
		if ( currentVersion == null ) {
			masterDocumentId = parseIdentifier((String) elements.get(keys.masterDocIdKey()));
			documentId = parseIdentifier((String) elements.get(keys.documentIdKey()));
			versionId = parseIdentifier((String) elements.get(keys.versionIdKey()));
			sequenceNumber = parseInt((String) elements.get(keys.sequencenumberKey()));
			authorId = parseIdentifier((String) elements.get(keys.authorIdKey()));
			// The time stamp key is shared by the whole map, not built per stamp; parseDate
			// replaces an unparsable value with the current time.
			timeStamp = parseDate((String) elements.get("NextPage TimeStamp"));
			validateCurrentVersionFields();
			currentVersion = new DescriptorVersionImpl(
					documentId, 
					versionId, 
					sequenceNumber, 
					isCurrentVersionRatified() ? DescriptorVersion.RATIFIED_BY_FILE : DescriptorVersion.RATIFIED_BY_NONE, 
					masterDocumentId, 
					authorId, 
					timeStamp);
		}
		return currentVersion;
	}
	
	/**
	 * Builds one descriptor for each other stamp id found in the map and skips this reader's own
	 * id. A null result from the factory is dropped, and the order follows the map's key
	 * iteration.
	 */
	private void parseMergedVersionDescriptors() throws DescriptorException {
		List extendedVersionIdList = parseExtendedVersionIds();
		for ( Iterator iterator = extendedVersionIdList.iterator(); iterator.hasNext(); ) {
			String extVersionId = (String) iterator.next();
			if ( extVersionId.equals( getExtendedVersionId() ) ) {
				continue;
			}
			VersionDescriptor versionDescriptor = VersionDescriptorFactory.read(elements, extVersionId);
			if ( versionDescriptor != null ) {
				mergedVersionDescriptors.add( versionDescriptor );
			}
		}
	}

	/**
	 * Unratified entries hold only version ids, so sequence numbers are derived so that the last
	 * entry gets the current version's number. A missing index or a repeated id string throws.
	 */
	private void parseUnratifiedVersions(StampKeys keys) throws DescriptorException {
		assert ( keys != null );
		int size = parseInt((String) elements.get(keys.unratifiedVersionIdsSizeKey()));
		// For example, a current number of 5 and a size of 3 give 3, 4 and 5. A size of 6 would
		// give a start of 0 and throw below. A size of 0 gives a start above 0 and an empty list.
		int sequenceNum = ( getRelativeSequenceNumber() - size ) + 1;
		List duplicatesList = new ArrayList();
		if (sequenceNum < 1) {
			throw new DescriptorException("More unratified versions than expected: " + size); //$NON-NLS-1$
		}
		for (int index = 1; index <= size; index++) {
			String versionString = ((String) elements.get(keys.unratifiedVersionIdKey(index)));
			if (versionString == null) {
				throw new DescriptorException("Missing version element in version descriptor for: " + keys.unratifiedVersionIdKey(index)); //$NON-NLS-1$
			}
			if (duplicatesList.contains(versionString)) {
				throw new DescriptorException("Duplicate version id: " + versionString); //$NON-NLS-1$
			}
			duplicatesList.add(versionString);
			unratifiedVersions.add(createVersionFromUnratified(versionString, sequenceNum++));
		}
	}

	/**
	 * Entries run from 1 to the stored size, and a missing size means no predecessors. Only the
	 * first entry can be marked ratified, and only when the ratified count is 1.
	 */
	private void parsePredecessorVersions(StampKeys keys) throws DescriptorException {
		assert ( keys != null );
		int predecessorSize = parseInt((String) elements.get(keys.predecessorsSizeKey()));
		List duplicatesList = new ArrayList();
		for (int index = 1; index <= predecessorSize; index++) {
			String predecessorString = ((String) elements.get(keys.predecessorsKey(index)));
			if (predecessorString == null) {
				throw new DescriptorException("Missing version element in version descriptor for: " + keys.predecessorsKey(index)); //$NON-NLS-1$
			}
			if (duplicatesList.contains(predecessorString)) {
				throw new DescriptorException("Duplicate version id: " + predecessorString); //$NON-NLS-1$
			}
			duplicatesList.add(predecessorString);
			predecessors.add(createVersion(predecessorString, index == 1 && getRatifiedSize() == 1));
		}
	}

	/**
	 * Reads contributors 1 to size through createContributorPair; repeated contributor strings are
	 * accepted here.
	 */
	private void parseContributors(StampKeys keys) throws DescriptorException {
		assert ( keys != null );
		int size = parseInt((String) elements.get(keys.contributorsSizeKey()));
		for (int index = 1; index <= size; index++) {
			String contributorString = ((String) elements.get(keys.contributorKey(index)));
			if (contributorString == null) {
				throw new DescriptorException("Missing contributor element in version descriptor for: " + keys.contributorKey(index)); //$NON-NLS-1$
			}
			DescriptorVersionPair contributor = createContributorPair(contributorString);
			contributors.add(contributor);
		}
	}
	
	/**
	 * Collects each distinct extended version id that appears in a stamp key, in the map's key
	 * iteration order. Keys that are not stamp keys, or that yield no id, are ignored.
	 */
	private List parseExtendedVersionIds() {
		List extendedVersionIds = new ArrayList();
		for ( Iterator iterator = elements.keySet().iterator(); iterator.hasNext(); ) {
			String key = (String) iterator.next();

			String extVersionId = StampKeys.getExtendedVersionId( key );
			if ( extVersionId != null && StampKeys.isStampKey( key ) && 
					!extendedVersionIds.contains( extVersionId ) ) {
				extendedVersionIds.add( extVersionId );
			}
		}
		return extendedVersionIds;
	}

	/**
	 * Every unratified version takes the current document id and is never marked ratified.
	 */
	private DescriptorVersion createVersionFromUnratified(String versionString, int sequenceNumber)
			throws DescriptorException {
		assert ( versionString != null && versionString.length() > 0 );
		assert ( sequenceNumber > 0 );
		assert ( getDocumentId() != null && getDocumentId().toString().length() > 0 );
		Identifier id = parseIdentifier(versionString);
		return new DescriptorVersionImpl(getDocumentId(), id, sequenceNumber, DescriptorVersion.RATIFIED_BY_NONE);
	}

	static DescriptorVersionPair createContributorPair(String contributorString)
			throws DescriptorException {
		
		assert ( contributorString != null && contributorString.length() > 0 );

		Matcher matcher = contributorDeserializePattern.matcher(contributorString);
		if (!matcher.matches()) {
			throw new DescriptorException(
					"Contributor string is improperly formated. Must be of the form '" //$NON-NLS-1$
					+ CONTRIBUTOR_FORMAT_STRING + "' but was " + contributorString);  //$NON-NLS-1$
		}
		
		// Walks groups 1 to 9 and steps over the empty groups 3 and 7, so the last group read is
		// 9, the optional kind field.
		int index = 1;
		Identifier sourceDocumentId = parseIdentifier(matcher.group(index++));
		Identifier sourceVersionId = parseIdentifier(matcher.group(index++));
		index++; // skip the empty field
		int sourceSequenceNumber = parseInt(matcher.group(index++));
		Identifier destDocumentId = parseIdentifier(matcher.group(index++));
		Identifier destVersionId = parseIdentifier(matcher.group(index++));
		index++; // skip the empty field
		int destSequenceNumber = parseInt(matcher.group(index++));
		// Only 'predecessor', in any letter case, gives true; 'contributor' or a missing field
		// gives false.
		boolean isPredecessor = parseIsPredecessor(matcher.group(index));
		
		// Empty ids parse to null and empty numbers to 0, so each side needs both ids and a
		// positive sequence number.
		if (sourceDocumentId == null || sourceVersionId == null || sourceSequenceNumber <= 0) {
			throw new DescriptorException("Contributor string is missing source data. Must be of the form '" //$NON-NLS-1$
					+ CONTRIBUTOR_FORMAT_STRING + "' but was " + contributorString); //$NON-NLS-1$
		} else if (destDocumentId == null || destVersionId == null || destSequenceNumber <= 0) {
			throw new DescriptorException("Contributor string is missing destination data. Must be of the form '" //$NON-NLS-1$
					+ CONTRIBUTOR_FORMAT_STRING + "' but was " + contributorString); //$NON-NLS-1$
		} else {
		return new DescriptorVersionPairImpl(
				 sourceDocumentId, sourceVersionId, sourceSequenceNumber,
				 destDocumentId, destVersionId, destSequenceNumber, isPredecessor);
		}
	}
	
	/**
	 * Parses 'document|version|sequence'; the caller chooses isRatified, since the string does not
	 * carry it.
	 */
	static DescriptorVersion createVersion(String versionString, boolean isRatified)
			throws DescriptorException {
		assert ( versionString != null && versionString.length() > 0 );

		Matcher matcher = versionDeserializePattern.matcher(versionString);
		if (!matcher.matches()) {
			throw new DescriptorException(
					"Version string is improperly formated. Must be of the form '" //$NON-NLS-1$
					+ VERSION_FORMAT_STRING + "' but was " + versionString);  //$NON-NLS-1$
		}

		int index = 1;
		Identifier documentId = parseIdentifier(matcher.group(index++));
		Identifier versionId = parseIdentifier(matcher.group(index++));
		int sequenceNumber = parseInt(matcher.group(index));
	
		if ( documentId == null || versionId == null || sequenceNumber <= 0) {
			throw new DescriptorException("Version string is missing data. Must be of the form '" //$NON-NLS-1$
					+ VERSION_FORMAT_STRING + "' but was " + versionString); //$NON-NLS-1$
		} else {
			return new DescriptorVersionImpl(documentId, versionId, sequenceNumber, isRatified ? DescriptorVersion.RATIFIED_BY_FILE : DescriptorVersion.RATIFIED_BY_NONE);
		}
	}
	
	/**
	 * Falls back to the current time whenever the parser returns null, so validation only rejects
	 * times at or before the epoch.
	 */
	private static Date parseDate(String dateString) {
		Date timestamp = DateUtils.parseIso8601Date(dateString);
		if (timestamp == null) {
			timestamp = new Date();
		}
		return timestamp;
	}

	/**
	 * Null or empty gives 0, which callers treat as an empty count or, for sequence numbers, as
	 * invalid; any other non-numeric text throws.
	 */
	private static int parseInt(String intString) throws DescriptorException {
		if (intString == null || intString.length() < 1) {
			return 0;
		}
		try {
			return Integer.parseInt(intString);
		} catch (NumberFormatException e) {
			throw new DescriptorException("Invalid integer string: " + intString, e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Empty text maps to null so callers can report the missing field; non-empty text must be
	 * valid Base64.
	 */
	private static Identifier parseIdentifier(String id) throws DescriptorException {
		if ( id == null || id.length() < 1 ) {
			return null;
		}
		else if ( !Base64.isValidEncoding( id ) ) {
			throw new DescriptorException( "Identifier is not correctly encoded: " + id ); //$NON-NLS-1$
		}
		return new IdentifierImpl( id );
	}

	private static boolean parseIsPredecessor(String contributorString) {
		if (contributorString == null || contributorString.length() < 0) {
			return false;
		}
		if ("predecessor".equalsIgnoreCase(contributorString)) { //$NON-NLS-1$
			return true;
		}
		return false;
	}
	
	/**
	 * Ratified only with exactly one predecessor and a ratified count of 1, which matches what
	 * PropertyWriter writes for a single file-ratified first predecessor.
	 */
	private boolean isCurrentVersionRatified() throws DescriptorException {
		if ( getPredecessorsSize() == 1 && getRatifiedSize() == 1 ) {
			return true;
		}
		return false;
	}
	
	/**
	 * The author id is not checked, since the writer leaves it out when it is null.
	 */
	private void validateCurrentVersionFields() throws DescriptorException {
		if (masterDocumentId == null) {
			throw new DescriptorException("Invalid master document id."); //$NON-NLS-1$
		}
		if (documentId == null) {
			throw new DescriptorException("Invalid document id."); //$NON-NLS-1$
		}
		if (versionId == null) {
			throw new DescriptorException("Invalid version id."); //$NON-NLS-1$
		}
		if (sequenceNumber < 1) {
			throw new DescriptorException(
					"Invalid relative sequence number: " + sequenceNumber); //$NON-NLS-1$
		}
		if (timeStamp == null || timeStamp.getTime() <= 0) {
			throw new DescriptorException("Invalid time stamp in descriptor"); //$NON-NLS-1$
		}
	}
    
}
