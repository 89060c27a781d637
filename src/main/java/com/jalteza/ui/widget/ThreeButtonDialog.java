package com.jalteza.ui.widget;

import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.util.SWTUtils;
import com.jalteza.infrastructure.ui.widget.NDialog;
import com.jalteza.infrastructure.ui.widget.StyledTextWithLink;
import com.jalteza.util.Verify;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Control;

/**
 * A dialog with three buttons to select from.
 *
 * @see NDialog
 */
public class ThreeButtonDialog extends NDialog {

    /**
     * The identifer for the left button.
     */
    public static final int BUTTON_ONE = 1;

    /**
     * The identifer for the middle button.
     */
    public static final int BUTTON_TWO = 2;

    /**
     * The identifer for the right button.
     */
    public static final int BUTTON_THREE = 3;

    /**
     * Default dialog width.
     */
    private static final int WIDTH = 400;

    /**
     * Indicates which button was selected.
     */
    private int selectedButton = BUTTON_TWO;

    /**
     * Text to display above the lines
     */
    private ResourceString message1;

    /**
     * Text to display below the lines.
     */
    private ResourceString message2;

    /**
     * Text of the first line.
     */
    private ResourceString line1;

    /**
     * Text of the second line.
     */
    private ResourceString line2;

    /**
     * The text of the left button.
     */
    private String buttonOneText;

    /**
     * The text of the middle button.
     */
    private String buttonTwoText;

    /**
     * The text of the right button.
     */
    private String buttonThreeText;

    /**
     * The message text.
     */
    private StyledTextWithLink messageText1;

    /**
     * The first line of text.
     */
    private StyledTextWithLink lineText1;

    /**
     * The second line of text.
     */
    private StyledTextWithLink lineText2;

    /**
     * The second message text.
     */
    private StyledTextWithLink messageText2;

    /**
     * The traverse listener for the buttons.
     */
    private TraverseListener traverseListener = new MyTraverseListener();

    /**
     * The left button.
     */
    private Button buttonOne;

    /**
     * The middle button.
     */
    private Button buttonTwo;

    /**
     * The right button.
     */
    private Button buttonThree;
    
    /**
     * Delegates with message2, line1 and line2 as null, so only message1 and the button row are
     * built. The message width then comes from message1 alone.
     */
    public ThreeButtonDialog(Icon titleBarIcon, String title, ResourceString message, String buttonOneText, String buttonTwoText,
            String buttonThreeText) {

        this(titleBarIcon, title, message, null, null, null, buttonOneText, buttonTwoText, buttonThreeText);
    }

    /**
     * Instantiates a new ThreeButtonDialog.
     * 
     * @param titleBarIcon
     *            the icon that shows up in the title bar of the dialog, or
     *            <code>null</code> if the dialog has no icon in the title bar.
     * @param title
     *            The title text of the dialog, <code>null</code> for no title.
     * @param message1
     *            The message text to be displayed above the line.
     * @param message2
     *            The message text to be displayed below the line.
     * @param line1
     *            Text of the first line
     * @param line2
     *            Text of the second line
     * @param buttonOneText
     *            The text of buttonOne
     * @param buttonTwoText
     *            The text of the buttonTwo
     * @param buttonThreeText
     *            The text of the buttonThree
     */
    public ThreeButtonDialog(Icon titleBarIcon, String title, ResourceString message1, ResourceString message2, ResourceString line1,
            ResourceString line2, String buttonOneText, String buttonTwoText, String buttonThreeText) {

        // Title-bar trim, modal to its parent, and kept above other windows.
        super(SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL | SWT.ON_TOP);

        // message1 and all three button texts are required. Title, icon, message2, line1 and line2
        // may be null, and each null one is simply not shown.
        Verify.argument(message1 != null, "message1 cannot be null.");
        Verify.argument(buttonOneText != null, "yesButtonText cannot be null.");
        Verify.argument(buttonTwoText != null, "yesButtonText cannot be null.");
        Verify.argument(buttonThreeText != null, "noButtonText cannot be null.");
        setBlockOnOpen(true);

        if (title != null) {
            setText(title);
        }
        if (titleBarIcon != null) {
            setImage(titleBarIcon);
        }

        this.message1 = message1;
        this.message2 = message2;

        this.line1 = line1;
        this.line2 = line2;

        this.buttonOneText = buttonOneText;
        this.buttonTwoText = buttonTwoText;
        this.buttonThreeText = buttonThreeText;

        // Must run after every field above is set, because createContents reads message1,
        // message2, the lines and the button texts.
        createContents();
    }

