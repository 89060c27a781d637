/*
 * Keeps a stored most-recently-used group of file entities up to date and serves it newest first.
 * The group is loaded or created at start, then changed by file registration and deletion events
 * from the context's event bus. A registered file either gets its existing member restamped or is
 * added as a new member, after which the list is trimmed to the configured size. Every change runs
 * as a command through a persistent work strategy. Each add, restamp or actual removal dispatches
 * a matching recent-documents event asynchronously. doStart must run before any other call, since
 * it sets mru and maxSize and only then registers for events.
 */
package com.jalteza.domain.document.documentfile;

import com.jalteza.domain.DomainContext;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.RecentDocumentManager;
import com.jalteza.domain.document.event.EmailEntityDeletedEvent;
import com.jalteza.domain.document.event.FileEntityDeletedEvent;
import com.jalteza.domain.document.event.FileEntityRegisteredEvent;
import com.jalteza.domain.group.GroupEntity;
import com.jalteza.domain.group.GroupEntityFactory;
import com.jalteza.domain.group.GroupEntityRepository;
import com.jalteza.domain.group.MemberEntity;
import com.jalteza.domain.persistence.work.command.PersistentWorkStrategyImpl;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.exception.SystemFailureException;
import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.preference.UserPreferenceManager;
import com.jalteza.infrastructure.work.UnitOfWorkManager;
import com.jalteza.infrastructure.work.command.Command;
import com.jalteza.infrastructure.work.command.CommandImpl;
import com.jalteza.infrastructure.work.command.WorkStrategy;
import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

