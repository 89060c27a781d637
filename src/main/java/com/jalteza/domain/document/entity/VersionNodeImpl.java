/*
 * Models one document version as a node in a version tree. Each node wraps a VersionEntity, has
 * one parent and at most one preferred child, and keeps non-preferred children as conflict
 * children. Tree building calls addChild, addOsFile, addEmail, addContributor and addDerived, and
 * then analyzeLayout. analyzeLayout decides each node's visibility and drops files, emails and
 * cross-document links that cannot be shown. prune splices a node out of the preferred line and
 * moves its contributor links to its child, while getAlternates merges derived nodes and conflict
 * children in timestamp order.
 */
package com.jalteza.domain.document.entity;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.RootNode;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.VersionNode;
import com.jalteza.domain.document.event.DocumentVersionProblemEvent;
import com.jalteza.domain.entity.EntityImpl;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.log4j.Logger;

/**
 * RootNodeImpl is assigned to the parent field in getConflictRoot, so it is a subclass; the root
 * can carry a null entity, which getVersion's assertion allows.
 */
class VersionNodeImpl implements VersionNode
{
  private static final Logger logger = Logger.getLogger(VersionNodeImpl.class);
  /**
   * Orders nodes by ascending getSequence, returning -1, 1 or 0 from plain comparisons so that
   * large values cannot overflow as a subtraction could.
   */
  static Comparator sequenceSortComparator = new Comparator() {
    public int compare(Object object1, Object object2) {
      VersionNode version1 = (VersionNode)object1;
      VersionNode version2 = (VersionNode)object2;
      if (version1.getSequence() < version2.getSequence()) return -1;
      if (version1.getSequence() > version2.getSequence()) return 1;
      return 0;
    }
  };

  /**
   * Orders nodes by ascending getSortTimestamp (a long) and is used by getAlternates; for example,
   * timestamps 5 and 9 compare as -1.
   */
  static Comparator timestampSortComparator = new Comparator() {
    public int compare(Object object1, Object object2) {
      VersionNode version1 = (VersionNode)object1;
      VersionNode version2 = (VersionNode)object2;
      if (version1.getSortTimestamp() < version2.getSortTimestamp()) return -1;
      if (version1.getSortTimestamp() > version2.getSortTimestamp()) return 1;
      return 0;
    }
  };

  /**
   * Orders FileEntity objects oldest first by getTimestamp; analyzeMyPrivateLayout applies it to a
   * visible node's files.
   */
  private static Comparator fileEntitySortComparator = new Comparator() {
    public int compare(Object object1, Object object2) {
      FileEntity file1 = (FileEntity)object1;
      FileEntity file2 = (FileEntity)object2;
      if (file1.getTimestamp() < file2.getTimestamp()) return -1;
      if (file1.getTimestamp() > file2.getTimestamp()) return 1;
      return 0;
    }
  };

  /**
   * Assigned once through setParent, which asserts it was null; after that only overrideParent and
   * getConflictRoot change it.
   */
  private VersionNodeImpl parent;
  /**
   * A null value makes this node an end node (isEndNode).
   */
  private VersionNodeImpl preferredChild;
  /**
   * Created lazily by addConflictChild and holds children whose version is not preferred.
   */
  private List conflictChildren;
  /**
   * Null only when the protected no-arg constructor is used, as it is for root nodes.
   */
  private VersionEntity entity;
  /**
   * Created lazily by addOsFile; analyzeMyPrivateLayout later removes unusable files from it and
   * may put one back as a placeholder.
   */
  private List files;
  private List emails;
  /**
   * The version lists are filled by addContributor and addDerived, while the node lists are filled
   * by addContributorNode and addDerivedNode and rewired by prune.
   */
  private List contributorVersions;
  private List contributorNodes;
  private List derivedVersions;
  private List derivedNodes;
  /**
   * isVisible, hasBeenDeleted and hasBeenOverwritten are only computed in analyzeMyPrivateLayout,
   * so they read false until analyzeLayout has run.
   */
  private boolean isConflictChild = false;
  private boolean isVisible = false;
  private boolean hasBeenDeleted = false;
  private boolean hasBeenOverwritten = false;

  /**
   * Leaves entity null, so getSequence, getDocument and isRatified would trip their assertions on
   * such a node.
   */
  protected VersionNodeImpl() {}