    /**
     * Add a SelectionListener to listen for clicks on hyperlinks in the dialog.
     * 
     * @param listener
     *            the listener
     */
    public void addSelectionListener(SelectionListener listener) {
        // messageText1 always exists after construction. The other text widgets exist only when
        // their resource was non-null, hence the checks.
        messageText1.addSelectionListener(listener);
        if (messageText2 != null) {
            messageText2.addSelectionListener(listener);
        }
        if (lineText1 != null) {
            lineText1.addSelectionListener(listener);
        }
        if (lineText2 != null) {
            lineText2.addSelectionListener(listener);
        }
    }

    /**
     * Remove a SelectionListener from the dialog.
     * 
     * @param listener
     *            the listener
     */
    public void removeSelectionListener(SelectionListener listener) {

        // Same null rules as addSelectionListener, so a listener can be removed from exactly the
        // widgets it was added to.
        messageText1.removeSelectionListener(listener);
        if (messageText2 != null) {
            messageText2.removeSelectionListener(listener);
        }
        if (lineText1 != null) {
            lineText1.removeSelectionListener(listener);
        }
        if (lineText2 != null) {
            lineText2.removeSelectionListener(listener);
        }
    }

    /**
     * Creates the widget contents.
     */
    private void createContents() {

        // GridLayout places children in creation order, so the order below fixes the vertical
        // order: message1, the line block, message2, then the buttons, 15 pixels apart.
        Canvas canvas = new Canvas(this, SWT.NULL);
        canvas.setLayoutData(new GridData(GridData.FILL_BOTH));

        GridLayout layout = new GridLayout(1, false);
        layout.verticalSpacing = 15;
        canvas.setLayout(layout);

        messageText1 = new StyledTextWithLink(canvas, SWT.NO_FOCUS | SWT.WRAP);
        messageText1.setWordWrap(true);
        messageText1.setText(message1);
        messageText1.setBackground(getBackground());

        // The GridData is made now but applied only near the end, because its width depends on
        // line widgets that are not yet measured.
        GridData messageText1Data = new GridData(GridData.FILL_BOTH);

        // Both lines share a canvas with no margins or spacing, so they stack tightly as one block
        // inside the 15-pixel gaps.
        if (line1 != null || line2 != null) {

            Canvas lineCanvas = new Canvas(canvas, SWT.NULL);
            GridLayout lineLayout = new GridLayout();
            lineLayout.verticalSpacing = 0;
            lineLayout.marginWidth = 0;
            lineLayout.marginHeight = 0;
            lineCanvas.setLayout(lineLayout);

            if (line1 != null) {
                // SINGLE keeps each line on one row, so its preferred width is the full line and
                // can drive the message width.
                lineText1 = new StyledTextWithLink(lineCanvas, SWT.NO_FOCUS | SWT.SINGLE);
                lineText1.setText(line1);
                lineText1.setBackground(getBackground());
                lineText1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            }
            if (line2 != null) {
                lineText2 = new StyledTextWithLink(lineCanvas, SWT.NO_FOCUS | SWT.SINGLE);
                lineText2.setText(line2);
                lineText2.setBackground(getBackground());
                lineText2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            }
        }

        // Applied later for the same reason as messageText1Data, and only if message2 exists.
        GridData messageText2Data = new GridData(GridData.FILL_BOTH);

        if (message2 != null) {
            messageText2 = new StyledTextWithLink(canvas, SWT.NO_FOCUS | SWT.WRAP);
            messageText2.setText(message2);
            messageText2.setBackground(getBackground());
        }

        Canvas buttonCanvas = new Canvas(canvas, SWT.NULL);
        // Three equal-width columns. The END, CENTER and BEGINNING alignments below pull the
        // buttons toward the middle column.
        layout = new GridLayout(3, true);
        buttonCanvas.setLayout(layout);
        GridData buttonCavasData = new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_CENTER);
        buttonCanvas.setLayoutData(buttonCavasData);

