package com.jalteza.domain.document;

import java.util.List;

public interface VersionNode
{
	/**
	 * Returns an array, unlike VersionEntity, whose file and email accessors return Lists.
	 */
	public EmailEntity[] getEmails();

	public boolean hasFiles();

	public OsFileEntity[] getFiles();

	/**
	 * Returns the OsFileEntity that should be copied into the archive folder for this node.
	 */
	public OsFileEntity getArchiveFile();

	/**
	 * @return The versions that were derived from this version.
	 */
	public VersionEntity[] getDerivedVersionEntities();

	/**
	 * @return The versions that contributed to this version.
	 */
	public VersionEntity[] getContributorVersionEntities();

	/**
	 * @return the document this version directly belongs to.
	 */
	public DocumentEntity getDocument();

	/**
	 * @return the master document that contains this version.
	 */
	public DocumentEntity getMaster();

	/**
	 * Parent node in the version tree. isRoot tells whether this node is the tree's root.
	 */
	public VersionNode getParent();

	/**
	 * Other nodes at this position in the tree, as arrays like getConflictChildren.
	 */
	public VersionNode[] getAlternates();

	/**
	 * The VersionEntity this node wraps.
	 */
	public VersionEntity getVersion();

	/**
	 * @return the child of this node that is to be considered on the mainline.
	 */
	public VersionNode getPreferredChild();

	/**
	 * Children other than the preferred child, which is reached through getPreferredChild.
	 */
	public VersionNode[] getConflictChildren();

	/**
	 * @return true if this node is a peripheral vision node.
	 */
	public boolean isPeripheralVisionNode();

	/**
	 * True when this node is one of its parent's conflict children.
	 */
	public boolean isConflictChild();

	/**
	 * @return true if this node has been ratified.
	 */
	public boolean isRatified();

	/**
	 * @return Whether this node is the root node in the version tree.
	 */
	public boolean isRoot();

	/**
	 * @return the ordinal sequence number of the versionEntity
	 */
	public int getSequence();

	/**
	 * @return the timestamp nodes are ordered by
	 */
	public long getSortTimestamp();

	/**
	 * @return true if this node is visible
	 */
	public boolean isVisible();

	/**
	 * @return true if this node is the child selected as its parent's preferred child
	 */
	public boolean isPreferredChild();

	/**
	 * hasBeenOverwritten and isOverwritten are separate queries, so keep their callers distinct.
	 */
	public boolean hasBeenOverwritten();

	public boolean hasBeenDeleted();

	/**
	 * @return true if this node has been available
	 */
	public boolean hasBeenAvailable();


	/**
	 * @return The list of nodes derived from this node
	 */
	public List getDerivedNodes();

	/**
	 * @return The list of nodes that contributed to this node
	 */
	public List getContributorNodes();

	/**
	 * Adds the {@code VersionNode} to this node's derived version list.
	 */
	public void addDerivedNode(VersionNode node);

	/**
	 * @return whether this node is an end node
	 */
	public boolean isEndNode();

	public boolean isOverwritten();

	/**
	 * Adds the versionNode to the contribution version list for this node.
	 */
	public void addContributorNode(VersionNode node);

	/**
	 * @return true if this node is an invisible peripheral vision node
	 */
	public boolean isInvisiblePeripheralVisionNode();

	/**
	 * Text for debug output only.
	 */
	public String toDebugString();
}