  VersionNodeImpl(VersionEntity entity) {
    this();
    assert entity != null : "Attempt to wrap null entity";
    this.entity = entity;
  }

  public VersionNode getParent() {
    return parent;
  }

  /**
   * Called by both attach paths; the second assertion keeps a node from being attached under two
   * parents.
   */
  private void setParent(VersionNodeImpl parent) {
    assert parent != null;
    assert this.parent == null;
    this.parent = parent;
  }

  public VersionNode getPreferredChild() {
    return preferredChild;
  }

  /**
   * Returns the first file in list order whose isCategoryArchived is true, or null if there are no
   * files or no such file.
   */
  public OsFileEntity getArchiveFile() {
    if (files == null) return null;
    for (Iterator i = files.iterator(); i.hasNext();) {
      OsFileEntity file = (OsFileEntity)i.next();
      if (file.isCategoryArchived()) return file;
    }
    return null;
  }

  /**
   * Returns a new array each time, and an empty one rather than null when nothing was added; the
   * two entity getters below follow the same rule.
   */
  public VersionNode[] getConflictChildren() {
    if (conflictChildren == null) return new VersionNode[0];
    return (VersionNode[])conflictChildren.toArray(new VersionNode[conflictChildren.size()]);
  }

  public VersionEntity[] getContributorVersionEntities() {
    if (contributorVersions == null) return new VersionEntity[0];
    return (VersionEntity[])contributorVersions.toArray(new VersionEntity[contributorVersions.size()]);
  }

  public VersionEntity[] getDerivedVersionEntities() {
    if (derivedVersions == null) return new VersionEntity[0];
    return (VersionEntity[])derivedVersions.toArray(new VersionEntity[derivedVersions.size()]);
  }

  public DocumentEntity getDocument() {
    assert entity != null;
    return entity.getDocument();
  }

  public int getSequence() {
    assert entity != null;
    return entity.getSequence();
  }

  public EmailEntity[] getEmails() {
    if (emails == null) return new EmailEntity[0];
    return (EmailEntity[])emails.toArray(new EmailEntity[emails.size()]);
  }

  public OsFileEntity[] getFiles() {
    if (files == null) return new OsFileEntity[0];
    return (OsFileEntity[])files.toArray(new OsFileEntity[files.size()]);
  }

  public DocumentEntity getMaster() {
    return getDocument().getMaster();
  }

  public boolean hasFiles() {
    return (files != null) && (!files.isEmpty());
  }

  public boolean isConflictChild() {
    return isConflictChild;
  }

  /**
   * Only the conflict flag is checked, so the root and unattached nodes also count as preferred.
   */
  public boolean isPreferredChild() {
    return !isConflictChild;
  }

  public boolean isRatified() {
    assert entity != null;
    return entity.isRatified();
  }

  /**
   * Unlike getSequence, this tolerates a null entity and returns false, so it can be called on the
   * root.
   */
  public boolean hasBeenAvailable() {
    return (entity != null) && (entity.hasBeenSeen());
  }

  public boolean hasBeenOverwritten() {
    return hasBeenOverwritten;
  }

  public boolean hasBeenDeleted() {
    return hasBeenDeleted;
  }

  public boolean isEndNode() {
    return preferredChild == null;
  }

