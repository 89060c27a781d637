package com.jalteza.ui.widget.versiongraph;

import com.jalteza.infrastructure.ui.widget.Action;

import org.eclipse.swt.graphics.Rectangle;

/**
 * An action drawn as a link on the ActionBar, with the rectangle its label occupies.
 */
public class ActionLink
{
    private final Action action;
    private final Rectangle bounds;

    public ActionLink(Action action, Rectangle bounds)
    {
        this.action = action;
        this.bounds = bounds;
    }

    public Action getAction()
    {
        return action;
    }

    /**
     * @return whether the point lies on the link's label
     */
    public boolean containsPoint(int x, int y)
    {
        return bounds.contains(x, y);
    }
}
