/*
 * Keeps the dashboard tree in step with the project manager's groups, their member documents and
 * each document's recent activity, and handles drag-and-drop onto that tree. The constructor fills
 * the tree from ProjectManager. After that, the event handlers add, remove or update paths as
 * groups and members change. Each group path holds a GroupAdapter, each member path an
 * ItemAdapter, and each activity path the adapter produced by WatchItemActivityFilter. An empty
 * group gets a single temporary placeholder path, which createItem removes when the first member
 * arrives. Path names are adapter id strings, so the findPath helpers can locate any entry by id.
 * Drops onto an item, activity or placeholder are redirected to the owning group before the
 * add-document action runs.
 */
package com.jalteza.ui.widget.dashboard.tree;

import com.jalteza.application.ApplicationContext;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.group.GroupEntity;
import com.jalteza.domain.group.MemberEntity;
import com.jalteza.domain.group.ProjectManager;
import com.jalteza.domain.group.event.MemberAddedEvent;
import com.jalteza.domain.group.event.MemberChangedEvent;
import com.jalteza.domain.group.event.MemberDeletedEvent;
import com.jalteza.domain.group.event.ProjectAddedEvent;
import com.jalteza.domain.group.event.ProjectChangedEvent;
import com.jalteza.domain.group.event.ProjectDeletedEvent;
import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.preference.UserPreferenceManager;
import com.jalteza.infrastructure.ui.util.NComparator;
import com.jalteza.infrastructure.ui.widget.tree.DefaultTreeModel;
import com.jalteza.infrastructure.ui.widget.tree.TreeModelChangedEvent;
import com.jalteza.infrastructure.ui.widget.tree.TreePath;
import com.jalteza.ui.Main;
import com.jalteza.ui.MenuFactory;
import com.jalteza.ui.UIContext;
import com.jalteza.ui.action.AddDocumentsToGroupAction;
import com.jalteza.ui.action.RemoveDocumentFromGroupAction;
import com.jalteza.ui.widget.dashboard.DashboardController;
import com.jalteza.ui.widget.dashboard.DashboardTransfer;
import com.jalteza.ui.widget.dashboard.DisplayAdapter;
import com.jalteza.ui.widget.dashboard.adapters.ActivityAdapter;
import com.jalteza.ui.widget.dashboard.adapters.GroupAdapter;
import com.jalteza.ui.widget.dashboard.adapters.ItemAdapter;
import com.jalteza.ui.widget.dashboard.adapters.TempItemAdapter;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.NMessageBox;

/**
 * Registers itself on the application event bus in the constructor; the handle...Event methods
 * below update the inherited parent-to-children map and notify tree listeners.
 */
public class WatchTreeModel extends DefaultTreeModel implements EventConsumer {

    private static final Logger    logger             = Logger.getLogger(WatchTreeModel.class);
    private UIContext              uiContext;
    private ApplicationContext     appContext;
    private ProjectManager         projectManager;
    /**
     * Supplies, for a document, the WatchItemActivity whose current activity list becomes the
     * item's child entries.
     */
    private WatchItemActivityFilter activityFilter;
    private MenuFactory            menuFactory;
    private PreferenceManager      prefManager;
    /**
     * Mirrors the "dashboard.show.tutorial.image" preference. It is cleared and saved the first
     * time an item or a group is created, and never set back to true here.
     */
    private boolean                showTutorialImage;

    
    /**
     * With a null context, every collaborator field stays null, no event registration happens and
     * the tree stays empty. Otherwise the collaborators come from the context, the model registers
     * on the event bus, and populateGroups fills the tree.
     */
    public WatchTreeModel(UIContext uiContext) {
        this.uiContext = uiContext;
        
        if (null != uiContext) {
            activityFilter = new WatchItemActivityFilter(uiContext);
            projectManager = (ProjectManager) uiContext.getService(ProjectManager.class);
            appContext = (ApplicationContext) uiContext.getContext(ApplicationContext.class);
            appContext.getEventBus().register(this);
            menuFactory = (MenuFactory) uiContext.get("menu.factory");
            prefManager = (PreferenceManager) appContext.getService(UserPreferenceManager.class);
            showTutorialImage = prefManager.getBoolean(
                    "dashboard.show.tutorial.image", true);
            populateGroups();
        }
    }

