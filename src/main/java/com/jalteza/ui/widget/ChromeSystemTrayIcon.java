package com.jalteza.ui.widget;

import com.jalteza.domain.monitor.GlobalServicesAvailabilityChangedEvent;
import com.jalteza.domain.monitor.GlobalServicesAvailabilityMonitor;
import com.jalteza.domain.monitor.GlobalServicesAvailabilityState;
import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.event.EventBus;
import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.util.SWTUtils;
import com.jalteza.infrastructure.ui.widget.SystemTrayIconImpl;
import com.jalteza.infrastructure.util.NamedTimer;
import com.jalteza.ui.MenuFactory;
import com.jalteza.util.Verify;

import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The Chrome system tray icon.
 */
public class ChromeSystemTrayIcon extends SystemTrayIconImpl 
{

    private static final Logger logger = Logger.getLogger(ChromeSystemTrayIcon.class);
	
	/*
	 * The amount of time between reminder/touch checks on the displayed icon.
	 */
	private static final long ICON_PING_PERIOD = 1000 * 60 * 15; //pings every 15 minutes...
	
    /** The server monitor */
    private GlobalServicesAvailabilityMonitor serverMonitor;
	
    /** Online state icon. */
    private Icon onlineIcon;

    private final Display trayDisplay;
    
    /** Offline state icon. */
    private Icon offlineIcon;
    	
    /**
     * Constructor.
     * @param parent The parent.
     * @param eventBus The global event bus
     * @param monitor A cloud services monitor.
     */
    public ChromeSystemTrayIcon (Shell parent, EventBus eventBus, NamedTimer timer, GlobalServicesAvailabilityMonitor monitor, Icon onlineIcon, Icon offlineIcon, final MenuFactory menuFactory) {
        // The icon starts as offline, and the constructor corrects it below from the monitor's
        // current state.
        super(parent, Resources.getString("systraymenu.tooltip"), offlineIcon);
		
		Verify.argument(eventBus != null, "eventBus cannot be null.");
		Verify.argument(timer != null, "timer cannot be null.");
		Verify.argument(monitor != null, "monitor cannot be null.");
		Verify.argument(onlineIcon != null, "onlineIcon cannot be null.");
		Verify.argument(offlineIcon != null, "offlineIcon cannot be null.");
		Verify.argument(menuFactory != null, "menufactory cannot be null.");
		
        this.serverMonitor = monitor;
        this.trayDisplay = parent.getDisplay();
        this.onlineIcon = onlineIcon;
        this.offlineIcon = offlineIcon;
        
        addMouseListener(new MouseAdapter() {
            public void mouseDoubleClick(MouseEvent e) {
				// The right button is handled in mouseUp.
				if (e.button == SWTUtils.MOUSE_LEFT_BUTTON) { // left click opens the dashboard
					menuFactory.createAction("show.dashboard").execute();					
				}
			}
            public void mouseUp(MouseEvent e) {
				if (e.button == SWTUtils.MOUSE_RIGHT_BUTTON) {
			        Menu menu = menuFactory.buildSystemTrayMenu(parent);
			        displayMenu(menu);				
				}
				else if (e.button == SWTUtils.MOUSE_LEFT_BUTTON) { // left click opens the dashboard
					menuFactory.createAction("show.dashboard").execute();					
				}
			}
        });
        
        // Add a listener for server state changes
		new ServerConnectionListener(eventBus); //auto-registers with eventBus
        
        // Update icon appropriately if necessary
		setTrayIcon(isConnectedToServer());
        
		// Start the timer that periodically re-sets the icon
		timer.schedule(new IconPingTask(), ICON_PING_PERIOD, ICON_PING_PERIOD);
    }
	
	// Indicates whether both the identity and ratification servers are available.
	private boolean isConnectedToServer() {
		GlobalServicesAvailabilityState state = serverMonitor.getAvailabilityState();
        if((!state.isIdentityServerAvailable())||
		   (!state.isRatificationServerAvailable())	) {
		   return false;
		}
		return true;
	}
    
    /**
     * Sets the system tray icon image to either online or offline.
     * @param online True for online, false for offline icon.
     */
    private synchronized void setTrayIcon(final boolean online) {
		// SWT's tray item changes only on the display thread; the server monitor calls from its own
		if (!trayDisplay.isDisposed() && trayDisplay.getThread() != Thread.currentThread()) {
			trayDisplay.asyncExec(new Runnable() {
				public void run() {
					setTrayIcon(online);
				}
			});
			return;
		}
		if (online) {	
			setImage(onlineIcon);
		} else { 
			setImage(offlineIcon);
		}
    }
    
    /**
     * Listens for changes in the connection status to the NextPage servers. Automatically registers with EventBus.
     */
    private class ServerConnectionListener implements EventConsumer
	{
        Boolean currentIconState;
        
        ServerConnectionListener(EventBus eventBus) {
			eventBus.register(this);
            currentIconState = null;
        }
        
		public synchronized void handleConnectionChange(GlobalServicesAvailabilityChangedEvent event) {
			boolean eventConnected = event.isConnected();
            
            // Null means no event has been handled yet, so the first event always sets the icon.
            // Later events change it only when the connected state flips.
            if((currentIconState==null)||(currentIconState.booleanValue()!=eventConnected)) {
                try {
    				setTrayIcon(eventConnected);
                    // The state is recorded only after the image was set. If setting fails, the
                    // next event with the same state tries again.
                    currentIconState = new Boolean(eventConnected);
				}
				catch (Exception e) {
                    logger.error("Could not change system tray icon.", e);
				}
            }
		}
    }

	/**
	 * Periodically causes the current icon to be set in the notification bar, so that the icon
	 * in the notification bar does not grow stale.
	 */
	class IconPingTask extends TimerTask
	{
		public void run()
		{
			logger.debug("Pinging notification area icon.");
			// This re-reads the monitor directly and ignores the listener's recorded state. An
			// icon that drifted from the real state is corrected within one period.
			setTrayIcon(isConnectedToServer());
		}
	}
}
