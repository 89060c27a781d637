package com.jalteza.ui.widget.dashboard.event;

import com.jalteza.ui.widget.dashboard.DisplayAdapter;

/**
 * Fired by the dashboard controller when the watch tree or the watch list gains focus.
 */
public class DashboardFocusEvent
{
    private DisplayAdapter adapter;

    public DashboardFocusEvent(DisplayAdapter adapter)
    {
        this.adapter = adapter;
    }

    /**
     * @return the adapter of the selection in the widget that gained focus
     */
    public DisplayAdapter getAdapter()
    {
        return adapter;
    }
}