    /**
     * Remove all existing items and re-populate the dashboard.
     */
    public void refresh() {
        // Removing the root path clears every group, item, activity and placeholder, so
        // populateGroups can rebuild the tree from the project manager's current state.
        remove(new TreePath(), true);
        populateGroups();
    }

    public boolean getShowTutorialImage() {
        return showTutorialImage;
    }

    /**
     * Persist the coordinates of the dashboard tutorial image.
     */
    public void setTutorialImagePosition(int x, int y) {
        prefManager.put("dashboard.tutorial.image.pos.x", new Integer(x));
        prefManager.put("dashboard.tutorial.image.pos.y", new Integer(y));
        prefManager.save();
    }

    /**
     * Retrieve the most recently-persisted coordinates of the dashboard
     * tutorial image.
     */
    public Point getTutorialImagePosition() {
        // A missing preference reads as -1, which marks "no position stored".
        int x = prefManager.getInt("dashboard.tutorial.image.pos.x", -1);
        int y = prefManager.getInt("dashboard.tutorial.image.pos.y", -1);

        // Null is returned only when both coordinates are -1. If only one is stored, for example
        // x=-1 and y=40, the result is Point(-1, 40).
        if (-1 == x && -1 == y) {
            return null;
        }

        return new Point(x, y);
    }

    /**
     * Adds the "dashboard.group.empty" placeholder under a group that has no members. It uses a
     * WatchItemPath, which createItem and removeTemporaryItem rely on to recognise it.
     */
    private void createEmptyItemPath(TreePath parent) {
        DisplayAdapter emptyAdapter = new TempItemAdapter(Resources
                .getString("dashboard.group.empty"));
        
        // The placeholder is named by its display text, not by an id, so the id-based findPath
        // lookups never match it.
        WatchItemPath emptyWatch = new WatchItemPath(parent, emptyAdapter.getDisplayName());
        // The placeholder cannot be dragged and is flagged temporary.
        emptyWatch.setDragAllowed(false);
        emptyWatch.setTemporary(true);
        emptyWatch.setData(emptyAdapter);
        add(emptyWatch, true);
    }

    /**
     * Removes the placeholder entry shown under a group that has no documents.
     */
    private void removeTemporaryItem(TreePath parent) {
        // Empties the group's child list in parentToChildrenMap in place, under the map's lock,
        // rather than going through remove().
        Verify.argument(parent != null, "parent cannot be null");

        synchronized (parentToChildrenMap) {
            ArrayList paths = (ArrayList) parentToChildrenMap.get(parent);
            
            if (null != paths) {
                // The caller only invokes this when the placeholder is the group's only child, and
                // this check enforces that.
                Verify.state(1 == paths.size() &&
                        paths.get(0) instanceof WatchItemPath);
                paths.clear();
            }
        }
    }

    /**
     * Builds one group path per project. Each gets either an item path per member (with its
     * activity children) or a single placeholder when it has no members.
     */
    private void populateGroups() {
        List groupList = projectManager.getProjects();
        
        // True only in a first-run state: exactly one group, and it has no members. Only then is
        // that group's placeholder shown already expanded.
        boolean initializingGroups = (1 == groupList.size() && 
                0 == ((GroupEntity) groupList.get(0)).getMembers().size()); 
        
        for (Iterator gl = groupList.iterator(); gl.hasNext();) {
            GroupEntity group = (GroupEntity) gl.next();
            TreePath groupPath = createGroup(group);
            List items = group.getMembers();

            if (null == items || 0 == items.size()) {
                createEmptyItemPath(groupPath);
                if (initializingGroups) {                    
                    DisplayAdapter adapter = (DisplayAdapter) groupPath.getData();
                    if (!adapter.isExpanded()) {
                        adapter.setExpanded(true);
                    }
                }
            }
            else {
                for (Iterator il = items.iterator(); il.hasNext();) {
                    MemberEntity member = (MemberEntity) il.next();
                    createItem(groupPath, member);
                }
            }
        }
    }

