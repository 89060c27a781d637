package com.jalteza.domain.document.entity;

import com.jalteza.domain.document.RootNode;
import com.jalteza.domain.document.VersionNode;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The default implementation of the root node.  This root node exists as a virtual node
 * that provides some efficiency methods that are not in the VersionNode root methods.
 * 
 */
class RootNodeImpl extends VersionNodeImpl implements RootNode {

  /**
   * Default constructor.
   */
  RootNodeImpl() {
    // Each root owns its own cache, keyed by version id.
    this.nodeCache = new HashMap();
  }
  
  
  Map getNodeCache() {
    return nodeCache;
  }
  
  
  public VersionNode[] getConflictLeaves() {
    // The result is computed once and kept. Nodes added to the cache afterwards are not reflected
    // in later calls.
    if (conflictLeaves == null) {
      List list = new ArrayList();
      
      Iterator i = nodeCache.values().iterator();
      while (i.hasNext()) {
        VersionNode version = (VersionNode) i.next();
        // A node with no preferred child counts as a leaf.
        if (version.getPreferredChild() == null) {
          list.add(version);
        }
      }
      
      // Removing the preferred leaf leaves only the competing leaves. If there is no preferred
      // leaf, nothing is removed.
      list.remove(getPreferredLeaf());
      
      conflictLeaves = (VersionNode[]) list.toArray(new VersionNode[list.size()]);
    }
    
    return conflictLeaves;
  }
  
  
  public VersionNode getPreferredLeaf() {
    if (preferredLeaf == null) {
      // This walks the preferred-child chain down from the root. If the root has no preferred
      // child the result stays null, and since null means not yet computed, the walk is repeated
      // on every call.
      preferredLeaf = getPreferredChild();
      
      while (preferredLeaf != null && preferredLeaf.getPreferredChild() != null)
        preferredLeaf = preferredLeaf.getPreferredChild();
    }
    
    return preferredLeaf;
  }
  
  
  /**
   * Adds a node to the cache associated with this root node.
   * 
   * @param node the node to add.
   */
  void addCachedNode(VersionNodeImpl node) {
    // The node: Cannot be null
    Verify.argument(node != null);
    
    // The node: Can't be a virtual node
    Verify.argument(!node.isRoot());
    
    // The node: Must have a version entity
    assert(node.getVersion() != null);
    
    // The key is the version id, so adding a second node for the same version replaces the first.
    nodeCache.put(node.getVersion().getId(), node);
  }
  
  
  /**
   * Returns a cached node.
   * 
   * @param versionId the version id to get a cached node for.
   * @return a cached node or null if not in the cache.
   */
  public VersionNode getCachedNode(Identifier versionId) {
    // The version Id: Cannot be null
    Verify.argument(versionId != null);
    
    // Get the node
    return (VersionNode) nodeCache.get(versionId);
  }

  public int getSequence() {
    // The virtual root has no version of its own, so it reports a fixed -1.
    return -1;
  }

  public long getSortTimestamp() {
    // The root has no timestamp of its own and borrows its preferred child's. A root with no
    // children reports the current time.
    VersionNode pc = getPreferredChild();
    if(pc == null) {
      // This check runs only when assertions are enabled.
      assert(getConflictChildren().length < 1) : "Root node has conflict children but no preferred child";
      return System.currentTimeMillis();
    } else {
      return pc.getSortTimestamp();      
    }
  }

  public boolean isRoot() {
    return true;
  }
  
  public String toDebugString() {
    return new StringBuffer().append("Root. Preferred child: ").append(getPreferredChild() == null ? "VersionNode: null" : getPreferredChild().toDebugString()).toString();
  }
  
  
  
  
  /**
   * Loads a class by name, throwing a NoClassDefFoundError if it cannot be found.
   *
   * @param className the fully qualified name of the class.
   * @return Class
   */
  static Class loadClass(final String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
  
   static Class rootNodeImplClass;
  
  /** The preferred leaf node. */
  private VersionNode preferredLeaf;
  
  /** All leaf nodes other than the preferred leaf. */
  private VersionNode[] conflictLeaves;
  
  /** Cache of all nodes where the key is a version Identifier and the value is a VersionNode. */
  private Map nodeCache;
}
