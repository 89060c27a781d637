/*
 * Records file-open and file-save activity for preferred versions of master documents, and chooses
 * which activity goes to the server or onto the dashboard. addFileOpenActivity either reuses an
 * entry found in the repository or has the factory create a queued entry, and it does both under
 * one lock. addFileSaveActivity delegates to it. The repositories, factory and identity manager
 * are looked up in doStart, so every public method depends on start having run.
 * getActivitiesForDisplay merges known alternates with server activity, drops activity at or below
 * each author's review cycle, sorts the result newest first and cuts it to a configured size.
 */
package com.jalteza.domain.document.service;

import com.jalteza.domain.DomainContext;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileActivityEntity;
import com.jalteza.domain.document.FileActivityEntityFactory;
import com.jalteza.domain.document.FileActivityEntityRepository;
import com.jalteza.domain.document.FileActivityManager;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.entity.DomainManagerImpl;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.log4j.Logger;

public class FileActivityManagerImpl extends DomainManagerImpl implements FileActivityManager
{
    // <editor-fold defaultstate="collapsed" desc="additional constants">

    private static final Logger logger = Logger.getLogger(FileActivityManagerImpl.class);

    // </editor-fold>

    private FileActivityEntityRepository fileActivityRepository;
    /**
     * Set in doStart. The same applies to the repository above and the identity manager below.
     */
    private FileActivityEntityFactory fileActivityFactory;
    private IdentityManager identityManager;

    /**
     * Filled on the first call to getLocalIdentityId and then reused for the life of the manager.
     */
    private Identifier localIdentityId;     // cached
    private Identifier localMachineId;      // cached
    /**
     * Per-instance monitor that makes the find-or-create sequence in addFileOpenActivity atomic
     * across threads that share this manager.
     */
    private final Object lock = new Object();


    public FileActivityManagerImpl(DomainContext context)
    {
        super(context);
    }

    // <editor-fold defaultstate="collapsed" desc="overrides">
    public Class getRegistrationKey() {
        return FileActivityManager.class;
    }

    public Class getEntityClass() {
        return FileActivityEntity.class;
    }

