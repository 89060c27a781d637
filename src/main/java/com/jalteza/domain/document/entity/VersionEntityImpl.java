/*
 * Models one version of a document as a domain entity backed by a VersionDTO. Primary state such
 * as author, document, parent, sequence, ratification, acknowledgement and the preferred flag is
 * read from the current DTO and written through the modified DTO. Related entities (document,
 * author, OS files, emails, parent, children, related versions) are fetched lazily through
 * repositories and cached in fields. Each cache is refetched when it is null or when the current
 * unit of work is active, and clearRelatedEntities drops them after file changes. Ranking logic
 * over the version's files picks one to display, stage or name the version after, and addFile,
 * removeFile and moveFile use it to update the label. The descent methods walk parent, child,
 * contributor and derived links to decide whether another version is a master candidate.
 */
package com.jalteza.domain.document.entity;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.DocumentEntityRepository;
import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.EmailEntityRepository;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.OsFileEntityRepository;
import com.jalteza.domain.document.RelatedVersionEntity;
import com.jalteza.domain.document.RelatedVersionEntityFactory;
import com.jalteza.domain.document.RelatedVersionEntityRepository;
import com.jalteza.domain.document.StageFileException;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.VersionEntityRepository;
import com.jalteza.domain.document.dto.RelatedVersionDTO;
import com.jalteza.domain.document.dto.VersionDTO;
import com.jalteza.domain.document.event.VersionEntityAvailabilityChangedEvent;
import com.jalteza.domain.entity.CategoryEntityImpl;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.query.EntityQuery;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityEntityRepository;
import com.jalteza.domain.persistence.query.Query;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This is the domain class used to represent a version.
 *
 */
public class VersionEntityImpl extends CategoryEntityImpl implements VersionEntity
{
	/**
	 * Used only for debug traces of label changes in the file add, delete and move paths.
	 */
	private static final Logger logger = Logger.getLogger(VersionEntityImpl.class);


	/**
	 * The superclass receives the DTO first. The cast then runs before the Verify checks, so a DTO
	 * of another type fails with ClassCastException, while a VersionDTO without a document id
	 * fails the second check.
	 */
	public VersionEntityImpl(EntityContext context, DataTransferObject dto, boolean fromPersistence )
	{
		super( context, dto, fromPersistence );

		VersionDTO vdto = (VersionDTO) dto;

		Verify.argument( vdto != null );
		Verify.argument( vdto.getDocumentId() != null );
	}

    /**
     * Tells the superclass which repository backs this entity; the casts of getRepository() to
     * VersionEntityRepository further down rely on it.
     */
    public Class getRepositoryClass()
	{
		return VersionEntityRepository.class;
	}

	/* =============================================================================
	 *  DTO accessors for primary state
	 * =============================================================================
	 */

	private VersionDTO getVersionDTO()
	{
		return (VersionDTO) getDTO();
	}

	/**
	 * Mutators in this class call this only once a new value differs from the one read through
	 * getVersionDTO, so setting an unchanged value leaves the modified DTO unrequested.
	 */
	private VersionDTO getModifiedVersionDTO()
	{
		return (VersionDTO) getModifiedDTO();
	}

	/**
	 * Each related repository is looked up by its interface class through the superclass, not held
	 * in a field.
	 */
	protected DocumentEntityRepository getDocumentRepository()
	{
		return (DocumentEntityRepository) getRelatedRepository( DocumentEntityRepository.class);
	}

	protected IdentityEntityRepository getIdentityRepository()
	{
		return (IdentityEntityRepository) getRelatedRepository( IdentityEntityRepository.class);
	}

	protected OsFileEntityRepository getOsFileRepository()
	{
		return (OsFileEntityRepository) getRelatedRepository( OsFileEntityRepository.class);
	}

	protected EmailEntityRepository getEmailRepository()
	{
		return (EmailEntityRepository) getRelatedRepository( EmailEntityRepository.class);
	}

	/* =============================================================================
	 *  Entity accessors for primary state
	 * =============================================================================
	 */

	public DocumentEntity getDocument()
	{
		// The cached document is reused only when no unit of work is active; inside one, every
		// call queries the repository again. setDocumentId and clearRelatedEntities reset the
		// cache to null.
		if( document == null || isCurrentUnitOfWorkActive())
			document = getDocumentRepository().find( this );

		return document;
	}

	public void setDocument( DocumentEntity document )
	{
		Verify.argument( document != null );

		setDocumentId( document.getId() );
	}

	public String getAuthorLabel()
	{
		// Falls back in three steps: the author's display name when the author resolves and has
		// one, one resource string when an author id is set but no name was found, and another
		// when there is no author id at all.
		IdentityEntity author = getAuthor();

		// FIXME we should never have an ID without knowing to whom it belongs.

		if( null != author && null != author.getDisplayName() )
			return author.getDisplayName();

		if( null != getAuthorId() )
			return Resources.getString( "global.nextpage.user" );

		return Resources.getString( "global.straggler" );
	}

	public String getAuthorShortLabel()
	{
		// Uses the same three-way fallback as getAuthorLabel, but returns the short name in the
		// first case.
		IdentityEntity author = getAuthor();

		// FIXME we should never have an ID without knowing to whom it belongs.

		if( null != author && null != author.getDisplayName() )
			return author.getShortName();

		if( null != getAuthorId() )
			return Resources.getString( "global.nextpage.user" );

		return Resources.getString( "global.straggler" );
	}

	public IdentityEntity getAuthor()
	{
		// Looks the author up by getAuthorId; setAuthorId clears this cache so a changed id is
		// seen on the next call.
		if( author == null || isCurrentUnitOfWorkActive())
			author = getIdentityRepository().find( getAuthorId() );

		return author;
	}


	public void setAuthor( IdentityEntity identity )
	{
		// A null identity clears the stored author id rather than being rejected.
		Identifier id = identity != null ? identity.getId() : null;

		setAuthorId( id );
	}