  /**
   * Main attach path: a preferred version becomes the single preferred child and any other becomes
   * a conflict child; in both cases the child's parent is set here.
   */
  void addChild(VersionNodeImpl child) {
    Verify.argument(child != null);
    Verify.argument(child.getVersion() != null);
    Verify.argument(child.getParent() == null);

    VersionEntity childVersion = child.getVersion();
    // The guard avoids building the message string, which involves several entity calls, when
    // debug logging is off.
    if (logger.isDebugEnabled()) {
      logger.debug(new StringBuffer()
        .append("About to Add docId ").append(childVersion.getDocumentId())
        .append(" verId ").append(childVersion.getId())
        .append(" seq ").append(childVersion.getSequence())
        .append("\n\tstatus ").append(childVersion.getRatificationStatus())
        .append(" isPreferred ").append(childVersion.isPreferred())
        .append(" parent ").append(childVersion.getParentId())
        .append(" changedTime ").append(new Date(childVersion.getChangedTimestamp()))
        .toString());
    }

    // A child whose sequence is lower than its parent's, for example parent 5 and child 3, raises
    // a problem event and a warning, but the child is still attached below. The cast to EntityImpl
    // requires the version to be an EntityImpl.
    if (!isRoot()  // the root has no version to compare
      && (getVersion().getSequence() > childVersion.getSequence())) {
      new DocumentVersionProblemEvent(
          ((EntityImpl)childVersion).getEntityContext(), childVersion.getDocumentId()).
           dispatchAsynchronously();
      logger.warn(new StringBuffer()
        .append("Error adding child to Parent is ")
        .append(getVersion().getId()).append(".").append(getVersion().getSequence())
        .append(" child is ").append(childVersion.getSequence())
        .append(" document id is ").append(childVersion.getDocumentId())
        .toString());
    }
    // A second preferred child is refused with an IllegalStateException naming both versions and
    // the child's entity-level parent; the problem event is dispatched before the throw.
    if (childVersion.isPreferred()) {
      if (conflictChildren != null)
        Verify.state(!conflictChildren.contains(child));

      if (preferredChild != null) {
        new DocumentVersionProblemEvent(
          ((EntityImpl)childVersion).getEntityContext(), childVersion.getDocumentId()).
           dispatchAsynchronously();
        VersionEntity preferredVersion = preferredChild.getVersion();
        VersionEntity parent = childVersion.getParent();
        // The parent is read from the entity rather than from this node, and can be null, so the
        // message falls back to "No Parent", -1 and "No Rat Status".
        String parentId = (parent != null) ? parent.getId().toString() : "No Parent";
        int sequence = (parent != null) ? parent.getSequence() : -1;
        String ratificationStatus = (parent != null) ? parent.getRatificationStatus() : "No Rat Status";
        
        throw new IllegalStateException(new StringBuffer()
          .append("Preferred child already set to ")
          .append(preferredVersion.getDocumentId()).append(".")
          .append(preferredVersion.getId()).append(".")
          .append(preferredVersion.getSequence()).append(".")
          .append(preferredVersion.getRatificationStatus())
          .append("\n\t trying to set to ")
          .append(childVersion.getDocumentId()).append(".")
          .append(childVersion.getId()).append(".")
          .append(childVersion.getSequence()).append(".")
          .append(childVersion.getRatificationStatus())
          .append("\n\t parent is ").append(parentId)
          .append(".").append(sequence)
          .append(".").append(ratificationStatus)
          .toString()
        );
      }
      setPreferredChild(child);
    } else {
      Verify.state(preferredChild != child);
      addConflictChild(child);
    }

    // Postcondition shared by both branches: the child is reachable from this node and points back
    // to it.
    assert ((preferredChild == child) || conflictChildren.contains(child));
    assert (child.parent == this);
  }

  /**
   * Under assertions, a node whose version equals that of an existing conflict child is refused;
   * without assertions, duplicates are added.
   */
  private void addConflictChild(final VersionNodeImpl node) {
    assert node != null;

    if (conflictChildren == null)
      conflictChildren = new ArrayList(1);
    else assert !CollectionUtils.exists(conflictChildren,
      new Predicate() {
        public boolean evaluate(Object object) {
          return node.getVersion().equals(((VersionNodeImpl)object).getVersion());
        }
      });
    conflictChildren.add(node);
    node.setConflictChild(true);
    node.setParent(this);

    assert conflictChildren.contains(node);
    assert node.parent == this;
  }

  protected void setConflictChild(boolean isConflictChild) {
    this.isConflictChild = isConflictChild;
  }

  /**
   * Only the root may return null here.
   */
  public VersionEntity getVersion() {
    assert (isRoot() || (entity != null));
    return entity;
  }

  /**
   * getConflictRoot's upward walk ends only at a node whose isRoot returns true.
   */
  public boolean isRoot() {
    return false;
  }

  /**
   * Sets the link in both directions; setParent asserts the child had no parent yet.
   */
  private void setPreferredChild(VersionNodeImpl preferredChild) {
    assert preferredChild != null;
    assert this.preferredChild == null;
    this.preferredChild = preferredChild;
    preferredChild.setParent(this);

    assert this.preferredChild == preferredChild;
    assert preferredChild.parent == this;
  }