    /**
     * Creates the item path for a member under its group, clearing the empty-group placeholder
     * first if needed, then adds the member's current activity as children.
     */
    private TreePath createItem(TreePath groupPath, MemberEntity member) {
                
        // The first item ever created hides the tutorial image for good, because the cleared flag
        // is saved to preferences.
        if (showTutorialImage) {
            showTutorialImage = false;
            prefManager.put("dashboard.show.tutorial.image",
                    new Boolean(showTutorialImage));
            prefManager.save();
        }

        TreePath itemPath = null;
        ItemAdapter itemAdapter = new ItemAdapter(projectManager, member);

        List children = getChildrenHelper(groupPath);

        // A sole WatchItemPath child can only be the placeholder; it has to go before the real
        // item is added, or the group would show both.
        if (1 == children.size() && children.get(0) instanceof WatchItemPath) {
            removeTemporaryItem(groupPath);
        }
        
        // The item path is named by the adapter id. handleMemberChangedEvent and
        // handleMemberDeletedEvent later find it by that id.
        itemPath = new TreePath(groupPath, itemAdapter.getId().toString());
        itemPath.setData(itemAdapter);
        add(itemPath);

        // Asks the filter for the activity state of the member's document. It is kept on the
        // adapter so that handleMemberChangedEvent can later diff against it.
        WatchItemActivity activity = activityFilter
                .getActivity((DocumentEntity) member.getContent());

        itemAdapter.setItemActivity(activity);
        List newActivity = activity.getCurrentActivity();
        createActivity(newActivity, itemPath, itemAdapter);
        return itemPath;
    }

    /**
     * Does nothing for a null or empty list. Otherwise it marks the item expandable and adds one
     * child path per activity adapter, named by that adapter's id.
     */
    private void createActivity(List activity, TreePath itemPath,
            ItemAdapter itemAdapter) {
        if (null != activity && activity.size() > 0) {
            itemAdapter.setExpandable(true);
            for (Iterator activityIterator = activity.iterator(); activityIterator
                    .hasNext();) {
                DisplayAdapter activityAdapter = (DisplayAdapter) activityIterator
                        .next();
                TreePath activityPath = new TreePath(itemPath, activityAdapter
                        .getId().toString());
                activityPath.setData(activityAdapter);
                add(activityPath);
            }
        }
    }

    /**
     * Group paths are created with the single-argument TreePath constructor and named by the
     * GroupAdapter id, which findPath matches against project and member group ids.
     */
    private TreePath createGroup(GroupEntity group) {
        GroupAdapter groupAdapter = new GroupAdapter(projectManager, group);
        TreePath groupPath = new TreePath(groupAdapter.getId().toString());
        groupPath.setData(groupAdapter);
        add(groupPath);
        return groupPath;
    }

