package com.jalteza.domain.document.documentfile;

import com.jalteza.domain.DomainContext;
import com.jalteza.domain.document.RelatedVersionEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.identifier.IdentifierFactory;
import com.jalteza.infrastructure.identifier.IdentifierImpl;
import com.jalteza.infrastructure.identifier.WindowsIdentifierFactory;
import com.jalteza.infrastructure.util.DateUtils;
import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * A <code>VersionDescriptor</code> represents a single version of a document,
 * together with its unratified versions, its contributors and any merged
 * version stamps.
 */
public class VersionDescriptor extends Version {

    /** Returned by <code>getLatestMetadataVersion()</code>. */
    protected static final float METADATA_CURRENT_VERSION = 1.2f;

    /**
     * Metadata stored with a lower version than this is not supported and
     * is treated as if the document were not tracked.
     */
    protected static final float METADATA_MINIMUM_SUPPORTED_VERSION = 1.2f;

    /**
     * Only the initial capacity; lists grow past it.
     */
    private final static int TYPICAL_LIST_SIZE = 10;

    private final static Logger logger = Logger.getLogger(VersionDescriptor.class);

    private String label = null;

    private Date timeStamp = null;

    private Identifier authorId = null;

    private Identifier masterDocId = null;

    /**
     * Rule kept by the constructors: if not empty, the last entry is this descriptor's version id.
     * makeNewDocument, makeNewVersion and the DomainContext constructor each end by appending the
     * version id to preserve it.
     */
    private List unratifiedVersions = new ArrayList(TYPICAL_LIST_SIZE);

    private List contributors = new ArrayList(TYPICAL_LIST_SIZE);

    private List mergedVersions = new ArrayList(TYPICAL_LIST_SIZE);

    /**
     * Collects merged descriptors removed by removeMergedVersion or replaced by setMergedVersions.
     * It takes no part in equals, hashCode or copying.
     */
    private List mergedVersionsToDelete = new ArrayList(TYPICAL_LIST_SIZE);

    /**
     * Names the default stamp's extended id. The other keys are built from that id by StampKeys.
     */
    private final static String EXTENDED_VERSIONID_PROPERTY = "NextPage ExtendedVersionId";

    /**
     * Not keyed by stamp id, so all stamps in one map share this single key.
     */
    private final static String TIME_STAMP_PROPERTY = "NextPage TimeStamp";

    public String toString() {
        StringBuffer buff = new StringBuffer(super.toString());

        buff.append("\n master ").append(masterDocId);

        if (unratifiedVersions != null && unratifiedVersions.size() > 0) {
            buff.append("\n unratified size ").append(unratifiedVersions.size());

            Iterator iter = unratifiedVersions.iterator();
            while (iter.hasNext()) {
                Identifier id = (Identifier) iter.next();
                buff.append("\n\t unratified ").append(id);
            }
        }

        if (contributors != null && contributors.size() > 0) {
            buff.append("\n contributors size ").append(contributors.size());

            Iterator iter = contributors.iterator();
            while (iter.hasNext()) {
                VersionLink id = (VersionLink) iter.next();
                buff.append("\n\t contributor ").append(id);
            }
        }

        if (mergedVersions != null && mergedVersions.size() > 0) {
            buff.append("\n MERGED VERSION DESCRIPTORS size ").append(mergedVersions.size());

            Iterator iter = mergedVersions.iterator();
            while (iter.hasNext()) {
                // Merged descriptors print their own merged versions, recursively.
                VersionDescriptor id = (VersionDescriptor) iter.next();
                buff.append("\n MERGED VERSION ").append(id);
            }
        }

        return buff.toString();
    }

    /**
     * Constructs a <code>VersionDescriptor</code> instance with no
     * known stamp information.
     */
    public VersionDescriptor() {
        super();
        this.authorId = null;
        this.masterDocId = null;
        this.label = null;
        this.timeStamp = null;
        this.unratifiedVersions = new ArrayList(TYPICAL_LIST_SIZE);
        this.contributors = new ArrayList(TYPICAL_LIST_SIZE);
    }

    /**
     * Constructs a VersionDescriptor instance.
     *
     * @param authorId the identifier of the user whose activity created the
     *                 version described here.
     * @param masterDocId the master document identifier.
     * @param documentId the document to which this version belongs.
     * @param versionId the version identifier.
     * @param sequenceNumber the version number.
     */
    public VersionDescriptor(Identifier authorId, Identifier masterDocId, Identifier documentId, Identifier versionId, int sequenceNumber) {
        this(authorId, masterDocId, documentId, versionId, sequenceNumber, null, null, null, null);
    }

    /**
     * Constructs a VersionDescriptor instance using properties contained in the
     * given version descriptor instance.
     *
     * @param srcVersion a VersionDescriptor instance to copy
     */
    public VersionDescriptor(VersionDescriptor srcVersion) {
        // Passing the source's extended version id lets the copy write under the same stamp keys.
        // The private constructor builds new lists, so source and copy do not share them.
        // mergedVersionsToDelete is not carried over.
        this(srcVersion.authorId, srcVersion.masterDocId, srcVersion.getDocumentId(),
                srcVersion.getVersionId(), srcVersion.getSequenceNumber(),
                srcVersion.label, srcVersion.timeStamp, srcVersion.unratifiedVersions, srcVersion.contributors,
                srcVersion.mergedVersions, srcVersion.getExtendedVersionId());
    }