	/* =============================================================================
	 *  Entity accessor for state which is pushed to the DTO
	 * =============================================================================
	 */

	public boolean hasFiles()
	{
		// Counts OS files and emails together through getFiles, so one email alone makes this
		// true.
		return !getFiles().isEmpty();
	}

	public boolean hasEmails()
	{
		return !getEmails().isEmpty();
	}

	public boolean hasBeenSeen()
	{
		return getVersionDTO().hasBeenSeen();
	}

	public void setHasBeenSeen( boolean hasBeenSeen )
	{
		// Only an actual change writes the DTO. The availability event is dispatched
		// asynchronously only for versions that are already persistent, so new unsaved versions
		// raise no event.
		if( hasBeenSeen != hasBeenSeen())
		{
			getModifiedVersionDTO().setHasBeenSeen( hasBeenSeen );

			if( isPersistent() )
			{
				VersionEntityAvailabilityChangedEvent event = new VersionEntityAvailabilityChangedEvent( getContext(), this );

				event.dispatchAsynchronously();
			}
		}
	}

	/**
	 *  Just record the fact that the version was made available.
	 *  If a file is removed this marker is left behind so we
	 *  know that this version should be available.
	 */
	public boolean hasBeenAvailable()
	{
		// Shares the seen flag, so setting availability also changes hasBeenSeen and can raise the
		// same availability event.
		return hasBeenSeen();
	}

	public void setHasBeenAvailable( boolean hasBeenAvailable )
	{
		setHasBeenSeen( hasBeenAvailable );
	}

	public boolean isPeripheralVisionNode()
	{
		// True only for a version that is unseen, has no preferred child, no OS files or emails,
		// and no derived versions. getPreferredChild may query the repository here.
		if( hasBeenSeen() )
			return false;

		if( null != getPreferredChild() )
			return false;

		if( hasFiles() )
			return false;

		List derivedVersions = getDerivedVersions();

		if( null != derivedVersions && derivedVersions.size() > 0 )
			return false;

		return true;
	}

	public boolean isAvailable()
	{
		// True as soon as any OS file or email reports available; a version with no files returns
		// false.
		List files = getFiles();

		for( Iterator iterator = files.iterator(); iterator.hasNext(); )
		{
			FileEntity entity = (FileEntity) iterator.next();

			if( entity.isAvailable() )
				return true;
		}

		return false;
	}

	public boolean isReachable()
	{
		List files = getFiles();

		for( Iterator iterator = files.iterator(); iterator.hasNext(); )
		{
			FileEntity entity = (FileEntity) iterator.next();

			if( entity.isReachable() )
				return true;
		}

		return false;
	}

	public List getVisible()
	{
		// Builds a new list on each call, keeping the getFiles order of OS files before emails.
		List files = new ArrayList();

		List candidates = getFiles();

		for( Iterator iterator = candidates.iterator(); iterator.hasNext(); )
		{
			FileEntity entity = (FileEntity) iterator.next();

			if( entity.isVisible() )
				files.add( entity );
		}

		return files;
	}

	public List getAvailable()
	{
		List files = new ArrayList();

		List candidates = getFiles();

		for( Iterator iterator = candidates.iterator(); iterator.hasNext(); )
		{
			FileEntity entity = (FileEntity) iterator.next();

			if( entity.isAvailable() )
				files.add( entity );
		}

		return files;
	}

	public List getBackup()
	{
		List files = new ArrayList();

		List candidates = getFiles();

		for( Iterator iterator = candidates.iterator(); iterator.hasNext(); )
		{
			FileEntity entity = (FileEntity) iterator.next();

			if( entity.isBackup() )
				files.add( entity );
		}

		return files;
	}

	public FileEntity selectVisible()
	{
		// A null exclusion skips nothing, because a candidate never equals null.
		return selectVisible( null );
	}

	/**
	 * Picks among visible files other than the excluded one. Live files beat non-live ones, and
	 * among live files the newest wins. Among non-live files a fixed result is replaced only by a
	 * newer candidate, while a non-fixed result is replaced by the next non-live candidate.
	 * Example: A (non-live, non-fixed, ts 5), then B (non-live, fixed, ts 3) gives B, then C
	 * (non-live, non-fixed, ts 4) gives C because 4 > 3.
	 */
	private FileEntity selectVisible( FileEntity file )
	{
		List candidates = getVisible();

		FileEntity result = null;

		for( Iterator iterator = candidates.iterator(); iterator.hasNext(); )
		{
			FileEntity candidate = (FileEntity) iterator.next();

			if( candidate.equals( file ) )
				continue;

			if( result == null )
				result = candidate;
			else if( candidate.isLive() )
			{
				if( result.isLive() )
				{
					if( candidate.getTimestamp() > result.getTimestamp() )
						result = candidate;
				}
				else
					result = candidate;
			}
			else if( !result.isLive() )
			{
				if( result.isFixed() )
				{
					if( candidate.getTimestamp() > result.getTimestamp() )
						result = candidate;
				}
				else
					result = candidate;
			}
		}

		return result;
	}


	public FileEntity selectBackup()
	{
		return selectBackup( null, false );
	}

