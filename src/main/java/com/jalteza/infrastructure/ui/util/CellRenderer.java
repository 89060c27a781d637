/*
 * Supplies a cell's text, image, image size and tooltip, each computed from the element passed.
 */
package com.jalteza.infrastructure.ui.util;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public interface CellRenderer {

    public String toString(Object element);

    public Image toImage(Object element);

    public Point getImageSize(Object element);

    public String getToolTip(Object element);

}
