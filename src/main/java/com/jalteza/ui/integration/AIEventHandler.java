/*
 * Answers menu events from the application event bus using the menu factory held in the UI
 * context. doPreStart reads the duplicate-invoke tolerance and then registers this handler on the
 * event bus. An invoke event is dropped if the same menu item id was accepted within the
 * tolerance. Otherwise its single operand becomes a File, the factory turns it into an Action, and
 * that action runs later on the SWT display thread. A show event rejects mixed file and folder
 * selections and copies the factory's menu elements, chosen by menu id, into the event.
 */
package com.jalteza.ui.integration;

import com.jalteza.application.ApplicationContext;
import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.infrastructure.integration.ui.MenuElement;
import com.jalteza.infrastructure.integration.ui.MenuInvokeEvent;
import com.jalteza.infrastructure.integration.ui.MenuShowEvent;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;
import com.jalteza.infrastructure.ui.widget.Action;
import com.jalteza.infrastructure.work.UnitOfWorkException;
import com.jalteza.ui.MenuFactory;
import com.jalteza.ui.UIContext;
import com.jalteza.util.Verify;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;

public class AIEventHandler extends ManagedLifeCycleImpl implements EventConsumer {

	private static final Logger logger = Logger.getLogger(AIEventHandler.class);
	private static final Logger menuLogger = Logger.getLogger("com.jalteza.menu");

	private UIContext uiContext;

	private ApplicationContext appContext;
	/**
	 * Menu item id to a Long holding the time in milliseconds of its last accepted invoke; entries
	 * are only added or overwritten, never removed.
	 */
	private Map invokeTimes;
	private int invokeTolerance;

	private static final int DEFAULT_INVOKE_TOLERANCE = 2000;

	public AIEventHandler(UIContext context) {
		super();
		this.uiContext = context;
		this.appContext = (ApplicationContext)context.getContext(ApplicationContext.class);
		invokeTimes = new HashMap();
	}

	public void doPreStart() {
		PreferenceManager prefMgr = (PreferenceManager)uiContext.getService(SystemPreferenceManager.class);
		assert prefMgr != null;

		// Read before registering on the bus, so the debounce window is set before any event
		// handling depends on it.
		invokeTolerance = prefMgr.getInt("event.time.tolerance", DEFAULT_INVOKE_TOLERANCE);

		appContext.getEventBus().register(this);
	}

	public Class getRegistrationKey() {
		return AIEventHandler.class;
	}

	public void handleMenuInvokeEvent(MenuInvokeEvent event) {
		long sameEventInterval;
		long currentTime = System.currentTimeMillis();
		Long lastTime = (Long)invokeTimes.get(event.getMenuItemId());

		// Example with tolerance 2000: accepted at 1000, a repeat at 2500 is 1500 ms later and is
		// dropped, while one at 3100 is 2100 ms later and runs; dropped events do not move the
		// stored time.
		if ((lastTime != null) && ((sameEventInterval = (currentTime - lastTime.longValue())) <= invokeTolerance)) {// ignore subsequent events
			logger.debug("Ignoring event. Last event happened "+ sameEventInterval +" milliseconds ago.");
			return;
		}
		// The time is recorded before the action is looked up, so a failing or missing action
		// still blocks repeats for the tolerance window.
		invokeTimes.put(event.getMenuItemId(), new Long(currentTime));

		MenuFactory menuFactory = (MenuFactory)uiContext.get("menu.factory");
		assert menuFactory != null;

		final File[] files = getFiles(event);
		// Exactly one operand is required; null operands yield an empty array and fail this check.
		Verify.argument(files.length == 1);

		final Action action = menuFactory.createAction(event.getMenuItemId(), files[0]);

		if (action == null) {
			logger.warn("Action not found in menu factory for menu item id: " + event.getMenuItemId());
			return;
		}
		// asyncExec queues the action on the UI thread and returns at once, so the handler does
		// not wait for the action to finish.
		Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					action.execute();
				}
			});
	}


	/**
	 * Joins each operand name onto the operand root; null operands give an empty array rather than
	 * null.
	 */
	private File[] getFiles(MenuInvokeEvent event) {
		if (event.getOperands() == null) {
			return new File[0];
		}

		String[] operands = event.getOperands();
		String filesRoot = event.getOperandRoot();
		File[] files = new File[operands.length];

		for (int i = 0; i < operands.length; i++) {
		  files[i] = new File(filesRoot, operands[i]);
		}
		return files;
	}

	public void handleMenuShowEvent(MenuShowEvent event) {
		menuLogger.debug("entering AIEventHandler.handleMenuShowEvent()");
		String menuId = event.getMenuId();
		String fileRoot = event.getOperandRoot();
		String[] fileNames = event.getOperands();
		File[] files = new File[fileNames.length];
		Verify.argument(files.length == 1);

		boolean containsFolders = false;
		boolean containsFiles = false;
		for (int i = 0; i < fileNames.length; i++) {
		  files[i] = new File(fileRoot, fileNames[i]);
		  if (files[i].isDirectory()) {
			  containsFolders = true;
		  }
		  else {
			  containsFiles = true;
		  }
		}

		// A selection holding both folders and files gets no menu elements at all.
		if (containsFiles && containsFolders) {
			// don't create a menu for mixed selections
			menuLogger.debug("exiting AIEventHandler.handleMenuShowEvent()");
			return;
		}

		MenuFactory menuFactory = (MenuFactory)uiContext.get("menu.factory");
		// Stays empty for any other menu id or when the factory throws, so the event then receives
		// no elements.
		List itemList = Collections.EMPTY_LIST;

		if (menuId.equals("ContextMenu")) {
			try {
				// Only the first file is passed, along with whether the selection is folders.
				itemList = menuFactory.buildAIContextMenu(files[0], containsFolders);
			}
			catch (UnitOfWorkException e) {
				logger.error("", e);
			}
		}
		else if (menuId.equals("IntegrationMenu")) {
			// The integration menu accepts only a single plain file, never a folder.
			Verify.argument(files.length == 1);
			Verify.argument(!containsFolders);
			try {
				itemList = menuFactory.buildAIMenu(files[0]);
			}
			catch (UnitOfWorkException e) {
				logger.error("", e);
			}
		}

		Iterator it = itemList.iterator();
		while (it.hasNext()) {
			MenuElement elem = (MenuElement)it.next();
			event.addMenuElement(elem);
			if (logger.isDebugEnabled()) {
				logger.debug(elem);
			}
		}
		menuLogger.debug("exiting AIEventHandler.handleMenuShowEvent()");
	}

}
