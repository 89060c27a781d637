package com.jalteza.domain.document;

import com.jalteza.infrastructure.identifier.Identifier;

public interface RootNode extends VersionNode
{
	/**
	 * Returns the node held in this tree's cache for the given version id.
	 */
	VersionNode getCachedNode(Identifier versionId);

	/**
	 * @return the leaf that should be preferred in cases where the document has
	 * any other leaves.
	 */
	public VersionNode getPreferredLeaf();

	/**
	 * @return the other leaves in the tree, besides the 'preferred' one.
	 */
	public VersionNode[] getConflictLeaves();
}
