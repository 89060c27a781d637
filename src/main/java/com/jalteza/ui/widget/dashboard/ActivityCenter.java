package com.jalteza.ui.widget.dashboard;

import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.infrastructure.ui.widget.Action;
import com.jalteza.infrastructure.ui.widget.NFlatButton;
import com.jalteza.ui.widget.dashboard.button.DashboardFlatButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A class providing access to button widgets which can be used to facilitate user
 * actions on first class domain objects (NxP documents and smart folders). The 
 * widget is also used to convey descriptive information and instructions to the user
 * in support of various actions.<p> 
 */
public class ActivityCenter extends Canvas 
{
	/** Key used to get version history button */
	public static final String BUTTON_ID_VIEW_HISTORY = "btnViewVG";
	/** Key used to get send document button */
	public static final String BUTTON_ID_SEND_DOCUMENT = "btnSendDocument";
	/** Key used to get add document button */
	public static final String BUTTON_ID_ADD_DOCUMENT = "addDocumentButton";
	/** Key used to get invite button */
	public static final String BUTTON_ID_INVITE = "btnInvite";
	
	/**
	 * Background image is tiled across the full width when painting, and its height fixes the
	 * preferred height in computeSize.
	 */
	private ImageCache imgCache;
	/**
	 * Maps button id to its resolved label text; one entry per id, so a repeated id overwrites the
	 * earlier label.
	 */
	private HashMap mapButtonLabels = new HashMap();
	/**
	 * Color and font are static and shared by every instance; they are created by the first
	 * constructor that finds the color null.
	 */
	private static Color COLOR_LABEL_FONT = null;
	private static Font  FONT_LABEL = null;
	/**
	 * Static: holds the buttons of every ActivityCenter ever populated, not just this one, so
	 * every method that walks it reaches buttons of other instances too.
	 */
	private static List actionButtons = new ArrayList();
	private Image bgImage;
		
