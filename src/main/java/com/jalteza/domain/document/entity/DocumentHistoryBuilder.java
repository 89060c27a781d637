package com.jalteza.domain.document.entity;

import com.jalteza.domain.document.OsFileEntity;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * This class is responsible for building the document's history. 
 * It attaches the document's OS files to the correct Version Nodes.
 * 
 * The rest of the functionality of building the graphs and ordering
 * the versions is part of RatificationVersionHistoryBuilder
 *
 * 
 */
class DocumentHistoryBuilder 
	extends RatificationVersionHistoryBuilder 
	{
	private static final Logger logger = Logger.getLogger(DocumentHistoryBuilder.class);
		
	/**
	 * Construct the builder and set the document.
	 * 
     * @param document The document on which to build 
	 */
	DocumentHistoryBuilder(DocumentEntityImpl document)
	{
			super(document);
	}	
	
	protected void loadOsFiles()
	{
        // The guard skips counting and building the message when debug logging is off.
        if(logger.isDebugEnabled())
        {
    		logger.debug("Loading OS Files for Graph Builder, number of OS Files: " + document.getOsFiles().size());
        }
		// iterate over the os files and attach to the correct version node
		Iterator i = document.getOsFiles().iterator();		
		while(i.hasNext())
		{
			OsFileEntity fileEntity = (OsFileEntity)i.next();
			// Nodes are found by version id in the root node's cache. A file whose version node is
			// absent is logged and left unattached.
			VersionNodeImpl node = (VersionNodeImpl)rootNode.getCachedNode(fileEntity.getVersionId());
			if(null != node)
			{
				node.addOsFile(fileEntity);
			}
			else
			{
                logger.warn("Cannot find VersionNode with id: " + fileEntity.getVersionId() + ". Do we have a timing issue?");
			}
		}
	}

}