	/**
	 * Ranks backup files in this order: email in a deleted folder, then category-archived, then OS
	 * file in a deleted folder, then any other file. Within a rank the newest wins, and a
	 * non-temporary other file is simply replaced. With preservePreserved, archived files are
	 * skipped. Example: temporary T ts 10, archived A ts 2, deleted OS file D ts 20 gives T, then
	 * A, and D cannot displace an archived best, so A is returned.
	 */
	public FileEntity selectBackup( FileEntity fileEntity, boolean preservePreserved )
	{
		List backups = getBackup();

		FileEntity bestCandidate = null;

		for( Iterator iterator = backups.iterator(); iterator.hasNext(); )
		{
			FileEntity candidate = (FileEntity) iterator.next();

			if( candidate.equals( fileEntity ) )
				continue;

			if( preservePreserved && candidate.isCategoryArchived() )
				continue;

			// Once the best candidate is an email, only another email in a deleted folder can
			// replace it.
			if( bestCandidate == null )
				bestCandidate = candidate;
			else if( candidate.isEmail() && candidate.isInDeletedFolder() )
			{
				if( bestCandidate.isEmail() )
				{
					if( candidate.getTimestamp() > bestCandidate.getTimestamp() )
						bestCandidate = candidate;
				}
				else // bestCandidate is not Email and candidate is email
					bestCandidate = candidate;
			}
			else if( !bestCandidate.isEmail() && candidate.isCategoryArchived() )
			{
				if( bestCandidate.isCategoryArchived() )
				{
					if( candidate.getTimestamp() > bestCandidate.getTimestamp() )
						bestCandidate = candidate;
				}
				else // bestCandidate not archived and candidate is archived
					bestCandidate = candidate;
			}
			else if( !bestCandidate.isEmail() && !bestCandidate.isCategoryArchived() && candidate.isOsFile() && candidate.isInDeletedFolder() )
			{
				if( bestCandidate.isInDeletedFolder() )
				{
					if( candidate.getTimestamp() > bestCandidate.getTimestamp() )
						bestCandidate = candidate;
				}
				else // bestCandidate not deletedFolderItem and candidate is deletedFolderItem
					bestCandidate = candidate;
			}
			else if( !bestCandidate.isEmail() && !bestCandidate.isCategoryArchived() && !bestCandidate.isInDeletedFolder() )
			{
				if( bestCandidate.isTemporary() )
				{
					if( candidate.getTimestamp() > bestCandidate.getTimestamp() )
						bestCandidate = candidate;
				}
				else
					bestCandidate = candidate;
			}
			else { /* take no action in remaining cases*/}
		}
		return bestCandidate;
	}

	public boolean isVisible()
	{
		// Any visible OS file or email makes the version visible; an empty version is not.
		List files = getFiles();

		for( Iterator iterator = files.iterator(); iterator.hasNext(); )
		{
			FileEntity candidate = (FileEntity) iterator.next();

			if( candidate.isVisible() )
				return true;
		}

		return false;
	}

	public boolean containsTemporaryFile()
	{
		List files = getFiles();

		for( Iterator iterator = files.iterator(); iterator.hasNext(); )
		{
			FileEntity candidate = (FileEntity) iterator.next();

			if( candidate.isTemporary() )
				return true;
		}

		return false;
	}

	public boolean containsDeletedFolderItem()
	{
		List files = getFiles();

		for( Iterator iterator = files.iterator(); iterator.hasNext(); )
		{
			FileEntity candidate = (FileEntity) iterator.next();

			if( candidate.isInDeletedFolder() )
				return true;
		}

		return false;
	}


    public boolean isAcknowledged()
    {
    	return getVersionDTO().isAcknowledged();
    }

    public boolean isAcknowledgedAvailable()
    {
    	return getVersionDTO().isAcknowledgedAvailable();
    }

    public boolean isLatestRatifiedVersion()
    {
    	// Compares this version's id with the document's server-ratified version id, so it loads
    	// the document through getDocument.
    	return getId().equals(getDocument().getServerRatifiedVersionId());
    }


    /**
     * @param forceAcknowledgeAvailable forces acknowledged available to be acknowledged even if this version hasn't been seen
     */
    public void acknowledge(boolean forceAcknowledgeAvailable)
    {
    	if( isAcknowledged() && (isAcknowledgedAvailable() || (!forceAcknowledgeAvailable && !getVersionDTO().hasBeenSeen())))
    		return;

    	// don't get modified DTO until we know there really is one.

    	VersionDTO versionDTO = getModifiedVersionDTO();

   		getModifiedVersionDTO().setIsAcknowledged(true);

	    if( forceAcknowledgeAvailable || versionDTO.hasBeenSeen())
	    	getModifiedVersionDTO().setIsAcknowledgedAvailable(true);
    }

    /**
     * Runs from setAuthorId. A version not yet persistent whose author equals the local identity
     * is acknowledged at once without forcing. The identity repository comes from the context's
     * services here, not from getRelatedRepository.
     */
    private void initializeAcknowledge()
    {
    	IdentityEntityRepository identityRepo = (IdentityEntityRepository) getContext().getService( IdentityEntityRepository.class);
    	IdentityEntity identity = identityRepo.findLocalIdentity();
    	if( !isPersistent() && ObjectUtils.equals(identity, getAuthor()))
    		acknowledge(false);
    }




	public long getSortTimestamp()
	{
		// -1 marks the value as not yet computed. With no files it stays -1, so the created
		// timestamp is returned and the earliest timestamp is tried again on the next call. Once a
		// non-negative value is cached it is kept for the life of the object, since
		// clearRelatedEntities does not reset it.
		if( sortTimestamp < 0 )
			sortTimestamp = getEarliestTimeStamp( getFiles() );

		if( sortTimestamp < 0 )
			return getCreatedTimestamp();

		return sortTimestamp;
	}

	public boolean isStatusOverwritten()
	{
		return "OVERWRITTEN".equals( getStatus() );
	}

	@Override
	public void setStatus(String status)
	{
		// Only null and the overwritten marker are accepted; any other status fails the argument
		// check before reaching the superclass.
		Verify.argument( status == null || "OVERWRITTEN".equals(status), "unknown status value: " + status );
		super.setStatus(status);
	}

	public void setStatusOverwritten( boolean overwritten)
	{
		// False stores null, not a second status value, which keeps setStatus's two-value rule.
		if( overwritten )
			setStatus( "OVERWRITTEN" );
		else
			setStatus( null );
	}

	public File stageTempFileForCompare( String preferredName) throws IOException, ApplicationException
	{
	    return createTempStageFile( preferredName, true);
	}

	public File stageTempFile( String preferredName) throws IOException, ApplicationException
	{
	    return createTempStageFile( preferredName, false);
	}