  /**
   * Neither addEmail nor addOsFile checks for duplicates; both lists are created on first use.
   */
  void addEmail(EmailEntity email) {
    assert email != null;
    if (emails == null)
      emails = new ArrayList(1);
    emails.add(email);
  }

  void addOsFile(OsFileEntity file) {
    assert file != null;
    if (files == null)
      files = new ArrayList(1);
    files.add(file);
  }


  /**
   * Walks up from this node, caching each preferred node in a fresh root. At the first
   * non-preferred node whose parent is not the root, it cuts that node loose: the parent's version
   * becomes its contributor, its version becomes the parent's derived version, and it becomes the
   * new root's preferred child. Example: R, A (preferred), B (non-preferred), C (preferred),
   * starting at C: C is cached, B is moved under the new root, which is returned. If every node is
   * preferred, or the non-preferred node already hangs off the root, the existing root is returned
   * and the new one is dropped.
   */
  RootNode getConflictRoot() {
    RootNodeImpl root = new RootNodeImpl();
    VersionNodeImpl node = this;
    while (!node.isRoot()) {
      if (node.getVersion().isPreferred()) {
        root.addCachedNode(node);
        node = (VersionNodeImpl)node.getParent();
      } else {
        if (!(node.getParent().isRoot())) {
          node.addContributor(node.getParent().getVersion());
          // This must run before the next line, because node.parent still refers to the old parent
          // here.
          node.parent.addDerived(node.getVersion());
          node.parent = root;
          node.parent.preferredChild = node;
        }
        // After reparenting, getParent returns the new root, so the new root is what is returned.
        return (RootNode)node.getParent();
      }
    }
    return (RootNode)node;
  }
  
  public boolean isOverwritten() {
    return (null != entity && entity.isStatusOverwritten());
  }

  /**
   * A duplicate is logged together with every existing contributor but is not rejected, so it is
   * added again when it comes from another document. Versions from this node's own document are
   * never stored.
   */
  void addContributor(VersionEntity contributorVersion) {
    Verify.argument(contributorVersion != null);
    if (contributorVersions == null)
      contributorVersions = new ArrayList(1);
    else if (contributorVersions.contains(contributorVersion)) {
      logger.warn(new StringBuffer()
        .append("Contributor version is added twice ")
        .append(contributorVersion.getDocumentId()).append(".")
        .append(contributorVersion.getId()).append(".")
        .append(contributorVersion.getSequence())
        .append(" status ").append(contributorVersion.getStatus())
        .toString());
      logger.warn(new StringBuffer()
        .append("\tContributing to document and version ")
        .append(getVersion().getDocumentId())
        .append(getVersion().getId())
        .toString());
      logger.warn("Existing contributor versions");
      Iterator iterator = contributorVersions.iterator();
      while (iterator.hasNext()) {
        VersionEntity versionEntity = (VersionEntity)iterator.next();
        logger.warn(new StringBuffer()
          .append("Existing contrib ")
          .append(versionEntity.getDocumentId()).append(".")
          .append(versionEntity.getId()).append(".")
          .append(versionEntity.getSequence())
          .append(" status ").append(versionEntity.getStatus())
          .toString());

      }
    }
    if (!contributorVersion.getDocumentId().equals(getVersion().getDocumentId())) {
      contributorVersions.add(contributorVersion);
      assert contributorVersions.contains(contributorVersion);
    } 
  }

  /**
   * A version is kept only if it belongs to another document with the same master id; duplicates
   * are logged but still added.
   */
  void addDerived(VersionEntity derivedVersion) {
    Verify.argument(derivedVersion != null);
    if (derivedVersions == null)
      derivedVersions = new ArrayList(1);
    else if (derivedVersions.contains(derivedVersion)) {
      logger.warn(new StringBuffer()
        .append("Derived version is added twice ")
        .append(derivedVersion.getDocumentId()).append(".")
        .append(derivedVersion.getId()).append(".")
        .append(derivedVersion.getSequence())
        .append(" status ").append(derivedVersion.getStatus())
        .toString());
    }
    if (!derivedVersion.getDocumentId().equals(getVersion().getDocumentId()) &&
       (derivedVersion.getDocument().getMasterId().equals(getVersion().getDocument().getMasterId()))) {
      derivedVersions.add(derivedVersion);
      assert derivedVersions.contains(derivedVersion);
    } 
  }