    /**
     * Creates the first version of a new master document: the document id doubles as the master
     * id, and the sequence is 1. The extended id comes from the private constructor, not from the
     * context's factory.
     */
    public VersionDescriptor(DomainContext domainContext, Identifier authorId) {
        // Set the master document identifier for 'this' versionDescriptor
        this(authorId, null, null, null, 1, null, null, null, null);
        IdentifierFactory factory = (IdentifierFactory) domainContext.getService(IdentifierFactory.class);
        Identifier docId = factory.create();
        Identifier versionId = factory.create();
        this.masterDocId = docId;
        this.setDocumentId(docId);
        this.setVersionId(versionId);
        // Keeps the last-entry rule by making the new version id the only unratified entry.
        this.unratifiedVersions.add(versionId);
    }

    /**
     * Constructs a <code>VersionDescriptor</code> from the specified arguments.
     *
     * @param authorId the identifier of the user whose activity created the
     *                 version described here.
     * @param masterDocId the master document identifier.
     * @param documentId the document to which this version belongs.
     * @param versionId the version identifier.
     * @param sequenceNumber the version number.
     * @param label the label, if any, by which this version is known.  A label
     *              provided by a user.  May be <code>null</code>.
     * @param timeStamp the time at which this version was created.  May be
     *                  <code>null</code>.
     * @param unratifiedVersions the versions that differ from the canonical version
     *                           of the document, if any, known at the time of this
     *                           version's creation but not reflected here.  If not empty,
     *                           its last entry <em>must</em> be <code>versionId</code>.
     *                           May be <code>null</code>.
     * @param contributors the versions that contributed to this version.     */
    public VersionDescriptor(Identifier authorId, Identifier masterDocId, Identifier documentId, Identifier versionId, int sequenceNumber,
                             String label, Date timeStamp, List unratifiedVersions, List contributors) {
        this(authorId, masterDocId, documentId, versionId, sequenceNumber, label, timeStamp, unratifiedVersions, contributors, null, null);
    }

    /**
     * Constructs a SUMMARY VersionDescriptor from the specified VersionEntities.
     *
     * For overall document info ( ProjectStamp ) the current version is used
     * Document info ( Generational Stamp ) comprises the current version info
     * plus all contributor versions
     *
     * @param current VersionEntity
     *        previous VersionDescriptor ( for ExtendedVersionId )
     */
    public VersionDescriptor(VersionEntity current, VersionDescriptor previous) {
        this(current.getAuthorId(), current.getDocument().getMasterId(), current.getDocumentId(),
                current.getId(), current.getSequence());

        ListIterator iter = null;
        // ExtendedVersionId - if this is the first version to be inserted/stamped, it will not have a previous version

        if (previous != null) {
            // ExtendedVersionId - if this is an existing document ( master + versions ) then copy the current extendedVersionId
            if (previous.getExtendedVersionId() != null) {
                // The summary keeps the previous stamp's extended id, so it is written over the
                // same keys.
                this.setExtendededVersionId(previous.getExtendedVersionId());
            }
            // Do we have previous ( contributor versions )
            if (previous.getContributors() != null) {
                // Contributors of the previous descriptor come first, then those from the entity's
                // chain. addContributor drops repeats.
                iter = previous.getContributors().listIterator();
                while (iter.hasNext()) {
                    VersionLink vlink = (VersionLink) iter.next();
                    this.addContributor(vlink);
                }
            }
        }

        // Get the contributors of the supplied entity
        List contributors = new ArrayList();
        contributors = getContributors(contributors, current);

        iter = contributors.listIterator();
        while (iter.hasNext()) {
            VersionLink version = (VersionLink) iter.next();
            this.addContributor(version);
        }

        // Similarly create unratified list
        List unratifiedList = current.getUnratifiedVersions();
        iter = unratifiedList.listIterator();
        while (iter.hasNext()) {
            VersionEntity unratified = (VersionEntity) iter.next();
            this.addUnratifiedVersion(unratified);
        }
    }