	/**
	 * Runs in a fixed order. Any OS file whose associated file is modified aborts with the
	 * dirty-file failure before other sources are tried. Otherwise, when OS files exist, the
	 * display choice is staged if its file exists on disk. Emails are tried next: the first
	 * reachable one that stages wins, while unreachable ones or an ApplicationException only mark
	 * a failure and move on. IOException from email staging is not caught.
	 */
	private File createTempStageFile( String preferredName, boolean isForCompare) throws IOException, ApplicationException
	{
		boolean uncopyableEmailAttachmentExists = false;

		List osFiles = getOsFiles();

		for (Iterator iterator = osFiles.iterator(); iterator.hasNext();)
		{
			OsFileEntity osFileEntity = (OsFileEntity) iterator.next();
		    if( osFileEntity.isAssociatedFileModified())
		    {
		    	// probably need to check to see if there are email attachements
		    	// available to test for the case in which an attachment was
		    	// edited and then outlook was shutdown when we a file of the
		    	// same name to open
		        throw new StageFileException( "The file to stage is dirty and no others are available", StageFileException.DIRTY_FILE_FAILURE);
		    }
		}

		if( osFiles.size() > 0)
		{
			OsFileEntity optimumOsFileEntity = (OsFileEntity) getOSFileEntityForDisplay();

			// getOSFileEntityForDisplay returns non-null here because osFiles is not empty; if its
			// file is missing on disk, control falls through to the emails.
			if( optimumOsFileEntity.getFile().exists())
			{
			    if( isForCompare)
			        return optimumOsFileEntity.stagetTempFileForCompare( preferredName);
			    else
			        return optimumOsFileEntity.stageTempFile( preferredName);
			}
	    }

		List emailFiles = getEmails();


		for (Iterator iterator = emailFiles.iterator(); iterator.hasNext();)
		{
		    EmailEntity email = (EmailEntity) iterator.next();
		    try
			{
				if( !email.isReachable())
				{
				    uncopyableEmailAttachmentExists = true;
				    continue;
				}

				if( isForCompare)
				    return email.stagetTempFileForCompare( preferredName);
				else
				    return email.stageTempFile( preferredName);
			}
			catch( ApplicationException e)
			{
			    uncopyableEmailAttachmentExists = true;
			}
		}

		//check was there only unstaged email attachments or were there no attachments at all
		if(uncopyableEmailAttachmentExists)
		    throw new StageFileException( "we were unable to stage the expected email attachment, this could happen if outlook is not running", StageFileException.STAGE_EMAIL_FAILURE);
		else
		    throw new StageFileException( "Can't stage temporary file for the version");
	}



	public boolean isAuthorLocalIdentity()
	{
		// The local identity id comes from the context map. With assertions disabled, a missing
		// entry throws NullPointerException at the equals call instead.
		Identifier id = (Identifier) getContext().get( "LOCAL_IDENTITY_ID" );

		assert id != null;

		return id.equals( getAuthorId() );
	}

	private long getEarliestTimeStamp( List files )
	{
		// Returns -1 for an empty list; otherwise the smallest file timestamp, for example
		// timestamps 30, 10, 20 give 10.
		long earliestTimestamp = -1;

		for (Iterator iterator = files.iterator(); iterator.hasNext();)
		{
		    FileEntity file = (FileEntity) iterator.next();

		    if( earliestTimestamp < 0 || file.getTimestamp() < earliestTimestamp )
		        earliestTimestamp = file.getTimestamp();
		}

		return earliestTimestamp;
	}


	public List getFiles()
	{
		// Rebuilds the combined list of OS files followed by emails from the two per-type caches.
		// Callers receive the cached list instance itself.
		if( fileEntities == null || isCurrentUnitOfWorkActive())
		{
			fileEntities = new ArrayList();
			fileEntities.addAll( getOsFiles() );
			fileEntities.addAll( getEmails() );
		}

		return fileEntities;
	}


	public List getOsFiles()
	{
		if( osFiles == null || isCurrentUnitOfWorkActive())
			osFiles = getOsFileRepository().find( this );

		return osFiles;
	}


	public List getEmails()
	{
		if( emails == null || isCurrentUnitOfWorkActive())
			emails = getEmailRepository().find( this );

		return emails;
	}


	public FileEntity getFileEntityForDisplay()
	{
		// Emails take precedence: whenever the version has any email, OS files are not considered.
		List files = getEmails();
		if( null != files && files.size() > 0 )
		{
			FileEntity entity = getFileEntityForDisplay( files );
			assert null != entity : "Why didn't we find an email for display?";
			return entity;
		}

		files = getOsFiles();
		if( null != files && files.size() > 0 )
		{
			FileEntity entity = getFileEntityForDisplay( files );
			assert null != entity : "Why didn't we find a file for display?";
			return entity;
		}

		// empty version - should never get here
		return null;
	}

	public FileEntity getOSFileEntityForDisplay()
	{
	    List files = getOsFiles();
		if( null != files && files.size() > 0 )
		{
			FileEntity entity = getFileEntityForDisplay( files );
			assert null != entity : "Why didn't we find a file for display?";
			return entity;
		}

		return null;
	}

	public FileEntity getEmailEntityForDisplay()
	{
	    List files = getEmails();
		if( null != files && files.size() > 0 )
		{
			FileEntity entity = getFileEntityForDisplay( files );
			assert null != entity : "Why didn't we find an email for display?";
			return entity;
		}

		return null;
	}


