package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.StageFileException;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.integration.ui.Selectable;
import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.infrastructure.ui.Viewable;
import com.jalteza.infrastructure.ui.exception.ActionException;
import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.widget.SmartMessageBox;

import org.apache.log4j.Logger;

/**
 * An action that Preserves or Unpreserves a Document version by invoking the Preserve or
 * Unpreserve Command.
 *
 * This class also implements a Selectable Interface and is instantiated with
 * useCheckedInterface set to true for use in a Selectable/multi-state context
 *
 * This class also provides an implementation of of the Viewable interface.
 *
 */
public class PreserveUnpreserveAction extends FileAction implements Selectable, Viewable {
    private static final Logger logger = Logger.getLogger(PreserveUnpreserveAction.class);

    private boolean showNameChecked = true;

    private Icon titleIcon;

    /**
     * Constructor that initializes the name and description of the action with the specified
     * fileEntity.
     * @param library the command library which provides the preserve and unpreserve commands
     * @param fileEntity the FileEntity whose version is preserved or unpreserved
     * @param titleIcon the icon that should be associated with message boxes launched by this
     * action
     */
    public PreserveUnpreserveAction(CommandLibrary library, FileEntity fileEntity, Icon titleIcon) {
        super(Resources.getString("nextpagemenu.preserve"), library, fileEntity);
        setDescription(Resources.getString("nextpagemenu.preserve.help"));
        this.titleIcon = titleIcon;
    }

    /**
     * {@inheritDoc}
     */
    public String getActionKey() {
        // Selection is not a stored flag. It is recomputed from the unpreserve command each time,
        // so the key flips to "unpreserve" whenever the version can currently be unpreserved.
        if (isSelected()) {
            return "unpreserve";
        } else {
            return "preserve";
        }
    }

    /**
     * Returns false when no file entity is attached. Otherwise the preserve command's own check
     * decides.
     */
    private boolean canPreserve() {
        FileEntity fileEntity = getFileEntity();
        if (fileEntity == null) {
            return false;
        }
        return getLibrary().getPreserveCommand(fileEntity.getVersion()).canExecute();
    }

    /**
     * Preserved state is inferred from whether the unpreserve command can execute for this
     * version.
     */
    private boolean isPreserved() {
        FileEntity fileEntity = getFileEntity();
        if (fileEntity == null) {
            return false;
        }
        return getLibrary().getUnpreserveCommand(fileEntity.getVersion()).canExecute();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isViewable() {
        if (getFileEntity() == null) {
            return false;
        }
        return true;
    }
    
    /**
     * Returns the name of this Action. If {@link #useCheckedInterface(boolean)} has
     * been called with a value of <code>true</code>, the default value is returned;
     * otherwise, the String is changed depending on the selection state.
     *
     * @return the name of the action
     */
    @Override
    public String getName() {
        // The name changes only after useCheckedInterface(false). With the default of true, the
        // preserve name is shown in both states.
        if (!showNameChecked && isSelected()) {
            return Resources.getString("nextpagemenu.unpreserve");
        }
        return super.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled() {
        // Enabled if either direction is possible. A missing file entity makes both checks false,
        // which disables the action.
        return canPreserve() || isPreserved();
    }

    /**
     * {@inheritDoc}
     */
    protected void performAction() throws ApplicationException {
        FileEntity fileEntityToRefresh = getFileEntity();

        // This assertion runs only with assertions enabled. Otherwise a missing entity fails at
        // getVersion() below.
        assert null != fileEntityToRefresh : "Attempting to execute Preserve/Unpreserve Action with no versions";

        try {
            // State is re-read at execution time, so the branch follows the current preserved
            // state rather than the state when the menu was built.
            if (isSelected()) {
                getLibrary().getUnpreserveCommand(fileEntityToRefresh.getVersion()).execute();
            } else {
                getLibrary().getPreserveCommand(fileEntityToRefresh.getVersion()).execute();
            }
        }
        catch(StageFileException sfe) {
            // A StageFileException is reported in a message box and not rethrown, so the action
            // ends normally.
            ResourceString title = Resources.get("vg.actions.preserve.failure.outlook.not.running.title");
            ResourceString message = Resources.get("vg.actions.preserve.failure.outlook.not.running");
            SmartMessageBox msgBox = new SmartMessageBox(titleIcon, title, message);
            msgBox.open();
        }
        catch (IllegalStateException ise) {
            // Rethrown as ActionException with the original cause attached.
            throw new ActionException("Exception Preserving/Unpreserving version: " + ise.getMessage(), ise);
        }
    }

    /**
     * Specify whether the Action should implement the Selectable interface. If
     * <code>false</code>, then {@link #getName()} returns the unpreserve name
     * while the version is preserved.
     *
     * @param showChecked whether this PreserveUnpreserveAction should keep its default
     * name regardless of the preserved state
     */
    public void useCheckedInterface(boolean showChecked) {
        this.showNameChecked = showChecked;
    }

    /**
     * Returns <code>true</code> if the version to which the action applies
     * is preserved.
     *
     * @return <code>true</code> if the version is selected
     */
    public boolean isSelected() {
        return isPreserved();
    }
}