    /**
     * Walks up the version chain, appending each entity's contributor links. At each step it
     * follows the entity's parent, or, without one, the first related version flagged as parent.
     * It stops when no parent exists or when the parent belongs to another master document. The
     * result can hold repeats, which addContributor filters out.
     */
    private List getContributors(List contributors, VersionEntity current) {
        assert (contributors != null);

        if (current == null) {
            return contributors;
        }

        Iterator iter = current.getContributorRelatedVersions().iterator();
        while (iter.hasNext()) {
            RelatedVersionEntity related = (RelatedVersionEntity) iter.next();

            VersionLink version = new VersionLink(related);
            contributors.add(version);
        }

        // Do we have a parent version ( within the document, as opposed to intralink )
        if (current.getParent() != null) {
            // Create contributor list for parent document
            return getContributors(contributors, current.getParent());
        } else {
            // For intralink we need to see if there is a 'parent' contributor version
            VersionEntity parent = null;

            Iterator iterator = current.getContributorRelatedVersions().iterator();
            while (iterator.hasNext()) {
                RelatedVersionEntity relatedVersion = (RelatedVersionEntity) iterator.next();
                if (relatedVersion.isParent()) {
                    parent = relatedVersion.getContributorVersion();
                    break;
                }
            }

            // A parent belonging to another master document ends the chain
            if (parent != null && !parent.getDocument().getMasterId().equals(current.getDocument().getMasterId())) {
                return contributors;
            }

            // Create contributor list for parent document ( assuming there is one )
            return getContributors(contributors, parent);
        }
    }

    /**
     * Constructs a VersionDescriptor from the specified arguments.
     *
     * @param authorId the identifier of the user whose activity created the
     *                 version described here.
     * @param masterDocId the master document identifier.
     * @param documentId  the document to which this version belongs.
     * @param versionId the version identifier.
     * @param sequenceNumber  the version number.
     * @param label the label, if any, by which this version is known.  A label
     *              provided by a user.  May be <code>null</code>.
     * @param timeStamp the time at which this version was created.  May be
     *                  <code>null</code>.
     * @param unratifiedVersions the versions that differ from the canonical version
     *                           of the document, if any, known at the time of this
     *                           version's creation but not reflected here.  If not empty,
     *                           its last entry <em>must</em> be <code>versionId</code>.
     *                           May be <code>null</code>.
     * @param contributors the versions whose changes were instrumental in
     *                     producing this version of the document.
     * @param mergedVersions the merged version descriptors, copied.  May be <code>null</code>.
     * @param extendedVersionId the extended version string ( if provided )
     */
    private VersionDescriptor(Identifier authorId, Identifier masterDocId, Identifier documentId, Identifier versionId, int sequenceNumber,
                              String label, Date timeStamp, List unratifiedVersions, List contributors,
                              List mergedVersions, Identifier extendedVersionId) {
        // Every descriptor built through this constructor has an extended version id. When none is
        // given, a fresh one comes from WindowsIdentifierFactory.
        super(versionId, documentId, sequenceNumber);

        if (extendedVersionId == null) {
            IdentifierFactory factory = WindowsIdentifierFactory.getInstance();
            extendedVersionId = factory.create();
        }

        setExtendededVersionId(extendedVersionId);

        // Enforces the last-entry rule before any copying. For example, [a, b] is accepted only
        // when versionId equals b.
        Verify.argument(unratifiedVersions == null || unratifiedVersions.size() == 0 || unratifiedVersions.get(unratifiedVersions.size() - 1).equals(versionId),
                "'versionId' and the last entry in 'unratifiedVersions' must be equal");

        if (unratifiedVersions != null) {
            // Nulls are rejected outright, whereas duplicates are tolerated as corruption: they
            // are logged and removed.
            Verify.argument(!unratifiedVersions.contains(null), "VersionDescriptor cannot have null unratified versions");
            if (ObjectUtils.containsDuplicates(unratifiedVersions)) {
                logger.warn("Corrupt stamp: Duplicate unratified version detected; removing duplicates.");
                unratifiedVersions = ObjectUtils.removeDuplicates(unratifiedVersions);
            }
        }

        if (contributors != null) {
            Verify.argument(!contributors.contains(null), "VersionDescriptor cannot have null contributors");
            if (ObjectUtils.containsDuplicates(contributors)) {
                logger.warn("Corrupt stamp: Duplicate contributors detected; removing duplicates.");
                contributors = ObjectUtils.removeDuplicates(contributors);
            }
        }

        this.authorId = copyIdentifier(authorId);
        this.masterDocId = masterDocId;
        this.label = label;
        // The timestamp is copied, so later changes to the caller's Date do not reach this
        // descriptor. A null timestamp becomes the time of construction.
        this.timeStamp = timeStamp == null ? new Date() : new Date(timeStamp.getTime());
        // Fresh lists are built so the caller's lists are never shared. Contributors are rebuilt
        // through VersionLink's constructor, and merged descriptors through the copy constructor.
        this.unratifiedVersions = copyUnratifiedVersionsList(unratifiedVersions);
        this.contributors = copyContributorsList(contributors);
        this.mergedVersions = copyMergedVersionsList(mergedVersions);
    }

    private List copyUnratifiedVersionsList(List unratifiedVersions) {
        List result;
        if (unratifiedVersions == null || unratifiedVersions.size() == 0) {
            result = new ArrayList(TYPICAL_LIST_SIZE);
        } else {
            result = new ArrayList(unratifiedVersions.size());

            for (Iterator iter = unratifiedVersions.iterator(); iter.hasNext();) {
                Identifier id = (Identifier) iter.next();
                result.add(copyIdentifier(id));
            }
        }
        return result;
    }