	/**
	 * Reachable files fall into four buckets: archived, temporary, read-only OS file, and normal.
	 * A normal file wins first, then read-only, then archived, then temporary, and unreachable
	 * files only when nothing is reachable. Each bucket keeps its newest file, and the normal
	 * bucket keeps all files tied at the newest timestamp. Ties, and the unreachable fallback, are
	 * settled by the lexicographically greatest id string; for example ids "a7" and "b2" give
	 * "b2".
	 */
	private FileEntity getFileEntityForDisplay( List files )
	{
		FileEntity optimumTempFile = null;
		FileEntity optimumArchived = null;
		FileEntity optimumFile = null;
		FileEntity optimumReadOnlyFile = null;
		List optimumFiles = new ArrayList();
		List unavailableFiles = new ArrayList();

		if( null != files && files.size() > 0 )
		{
			for (Iterator iterator = files.iterator(); iterator.hasNext();)
			{
				FileEntity fileEntity = (FileEntity) iterator.next();

				if( fileEntity.isReachable() )
				{
					if( fileEntity.isCategoryArchived() )
					{
						if( null == optimumArchived )
							optimumArchived = fileEntity;
						else if( fileEntity.getTimestamp() > optimumArchived.getTimestamp() )
							optimumArchived = fileEntity;
					}
					else if( fileEntity.isTemporary() )
					{
						if( null == optimumTempFile )
							optimumTempFile = fileEntity;
						else if( fileEntity.getTimestamp() > optimumTempFile.getTimestamp() )
							optimumTempFile = fileEntity;
					}
					else if( !fileEntity.isEmail() && ((OsFileEntity)fileEntity).getFile() != null && !((OsFileEntity)fileEntity).getFile().canWrite() )
					{
						if( null == optimumReadOnlyFile )
							optimumReadOnlyFile = fileEntity;
						else if( fileEntity.getTimestamp() > optimumReadOnlyFile.getTimestamp() )
							optimumReadOnlyFile = fileEntity;
					}
					else
					{
						if( null == optimumFile )
						{
							optimumFiles.add( fileEntity );
							optimumFile = fileEntity;
						}
						else if( fileEntity.getTimestamp() > optimumFile.getTimestamp() )
						{
							optimumFile = fileEntity;
							optimumFiles = new ArrayList();
							optimumFiles.add( fileEntity );
						}
						else if( fileEntity.getTimestamp() == optimumFile.getTimestamp() )
							optimumFiles.add( fileEntity );
					}
				}
				else
				{
					unavailableFiles.add( fileEntity );
				}
			}
		}
		else
			return null;

		if( optimumFiles.isEmpty() )
		{
			// no optimal candidates - let's look for not-quiet-so-optimal
			if( null != optimumReadOnlyFile )
				return optimumReadOnlyFile;
			else if( null != optimumArchived )
				return optimumArchived;
			else if( null != optimumTempFile )
				return optimumTempFile;
			else
				optimumFiles = unavailableFiles;
		}

		if( !optimumFiles.isEmpty() )
		{
			if( 1 == optimumFiles.size() )
			{
				optimumFile = (FileEntity) optimumFiles.get( 0 );
				return optimumFile;
			}

			optimumFile = null;
			for (Iterator iterator = optimumFiles.iterator(); iterator.hasNext();)
			{
				FileEntity fileEntity = (FileEntity) iterator.next();

				if( null == optimumFile )
					optimumFile = fileEntity;
				else if( 0 > optimumFile.getId().toString().compareTo( fileEntity.getId().toString() ) )
					optimumFile = fileEntity;
			}
			assert null != optimumFile : "Couldn't find an alphabetically sorted FileEntity.";
			return optimumFile;
		}

		// Not sure how we get here - empty version again - should never get here
		return null;
	}


	/**
	 * Picks the priority file excluding the removed one, with archived files skipped, and relabels
	 * the version only when that file is live. Otherwise the label is left unchanged.
	 */
	private void updateRFNByDelete( FileEntity removedFileEntity )
	{
		FileEntity theFile = selectPriority( removedFileEntity, true );

		if( theFile == null )
	        return;
        else if( theFile.isLive())
        {
            if (logger.isDebugEnabled()) logger.debug("update old label " + getLabel() + " new label " + theFile.getName());
            setLabel( theFile.getName());
        }
	}



	private void updateRFNByAdd( FileEntity addedFileEntity)
	{
	    // When a label exists and the added file is not live, the label changes to the added
	    // file's name only if the current priority file is also non-live and both are fixed or
	    // both are temporary. In every other case the added file's name overrides the label.
	    FileEntity theFile = selectPriority( null, true);

	    if( getLabel() != null && !addedFileEntity.isLive() )
	    {
	    	if( theFile != null && !theFile.isLive() )
	    	{
	    		if( addedFileEntity.isFixed() && theFile.isFixed() )
	    		{
	    			if (logger.isDebugEnabled()) logger.debug("FIXED update old label " + getLabel() + " new label " + theFile.getName());
	    			setLabel( addedFileEntity.getName());
	    		}
	    		else if( (addedFileEntity.isTemporary() && theFile.isTemporary()) )
	    		{
	    			if (logger.isDebugEnabled()) logger.debug("TEMP update old label " + getLabel() + " new label " + theFile.getName());
	    			setLabel( addedFileEntity.getName());
	    		}
	    	}
	    	return;
	    }

		if (logger.isDebugEnabled()) logger.debug("LABEL null or addedFileISLIVE update old label " + getLabel() + " new label " + addedFileEntity.getName());
		setLabel( addedFileEntity.getName()); // override prior RFN if set
	}


	public void moveFile( FileEntity movedFileEntity )
	{
		// Excludes the moved file and skips archived files when choosing the new label source;
		// nothing changes when no candidate remains.
		FileEntity theFile = selectPriority( movedFileEntity, true );

		if( theFile != null )
		{
			if (logger.isDebugEnabled()) logger.debug("update old label " + getLabel() + " new label " + theFile.getName() + " " + theFile.isCategoryArchived());
			setLabel( theFile.getName());
		}
	}

	public void removeFile( FileEntity fileEntity )
	{
		// A version's last file is not deleted but only marked deleted, so the version keeps one
		// file record. With two or more files the removed one is registered for deletion and the
		// label recomputed. The caches are cleared either way so later calls re-query.
		List files = getFiles();

		if( files.size() > 1 )
		{
			fileEntity.registerForDelete();
			updateRFNByDelete( fileEntity );
		}
		else
		{
            fileEntity.setStatusDeleted();
		}

		clearRelatedEntities();
	}

