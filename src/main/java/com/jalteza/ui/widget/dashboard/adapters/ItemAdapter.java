/*
 * Wraps a project member, whose content must be a document or a file of a document, as a
 * second-level dashboard tree node. setMember, which the constructor calls, resolves the content
 * to its document and computes the state from it. It then caches the label, tooltip and sort
 * timestamp, all derived from the latest known version of the document's master. The icon is
 * computed lazily from the cached state and kept until the next setMember. Expansion is held
 * locally and pushed to the project manager, and items sort by cached label with a
 * primary-strength collator.
 */
package com.jalteza.ui.widget.dashboard.adapters;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.group.MemberEntity;
import com.jalteza.domain.group.MemberEntityRepository;
import com.jalteza.domain.group.ProjectManager;
import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.ui.MenuFactory;
import com.jalteza.ui.widget.dashboard.DashboardController;
import com.jalteza.ui.widget.dashboard.DashboardUtility;
import com.jalteza.ui.widget.dashboard.DisplayAdapter;
import com.jalteza.ui.widget.dashboard.tree.WatchItemActivity;
import com.jalteza.util.Verify;

import java.text.Collator;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

public class ItemAdapter implements DisplayAdapter, Comparable {

    private static final Logger logger = Logger.getLogger(ItemAdapter.class);

    private MemberEntityRepository repository;
    private ProjectManager projectManager;

    /**
     * Only the id is kept; getMember and getData fetch the current member from the repository on
     * each call.
     */
    private Identifier memberId;

    /**
     * Computed in setMember and not refreshed afterwards, so they can lag behind the member until
     * setMember is called again.
     */
    private String displayName = null;
    private String toolTip = null;
    private Image icon = null;

    /**
     * Stays -1 until setVersionAndState assigns it from the master's latest known version.
     */
    private long timestamp = -1;

    private boolean expandable = false;
    private boolean expanded = false;

    private int state;

    /**
     * Stored and returned for callers; no logic in this class reads it.
     */
    private WatchItemActivity itemActivity;

    /**
     * Creates a new ItemAdapter object.
     * 
     * @param projectManager
     * @param member
     */
    public ItemAdapter(ProjectManager projectManager, MemberEntity member) {
        Verify.argumentNotNull(projectManager);
        Verify.argumentNotNull(member);

        this.projectManager = projectManager;
        this.repository = (MemberEntityRepository) member.getRepository();
        // setMember fills the id, state, label, tooltip and timestamp, so the adapter is usable
        // right after construction.
        setMember(member);
    }

    public MemberEntity getMember() {
        return this.repository.find(memberId);
    }

    public void setMember(MemberEntity member) {
        memberId = member.getId();
        // Clearing the cached icon makes getIcon recompute it for the state set just below.
        icon = null;
        setVersionAndState(member);
    }

    /**
     * Update the version and the state. Set the display names, and tooltips,
     * etc.
     * 
     * @param member
     */
    private void setVersionAndState(MemberEntity member) {

        DocumentEntity document;

        // A FileEntity is resolved to its document; any other content, including null, throws
        // IllegalStateException before any field but memberId changes.
        Object obj = member.getContent();

        if (obj instanceof DocumentEntity) {
            document = (DocumentEntity) obj;
        }
        else if (obj instanceof FileEntity) {
            FileEntity file = (FileEntity) obj;
            document = file.getDocument();
        }
        else {
            throw new IllegalStateException(
                    "Member Entity has invalid content");
        }

        // The member's stored flag overwrites any value set earlier through setExpanded.
        this.expanded = member.isExpanded();

        // This is the master's latest known version, not the document's own, and it drives the
        // label, tooltip, timestamp and icon.
        VersionEntity latestKnown = document.getMaster().getLatestKnownVersion();

        // The state is computed from the document itself and must be assigned before
        // setDisplayName and setToolTip, which both branch on it.
        this.state = DashboardUtility.calculateStateForDocument(document);

        // States STATE_LV_EQUALS_LK_ALTERNATE_* and STATE_OPEN_* are rejected for members.
        Verify.argument(state != DashboardUtility.STATE_LV_EQUALS_LK_ALTERNATE_DONE && state != DashboardUtility.STATE_LV_EQUALS_LK_ALTERNATE_TODO && state != DashboardUtility.STATE_OPEN_LATEST_MASTER_NO_INFO
                && state != DashboardUtility.STATE_OPEN_LATEST_MASTER_HAVE_INFO && state != DashboardUtility.STATE_OPEN_OTHER_MASTER_NO_INFO && state != DashboardUtility.STATE_OPEN_OTHER_MASTER_HAVE_INFO);

        setDisplayName(document, latestKnown);
        setToolTip(document, latestKnown);
        setTimestamp(latestKnown);
    }