    private List copyContributorsList(List contributors) {
        List result;
        if (contributors == null || contributors.size() == 0) {
            result = new ArrayList(TYPICAL_LIST_SIZE);
        } else {
            result = new ArrayList(contributors.size());

            for (Iterator iter = contributors.iterator(); iter.hasNext();) {
                VersionLink id = (VersionLink) iter.next();
                result.add(new VersionLink(id));
            }
        }
        return result;
    }

    private List copyMergedVersionsList(List mergedVersions) {
        List result;
        if (mergedVersions == null || mergedVersions.size() == 0) {
            result = new ArrayList(TYPICAL_LIST_SIZE);
        } else {
            result = new ArrayList(mergedVersions.size());

            for (Iterator iter = mergedVersions.iterator(); iter.hasNext();) {
                VersionDescriptor descriptor = (VersionDescriptor) iter.next();
                result.add(new VersionDescriptor(descriptor));
            }
        }
        return result;
    }

    /**
     * Constructs a <code>VersionDescriptor</code> instance from the specified
     * properties.
     *
     * @param elements the version descriptor properties; may be an partial subset of
     *                 properties to which are added defaults derived from
     *                 the specified properties, as they pertain to the version described.
     *                 May be <code>null</code>.
     *
     * @exception EncodingException if not <code>null</code>,
     *            <code>elements</code> does not describe a version.
     */
    public VersionDescriptor(Map elements) throws EncodingException {
        this(elements, null);
    }

    /**
     * Constructs a <code>VersionDescriptor</code> instance from the specified
     * properties and the extendedVersionId.
     *
     * If the extendedVersionId not provided ( null ) the function assumes that the
     * value resides in the NextPage ExtendedVersionId
     *
     * @param elements the version descriptor properties; may be an partial subset of
     *                 properties to which are added defaults derived from
     *                 the specified properties, as they pertain to the version described.
     *                 May be <code>null</code>.
     * @param extendedVersionId the extendedVersionId
     *
     * @exception EncodingException if not <code>null</code>,
     *            <code>elements</code> does not describe a version.
     */
    public VersionDescriptor(Map elements, String extendedVersionId) throws EncodingException {
        // The validated map replaces the argument, so everything below reads the map that
        // validation returned. A stamp rejected by validation arrives here as an empty Properties,
        // not as the caller's map.
        super(elements = validateVersionProperties(elements, extendedVersionId), extendedVersionId);

        boolean addMergeVersions = false;

        // With no id supplied, this is the default stamp, whose id is stored under
        // EXTENDED_VERSIONID_PROPERTY. Only this case parses merged versions, and
        // parseMergedVersionList always passes an id. That keeps the recursion one level deep.
        if (extendedVersionId == null) {
            extendedVersionId = (String) elements.get(EXTENDED_VERSIONID_PROPERTY);
            addMergeVersions = true;
        }

        if (extendedVersionId != null) {
            StampKeys stampKeys = new StampKeys(extendedVersionId);

            authorId = parseIdentifier((String) elements.get(stampKeys.authorIdKey()));
            masterDocId = parseIdentifier((String) elements.get(stampKeys.masterDocIdKey()));
            label = (String) elements.get(stampKeys.labelKey());
            timeStamp = DateUtils.parseIso8601Date((String) elements.get(TIME_STAMP_PROPERTY));
            // A rejected stamp yields an empty descriptor, which needs no timestamp. The
            // unratified and contributor lists are still their empty initial lists at this point,
            // so isEmpty depends only on Version's fields and the label.
            if ((!isEmpty()) && (timeStamp == null || timeStamp.getTime() <= 0)) {
                // With assertions enabled this throws AssertionError. Otherwise the warning is
                // logged and the current time is used.
                assert (false) : "The version properties do not contain a valid timestamp{"
                                 + timeStamp + "}.";
                logger.warn("The properties to construct a version descriptor did not contain a valid timestamp{"
                            + timeStamp + "}. Defaulting to current system time");
                timeStamp = new Date();
            }

            unratifiedVersions = parseUnratifiedVersionsListExtended(elements, stampKeys);
            contributors = parseContributorsListExtended(elements, stampKeys);

            // Only the default stamp parses the other stamps as merged versions
            if (addMergeVersions) {
                mergedVersions = parseMergedVersionList(elements, stampKeys.getIdValue());
            }
        }

        if (unratifiedVersions != null) {
            Verify.argument(!unratifiedVersions.contains(null), "VersionDescriptor cannot have null unratified versions");
            if (ObjectUtils.containsDuplicates(unratifiedVersions)) {
                logger.warn("Corrupt stamp: Duplicate unratified version detected; removing duplicates.");
                unratifiedVersions = ObjectUtils.removeDuplicates(unratifiedVersions);
            }
        }

        if (contributors != null) {
            Verify.argument(!contributors.contains(null), "VersionDescriptor cannot have null contributors");
            if (ObjectUtils.containsDuplicates(contributors)) {
                logger.warn("Corrupt stamp: Duplicate contributors detected; removing duplicates.");
                contributors = ObjectUtils.removeDuplicates(contributors);
            }
        }
    }

