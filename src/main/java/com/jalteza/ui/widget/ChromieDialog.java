package com.jalteza.ui.widget;

import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.preference.PreferenceValueException;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.infrastructure.ui.util.SWTUtils;
import com.jalteza.infrastructure.ui.util.WindowsImageCache;
import com.jalteza.infrastructure.ui.widget.ImageCanvas;
import com.jalteza.infrastructure.ui.widget.NDialog;
import com.jalteza.infrastructure.ui.widget.StyledTextWithLink;

import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageForwardingDisplay;

/**
 * Modeless, always-on-top dialog that shows an image beside a message, with an OK button and a "do
 * not show again" check box. If the boolean preference under prefKeySuppressDialog is true, no
 * widgets are built and open() shows nothing.
 */
public class ChromieDialog extends NDialog { 
	private static final String CHROMIE_IMAGE_FILE = "chubby_dialogue.gif";
	
	/**
	 * Boxed value stored under the suppression key, because the preference manager's put takes an
	 * Object.
	 */
	private static final Boolean TRUE = new Boolean(true);
	
	private static final int MARGIN = 16;
	private static final int HORIZONTAL_SPACING = 20;
	private static final int VERTICAL_SPACING = 8;
	
	private static final int MAX_DIALOG_WIDTH = 600;
	
	private ImageCache imgCache;
	
	private Button dontShowAgainCheck;
	private String prefKeySuppressDialog;
	private PreferenceManager prefManager;
	
	/**
	 * The constructor always replaces this with a positive width, so -1 is never seen once
	 * construction finishes.
	 */
	private int desiredWidth = (-1);
	
	private String title = null;
	private String strMessage = null;
	private String strOkText;
	private String dontShowAgainText;
	
	private Color bgColor = null;
	
	/**
	 * Creates a dialog that shows a message along with an okay button and a "Do not show this again"
	 * checkbox.
	 * 
	 * @param title		The title for this dialog or null for no title.
	 * @param message	The primary message to display in this dialog.  Must not be null.
	 * @param okbtnText	The text to use for the "OK" button or null to use the default OK button text.
	 * @param donotShowAgainText	The text to use for the "Do not show this message again" checkbox or null to use
	 * 		the default text.
	 * @param imgCache	Image cache to use for loading the Chromie image
	 * @param prefManager	Preferences manager to use for loading/saving preferences
	 * @param prefKeySuppressDialog	The key to look up/save when determining the do not show dialog preference
	 */
	public ChromieDialog(String title, String message, String okbtnText, String donotShowAgainText, ImageCache imgCache, PreferenceManager prefManager, String prefKeySuppressDialog) {
		this(null, title, message, okbtnText, donotShowAgainText, imgCache, prefManager, prefKeySuppressDialog, (-1));
	}
	
	/**
	 * Creates a dialog that shows a message along with an okay button and a "Do not show this again"
	 * checkbox.
	 * 
	 * @param title		The title for this dialog or null for no title.
	 * @param message	The primary message to display in this dialog.  Must not be null.
	 * @param okbtnText	The text to use for the "OK" button or null to use the default OK button text.
	 * @param donotShowAgainText	The text to use for the "Do not show this message again" checkbox or null to use
	 * 		the default text.
	 * @param imgCache	Image cache to use for loading the Chromie image
	 * @param prefManager	Preferences manager to use for loading/saving preferences
	 * @param prefKeySuppressDialog	The key to look up/save when determining the do not show dialog preference
	 * @param desiredWidth	The width to use for this dialog (in pixels) or -1 to use the default width (less than 1 is same as using -1)
	 */
	public ChromieDialog(String title, String message, String okbtnText, String donotShowAgainText, ImageCache imgCache, PreferenceManager prefManager, String prefKeySuppressDialog, int desiredWidth) {
		this(null, title, message, okbtnText, donotShowAgainText, imgCache, prefManager, prefKeySuppressDialog, desiredWidth);
	}
	