	/**
	 * Constructor for ActivityCenter
	 * 
	 * @param parent composite containing this widget
	 * @param style used to specify appearance/behavior of widget
	 * @param imgCache used to access images required by widget
	 */
	public ActivityCenter(Composite parent, int style, ImageCache imgCache)
	{
		// NO_BACKGROUND leaves clearing to the paint listener, which must cover the whole client
		// area itself.
		super(parent, style | SWT.NO_BACKGROUND);
		this.imgCache = imgCache;
		// Only the color is tested, so the font is assumed to be created and disposed together
		// with it. Resource values must be 0-255 or the Color constructor throws.
		if (null == COLOR_LABEL_FONT)
		{
			COLOR_LABEL_FONT = new Color(null, 
										Resources.getInt("dashboard.activity.ctr.font.color.red"), 
										Resources.getInt("dashboard.activity.ctr.font.color.green"),
										Resources.getInt("dashboard.activity.ctr.font.color.blue"));
			FONT_LABEL = Resources.createFont(getDisplay(), 
											"dashboard.activity.ctr.font", 
											"dashboard.activity.ctr.font.size", 
											"dashboard.activity.ctr.font.style");
		}
		
		// Disposing any one instance disposes the shared color and font and nulls them, so the
		// next constructor creates fresh ones; its buttons leave the static list with it.
		addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e)
			{
				synchronized (actionButtons)
				{
					for (Iterator i = actionButtons.iterator(); i.hasNext();)
					{
						if (((DashboardFlatButton) i.next()).getParent() == ActivityCenter.this) i.remove();
					}
				}
				if ((null != COLOR_LABEL_FONT) &&
										(!COLOR_LABEL_FONT.isDisposed()))
				{
					COLOR_LABEL_FONT.dispose();
					COLOR_LABEL_FONT = null;
				}
				if ((null != FONT_LABEL) &&
										(!FONT_LABEL.isDisposed()))
				{
					FONT_LABEL.dispose();
					FONT_LABEL = null;
				}
			}
		});
		
		// Paints into an off-screen image first and copies it in one drawImage call, so the area
		// is never shown half drawn.
		addPaintListener(new PaintListener()
		{
			public void paintControl(PaintEvent event)
			{
				Rectangle rtClientArea = ActivityCenter.this.getClientArea();
				// A zero-size area is skipped, since an Image of width or height 0 cannot be
				// created.
				if (null != rtClientArea &&
					rtClientArea.width > 0 &&
					rtClientArea.height > 0)
				{
					
					Image imgBuffer = null;
					GC gcBuffer = null;
					try
					{
						GC gc = event.gc;
						imgBuffer = new Image(getDisplay(), rtClientArea.width, 
										rtClientArea.height);
				    	gcBuffer = new GC(imgBuffer);                      

					    if (null != bgImage)
					    {                                                   
					    	Rectangle imgBounds = bgImage.getBounds();
						    // Tiles left to right, one image width per step; with a 250 px area
						    // and a 100 px tile it draws at x = 0, 100 and 200, and the last tile
						    // is clipped.
						    for (int x = 0; x < rtClientArea.width; x+=imgBounds.width)                                            
						    	gcBuffer.drawImage(bgImage, x, 0);        
					    }
					    gc.drawImage(imgBuffer, 0, 0);
					}
					finally
					{
						// The GC is disposed before the image it draws on; the image is disposed
						// only when the GC was created.
						if (null != gcBuffer)
						{
							gcBuffer.dispose();
							if (!imgBuffer.isDisposed())
								imgBuffer.dispose();
						}
					}
				}
			}
		});
	}

	/**
	 * Creates contents for ActivityCenter
	 * 
	 */
	private void createContents()
	{
		/* Version History button */
		DashboardFlatButton btnViewVG = new DashboardFlatButton(this, SWT.NONE, 
				imgCache.getImage("dashboard_ver_hist_off.gif"), 
				imgCache.getImage("dashboard_ver_hist_on.gif"), 
				imgCache.getImage("dashboard_ver_hist_disabled.gif"), 
				imgCache.getImage("dashboard_ver_hist_over.gif"), 
				BUTTON_ID_VIEW_HISTORY);		
		// All four buttons share one cached background image; a button created with this as parent
		// is laid out by the canvas.
		btnViewVG.setBackgroundImage(
				imgCache.getImage("dashboard_activity_center_button_background.GIF"));
		btnViewVG.setText(Resources.getString("dashboard.activity.ctr.btn.version.history.label"));
		btnViewVG.setToolTipText(Resources.getString("dashboard.activity.ctr.btn.version.history.tooltip"));
		btnViewVG.setLabelFont(FONT_LABEL);
		btnViewVG.setLabelColor(COLOR_LABEL_FONT);
		// Every button goes through addButton so it lands in both the static button list and this
		// instance's label map.
		addButton(btnViewVG, "dashboard.activity.ctr.btn.version.history.label");

		/* Send Document button */
		DashboardFlatButton btnSendDoc = new DashboardFlatButton(
				this, SWT.NONE, 
				imgCache.getImage("dashboard_send_off.gif"), 
				imgCache.getImage("dashboard_send_on.gif"),
				imgCache.getImage("dashboard_send_disabled.gif"), 
				imgCache.getImage("dashboard_send_over.gif"), 
				BUTTON_ID_SEND_DOCUMENT);
		btnSendDoc.setBackgroundImage(
				imgCache.getImage("dashboard_activity_center_button_background.GIF"));
		btnSendDoc.setText(Resources.getString("dashboard.activity.ctr.btn.send.document.label"));
		btnSendDoc.setToolTipText(Resources.getString("dashboard.activity.ctr.btn.send.document.tooltip"));
		btnSendDoc.setLabelFont(FONT_LABEL);
		btnSendDoc.setLabelColor(COLOR_LABEL_FONT);
		addButton(btnSendDoc, "dashboard.activity.ctr.btn.send.document.label");
		
		/* Add Document button */
		DashboardFlatButton btnAddDocument = new DashboardFlatButton(
				this, SWT.NONE, 
				imgCache.getImage("dashboard_add_doc_off.gif"), 
				imgCache.getImage("dashboard_add_doc_on.gif"),
				imgCache.getImage("dashboard_add_doc_disabled.gif"), 
				imgCache.getImage("dashboard_add_doc_over.gif"), 
				BUTTON_ID_ADD_DOCUMENT);
		btnAddDocument.setBackgroundImage(
				imgCache.getImage("dashboard_activity_center_button_background.GIF"));
		btnAddDocument.setText(Resources.getString("dashboard.activity.ctr.btn.add.document.label"));
		btnAddDocument.setToolTipText(Resources.getString("dashboard.activity.ctr.btn.add.document.tooltip"));
		btnAddDocument.setLabelFont(FONT_LABEL);
		btnAddDocument.setLabelColor(COLOR_LABEL_FONT);
		addButton(btnAddDocument, "dashboard.activity.ctr.btn.add.document.label");
		
		/* Invite button */
		DashboardFlatButton btnInvite = new DashboardFlatButton(
				this, SWT.NONE, 
				imgCache.getImage("dashboard_invite_off.gif"), 
				imgCache.getImage("dashboard_invite_on.gif"),
				null, 
				imgCache.getImage("dashboard_invite_over.gif"), 
				BUTTON_ID_INVITE);
		btnInvite.setBackgroundImage(
				imgCache.getImage("dashboard_activity_center_button_background.GIF"));
		btnInvite.setText(Resources.getString("dashboard.activity.ctr.btn.invite.label"));
		btnInvite.setToolTipText(Resources.getString("dashboard.activity.ctr.btn.invite.tooltip"));
		btnInvite.setLabelFont(FONT_LABEL);
		btnInvite.setLabelColor(COLOR_LABEL_FONT);
		addButton(btnInvite, "dashboard.activity.ctr.btn.invite.label");
	}

	/**
	 * Get ids of buttons defined for this ActivityCenter
	 * 
	 * @return ids of buttons defined for this ActivityCenter 
	 */
	public Set getButtonsIds()
	{
		// Live key-set view of the label map, in no fixed order; later additions show up in it.
		return mapButtonLabels.keySet();
	}

	/**
	 * Attach specified Action to every button identified by the specified buttonId.
	 * <br>
	 * <br>It is assumed the action has been properly configured to address a
	 * label and tooltip string and that the associated argument object has been 
	 * set.
	 * 
	 * @param buttonId
	 * @param action
	 */
	public void setButttonAction(String buttonId, Action action)
	{
		// Works on a copy taken under the lock, so buttons added while looping neither break the
		// iteration nor are visited.
		List actButtons;
		synchronized (actionButtons)
		{
			actButtons = (List)((ArrayList) actionButtons).clone();
		}
		Iterator iterator = actButtons.iterator();
		while (iterator.hasNext())
		{
			DashboardFlatButton button = (DashboardFlatButton) iterator.next();
			String id = button.getId();
			// Every button with a matching id gets the action, including buttons with that id from
			// other instances.
			if (id.equals(buttonId))
			{
				button.setAction(action);
			}
		}		
	}
		
	/**
	 * Add specified button to this composite and associate the label stored 
	 * as the resource using the specified resourceString with the button.
	 *  
	 * @param button
	 * @param resourceString used to identify label string for button
	 */
	private void addButton(DashboardFlatButton button, String resourceString)
	{
		// Adds to the static list first, then records the label under the button's id.
		addActionButton(button);
		addButtonLabel(button.getId(), Resources.getString(resourceString));
	}

	/**
	 * Sets the receiver's background color to the color specified 
	 * by the argument, which may be null indicating that a default
	 * background color should be used.<p>
	 * 
	 * In addition to changing the color of this composite, the background 
	 * colors of the buttons contained by this composite are also updated.
	 * 
	 * @param color
	 */
	public void setBackground(Color color)
	{
		// Sets this canvas first, then every button in the static list, including those of other
		// instances.
		super.setBackground(color);
		List actButtons;
		synchronized (actionButtons)
		{
			actButtons = (List)((ArrayList) actionButtons).clone();
		}
		
		Iterator iterator = actButtons.iterator();
		while (iterator.hasNext())
		{
			DashboardFlatButton button = (DashboardFlatButton) iterator.next();
			button.setBackground(color);
		}
	}

	/**
	 * Creates the buttons of this ActivityCenter. The controller is not used.
	 * 
	 * @param ctr
	 */
	public void setDashboardController( DashboardController ctr )
	{
		// Each call builds four new buttons; a second call repeats the ids in the static list, and
		// the label map keeps one entry per id.
		createContents();		
	}
	
	/**
	 * Add specified button as an action button for this ActivityCenter.
	 * The specified button is stored in a static collection.
	 * 
	 * @param btn
	 */
	private void addActionButton(DashboardFlatButton btn)
	{
		synchronized (actionButtons)
		{
			actionButtons.add(btn);
		}
	}
	
	/**
	 * Add label string for button specified by btnId key.
	 * 
	 * @param btnId key identifies button
	 * @param label associated with button
	 */
	private void addButtonLabel(String btnId, String label)
	{
		mapButtonLabels.put(btnId, label);
	}

	/**
	 * Overrides superclass method in order to allow this widget to be
	 * subclassed. This method does nothing
	 * 
	 */
	protected void checkSubclass()
	{
	}

	/**
	 * Get size of this ActivityCenter
	 * 
	 * @return size of this ActivityCenter
	 */
	public Point getSize()
	{
		// Returns the preferred size for zero hints, not the current bounds set by layout.
		return computeSize(0, 0, false);
	}

	/**
	 * Overrides superclass method to enforce a specific size based on an 
	 * image used as the background image for the ActivityCenter.<p>
	 * 
	 * Superclass documentation follows:<p>
	 * 
	 * Returns the preferred size of the receiver.
	 * <p>
	 * The <em>preferred size</em> of a control is the size that it would
	 * best be displayed at. The width hint and height hint arguments
	 * allow the caller to ask the control questions such as "Given a particular 
	 * width, how high does the control need to be to show all of the contents?"
	 * To indicate that the caller does not wish to constrain a particular
	 * dimension, the constant <code>SWT.DEFAULT</code> is passed for the hint.
	 * </p><p>
	 * If the changed flag is <code>true</code>, it indicates that the receiver's
	 * <em>contents</em> have changed, therefore any caches that the receiver
	 * has built should be flushed. This is used, for example, when the 
	 * receiver is a widget that contains children. Instead of causing
	 * the children to be laid out with a (possibly) expensive layout
	 * algorithm, the flag can be used to indicate that the cached
	 * sizes of the children can be re-used.
	 * </p>
	 *
	 * @param wHint the width hint (can be <code>SWT.DEFAULT</code>).
	 * @param hHint the height hint (can be <code>SWT.DEFAULT</code>)
	 * @param changed <code>true</code> if the control's contents have changed, and <code>false</code> otherwise.
	 *
	 * @return the preferred size of the control.
	 */
	public Point computeSize(int wHint, int hHint, boolean changed) 
	{
		// A background image overrides any height hint; with a 40 px high image, a hint of 100 is
		// still computed as 40.
		if (null != bgImage)
			hHint = bgImage.getBounds().height;
		return super.computeSize(wHint, hHint, changed);
	}

	/**
	 * Associate the specified image with this ActivityCenter as the background image
	 * @param image to be used as background image for this ActivityCenter
	 */
	public void setBackgroundImage(Image image)
	{
		// Only stored: no redraw is requested, and this class never disposes the image, so the
		// caller keeps ownership.
		bgImage = image;		
	}

		
	/**
	 * Returns a string which identifies this activity center with respect to the
	 * buttons which have been added, including the label for the button and it's
	 * enabled state.
	 * 
	 * @return string for testing activity center
	 */
	public String getTestRendering()
	{
		StringBuffer sbReturn = new StringBuffer("<activityCenter>");
		
		// Walks the static list directly, so buttons of every instance appear; an id missing from
		// this instance's map prints label="null".
		Iterator iterator = actionButtons.iterator();
		while (iterator.hasNext())
		{
			DashboardFlatButton button = (DashboardFlatButton) iterator.next();
			sbReturn.append("<button " + 
					"label=\"" + mapButtonLabels.get(button.getId()) + "\" " +
					"enabled=\"" + (button.getEnabled() ? "true" : "false") + "\" " +
					"/>");
		}
		sbReturn.append("</activityCenter>");
		
		return sbReturn.toString();
	}
}