    private static void logCorruption(String message, Map elements) {
        logger.error("Corrupt metadata detected; treating document as if not tracked. " + message + ' ' + elements);
    }

    /**
     * Returns null for null input, and an empty Properties when the stamp is unsupported or
     * corrupt, so the descriptor behaves as untracked. Otherwise it returns the same map, possibly
     * with a master document id added. The checks run in order, and the first failure wins.
     */
    private static Map validateVersionProperties(Map elements, String extendedVersionId) {
        if (elements == null) {
            return null;
        }

        if (extendedVersionId == null) {
            extendedVersionId = (String) elements.get(EXTENDED_VERSIONID_PROPERTY);
        }

        StampKeys stampKeys = new StampKeys(extendedVersionId);

        // A missing or unparsable version parses as 0.0, below the minimum. Such stamps are
        // dropped without a corruption log entry.
        float version = parseMetadataVersion((String) elements.get(stampKeys.metadataVersionKey()));

        // Is the metadata version supported?
        if (version < METADATA_MINIMUM_SUPPORTED_VERSION) {
            return new Properties();
        }

        // Validate version id key
        String versionId = (String) elements.get(stampKeys.versionIdKey());
        if (versionId == null) {
            logCorruption("Missing version id", elements);
            return new Properties();
        }

        // Validate sequence number
        String sequenceNumber = (String) elements.get(stampKeys.sequencenumberKey());
        // Sequence numbers start at 1, so "0" or a negative value rejects the stamp.
        if (sequenceNumber == null || !isNumber(sequenceNumber) || Integer.parseInt(sequenceNumber) < 1) {
            logCorruption("Missing or invalid sequence number", elements);
            return new Properties();
        }

        // Validate document id
        String documentId = (String) elements.get(stampKeys.documentIdKey());
        if (documentId == null) {
            logCorruption("Missing document id", elements);
            return new Properties();
        }

        // Validate master document id; a missing one defaults to the document id
        String masterDocId = (String) elements.get(stampKeys.masterDocIdKey());
        if (masterDocId == null) {
            // This writes into the caller's map, so the default master id is also visible to the
            // caller and to the parse that follows.
            elements.put(stampKeys.masterDocIdKey(), documentId);
            masterDocId = documentId;
            logger.warn("Missing master document id; assuming document is the master. " + elements);
        }

        // Validate alternate
        String contributorsSize = (String) elements.get(stampKeys.contributorsSizeKey());
        // An alternate is a stamp whose document id differs from its master id. It must record at
        // least one contributor. The ids are compared as raw strings.
        if (!documentId.equals(masterDocId) && (contributorsSize == null || !isNumber(contributorsSize) || Integer.parseInt(contributorsSize) == 0)) {
            logCorruption("Alternate without contributors", elements);
            return new Properties();
        }

        return elements;
    }

    /**
     * Returns 0.0 for null or unparsable input. For example, "1.1" gives 1.1f, which is rejected,
     * while "1.2" equals the minimum and is accepted.
     */
    private static float parseMetadataVersion(String value) {
        float result = 0.0f;
        if (value != null) {
            try {
                result = Float.parseFloat(value);
            } catch (Exception e) {
                logger.warn("attempted to parse an invalid metadata version string");
            }
        }
        return result;
    }

