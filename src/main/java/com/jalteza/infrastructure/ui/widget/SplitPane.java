package com.jalteza.infrastructure.ui.widget;

import com.jalteza.util.Verify;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Sash;

/**
 * A horizontal or vertical split pane consisting of two controls separated by a sash.
 * The user can reposition the sash dynamically using the mouse.
 */
public class SplitPane extends Composite {
    /** Indicates that the first control is the  one that's auto-scaled. */
    public static final int CONTROL1 = 1;
    /** Indicates that the second control is the  one that's auto-scaled. */
    public static final int CONTROL2 = 2;

    /**
     * Control ctrl1, control ctrl2, sash.
     */
    protected Control control1, control2;
    /**
     * Control ctrl1, control ctrl2, sash.
     */
    protected Sash sash;

    /**
     * Position of the splitter.
     */
    private int splitPosition = -1;

    /**
     * Constant indicating the orientation of this SplitPane.
     */
    private int orientation;
    /**
     * Indicator of which control will auto-resize in the event one
     * of the controls resizes more than the other.
     * Either CONTROL1 or CONTROL2.
     */
    private int resizeControl = SplitPane.CONTROL1;

    /**
     * Creates an instance of a SplitPane.
     * @param parent The parent of this split pane.
     */
    public SplitPane(Composite parent) {
        this(parent, SWT.HORIZONTAL);
    }

