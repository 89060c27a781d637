/*
 * Registers a version descriptor by walking its versions in iterator order and recording each
 * against its document in a per-instance cache. For each version, four flags pick an action string
 * from a static decision table, and assign dispatches on that string. Only ASSIGN reaches the
 * cache, through assignVersion. Contributors and merged descriptors are handed on after all
 * versions.
 */
package com.jalteza.domain.registration;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.documentemail.DocumentEmail;
import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.DecisionTable;

import java.util.Iterator;

public class RegistrationImpl implements Registration
{

	/**
	 * Outputs of assignmentTable; assign compares them with equals, so each row's output must be
	 * one of these five strings.
	 */
	private static final String ACTION_NONE = "NONE";
	private static final String ACTION_ASSIGN = "ASSIGN";
	private static final String ACTION_REASSIGN_OLD = "REASSIGN OLD";
	private static final String ACTION_REASSIGN_NEW = "REASSIGN NEW";
	private static final String ACTION_REASSIGN_OLD_FRONT_BACK = "REASSIGN FRONT BACK";

	/**
	 * Flag names for the table rows, always listed in the order known, file ratified, conflict,
	 * predecessor issue, matching the input array assign builds.
	 */
	private static final boolean KNOWN = true;
	private static final boolean NOT_KNOWN = false;
	private static final boolean FILE_RATIFIED = true;
	private static final boolean NOT_FILE_RATIFIED = false;
	private static final boolean CONFLICT = true;
	private static final boolean NO_CONFLICT = false;
	private static final boolean PREDECESSOR_ISSUE = true;
	private static final boolean NO_PREDECESSOR_ISSUE = false;

	/**
	 * Filled once in the static block and shared by every instance; its width of 4 must equal the
	 * length of each row and of assign's input array.
	 */
	private static final DecisionTable assignmentTable = new DecisionTable(4);

	/**
	 * Each instance builds its own DocumentCacheImpl; assignVersion is its only reader here.
	 */
	private DocumentCache documentCache;

	public RegistrationImpl()
	{
		this.documentCache = new DocumentCacheImpl();
	}

	/**
	 * The file argument is not read; both overloads behave exactly as register(VersionDescriptor).
	 */
	public void register(DocumentFile documentFile,
		VersionDescriptor versionDescriptor)
	{
		register(versionDescriptor);
	}

	public void register(DocumentEmail documentEmail,
		VersionDescriptor versionDescriptor)
	{
		register(versionDescriptor);
	} /* END register() */

	/**
	 * Order is versions, then contributors, then merged descriptors; the null check runs only with
	 * assertions enabled.
	 */
	public void register(VersionDescriptor versionDescriptor)
	{
		assert versionDescriptor != null;
		assignPredecessorVersions(versionDescriptor);
		assignContributors(versionDescriptor.getContributorIterator());
		assignMergedVersions(versionDescriptor
			.getMergedVersionDescriptorIterator());
	}

	/**
	 * Chains each version to the one before it: for v1, v2, v3 the predecessors passed to assign
	 * are null, v1 and v2. The predecessor advances after every version, even when the action is
	 * NONE.
	 */
	private void assignPredecessorVersions(VersionDescriptor versionDescriptor)
	{
		Identifier predecessorVersionId = null;
		Identifier documentId;
		DescriptorVersion descriptorVersion;
		
		Iterator iterator = versionDescriptor.getVersionIterator();
		while (iterator.hasNext())
		{
			descriptorVersion = (DescriptorVersion) iterator.next();
			documentId = descriptorVersion.getDocumentId();
			assign(documentId, predecessorVersionId, descriptorVersion);
			predecessorVersionId = descriptorVersion.getVersionId();
		}
	}

	private void assign(Identifier documentId, Identifier predecessorVersionId,
		DescriptorVersion descriptorVersion)
	{
		// With isKnown, isConflict and isPredecessorIssue as written, a ratified version gives
		// {false, true, false, false} and an unratified one {false, false, false, false}; both
		// rows map to ASSIGN.
		String action = (String) assignmentTable.getOutput(new boolean[] {
			isKnown(descriptorVersion),
			descriptorVersion.isFileRatified(), isConflict(descriptorVersion),
			isPredecessorIssue(descriptorVersion) });
		// NONE returns at once; an output outside the five names fails the final assertion when
		// assertions are on.
		if (action.equals(ACTION_NONE))
			return;
		if (action.equals(ACTION_ASSIGN))
			assignVersion(documentId, predecessorVersionId, descriptorVersion);
		else if (action.equals(ACTION_REASSIGN_NEW))
			reassignNewVersion(descriptorVersion);
		else if (action.equals(ACTION_REASSIGN_OLD))
		{
			// old versions are left unchanged
		}
		else if (action.equals(ACTION_REASSIGN_OLD_FRONT_BACK))
			rassignOldVersionFrontBack();
		else
			assert false;
	}

