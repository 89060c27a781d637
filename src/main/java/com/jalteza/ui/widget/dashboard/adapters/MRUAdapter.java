/*
 * Wraps a recently used file as an entry in a flat dashboard list. Construction with a file keeps
 * its repository and id, and caches a resource-formatted label, a tooltip and the file's
 * timestamp. A null file leaves every field at its default. The icon is looked up lazily and then
 * cached, and entries never expand. A width value is stored only for callers to read back.
 */
package com.jalteza.ui.widget.dashboard.adapters;

import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.FileEntityRepository;
import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.ui.MenuFactory;
import com.jalteza.ui.widget.dashboard.DashboardController;
import com.jalteza.ui.widget.dashboard.DashboardUtility;
import com.jalteza.ui.widget.dashboard.DisplayAdapter;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

public class MRUAdapter implements DisplayAdapter {

    /**
     * Both stay null when the constructor gets null, so getFileEntity, getData and getIcon need a
     * non-null construction argument.
     */
    private FileEntityRepository fileRepository;
    private Identifier fileEntityId;
    /**
     * Starts at -1 and changes only through setWidth; nothing else in the class reads it.
     */
    private int width = -1;

    /**
     * Stays -1 when the adapter was built from null.
     */
    private long timestamp = -1;

    private String displayName = null;
    private String tooltip = null;
    private Image icon = null;

    public MRUAdapter(FileEntity fileEntity) {

        // A null file is accepted and leaves the id, label, tooltip and timestamp unset.
        if (fileEntity != null) {

            this.fileRepository = (FileEntityRepository) fileEntity.getRepository();
            this.fileEntityId = fileEntity.getId();
            this.setDisplayName(fileEntity);
            this.setTooltip(fileEntity);
            this.setTimestamp(fileEntity);
        }
    }

    private void setTimestamp(FileEntity fileEntity) {
        // The file's own timestamp is used for sorting, with no version lookup.
        this.timestamp = fileEntity.getTimestamp();
    }

    private void setTooltip(FileEntity fileEntity) {

        // The e-mail check comes first, so an e-mail gets the e-mail tooltip even when it has a
        // version. Other files get the untracked tooltip when they have no version, and the file
        // tooltip otherwise.
        if (fileEntity.isEmail()) {
            tooltip = Resources
                    .getString(
                            "dashboard.list.recent.tooltip.e-mail",
                            fileEntity);
        }
        else {

            if (fileEntity.getVersion() == null) {
                tooltip = Resources
                        .getString(
                                "dashboard.list.recent.tooltip.file.untracked",
                                fileEntity);
            }
            else {
                tooltip = Resources
                        .getString(
                                "dashboard.list.recent.tooltip.file",
                                fileEntity);
            }
        }
    }

    private void setDisplayName(FileEntity fileEntity) {
        // The label is the resource pattern formatted with the file, computed once here.
        this.displayName = Resources
                .getString("macro.filename.real.hideext", fileEntity);
    }

    /**
     * Looks up the underlying file entity in its repository.
     * 
     * @return
     */
    public FileEntity getFileEntity() {
        return (FileEntity) fileRepository.findById(this.fileEntityId);
    }

    /**
     * Gets the identifier for the underlying file.
     * 
     * @see com.jalteza.ui.widget.dashboard.DisplayAdapter#getId()
     */
    public Identifier getId() {
        return this.fileEntityId;
    }

    /**
     * Generates the to-be-displayed string for the object
     * 
     * @return
     */
    public String getDisplayName() {
        return displayName;
    }

    public String getToolTip() {
        return tooltip;
    }

    /**
     * @see com.jalteza.ui.widget.dashboard.DisplayAdapter#getIcon(com.jalteza.infrastructure.ui.util.ImageCache)
     */
    public Image getIcon(ImageCache imgCache) {

        if (null == icon) {
            // Computed on first use and never cleared, since the file id is fixed once the adapter
            // is constructed.
            icon = DashboardUtility.getIconForFile(imgCache, (FileEntity) this.fileRepository.findById(this.fileEntityId));
        }

        return this.icon;
    }

    /**
     * Gets the timestamp
     * 
     * @see com.jalteza.ui.widget.dashboard.DisplayAdapter#getTimestamp()
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Calls are ignored.
     * 
     * @see com.jalteza.ui.widget.dashboard.DisplayAdapter#setExpanded(boolean)
     */
    public void setExpanded(boolean isExpanded) {
        // Expansion is not tracked for list entries.
        ;
    }

    /**
     * There are no child elements under a MRUAdapter.
     * 
     * @return false
     * 
     * @see com.jalteza.ui.widget.dashboard.DisplayAdapter#isExpanded()
     */
    public boolean isExpanded() {
        return false;
    }

    /**
     * Returns the contained domain object
     * 
     * @see com.jalteza.ui.widget.dashboard.DisplayAdapter#getData()
     */
    public Object getData() {
        return (FileEntity) this.fileRepository.findById(this.fileEntityId);
    }

    /**
     * @see com.jalteza.ui.widget.dashboard.DisplayAdapter#populateActionsMenu(org.eclipse.swt.widgets.Menu,
     *      com.jalteza.ui.widget.dashboard.DashboardController,
     *      com.jalteza.infrastructure.context.Context)
     */
    public void populateActionsMenu(Menu parent, DashboardController controller,
            Context context) {

        MenuFactory menuFactory = (MenuFactory) context.get("menu.factory");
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
     * Calls are ignored.
     * 
     * @see com.jalteza.ui.widget.dashboard.DisplayAdapter#setExpandable(boolean)
     */
    public void setExpandable(boolean isExpandable) {
    }

    /**
     * @return false
     * @see com.jalteza.ui.widget.dashboard.DisplayAdapter#isExpandable()
     */
    public boolean isExpandable() {
        // List entries have no children, so they are never expandable.
        return false;
    }

    /**
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * @param width the width to set
     */
    public void setWidth(int width) {
        // Stored only, for getWidth to return; the adapter itself does not use it.
        this.width = width;
    }
}