    private static boolean isNumber(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns the version descriptor as a <code>Properties</code> instance.
     *
     * @return the version descriptor as a <code>Properties</code> instance,
     *         empty if there is no extended version id.
     */
    public Properties getAsProperties() {
        // Without an extended version id nothing is written. Keys are built from the id's base64
        // form, which is the form the Map constructor expects to read back.
        Identifier extendedVersionId = this.getExtendedVersionId();
        if (extendedVersionId != null) {
            StampKeys stampKeys = new StampKeys(extendedVersionId.toBase64String());

            Properties result = super.getAsProperties();

            // Without a document id no metadata version is written.
            setStringProperty(result,
                              stampKeys.metadataVersionKey(),
                              getDocumentId() == null ? null : getLatestMetadataVersion());

            setStringProperty(result, stampKeys.labelKey(), getLabel());
            setIdProperty(result, stampKeys.authorIdKey(), getAuthorId());
            setIdProperty(result, stampKeys.masterDocIdKey(), getMasterDocId());

            //Sets up the subVersion properties
            getMergedVersionsListProperties(mergedVersions, mergedVersionsToDelete, result);

            // Written after the merged versions, which share these keys
            setIdProperty(result, EXTENDED_VERSIONID_PROPERTY, extendedVersionId);
            setStringProperty(result, TIME_STAMP_PROPERTY, DateUtils.renderIso8601Date(getTimeStamp()));

            // Sets up the numbered keys for unratified versions and contributors,
            // counted from 1 under the current stamp keys
            getUnratifiedVersionsListPropertiesExtended(unratifiedVersions, result, stampKeys);
            getContributorsListPropertiesExtended(contributors, result, stampKeys);

            // Sets up how many unratified versions and contributors there are
        	setNumberProperty(result, stampKeys.unratifiedVersionIdsSizeKey(), unratifiedVersions.size());
			setNumberProperty(result, stampKeys.contributorsSizeKey(), contributors.size());

            return result;
        } else {
            return new Properties();
        }
    }

    private void setStringProperty(Properties result, String key, String value) {
        // A null value leaves the key absent, and reading an absent key gives null again.
        if (value != null) {
            result.setProperty(key, value);
        }
    }

    /**
     * Answers of the label, if any, by which this version is known.
     *
     * @return the label for this version or <code>null</code>
     * if no label is associated with this version.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets the label of this version.
     *
     * @param label the label or null
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Answers the time stamp for this version.
     *
     * @return the time stamp for this version.
     */
    public Date getTimeStamp() {
        return timeStamp;
    }

    void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Answers the user, if any, whose action is responsible for this version.
     *
     * @return the identifier of this user or <code>null</code>
     */
    public Identifier getAuthorId() {
        return authorId;
    }

    /**
     * Set the user Id that is responsible for the this version.
     *
     * @param authorId the identifier of this user or <code>null</code>
     */
    public void setAuthorId(Identifier authorId) {
        this.authorId = authorId;
    }

    public List getMergedVersions() {
        return mergedVersions;
    }

    /**
     * The old merged versions are queued in mergedVersionsToDelete before being replaced. The new
     * list is stored as given, not copied, and must hold no duplicates. Null becomes an empty
     * list.
     */
    public void setMergedVersions(List mergedVersions) {
        for (int index = 0; index < this.mergedVersions.size(); index++) {
            VersionDescriptor original = (VersionDescriptor) this.mergedVersions.get(index);
            mergedVersionsToDelete.add(original);
        }

        if (mergedVersions == null) {
            this.mergedVersions = new ArrayList(TYPICAL_LIST_SIZE);
        } else {
            Verify.argument(!ObjectUtils.containsDuplicates(mergedVersions), "VersionDescriptor mergedVersions must be a unique list");
            this.mergedVersions = mergedVersions;
        }
    }


    public void addMergedVersion(VersionDescriptor version) {
        if (mergedVersions == null) {
            mergedVersions = new ArrayList(TYPICAL_LIST_SIZE);
        }

        // Adding an equal descriptor twice has no effect.
        if (!mergedVersions.contains(version))
            mergedVersions.add(version);
    }

    public void removeMergedVersion(VersionDescriptor version) {
        // A descriptor is queued for deletion only if it was actually present.
        if (mergedVersions.remove(version)) {
            mergedVersionsToDelete.add(version);
        }
    }

    /**
     * Answers the original document id, regardless of alternate
     * or not this version describes.
     *
     * @return the identifier of the master document or <code>null</code>
     */
    public Identifier getMasterDocId() {
        return masterDocId;
    }

    /**
     * Set the original document id, regardless of alternate
     * or not this version describes
     *
     * @param masterDocId the identifier of the master document or <code>null</code>
     */
    public void setMasterDocId(Identifier masterDocId) {
        this.masterDocId = masterDocId;
    }

    /**
     * Answers the versions that differ from the canonical version
     * of the document, if any, known at the time of the version
     * creation and not reflected here.
     *
     * @return the versions that differ from the canonical version
     *         of the document, if any, known at the time of the version
     *         creation and not reflected here.  This list is never
     *         <code>null</code>.
     */
    public List getUnratifiedVersions() {
        assert (unratifiedVersions != null);
        return unratifiedVersions;
    }

    /**
     * The list is stored as given, with no null, duplicate or last-entry checks. Null becomes an
     * empty list, so the getter never returns null.
     */
    public void setUnratifiedVersions(List unratifiedVersions) {
        if (unratifiedVersions == null) {
            this.unratifiedVersions = new ArrayList(TYPICAL_LIST_SIZE);
        } else {
            this.unratifiedVersions = unratifiedVersions;
        }
    }

    /**
     * Answers a list of all the contributors for this version.
     *
     * @return List of all the contributors
     */
    public List getContributors() {
        assert (contributors != null);
        // Returns a read-only view. Changes must go through addContributor or setContributors.
        return Collections.unmodifiableList(contributors);
    }

    public void setContributors(List contributors) {
        if (contributors == null) {
            this.contributors = new ArrayList(TYPICAL_LIST_SIZE);
        } else {
            // Duplicates are rejected here, whereas the constructors remove them with a warning.
            Verify.argument(!ObjectUtils.containsDuplicates(contributors), "VersionDescriptor contributors must be a unique list");
            this.contributors = contributors;
        }
    }

    /**
     * Adds the id of the given version to the unratified versions.
     *
     * @param unratifiedVersion the unratified version; must not be <code>null</code>
     */
    public void addUnratifiedVersion(VersionEntity unratifiedVersion) {
        Verify.argument(unratifiedVersion != null);
        // Only the entity's id is appended. The last-entry rule is not checked here.
        unratifiedVersions.add(unratifiedVersion.getId());
    }

    /**
     * Adds an alternative version to the list of contributors used to create this version
     *
     * @param contributor The contributing version
     */
    public void addContributor(VersionEntity contributor) {
        Verify.argument(contributor != null);
        addContributor(contributor.getDocumentId(), contributor.getId(), contributor.getSequence());
    }

    public void addContributor(VersionLink contributor) {
        Verify.argument(contributor != null);

        if (!contributors.contains(contributor)) {
            contributors.add(contributor);
        }
    }

    public void addContributor(Identifier docId, Identifier versionId, int number) {
        // The link points from the given contributor to this descriptor's current document,
        // version and sequence. Call this after those are set, or the link targets the old
        // version.
        VersionLink contributor = new VersionLink(docId, versionId, number, getDocumentId(), getVersionId(), getSequenceNumber());

        if (!contributors.contains(contributor)) {
            contributors.add(contributor);
        }
    }

    /**
     * Turns this descriptor into the first version of a new master document. Fresh document,
     * version and extended ids mean the stamp is written under new keys. The label is kept.
     * Existing merged versions are moved to the delete queue.
     */
    public void makeNewDocument(DomainContext domainContext, Identifier newAuthorId) {
        IdentifierFactory factory = (IdentifierFactory) domainContext.getService(IdentifierFactory.class);
        Identifier docId = factory.create();
        Identifier versionId = factory.create();
        Identifier extendedVersionId = factory.create();

        setDocumentId(docId);
        setExtendededVersionId(extendedVersionId);
        setVersionId(versionId);
        setAuthorId(newAuthorId);
        setSequenceNumber(1);
        setTimeStamp(new Date());
        this.masterDocId = docId;
        contributors.clear();
        unratifiedVersions.clear();
        // Keeps the last-entry rule, with the new version id as the only unratified entry.
        unratifiedVersions.add(versionId);
        // Clear the merged versions
        setMergedVersions(null);
    }

    /**
     * Advances to a new version of the same document. The sequence is incremented, and the version
     * id is appended to the unratified list. For example, sequence 4 with unratified [a, b]
     * becomes 5 with [a, b, c]. The new extended id means the stamp is written under new keys.
     * Master, document and contributors are kept.
     */
    public void makeNewVersion(DomainContext domainContext, Identifier newAuthorId) {
        IdentifierFactory factory = (IdentifierFactory) domainContext.getService(IdentifierFactory.class);
        Identifier versionId = factory.create();

        Identifier extendedVersionId = factory.create();
        setVersionId(versionId);
        setExtendededVersionId(extendedVersionId);
        setAuthorId(newAuthorId);
        setSequenceNumber(getSequenceNumber() + 1);
        setTimeStamp(new Date());
        unratifiedVersions.add(versionId);
    }

    /**
     * Answers <code>true</code> if neither identifier information
     * nor any other properties known to this instance are set.
     *
     * @return <code>true</code> if neither identifier information
     *         nor any other properties known to this instance are set,
     *         else <code>false</code>.
     */
    public boolean isEmpty() {
        // The timestamp, author, master id and merged versions are not considered.
        return super.isEmpty() &&
                label == null &&
                (unratifiedVersions == null || unratifiedVersions.size() == 0) &&
                (contributors == null || contributors.size() == 0);
    }

    // Reads the unratified version ids, numbered from 1, up to the first missing index
    private List parseUnratifiedVersionsListExtended(Map elements, StampKeys stampKeys) {

        List unratifiedVersions = new ArrayList(TYPICAL_LIST_SIZE);

        String value;
        // Indices are read from 1 up to the first missing one. For example, keys 1, 2 and 4 yield
        // only the first two ids.
        for (int index = 1; (value = (String) elements.get(stampKeys.unratifiedVersionIdKey(index))) != null; index++) {
            unratifiedVersions.add(new IdentifierImpl(value));
        }

        return unratifiedVersions;
    }

    // Write Unratified Versions as Key Value pairs
    // For each active key the current extendedVersionId is used in the key
    // Iterate over the supplied unratified list and add the index to the appropriate id value
    private void getUnratifiedVersionsListPropertiesExtended(List unratifiedVersions, Properties result, StampKeys stampKeys) {

        for (int index = 0; index < unratifiedVersions.size(); index++) {
            setIdProperty(result, stampKeys.unratifiedVersionIdKey(index + 1), (Identifier) unratifiedVersions.get(index));
        }
    }

    private List parseContributorsListExtended(Map elements, StampKeys stampKeys) throws EncodingException {
        List contributorsList = new ArrayList(TYPICAL_LIST_SIZE);

        String value;
        // An unparsable contributor is skipped with a warning and the scan goes on. Only a missing
        // key ends it.
        for (int index = 1; (value = (String) elements.get(stampKeys.contributorKey(index))) != null; index++) {
            try {
                contributorsList.add(new VersionLink(value));
            } catch (IllegalArgumentException e) {
                logger.warn("Invalid string for contributor:" + e.getMessage());
            }
        }

        return contributorsList;
    }

    private List parseMergedVersionList(Map elements, String extendedVersionId) throws EncodingException {
        List keys = new ArrayList(TYPICAL_LIST_SIZE);

        // Scan key set for sub stamps - they identify themselves as being versions other than our own
        // They also have "NextPage" embedded

        for (Iterator iter = elements.keySet().iterator(); iter.hasNext();) {
            String key = (String) iter.next();

            // The candidate id is whatever follows the first period, taken from keys that contain
            // "NextPage" and not the current id. For example, "NextPage Label.X1" yields "X1".
            // EXTENDED_VERSIONID_PROPERTY and TIME_STAMP_PROPERTY have no period, so they never
            // yield a candidate.
            int firstPeriod = key.indexOf('.');
            int referenceNextPage = key.indexOf("NextPage");

            // If this key is for current stamp ignore it
            int found = key.indexOf(extendedVersionId);
            // This is a substring test anywhere in the key, not a match on the part after the
            // period.
            if (found == -1) {
                String endstr = null;
                if (firstPeriod != -1 && referenceNextPage != -1) {
                    // The extended version id follows the first period of the key
                    endstr = key.substring(firstPeriod + 1);

                    // Remember all extended keys
                    if (!keys.contains(endstr)) {
                        keys.add(endstr);
                    }
                }
            }
        }

        List mergeVersions = new ArrayList(TYPICAL_LIST_SIZE);
        Iterator iter = keys.iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();

            // Take key set and convert this set of keys to a new version descriptor and add to our merged list of versions
            VersionDescriptor subDescriptor = new VersionDescriptor(elements, key);

            if (!subDescriptor.isEmpty()) {
                mergeVersions.add(subDescriptor);
            }
        }

        return mergeVersions;
    }

