package com.jalteza.ui.widget.dashboard.event;

/**
 * Listens to focus changes between the dashboard's watch tree and watch list.
 */
public interface DashboardFocusListener
{
    public void focusGained(DashboardFocusEvent e);
}
