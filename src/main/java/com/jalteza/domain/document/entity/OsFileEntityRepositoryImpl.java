package com.jalteza.domain.document.entity;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.OsFileEntityFactory;
import com.jalteza.domain.document.OsFileEntityRepository;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.dto.OsFileDTO;
import com.jalteza.domain.document.dto.OsFileDTORepository;
import com.jalteza.domain.document.event.FileEntityChangedEvent;
import com.jalteza.domain.document.event.FileEntityCreatedEvent;
import com.jalteza.domain.document.event.FileEntityDeletedEvent;
import com.jalteza.domain.document.event.FileRepositoryModifiedEvent;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.query.EntityQuery;
import com.jalteza.domain.persistence.query.Query;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.work.Workable;
import com.jalteza.util.ArrayUtils;
import com.jalteza.util.CompositeException;
import com.jalteza.util.IoUtils;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The Operating System implementation of a FileRepositoryEntity.
 *
 */
public class OsFileEntityRepositoryImpl extends FileEntityRepositoryImpl implements OsFileEntityRepository 
{
	private static final Logger logger = Logger.getLogger(OsFileEntityRepositoryImpl.class);
	
    private final EntityContext context;

    /**
     * Constructor taking the entity context.
     *
     * @param context A container for services used by this
     * EntityRepository.
     */
    public OsFileEntityRepositoryImpl(EntityContext context)
	{
        super(context);
        this.context = context;
    }

    /**
     * Gets the class of the OsFileDTORepository.
     *
     * @return the class of the OsFileDTORepository.
     */
	@Override
	public Class getDTORepositoryClass()
	{
		return OsFileDTORepository.class;
	}
	
    /**
     * Gets the class of the OsFileEntityFactory.
     *
     * @return the class of the OsFileEntityFactory.
     */
	@Override
	public Class getFactoryClass()
	{
		return OsFileEntityFactory.class;
	}
	
    /**
     * Finds the OsFileEntity by unique identifier.
     *
     * @param id The unique identifier of the OsFileEntity.
     *
     * @return the OsFileEntity or null if not found.
     */
	@Override
    public OsFileEntity find(Identifier id)
    {
        // A null id is rejected here rather than passed on to the lookup; an unknown id returns
        // null.
        Verify.argument(id != null, "Attempt to find a file with a null id.");
        return (OsFileEntity)findById(id);
    }

    /**
     * Finds all OsFileEntity with matching uri string.
     *
     * @param uri The uri to search for.
     *
     * @return A list of OsFileEntity(s).
     */
	@Override
    public List findByUri(String uri)
    {
        Verify.argument(uri != null, "The uri must not be null in this query");
        // Exact string match on the stored uri, so the caller must pass the same canonical form
        // the repository stores.
        Query query = new EntityQuery(context, OsFileDTO.URI, "=", uri);
        return query.executeImmediate();
    }
	
	/**
     * Finds the first OsFileEntity with matching uri string.
     *
     * @param uri The uri to search for.
     *
     * @return The OsFileEntity or null.
     */
	private FileEntity findFirstByUri(String uri)
	{
        Query query = new EntityQuery(context, OsFileDTO.URI, "=", uri);
        List results = query.executeImmediate();
        // The uri is treated as unique: more than one row fails the state check instead of picking
        // one arbitrarily.
        Verify.state(results.size() <= 1, "Multiple files listed at same location: " + uri);
        return (FileEntity)ArrayUtils.getFirst(results);
	}
	
	public List findByUri(URI uri)
	{
		// Only "file" URIs are accepted, because the uri has to be turned into a java.io.File.
		Verify.argument("file".equals(uri.getScheme()),
			"OsFileEntityRepositories can only find on URI file schemes: " + uri);
		// The result holds zero or one entity, never more.
		List files = new ArrayList();
		FileEntity fileEntity = findByUri(new File(uri));
		if (fileEntity != null)
		{
			files.add(fileEntity);
		}
		return files;
	}

