/*
 * Manages projects and their members: creating, renaming, expanding and deleting projects, and
 * adding, expanding and deleting members that point at master documents. Each project or member
 * change runs inside a Command through a persistent work strategy, and the matching event is
 * dispatched asynchronously from within that command; application failures are rethrown as
 * SystemFailureException. Most calls need doStart to have run first, since it builds the strategy,
 * looks up the repositories, factory and document manager, seeds a default project and registers
 * for events. Files can be queued with preAddProjectMember and are joined to their project only
 * when a registration event for that file arrives.
 */
package com.jalteza.domain.group.service;

import com.jalteza.domain.DomainContext;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.DocumentManager;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.domain.document.event.DocumentEntityChangedEvent;
import com.jalteza.domain.document.event.RegisterDocumentVersionEvent;
import com.jalteza.domain.group.DuplicateMemberException;
import com.jalteza.domain.group.DuplicateProjectException;
import com.jalteza.domain.group.GroupEntity;
import com.jalteza.domain.group.GroupEntityFactory;
import com.jalteza.domain.group.GroupEntityRepository;
import com.jalteza.domain.group.MemberEntity;
import com.jalteza.domain.group.MemberEntityRepository;
import com.jalteza.domain.group.ProjectManager;
import com.jalteza.domain.group.event.MemberAddedEvent;
import com.jalteza.domain.group.event.MemberChangedEvent;
import com.jalteza.domain.group.event.MemberDeletedEvent;
import com.jalteza.domain.group.event.PostAddFileToProjectEvent;
import com.jalteza.domain.group.event.ProjectAddedEvent;
import com.jalteza.domain.group.event.ProjectChangedEvent;
import com.jalteza.domain.group.event.ProjectDeletedEvent;
import com.jalteza.domain.persistence.work.command.PersistentWorkStrategyImpl;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.exception.SystemFailureException;
import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.work.UnitOfWorkManager;
import com.jalteza.infrastructure.work.command.Command;
import com.jalteza.infrastructure.work.command.CommandImpl;
import com.jalteza.infrastructure.work.command.WorkStrategy;
import com.jalteza.util.Verify;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class ProjectManagerImpl extends ManagedLifeCycleImpl
    implements ProjectManager, EventConsumer
{
    // class data =============================================================

    private static final Logger logger =
        Logger.getLogger(ProjectManagerImpl.class);
    
    // instance data ==========================================================

    private final DomainContext context;
    /**
     * Set in doStart rather than the constructor, so these are null until the lifecycle has
     * started and every method using them depends on doStart having run.
     */
    private GroupEntityFactory groupFactory;
    private GroupEntityRepository groupRepository;
    private MemberEntityRepository memberRepository;
    private DocumentManager documentManager;
    private WorkStrategy strategy;
    /** keeps track of files waiting to be added to a particular project */
    private final HashMap preAddSet = new HashMap();
    
    // constructors ===========================================================

    public ProjectManagerImpl(
        final DomainContext context)
    {
        this.context = context;
    }
    
    // public =================================================================

    public Class getRegistrationKey()
    {
        return ProjectManager.class;
    }
    
    /**
     * Start the lifecycle and create the default project if none exists
     */
    protected void doStart()
    {
        super.doStart();

        final UnitOfWorkManager uowManager = this.context.getUnitOfWorkManager();
        // The strategy and the services are set up before the project check below, because
        // createProject runs through the strategy and the factory.
        this.strategy = new PersistentWorkStrategyImpl(uowManager);

        this.memberRepository = (MemberEntityRepository)
            this.context.getService(MemberEntityRepository.class);
        
        this.groupRepository = (GroupEntityRepository)
            this.context.getService(GroupEntityRepository.class);
        
        this.groupFactory = (GroupEntityFactory)
            this.context.getService(GroupEntityFactory.class);
        
        this.documentManager = (DocumentManager)
            this.context.getService(DocumentManager.class);

        // add a base project if none are defined
        final List projects = this.groupRepository.findProjects();
        // Seeds one project on an empty store, so the rule in deleteProject that the last project
        // cannot be removed holds from the start. Event registration follows this step, so the bus
        // reaches this manager only after all fields are set.
        if (projects.isEmpty())
        {
            final GroupEntity defaultProject = createProject(
                Resources.getString("dashboard.group.initial"));
            assert defaultProject != null;
        }

        // register for events
        this.context.getEventBus().register(this);
        
    }
    
    /**
     * Receives document changes from the event bus and fans them out as member change notices; a
     * null event or null document fails verification before any lookup.
     */
    public void handleDocumentEntityChanged(
        final DocumentEntityChangedEvent event)
    {
        Verify.argumentNotNull(event);
        Verify.argumentNotNull(event.getDocument());
        
        // notify the project members that track this document
        handleMemberChanged(event.getDocument());


    }
    
    /**
     * A DocumentEntity has changed. It could have changed because someone 
     * changed the description for the document, deleted it, *or* it might have
     * changed because of a MRU change. In any case - we don't care, we just 
     * need to know that it changed.
     * 
     * @param doc the changed document (version or master)
     */
    private void handleMemberChanged(
        final DocumentEntity doc)
    {
        Verify.argumentNotNull(doc);
        
        // need to use the master document id to find documents associated
        // with projects
        final DocumentEntity master = doc.getMaster();
        // A document with no master produces no events. Members store the master as their content,
        // so a change to any version is traced back to its master before the lookup.
        if (master != null)
        {
            assert master.isMaster();
           
            // go through all projects and fire off member changed events for 
            // all project members who's master id is this master 
            final List members = memberRepository.findByContentId(master.getId());
            for(final Iterator iterator = members.iterator(); iterator.hasNext();)
            {
                final MemberEntity member = (MemberEntity) iterator.next();
                // One asynchronous MemberChangedEvent per member, so a document that sits in three
                // projects produces three events.
                new MemberChangedEvent(context, member).dispatchAsynchronously();
            }

        }
    }
    
    /**
     * Handle the registering of an MRU file to a project. Only do it for files
     * that are in the pre-add set.
     */
    public void handleRegisterDocumentVersionEvent(
        final RegisterDocumentVersionEvent event)
    {
        Verify.argumentNotNull(event);

        final File registeredFile = event.getFile();
        
        final Identifier groupId;
        // Reading and removing the entry in one synchronized block lets only one registration of a
        // given file claim the pending project; preAddProjectMember writes under the same lock.
        synchronized(preAddSet)
        {
            groupId = (Identifier) this.preAddSet.get(registeredFile);
            this.preAddSet.remove(registeredFile);
        }
        
        // Files that were never pre-added give a null id and are ignored, so ordinary version
        // registrations create no members.
        if (groupId != null)
        {
            final Identifier masterDocId = event.getMasterDocId();
            final DocumentEntity masterDoc = documentManager.findDocument(masterDocId);
            assert masterDoc != null;
            
            final FileEntity containingFile = this.documentManager.findFile(registeredFile);
            assert containingFile != null;
            
            final GroupEntity group = this.groupRepository.find(groupId);
            assert group != null;
            
            try
            {
                // The member is added by master document; the follow-up event carries the group's
                // label and the containing file's id, and is sent only if the add succeeded.
                addProjectMember(groupId, masterDoc);   
                new PostAddFileToProjectEvent(
                    this.context, group.getLabel(), 
                    containingFile.getId()).dispatchAsynchronously();
            }
            catch(final DuplicateMemberException e)
            {
                // A duplicate is logged and dropped; the pending entry was already removed above,
                // so the file is not tried again on a later registration.
                logger.error("Attempted to add a duplicate project member from a registration event", e);
            }
        }
    }

    // "public" ===============================================================
    
    private GroupEntity createProject(final String projectName)
    {
        GroupEntity project = null;
        // The factory call and the ProjectAddedEvent run inside one command, so the event is
        // dispatched from within the work that creates the project. ApplicationException is
        // wrapped in the unchecked SystemFailureException, which is why callers such as doStart
        // need no throws clause.
        final Command command = new CommandImpl(this.context)
        {
            public Object execute()
            {
                final GroupEntity project = groupFactory.createProject(projectName);
                
                // addition event
                new ProjectAddedEvent(
                    context, project).dispatchAsynchronously();
                
                return project;
            }
        };

        try
        {
            project = (GroupEntity)this.strategy.execute(command);
        }
        catch (final ApplicationException e)
        {
            throw new SystemFailureException("Could not create MRU", e);
        }
        
        return project;
    }

    public List getProjects()
    {
        return this.groupRepository.findProjects();
    }
    
    public Set getProjectsDocuments()
    {
        // Union of every project's member contents; being a set, a document that belongs to two
        // projects is returned once.
        final Set documents = 
        	new HashSet();
        
        final List projects = this.getProjects();
        for(final Iterator i = projects.iterator(); i.hasNext();)
        {
        	final GroupEntity groupEntity = (GroupEntity) i.next();
        	documents.addAll(groupEntity.getMemberContents());
        }
        
        return documents;
    }
    
    public GroupEntity addProject(final String projectName) 
        throws DuplicateProjectException
    {
        // Uniqueness is checked ignoring case against all projects, so with a project named Docs,
        // adding docs throws DuplicateProjectException instead of creating a second project.
        if (isProjectNameAvailable(projectName))
        {
            return createProject(projectName);
        }
        
        throw new DuplicateProjectException("The project name " 
            + projectName + " is already used");
    }

    public void deleteProject(final Identifier projectId)
    {
        final GroupEntity project = this.groupRepository.find(projectId);
        deleteProject(project);
    }
    
    /**
     * Delete the supplied project
     * 
     * @param project the project to delete
     */
    public void deleteProject(final GroupEntity project)
    {
        // Counts all stored projects first: with two projects the delete goes ahead and leaves
        // one, with one it throws IllegalArgumentException, so this method never removes the last
        // project.
        if (this.getProjects().size() == 1)
        {
            throw new IllegalArgumentException("Cannot delete the last project");
        }
        
        final Command command = new CommandImpl(this.context)
        {
            public Object execute()
            {
                // now, actually delete the project
                project.registerForDelete();
                
                // The project is only registered for deletion inside the command, and the
                // ProjectDeletedEvent keeps just its id for listeners.
                new ProjectDeletedEvent(
                    context, project).dispatchAsynchronously();
                
                return null;
            }
        };

        try
        {
            this.strategy.execute(command);
        }
        catch (final ApplicationException e)
        {
            throw new SystemFailureException("Could not create MRU", e);
        }
    }
    
    public void renameProject(
        final Identifier groupId,
        final String projectName)
        throws DuplicateProjectException
    {
        renameProject(this.groupRepository.find(groupId), projectName);
    }

    public void renameProject(
        final GroupEntity project,
        final String projectName)
    	throws DuplicateProjectException
    {
        Verify.argumentNotNull(project);
        Verify.argumentNotNull(projectName);

        // if the desired project names are the same, nothing to do!
        if (project.getLabel().equals(projectName))
            return;
        
        // The current project is left out of the duplicate check, so a rename that only changes
        // case, such as Docs to docs, passes the exact equality test above and is allowed, while
        // taking another project's name in any case is rejected.
        if (!isProjectNameAvailable(projectName, project))
        {
            throw new DuplicateProjectException("The project name " 
                    + projectName + " is already used");
        }

        final Command command = new CommandImpl(this.context)
        {
            public Object execute()
            {
                // now, actually rename the project
                project.setLabel(projectName);
                
                // The label change and its ProjectChangedEvent run in one command, as in
                // expandProject.
                new ProjectChangedEvent(
                    context, project).dispatchAsynchronously();
                
                return project;
            }
        };

        try
        {
            this.strategy.execute(command);
        }
        catch (final ApplicationException e)
        {
            throw new SystemFailureException("Could not create MRU", e);
        }
    }
    
    /**
     * Returns a flag to indicate if a project with a particular name can be
     * used for a project
     * 
     * @param projectName the desired name to be used for a project
     * @param currentProject the project that we are renaming, will be ignored
     * in the checks for duplicates
     * 
     * @return flag indicating if the project name is available
     */
    private boolean isProjectNameAvailable(
        final String projectName,
        final GroupEntity currentProject) {
        
        // Linear scan of all projects: currentProject, when not null, is skipped by equals, and
        // any other label matching ignoring case makes the name unavailable. An empty project list
        // makes every name available.
        final List projects = this.getProjects();
        for (final Iterator iterator = projects.iterator(); 
            iterator.hasNext();)
        {
            final GroupEntity groupEntity = (GroupEntity) iterator.next();
            if (currentProject != null && currentProject.equals(groupEntity))
                continue;
            
            // found a duplicate
            if (groupEntity.getLabel().equalsIgnoreCase(projectName))
                return false;
        }

        return true;
    }

    public boolean isProjectNameAvailable(
        final String projectName)
    {
        // A null current project means no project is excluded from the check.
        return isProjectNameAvailable(projectName, null);
    }
    
    public void expandProject(
        final GroupEntity project,
        final boolean expanded)
    {
        // Nothing is persisted and no event fires when the flag already has the requested value.
        if (project.isExpanded() == expanded)
        {
            return;
        }

        final Command command = new CommandImpl(this.context)
        {
            public Object execute()
            {
                project.setIsExpanded(expanded);
                
                new ProjectChangedEvent(
                    context, project).dispatchAsynchronously();
                
                return project;
            }
        };

        try
        {
            this.strategy.execute(command);
        }
        catch (final ApplicationException e)
        {
            throw new SystemFailureException("Could not create MRU", e);
        }
    }
    
    public MemberEntity addProjectMember(
        final Identifier projectId,
        final DocumentEntity doc)
        throws DuplicateMemberException
    {
        Verify.argumentNotNull(projectId);
        // Resolves the id through the repository, then applies all checks of the entity overload.
        return addProjectMember(this.groupRepository.find(projectId), doc);
    }

    public MemberEntity addProjectMember(
        final GroupEntity project,
        final DocumentEntity doc)
    	throws DuplicateMemberException
    {
        Verify.argumentNotNull(project);
        Verify.argument(doc != null, "Document must not be null");
        // A version is replaced by its master: membership is keyed by the master document, and the
        // checks below require a master with a known latest version.
        final DocumentEntity masterDoc = doc.getMaster();
        Verify.argument(masterDoc != null, "Master document must not be null");
        Verify.argument(masterDoc.isMaster(), "Master document must be a master");
        Verify.argument(masterDoc.getLatestKnownVersion() != null, 
                "No known latest version");
        
        // The duplicate check uses the master, so adding a second version of a document already in
        // the project throws DuplicateMemberException before any work is done.
        if (project.contains(masterDoc))
        {
            throw new DuplicateMemberException("The document is already "
                + "a member of the project " + project.getLabel());
        }

        MemberEntity member = null;
        final Command command = new CommandImpl(this.context)
        {
            public Object execute()
            {
                final MemberEntity member = project.addContent(masterDoc);
                
                // The stored content is the master, but the event carries the document passed in,
                // which may be a version.
                new MemberAddedEvent(
                    context, member, doc).dispatchAsynchronously();

                return member;
            }
        };

        try
        {
            member = (MemberEntity)this.strategy.execute(command);
        }
        catch (final ApplicationException e)
        {
            throw new SystemFailureException("Could not create MRU", e);
        }
        
        return member;
    }

    public void preAddProjectMember(
        final Identifier projectId,
        final DocumentFile memberFile)
    {
        Verify.argumentNotNull(projectId);
        Verify.argumentNotNull(memberFile);
        final File rawFile = memberFile.getFile();

        // Maps the raw file to the project id; pre-adding the same file again replaces the earlier
        // project, so only the latest call counts. The entry waits until
        // handleRegisterDocumentVersionEvent receives an equal File and removes it, and nothing
        // here touches persistence.
        synchronized(this.preAddSet)
        {
            this.preAddSet.put(rawFile, projectId);
        }
    }
    
    public void preAddProjectMember(
        final GroupEntity project,
        final DocumentFile memberFile)
    {
        Verify.argumentNotNull(project);
        Verify.argumentNotNull(memberFile);
        preAddProjectMember(project.getId(), memberFile);
    }

    public void deleteProjectMember(
        final Identifier memberId)
    {
        final MemberEntity member = this.memberRepository.find(memberId);
        // An unknown id is ignored without an error.
        if (member != null)
        {
            deleteProjectMember(member);
        }
    }

    public void deleteProjectMember(
        final MemberEntity member)
    {
        Verify.argument(member != null);
        final Command command = new CommandImpl(this.context)
        {
            public Object execute()
            {
                // now, actually delete the member
                member.registerForDelete();
                
                new MemberDeletedEvent(
                    context, member).dispatchAsynchronously();
                
                return null;
            }
        };

        try
        {
            this.strategy.execute(command);
        }
        catch (final ApplicationException e)
        {
            throw new SystemFailureException("Could not create MRU", e);
        }
    }
    
    public void expandProjectMember(
        final MemberEntity member,
        final boolean expanded)
    {
        // Only members whose content is a document may be expanded; anything else fails
        // verification. As in expandProject, an unchanged flag returns before any command runs.
        Verify.argument(
            member.getContent() != null && member.isContentTypeDocument());
        
        if (member.isExpanded() == expanded)
        {
            return;
        }

        final Command command = new CommandImpl(this.context)
        {
            public Object execute()
            {
                member.setIsExpanded(expanded);
                
                new MemberChangedEvent(
                    context, member).dispatchAsynchronously();
                
                return member;
            }
        };

        try
        {
            this.strategy.execute(command);
        }
        catch (final ApplicationException e)
        {
            throw new SystemFailureException("Could not expand project member", e);
        }
    }

}