	@Override
	public void setLabel(String label) {
		// Rejects null, so every label update path must supply a file name.
		Verify.argument( label != null );
		super.setLabel(label);
	}

	public void addFile( FileEntity file )
	{
		// The order matters: the overwritten status is cleared, the file is attached, and the
		// label is updated from it. Only then are files left marked deleted by removeFile
		// registered for deletion, and the caches are cleared.
		Verify.argument( file != null, "specified addedFile must not be null" );

		// this is really a question of garbage collection of old OsFileEntities
		// but if we add a file then setting this to false is cleaner.
		setStatusOverwritten(false);

		file.setVersion( this );

		updateRFNByAdd( file );

		// FIXME remove the files and emails from the persistence layer on first flush.

		List files = getFiles();

		for (Iterator iterator = files.iterator(); iterator.hasNext();)
		{
			FileEntity fileEntity = (FileEntity) iterator.next();
	        if ( fileEntity.isStatusDeleted() )
	            fileEntity.registerForDelete();
	    }

		clearRelatedEntities();
	}


	public List getCategoryFiles( String categoryName )
	{
		// Not cached; every call queries the OS file repository by category.
		return getOsFileRepository().findByCategory( this, categoryName );
	}


	public VersionEntity getParent()
	{
		if( parent == null || isCurrentUnitOfWorkActive())
			parent = ((VersionEntityRepository) getRepository()).find( getParentId() );

		return parent;
	}


	public Identifier getParentId()
	{
		// Sequence 1 never has a parent, whatever parent id the DTO holds.
		return getSequence() == 1 ? null : getVersionDTO().getParentId();
	}

//	used when label is not set at Version level
	public String getReferenceFileName()
	{
	    // A stored label wins; otherwise the name of the priority file is used, with archived
	    // files skipped. Returns null when neither exists.
	    String sReferenceFileName = getLabel();

	    if( sReferenceFileName == null )
	    {
	        FileEntity fileEntity = selectPriority( null, true );

	        if( fileEntity != null )
	            sReferenceFileName = fileEntity.getName();
	    }

	    return sReferenceFileName;
	}

	/**
	 * Falls back in three steps: the best visible file other than the excluded one, then the best
	 * backup, then the first file in getFiles order that is not archived when preservePreserved is
	 * set. Returns null when all three find nothing.
	 */
	private FileEntity selectPriority( FileEntity fileEntity, boolean preservePreserved )
	{
		FileEntity fixed = null;

		FileEntity candidate = selectVisible( fileEntity );

	    if( candidate == null )
	    {
	    	candidate = selectBackup( fileEntity, preservePreserved );
	        if(candidate == null )
	        {
	            List versionFiles = getFiles();
	            for (Iterator iterator = versionFiles.iterator(); iterator.hasNext();)
	            {
	                FileEntity file = (FileEntity) iterator.next();
	                if( preservePreserved && file.isCategoryArchived() )
	                    continue;

	                fixed = file;
	                break;
	            }
	        }
	        else
	            fixed = candidate;
	    }
	    else
	        fixed = candidate;
		return fixed;
	}

	public void setParent( VersionEntity parent )
	{
		// A null parent clears the parent id; the sequence check in setParentId applies only to a
		// non-null id.
		Identifier id = parent != null ? parent.getId() : null;

		setParentId( id );
	}


	public List getChildren()
	{
		if( children == null || isCurrentUnitOfWorkActive())
			children = ((VersionEntityRepository) getRepository()).findChildren( this );

		return children;
	}

	public void addChild( VersionEntity child )
	{
		// A null child fails a state check rather than an argument check. Linking is done only by
		// setting the child's parent id, which applies that setter's sequence rule.
		Verify.state( child != null, "version must not be null" );

		// FIXME This should check to make sure that the version isn't already in the list.

		child.setParent( this );
	}


	public VersionEntity getPreferredChild()
	{
		// Unlike the other caches, this one is not refreshed during an active unit of work or
		// cleared by clearRelatedEntities. A null result is queried again on the next call.
		if( preferredChild == null )
			preferredChild = ((VersionEntityRepository) getRepository()).findPreferredChild( this );

		return preferredChild;
	}

	public void setPreferredChild( VersionEntity preferredChild )
	{
		// getModifiedDTO is called only for its effect on this entity; its result is unused, and
		// the new child is kept in the field, not written to the DTO.
		if( !ObjectUtils.equals(preferredChild, getPreferredChild() ) )
		{
	    	getModifiedDTO();
			this.preferredChild = preferredChild;
		}
	}


	public List getDerivedRelatedVersions()
	{
		// Finds relations in which this version is the contributor.
		if( derivedRelatedVersions == null || isCurrentUnitOfWorkActive())
			derivedRelatedVersions = getRelatedVersionRepository().findByContributorVersion( this );

		return derivedRelatedVersions;
	}


	protected RelatedVersionEntityRepository getRelatedVersionRepository()
	{
		return (RelatedVersionEntityRepository) getRelatedRepository( RelatedVersionEntityRepository.class);
	}


	protected void addDerivedRelatedVersion( RelatedVersionEntity relatedVersion )
	{
		Verify.argument( relatedVersion != null, "specified relatedVersion must not be null" );

		// Makes this version the derived side of the given relation.
		relatedVersion.setDerivedVersion( this );
	}


	public List getContributorVersions()
	{
		if( contributorVersions == null || isCurrentUnitOfWorkActive())
		{
			// Joins the relation's contributor id to the version id and filters on this version as
			// the derived side, so it returns the versions that contributed to this one.
			Query query = new EntityQuery((EntityContext) getContext(), new Class[]{ VersionDTO.class } );

			query.pushJoinTerm( RelatedVersionDTO.CONTRIBUTOR_VERSION_ID, "=", VersionDTO.ID );
			query.pushFilterTerm( RelatedVersionDTO.DERIVED_VERSION_ID, "=", getId() );

			contributorVersions = query.executeImmediate();
		}

		return contributorVersions;
	}