    /**
     * Finds an OsFileEntity with the path of the supplied file.
     *
     * @param file A file object whose uri will be used for the
     * uri of the OsFileEntity.
     *
     * @return The OsFileEntity or null.
     */
	public OsFileEntity findByUri(File file)
	{
    	Verify.argument(file != null);
        try
        {
            // The path is canonicalized first, so different spellings of the same file match the
            // stored uri.
            return (OsFileEntity)findFirstByUri(IoUtils.getCanonicalUri(file));
        }
        catch (IOException e)
        {
            // A canonicalization failure is logged and reported as null, the same as "not found".
            logger.error("Error finding file by uri " + file.getAbsolutePath(), e);
        }
        return null;
    }

    /**
     * Finds an OsFileEntity with the path of the supplied file.
     *
     * @param file A file object whose uri will be used for the
     * uri of the OsFileEntity.
     *
     * @return The OsFileEntity or null.
     */
	@Override
	public OsFileEntity find(File file)
	{
        return findByUri(file);
    }

    /**
     * Finds OsFileEntity(s) with the same version id and category.
     *
     * @param version The version entity.
     * @param category The category.
     *
     * @return A list of OsFileEntity(s).
     */
	@Override
	public List findByCategory(VersionEntity version, String category)
	{
        Verify.argument(version != null, "Attempt to find files with a null version.");
        Verify.argument(category != null, "Attempt to find files with a null category.");
		Query query = new EntityQuery(context, OsFileDTO.class);
	    query.pushFilterTerm(OsFileDTO.VERSION_ID, "=", version.getId());
    	query.pushFilterTerm(OsFileDTO.CATEGORY, "=", category);
    	query.andFilterTerms();
        return query.executeImmediate();
	}

	public String getUri(File file) throws IOException
	{
		return IoUtils.getCanonicalUri(file);
	}

	@Override
	public List find(VersionEntity version)
	{
        Verify.argument(version != null, "Attempt to find files with a null version.");
		Query query = new EntityQuery(context, OsFileDTO.VERSION_ID, "=", version.getId());
        return query.executeImmediate();
	}

	@Override
	public List find(DocumentEntity document)
	{
        Verify.argument(document != null, "Attempt to find files with a null document.");
		Query query = new EntityQuery(context, OsFileDTO.DOCUMENT_ID, "=", document.getId());
        return query.executeImmediate();
	}
	
    /**
     * Finds an OS file that has been archived for the version with specified identifier.
     *
     * @param versionId The identifier of the version the file was archived from.
     *
     * @return The OsFileEntity or null.
     */
	public OsFileEntity findArchiveFile(Identifier versionId)
	{
		Query query = new EntityQuery(context, OsFileDTO.class);
	    query.pushFilterTerm(OsFileDTO.VERSION_ID, "=", versionId);
    	// Archived copies are told apart from other files of the version only by the "ARCHIVED"
    	// category.
    	query.pushFilterTerm(OsFileDTO.CATEGORY, "=", "ARCHIVED");
    	query.andFilterTerms();
    	List results = query.executeImmediate();
        // At most one archive file may exist per version; a second one fails the state check.
        Verify.state(results.size() <= 1, "Multiple archive files listed for same version: " + versionId);
        return (OsFileEntity)ArrayUtils.getFirst(results);
	}

    /**
     * Finds an OS file that has been archived for the version.
     *
     * @param version The version the file was archived from.
     *
     * @return The OsFileEntity or null.
     */
	public OsFileEntity findArchiveFile(VersionEntity version)
	{
		return findArchiveFile(version.getId());
	}
	