public class RecentDocumentManagerImpl extends ManagedLifeCycleImpl implements
		RecentDocumentManager, EventConsumer
{
	private final static Logger logger = Logger.getLogger(RecentDocumentManagerImpl.class);
	
	private final DomainContext context;

	private GroupEntityFactory groupFactory;
	private GroupEntityRepository groupRepository;

	/**
	 * The group behind every query and update; it is null until doStart loads or creates it.
	 */
	private GroupEntity mru;

	/**
	 * Most entries kept after trim(), read from a user preference in doStart.
	 */
	private int maxSize;
	
	public RecentDocumentManagerImpl( DomainContext context )
	{
		this.context = context;
	}

	public Class getRegistrationKey()
	{
		return RecentDocumentManager.class;
	}

	/**
	 * Sorts the members newest first and collects their contents. A member whose content is null
	 * is removed from the group as it is met and left out of the result, so the result can be
	 * shorter than the member list.
	 */
	public List getRecentDocuments()
	{
		List memberList = mru.getMembers();
		// This ordering is what lets trim() treat the tail of the result as the oldest entries.
		Collections.sort( memberList, new MemberComparator() );
		List content = new ArrayList( memberList.size() );
		for ( Iterator i = memberList.iterator(); i.hasNext(); )
		{
			MemberEntity mem = (MemberEntity) i.next();
			Object o = mem.getContent();
			if ( o != null )
			{
				content.add( mem.getContent() );
			}
			else
			{
				deleteFromMRU( mem.getContentId() );
			}
		}
		
		{
			// Debug listing only; x numbers the entries from 0 in sorted order.
			int x = 0;
			if ( logger.isDebugEnabled() ) logger.debug( "\ngetRecentDocuments" );
			for ( Iterator i = content.iterator(); i.hasNext(); )
			{
				FileEntity fe = (FileEntity) i.next();
				if ( logger.isDebugEnabled() ) logger.debug( "entry " + x++ + " label " + fe.getLabel() + " changed time " + fe.getChangedTimestamp() + " date " + new Date(fe.getChangedTimestamp()) );
			}
		}

		return content;
	}
	
	/**
	 * Marks every member for deletion inside one command and dispatches a deleted event per
	 * content id. A failing command is rethrown unchecked as SystemFailureException.
	 */
	public void clear()
	{
		UnitOfWorkManager uowManager = context.getUnitOfWorkManager();
		WorkStrategy strategy = new PersistentWorkStrategyImpl( uowManager );
		Command command = new CommandImpl( context )
		{
			public Object execute()
			{
				List memberList = mru.getMembers();
				for ( Iterator i = memberList.iterator(); i.hasNext(); )
				{
					MemberEntity mem = (MemberEntity) i.next();
					mem.registerForDelete();
					new RecentDocumentsDeletedEvent( context, mem.getContentId() ).dispatchAsynchronously();
				}
				return null;
			}
		};
		try
		{
			strategy.execute( command );
		}
		catch ( ApplicationException e )
		{
			throw new SystemFailureException( "Could not clear MRU", e );
		}
	}

	protected void doPreStop()
	{
		// Unregistering comes before the parent's stop step, so no event is handled while
		// stopping.
		context.getEventBus().unregister( this );
		super.doPreStop();
	}

	protected void doStart()
	{
		super.doStart();
		UserPreferenceManager userPreferenceManager = (UserPreferenceManager) context.getService( UserPreferenceManager.class );
		// maxSize must be set before any event can reach trim().
		maxSize = userPreferenceManager.getInteger( "dashboard.group.recent.num.total" );
		
		groupRepository = (GroupEntityRepository) context.getService(GroupEntityRepository.class);
		groupFactory = (GroupEntityFactory) context.getService(GroupEntityFactory.class);
		
		mru = groupRepository.findMRU();
		if ( mru == null )
		{
			mru = createMru();
		}
		Verify.state( mru != null );
		// Registration comes last, so events only arrive once maxSize, both services and mru are
		// set.
		context.getEventBus().register( this );
	}

	/**
	 * The command both assigns mru and returns it, so the field and the return value are the same
	 * object.
	 */
	private GroupEntity createMru()
	{
		UnitOfWorkManager uowManager = context.getUnitOfWorkManager();
		WorkStrategy strategy = new PersistentWorkStrategyImpl( uowManager );
		Command command = new CommandImpl( context )
		{
			public Object execute()
			{
				mru = groupFactory.createMRU( Resources.getString( "dashboard.list.recent.title" ) );
				return mru;
			}
		};
		try
		{
			strategy.execute( command );
		}
		catch ( ApplicationException e )
		{
			throw new SystemFailureException( "Could not create MRU", e );
		}
		return mru;
	}

	
	private void updateMRU(FileEntity fileEntity)
	{
		// A null refetch means the file no longer exists, and the group is left unchanged.
		fileEntity = (FileEntity)fileEntity.refetch();
		if( fileEntity == null )
		{
			return;
		}
		// Deleted or temporary files are removed from the group before the member lookup.
		if( fileEntity.isStatusDeleted() ||
			fileEntity.isTemporary() )
		{
			deleteFromMRU( fileEntity.getId() );
		}
		MemberEntity member = mru.getMember( fileEntity );
		if ( member != null )
		{
			updateMember( member, fileEntity );
		}
		else
		{
			updateOrCreate( fileEntity );
		}
	}

	private void updateMember(MemberEntity member, FileEntity fileEntity)
	{
		if (logger.isDebugEnabled()) logger.debug("update " + fileEntity.getUri());
		
		// email entries keep their timestamp
		if ( fileEntity.isEmail() )
		{
			return;
		}
		
		// Restamping with the current time makes this member sort first in getRecentDocuments.
		UnitOfWorkManager uowManager = context.getUnitOfWorkManager();
		WorkStrategy strategy = new PersistentWorkStrategyImpl( uowManager );
		Command command = new CommandImpl( context )
		{
			public Object execute()
			{
				member.setChangedTimestamp( System.currentTimeMillis() );
				new RecentDocumentsMovedEvent( context, fileEntity ).dispatchAsynchronously();
				return member;
			}
		};
		try
		{
			strategy.execute( command );
		}
		catch ( ApplicationException e )
		{
			throw new SystemFailureException( "Could not create MRU", e );
		}
	}

	private void updateOrCreate(FileEntity fileEntity)
	{
		if (logger.isDebugEnabled()) logger.debug("create " + fileEntity.getUri());
		
		// Archived, temporary and deleted files are never added.
		if ( fileEntity.isCategoryArchived() ||
		     fileEntity.isTemporary() ||
		     fileEntity.isStatusDeleted() )
		{
			return;
		}
		
		// for tracked files, drop the first existing entry with the same version id and name
		if ( !fileEntity.isCategoryUntracked() )
		{
			// For example, if a tracked entry with version id V and name a.doc is present and a
			// new entity with the same two values arrives, the old entry is removed first, so only
			// one entry remains for that pair.
			List contents = mru.getMemberContents();
			for ( Iterator i = contents.iterator(); i.hasNext(); )
			{
				FileEntity f = (FileEntity) i.next();
				if ( ObjectUtils.equals( f.getVersionId(), fileEntity.getVersionId() ) &&
				     ObjectUtils.equals( f.getName(), fileEntity.getName() ) )
				{
					deleteFromMRU( f.getId() );
					break;
				}
			}
		}
		
		UnitOfWorkManager uowManager = context.getUnitOfWorkManager();
		WorkStrategy strategy = new PersistentWorkStrategyImpl( uowManager );
		Command command = new CommandImpl( context )
		{
			public Object execute()
			{
				// An email member takes the message's own timestamp rather than the time it was
				// added, so it sorts by that timestamp.
				MemberEntity member = mru.addContent( fileEntity );
				if ( fileEntity.isEmail() )
				{
					member.setChangedTimestamp( fileEntity.getTimestamp() );
				}
				new RecentDocumentsAddedEvent( context, fileEntity ).dispatchAsynchronously();
				return null;
			}
		};
		try
		{
			strategy.execute( command );
		}
		catch ( ApplicationException e )
		{
			throw new SystemFailureException( "Could not create MRU", e );
		}

		// Trimming follows the add so the list is at most maxSize entries after each new entry.
		trim();
	}

	/**
	 * The list is newest first, so walking back from the end removes the oldest entries. With
	 * maxSize 10 and 13 entries, the last 3 are removed.
	 */
	private void trim()
	{
		// getRecentDocuments can itself remove members without content, so size counts only
		// entries that still have content.
		List l = getRecentDocuments();
		int size = l.size();
		if ( size > maxSize )
		{
			int count = size - maxSize;
			// Starting at index size places the iterator after the last element, so previous()
			// yields the oldest entry first.
			ListIterator llit = l.listIterator( size );
			while ( llit.hasPrevious() && count > 0 )
			{
				FileEntity f = (FileEntity) llit.previous();
				deleteFromMRU( f.getId() );
				count--;
			}
		}
	}

	public void handleFileEntityRegisteredEvent(FileEntityRegisteredEvent event)
	{
		FileEntity fileEntity = event.getFileEntity();
		// Adding a file or restamping its entry all go through updateMRU.
		updateMRU( fileEntity );
	}

	public void handleFileEntityDeletedEvent(FileEntityDeletedEvent event)
	{
		// An id that is not in the group is ignored by deleteFromMRU.
		deleteFromMRU( event.getFileId() );
	}

	public void handleEmailEntityDeletedEvent(EmailEntityDeletedEvent event)
	{
		deleteFromMRU( event.getEmailId());
	}
	
	private void deleteFromMRU( final Identifier fileId )
	{
		UnitOfWorkManager uowManager = context.getUnitOfWorkManager();
		WorkStrategy strategy = new PersistentWorkStrategyImpl( uowManager );
		Command command = new CommandImpl( context )
		{
			public Object execute()
			{
				// Membership is checked inside the command, so an unknown id does nothing and
				// dispatches no event.
				if (mru.contains( fileId ))
				{
					if (logger.isDebugEnabled()) logger.debug("delete " + fileId);
					
					mru.removeContent( fileId );
					new RecentDocumentsDeletedEvent( context, fileId ).dispatchAsynchronously();
				}
				return null;
			}
		};
		try
		{
			strategy.execute( command );
		}
		catch ( ApplicationException e )
		{
			throw new SystemFailureException( "Could not create MRU", e );
		}
	}

	// newest changed timestamp first
	private class MemberComparator implements Comparator
	{
		public int compare( Object o1, Object o2 )
		{
			MemberEntity f1 = (MemberEntity) o1;
			MemberEntity f2 = (MemberEntity) o2;
			long t1 = f1.getChangedTimestamp();
			long t2 = f2.getChangedTimestamp();
			// Comparing avoids casting a long difference to int, so the sign stays right for any
			// timestamps; with t1 = 100 and t2 = 200 the result is 1, placing f2 before f1.
			return t2 > t1 ? 1 : ( t2 < t1 ? -1 : 0 );
		}
	}
}
