package com.jalteza.infrastructure.ui.util;

import com.jalteza.util.Verify;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.POINT;
import org.eclipse.swt.internal.win32.RECT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * Frequently used SWT utility methods.
 */
public class SWTUtils {

    /**
     * The Golden Ratio.
     */
    public static final double PHI = 1.618;

    /**
     * Mouse button 1:  left
     */
    public static final int MOUSE_LEFT_BUTTON = 1;

    /**
     * Mouse button 3:  right
     */
    public static final int MOUSE_RIGHT_BUTTON = 3;

    /**
     * The background color of a tab, taken from the system menu color.
     */
    public static final Color TAB_COLOR =
        Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);

    /**
     * The minimum button width.
     */
    public static final int MINIMUM_BUTTON_WIDTH = 70;

    /**
     * Static utility holder; it cannot be instantiated.
     */
    private SWTUtils() {}

    /**
     * Adds two points together and returns the result.
     *
     * @param a first point.
     * @param b second point.
     * @return the addition result.
     */
    public static Point addPoints(final Point a, final Point b) {
        return new Point(a.x + b.x, a.y + b.y);
    }

    /**
     * Gets the bounding rect for a specific text in a specific display.
     *
     * @param display the display.
     * @param text the text.
     * @return the text size.
     */
    public static Point getTextSize(final Display display, final String text) {
        // A temporary GC measures the text in its default font, not in any control's font. It is
        // disposed before returning.
        GC gc = new GC(display);
        Point size = gc.textExtent(text);
        gc.dispose();
        return size;
    }

    /**
     * Gets the value of the width of the character for the specified character
     * and the system font of the display.
     * @param display the display object.
     * @param c the character.
     * @return the width, in pixels, of the specified character.
     */
    public static int getCharWidth(final Display display, final char c) {
        return getCharWidth(display, c, display.getSystemFont());
    }

    /**
     * Gets the value of the width of the character for the specified character
     * and the specified font.
     * @param display the display object.
     * @param c the character.
     * @param font the font to be used.
     * @return the width, in pixels, of the specified character.
     */
    public static int getCharWidth(final Display display, final char c, final Font font) {
        // Only the temporary GC is disposed; the font passed in stays with the caller.
        GC gc = new GC(display);
        gc.setFont(font);
        int width = gc.getCharWidth(c);
        gc.dispose();
        return width;
    }

    /**
     * Converts the location coordinates of the given control into the parent's
     * coordinate system.
     *
     * @param parent parent control.
     * @param child child control.
     * @param location child control location in it's coordinate system.
     * @return the location translated to the parent's coordinate system.
     */
    public static Point convertChildPointToParentCoordinateSystem(
        final Control parent, final Control child, final Point location) {
        // Both locations are in screen coordinates, so their difference is the child's offset
        // inside the parent. E.g. parent at (100,50), child at (130,80) and location (5,5) give
        // (35,35).
        final Point ptParent = getAbsoluteLocation(parent);
        final Point ptChild = getAbsoluteLocation(child);
        return new Point(
            ptChild.x - ptParent.x + location.x,
            ptChild.y - ptParent.y + location.y);
    }

    /**
     * Gets the absolute location of a control to the screen's coordinate
     * system.
     *
     * @param control the control to query.
     * @return the location of the control relative to the screen.
     */
    public static Point getAbsoluteLocation(final Control control) {
        // The location is the top-left of the window rectangle, which includes borders and trim.
        Point point = new Point(0, 0);
        Rectangle rect = SWTUtils.getAbsoluteBounds(control);
        point.x = rect.x;
        point.y = rect.y;
        return point;
    }

    /**
     * Gets the absolute bounds of a control to the screen's coordinate
     * system.
     *
     * @param control the control to query.
     * @return the bounds of the control relative to the screen.
     */
    static public Rectangle getAbsoluteBounds(final Control control) {
        final RECT windowRect = new RECT();
        // Win32 call on the native handle, so this works only with the Windows SWT port. Width is
        // right minus left, e.g. left 10 and right 110 give 100.
        OS.GetWindowRect(control.handle, windowRect);
        final Rectangle rect = new Rectangle(windowRect.left, windowRect.top,
            windowRect.right - windowRect.left,
            windowRect.bottom - windowRect.top);
        return rect;
    }

    /**
     * Gets a rectangle representing the client area of a composite in screen
     * coordinates.
     *
     * @param composite the composite to get the client area for
     * @return the composite's client area in screen coordinates
     */
    public static Rectangle getAbsoluteClientArea(final Composite composite) {
        // POINT starts at (0,0), so ClientToScreen yields the screen position of the client area's
        // top-left corner.
        final POINT ptPoint = new POINT();
        OS.ClientToScreen(composite.handle, ptPoint);
        final RECT rect = new RECT();
        OS.GetClientRect(composite.handle, rect);
        // GetClientRect reports left and top as 0, so right and bottom are the client width and
        // height.
        return new Rectangle(ptPoint.x, ptPoint.y, rect.right, rect.bottom);
    }

    /**
     * Given two controls, determine whether one is a descendant of the other.
     *
     * @param parent some parent composite to search.
     * @param control some control to search for in the parent.
     * @return true if the control is a descendant of the parent, false
     * otherwise.
     */
    public static boolean isDescendent(final Composite parent, final Control control) {
        // Depth-first search of the whole subtree. The parent itself does not count as its own
        // descendant.
        Composite currentParent = parent;
        final Control[] currentChildren = currentParent.getChildren();
        for (int i = 0; i < currentChildren.length; i++) {
            final Control child = currentChildren[i];
            if (child.equals(control)) {
                return true;
            } else if (child instanceof Composite) {
                if (isDescendent((Composite) child, control)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Overlays two images and returns the result.  The passed images are not
     * modified or disposed.  It is the responsibility of the caller to dispose
     * of the returned image.
     *
     * @param baseImage the base image.
     * @param overlay the overlay image.
     * @return a new image that is the result of overlaying the other two.
     *
     * @precondition baseImage != null
     * @precondition overlay != null
     */
    public static Image overlayImage(final Image baseImage, final Image overlay) {
        Verify.argument(baseImage != null && overlay != null,
            "Images must not be null");

        final Rectangle baseImageSize = baseImage.getBounds();
        // Display.getCurrent() is set only on the UI thread, so this must run there.
        final Image resultingImage = new Image(Display.getCurrent(),
            baseImageSize.width, baseImageSize.height);
        final GC gc = new GC(resultingImage);

        // copy original to new image
        gc.drawImage(baseImage, 0, 0);

        // overlay passed image, scaled to the size of the base image
        final Rectangle overlaySize = overlay.getBounds();
        // E.g. an 8x8 overlay drawn on a 16x16 base is doubled so it covers the whole base.
        gc.drawImage(overlay,
            0, 0, overlaySize.width, overlaySize.height,
            0, 0, baseImageSize.width, baseImageSize.height);
        // Only the GC is disposed here; the returned image belongs to the caller.
        gc.dispose();
        return resultingImage;
    }

    /**
     * Resizes the passed image and returns a new, disposable image.  The
     * underlying image is not modified or disposed.
     *
     * @param image image to resize.
     * @param width new image width.
     * @param height new image height.
     * @return a new image.
     */
    public static Image resizeImage(final Image image, final int width, final int height) {
        // Scales through ImageData on the current display. The caller must dispose the new image.
        Image newImage = new Image(
            Display.getCurrent(), image.getImageData().scaledTo(width, height));
        return newImage;
    }
    
    /**
     * Underlines the text in the given label using the passed GC.
     *
     * @param gc a graphics context.
     * @param label the label.
     */
    public static void underline(final GC gc, final Label label) {
        final Rectangle rect = label.getBounds();
        final String text = label.getText();
        final Point extent = gc.textExtent(text);
        // The line runs along the label's bottom pixel row. It spans only the text width, measured
        // in the GC's current font, not the label's full width.
        final int y = rect.y + rect.height - 1;
        gc.drawLine(rect.x, y, rect.x + extent.x, y);
    }

    /**
     * Creates a bold font based on the passed font.
     *
     * @param font the font to base the new font on.
     * @return a new, bold font.
     */
    public static Font createBoldFont(final Font font) {
        Verify.argument(font != null, "font cannot be null.");
        // Only the first FontData is used. Name and height are kept, while any other style, such
        // as italic, is replaced by bold.
        FontData fontData = font.getFontData()[0];
        assert fontData != null;
        return new Font(Display.getCurrent(), fontData.getName(), fontData.getHeight(),
            SWT.BOLD);
    }

    /**
     * Gets the width for the passed button.  The width will never be less than
     * MINIMUM_BUTTON_WIDTH.
     *
     * @param button the button.
     * @return the determined minimum width.
     */
    public static int getButtonWidth(final Button button) {
        // Preferred width from the button's content. E.g. a result of 52 pixels is raised to 70.
        final int buttonWidth =
            button.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
        if (buttonWidth < MINIMUM_BUTTON_WIDTH) {
            return MINIMUM_BUTTON_WIDTH;
        }
        return buttonWidth;
    }

}
