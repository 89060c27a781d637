package org.eclipse.swt.widgets;

/**
 * The program's message box. It lives in SWT's package, so SWT accepts it as a subclass of
 * {@link MessageBox}.
 */
public class NMessageBox extends MessageBox {

	public NMessageBox(Shell parent, int style) {
		super(parent, style);
	}
}