    private void setTimestamp(VersionEntity latestKnown) {
        // The sort timestamp of the master's latest known version, not the member's own time.
        timestamp = latestKnown.getSortTimestamp();
    }

    /**
     * @param document
     * @param latestKnown
     */
    private void setDisplayName(DocumentEntity document,
            VersionEntity latestKnown) {

        // The "second." prefix selects the second-level tree resources, while tooltips use the
        // same prefix.
        String preferenceKeyPrefix = "dashboard.tree.second.";

        // In STATE_LV_NO_MASTER_KNOWN the label is the none-known resource formatted with the document, and
        // latestKnown is not used.
        if (state == DashboardUtility.STATE_LV_NO_MASTER_KNOWN) {

            displayName = Resources
                    .getString(
                            "dashboard.tree.second.none-known.label",
                            document);

        }
        else {

            // For every other state, DashboardUtility builds the label from the state and the
            // master's latest known version.
            displayName = DashboardUtility.getDisplayNameForAdapter(
                    state, latestKnown, preferenceKeyPrefix);
        }
    }

    /**
     * @param document
     * @param latestKnown
     */
    private void setToolTip(DocumentEntity document, VersionEntity latestKnown) {

        String preferenceKeyPrefix = "dashboard.tree.second.";

        // Follows the same STATE_LV_NO_MASTER_KNOWN rule as setDisplayName, using the tooltip key.
        if (state == DashboardUtility.STATE_LV_NO_MASTER_KNOWN) {

            toolTip = Resources
                    .getString(
                            "dashboard.tree.second.none-known.tooltip",
                            document);

        }
        else {

            toolTip = DashboardUtility.getToolTipForAdapter(state, latestKnown,
                    preferenceKeyPrefix);
        }

    }

    public String getDisplayName() {
        return displayName;
    }

    public String getToolTip() {
        return toolTip;
    }

    public Image getIcon(ImageCache imgCache) {

        // setMember clears the cached icon, so it is recomputed for the new state.
        if (null == icon) {

            // If the member is gone, null is returned and nothing is cached, so a later call tries
            // again.
            MemberEntity member = this.repository.find(memberId);
            if (member == null)
                return null;

            DocumentEntity document;

            Object obj = member.getContent();

            if (obj instanceof DocumentEntity) {
                document = (DocumentEntity) obj;
            }
            else if (obj instanceof FileEntity) {
                FileEntity file = (FileEntity) obj;
                document = file.getDocument();
            }
            else {
                throw new IllegalStateException(
                        "Member Entity has invalid content");
            }

            // This resolves the content as setVersionAndState does but reads the repository's
            // current member, while the state used is the cached one.
            VersionEntity latestKnown = document.getMaster()
                    .getLatestKnownVersion();

            icon = DashboardUtility.getIconForAdapter(imgCache,
                    this.state, latestKnown);
        }

        return icon;
    }

    public Identifier getId() {
        return this.memberId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setExpanded(boolean isExpanded) {
        // The local flag is set first, so isExpanded reflects the call even when the member can no
        // longer be found.
        this.expanded = isExpanded;
        MemberEntity member = this.getMember();
        if (member != null)
            projectManager.expandProjectMember(member, this.expanded);
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public void setExpandable(boolean isExpandable) {
        // Only stored; isExpandable returns it and nothing else here reads it.
        this.expandable = isExpandable;
    }

    public boolean isExpandable() {
        return this.expandable;
    }

    public Object getData() {
        MemberEntity member = this.getMember();
        // Returns the member's content, a document or a file, not the member itself.
        if (member != null)
            return member.getContent();
        else
            return null;
    }

    public WatchItemActivity getItemActivity() {
        return itemActivity;
    }

    public void setItemActivity(WatchItemActivity itemActivity) {
        this.itemActivity = itemActivity;
    }

    public void populateActionsMenu(Menu parent, DashboardController controller,
            Context context) {

        MenuFactory menuFactory = (MenuFactory) context.get("menu.factory");
        assert menuFactory != null;

        menuFactory.populateDashboardActionMenu(parent, controller, this);

    }

    public Menu getContextMenu(Composite parent, Context context,
            DashboardController controller) {

        MenuFactory menuFactory = (MenuFactory) context.get("menu.factory");
        assert menuFactory != null;

        return menuFactory.buildDashboardContextMenu(controller, this);
    }

    /**
     * @see com.jalteza.ui.widget.dashboard.DisplayAdapter#getState()
     */
    public int getState() {
        return this.state;
    }

    /**
     * Compares items by case-insensitive lexicographical order.
     * 
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object o) {
        assert o instanceof ItemAdapter;
        ItemAdapter item = (ItemAdapter) o;

        // Compares the cached labels; primary strength ignores case and accents, so "Report" and
        // "report" compare as 0.
        String s1 = this.getDisplayName();
        String s2 = item.getDisplayName();

        Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        return collator.compare(s1, s2);
    }
}
