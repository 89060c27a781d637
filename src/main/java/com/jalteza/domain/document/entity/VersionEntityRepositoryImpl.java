package com.jalteza.domain.document.entity;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.VersionEntityFactory;
import com.jalteza.domain.document.VersionEntityRepository;
import com.jalteza.domain.document.dto.VersionDTO;
import com.jalteza.domain.document.dto.VersionDTORepository;
import com.jalteza.domain.document.event.EmailRepositoryModifiedEvent;
import com.jalteza.domain.document.event.FileRepositoryModifiedEvent;
import com.jalteza.domain.document.event.RelatedVersionRepositoryModifiedEvent;
import com.jalteza.domain.document.event.VersionEntityChangedEvent;
import com.jalteza.domain.document.event.VersionEntityCreatedEvent;
import com.jalteza.domain.document.event.VersionEntityDeletedEvent;
import com.jalteza.domain.document.event.VersionRepositoryModifiedEvent;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityRepositoryImpl;
import com.jalteza.domain.entity.query.EntityQuery;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.persistence.query.Query;
import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.work.Workable;
import com.jalteza.util.ArrayUtils;
import com.jalteza.util.CompositeException;
import com.jalteza.util.Verify;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Represents the repository of versions of a document.
 *
 */
public class VersionEntityRepositoryImpl extends EntityRepositoryImpl
                                         implements VersionEntityRepository,
                                                    EventConsumer {

   private static final Logger logger = Logger.getLogger(VersionEntityRepositoryImpl.class);

   private final EntityContext context;

   public VersionEntityRepositoryImpl(EntityContext context) {
      // The context is also kept here because it is needed to build queries and events.
      super(context);
      this.context = context;
   }

   public Class getDTORepositoryClass() {
      return VersionDTORepository.class;
   }

   public Class getFactoryClass() {
      return VersionEntityFactory.class;
   }

   public Class getRegistrationKey() {
      return VersionEntityRepository.class;
   }

   /**
    * Find a version entity object with search parameters.
    *
    * @param  id Id of the version to retrieve
    *
    * @return VersionEntity instance or null if none found.
    */
   public VersionEntity find(Identifier id) {
      // A null id returns null without querying. Because of this, findParent returns null for a
      // first version, whose parent id is null.
      if (id == null) {
         return null;
      }

      return (VersionEntity) findById(id);
   }

   /**
    * Find the version entity object containing the given file.
    *
    * @param  file File object
    *
    * @return VersionEntity instance or null if none found.
    */
   public VersionEntity find(FileEntity file) {
      Verify.argument(file != null,"Attempt to find a version with a null file.");
      file.getVersionId();
      return find(file.getVersionId());
   }

   /**
    * Find the parent version of the given version
    *
    * @param  version Version object
    *
    * @return VersionEntity instance or null if none found.
    */
   public VersionEntity findParent(VersionEntity version) {
      Verify.argument(version != null, "Attempt to find a parent version with a null child version.");
      version.getParentId();
      return find(version.getParentId());
   }

   /**
    * Find the child versions of the given version
    *
    * @param  version Version object
    *
    * @return List of child VersionEntity objects
    */
   public List findChildren(VersionEntity version) {
      Verify.argument(version != null,"Attempt to find child versions with a null parent version.");

      // Returns every child, whether it is preferred or not.
      Query query = new EntityQuery(context, VersionDTO.PARENT_ID, "=", version.getId());
      return query.executeImmediate();
   }

   /**
    * Find the preferred child version of the given version
    *
    * @param  version Version object
    *
    * @return VersionEntity instance or null if none found.
    */
   public VersionEntity findPreferredChild(VersionEntity version) {
      Verify.argument(version != null, "Attempt to find a child version with a null parent version.");

      Query query = new EntityQuery(context, VersionDTO.class);
      query.pushFilterTerm(VersionDTO.PARENT_ID, "=", version.getId());
      query.pushFilterTerm(VersionDTO.IS_PREFERRED, "=", Boolean.TRUE);
      query.andFilterTerms();

      List results = query.executeImmediate();
      // More than one preferred child of the same parent fails here rather than returning one of
      // them arbitrarily.
      Verify.state(results.size() <= 1, "Version should only have one preferred child.");
      return (VersionEntity) ArrayUtils.getFirst(results);
   }

   /**
    * Find all versions that are not ratified either by server or by file.
    *
    * @return List of versions that are not ratified by either server or file
    */
   public List findServerUnratified() {
      // get versions that are not ratified
      List results = findByRatificationStatus("NOT_RATIFIED");
      // get versions that have been ratified by file only
      results.addAll(findByRatificationStatus("RATIFIED_BY_FILE"));
      // Versions with status NOT_RATIFIED come first, followed by those with RATIFIED_BY_FILE. The
      // list is the one returned by the first query, with the second query's results appended to
      // it.
      return results;
   }

   /**
    * Find all versions with the given ratification status
    *
    * @param ratificationStatus ratification status to match
    * @return List of versions with the given ratification status
    */
   public List findByRatificationStatus(String ratificationStatus) {
      Verify.argument(ratificationStatus != null, "Attempting to retrieve versions with null ratificationStatus");

      Query query = new EntityQuery(context,VersionDTO.RATIFICATION_STATUS, "=", ratificationStatus);
      return query.executeImmediate();
   }

   /**
    * Find all versions by the given author.
    *
    * @param  identity Identity of the author
    *
    * @return List of VersionEntity objects
    */
   public List find(IdentityEntity identity) {
      Verify.argument(identity != null,"Attempt to find versions with a null identity.");

      Query query = new EntityQuery(context, VersionDTO.AUTHOR_ID, "=", identity.getId());
      return query.executeImmediate();
   }

   /**
    * Find preferred versions for a document. Usually there should be only one preferred
    * version per document, but in some cases, there may be more than one (for example if
    * a version is purposely branched).
    *
    * findPreferred should only return one linked list of versions; i.e. the parent id of the
    * earliest version must be null and the parent id of the other elements of the list must be
    * the id of the previous version in the list.
    *
    * findPreferred will return the list of preferred versions in ascending ordered by sequence.
    * The first entry in the list will be the version with parentId = null (if found) and the
    * last entry the most recent version (i.e. the one with the highest sequence).
    *
    * @param  document DocumentEntity for which to find all versions
    *
    * @return List of, in ascending order by sequence, VersionEntity objects
    */
   public List findPreferred(DocumentEntity document) {
      Verify.argument(document != null, "Attempt to find preferred versions with a null document.");

      Query query = new EntityQuery(context, VersionDTO.class);
      query.pushFilterTerm(VersionDTO.DOCUMENT_ID, "=", document.getId());
      query.pushFilterTerm(VersionDTO.IS_PREFERRED, "=", Boolean.TRUE);
      query.andFilterTerms();

      // The sort below must run before removeNonPreferredPath, because a parent that came after
      // its child would cause the child to be dropped.
      List versions = query.executeImmediate();

      if (logger.isDebugEnabled()) {
         logger.debug(new StringBuffer().append(document.getId()).append(" findPreferred returned ")
                                        .append(versions.size()).append(" versions").toString());
      }

      // versions with the same parentId indicate two (or more) child
      // versions were created from the same parent.

      // sort the versions by sequence
      Collections.sort(versions, new VersionComparator());
      // remove any version whose parent is not in the preferred path
      versions = removeNonPreferredPath(versions);

      if (logger.isDebugEnabled()) {
         logger.debug(new StringBuffer().append(document.getId()).append(" removeNonPreferredPath returned ")
                 .append(versions.size()).append(" versions").toString());
      }

      return versions;
   }

   /**
    * Since a document can become branched, it is possible for a query to return
    * a list of version that have no relationship to any any other within the result
    * set.
    *
    * Therefore, a version is returned only if the version's parentId is null or
    * matches another version within the result.
    *
    * @param versions versions sorted by sequence; modified in place
    * @return the given list with unconnected versions removed
    */
   private List removeNonPreferredPath(List versions) {
      // Ids of versions kept so far. A version is kept only if its parent was kept earlier in the
      // list, so this depends on the list being sorted by ascending sequence first.
      Map preferredVersions = new HashMap();

      Iterator i = versions.iterator();
      while (i.hasNext()) {
         VersionEntity version = (VersionEntity) i.next();

         // keep version if its parentId is null (which it will be for the first
         // version of a document) or if its parentId matches one already in the
         // result set.
         if (version.getParentId() == null || preferredVersions.containsKey(version.getParentId())) {
            preferredVersions.put(version.getId(),version);
         }
         else {
            // Removes the element from the caller's list through the iterator, so the list passed
            // in is changed in place.
            i.remove();
         }
      }
      return versions;
   }


   /**
    * Find all versions for a document.
    *
    * @param  document DocumentEntity for which to find all versions
    *
    * @return List of VersionEntity objects
    */
   public List find(DocumentEntity document) {
      Verify.argument(document != null, "Attempt to find versions with a null document.");

      Query query = new EntityQuery(context, VersionDTO.DOCUMENT_ID, "=", document.getId());
      List versions = query.executeImmediate();
      Collections.sort(versions, new VersionComparator());
      return versions;
   }

   /**
    * Find all versions for a document with a given sequence.
    *
    * @param  document DocumentEntity for which to find all versions
    * @param  sequence sequence to find
    *
    * @return List of VersionEntity objects
    */
   public List find(DocumentEntity document, int sequence) {
      Verify.argument(document != null, "Attempt to find versions with a null document.");

      Query query = new EntityQuery(context, VersionDTO.DOCUMENT_ID, "=", document.getId());
      query.pushFilterTerm(VersionDTO.SEQUENCE, "=", sequence);
      query.andFilterTerms();

      List versions = query.executeImmediate();
      // Unlike find(DocumentEntity), this result is not sorted by sequence.
      return versions;
   }

   //
   // START: EventConsumer methods
   //
   protected void doStart() {
      super.doStart();
      // Registers with the event bus after the base start, so the handle methods below receive
      // file, email and related-version events from then on.
      getEventBus().register(this);
   }

   /**
    * When one of its associated files is modified, the version is marked as changed as well.
    */
   public void handleFileRepositoryModifiedEvent(FileRepositoryModifiedEvent event) {
      // A file event that has no version attached is ignored.
      VersionEntity version = event.getFile().getVersion();
      if (version != null) {
         workableChanged(version);
      }
   }

   public void handleEmailRepositoryModifiedEvent(EmailRepositoryModifiedEvent event) {
      VersionEntity version = event.getEmail().getVersion();
      if (version != null) {
         workableChanged(version);
      }
   }

   public void handleRelatedVersionRepositoryModifiedEvent(RelatedVersionRepositoryModifiedEvent event) {
      // The contributor and derived versions are each marked changed on their own, so a missing
      // one does not stop the other.
      VersionEntity contributorVersion = event.getRelatedVersion().getContributorVersion();
      if (contributorVersion != null) {
         workableChanged(contributorVersion);
      }
      VersionEntity derivedVersion = event.getRelatedVersion().getDerivedVersion();
      if (derivedVersion != null) {
         workableChanged(derivedVersion);
      }
   }

   //
   // END: EventConsumer methods
   //

   //
   // START: EntityRepositoryImpl methods
   //
   protected void fireEntityCreatedEvent(Workable workable) {
      VersionEntity version = (VersionEntity) workable;
      // Created, changed and deleted events are dispatched asynchronously. The caller does not
      // wait for listeners, and listener failures do not reach it.
      new VersionEntityCreatedEvent(context,version).dispatchAsynchronously();
   }

   protected void fireEntityChangedEvent(Workable workable) {
      VersionEntity version = (VersionEntity) workable;
      new VersionEntityChangedEvent(context,version).dispatchAsynchronously();
   }

   protected void fireEntityDeletedEvent(Workable workable) {
      VersionEntity version = (VersionEntity) workable;
      new VersionEntityDeletedEvent(context,version).dispatchAsynchronously();
   }

   protected void fireRepositoryModifiedEvent(Workable workable) throws CompositeException {
      VersionEntity version = (VersionEntity) workable;
      // Dispatched immediately, so a failure in any listener reaches the caller as a
      // CompositeException.
      new VersionRepositoryModifiedEvent(context,version).dispatchImmediately();
   }
   //
   // END: EntityRepositoryImpl methods
   //

   // Orders versions by ascending sequence
   private class VersionComparator implements Comparator {
      /**
       * Any element that is not a VersionEntity fails the cast here.
       */
      public int compare(Object o1, Object o2) {
         return compare((VersionEntity) o1, (VersionEntity) o2);
      }

      public int compare(VersionEntity v1, VersionEntity v2) {
         // Ascending by sequence. For example, sequences 3 and 5 give -2, so the version with
         // sequence 3 comes first.
         return v1.getSequence() - v2.getSequence();
      }
   }
}
