/*
 * Extends cell rendering with an image chosen by a node's expansion state.
 */
package com.jalteza.infrastructure.ui.util;

import org.eclipse.swt.graphics.Image;

public interface TreeCellRenderer extends CellRenderer {
    public Image toExpandedImage(Object element, boolean isExpanded);
}