    /**
     * Concatenates the display names with no separator, so paths named "a1" and "b2" give "a1b2".
     * These names are the adapter id strings.
     */
    protected String setDataTextTransfer(List treePaths) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < treePaths.size(); i++) {
            TreePath treePath = (TreePath) treePaths.get(i);
            buf.append(treePath.getDisplayName());
        }
        return buf.toString();
    }

    /**
     * A newly added project appears as a group holding only its placeholder. Like the first item,
     * it also permanently hides the tutorial image.
     */
    public void handleProjectAddedEvent(ProjectAddedEvent event) {
        if (showTutorialImage) {
            showTutorialImage = false;
            prefManager.put("dashboard.show.tutorial.image",
                    new Boolean(showTutorialImage));
            prefManager.save();
        }
        
        TreePath parent = createGroup(event.getGroup());
                        
        createEmptyItemPath(parent);
    }

    /**
     * The group is located anywhere in the tree by its id string. Removing it takes its children
     * with it.
     */
    public void handleProjectDeletedEvent(ProjectDeletedEvent event) {
        TreePath path = findPath(event.getId().toString());
        remove(path);
    }

    /**
     * Swaps a fresh GroupAdapter onto the existing group path so the changed project data shows
     * without rebuilding the path. If the old adapter had a name update pending, a full refresh
     * follows.
     */
    public void handleProjectChangedEvent(ProjectChangedEvent event) {
        Identifier groupId = event.getGroup().getId();
        
        TreePath path = findPath(groupId.toString());
        Verify.argumentNotNull(path, "Updated project not found in tree.");
        
        GroupAdapter oldAdapter = (GroupAdapter) path.getData();

        // The old adapter is read before the swap because only it carries the pending-name flag.
        GroupAdapter adapter = new GroupAdapter(projectManager, event.getGroup());
        path.setData(adapter);
        
        notifyListeners(new TreeModelChangedEvent(this, path, TreeModelChangedEvent.UPDATED));
        
        if (oldAdapter.isNameUpdatePending()) {
            // The refresh and the selection event run later on the SWT UI thread, after this
            // handler and the UPDATED notification have finished.
            Display.getDefault().asyncExec(new Runnable() {
                
                @Override
                public void run() {
                    menuFactory.createAction("dashboard.refresh", 
                            WatchTreeModel.this).execute();
                    
                    notifyListeners(new TreeModelChangedEvent(this, path, TreeModelChangedEvent.SELECTION_CHANGED));
                    
                }
            });
        }
    }

    /**
     * Expands the member's group, creates its item, and sends a SELECTION_CHANGED event so the
     * view can point at the new entry.
     */
    public void handleMemberAddedEvent(MemberAddedEvent event) {
        MemberEntity member = event.getMember();
        TreePath parent = findPath(member.getGroupId().toString());
        
        // If the parent group is in a collapsed state, expand it.
        GroupAdapter adapter = (GroupAdapter) parent.getData();
        if (!adapter.isExpanded()) {
            adapter.setExpanded(true);
        }
        
        // createItem also removes the group's placeholder when this is its first member.
        TreePath newPath = createItem(parent, member);

        // If the added member has activity, expand it and point the
        // notification at the activity entry of the added document, if any.
        if (getChildren(newPath).size() > 0) {
            ((ItemAdapter) newPath.getData()).setExpanded(true);
            // If one of the new item's activity children refers to the document named in the
            // event, selection moves to that activity entry. Otherwise it stays on the item path.
            DocumentEntity addedDoc = event.getDocument();            
            for (Iterator iter = getChildren(newPath).iterator(); iter.hasNext();) {
                TreePath childPath = (TreePath) iter.next();
                DocumentEntity altDoc = ((ActivityAdapter) childPath.getData()).getDocument();
                if (addedDoc.equals(altDoc)) {
                    newPath = childPath;
                    break;
                }
            }                   
        }
        
        notifyListeners(new TreeModelChangedEvent(this, newPath, TreeModelChangedEvent.SELECTION_CHANGED));               
    }

    /**
     * The member is found anywhere in the tree by its id. If its removal leaves the group empty,
     * the placeholder comes back so the group never shows with no children.
     */
    public void handleMemberDeletedEvent(MemberDeletedEvent event) {
        TreePath path = findPath(event.getId().toString());
        
        if (null != path) {
            TreePath parent = path.getParentPath();
            remove(path);
            
            List children = getChildrenHelper(parent);
            if (0 == children.size()) {
                createEmptyItemPath(parent);
            }
        }
        else {
            // Nothing changes in the tree when the member is unknown; only a warning is logged.
            logger.warn("A Group Member has been deleted but it wasn't found in our tree.  " + 
                    "Member ID: " + event.getId().toString());
        }
    }

    /**
     * Refreshes an existing member's item and reconciles its activity children against the
     * previous activity state, adding, removing or updating only the entries that differ.
     */
    public void handleMemberChangedEvent(MemberChangedEvent event) {
        MemberEntity member = event.getMember();
        Verify.argument(member != null);       
        
        DocumentEntity document = (DocumentEntity) member.getContent();
        Verify.argument(document != null);
    
        // The lookup is in two steps: first the group by id across the tree, then the member among
        // that group's direct children only. A member shown under a different group is not
        // matched.
        TreePath parent = findPath(member.getGroupId().toString());

        // Check that the parent group is displayed in the tree.
        if (parent == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Member [" + member.getLabel() +
                             "] was modified but its group [" +
                             member.getGroup().getLabel() +
                             "] isn't in the tree.");
            }
            return;
        }
       
        // Retrieve the tree path of the member from the parent path.
        TreePath path = findPath(parent, member.getId().toString());

        // Verify that the group member is displayed in the tree.
        if (path == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Member [" + member.getLabel() +
                        "] was modified but its entry [" +
                        member.getGroup().getLabel() +
                        "] isn't in the tree.");
            }
            return;
        }
       
        // The adapter still holds the previous WatchItemActivity at this point; it is read before
        // being overwritten below.
        ItemAdapter itemAdapter = (ItemAdapter) path.getData();

        // Retrieve the latest activity mark changes.
        WatchItemActivity activity = activityFilter.getActivity(document);

        // Get the new activity.
        List newActivity = activity.getCurrentActivity();

        // Get the previous activity.
        WatchItemActivity itemActivity = itemAdapter.getItemActivity();
        
        // Update tree with latest data
        itemAdapter.setMember(member);
        itemAdapter.setItemActivity(activity);
        // The item loses its expand control once the new activity list is empty.
        itemAdapter.setExpandable(newActivity.size() > 0);
        notifyListeners(new TreeModelChangedEvent(this, path, TreeModelChangedEvent.UPDATED));
        
        
        // Update tree with activity changes.
        if (null != itemActivity) {

            // Get the previous activity list.
            List prevActivity = itemActivity.getCurrentActivity();

            // Find the delta.
            ActivityDifference activityDifference = calculateActivityDifference(
                    itemActivity.getCurrentActivity(), newActivity);

            // These lists come from calculateActivityDifference, which matches entries with
            // List.contains, which uses equals on the adapters.
            List addActivity = activityDifference.getActivityToAdd();
            List updateActivity = activityDifference.getActivityToUpdate();
            List removeActivity = activityDifference.getActivityToRemove();

            // Create new activity entries.
            createActivity(addActivity, path, itemAdapter);

            // Remove old activity entries.
            for (Iterator removeIterator = removeActivity.iterator(); removeIterator
                    .hasNext();) {
                // Old entries are located by adapter id among this item's direct children. An
                // entry that is already absent is skipped.
                DisplayAdapter adapter = (DisplayAdapter) removeIterator.next();
                TreePath rmPath = findPath(path, adapter.getId()
                        .toString());
                if (null != rmPath) {
                    remove(rmPath);
                }
            }

            // Update old activity entries.
            for (Iterator updateIterator = updateActivity.iterator(); updateIterator
                    .hasNext();) {
                // Updated entries keep their path; only the adapter data is replaced and an
                // UPDATED event is sent.
                DisplayAdapter adapter = (DisplayAdapter) updateIterator.next();
                TreePath updPath = findPath(path, adapter.getId()
                        .toString());
                if (null != updPath) {
                    updPath.setData(adapter);
                    notifyListeners(new TreeModelChangedEvent(this, updPath, TreeModelChangedEvent.UPDATED));
                }
            }

            // Expand the item if its prev activity was 0 and new activity isnt.
            if (!itemAdapter.isExpanded() && 0 == prevActivity.size()
                    && 0 != addActivity.size()) {
                // The item is expanded only when it went from no activity to some new activity, so
                // an item the user collapsed stays collapsed when its activity merely changes.
                itemAdapter.setExpanded(true);
            }
        }
        else {
            // create the new activity nodes
            createActivity(newActivity, path, itemAdapter);
            // With no previous activity recorded, everything is treated as new and the item is
            // expanded unconditionally.
            itemAdapter.setExpanded(true);
        }
    }

    private boolean documentIsVisible(DocumentEntity document) {
        List files = document.getFiles();
        for (Iterator iter = files.iterator(); iter.hasNext();) {
            FileEntity fileEntity = (FileEntity) iter.next();
            if (fileEntity.isVisible()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Sorts the current entries into update (also present before) and add (new). Previous entries
     * with no current match become removals. For example, previous [A, B] and current [B, C] give
     * update [B], add [C], remove [A].
     */
    private ActivityDifference calculateActivityDifference(List prevActivity,
            List currentActivity) {
        ActivityDifference activityDif = new ActivityDifference();

        for (Iterator iterator = currentActivity.iterator(); iterator.hasNext();) {
            DisplayAdapter adapter = (DisplayAdapter) iterator.next();
            if (prevActivity.contains(adapter)) {
                activityDif.addActivityToUpdate(adapter);
                // Matched entries are deleted from prevActivity, so the list passed in is modified
                // and only the unmatched leftovers remain for the removal pass.
                prevActivity.remove(adapter);
            }
            else {
                activityDif.addNewActivity(adapter);
            }
        }

        for (Iterator prevIterator = prevActivity.iterator(); prevIterator
                .hasNext();) {
            DisplayAdapter adapter = (DisplayAdapter) prevIterator.next();
            activityDif.addActivityToRemove(adapter);
        }

        return activityDif;
    }

    /**
     * Drops are allowed on groups, items, activity entries and placeholder
     * entries, but not on the drag path's parent or on any entry sharing the
     * drag path's parent.
     * 
     * Files are copied. Dashboard items dragged within the tree are moved
     * unless a copy was requested; other dashboard transfers are copied.
     */
    public int dndGetDetailForTarget( TreePath dropPath, List dragPaths, 
            int requestedDetail, TransferData transferData) {

        // The first drag path is used only when it is a local TreePath. Otherwise an empty path
        // stands in, so the parent checks below still have a path to compare against.
        TreePath dragPath = (null != dragPaths 
                && dragPaths.size() > 0 && dragPaths.get(0) instanceof TreePath) ? 
                        (TreePath) dragPaths.get(0) : new TreePath();

        boolean dropAllowed = false;
        
        // A null drop path leaves dropAllowed false. The short-circuit in the next condition then
        // returns DROP_NONE before dropPath is dereferenced.
        if (null != dropPath) {
            dropAllowed =  (dropPath.getData()  instanceof  GroupAdapter  ||
                            dropPath.getData()  instanceof  ItemAdapter   ||                            
                            dropPath.getData()  instanceof ActivityAdapter     ||
                            dropPath.getData() instanceof TempItemAdapter
                            );
        }
                
        // Dropping an item onto its own group, or onto another entry directly under that group, is
        // refused. For example, an item under group G dropped on G or on a sibling item in G gives
        // DROP_NONE.
        if (!dropAllowed || dropPath.equals(dragPath.getParentPath()) ||
            dropPath.getParentPath().equals(dragPath.getParentPath())) {
            return DND.DROP_NONE;
        }
        // File drops from outside are checked before the dashboard format and are always copies.
        FileTransfer fileTransfer = FileTransfer.getInstance();
        if (fileTransfer.isSupportedType(transferData)) {
            return DND.DROP_COPY;
        }
        DashboardTransfer dashboardTransfer = DashboardTransfer.getInstance(appContext);
        if (!dashboardTransfer.isSupportedType(transferData)) {
            return DND.DROP_NONE;
        }
        // Only a local dashboard drag defaults to a move. An explicit copy request is still
        // honoured.
        if (null != dragPaths && dragPaths.size()>0 && dragPaths.get(0) instanceof TreePath) {
            // source is local.
            if(DND.DROP_COPY == requestedDetail) return DND.DROP_COPY;
            
            return DND.DROP_MOVE;
        }
        // Dashboard data without local tree paths can only be copied.
        return DND.DROP_COPY;
    }

    /**
     * Picks the first offered type the dashboard format supports. Failing that, the first one
     * FileTransfer supports; failing both, the current type is kept.
     */
    public TransferData dndGetPreferredDataType(TransferData[] dataTypes, TransferData currentType) {
        Transfer preferredTransfer = DashboardTransfer.getInstance(appContext);
        TransferData dataType;
        for (int i = 0; i < dataTypes.length; i++) {
            dataType = dataTypes[i];
            if (preferredTransfer.isSupportedType(dataType)) {
                return dataType;
            }
        }
        preferredTransfer = FileTransfer.getInstance();
        for (int i = 0; i < dataTypes.length; i++) {
            dataType = dataTypes[i];
            if (preferredTransfer.isSupportedType(dataType)) {
                return dataType;
            }
        }
        return currentType;
    }

    // DOCUMENTS ONLY
    public DocumentEntity[] dndHandleDragSetDataDashboardTransfer(List sourceTreePaths) {
        
        // The result has the same length and order as the source paths. Every source path must
        // hold an ItemAdapter, whose data is cast to DocumentEntity.
        DocumentEntity[] data = new DocumentEntity[sourceTreePaths.size()];
        TreePath treePath;
        ItemAdapter adapter;
        
        int idx = 0;
        for (Iterator iterator = sourceTreePaths.iterator(); iterator.hasNext(); idx++) {
            treePath = (TreePath) iterator.next();
            adapter = (ItemAdapter) treePath.getData();
            
            data[idx] = (DocumentEntity) adapter.getData();
        }
        return data;
    }

    /**
     * This method is called on the drag source when a drop has successfully
     * completed for all targets included in the operation. It is advised to
     * perform any cleanup that is required when a move is performed, such as
     * removing the data that was transferred.
     * 
     * @param sourceTreePaths -
     *            the objects that were dragged.
     * @param detail -
     *            the operation that was the target of this drop. If this is
     *            DND.DROP_MOVE or DND.DROP_TARGET_MOVE then the source data
     *            is removed from its group.
     * @param initiatedInThisApplication -
     *            true if the drag operation originated in this application,
     *            false otherwise.
     */
    public void dndHandleDragFinished(List sourceTreePaths, int detail, boolean initiatedInThisApplication, int handle) {
        // Cleanup happens only for moves started in this application. Copies and drags from
        // elsewhere leave the source group unchanged.
        if (initiatedInThisApplication && ((detail == DND.DROP_MOVE) || (detail == DND.DROP_TARGET_MOVE))) {
            // should only be one element
            TreePath source = (TreePath) sourceTreePaths.get(0);
            DisplayAdapter srcAdapter = (DisplayAdapter) source.getData();
            // The remove action is built for the first dragged adapter with a null controller.
            RemoveDocumentFromGroupAction action = (RemoveDocumentFromGroupAction) 
                    menuFactory.createAction("remove.document.from.group",
                            (DashboardController) null, srcAdapter);
            // Confirmation is turned off because the drag itself already expressed the user's
            // intent.
            action.setConfirmRemoval(false);
            action.execute();
            
        }
    }

    /**
     * Adds the dragged adapter's underlying data to the target group and always reports success.
     */
    public boolean dndHandleDropTextTransfer(TreePath targetPath, String value, Object dragData) {
        // A drop on a group's placeholder entry targets the group itself.
        if (targetPath.getData() instanceof TempItemAdapter) {
                // The placeholder's parent is a group path whose name is the group id, so this
                // lookup yields the stored group path.
                targetPath = findPath(targetPath.getParentPath().getDisplayName());
        }
        
        // The target adapter must be a group's by this point; an item or activity target is passed
        // through unchanged here.
        menuFactory.createAction("add.document.to.group", 
                (DisplayAdapter) targetPath.getData(), 
                ((DisplayAdapter)dragData).getData()).execute();
        return true;
    }

    // DOCUMENTS ONLY
    public boolean dndHandleDropDashboardTransfer(TreePath targetPath, Object dragData) {
        
        // Moves the target up to the owning group: two levels for an activity entry, one for an
        // item or placeholder. Then it expands the group and runs the add-document action with the
        // first dragged element.
        try {
            
            // A drop on an activity entry targets the group containing its item.
            if (targetPath.getData() instanceof ActivityAdapter) {
                // An activity sits under an item, which sits under a group, so the grandparent's
                // name is the group id.
                targetPath = findPath(targetPath.getParentPath().getParentPath().getDisplayName());
            }
            
            else if (targetPath.getData() instanceof TempItemAdapter || 
                       targetPath.getData() instanceof ItemAdapter) {
                // Take the user to the parent project
                targetPath = findPath(targetPath.getParentPath().getDisplayName());
            }
                   
            // A local drag supplies DocumentEntity[] and anything else is treated as FileEntity[].
            // Only index 0 is added in either case.
            Object data; 
            if (dragData instanceof DocumentEntity[]) {
                data = ((DocumentEntity[]) dragData)[0]; // should only be one element
            } else {
                data = ((FileEntity[]) dragData)[0];
            }
    
            // Expand the group if its in a collapsed state.
            if (!((DisplayAdapter) targetPath.getData()).isExpanded()) {
                ((DisplayAdapter) targetPath.getData()).setExpanded(true);
            }
                
            // The action is created with the group adapter as target. Its own success flag becomes
            // the drop result.
            AddDocumentsToGroupAction action = (AddDocumentsToGroupAction) 
                menuFactory.createAction("add.document.to.group", 
                        (DisplayAdapter) targetPath.getData(), 
                        data);
            action.execute();
            
            
            // An IllegalArgumentException from the redirects or the action is handled below. Other
            // exceptions propagate.
            return action.isOperationSuccessful();
        } 
        catch (IllegalArgumentException e) {
            // The failure is logged and shown to the user in a modal error box, and the drop
            // reports false.
            logger.error("Exception adding document to project: " + e.toString(), e);
            NMessageBox msgBox = new NMessageBox(Main.getShell(), SWT.ICON_ERROR | SWT.OK);
            msgBox.setText("Operation Failed");
            msgBox.setMessage("Failed to add document to project.");
            msgBox.open();            
            return false;
        }    
    }

    /**
     * Linear search over every parent key and then its children, returning the first path whose
     * display name matches. Map iteration order decides which match wins if names repeat, and null
     * means no match.
     */
    protected TreePath findPath(String displayName) {
        TreePath parent, child;
        synchronized (parentToChildrenMap) {
            Set keys = parentToChildrenMap.keySet();
            if (null != keys) {
                for (Iterator iter = keys.iterator(); iter.hasNext();) {
                    parent = (TreePath) iter.next();

                    // The root key has no meaningful name, so it is only searched through its
                    // children, which are the group paths.
                    if (!parent.isRoot()) {
                        if (parent.getDisplayName().equals(displayName)) {
                            return parent;
                        }
                    }

                    List children = (List) parentToChildrenMap.get(parent);
                    if (null != children) {
                        for (Iterator iter2 = children.iterator(); iter2.hasNext();) {
                            child = (TreePath) iter2.next();
                            if (child.getDisplayName().equals(displayName)) {
                                return child;
                            }
                        }
                    }
                }
                // Reached when the map has keys but none match; the outer null return covers a
                // null key set.
                return null;
            }
            return null;
        }
    }

    /**
     * Searches only the direct children of the given parent, returning null when the parent has no
     * entry in the map or no child has that name.
     */
    protected TreePath findPath(TreePath parent, String displayName) {
        TreePath p;
        synchronized (parentToChildrenMap) {
            List children = (List) parentToChildrenMap.get(parent);
            if (null != children) {
                for (Iterator iter = children.iterator(); iter.hasNext();) {
                    p = (TreePath) iter.next();
                    if (p.getDisplayName().equals(displayName)) {
                        return p;
                    }
                }
                return null;
            }
            return null;
        }
    }

    /**
     * Redirects the target to the owning group as the dashboard drop does, expands it, and passes
     * the dropped file paths to the add-document action.
     */
    public boolean dndHandleDropFileTransfer(TreePath targetPath, String values[], int detail, int handle) {
        
        try {
            
            if (targetPath.getData() instanceof ActivityAdapter) {
                // A drop on an activity entry targets its item.
                targetPath = findPath(targetPath.getParentPath().getParentPath().getDisplayName());
            }
           
            // After the activity step the path already names the group, so this branch fires only
            // for drops made directly on an item or a placeholder.
            if (targetPath.getData() instanceof TempItemAdapter || 
                    targetPath.getData() instanceof ItemAdapter) {
                // Take the user to the parent project
                targetPath = findPath(targetPath.getParentPath().getDisplayName());
            }
                     
            // Expand the group if its in a collapsed state.
            if (!((DisplayAdapter) targetPath.getData()).isExpanded()) {
                ((DisplayAdapter) targetPath.getData()).setExpanded(true);
            }            
            
            // The whole array of dropped file paths is handed to the action, unlike dashboard
            // drops, which use only the first element.
            menuFactory.createAction("add.document.to.group", 
                    (DisplayAdapter) targetPath.getData(), values).execute(); 
            return true;
        } 
        catch (IllegalArgumentException e) {
            // Same handling as the dashboard drop: log, show an error box, return false.
            logger.error("Exception adding document to project: " + e.toString(), e);
            NMessageBox msgBox = new NMessageBox(Main.getShell(), SWT.ICON_ERROR | SWT.OK);
            msgBox.setText("Operation Failed");
            msgBox.setMessage("Failed to add document to project.");
            msgBox.open();            
            return false;
        }              
    }
    
    /**
     * A null target adds the value as a top-level WatchItemPath; otherwise it becomes a child of
     * the target. The result is always true.
     */
    protected boolean handleAddForTextTransfer(TreePath targetPath, String value) {
        TreePath treePath = null;
        if (targetPath == null) {
            // add as a root when no target path
            treePath = new WatchItemPath(value);
        }
        else {
            treePath = new WatchItemPath(targetPath, value);
        }
        // Uses the single-argument add, as the create methods do for regular entries.
        add(treePath);
        return true;
    }

    /**
     * Exposes the inherited comparator publicly with no change of behaviour.
     */
    public NComparator getComparator() {
        return super.getComparator();
    }
     
}