  public boolean hasEmails() {
    return ((emails != null) && (!emails.isEmpty()));
  }

  /**
   * Contributors do not count; derived versions make this true even though getAlternates returns
   * only nodes.
   */
  private boolean hasAlternates() {
    return (hasDerivedVersions() || hasDerivedNodes() || hasConflictChildren());
  }

  private boolean hasContributors() {
    return ((contributorVersions != null) && (!contributorVersions.isEmpty()));
  }

  private boolean hasDerivedVersions() {
    return ((derivedVersions != null) && (!derivedVersions.isEmpty()));
  }

  /**
   * Calling getDerivedNodes here creates the list as a side effect.
   */
  private boolean hasDerivedNodes() {
    return !getDerivedNodes().isEmpty();
  }

  private boolean hasConflictChildren() {
    return ((conflictChildren != null) && (!conflictChildren.isEmpty()));
  }

  /**
   * Returns the live list rather than a copy; overrideContributorNodes removes entries from it
   * directly.
   */
  public List getDerivedNodes() {
    if (null == derivedNodes) {
      derivedNodes = new ArrayList();
    }
    return derivedNodes;
  }
  
  /**
   * A node that is already present is ignored and reported only at debug level; list membership
   * uses equals.
   */
  public void addDerivedNode(VersionNode node) {
    assert node != null;
    List derivedVersionNodes = getDerivedNodes();
    if (derivedVersionNodes.contains(node)) {
      if (logger.isDebugEnabled()) {
        logger.debug(new StringBuffer()
          .append("Derived version node is added twice ")
          .append(node.getVersion().getDocumentId()).append(".")
          .append(node.getVersion().getId()).append(".")
          .append(node.getVersion().getSequence())
          .append(" status ").append(node.getVersion().getStatus())
          .toString());
      }
      return;
    }
    derivedVersionNodes.add(node);
  }
  
  /**
   * Duplicates are skipped silently, which keeps the contributor and derived links symmetric when
   * prune adds both sides.
   */
  public void addContributorNode(VersionNode node) {
    assert node != null;
    List contributorVersionNodes = getContributorNodes();
    if (!contributorVersionNodes.contains(node)) {
      contributorVersionNodes.add(node);
    }
  }
  
  public List getContributorNodes() {
    if (null == contributorNodes) {
      contributorNodes = new ArrayList();
    }
    return contributorNodes;
  }

  public boolean isVisible() {
    return isVisible;
  }
  
  public long getSortTimestamp() {
    return entity.getSortTimestamp();
  }

  /**
   * A node is peripheral when it has nothing to show: never seen, and no files, emails or
   * alternates.
   */
  public boolean isPeripheralVisionNode() {
    return !(hasBeenAvailable() || hasFiles() ||
      hasEmails() || hasAlternates());
  }

  /**
   * Reads parent directly, so the node must be attached; it is invisible when its parent also has
   * no files and was never seen.
   */
  public boolean isInvisiblePeripheralVisionNode() {
    return isPeripheralVisionNode() && !(parent.hasFiles() || parent.hasBeenAvailable());
  }
  
  public String toDebugString() {
    return (entity == null) ? "VersionNode: null" : entity.toDebugString();
  }

  /**
   * Derived nodes fill the first slots and conflict children the rest, and then everything is
   * sorted by sort timestamp. Example: two derived nodes and one conflict child give an array of
   * three, with slot 2 holding the conflict child before sorting.
   */
  public VersionNode[] getAlternates() {
    if (!hasAlternates()) return new VersionNode[0];

    int alternateCount = 0;
    if (hasDerivedNodes())
      alternateCount += getDerivedNodes().size();

    if (hasConflictChildren())
      alternateCount += conflictChildren.size();

    VersionNode[] results = new VersionNode[alternateCount];
    for (int i = 0; i < getDerivedNodes().size(); i++) {
      results[i] = (VersionNode)getDerivedNodes().get(i);
    }
    int j = 0;
    for (int i = getDerivedNodes().size(); i < results.length; i++) {
      results[i] = (VersionNode)conflictChildren.get(j++);
    }

    assert timestampSortComparator != null : "Missing version node sort comparator";
    // Arrays.sort on objects is stable, so entries with equal timestamps keep the
    // derived-before-conflict order.
    Arrays.sort(results, timestampSortComparator);
    return results;
  }

