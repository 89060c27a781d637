/*
 * Wraps a group entity as a top-level, expandable node of the dashboard tree. The label and
 * created timestamp come from the entity passed to the constructor. Expansion state and getData
 * instead fetch the group again from its repository by id on each call. Expansion changes go
 * through the project manager rather than a local field, and the arrow icon follows the expansion
 * state it reads back. Groups sort by label with a collator at primary strength, and the two
 * pending flags are plain state that callers set and read.
 */
package com.jalteza.ui.widget.dashboard.adapters;

import com.jalteza.domain.group.GroupEntity;
import com.jalteza.domain.group.GroupEntityRepository;
import com.jalteza.domain.group.ProjectManager;
import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.ui.MenuFactory;
import com.jalteza.ui.widget.dashboard.DashboardController;
import com.jalteza.ui.widget.dashboard.DisplayAdapter;
import com.jalteza.util.Verify;

import java.text.Collator;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

public class GroupAdapter implements DisplayAdapter, Comparable {

    private static final Logger logger = Logger.getLogger(GroupAdapter.class);
    private GroupEntityRepository repository;
    private Identifier id;
    /**
     * The instance given at construction, which getDisplayName and getTimestamp read directly,
     * whereas getGroup asks the repository for its current copy by id.
     */
    private GroupEntity group;
    private ProjectManager projectManager;

    /**
     * Set and cleared only through the accessors at the end of the class; nothing else in the
     * class reads these flags.
     */
    private boolean expansionPending = false;
    private boolean nameUpdatePending = false;

    public GroupAdapter(ProjectManager projectManager, GroupEntity group) {
        Verify.argumentNotNull(projectManager);
        Verify.argumentNotNull(group);
        this.projectManager = projectManager;
        this.group = group;
        this.id = group.getId();
        // The cast throws ClassCastException if the group's repository is not a
        // GroupEntityRepository.
        this.repository = (GroupEntityRepository) group.getRepository();
    }

    private GroupEntity getGroup() {
        // A fresh lookup on every call, so it can return null once the repository no longer holds
        // this id; setExpanded and isExpanded check for that.
        return repository.find(this.id);
    }

    /**
     * @see com.jalteza.ui.widget.dashboard.DisplayAdapter#getId()
     */
    public Identifier getId() {
        return this.id;
    }

    /**
     * @see com.jalteza.ui.widget.dashboard.DisplayAdapter#getDisplayName()
     */
    public String getDisplayName() {
        return this.group.getLabel();
    }

    public String getToolTip() {
        return Resources.getString("dashboard.group.empty.tooltip");
    }

    /**
     * @see com.jalteza.ui.widget.dashboard.DisplayAdapter#getIcon(com.jalteza.infrastructure.ui.util.ImageCache)
     */
    public Image getIcon(ImageCache imgCache) {
        // The arrow follows the stored expansion state; if the group has left the repository,
        // isExpanded returns false and the collapsed arrow is shown.
        if (isExpanded())
            return imgCache.getImage("dashboard_arrow_dwn.gif");
        else
            return imgCache.getImage("dashboard_arrow.gif");
    }

    /**
     * @see com.jalteza.ui.widget.dashboard.DisplayAdapter#getTimestamp()
     */
    public long getTimestamp() {
        return this.group.getCreatedTimestamp();
    }

    /**
     * @see com.jalteza.ui.widget.dashboard.DisplayAdapter#setExpanded(boolean)
     */
    public void setExpanded(boolean isExpanded) {
        GroupEntity group = getGroup();
        // Does nothing for a group that is no longer stored; otherwise the project manager records
        // the change, and isExpanded only reflects it through the stored group.
        if (group != null)
            projectManager.expandProject(this.getGroup(), isExpanded);
    }

    /**
     * @see com.jalteza.ui.widget.dashboard.DisplayAdapter#isExpanded()
     */
    public boolean isExpanded() {
        GroupEntity group = getGroup();
        if (group != null)
            return group.isExpanded();
        else
            return false;
    }

    /**
     * @see com.jalteza.ui.widget.dashboard.DisplayAdapter#getData()
     */
    public Object getData() {
        return getGroup();
    }

    /**
     * @see com.jalteza.ui.widget.dashboard.DisplayAdapter#populateActionsMenu(org.eclipse.swt.widgets.Menu,
     *      com.jalteza.ui.widget.dashboard.DashboardController,
     *      com.jalteza.infrastructure.context.Context)
     */
    public void populateActionsMenu(Menu parent, DashboardController controller,
            Context context) {

        MenuFactory menuFactory = (MenuFactory) context.get("menu.factory");
        // The assert is checked only when assertions are enabled; otherwise a missing factory
        // surfaces as a NullPointerException on the next line.
        assert menuFactory != null;

        menuFactory.populateDashboardActionMenu(parent, controller, this);
    }

    /**
     * @see com.jalteza.ui.widget.dashboard.DisplayAdapter#getContextMenu(org.eclipse.swt.widgets.Composite,
     *      com.jalteza.infrastructure.context.Context,
     *      com.jalteza.ui.widget.dashboard.DashboardController)
     */
    public Menu getContextMenu(Composite parent, Context context,
            DashboardController controller) {

        MenuFactory menuFactory = (MenuFactory) context.get("menu.factory");
        assert menuFactory != null;

        return menuFactory.buildDashboardContextMenu(controller, this);
    }

    /**
     * @see com.jalteza.ui.widget.dashboard.DisplayAdapter#setExpandable(boolean)
     */
    public void setExpandable(boolean isExpandable) {
        // do nothing
    }

    public boolean isExpandable() {
        // Groups are always reported as expandable, whatever setExpandable was given.
        return true;
    }

    /**
     * Compares groups by case-insensitive lexicographical order.
     * 
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object o) {
        assert o instanceof GroupAdapter;
        GroupAdapter group = (GroupAdapter) o;

        String s1 = this.getDisplayName();
        String s2 = group.getDisplayName();

        // A new collator for the default locale is made on each comparison.
        Collator collator = Collator.getInstance();
        // Primary strength ignores case and accent differences, so "Alpha" and "alpha" compare as
        // 0.
        collator.setStrength(Collator.PRIMARY);
        return collator.compare(s1, s2);
    }

    public boolean isExpansionPending() {
        return expansionPending;
    }

    public void setExpansionPending(boolean expansionPending) {
        this.expansionPending = expansionPending;
    }

    public boolean isNameUpdatePending() {
        return nameUpdatePending;
    }

    public void setNameUpdatePending(boolean nameUpdatePending) {
        this.nameUpdatePending = nameUpdatePending;
    }
}