    /**
     * Creates an instance of SplitPane with the specified orientation.
     * @param parent The parent of this SplitPane
     * @param style Desired Orientation: SWT.VERTICAL or SWT.HORIZONTAL.
     */
    public SplitPane(Composite parent, int style) {
        super(parent, SWT.NONE);

        Verify
                .argument(
                        style == SWT.VERTICAL || style == SWT.HORIZONTAL,
                        "style must be either SWT.HORIZONTAL or SWT.VERTiCAL");

        // The check above allows only the exact values, so this mask test only picks between them.
        if ((style & SWT.VERTICAL) == SWT.VERTICAL) {
            this.orientation = SWT.VERTICAL;
        } else {
            this.orientation = SWT.HORIZONTAL;
        }

        // Layout runs on every paint, so a pending setSplitterPosition or a drag shows up on the
        // next repaint.
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                layout(true);
            }
        });
    }

    /**
     * Adds the controls to the splitPane. The maxium limit of controls
     * are set to 2.
     * NOTE: Does not check to see if valid composite has been passed in.
     * @param control1 The first control.
     * @param control2 The second control.
     */
    public void addControls(Control control1, Control control2) {
        Verify.argument(control1 != null && control2 != null, "Controls cannot be null");

        this.control1 = control1;
        this.control2 = control2;

        // The preferred sizes become the starting sizes that layout keeps for the control that
        // does not auto-resize.
        control1.setSize(control1.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        control2.setSize(control2.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        control1.setParent(this);
        control2.setParent(this);

        // The sash is left out of the tab order.
        setTabList(new Control[] { control1, control2 });
        {
            // Controls are laid side by side in a horizontal pane, so the divider between them is
            // a vertical sash, and the reverse for a vertical pane.
            sash = new Sash(this, this.orientation == SWT.HORIZONTAL ? SWT.VERTICAL
                    : SWT.HORIZONTAL);
            sash.setSize(sash.computeSize(SWT.DEFAULT, SWT.DEFAULT));

            sash.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    // Only drag events are handled; the final selection on release, whose detail
                    // is not SWT.DRAG, is ignored.
                    if (event.detail == SWT.DRAG) {
                        doDragSash(event);
                    }
                }
            });

        }
    }

    /**
     * Processes a selection event when a user drags the sash.
     * @param e SelectionEvent
     */
    private void doDragSash(SelectionEvent e) {
        assert e != null;

        if (this.orientation == SWT.HORIZONTAL) {
            // diff is the distance from the current sash position to the dragged position. If the
            // sash is at 200 and dragged to 230, control1 grows by 30 and control2 shrinks by 30.
            // The total stays the same, and the next layout moves the sash to the new control1
            // width.
            int diff = e.x - sash.getLocation().x;
            control1.setSize(control1.getSize().x + diff, control1.getSize().y);
            control2.setSize(control2.getSize().x - diff, control2.getSize().y);
        } else {
            int diff = e.y - sash.getLocation().y;
            control1.setSize(control1.getSize().x, control1.getSize().y + diff);
            control2.setSize(control2.getSize().x, control2.getSize().y - diff);
        }
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.swt.widgets.Composite#setLayout(org.eclipse.swt.widgets.Layout)
     */
    public void setLayout(Layout layout) {
        // All positioning is done by layout(boolean) below, so any layout passed in is dropped.
        // checkWidget still enforces SWT's disposed and thread checks.
        checkWidget();
        // ignore
    }

    /**
     * Initiates a layout call on this this view
     * @param changed Whether changed should be layed out or not
     */
    public void layout(boolean changed) {
        // Nothing is placed until addControls has been called.
        if (control1 == null || control2 == null) {
            return;
        }

        Point totalSize = new Point(0, 0);
        totalSize.x = getClientArea().width;
        totalSize.y = getClientArea().height;

        // -1 means no pending request. The request is applied once and then cleared, so later
        // layouts keep the sizes it produced.
        if (splitPosition != -1) {
            if (this.orientation == SWT.HORIZONTAL) {
                if (this.resizeControl == SplitPane.CONTROL1) {
                    // The non-resizing control2 is sized so that control1 ends up at
                    // splitPosition. With a total of 500, a sash of 5 and a position of 200,
                    // control2 becomes 295 and control1 becomes 200.
                    control2.setSize(totalSize.x - splitPosition - sash.getSize().x, control2
                            .getSize().y);
                } else {
                    control1.setSize(splitPosition, control1.getSize().y);
                }

            } else {
                if (this.resizeControl == SplitPane.CONTROL1) {
                    control2.setSize(control2.getSize().x, totalSize.y - splitPosition
                            - sash.getSize().y);
                } else {
                    control1.setSize(control1.getSize().x, splitPosition);
                }
            }
            splitPosition = -1;
        }

        if (this.orientation == SWT.HORIZONTAL) {
            // The auto-resizing control takes all changes in client size. If the width grows from
            // 500 to 600 while control2 stays at 295, control1 goes from 200 to 300.
            if (this.resizeControl == SplitPane.CONTROL1) {
                control1.setBounds(0, 0, totalSize.x - control2.getSize().x - sash.getSize().x,
                        totalSize.y);
                sash.setBounds(control1.getSize().x, 0, sash.getSize().x, totalSize.y);
                control2.setBounds(control1.getSize().x + sash.getSize().x, 0, control2.getSize().x,
                        totalSize.y);
            } else {
                int width = control1.getSize().x;
                control1.setBounds(0, 0, width, totalSize.y);
                sash.setBounds(width, 0, sash.getSize().x, totalSize.y);
                control2.setBounds(width + sash.getSize().x, 0, totalSize.x - sash.getSize().x
                        - control1.getSize().x, totalSize.y);
            }
        } else {
            if (this.resizeControl == SplitPane.CONTROL1) {
                control1.setBounds(0, 0, totalSize.x, totalSize.y - control2.getSize().y
                        - sash.getSize().y);
                sash.setBounds(0, control1.getSize().y, totalSize.x, sash.getSize().y);
                control2.setBounds(0, control1.getSize().y + sash.getSize().y, totalSize.x,
                        control2.getSize().y);
            } else {
                int height = control1.getSize().y;
                control1.setBounds(0, 0, totalSize.x, height);
                sash.setBounds(0, height, totalSize.x, sash.getSize().y);
                control2.setBounds(0, height + sash.getSize().y, totalSize.x, totalSize.y
                        - sash.getSize().y - control1.getSize().y);
            }
        }
    }

    /**
     * Gets the position of the sash between the two controls.
     * @return The sash's position.
     */
    public int getSplitterPosition() {
        // control1 always starts at 0, so its size along the split axis equals the sash offset.
        // This needs addControls to have been called first.
        if (this.orientation == SWT.HORIZONTAL) {
            return control1.getSize().x;
        }
        return control1.getSize().y;
    }

    /**
     * Sets the sash position in this split pane.
     * @param position The splitter position in this case is the position
     * of the sash (after calling layout).
     */
    public void setSplitterPosition(int position) {
        // The bound is the parent's size, not this pane's client area. The value only takes effect
        // on the next layout.
        Verify.argument(position > 0, "Position must be greater than 0");
        if (this.orientation == SWT.HORIZONTAL) {
            Verify.argument(position < this.getParent().getSize().x,
                    "Position must be less than the size of the parent.");
        } else {
            Verify.argument(position < this.getParent().getSize().y,
                    "Position must be less than the size of the parent.");
        }
        splitPosition = position;
    }

    /**
     * Gets the orientation of this split pane.
     * @return The orientation of this split pane. It can be SWT.HORIZONTAL or
     * SWT.VERTICAL.
     */
    public int getOrientation() {
        return this.orientation;
    }

    /**
     * Sets the control to auto-scale.
     * @param control Either CONTROL1 or CONTROL2
     */
    public void setAutoResize(int control) {
        Verify.argument(control == CONTROL1 || control == CONTROL2,
                "Must be either CONTROL1 or CONTROL2");

        // The new choice applies from the next layout onward.
        this.resizeControl = control;
    }
}
