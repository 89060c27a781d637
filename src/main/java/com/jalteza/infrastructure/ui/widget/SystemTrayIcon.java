/*
 * Declares what a tray icon implementation offers: showing and hiding the icon, setting its image,
 * tooltip and menu, showing status messages with an icon type and a timeout, and registering
 * listeners for status messages and for mouse events.
 */
package com.jalteza.infrastructure.ui.widget;

import com.jalteza.infrastructure.ui.event.StatusMessageListener;
import com.jalteza.infrastructure.ui.util.Icon;

import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Menu;

/**
 * The platform independent System Tray Icon interface.
 */
public interface SystemTrayIcon {
   
   /**
    * If a status message is returned with this as its id, then the message
    * could not be displayed.
    */
   public final static int STATUS_MESSAGE_INVALID_ID    = -1;
   
   public final static int CALLBACK_MESSAGE             = 2035;

   /**
    * Value the three-argument showStatusMessage overload uses in place of the timeout parameter.
    */
   public final static int DEFAULT_MESSAGE_TIMEOUT      = 30000;
   
   
   /**
    * The ICON_* values are the choices for the iconType argument of showStatusMessage.
    */
   public final static int ICON_NONE                    = 0;
   public final static int ICON_INFO                    = 1;
   public final static int ICON_WARNING                 = 2;
   public final static int ICON_ERROR                   = 3;
   
   
   public void addStatusMessageListener(final StatusMessageListener listener);
   
   public void removeStatusMessageListener(final StatusMessageListener listener);
   
   
   public void addMouseListener(final MouseListener listener);
   
   public void removeMouseListener(final MouseListener listener);
   
   
   public boolean showIcon();
   
   public boolean hideIcon();
   
   
   /**
    * Callers should compare the returned id with STATUS_MESSAGE_INVALID_ID before treating the
    * message as shown.
    */
   public int showStatusMessage(final String timeoutUiString, final String uiString, final int iconType, final int timeout);
   
   /**
    * Uses default timeout length.
    */
   public int showStatusMessage(final String timeoutUiString, final String uiString, final int iconType);
   
   public void hideStatusMessage();
   
   
   public void setToolTip(final String toolTip);
   
   public void displayMenu(final Menu menu);
   
   public void setImage(final Image image);
   
   public void setImage(final Icon icon);   
}
