/*
 * Builds one version-history graph for a master document and its alternates. getRootNode() runs
 * three passes. First it builds a root node for each document with DocumentHistoryBuilder and
 * stores it in rootNodeCache under the document id. Then it walks each root's preferred line and
 * links derived and contributor versions to nodes held in other cached roots. Last, it analyzes
 * and prunes each line. The cache lives on the instance, so it persists between calls.
 */
package com.jalteza.domain.document.entity;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.RootNode;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.VersionNode;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.Verify;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

class GraphLayoutVersionHistoryBuilder {
  private static final Logger logger = Logger.getLogger(GraphLayoutVersionHistoryBuilder.class);

  
	/**
	 * The given document is swapped for its master up front, so a builder made from any family
	 * member starts from the same master. The assert only runs when assertions are enabled.
	 */
	GraphLayoutVersionHistoryBuilder(final DocumentEntityImpl document) {
		Verify.argumentNotNull(document, "document");

		masterDocument = (DocumentEntityImpl) document.getMaster();
		assert masterDocument.isMaster();
	}

  
	RootNode getRootNode(final FileEntity file) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Order matters: linking looks up nodes in roots cached by the first pass, and pruning runs
	 * over the graph after it has been linked. Only the master's root is returned.
	 */
	RootNode getRootNode(){
		final RootNode masterDocumentRoot = createVersionNodeComplex();
		interrelateExtendedFamily();
		pruneExtendedFamilyLayout();
		return masterDocumentRoot;
	}

  
	/**
	 * Each alternate gets its own DocumentHistoryBuilder. A document from getAlternates() that is
	 * outside the master's extended family, or is not flagged as an alternate, is logged and left
	 * out of the cache, so linking never sees it.
	 */
	private RootNode createVersionNodeComplex() {
		if (logger.isDebugEnabled())
			logger.debug("Creating version node complex. Root node cache size: " + rootNodeCache.size());
		DocumentHistoryBuilder documentHistoryBuilder = new DocumentHistoryBuilder(masterDocument);
		RootNode masterRootNode = documentHistoryBuilder.getRootNode();
		rootNodeCache.put(masterDocument.getId(), masterRootNode);
		if (logger.isDebugEnabled()) {
			logger.debug("Adding master document: " + masterDocument.toDebugString() + " to rootNodeCache. "
					+ "Root node cache size: " + rootNodeCache.size());
		}

		List alternates = masterDocument.getAlternates();
		Iterator iterator = alternates.iterator();
		while (iterator.hasNext()) {
			DocumentEntity document = (DocumentEntity) iterator.next();

			if (masterDocument.isSameExtendedFamily(document) && document.isAlternate()) {
				documentHistoryBuilder = new DocumentHistoryBuilder((DocumentEntityImpl) document);
				RootNode rootNode = documentHistoryBuilder.getRootNode();
				rootNodeCache.put(document.getId(), rootNode);
				if (logger.isDebugEnabled()) {
					logger.debug("Adding document: " + document.toDebugString() + " to rootNodeCache. Root node cache size: "
							+ rootNodeCache.size());
				}
			} else {
        logger.error("getAlternates() returned document " + document.getId() + " but it is not an alternate of "
            + masterDocument.getId());
			}
		}

		return masterRootNode;
	}

	private void interrelateExtendedFamily() {
		if (logger.isDebugEnabled()) {
			logger.debug("Inter-relating extended family");
		}

		Iterator iterator = rootNodeCache.values().iterator();
		while (iterator.hasNext()) {
			RootNode rootNode = (RootNode) iterator.next();
			interrelateExtendedFamily(rootNode);
		}
	}