        buttonOne = new Button(buttonCanvas, SWT.NONE);
        buttonOne.setText(buttonOneText);
        GridData buttonOneGridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
        // Width is the button's preferred width, but never under 70 pixels.
        buttonOneGridData.widthHint = getButtonSize(buttonOne);
        buttonOne.setLayoutData(buttonOneGridData);
        buttonOne.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Each button records its id and closes. If the dialog closes any other way,
                // selectedButton keeps its initial BUTTON_TWO.
                selectedButton = BUTTON_ONE;
                close();
            }
        });
        // One shared listener makes the arrow keys move focus between buttons like Tab.
        buttonOne.addTraverseListener(traverseListener);

        buttonTwo = new Button(buttonCanvas, SWT.NONE);
        buttonTwo.setText(buttonTwoText);
        GridData buttonTwoGridData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
        buttonTwoGridData.widthHint = getButtonSize(buttonTwo);
        buttonTwo.setLayoutData(buttonTwoGridData);
        buttonTwo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                selectedButton = BUTTON_TWO;
                close();
            }
        });
        buttonTwo.addTraverseListener(traverseListener);

        buttonThree = new Button(buttonCanvas, SWT.NONE);
        buttonThree.setText(buttonThreeText);
        GridData buttonThreeGridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
        buttonThreeGridData.widthHint = getButtonSize(buttonThree);
        buttonThree.setLayoutData(buttonThreeGridData);
        buttonThree.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                selectedButton = BUTTON_THREE;
                close();
            }
        });
        buttonThree.addTraverseListener(traverseListener);

        // If any line exists, the widest line sets the message width; otherwise the widest message
        // does. For example, lines of 320 and 510 pixels give messages a width hint of 510.
        int maxWidth = getLongestLineLength(lineText1, lineText2);
        if (lineText1 == null && lineText2 == null) {
            maxWidth = getLongestLineLength(messageText1, messageText2);
        }
        messageText1Data.widthHint = maxWidth;
        messageText1.setLayoutData(messageText1Data);

        if (messageText2 != null) {
            messageText2Data.widthHint = maxWidth;
            messageText2.setLayoutData(messageText2Data);
        }

        // Control the tabbing order of the containers.
        canvas.setTabList(new Control[] { buttonCanvas });
        // The outer tab list holds only the button canvas, so Tab cycles only through the three
        // buttons, left to right.
        buttonCanvas.setTabList(new Control[] { buttonOne, buttonTwo, buttonThree });

        // Matches the initial selectedButton, so Enter and a plain close both report BUTTON_TWO
        // unless a caller changes the default.
        setDefaultButton(buttonTwo);

        // Packs after the width hints are set, so the dialog size follows the measured widths.
        pack();
    }

    /**
     * Sets this dialog's default button.
     * 
     * @param button
     *            The id of the button to be the dialog's default button.
     */
    public void setDefaultButton(int button) {
        // Only the three button ids are accepted; any other value fails Verify.state before the
        // switch.
        Verify.state(button == BUTTON_ONE || button == BUTTON_TWO || button == BUTTON_THREE);
        switch (button) {
            case BUTTON_ONE:
                setDefaultButton(buttonOne);
                break;
            case BUTTON_TWO:
                setDefaultButton(buttonTwo);
                break;
            case BUTTON_THREE:
                setDefaultButton(buttonThree);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the length of the longest line.
     */
    private int getLongestLineLength(StyledTextWithLink text1, StyledTextWithLink text2) {
        // Returns WIDTH only when both widgets are null. Example: text1 at 250 and no text2 gives
        // 250, but no text1 and text2 at 300 gives max(400, 300) = 400.
        int width = WIDTH;

        if (text1 != null) {
            // SWT.DEFAULT asks for the preferred size; true discards cached sizes.
            width = text1.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x;
        }

        if (text2 != null) {
            width = Math.max(width, text2.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
        }

        return width;
    }

    /**
     * Returns the button selected by the user.
     * 
     * @return Value corresponding to the selected button.
     */
    public int getSelectedButton() {
        return selectedButton;
    }

    /**
     * Returns the preferred width of the button, but at least 70 pixels.
     * 
     * @param button
     *            The button to measure.
     */
    private int getButtonSize(Button button) {
        // Example: a preferred width of 40 gives 70, and 95 gives 95.
        Point size = button.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        if (size.x < SWTUtils.MINIMUM_BUTTON_WIDTH) {
            return SWTUtils.MINIMUM_BUTTON_WIDTH;
        } else {
            return size.x;
        }
    }
    /**
     * Custom traverse listener that lets the arrow keys move focus between
     * the buttons like the tab key.
     */
    private class MyTraverseListener implements TraverseListener {

        /**
         * {@inheritDoc}
         */
        public void keyTraversed(TraverseEvent e) {

            // Only the arrow traversals are rewritten. Escape, Return and Tab pass through
            // unchanged.
            switch (e.detail) {

                case SWT.TRAVERSE_ARROW_PREVIOUS:
                    e.detail = SWT.TRAVERSE_TAB_PREVIOUS;
                    break;

                case SWT.TRAVERSE_ARROW_NEXT:
                    e.detail = SWT.TRAVERSE_TAB_NEXT;
                    break;
                default:
                    break;
            }
        }
    }
}
