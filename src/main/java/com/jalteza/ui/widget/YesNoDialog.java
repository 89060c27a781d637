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
 * A Yes/No dialog. This dialog displays a message string and Yes and No
 * buttons. The default button for this dialog is the No button.
 * 
 * This dialog contains a StyledTextWithLink widget for the message text, and is
 * configurable to hyperlinks. A SelectionListener can be added to listen for
 * selections on the hyperlinks.
 * 
 * If the dialog is created with lines to display, the widest line is used to
 * determine the width of the messages; otherwise the widest message is used.
 * 
 * @see StyledTextWithLink
 * @see NDialog
 */
public class YesNoDialog extends NDialog {

    /**
     * The identifer for the left button.
     */
    public static final int BUTTON_YES = 0;

    /**
     * The identifer for the right button.
     */
    public static final int BUTTON_NO = 1;

    /**
     * Default dialog width.
     */
    private static final int WIDTH = 400;

    /**
     * Indicates which button was selected.
     */
    private int selectedButton = BUTTON_NO;

    /**
     * Message string resource.
     */
    private ResourceString message1;

    /**
     * Text for a second line of a message.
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
     * The text of the Yes pushbutton.
     */
    private String yesButtonText;

    /**
     * The text of the No pushbutton.
     */
    private String noButtonText;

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
     * The Yes button.
     */
    private Button yesButton;

    /**
     * The No button.
     */
    private Button noButton;

    /**
     * Instantiates a new YesNoDialog.
     * 
     * @param titleBarIcon
     *            the icon that shows up in the title bar of the dialog, or
     *            <code>null</code> if the dialog has no icon in the title bar.
     * @param title
     *            The title text of the dialog, <code>null</code> for no title.
     * @param message
     *            The message text to be displayed.
     * @param yesButtonText
     *            The text of the yes pushbutton.
     * @param noButtonText
     *            The text of the no pushbutton.
     */
    public YesNoDialog(Icon titleBarIcon, String title, ResourceString message, String yesButtonText, String noButtonText) {

        // Delegates with message2, line1 and line2 as null, so only message1 and the two buttons
        // are shown.
        this(titleBarIcon, title, message, null, null, null, yesButtonText, noButtonText);
    }

    /**
     * Instantiates a new YesNoDialog.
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
     * @param yesButtonText
     *            The text of the yes pushbutton.
     * @param noButtonText
     *            The text of the no pushbutton.
     */
    public YesNoDialog(Icon titleBarIcon, String title, ResourceString message1, ResourceString message2, ResourceString line1,
            ResourceString line2, String yesButtonText, String noButtonText) {

        // Title-bar trim, modal to its parent, and kept above other windows.
        super(SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL | SWT.ON_TOP);

        // message1 and both button texts are required. Title, icon, message2 and the lines may be
        // null, and each null one is not shown.
        Verify.argument(message1 != null, "message1 cannot be null.");
        Verify.argument(yesButtonText != null, "yesButtonText cannot be null.");
        Verify.argument(noButtonText != null, "noButtonText cannot be null.");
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

        this.yesButtonText = yesButtonText;
        this.noButtonText = noButtonText;

        // Must run last, because it reads every field assigned above.
        createContents();
    }

    /**
     * Add a SelectionListener to listen for clicks on hyperlinks in the dialog.
     * 
     * @param listener
     *            the listener
     */
    public void addSelectionListener(SelectionListener listener) {
        // messageText1 always exists. The other text widgets exist only when their resource was
        // non-null.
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

        // Same null rules as addSelectionListener.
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

        // Children appear top to bottom in creation order: message1, the line block, message2,
        // then the buttons, 15 pixels apart.
        Canvas canvas = new Canvas(this, SWT.NULL);
        canvas.setLayoutData(new GridData(GridData.FILL_BOTH));

        GridLayout layout = new GridLayout(1, false);
        layout.verticalSpacing = 15;
        canvas.setLayout(layout);

        messageText1 = new StyledTextWithLink(canvas, SWT.NO_FOCUS | SWT.WRAP);
        messageText1.setWordWrap(true);
        messageText1.setText(message1);
        messageText1.setBackground(getBackground());

        // Applied only after the widths are measured further down.
        GridData messageText1Data = new GridData(GridData.FILL_BOTH);

        // The lines share a canvas with no margins or spacing, so they stack tightly as one block.
        if (line1 != null || line2 != null) {

            Canvas lineCanvas = new Canvas(canvas, SWT.NULL);
            GridLayout lineLayout = new GridLayout();
            lineLayout.verticalSpacing = 0;
            lineLayout.marginWidth = 0;
            lineLayout.marginHeight = 0;
            lineCanvas.setLayout(lineLayout);

            if (line1 != null) {
                // SINGLE keeps each line on one row, so its preferred width can set the message
                // width.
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

        GridData messageText2Data = new GridData(GridData.FILL_BOTH);

        if (message2 != null) {
            messageText2 = new StyledTextWithLink(canvas, SWT.NO_FOCUS | SWT.WRAP);
            messageText2.setText(message2);
            messageText2.setBackground(getBackground());
        }

        Canvas buttonCanvas = new Canvas(canvas, SWT.NULL);
        // Two equal columns. END and BEGINNING alignment pull Yes and No toward the centre.
        layout = new GridLayout(2, true);
        buttonCanvas.setLayout(layout);
        GridData buttonCavasData = new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_CENTER);
        buttonCanvas.setLayoutData(buttonCavasData);

        yesButton = new Button(buttonCanvas, SWT.NONE);
        yesButton.setText(yesButtonText);
        GridData yesGridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
        // Preferred width, but never under 70 pixels.
        yesGridData.widthHint = getButtonSize(yesButton);
        yesButton.setLayoutData(yesGridData);
        yesButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // If the dialog closes without a button press, selectedButton stays at its initial
                // BUTTON_NO.
                selectedButton = BUTTON_YES;
                close();
            }
        });
        // Arrow keys move focus between Yes and No like Tab.
        yesButton.addTraverseListener(traverseListener);

        noButton = new Button(buttonCanvas, SWT.NONE);
        noButton.setText(noButtonText);
        GridData noGridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
        noGridData.widthHint = getButtonSize(noButton);
        noButton.setLayoutData(noGridData);
        noButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                selectedButton = BUTTON_NO;
                close();
            }
        });
        noButton.addTraverseListener(traverseListener);

        // The widest line sets the message width if any line exists; otherwise the widest message
        // does. For example, lines of 300 and 450 pixels give a width hint of 450.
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
        // Tab cycles only between Yes and No; the text widgets are left out and are also created
        // NO_FOCUS.
        buttonCanvas.setTabList(new Control[] { yesButton, noButton });

        // No is the default, matching the initial selectedButton, so Enter and a plain close give
        // the same answer.
        setDefaultButton(noButton);

        // Packs after the width hints so the size follows the measured widths.
        pack();
    }

    /**
     * Makes the Yes button this dialog's default button.
     */
    public void setDefaultToYes() {
        // Changes only which button Enter triggers; selectedButton still starts as BUTTON_NO.
        setDefaultButton(yesButton);
    }

    /**
     * Returns the length of the longest line.
     */
    private int getLongestLineLength(StyledTextWithLink text1, StyledTextWithLink text2) {
        // Returns WIDTH only when both are null. Text1 alone gives its own width, even below 400,
        // while text2 alone is raised to at least 400.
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

        // Example: a preferred width of 45 gives 70, and 88 gives 88.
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

            // Only the arrow traversals are rewritten; all other traversals pass through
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
