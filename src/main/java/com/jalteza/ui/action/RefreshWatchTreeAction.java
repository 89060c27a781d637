package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.ui.widget.dashboard.DashboardController;
import com.jalteza.ui.widget.dashboard.tree.WatchTreeModel;
import com.jalteza.util.Verify;

/**
 * AbstractAction that refreshes the watch folder tree.  It first ratifies unratified
 * documents and then reloads the watch folder tree model.
 */
public class RefreshWatchTreeAction extends AbstractAction {

    /** the application context */
    private Context context;

    /** the Dashboard controller for refreshing the watch model */
    private DashboardController controller;

    /** the model to refresh.  If not specified, getWatchModel() from the controller */
    private WatchTreeModel model;

    /**
     * Constructor.
     * 
     * @param context the application context.
     * @param controller the dashboard controller.
     */
    public RefreshWatchTreeAction(Context context, DashboardController controller) {
        // The model stays null here and is taken from the controller on first run.
        super(Resources.getString("dashboard.action.refresh"));
        Verify.argumentNotNull(context);
        Verify.argumentNotNull(controller);
        this.context = context;
        this.controller = controller;
    }

    /**
     * Constructor that takes the model directly instead of the dashboard controller.
     * 
     * @param context the application context
     * @param model the Model to refresh
     */
    public RefreshWatchTreeAction(Context context, WatchTreeModel model) {
        super(Resources.getString("dashboard.action.refresh"));
        Verify.argumentNotNull(context);
        Verify.argumentNotNull(model);
        this.context = context;
        this.model = model;
    }

    /**
     * Perform the action.
     */
    @Override
    protected void performAction() throws ApplicationException {
        // ratify unratified documents
        CommandLibrary library = (CommandLibrary) context.getService(CommandLibrary.class);
        // Ratification runs before the model reloads, so the tree shows the ratified documents. If
        // this throws, the model is not refreshed.
        library.getRatifyUnratifiedDocumentsCommand().execute();
        
        // refresh the model
        if (null == model) {
            // Resolved lazily and kept in the field, so later runs reuse this model. Exactly one
            // of the controller or the model is set by the constructors.
            model = controller.getWatchModel();
        }
        model.refresh();
    }
}
