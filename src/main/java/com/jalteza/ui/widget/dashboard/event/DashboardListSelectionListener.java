package com.jalteza.ui.widget.dashboard.event;

/**
 * Listens to selections in the dashboard's recent-activity list.
 */
public interface DashboardListSelectionListener
{
    public void itemSelected(DashboardListSelectionEvent event);
}