	/**
	 * Walks the preferred-child chain from the root, with parent one step behind child, and ends
	 * when a node has no preferred child. The sequence check stops the walk when sequences fail to
	 * rise, e.g. parent 5 with child 5 or child 3, which also keeps a cycle from looping forever.
	 */
	private void interrelateExtendedFamily(RootNode rootNode) {
		VersionNode parent = rootNode;
		for (VersionNode child = rootNode.getPreferredChild(); child != null; child = parent.getPreferredChild()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Inter-relating node: " + child.toDebugString());
			}

			if (child.getSequence() <= parent.getSequence()) {
				logger.error("child version " + child.getVersion().getId() + " [" + child.getSequence() +
            "] does not have a larger sequence than its parent " + parent.getVersion().getId() + " ["
            + parent.getSequence() + "]");
				break;
			}

			VersionEntity derivedVersions[] = child.getDerivedVersionEntities();
			if (null != derivedVersions) {
				if (logger.isDebugEnabled()) {
					logger.debug(child.toDebugString() + " has " + derivedVersions.length + " derived versions");
				}
				for (int i = 0; i < derivedVersions.length; i++) {
					VersionEntity derivedVersion = derivedVersions[i];

					Identifier documentId = derivedVersion.getDocumentId();
					// A derived version whose document has no cached root is logged and skipped. A
					// cached root that lacks the version's node fails Verify.state.
					RootNode parentRootNode = (RootNode) rootNodeCache.get(documentId);
					if (parentRootNode != null) {
						VersionNode derivedNode = parentRootNode.getCachedNode(derivedVersion.getId());
						Verify.state(derivedNode != null);
						child.addDerivedNode(derivedNode);
					} else {
						logger.error("rootNodeCache() does not contain version " + derivedVersion.getId());
					}
				}
			}

			VersionEntity contributorVersions[] = child.getContributorVersionEntities();
			if (null != contributorVersions) {
				if (logger.isDebugEnabled()) {
					logger.debug(child.toDebugString() + " has " + contributorVersions.length + " contributor versions");
				}
				for (int i = 0; i < contributorVersions.length; i++) {
					VersionEntity contributorVersion = contributorVersions[i];

					Identifier documentId = contributorVersion.getDocumentId();
					RootNode contributorRootNode = (RootNode) rootNodeCache.get(documentId);
					// Contributor links go both ways: the child records the contributor, and the
					// contributor records the child as derived. A contributor from an uncached
					// document is skipped without logging, unlike a derived version.
					if (null != contributorRootNode) {
						VersionNode contributorNode = contributorRootNode.getCachedNode(contributorVersion.getId());
						Verify.state(contributorNode != null);
						child.addContributorNode(contributorNode);
						contributorNode.addDerivedNode(child);
					}
				}
			}
			parent = child;
		}
	}

	/**
	 * On each root, analysis finishes before pruning starts.
	 */
	private void pruneExtendedFamilyLayout() {
		Iterator iterator = rootNodeCache.values().iterator();
		while (iterator.hasNext()) {
			RootNode rootNode = (RootNode) iterator.next();
			analyzeGraphLayout(rootNode);
			pruneGraphLayout(rootNode);
		}
	}

	/**
	 * Analysis starts at the root's preferred child, not at the root itself. A root with no
	 * preferred child passes null, which the next method returns on.
	 */
	private void analyzeGraphLayout(RootNode rootNode) {
		analyzeGraphLayout(rootNode.getPreferredChild());
	}

	private void analyzeGraphLayout(VersionNode initialParent) {
		if (logger.isDebugEnabled()) {
			logger.debug("Analyzing graph layout. Initial parent: "
          + ((initialParent != null) ? initialParent.toDebugString() : "null"));
		}
    if (initialParent == null) {
      return;
    }

		VersionNodeImpl parent = (VersionNodeImpl) initialParent;
		parent.analyzeLayout();
		// The first node is analyzed before the loop. The loop then analyzes each preferred child
		// in turn until an end node, and stops early on the same non-rising sequence check used
		// during linking.
		for (VersionNodeImpl child = null; !parent.isEndNode(); parent = child) {
			child = (VersionNodeImpl) parent.getPreferredChild();
			if (child.getSequence() <= parent.getSequence()) {
				logger.error("child version " + child.getVersion().getId() + " [" + child.getSequence() +
            "] does not have a larger sequence than its parent " + parent.getVersion().getId() + " ["
            + parent.getSequence() + "]");
				break;
			}

			child.analyzeLayout();
		}

	}

	private void pruneGraphLayout(RootNode rootNode) {
		if (logger.isDebugEnabled()) {
			logger.debug("Pruning graph. Root: " + ((rootNode != null) ? rootNode.toDebugString() : "null"));
		}
    if (rootNode == null) {
      return;
    }

		VersionNodeImpl currentNode = (VersionNodeImpl) rootNode;
		// For each preferred child of currentNode there are three cases. An invisible child is
		// pruned and currentNode stays put, so its new preferred child is checked next. An
		// invisible peripheral vision node, which must be an end node, is cut off, which ends the
		// line. A visible child becomes currentNode.
		while (!currentNode.isEndNode()) {
			VersionNodeImpl child = (VersionNodeImpl) currentNode.getPreferredChild();
			assert child != null;
			VersionNodeImpl nextchild = (VersionNodeImpl) child.getPreferredChild();
			Verify.state(!currentNode.equals(child), "Parent and pruning candidate cannot be the same node");

			if (logger.isDebugEnabled()) {
				logger.debug("Prune candidate: " + child.toDebugString());
			}
			if (!child.isVisible()) {
				currentNode.prune(child);
				Verify.state(!child.equals(currentNode.getPreferredChild()), "Prune operation failed");
			} else if (child.isInvisiblePeripheralVisionNode()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Privacy candidate " + child.toDebugString()
              + " is invisible peripheral vision node. Truncating preferred line for parent: " + currentNode.toDebugString());
				}
				Verify.state(child.isEndNode(), "Only able to nullify preferred child where candidate is an end node");
				currentNode.nullifyPreferredChild();
				Verify.state(currentNode.isEndNode(), "Unable to prune invisible peripheral vision node");
			} else {
				Verify.state(currentNode.getSequence() < child.getSequence(), "Parent sequence must be less than child sequence");
				currentNode = child;
			}

      // After any of the three cases, either the line has ended or currentNode's preferred child
      // is the candidate's former preferred child. This checks that a step removes or passes
      // exactly one node.
      Verify.state(currentNode.isEndNode() || currentNode.getPreferredChild().equals(nextchild));
		}
	}


	// PROTECTED INSTANCE VARIABLES


  protected DocumentEntityImpl masterDocument;


  // PRIVATE INSTANCE VARIABLES


  // root nodes keyed by document id
  private Map rootNodeCache = new HashMap();

}