  /**
   * Splices node out of the preferred line, with this node taking node's child as its preferred
   * child. Example: P, N, C called on P gives P preferred C, C's parent P, and N with no preferred
   * child. If node is an end node, node's own parent drops its preferred child instead.
   */
  public void prune(VersionNodeImpl node) {
    if (node == null)
      return;
    
    if (logger.isDebugEnabled()) {
      logger.debug(new StringBuffer()
        .append("Pruning ")
        .append(node.toDebugString())
        .toString());
    }
    
    Verify.state(node.isPreferredChild(), "Can only prune preferred children");
    
    if (!node.isEndNode()) {
      overrideContributorNodes(node);
      overridePreferredChild((VersionNodeImpl)node.getPreferredChild());
    } else {
      ((VersionNodeImpl)node.getParent()).nullifyPreferredChild();
    }
    
    // node still has its child at this point, because only this node's link changed above, so its
    // preferred child is cleared here.
    if (!node.isEndNode())
      node.nullifyPreferredChild();
  }

  /**
   * Clears only the downward link; the former child keeps its parent reference.
   */
  void nullifyPreferredChild() {
    assert preferredChild != null;
    
    if (logger.isDebugEnabled()) {
      logger.debug(new StringBuffer()
        .append("Nullifying preferred child. Parent: ")
        .append(toDebugString())
        .append("; Child: ")
        .append(preferredChild.toDebugString())
        .toString());
    }
    
    preferredChild = null;
    
    assert preferredChild == null;
  }
  
  /**
   * Points this node at the candidate and the candidate back at this node, replacing whatever
   * preferred child was there.
   */
  private void overridePreferredChild(VersionNodeImpl candidate) {
    assert candidate != null;
    assert preferredChild != null;
    
    if (logger.isDebugEnabled()) {
      logger.debug(new StringBuffer()
        .append("Overriding preferred child. Parent: ")
        .append(toDebugString())
        .append("; New Child: ")
        .append(candidate.toDebugString())
        .toString());
    }
    
    preferredChild = candidate;
    candidate.overrideParent(this);
    
    assert preferredChild == candidate;
    assert candidate.parent == this;
  }
  
  /**
   * Unlike setParent, this replaces an existing parent and asserts that one is already set.
   */
  private void overrideParent(VersionNodeImpl candidate) {
    assert candidate != null;
    assert parent != null;
      
    if (logger.isDebugEnabled()) {
      logger.debug(new StringBuffer()
        .append("Overriding parent. Original: ")
        .append(parent.toDebugString())
        .append("; New Parent: ")
        .append(candidate.toDebugString())
        .toString());
    }
    
    parent = candidate;
  }

  /**
   * Each contributor of node swaps node for node's child in its derived list, and the child
   * records the contributor. The removal must succeed, so the links are expected to be symmetric;
   * node's own contributor list is left as it is.
   */
  private void overrideContributorNodes(VersionNodeImpl node) {
    assert node != null;
    assert ! node.isEndNode();
    assert ! node.isVisible();
    
    if (logger.isDebugEnabled()) {
      logger.debug(new StringBuffer()
        .append("Moving contributor nodes from: ")
        .append(node != null ? node.toDebugString() : "null")
        .append(" to its preferred child: ")
        .append(preferredChild.toDebugString())
        .toString());
    }

    VersionNode child = node.getPreferredChild();
    assert child != null;
    
    if (logger.isDebugEnabled()) {
      logger.debug(new StringBuffer()
        .append(node.toDebugString())
        .append(" has ")
        .append(node.getContributorNodes().size())
        .append(" contributor nodes")
        .toString());
    }
    
    for (Iterator iterator = node.getContributorNodes().iterator(); iterator.hasNext();) {
      VersionNodeImpl contributorNode = (VersionNodeImpl)iterator.next();
      Verify.state(contributorNode.getDerivedNodes().remove(node));
      contributorNode.addDerivedNode(child);
      child.addContributorNode(contributorNode);
    }
    
    assert ! node.hasDerivedNodes();
  }
  
  /**
   * The recursion follows only conflict children; preferred children are not visited from here.
   */
  void analyzeLayout() {
    analyzeMyPrivateLayout();
    
    VersionNode[] conflictChildren = getConflictChildren();
    for (int i = 0; i < conflictChildren.length; i++) {
      ((VersionNodeImpl)conflictChildren[i]).analyzeLayout();
    }
  }

