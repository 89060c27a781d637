package com.jalteza.ui.widget.dashboard.event;

import org.eclipse.swt.widgets.TableItem;

/**
 * Fired by the dashboard controller when an item of the recent-activity list is selected.
 */
public class DashboardListSelectionEvent
{
    private TableItem item;

    public DashboardListSelectionEvent(TableItem item)
    {
        this.item = item;
    }

    /**
     * @return the selected list item; its data is the item's DisplayAdapter
     */
    public TableItem getItem()
    {
        return item;
    }
}