	public List getContributorRelatedVersions()
	{
		// Finds relations in which this version is the derived side; getPredecessorId reads these.
		if( contributorRelatedVersions == null || isCurrentUnitOfWorkActive())
			contributorRelatedVersions = getRelatedVersionRepository().findByDerivedVersion( this );

		return contributorRelatedVersions;
	}


	protected void addContributorRelatedVersion( RelatedVersionEntity relatedVersion )
	{
		Verify.argument( relatedVersion != null, "specified relatedVersion must not be null" );

		relatedVersion.setContributorVersion( this );
	}


	public List getDerivedVersions()
	{
		if( derivedVersions == null || isCurrentUnitOfWorkActive())
		{
			// The mirror of getContributorVersions: joins on the derived id and filters on this
			// version as contributor, returning the versions derived from this one.
			Query query = new EntityQuery((EntityContext) getContext(), new Class[]{ VersionDTO.class } );

			query.pushJoinTerm( RelatedVersionDTO.DERIVED_VERSION_ID, "=", VersionDTO.ID );
			query.pushFilterTerm( RelatedVersionDTO.CONTRIBUTOR_VERSION_ID, "=", getId() );

			derivedVersions = query.executeImmediate();
		}

		return derivedVersions;
	}


	protected RelatedVersionEntityFactory getRelatedVersionFactory()
	{
		return (RelatedVersionEntityFactory) getRelatedFactory( RelatedVersionEntityFactory.class);
	}


	public RelatedVersionEntity addDerivedVersion( VersionEntity derivedVersion )
	{
		RelatedVersionEntityFactory factory = getRelatedVersionFactory();

		// Passes this version's document id and id first, then the derived version's, so this
		// version fills the first pair of the new relation.
		return factory.create( getDocumentId(), getId(), derivedVersion.getDocumentId(), derivedVersion.getId() );
	}




	/* =============================================================================
	 *  DTO accessors and mutators for primary state
	 * =============================================================================
	 */

    public Identifier getAuthorId()
    {
    	return getVersionDTO().getAuthorId();
    }

    public boolean hasAuthorDisplayName()
	{
	    // False when no author resolves for the stored id, as well as when the author lacks a
	    // display name.
	    IdentityEntity identity = getAuthor();

	    return identity != null && identity.hasDisplayName();
	}


    public void setAuthorId( Identifier id )
    {
    	// The DTO is written before the cached author is cleared, so initializeAcknowledge reloads
    	// the author under the new id.
    	if( !ObjectUtils.equals( id, getVersionDTO().getAuthorId())) {
    		getModifiedVersionDTO().setAuthorId( id );
    		author = null;
    		initializeAcknowledge();
    	}
    }

	public Identifier getDocumentId()
	{
		return getVersionDTO().getDocumentId();
	}

	public void setDocumentId( Identifier id )
	{
		// A null id is rejected; a changed id clears the cached document so getDocument reloads
		// it.
		Verify.argument( id != null );

    	if( !ObjectUtils.equals(id, getDocumentId())) {
    		getModifiedVersionDTO().setDocumentId( id );
    		document = null;
    	}
   }

	public void setParentId( Identifier id )
	{
    	// A parent that can be loaded must have a lower sequence, for example parent 3 under child
    	// 5 passes but parent 5 under child 5 fails. An id that does not resolve is stored without
    	// the check.
    	if( !ObjectUtils.equals(id, getVersionDTO().getParentId())) {
    		if( id != null )
    		{

    			VersionEntity parent = (VersionEntity)getRepository().findById( id );
	    		if( parent != null )
	    		{
	    			Verify.state( parent.getSequence() < getSequence(), "Parent " + id + " seq " + parent.getSequence() + " child " + getId() + " seq " + getSequence() );
	    		}
    		}

    		getModifiedVersionDTO().setParentId( id );
    		this.parent = null;
    	}
	}


	public VersionEntity getPredecessor()
	{
		// Cached like the other related entities; a null predecessor id makes the repository
		// lookup run on every call.
		if( predecessor == null || isCurrentUnitOfWorkActive())
			predecessor = ((VersionEntityRepository) getRepository()).find( getPredecessorId() );

		return predecessor;
	}

    public Identifier getPredecessorId()
	{
		// The stored parent id is returned unless this is sequence 1 of a non-master document.
		// Only then do contributor relations decide: a single relation gives its contributor,
		// otherwise the one relation marked as parent. Two parent relations, or none, give null.
		// Example: three relations with one marked parent give that contributor.
		Identifier predecessorId = getVersionDTO().getParentId();

		if( predecessorId != null || getSequence() != 1 || getDocument().isMaster() )
			return predecessorId;

		List contributorRelationships = getContributorRelatedVersions();
		if( contributorRelationships.size() == 1 )
		{
			RelatedVersionEntity relation = (RelatedVersionEntity)contributorRelationships.get( 0 );
			predecessorId = relation.getContributorVersionId();
		}
		else
		{
			assert predecessorId == null;

			for( int i = 0; i < contributorRelationships.size(); ++i )
			{
				RelatedVersionEntity relation = (RelatedVersionEntity)contributorRelationships.get( i );
				if( relation.isParent() )
				{
					if( predecessorId != null )
						return null;
					predecessorId = relation.getContributorVersionId();
				}
			}
		}

		return predecessorId;
	}


	public int getSequence()
    {
    	return getVersionDTO().getSequence();
    }


    public void setSequence( int sequence )
    {
    	// Zero and negative values are rejected; an unchanged value does not touch the modified
    	// DTO.
    	Verify.argument( sequence > 0, "The sequence number must be greater than 0, it is " + sequence );

    	if( sequence != getSequence())
    		getModifiedVersionDTO().setSequence( sequence );
    }


    public String getRatificationStatus()
    {
    	return getVersionDTO().getRatificationStatus();
    }


