package com.jalteza.ui.widget.dashboard.event;

/**
 * Listens to selections in the dashboard's watch tree.
 */
public interface DashboardTreeSelectionListener
{
    public void itemSelected(DashboardTreeSelectionEvent event);
}