  private void analyzeMyPrivateLayout() {
    // End nodes, nodes with alternates and overwritten nodes are visible whether or not they have
    // files.
    isVisible = isEndNode() || (hasAlternates() || isOverwritten());

    // With no files and no emails the lists stay null and no flags beyond isVisible change.
    if (!hasFiles() && !hasEmails()) {
      if (logger.isDebugEnabled()) {
        logger.debug((isVisible ? "Visible: " : " Invisible: ") + toDebugString());
      }
      return;
    }

    // set aside unreachable, temporary and deleted files and drop unreachable emails
    if (files == null) files = new ArrayList();
    if (emails == null) emails = new ArrayList();
    List unavailableFiles = new ArrayList();
    List temporaryFiles = new ArrayList();
    List deletedFiles = new ArrayList();
    // The loop runs over a copy so that removing from files does not disturb the iterator. The
    // checks run in order, so a file that is both unreachable and temporary is filed as
    // unreachable.
    List originalFiles = new ArrayList(files);
    for (Iterator i = originalFiles.iterator(); i.hasNext();) {
      OsFileEntity fileEntity = (OsFileEntity)i.next();
      if (!fileEntity.isReachable()) { 
        files.remove(fileEntity);
        unavailableFiles.add(fileEntity);
      } else if (fileEntity.isTemporary()) {
        files.remove(fileEntity);
        temporaryFiles.add(fileEntity);
      } else if (fileEntity.isStatusDeleted()) {
        files.remove(fileEntity);
        deletedFiles.add(fileEntity);
      }
    }
    // Unreachable emails are dropped without being kept aside, so no email placeholder is ever
    // restored.
    List originalEmails = new ArrayList(emails);
    for (Iterator i = originalEmails.iterator(); i.hasNext();) {
      EmailEntity emailEntity = (EmailEntity)i.next();
      if (!emailEntity.isReachable()) { 
        emails.remove(emailEntity);
      }
    }
    // When nothing usable remains, one placeholder file is kept by priority: unreachable, then
    // temporary, then deleted. Example: two temporary and one deleted file keep the first
    // temporary file and leave hasBeenDeleted false.
    if (!hasFiles() && !hasEmails()) {
      hasBeenOverwritten = entity.hasBeenSeen();
      if (!unavailableFiles.isEmpty()) {
        files.add(unavailableFiles.get(0));
      } else if (!temporaryFiles.isEmpty()) {
        files.add(temporaryFiles.get(0));
      } else if (!deletedFiles.isEmpty()) {
        files.add(deletedFiles.get(0));
        hasBeenDeleted = true;
      } 
    }
    // Any remaining file or email makes the node visible, including a placeholder added just
    // above.
    isVisible = isVisible || hasFiles() || hasEmails();
    if (logger.isDebugEnabled()) {
      logger.debug((isVisible ? "Visible: " : " Invisible: ") + toDebugString());
    }

  // Visible nodes with two or more files get them ordered oldest first.
  if (isVisible && files.size() > 1) {
      Collections.sort(files, fileEntitySortComparator);
    }

    // Contributors whose document has a different master are removed, using a copy of the list for
    // iteration.
    if (hasContributors()) {
      DocumentEntity myMaster = getMaster();
      List candidates = new ArrayList(contributorVersions);
      for (Iterator iterator = candidates.iterator(); iterator.hasNext();) {
        VersionEntity contributorVersion = (VersionEntity)iterator.next();
        DocumentEntity contributorDocument = contributorVersion.getDocument();
        if (!myMaster.equals(contributorDocument.getMaster())) {
          contributorVersions.remove(contributorVersion);
        }
      }
    }

    // Derived versions are filtered by master in the same way as contributors.
    if (hasDerivedVersions()) {
      DocumentEntity myMaster = getMaster();
      List candidates = new ArrayList(derivedVersions);
      for (Iterator iterator = candidates.iterator(); iterator.hasNext();) {
        VersionEntity derivedVersion = (VersionEntity)iterator.next();
        DocumentEntity derivedDocument = derivedVersion.getDocument();
        if (!myMaster.equals(derivedDocument.getMaster())) {
          derivedVersions.remove(derivedVersion);
        }
      }
    }
  }
}