    public void setRatificationStatusUnRatified()
    {
    	setRatificationStatus( "NOT_RATIFIED" );
    }


    public boolean isNotRatified()
    {
    	return "NOT_RATIFIED".equals( getRatificationStatus() );
    }


    public void setRatificationStatusRatifiedByServer()
    {
    	setRatificationStatus( "RATIFIED_BY_SERVER" );
    }


    public boolean isRatifiedByServer()
    {
    	return "RATIFIED_BY_SERVER".equals( getRatificationStatus() );
    }


    public void setRatificationStatusRatifiedByFile()
    {
    	setRatificationStatus( "RATIFIED_BY_FILE" );
    }


    public boolean isRatifiedByFile()
    {
    	return "RATIFIED_BY_FILE".equals( getRatificationStatus() );
    }

    public boolean isRatified()
    {
    	// Any status other than NOT_RATIFIED, including a null status, counts as ratified.
    	return !isNotRatified();
    }



    private void setRatificationStatus( String ratificationStatus )
    {
    	// The argument is never null here, so the stored status may be null without a
    	// NullPointerException. The preferred check runs after the write and even when nothing
    	// changed, so setPreferred(true) must come before setRatificationStatusRatifiedByServer.
    	if( !ratificationStatus.equals( getRatificationStatus() ) )
    		getModifiedVersionDTO().setRatificationStatus( ratificationStatus );

    	if ( isRatifiedByServer() )
    		Verify.state( isPreferred() );
    }

    public boolean isMasterCandidateByDescent( VersionEntity version )
    {
    	// Requires this version to be a childless version of a master document, and the other
    	// version to belong to an alternate document whose master is this document. Only then does
    	// the recursive search run.
    	DocumentEntity masterDocument = getDocument();
    	if( !masterDocument.isMaster() )
    		return false;

    	if( !getChildren().isEmpty())
    		return false;

    	DocumentEntity alternateDocument = version.getDocument();
    	if( masterDocument.equals( alternateDocument ) )
    		return false;

    	if( !alternateDocument.isAlternate() )
    		return false;
    	if( !masterDocument.equals( alternateDocument.getMaster() ) )
    		return false;

    	return isMasterCandidateByAlternateDescent( version );
    }

	private boolean isMasterCandidateByAlternateDescent( VersionEntity version )
	{
		// Each derived version is checked through child descent, which recurses back here for that
		// version's children.
		for( Iterator derivedVersions = getDerivedVersions().iterator(); derivedVersions.hasNext();)
		{
			VersionEntityImpl derivedVersion = (VersionEntityImpl)derivedVersions.next();

			boolean isDescendant = derivedVersion.isMasterCandidateByChildDescent(version);
			if( isDescendant )
				return true;
		}

		return false;
	}

	private boolean isMasterCandidateByChildDescent( VersionEntity version )
	{
		// A version in the same document whose sequence is not above the target's counts as an
		// ancestor; otherwise each child's derived versions are searched.
		boolean isDescendant = isMasterCandidateBySequentialDescent(version);

		if( isDescendant )
			return true;

		for( Iterator childVersions = getChildren().iterator(); childVersions.hasNext();)
		{
			VersionEntityImpl childVersion = (VersionEntityImpl)childVersions.next();

			isDescendant = childVersion.isMasterCandidateByAlternateDescent(version);

			if( isDescendant )
				return true;
		}

		return false;
	}

	private boolean isMasterCandidateBySequentialDescent( VersionEntity version )
	{
		// Example: a version at sequence 2 and a target at sequence 4 in the same document give
		// true; different documents always give false.
		return getDocumentId().equals(version.getDocumentId()) && getSequence() <= version.getSequence();
	}


	public boolean isPreferred() {
	    return getVersionDTO().isPreferred();
	}

	/**
	 * Only 0 or 1 version is allowed for a document to signify as preferred.
	 */
	public void setPreferred(boolean flag)
	{
	    // Only a change is written; the single-preferred rule above is not checked here.
	    if(isPreferred() != flag)
	        getModifiedVersionDTO().setPreferred(flag);
	}


	@Override
	public boolean isPreserved()
	{
		// archive entities are always OsFileEntities
		OsFileEntity archiveEntity = getOsFileRepository().findArchiveFile( this );

		if( archiveEntity != null )
			return archiveEntity.isCategoryArchived();
		else
			return false;
	}

	public List getUnratifiedVersions()
	{
		// Walks up the parent chain while versions are unratified, inserting each at the front, so
		// the list runs oldest first and ends with this version. Example: v1 ratified, v2 and v3
		// not, starting from v3 gives [v2, v3]. A ratified version gives an empty list.
		List versions = new ArrayList();

		VersionEntity currentVersion = this;
		while (currentVersion != null && currentVersion.isNotRatified())
		{
			versions.add(0, currentVersion);
			currentVersion = currentVersion.getParent();
		}

		assert versions.size() == 0 || versions.get( versions.size()-1 ).equals( this );

		return versions;
	}


	protected void clearRelatedEntities()
	{
		// Drops every lazily loaded relation so the next getter queries again. preferredChild and
		// sortTimestamp are not reset here.
		author = null;
		document = null;
		emails = null;
		fileEntities = null;
		osFiles = null;
		parent = null;
		predecessor = null;

		children = null;
		contributorRelatedVersions = null;
		contributorVersions = null;
		derivedRelatedVersions = null;
		derivedVersions = null;
	}


    /**
     * -1 means not yet computed; see getSortTimestamp.
     */
    private long sortTimestamp = -1;

    private VersionEntity preferredChild;
	private DocumentEntity document;
	private IdentityEntity author;
	private VersionEntity parent;
	private VersionEntity predecessor;

    /**
     * Combined OS files and emails, rebuilt from osFiles and emails by getFiles.
     */
    private List fileEntities;
    private List osFiles;
    private List emails;
    private List children;
    private List derivedRelatedVersions;
    private List contributorVersions;
    private List contributorRelatedVersions;
	private List derivedVersions;

}
