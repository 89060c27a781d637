package com.jalteza.infrastructure.ui.widget;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.work.command.Command;
import com.jalteza.util.Verify;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.NMessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * AbstractAction
 * 
 * Base class for actions
 * 
 */
public abstract class AbstractAction implements Action {
	
	private String name;

	private int accelerator;

	private String description;

	private Image image;
	
	private String imageId;
	
	private ActionExecutor executor;
	
	/**
	 * Shared by every action; created lazily by createReporter and replaceable through
	 * setErrorReporter.
	 */
	private static ErrorReporter errorReporter;
	
	/**
	 * Both arguments must be non-null; Verify rejects a null executor or name before any field is
	 * set.
	 */
	protected AbstractAction(ActionExecutor executor, String name) {
		Verify.argument(executor != null, "executor cannot be null.");
		Verify.argument(name != null, "name cannot be null.");
		
		this.executor = executor;
		this.name = name;
	}
	
	protected AbstractAction(String name) {
		// Each action gets its own DefaultActionExecutor, but all of them share the one static
		// error reporter.
		this(new DefaultActionExecutor(createReporter()), name);
	}

	protected AbstractAction() {
		// An empty name, not null, keeps the non-null rule of getName.
		this(new DefaultActionExecutor(createReporter()), "");
	}
	
	/**
	 * The key is the display name unless a subclass overrides this, so two actions with the same
	 * name share a key.
	 */
	public String getActionKey(){
		return getName();
	}
	
	public String getActionValue(){
		return null;
	}

    /**
     * Creates the reporter only on first use; a reporter already set through setErrorReporter is
     * reused instead.
     */
    private static ErrorReporter createReporter() {
    	if (errorReporter == null) {
    		errorReporter = new DefaultErrorReporter();			
		}
		return errorReporter;
	}
	
	/**
	 * Perform the actual execution of the action.
	 */
	protected abstract void performAction() throws ApplicationException;

	/*
	 * @see Action#execute()
	 */
	public boolean execute() {
		// The result is whatever the executor reports for this action.
		return executor.execute(this);
	}

	/*
	 * @see Action#handleCommandAbort(Command, Throwable)
	 */
	public void handleCommandAbort(final Command command, final Throwable throwable) {
	}

	/*
	 * @see Action#handleCommandCommit(Command, Object)
	 */
	public void handleCommandCommit(final Command command, final Object commandResult) {
	}

	/**
	 * @return the displayable text for this Action.  This method MUST return non-null.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the name of this action.
	 */
	public void setName(final String name) {
		// Unlike the constructor, this setter does not check for null, so callers must keep the
		// getName rule.
		this.name = name;
	}

	/**
	 * @return the SWT keyCode that represents the accelerator for this Action
	 */
	public int getAccelerator() {
		return accelerator;
	}

	/**
	 * Sets the accelerator for this Action
	 * 
	 * @param accelerator the SWT KeyCode that represents the accelerator for this action 
	 */
	public void setAccelerator(int accelerator) {
		this.accelerator = accelerator;
	}

	/**
	 * @return the description in this Action
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the description in this Action
	 * 
	 * @param description the new description of this Action 
	 */
	public void setDescription(final String description) {
		this.description = description;
	}

	/**
	 * @return the image for this Action
	 */
	public Image getImage() {
		return image;
	}

	/**
	 * Sets the image for this Action
	 * 
	 * @param image the image to associate with this Action
	 */
	public void setImage(Image image) {
		this.image = image;
	}
	
	/**
	 * @return the image id, or the image handle if no id was set
	 */
	public String getImageId() {
		if (imageId == null && image != null) {
			// Without an id, the native image handle stands in as the id, e.g. handle 1234 gives
			// "1234".
			return Long.toString(image.surface);
		}
		return imageId;
	}

	/**
	 * Sets the image id for this Action
	 */
	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	/**
	 * @return the executor in use by this Action
	 */
	public ActionExecutor getExecutor() {
		return executor;
	}

	/**
	 * Return whether this action is currently enabled or not.
	 * <P>
	 * Default: <CODE>true</CODE>
	 *
	 * @return whether this action is currently enabled or not.
	 */
	public boolean isEnabled() {
		return true;
	}

	/**
	 * @return the errorReporter
	 */
	public static ErrorReporter getErrorReporter() {
		return errorReporter;
	}

	/**
	 * @param errorReporter the errorReporter to set
	 */
	public static void setErrorReporter(final ErrorReporter errorReporter) {
		AbstractAction.errorReporter = errorReporter;
	}
	
	protected int displayMessageBox(final Composite parent, final int style, final String title, final String message) {
		// Message boxes always open on the composite's shell.
		return displayMessageBox(parent.getShell(), style, title, message);
	}
	
	protected int displayMessageBox(final Shell parent, final int style, final String title, final String message) {
		NMessageBox msgBox = new NMessageBox(parent, style);
		msgBox.setText(title);
		msgBox.setMessage(message);
		return msgBox.open();
	}
}