    protected void doStart() {
        super.doStart();
        // Each service is resolved from the domain context and cast to its interface, after the
        // superclass start has run.
        fileActivityFactory = (FileActivityEntityFactory)context.getService(FileActivityEntityFactory.class);
        fileActivityRepository = (FileActivityEntityRepository)context.getService(FileActivityEntityRepository.class);
        identityManager = (IdentityManager)context.getService(IdentityManager.class);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="utils">
    private Identifier getLocalIdentityId() {
        // Lazy lookup: the identity manager is asked once, and later calls return the cached id.
        if (localIdentityId == null) {
            localIdentityId = identityManager.getLocalIdentity().getId();
        }
        return localIdentityId;
    }

    private Identifier getLocalMachineId() {
        if (localMachineId == null) {
            localMachineId = identityManager.getLocalMachine().getId();
        }
        return localMachineId;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="FileActivityManager implementation">
    public FileActivityEntity addFileOpenActivity(VersionEntity version, long eventTime) {
        // only preferred versions of master documents are tracked
        if (version.getDocument().isMaster() && version.isPreferred()) {
            FileActivityEntity fileActivity;

            /*
                Two identical file open queue entries: one ratified and one unratified can not
                exist. Potentially multiple threads could use the repos in the wrong order.
                Therefore, need to sync in order to guarantee atomicity
             */
            synchronized (lock) {
                // For a ratified version, a server entry for the document on this machine is tried
                // first, then a queued ratified one.
                if (version.isRatifiedByServer()) {
                    // find an existing ratified entry for this document; if this
                    // version is newer, re-use that entry
                    fileActivity = fileActivityRepository.findServer(version.getDocumentId(), getLocalMachineId());
                    if (fileActivity == null) {
                        fileActivity = fileActivityRepository.findQueuedRatified(version.getDocumentId(), getLocalMachineId());
                    }

                    if (fileActivity != null) {
                        // An existing entry moves forward only. For example, with an entry at
                        // sequence 3, version 5 repoints it to version 5 and re-queues it as
                        // ratified, while version 2 leaves it unchanged. eventTime is ignored when
                        // an entry is reused.
                        if (version.getSequence() > fileActivity.getVersionSequence()) {
                            fileActivity.setVersionId(version.getId());
                            fileActivity.setVersionSequence(version.getSequence());
                            fileActivity.setCategoryQueuedRatified();
                        }
                    }
                    else {
                        fileActivity = fileActivityFactory.createQueuedRatified(
                                getLocalIdentityId(), getLocalMachineId(), version.getDocumentId(),
                                version.getId(), version.getSequence(), FileActivityEntity.FILE_OPENED,
                                eventTime);
                    }
                }
                else {
                    // Unratified entries are looked up by version rather than by document, so each
                    // version on this machine has its own entry.
                    fileActivity = fileActivityRepository.findQueuedUnratified(version, getLocalMachineId());

                    if (fileActivity == null) {
                        fileActivity = fileActivityFactory.createQueuedUnratified(
                                getLocalIdentityId(), getLocalMachineId(), version.getDocumentId(),
                                version.getId(), version.getSequence(), FileActivityEntity.FILE_OPENED,
                                eventTime);
                    }
                }
            }

            // This is the found or newly created entry. The method returns null only when the
            // document is not master or the version is not preferred.
            return fileActivity;
        }
        return null;
    }

    /**
     * Saves share the open path, so they are recorded with the FILE_OPENED activity type and the
     * same reuse rules.
     */
    public FileActivityEntity addFileSaveActivity(VersionEntity version, long eventTime) {
        // save works EXACTLY like file open
        return addFileOpenActivity(version, eventTime);
    }

    /**
     * Builds the list with the single queued ratified entry for this master and machine first, if
     * there is one, followed by every queued unratified entry. Verify.argument rejects a
     * non-master document.
     */
    public List getActivityToSendToServer(DocumentEntity master) {
        Verify.argument(master.isMaster());
        List activities = new ArrayList();
        FileActivityEntity queuedRatified = fileActivityRepository.findQueuedRatified(master.getId(), getLocalMachineId());

        if (queuedRatified != null) {
            activities.add(queuedRatified);
        }

        activities.addAll(fileActivityRepository.findQueuedUnratified(master.getId(), getLocalMachineId()));
        return activities;
    }

    /**
     * Collects the documents that have queued activity of either kind on this machine. The set
     * keeps a document once even when it has several entries.
     */
    public Set getActivityToSendToServer() {
        List queued = fileActivityRepository.findQueuedRatified(getLocalMachineId());
        queued.addAll(fileActivityRepository.findQueuedUnRatified(getLocalMachineId()));

        Set docs = new HashSet();

        for (Iterator iterator = queued.iterator(); iterator.hasNext();) {
            FileActivityEntity fileActivityEntity = (FileActivityEntity) iterator.next();
            docs.add(fileActivityEntity.getDocument());
        }

        return docs;
    }


    public List getActivitiesForDisplay(DocumentEntity master) {
        Verify.argumentNotNull(master);
        Verify.argument(master.isMaster());

        // Configured result limit. A value of zero or less disables truncation below.
        int maxSize = Resources.getInt("dashboard.tree.max-current");

        // pull out alternates with no known version
        List alternates = master.getAlternates();
        // Alternates without a latest known version are removed here, so they never appear in the
        // results.
        for (Iterator iterator = alternates.iterator(); iterator.hasNext();) {
            DocumentEntity alternate = (DocumentEntity) iterator.next();
            if (alternate.getLatestKnownVersion() == null) {
                iterator.remove();
            }
        }

        List results = new ArrayList(alternates);
        List activities = fileActivityRepository.findServer(master.getId());
        // Server activity is kept only when its version sequence is above the maximum review cycle
        // recorded for its author. Authors with no entry in the map keep all of their activity.
        Collection interestingActivities
                = CollectionUtils.select(activities, new FilterActivityPredicate(createPredicateHashMap(master)));
        results.addAll(interestingActivities);
        // The list now mixes DocumentEntity and FileActivityEntity objects, which the comparator
        // orders newest first.
        Collections.sort(results, new ActivityTimestampComparator());

        if (maxSize > 0 && results.size() > maxSize) {
            // For example, with maxSize 10 and 14 results, the 10 most recent are kept as a
            // subList view.
            results = results.subList(0, maxSize);
        }
        return results;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="local classes">
    private Map createPredicateHashMap(DocumentEntity master) {
        Verify.argument(master != null);
        List alternates = master.getAlternates();
        Map map = new HashMap(alternates.size() + 1);
        updateMaxReviewCycle(master, map);

        for (Iterator iterator = alternates.iterator(); iterator.hasNext();) {
            DocumentEntity alternate = (DocumentEntity) iterator.next();
            updateMaxReviewCycle(alternate, map);
        }

        return map;
    }

    private void updateMaxReviewCycle(DocumentEntity doc, Map map) {
        VersionEntity latestKnown = doc.getLatestKnownVersion();
        // For the master, the review cycle is its own latest known version. For an alternate, it
        // is the master version the alternate was derived from.
        VersionEntity reviewCycleVersion = (doc.isMaster() ? latestKnown : doc.getMasterPredecessor());

        // Documents missing either version add nothing to the map.
        if (reviewCycleVersion != null && latestKnown != null) {
            Identifier user = latestKnown.getAuthorId();
            int reviewCycle = reviewCycleVersion.getSequence();
            Integer maxReviewCycle = (Integer)map.get(user);

            // Keeps the maximum per author. For example, with U mapped to 3, a document of U with
            // cycle 5 raises the entry to 5, and a later one with cycle 2 leaves it at 5.
            if (maxReviewCycle == null || maxReviewCycle.intValue() < reviewCycle) {
                map.put(user, new Integer(reviewCycle));
            }
        }
    }


    /**
     * Filter used by CollectionUtils.select, checking each activity against the per-author map
     * from createPredicateHashMap.
     */
    private static class FilterActivityPredicate implements Predicate {
        private final Map map;


        public FilterActivityPredicate(Map map) {
            Verify.argumentNotNull(map, "map");
            this.map = map;
        }

        public boolean evaluate(Object object) {
            Verify.argument(object != null);
            assert object instanceof FileActivityEntity;

            FileActivityEntity fileActivity = (FileActivityEntity)object;
            Identifier identityId = fileActivity.getIdentityId();

            Integer maxReviewCycle = (Integer)this.map.get(identityId);
            int reviewCycle = fileActivity.getVersionSequence();

            // The test is strictly greater. Activity at exactly the author's review-cycle sequence
            // is filtered out.
            return (maxReviewCycle == null || reviewCycle > maxReviewCycle.intValue());
        }
    }

    /**An implementation of <tt>Comparator</tt> that orders {@link Object}s, 
     * either a {@link DocumentEntity} or a {@link com.jalteza.domain.document.FileActivityEntity},
     * by timestamp, most recent first.
     */
    public static class ActivityTimestampComparator implements Comparator {
        /**
         * Compares two given objects in order of the most recent
         * timestamp of the subject. The most recent will get 
         * ordered first.
         * @param o1 the {@link Object} to be compared.
         * @param o2 the {@link Object} to be compared.
         * @return <tt>-1</tt> if <tt>o1&gt;o2</tt>; <tt>1</tt> if 
         * <tt>o1&lt;o2</tt> or <tt>0</tt> if <tt>o1=o2</tt>.
         */
        public int compare(Object o1, Object o2) {
	        // Only the sign of the difference is used. Reversing it yields descending time order.
	        long difference = getTime(o1) - getTime(o2);
            
	        if (difference < 0) {
                return 1;
            }
            else if (difference > 0) {
                return -1;
            }
            
            return 0;
        }

        /**
         * A document uses its latest known version's sort timestamp, or its own changed timestamp
         * when it has no version. Any other type throws ClassCastException, which escapes from
         * Collections.sort.
         */
        private long getTime(Object o) {
            if (o instanceof DocumentEntity) {
                DocumentEntity document = (DocumentEntity) o;
                VersionEntity version = document.getLatestKnownVersion();
                if(version != null) {
                    return version.getSortTimestamp();
                } 
                return document.getChangedTimestamp();
            } else if (o instanceof FileActivityEntity) {
                return ((FileActivityEntity) o).getActivityTimestamp();
            } else {
                throw new ClassCastException("ActivityTimestampComparator can only compare DocumentEntity "
                        + "and FileActivityEntity timestamps (" + o + ")");
            }
        }
    }
    // </editor-fold>
}