	@Override
	public void moveFolder(File oldFolder, File newFolder) throws IOException
	{
		Verify.argument(oldFolder != null);
	  	Verify.argument(newFolder != null);
	  	
	  	String oldValue = IoUtils.getCanonicalUri(oldFolder);
	  	String newValue = IoUtils.getCanonicalUri(newFolder);
	  	List filesToMove = new ArrayList();
	  	List conflictFiles = new ArrayList();
	  	// Every file entity in the repository is loaded and compared, so the cost grows with the
	  	// whole repository.
	  	List files = find();
	  	for (Iterator i = files.iterator(); i.hasNext();)
	  	{
	  		OsFileEntity fileEntity = (OsFileEntity)i.next();
	  		String fileValue = fileEntity.getUri();
	  		if (logger.isDebugEnabled())
	  		{
	  			logger.debug("Compare " + fileValue + "\n\t with " + oldValue);
	  		}
	  		// The conflict test comes first. A file already under the new folder is never moved,
	  		// even if its uri also starts with the old folder.
	  		if (fileValue.startsWith(newValue))
	  		{
	  			conflictFiles.add(fileEntity);
	  			if (logger.isDebugEnabled())
	  			{
	  				logger.debug("Found a possible confilct file " + fileEntity.getUri());
	  			}
	  		}
	  		else if (fileValue.startsWith(oldValue + "/"))
	  		{
	  			filesToMove.add(fileEntity);
	  			if (logger.isDebugEnabled())
	  			{
	  				logger.debug("Found a file to move " + fileEntity.getUri());
	  			}
	  		}
	  	}
	  	for (Iterator i = filesToMove.iterator(); i.hasNext();)
	  	{
	  		OsFileEntity fileEntity = (OsFileEntity)i.next();
	  		String oldUriValue = fileEntity.getUri();
	  		// One character right after the old prefix is dropped, so newValue must supply its own
	  		// separator. Example: old "file:/a/old", uri "file:/a/old/x.txt" gives the suffix
	  		// "x.txt", and the result is newValue + "x.txt".
	  		String newUriValue = newValue + oldUriValue.substring(oldValue.length()+1);
	  		// Any existing entity that already holds the target uri is deleted before this one
	  		// takes it, so two entities never share a uri.
	  		removeConflictFile(newUriValue, conflictFiles);
	  		if (logger.isDebugEnabled())
	  		{
	  			logger.debug("Replace old " + oldUriValue + "\n\twith new " + newUriValue);
	  		}
	  		fileEntity.setUri(newUriValue);
	  	}
	}
	
	/**
	 * Flag conflict file for deletion if it's uri equals the specified uri.
	 */
	private void removeConflictFile(String uri, List conflictFiles)
	{
		for (Iterator j = conflictFiles.iterator(); j.hasNext();)
		{
			OsFileEntity osFileEntity = (OsFileEntity)j.next();
			if (osFileEntity.getUri().equals(uri))
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("Found a conflict file that must be removed " + osFileEntity.getUri());
				}
				osFileEntity.registerForDelete();
			}
		}
	}
	
	public Class getRegistrationKey()
	{
		return OsFileEntityRepository.class;
	}

    /**
     * Created, changed and deleted events are dispatched asynchronously, so listeners run after
     * this call returns.
     */
    protected void fireEntityCreatedEvent(Workable workable)
	{
		FileEntity file = (FileEntity)workable;
		new FileEntityCreatedEvent(context, file)
	       	.dispatchAsynchronously();
    }

	protected void fireEntityChangedEvent(Workable workable)
	{
		FileEntity file = (FileEntity)workable;
		new FileEntityChangedEvent(context, file)
	       	.dispatchAsynchronously();
    }

	protected void fireEntityDeletedEvent(Workable workable)
	{
		FileEntity file = (FileEntity)workable;
		new FileEntityDeletedEvent(context, file)
	       	.dispatchAsynchronously();
    }

	/**
	 * This event alone is dispatched immediately, and listener failures come back to the caller as
	 * a CompositeException.
	 */
	protected void fireRepositoryModifiedEvent(Workable workable) throws CompositeException
	{
		FileEntity file = (FileEntity)workable;
		new FileRepositoryModifiedEvent(context, file)
	    	.dispatchImmediately();
    }
}