	/**
	 * Find-or-create means the first version of an unseen document and its later versions land on
	 * one entity; the predecessor is null for the first version in the chain.
	 */
	private void assignVersion(Identifier documentId,
		Identifier predecessorVersionId, DescriptorVersion descriptorVersion)
	{
		assert documentId != null;
		assert descriptorVersion != null;
		assert descriptorVersion.getAuthorId() != null;

		DocumentEntity documentEntity = this.documentCache.find(documentId);
		if (documentEntity == null)
			documentEntity = documentCache.create(documentId);
		documentEntity.addVersion(predecessorVersionId, descriptorVersion
			.getVersionId(), descriptorVersion.getRelativeSequenceNumber(),
			null, descriptorVersion.getAuthorId());
	}

	private void assignContributors(Iterator iterator)
	{

	}

	private void assignMergedVersions(Iterator iterator)
	{

	}

	private void reassignOldVersion(Identifier documentId,
		Identifier predecessorVersionId, DescriptorVersion descriptorVersion)
	{

	} /* END reassignOldVersion() */

	private void reassignNewVersion(DescriptorVersion descriptorVersion)
	{

	}

	private void rassignOldVersionFrontBack()
	{

	}

	private boolean isKnown(DescriptorVersion descriptorVersion)
	{
		// see if the version ID is known
		return false;
	}

	private boolean isConflict(DescriptorVersion descriptorVersion)
	{
		return false;
	}

	private boolean isPredecessorIssue(DescriptorVersion descriptorVersion)
	{
		return false;
	}

	/**
	 * All 16 flag combinations are listed. Ratified versions get the same action whether known or
	 * not: any predecessor issue gives REASSIGN FRONT BACK, conflict alone gives REASSIGN OLD,
	 * neither gives ASSIGN. Unratified known versions get NONE; unratified unknown ones get
	 * REASSIGN NEW unless no flag is set.
	 */
	static
	{
		assignmentTable.addRow(new boolean[]
		{ KNOWN, FILE_RATIFIED, CONFLICT, PREDECESSOR_ISSUE },
			ACTION_REASSIGN_OLD_FRONT_BACK);
		assignmentTable.addRow(new boolean[]
		{ KNOWN, FILE_RATIFIED, CONFLICT, NO_PREDECESSOR_ISSUE },
			ACTION_REASSIGN_OLD);
		assignmentTable.addRow(new boolean[]
		{ KNOWN, FILE_RATIFIED, NO_CONFLICT, PREDECESSOR_ISSUE },
			ACTION_REASSIGN_OLD_FRONT_BACK);
		assignmentTable.addRow(new boolean[]
		{ KNOWN, FILE_RATIFIED, NO_CONFLICT, NO_PREDECESSOR_ISSUE },
			ACTION_ASSIGN);
		assignmentTable.addRow(new boolean[]
		{ KNOWN, NOT_FILE_RATIFIED, CONFLICT, PREDECESSOR_ISSUE },
			ACTION_NONE);
		assignmentTable.addRow(new boolean[]
		{ KNOWN, NOT_FILE_RATIFIED, CONFLICT, NO_PREDECESSOR_ISSUE },
			ACTION_NONE);
		assignmentTable.addRow(new boolean[]
		{ KNOWN, NOT_FILE_RATIFIED, NO_CONFLICT, PREDECESSOR_ISSUE },
			ACTION_NONE);
		assignmentTable.addRow(new boolean[]
		{ KNOWN, NOT_FILE_RATIFIED, NO_CONFLICT, NO_PREDECESSOR_ISSUE },
			ACTION_NONE);
		assignmentTable.addRow(new boolean[]
		{ NOT_KNOWN, FILE_RATIFIED, CONFLICT, PREDECESSOR_ISSUE },
			ACTION_REASSIGN_OLD_FRONT_BACK);
		assignmentTable.addRow(new boolean[]
		{ NOT_KNOWN, FILE_RATIFIED, CONFLICT, NO_PREDECESSOR_ISSUE },
			ACTION_REASSIGN_OLD);
		assignmentTable.addRow(new boolean[]
		{ NOT_KNOWN, FILE_RATIFIED, NO_CONFLICT, PREDECESSOR_ISSUE },
			ACTION_REASSIGN_OLD_FRONT_BACK);
		assignmentTable.addRow(new boolean[]
		{ NOT_KNOWN, FILE_RATIFIED, NO_CONFLICT, NO_PREDECESSOR_ISSUE },
			ACTION_ASSIGN);
		assignmentTable.addRow(new boolean[]
		{ NOT_KNOWN, NOT_FILE_RATIFIED, CONFLICT, PREDECESSOR_ISSUE },
			ACTION_REASSIGN_NEW);
		assignmentTable.addRow(new boolean[]
		{ NOT_KNOWN, NOT_FILE_RATIFIED, CONFLICT, NO_PREDECESSOR_ISSUE },
			ACTION_REASSIGN_NEW);
		assignmentTable.addRow(new boolean[]
		{ NOT_KNOWN, NOT_FILE_RATIFIED, NO_CONFLICT, PREDECESSOR_ISSUE },
			ACTION_REASSIGN_NEW);
		assignmentTable.addRow(new boolean[]
		{ NOT_KNOWN, NOT_FILE_RATIFIED, NO_CONFLICT, NO_PREDECESSOR_ISSUE },
			ACTION_ASSIGN);
	}

}
