/*
 * Builds metadata stamp key names from a shared prefix. Per-version keys get a dot and the
 * extended version id appended through appendId. The public constants are fixed names and wildcard
 * patterns, while the private ones serve as the bases for the instance methods.
 */
package com.jalteza.domain.document.documentfile;

/**
 * Keys for the metadata stamp, suffixed with the extended version id where one is set.
 */

public class StampKeys
{
	public static final String EXTENDED_VERSION_ID_KEY = "NextPage ExtendedVersionId";
	public static final String NEXTPAGE_PREFIX_KEY = "NextPage";
	/**
	 * Wildcard pattern matching every key that starts with the shared prefix.
	 */
	public static final String ALL = NEXTPAGE_PREFIX_KEY + "*";
	/**
	 * Wildcard pattern for keys under a second prefix, which stands apart from the shared one.
	 */
	public static final String ALL_STRAGGLER = "chrome*";
	public static final String UNTRACKED_KEY = NEXTPAGE_PREFIX_KEY + " Untracked";
	public static final String TIME_STAMP_KEY = NEXTPAGE_PREFIX_KEY + " TimeStamp";

	public static final String STRAGGLER_SAVE_KEY = "chrome_save";
	public static final String STRAGGLER_LAST_AUTHOR_KEY = NEXTPAGE_PREFIX_KEY + " LastSavedBy";
	private static final String METADATA_VERSION_KEY = NEXTPAGE_PREFIX_KEY + " MetadataVersion";
	private static final String AUTHOR_ID_KEY = NEXTPAGE_PREFIX_KEY + " AuthorId";
	private static final String MASTER_DOC_ID_KEY = NEXTPAGE_PREFIX_KEY + " MasterDocumentId";
	private static final String DOCUMENT_ID_KEY = NEXTPAGE_PREFIX_KEY + " DocumentId";
	private static final String VERSION_ID_KEY = NEXTPAGE_PREFIX_KEY + " VersionId";
	private static final String SEQUENCE_NUMBER_KEY = NEXTPAGE_PREFIX_KEY + " SequenceNumber";

	private static final String LABEL_KEY = NEXTPAGE_PREFIX_KEY + " Label";

	private static final String UNRATIFIED_VERSION_ID_KEY_PREFIX = NEXTPAGE_PREFIX_KEY + " UrVersionId";
	private static final String UNRATIFIED_VERSION_IDS_SIZE_KEY = NEXTPAGE_PREFIX_KEY + " UrVersionIdsSize";
	private static final String CONTRIBUTOR_KEY_PREFIX = NEXTPAGE_PREFIX_KEY + " Contributor";
	private static final String CONTRIBUTORS_SIZE_KEY = NEXTPAGE_PREFIX_KEY + " ContributorsSize";

	private String extendedVersionId = null;

	public StampKeys(String extendedVersionId) { this.extendedVersionId = extendedVersionId; }

	/**
	 * A non-empty id yields '.' followed by the id, so with id "7" authorIdKey returns the author
	 * key followed by ".7". An empty id is returned as is, so the keys get no suffix.
	 */
	private String appendId()
	{
		if (extendedVersionId != null && extendedVersionId.length() > 0)
			return '.' + extendedVersionId;
		else
			return extendedVersionId;
	}

	public String metadataVersionKey() { return METADATA_VERSION_KEY + appendId(); }

	public String authorIdKey() { return AUTHOR_ID_KEY + appendId(); }

	public String masterDocIdKey() { return MASTER_DOC_ID_KEY + appendId(); }

	public String documentIdKey() { return DOCUMENT_ID_KEY + appendId(); }

	public String versionIdKey() { return VERSION_ID_KEY + appendId(); }

	public String sequencenumberKey() { return SEQUENCE_NUMBER_KEY + appendId(); }

	public String labelKey() { return LABEL_KEY + appendId(); }

	/**
	 * The index sits before the suffix, so unratifiedVersionIdKey(2) with id "7" ends in
	 * "UrVersionId2.7".
	 */
	public String unratifiedVersionIdKey(int n) { return UNRATIFIED_VERSION_ID_KEY_PREFIX + Integer.toString(n)
			+ appendId(); }

	/**
	 * Putting '*' in place of the index gives a pattern that matches every indexed key for the
	 * same version id.
	 */
	public String unratifiedVersionIdKeyWild() { return UNRATIFIED_VERSION_ID_KEY_PREFIX + '*' + appendId(); }

	public String unratifiedVersionIdsSizeKey() { return UNRATIFIED_VERSION_IDS_SIZE_KEY + appendId(); }

	public String contributorKey(int n) { return CONTRIBUTOR_KEY_PREFIX + Integer.toString(n) + appendId(); }

	public String contributorKeyWild() { return CONTRIBUTOR_KEY_PREFIX + '*' + appendId(); }

	public String contributorsSizeKey() { return CONTRIBUTORS_SIZE_KEY + appendId(); }

	/**
	 * Returns the raw id without the leading dot, the same value as toString.
	 */
	public String getIdValue() { return extendedVersionId; }

	public String toString() { return extendedVersionId; }

}