	/**
	 * Creates a dialog that shows a message along with an okay button and a "Do not show this again"
	 * checkbox.
	 * 
	 * @param parent	The parent ui component.  Can be null.
	 * @param title		The title for this dialog or null for no title.
	 * @param message	The primary message to display in this dialog.  Must not be null.
	 * @param okbtnText	The text to use for the "OK" button or null to use the default OK button text.
	 * @param donotShowAgainText	The text to use for the "Do not show this message again" checkbox or null to use
	 * 		the default text.
	 * @param imgCache	Image cache to use for loading the Chromie image
	 * @param prefManager	Preferences manager to use for loading/saving preferences
	 * @param prefKeySuppressDialog	The key to look up/save when determining the do not show dialog preference
	 */
	public ChromieDialog(Composite parent, String title, String message, String okbtnText, String donotShowAgainText, ImageCache imgCache, PreferenceManager prefManager, String prefKeySuppressDialog) {
		this(parent, title, message, okbtnText, donotShowAgainText, imgCache, prefManager, prefKeySuppressDialog, (-1));
	}
	
	/**
	 * Creates a dialog that shows a message along with an okay button and a "Do not show this again"
	 * checkbox.
	 * 
	 * @param parent	The parent ui component.  Can be null.
	 * @param title		The title for this dialog or null for no title.
	 * @param message	The primary message to display in this dialog.  Must not be null.
	 * @param okbtnText	The text to use for the "OK" button or null to use the default OK button text.
	 * @param donotShowAgainText	The text to use for the "Do not show this message again" checkbox or null to use
	 * 		the default text.
	 * @param imgCache	Image cache to use for loading the Chromie image
	 * @param prefManager	Preferences manager to use for loading/saving preferences
	 * @param prefKeySuppressDialog	The key to look up/save when determining the do not show dialog preference
	 * @param desiredWidth	The width to use for this dialog (in pixels) or -1 to use the default width (less than 1 is same as using -1)
	 */
	public ChromieDialog(Composite parent, String title, String message, String okbtnText, String donotShowAgainText, ImageCache imgCache, PreferenceManager prefManager, String prefKeySuppressDialog, int desiredWidth) {
		super(parent, (SWT.MODELESS | SWT.DIALOG_TRIM | SWT.ON_TOP));
		assert(null != message) : "Why display a Chromie dialog if we have nothing to show the user?";
		assert(null != imgCache);
		assert(null != prefManager);
		assert(null != prefKeySuppressDialog);
		
		this.title = title;
		this.strMessage = message;
		this.strOkText = okbtnText;
		this.dontShowAgainText = donotShowAgainText;
		this.imgCache = imgCache;
		this.prefManager = prefManager;
		this.prefKeySuppressDialog = prefKeySuppressDialog;
		
		// Zero or negative widths fall back to MAX_DIALOG_WIDTH (600).
		if (desiredWidth > 0) {
			this.desiredWidth = desiredWidth;
		} else {
			this.desiredWidth = MAX_DIALOG_WIDTH;
		}
		
		// Contents must exist before the dispose listener is added. When the dialog is suppressed,
		// bgColor stays null and the listener has nothing to free.
		createContents();
		
		// bgColor is allocated by this dialog with new Color, so this dialog owns it and must
		// release it. Widgets using it as a background are children of this dialog and are
		// disposed with it.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if ((null != bgColor) && !bgColor.isDisposed()) {
					bgColor.dispose();
					bgColor = null;
				}
			}
		});
	}
	
	public void open() {
		// The preference is read again here. A suppressed dialog has no contents, and a preference
		// set after construction also stops the dialog from showing.
		if (!prefManager.getBoolean(prefKeySuppressDialog, false)) {
			super.open();
		}
	}
	
	private void createContents() {
		// When suppressed, nothing is created, so dontShowAgainCheck and bgColor stay null.
		if (!prefManager.getBoolean(prefKeySuppressDialog, false)) {
			if (null != title) {
				setText(title);
			}
			
			setBlockOnOpen(true);
			setBorder(SWT.NONE);
			
			Canvas mainPane = new Canvas(this, SWT.NONE);
			GridLayout layout = new GridLayout(1, false);
			layout.marginHeight = MARGIN;
			layout.marginWidth = MARGIN;
			GridData mainData = new GridData(GridData.FILL_BOTH);
			// Fixes the overall content width. The message width below is derived from the same
			// value.
			mainData.widthHint = desiredWidth;
			mainPane.setLayoutData(mainData);
			mainPane.setLayout(layout);
			
			// The color comes from three integer resources. The dispose listener in the
			// constructor frees it.
			bgColor = new Color(null, Resources.getInt("chubbs.dialog.background.red"), Resources.getInt("chubbs.dialog.background.green"), Resources.getInt("chubbs.dialog.background.blue"));
			mainPane.setBackground(bgColor);
			
			Canvas topPane = new Canvas(mainPane, SWT.NONE);
			GridLayout topLayout = new GridLayout(2, false);
			topLayout.marginHeight = 0;
			topLayout.marginWidth = 0;
			topLayout.horizontalSpacing = HORIZONTAL_SPACING;
			topPane.setLayout(topLayout);
			topPane.setBackground(bgColor);
			
			// This canvas only provides a VERTICAL_SPACING gap between the message row and the
			// buttons. It is painted with bgColor so the gap blends in.
			Canvas spacer = new Canvas(mainPane, SWT.NONE);
			GridData spacerData = new GridData(GridData.FILL_HORIZONTAL);
			spacerData.heightHint = VERTICAL_SPACING;
			spacer.setLayoutData(spacerData);
			spacer.setBackground(bgColor);
			
			Canvas btnPane = new Canvas(mainPane, SWT.NONE);
			GridLayout btnLayout = new GridLayout(1, true);
			btnLayout.marginHeight = 0;
			btnLayout.marginWidth = 0;
			btnPane.setLayout(btnLayout);
			btnPane.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			btnPane.setBackground(bgColor);
			
			// The image must not be null, because its bounds set the message width below.
			Image imgChromie = imgCache.getImage(CHROMIE_IMAGE_FILE);
			
			ImageCanvas chromie = new ImageCanvas(topPane, SWT.NONE, imgChromie);
			chromie.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
			
			StyledTextWithLink message = new StyledTextWithLink(topPane);
			message.setWordWrap(true);
			GridData messageData = new GridData();
			// Width left for the message: desired width, minus image width, both margins and the
			// gap. For example, 600 - 100 (image) - 32 - 20 = 448.
			messageData.widthHint = desiredWidth - imgChromie.getBounds().width - (MARGIN * 2) - HORIZONTAL_SPACING;
			message.setLayoutData(messageData);
			message.setText(strMessage);
			message.setBackground(bgColor);
			
			Button okButton = new Button(btnPane, SWT.NONE);
			if (null != strOkText) {
				okButton.setText(strOkText);
			} else {
				okButton.setText(Resources.getString("global.button.ok"));
			}
			
			GridData buttonData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
			// Gives short labels a minimum width of 70 px so the button does not shrink to fit its
			// text.
			buttonData.widthHint = getButtonSize(okButton);
			okButton.setLayoutData(buttonData);	
			okButton.setFocus();
			okButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Nothing is saved unless the box is ticked. Leaving it clear never resets an
					// earlier true value.
					boolean hide = (dontShowAgainCheck != null) && dontShowAgainCheck.getSelection();
					if (hide) {
						prefManager.put(prefKeySuppressDialog, TRUE);
						prefManager.save();
					}
					
					close();
				}
			});
			
			// Created after the OK button, so it sits below the button in the one-column btnPane.
			dontShowAgainCheck = new Button(btnPane, SWT.CHECK);
			if (null != dontShowAgainText) {
				dontShowAgainCheck.setText(dontShowAgainText);
			} else {
				dontShowAgainCheck.setText(Resources.getString("global.check.dont.show.again"));
			}
			
			GridData dontShowData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
			dontShowAgainCheck.setLayoutData(dontShowData);
			dontShowAgainCheck.setBackground(bgColor);
			
			// Sizes the shell to the width hints set above.
			pack();
		}
	}
	
	/**
	 * Preferred button width, but never less than 70. A computed 52 gives 70; a computed 90 stays
	 * 90.
	 */
	private int getButtonSize(Button button) {
		Point size = button.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		
		if (size.x < SWTUtils.MINIMUM_BUTTON_WIDTH) {
			return SWTUtils.MINIMUM_BUTTON_WIDTH;
		} else {
			return size.x;
		}
	}
	
	/**
	 * Manual test harness. The stub preference manager returns false or null for every getter, so
	 * the dialog is never suppressed and saving does nothing. The width of 280 exercises the
	 * narrow layout.
	 */
	public static void main(String[] args) {
		// A display is created before any widget.
		new MessageForwardingDisplay();
		
		ImageCache imageCache = new WindowsImageCache("/images/", null);
		ChromieDialog dlg = new ChromieDialog(null, "This is a message string that will be very long.  Let's make the line longer and longer and longer.\n\nThis is the second line.", "Okie Dokie", "Do not show message again", imageCache, new PreferenceManager() {
			public Object put(Object key, Object value, boolean verifyOnValidateList) throws PreferenceValueException {
				return null;
			}
			public void validate(Object key, Object value, boolean verifyOnValidateList) throws PreferenceValueException {
			}
			public boolean containsKey(Object key) {
				return false;
			}
			public boolean containsValue(Object value) {
				return false;
			}
			public Object get(Object key) {
				return null;
			}
			public Object get(Object key, Object defaultValue) {
				return null;
			}
			public int getInt(Object key, int defaultValue) {
				return 0;
			}
			public Integer getInteger(Object key) {
				return null;
			}
			public Integer getInteger(Object key, Integer defaultValue) {
				return null;
			}
			public String getString(Object key) {
				return null;
			}
			public String getString(Object key, String defaultValue) {
				return null;
			}
			public boolean getBoolean(Object key) {
				return false;
			}
			public boolean getBoolean(Object key, boolean defaultValue) {
				return false;
			}
			public Object put(Object key, Object value) {
				return null;
			}
			public long getLong(Object key, long defaultValue) {
				return 0;
			}
			public Long getLongObject(Object key) {
				return null;
			}
			public Long getLongObject(Object key, Long defaultValue) {
				return null;
			}
			public Set keySet() {
				return null;
			}
			public Class getRegistrationKey() {
				return null;
			}
			public void initialize(String stackName) {
			}
			public void preStart() {
			}
			public void start() {
			}
			public void preStop() {
			}
			public void stop() {
			}
			public void dispose() {
			}
			public boolean isUninitialized() {
				return false;
			}
			public boolean isInitialized() {
				return false;
			}
			public boolean isPreStarted() {
				return false;
			}
			public boolean isStarted() {
				return false;
			}
			public boolean isPreStopped() {
				return false;
			}
			public boolean isStopped() {
				return false;
			}
			public boolean isDisposed() {
				return false;
			}
			public boolean isOperational() {
				return false;
			}
			public String getStackName() {
				return null;
			}
			public boolean hasBeenInitialized() {
				return false;
			}
			public boolean hasBeenPreStarted() {
				return false;
			}
			public boolean hasBeenStarted() {
				return false;
			}
			public boolean hasBeenPreStopped() {
				return false;
			}
			public boolean hasBeenStopped() {
				return false;
			}
			public void resetToDefaults() {
			}
			public void save() {
			}
			public void save(boolean registerChanged) {
			}
			public void clear() {
			}
			public Object remove(Object key) {
				return null;
			}
		}, "key.that.will.not.be.used", 280);
		
		dlg.open();
	}
}
