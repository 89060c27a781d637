/*
 * Builds an in-memory tree of version nodes for one document, entirely inside the constructor. The
 * document's versions are cached in the root node first. Files, emails and related-version links
 * are then attached to the cached node whose version id they carry, so anything whose version is
 * not cached is silently dropped. Finally each node is hung under its parent version's node, or
 * under the root when it has no parent, and callers read the finished tree through getRootNode.
 */
package com.jalteza.domain.document.entity;

import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.RelatedVersionEntity;
import com.jalteza.domain.document.RootNode;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.VersionEntityRepository;
import com.jalteza.infrastructure.filearchive.FileArchive;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.Verify;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Builds the version history for the ratification document. Loads each version, email, file and
 * related version of the supplied document and assembles them into a version tree.
 * 
 */
class RatificationVersionHistoryBuilder
{
	private static final Logger logger = Logger.getLogger(RatificationVersionHistoryBuilder.class);

    protected DocumentEntityImpl document;
    /* the root of the version tree; also caches the version nodes by version id. */
    protected RootNodeImpl rootNode = new RootNodeImpl();
    /**
     * Used to fetch versions that are not among the document's own versions, such as parents and
     * the far side of related-version links.
     */
    private VersionEntityRepository versionRepository;
    
    /**
     * Constructor.  Builds the version history for the supplied document.
     * @param document the ratification document
     */
	protected RatificationVersionHistoryBuilder(DocumentEntityImpl document)
	{
		Verify.argument(document != null);
		this.document = document;
		if (logger.isDebugEnabled())
		{
			logger.debug(document.getId() + " label " + document.getLabel() + " display name " + document.getDisplayName());
		}
		// Must be set before assemble runs, because the parent and related-version lookups inside
		// it go through this repository.
		versionRepository = document.getVersionRepository();
		assert versionRepository != null;
		assemble();
	}

	protected void loadVersions()
	{
		for (Iterator i = document.getVersions().iterator(); i.hasNext();)
		{
			VersionEntity version = (VersionEntity)i.next();
			rootNode.addCachedNode(new VersionNodeImpl(version));
		}		
	}

	protected void loadOsFiles()
	{
		FileArchive fileArchive = document.getFileArchive();
		for (Iterator i = document.getOsFiles().iterator(); i.hasNext();)
		{
			OsFileEntity fileEntity = (OsFileEntity)i.next();
			// Archived files are skipped outright. Other files are attached only when their
			// version node is cached, the file exists on disk and the archive does not report it
			// as a staged archive file.
			if (! fileEntity.isCategoryArchived())
			{
				File file = fileEntity.getFile();
				assert file != null : "Missing file: " + fileEntity.getUri() + " in " + fileEntity; 
				VersionNodeImpl node = (VersionNodeImpl)rootNode.getCachedNode(fileEntity.getVersionId());
				if (node != null && file.exists() && ! fileArchive.isStagedArchiveFile(file))
					// only add files that exist and aren't staged archive files.
				{
					if (logger.isDebugEnabled())
					{
						logger.debug(document.getId() + " " + fileEntity.getName());
					}
					node.addOsFile(fileEntity);
				}
			}
		}		
	}

	protected void loadEmails()
	{
		for (Iterator i = document.getEmails().iterator(); i.hasNext();)
		{
			EmailEntity email = (EmailEntity)i.next();
			VersionNodeImpl node = (VersionNodeImpl)rootNode.getCachedNode(email.getVersionId());
			if (node != null)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug(document.getId() + " " + email.getName());
				}
				node.addEmail(email);
			}
		}
	}

	protected void loadRelatedVersions()
	{
		for (Iterator i = document.getRelatedVersions().iterator(); i.hasNext();)
		{
			RelatedVersionEntity relatedVersion = (RelatedVersionEntity)i.next();
			VersionNodeImpl contributorNode = 
				(VersionNodeImpl)rootNode.getCachedNode(relatedVersion.getContributorVersionId());
			VersionNodeImpl derivedNode = 
				(VersionNodeImpl)rootNode.getCachedNode(relatedVersion.getDerivedVersionId());
			// Each link is recorded on whichever side has a node in this document. When the other
			// side's version has no cached node, it is fetched from the repository instead. When
			// both versions are local, the contributor node gets a derived entry and the derived
			// node gets a contributor entry.
			if (contributorNode != null)
			{
				VersionEntity derivedVersion = derivedNode == null ? null : derivedNode.getVersion();
				if (derivedVersion == null)
				{
					derivedVersion = versionRepository.find(relatedVersion.getDerivedVersionId());
					assert derivedVersion != null;
				}
				contributorNode.addDerived(derivedVersion);
			}
			if (derivedNode != null)
			{
				VersionEntity contributorVersion = contributorNode == null ? null : contributorNode.getVersion();
				if (contributorVersion == null)
				{
					contributorVersion = versionRepository.find(relatedVersion.getContributorVersionId());
					assert contributorVersion != null;
				}
				derivedNode.addContributor(contributorVersion);
			}
		}
	}

	protected void assemble()
	{
		loadVersions();
		loadOsFiles();
		loadEmails();
		loadRelatedVersions();
		// now add all the version nodes as children of parents or the root node. 
		List nodes = new ArrayList(rootNode.getNodeCache().values());
		for (int i = 0; i < nodes.size(); i++)
		{
			VersionNodeImpl node = (VersionNodeImpl)nodes.get(i);
			Identifier parentId = node.getVersion().getParentId();
			VersionNodeImpl parentNode;
			if (parentId == null)
			{
				parentNode = rootNode;
			}
			else
			{
				parentNode = (VersionNodeImpl)rootNode.getCachedNode(parentId);
				if (parentNode == null)
				{
					VersionEntity parentVersion = versionRepository.find(parentId);
					if (parentVersion != null)
					{
						parentNode = new VersionNodeImpl(parentVersion);
						rootNode.addCachedNode(parentNode);
						nodes.add(parentNode);
					}
					else
					{
						// The node then stays unattached, so it and its subtree are not reachable
						// from the root.
						logger.error("version repository does not contain " + parentId);
					}
				}
			}
		    if (parentNode != null)
		    {
		    	parentNode.addChild(node);
		    }
		}
	}
	
	RootNode getRootNode()
	{
		return rootNode;
	}

	/**
	 * The file must belong to this document, and the result is the conflict root of the node
	 * cached for the file's version.
	 */
	RootNode getRootNode(FileEntity file)
	{
		Verify.argument(file != null);
		Verify.argument(file.getDocumentId().equals(document.getId()));
		VersionNodeImpl node = (VersionNodeImpl)rootNode.getCachedNode(file.getVersionId());
		return node.getConflictRoot();
	}
	
}
