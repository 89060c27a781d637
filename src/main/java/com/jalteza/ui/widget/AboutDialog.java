/*
 * Shows a borderless, always-on-top dialog that paints a supplied image and draws version, build,
 * license and URL lines over it. computeSize makes the dialog exactly the image's size. Each paint
 * runs writeText, which stores the URL text bounds in urlBox; the mouse listeners added by open
 * read urlBox to switch to the hand cursor and start browsing. A right-button release with Ctrl
 * and Alt held runs the BeanShell action instead. The dialog closes when it loses activation or on
 * any mouse release, and its dispose listener frees the hand cursor and the text box image.
 */
package com.jalteza.ui.widget;

import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.ui.util.SWTUtils;
import com.jalteza.infrastructure.ui.widget.Action;
import com.jalteza.infrastructure.ui.widget.NDialog;
import com.jalteza.ui.action.BrowseToURLAction;
import com.jalteza.util.ProductVersion;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class AboutDialog extends NDialog {

	private static final int VERTICAL_SPACING = 0;
	private static final int HORIZONTAL_SPACING = 2;

	private static final int HORIZONTAL_MARGIN = 5;
	private static final int VERTICAL_MARGIN = 5;

	private static final int FONT_SIZE = 11;
	private static final Point TEXT_BOX_POSITION = new Point(15,90);

	/**
	 * Resource strings are looked up once, when each dialog instance is created.
	 */
	private String VERSION_TITLE = Resources.getString("aboutdialog.version.label");
	private String BUILD_TITLE = Resources.getString("aboutdialog.build.label");
	private String LICENSE_TITLE = Resources.getString("aboutdialog.expiration");
	private String URL_TITLE = Resources.getString("aboutdialog.url");
	private String FONT_NAME = Resources.getString("aboutdialog.font");

	private Image image;
	private Rectangle urlBox;
	private Cursor handCursor;
	private Action beanshellAction;
	private Action browseToURLAction;
	private ProductVersion version;
	private Image textBox;

	public AboutDialog(Composite cmp, Image dialogImage, Action beanShellAction){
		super (cmp, SWT.NO_FOCUS | SWT.ON_TOP | SWT.NO_TRIM);
		// Created here and freed only by the dispose listener below.
		handCursor = new Cursor(Display.getDefault(), SWT.CURSOR_HAND);
		setText(Resources.getString("aboutdialog.title"));
		this.image = dialogImage;
		this.beanshellAction = beanShellAction;
		this.browseToURLAction = new BrowseToURLAction(URL_TITLE);
		version = new ProductVersion();
		addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					handCursor.dispose();
					if (textBox != null) textBox.dispose();
				}
		});

		addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e){
					e.gc.drawImage(image, 0, 0);

					// A new font is created and disposed on every paint rather than kept as a
					// field.
					Font font = Resources.createFont(getDisplay(), FONT_NAME, FONT_SIZE, SWT.NORMAL);
					e.gc.setFont(font);
					writeText(e.gc);
					urlBox.x += TEXT_BOX_POSITION.x;
					urlBox.y += TEXT_BOX_POSITION.y;

					font.dispose();
				}
			});

		addShellListener (new ShellAdapter() {
				public void shellDeactivated(ShellEvent e) {
					close();
				}
			});

		addMouseListener (new MouseAdapter() {
				public void mouseUp(MouseEvent e) {
					close();
				}
			});

	}


	/**
	 * Draws four lines in white from the text box position plus margins. With position (15,90),
	 * margin 5 and a line height of 14, lines start at (20,95), (20,109), (20,123) and (20,137).
	 * The version and build values both start right after the version label's width plus spacing,
	 * so they line up in one column.
	 */
	private void writeText(GC gc) {
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		int x = TEXT_BOX_POSITION.x + HORIZONTAL_MARGIN;
		int y = TEXT_BOX_POSITION.y + VERTICAL_MARGIN;
		int vertDist = VERTICAL_SPACING;

		vertDist += gc.textExtent(VERSION_TITLE).y;
		gc.drawText(VERSION_TITLE, x, y, true);
		gc.drawText(version.getVersionNumberAsString(), x + gc.textExtent(VERSION_TITLE).x + HORIZONTAL_SPACING, y, true);

		y += vertDist;
		gc.drawText(BUILD_TITLE, x, y, true);
		gc.drawText(version.getBuildNumberAsString(), x + gc.textExtent(VERSION_TITLE).x + HORIZONTAL_SPACING, y, true);

		y += vertDist;
		gc.drawText(LICENSE_TITLE, x, y, true);

		y += vertDist;
		gc.drawText(URL_TITLE, x, y, true);
		// Underlines the URL 2 pixels above the bottom of its text extent, spanning its full
		// width.
		gc.drawLine(x, y + gc.textExtent(URL_TITLE).y - 2, x + gc.textExtent(URL_TITLE).x, y + gc.textExtent(URL_TITLE).y - 2);

		urlBox = new Rectangle(x, y, gc.textExtent(URL_TITLE).x + 1, gc.textExtent(URL_TITLE).y);
	}


	/**
	 * Width is the widest of the four lines plus both margins; height is both margins plus four
	 * line heights. Example: label 60, spacing 2, version value 40 gives 102; build value 30 gives
	 * 92; license 80; URL 90; width 102 + 10 = 112, and with line height 14 the height is 10 + 56
	 * = 66.
	 */
	private Point calculateTextBoxSize(GC gc) {
		Point size = new Point(0,0);
		int versionNumber = gc.textExtent(VERSION_TITLE).x + HORIZONTAL_SPACING + gc.textExtent(version.getVersionNumberAsString()).x;
		int buildNumber = gc.textExtent(VERSION_TITLE).x + HORIZONTAL_SPACING + gc.textExtent(version.getBuildNumberAsString()).x;
		int licenseExpiration = gc.textExtent(LICENSE_TITLE).x;
		int url = gc.textExtent(URL_TITLE).x;

		size.x = Math.max(versionNumber, buildNumber);
		size.x = Math.max(size.x, licenseExpiration);
		size.x = Math.max(size.x, url);

		size.x += 2 * HORIZONTAL_MARGIN;

		size.y = 2 * VERTICAL_MARGIN;
		size.y += gc.textExtent(VERSION_TITLE).y * 4;

		return size;
	}


	/**
	 * Builds an 8-bit image of the calculated size with every pixel set to one palette index and a
	 * single alpha value applied to the whole image.
	 */
	private Image createTextBox(GC gc) {
		Point size = calculateTextBoxSize(gc);

		PaletteData pData = new PaletteData(63, 63, 63);
		ImageData data = new ImageData(size.x, size.y, 8, pData);

		for (int i=0; i < data.data.length; i++) {
			data.data[i] = 63;
		}

		data.alpha = 160;

		Image textBox = new Image(getDisplay(), data);
		textBox.type = SWT.BITMAP;
		return textBox;
	}

	/**
	 * The size hints are ignored; the dialog always matches the image's bounds.
	 */
	public Point computeSize(int wHint, int hHint, boolean changed){
		Rectangle rect = image.getBounds();
		return new Point(rect.width, rect.height);
	}

	public void open(){

		// Added in open rather than the constructor, so these handlers exist only once the dialog
		// has been opened.
		addMouseListener(new MouseAdapter() {
				public void mouseUp(MouseEvent e) {
					// The Ctrl+Alt right-click check comes first, so that combination never
					// triggers browsing even over the URL.
					if (e.button == SWTUtils.MOUSE_RIGHT_BUTTON && (e.stateMask & SWT.CTRL) == SWT.CTRL && (e.stateMask & SWT.ALT) == SWT.ALT) {
						beanshellAction.execute();
					}
					else if (urlBox.contains(TEXT_BOX_POSITION.x + e.x,  TEXT_BOX_POSITION.y + e.y)){
						browseToURLAction.execute();
					}
				}
		});

		addMouseMoveListener(new MouseMoveListener() {
				public void mouseMove(MouseEvent e) {
					if (urlBox.contains(TEXT_BOX_POSITION.x + e.x,  TEXT_BOX_POSITION.y + e.y)) {
						setCursor(handCursor);
					}
					else {
						setCursor(null);
					}
				}
			});


		// pack applies computeSize so the shell takes the image size before it is shown.
		pack();
		super.open();
	}




}
