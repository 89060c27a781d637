/*
 * Builds the metadata property names under which version stamp data is stored, and parses the
 * version id back out of them. An instance holds one extended version id and appends it after a
 * dot to fixed base names, so id "abc" gives "NextPage AuthorId.abc". List entries add a sequence
 * number or '*' before that suffix.
 */
package com.jalteza.domain.registration;

/**
 * Class to centralize data key storage, makes changing storage schema easy. This
 * class is only for broadly shared metadata attribute keys. Any more specific
 * keys can be entered as local strings.
 */
public class StampKeys
{

	/** Identifier for last version context */
	public static final String EXTENDED_VERSION_ID_KEY = "NextPage ExtendedVersionId";
	/** Identifier for ratified markers */
	public static final String NOT_RATIFIED = "unratified";
	public static final String RATIFIED = "ratified";
	public static final String CONTRIBUTOR_PREDECESSOR = "predecessor";
	public static final String CONTRIBUTOR_OTHER = "contributor";

	/**
	 * Only getExtendedVersionId uses this; appendId writes the same dot as a char literal, so the
	 * two must change together.
	 */
	private static final String EXTENDED_VERSION_ID_SEPARATOR = ".";
	private static final String NEXTPAGE_PREFIX_KEY = "NextPage";
	/**
	 * Resolves to "NextPage*"; VersionDescriptorFactory.write puts it and the chrome wildcard with
	 * the delete marker before writing new keys.
	 */
	public static final String NEXTPAGE_PREFIX_WILDCARD_KEY = NEXTPAGE_PREFIX_KEY
		+ "*";
	public static final String CHROME_PREFIX_WILDCARD_KEY = "chrome*";
	public static final String EXCLUDED_KEY = "NextPage Untracked";
	public static final String TIME_STAMP_KEY = "NextPage TimeStamp";
	public static final String STRAGGLER_SAVE_KEY = "chrome_save";
	public static final String STRAGGLER_LAST_AUTHOR_KEY = "NextPage LastSavedBy";

	private static final String METADATA_VERSION_KEY = "NextPage MetadataVersion";
	private static final String AUTHOR_ID_KEY = "NextPage AuthorId";
	private static final String MASTER_DOC_ID_KEY = "NextPage MasterDocumentId";
	private static final String DOCUMENT_ID_KEY = "NextPage DocumentId";
	private static final String VERSION_ID_KEY = "NextPage VersionId";
	private static final String SEQUENCE_NUMBER_KEY = "NextPage SequenceNumber";
	private static final String LABEL_KEY = "NextPage Label";
	/**
	 * The list methods put a sequence number or '*' right after these prefixes, before the id
	 * suffix.
	 */
	private static final String UNRATIFIED_VERSION_ID_KEY_PREFIX = "NextPage UrVersionId";
	private static final String UNRATIFIED_VERSION_IDS_SIZE_KEY = "NextPage UrVersionIdsSize";
	private static final String CONTRIBUTOR_KEY_PREFIX = "NextPage Contributor";
	private static final String CONTRIBUTORS_SIZE_KEY = "NextPage ContributorsSize";
	private static final String PREDECESSORS_KEY_PREFIX = "NextPage Predecessors";
	private static final String PREDECESSORS_SIZE_KEY = "NextPage PredecessorsSize";
	private static final String RATIFIED_SIZE_KEY = "NextPage RatifiedSize";

	private String extendedVersionId;

	public StampKeys(String extendedVersionId)
	{
		this.extendedVersionId = extendedVersionId;
	}

	/**
	 * For id "abc" returns ".abc"; an empty id is returned unchanged, so keys then end at their
	 * base name.
	 */
	private String appendId()
	{
		if (this.extendedVersionId == null || this.extendedVersionId.length() <= 0)
			return this.extendedVersionId;
		else
			return '.' + this.extendedVersionId;
	}

	public String metadataVersionKey()
	{
		return METADATA_VERSION_KEY + appendId();
	}

	public String authorIdKey()
	{
		return AUTHOR_ID_KEY + appendId();
	}

	public String masterDocIdKey()
	{
		return MASTER_DOC_ID_KEY + appendId();
	}

	public String documentIdKey()
	{
		return DOCUMENT_ID_KEY + appendId();
	}

	public String versionIdKey()
	{
		return VERSION_ID_KEY + appendId();
	}

	public String sequencenumberKey()
	{
		return SEQUENCE_NUMBER_KEY + appendId();
	}

	public String labelKey()
	{
		return LABEL_KEY + appendId();
	}

	public String ratifiedSize()
	{
		return RATIFIED_SIZE_KEY + appendId();
	}

	/**
	 * Sequence 3 with id "abc" gives "NextPage UrVersionId3.abc".
	 */
	public String unratifiedVersionIdKey(int seq)
	{
		return UNRATIFIED_VERSION_ID_KEY_PREFIX + Integer.toString(seq)
			+ appendId();
	}

	/**
	 * Id "abc" gives "NextPage UrVersionId*.abc", the numbered key shape with '*' in place of the
	 * number.
	 */
	public String unratifiedVersionIdKeyWild()
	{
		return UNRATIFIED_VERSION_ID_KEY_PREFIX + '*' + appendId();
	}

	public String unratifiedVersionIdsSizeKey()
	{
		return UNRATIFIED_VERSION_IDS_SIZE_KEY + appendId();
	}

	public String contributorKey(int seq)
	{
		return CONTRIBUTOR_KEY_PREFIX + Integer.toString(seq) + appendId();
	}

	public String contributorKeyWild()
	{
		return CONTRIBUTOR_KEY_PREFIX + '*' + appendId();
	}

	public String contributorsSizeKey()
	{
		return CONTRIBUTORS_SIZE_KEY + appendId();
	}

	public String predecessorsKey(int seq)
	{
		return PREDECESSORS_KEY_PREFIX + Integer.toString(seq) + appendId();
	}

	public String predecessorsKeyWild()
	{
		return PREDECESSORS_KEY_PREFIX + '*' + appendId();
	}

	public String predecessorsSizeKey()
	{
		return PREDECESSORS_SIZE_KEY + appendId();
	}

	/**
	 * Returns the id exactly as given to the constructor, with no leading dot.
	 */
	public String getIdValue()
	{
		return this.extendedVersionId;
	}

	public String toString()
	{
		return this.extendedVersionId;
	}

	/**
	 * True for any key starting with "NextPage", including EXTENDED_VERSION_ID_KEY and
	 * "NextPage*"; keys starting with "chrome" are not counted.
	 */
	public static boolean isStampKey(String key)
	{
		if (key == null || key.length() < 1)
			return false;
		return key.startsWith(NEXTPAGE_PREFIX_KEY);
	}

	/**
	 * Takes the text after the last dot: "NextPage VersionId.abc" gives "abc", while a key with no
	 * dot or ending in a dot gives null.
	 */
	public static String getExtendedVersionId(String key)
	{
		if (key == null || key.length() < 1)
			return null;
		// need to check for Separators in id's, will break code
		int index = key.lastIndexOf(StampKeys.EXTENDED_VERSION_ID_SEPARATOR);
		if (index < 0)
			return null;
		String id = key.substring(index + 1);
		if (id.length() < 1)
			return null;
		return id;
	}

}
