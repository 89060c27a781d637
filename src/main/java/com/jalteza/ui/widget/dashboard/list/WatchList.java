package com.jalteza.ui.widget.dashboard.list;

import com.jalteza.application.ApplicationContext;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.infrastructure.ui.widget.NList;
import com.jalteza.ui.widget.dashboard.DashboardController;
import com.jalteza.ui.widget.dashboard.DashboardTransfer;
import com.jalteza.ui.widget.dashboard.DashboardUtility;
import com.jalteza.ui.widget.dashboard.DisplayAdapter;
import com.jalteza.ui.widget.dashboard.adapters.MRUAdapter;
import com.jalteza.ui.widget.dashboard.adapters.TempMRUAdapter;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;

/**
 * The dashboard's recent-activity list: a single-selection list of the recent documents of a
 * WatchListModel. Each item's data is its MRUAdapter. A recent document can be dragged onto the
 * watch tree, which adds it to a group.
 */
public class WatchList extends NList
{
    private DashboardController controller;

    public WatchList(Composite parent, DashboardController controller, ApplicationContext appContext,
            int style, WatchListModel listModel)
    {
        super(parent, style | SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL, listModel);
        this.controller = controller;

        final DashboardTransfer dashboardXfer = DashboardTransfer.getInstance(appContext);
        DragSource source = new DragSource(this, DND.DROP_COPY | DND.DROP_DEFAULT);
        source.setTransfer(new Transfer[] { dashboardXfer });
        source.addDragListener(new DragSourceAdapter() {
            public void dragStart(DragSourceEvent event)
            {
                TableItem[] items = getSelection();
                // Only a recent document can be dragged, never the placeholder row.
                event.doit = items.length > 0 && !(items[0].getData() instanceof TempMRUAdapter);
                if (event.doit && null != WatchList.this.controller)
                {
                    List selection = new ArrayList();
                    selection.add(items[0]);
                    WatchList.this.controller.setDragSelection(selection);
                }
            }

            public void dragSetData(DragSourceEvent event)
            {
                if (dashboardXfer.isSupportedType(event.dataType))
                {
                    MRUAdapter adapter = (MRUAdapter) getSingleSelection().getData();
                    event.data = new FileEntity[] { adapter.getFileEntity() };
                }
            }
        });

        // The list starts with its first row selected, so there is always a single selection.
        if (getItemCount() > 0)
        {
            setSelection(0);
        }
    }

    /**
     * @return the selected item; with nothing selected, the first row is selected and returned
     */
    public TableItem getSingleSelection()
    {
        if (0 == getSelectionCount() && getItemCount() > 0)
        {
            setSelection(0);
        }
        TableItem[] items = getSelection();
        Verify.state(items.length != 0);
        return items[0];
    }

    /**
     * Builds an XML rendering of the list for testing, like WatchTree.getTestRendering.
     */
    public String getTestRendering()
    {
        StringBuffer model = new StringBuffer("<watchList>");
        TableItem[] items = getItems();
        TableItem[] selection = getSelection();
        for (int i = 0; i < items.length; i++)
        {
            DisplayAdapter adapter = (DisplayAdapter) items[i].getData();
            model.append("<item label=\"" + items[i].getText() + "\" tooltip=\""
                    + DashboardUtility.convertNewLineToBreak(adapter.getToolTip()) + "\"");
            if (selection.length > 0 && items[i].equals(selection[0]))
            {
                model.append(" selected=\"true\"");
            }
            model.append(" />");
        }
        model.append("</watchList>");
        return model.toString();
    }
}