    // Writes each contributor, serialized, under its numbered contributor key
    private void getContributorsListPropertiesExtended(List contributors, Properties result, StampKeys stampKeys) {
        // Numbered from 1, matching the parse loop.
        for (int index = 0; index < contributors.size(); index++) {
            VersionLink entry = (VersionLink) contributors.get(index);
            String key = entry.serialize();
            result.setProperty(stampKeys.contributorKey(index + 1), key);
        }
    }

    private void getMergedVersionsListProperties(List mergedVersions, List deleteMergedVersions, Properties result) {

        for (int index = 0; index < mergedVersions.size(); index++) {
            VersionDescriptor subDescriptor = (VersionDescriptor) mergedVersions.get(index);
            result.putAll(subDescriptor.getAsProperties());
        }

    }

    /**
     * Answers the latest version of the metadata stored in stend files.
     *
     * @return the latest version of the metadata known to this class.
     */
    public static String getLatestMetadataVersion() {
        return String.valueOf(METADATA_CURRENT_VERSION);
    }

    /**
     * Answers if the provided object contains the same stamp
     * information as <code>this.</code>
     *
     * @param object the object to compare to
     *
     * @return <code>true</code> if the provided object contains the same stamp
     *         information as <code>this</code> else <code>false</code>.
     */
    public boolean equals(Object object) {
        assert (unratifiedVersions != null);
        assert (contributors != null);
        if (this == object) {
            return true;
        }

        if (!(object instanceof VersionDescriptor)) {
            return false;
        }

        // Beyond what Version compares, the timestamp and merged versions also count. The delete
        // queue does not.
        if (!super.equals(object)) {
            return false;
        }

        VersionDescriptor other = (VersionDescriptor) object;
        return ObjectUtils.equals(label, other.label) &&
                ObjectUtils.equals(timeStamp, other.timeStamp) &&
                ObjectUtils.equals(unratifiedVersions, other.unratifiedVersions) &&
                ObjectUtils.equals(contributors, other.contributors) &&
                ObjectUtils.equals(authorId, other.authorId) &&
                ObjectUtils.equals(masterDocId, other.masterDocId) &&
                ObjectUtils.equals(mergedVersions, other.mergedVersions);
    }

    /**
     * Answers the hash code for this instance.
     *
     * @return the hash code for this instance.
     *
     * @see #equals
     */
    public int hashCode() {
        // Uses the same fields as equals, so equal descriptors hash alike. The value changes
        // whenever a setter or add method changes those fields.
        int result = super.hashCode();

        final int HASH_FACTOR = 29;
        result = HASH_FACTOR * result + (label != null ? label.hashCode() : 0);
        result = HASH_FACTOR * result + (timeStamp != null ? timeStamp.hashCode() : 0);
        result = HASH_FACTOR * result + (authorId != null ? authorId.hashCode() : 0);
        result = HASH_FACTOR * result + (masterDocId != null ? masterDocId.hashCode() : 0);

        result = HASH_FACTOR * result + unratifiedVersions.hashCode();
        result = HASH_FACTOR * result + contributors.hashCode();

        if (mergedVersions != null) {
            result = HASH_FACTOR * result + mergedVersions.hashCode();
        }

        return result;
    }

}
