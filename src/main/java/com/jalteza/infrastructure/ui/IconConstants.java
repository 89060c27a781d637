/*
 * Holds the file names of the application's images as string constants, plus a lookup table,
 * filled once when the class loads, that maps some of those names to numeric id strings. Callers
 * pass a constant to getAddinId to read its id. Only the status images, the three view images and
 * MENU_NO_IMAGE are in the table. The private constructor means the class is used only through its
 * static members.
 */
package com.jalteza.infrastructure.ui;

import java.util.HashMap;

/**
 * Contains various icon constants for the application.
 *
 */

public class IconConstants {
	
	public static final String WIZARD_INFO_IMAGE = "Wizard info image.gif";
	
	public static final String WIZARD_IMAGE = "Wizard image.gif";
	
	/* Icons */
	public static final String COMPUTER_IMAGE = "computer.gif";
	
	/* Structural */	
	
	public static final String LOGO = "logo.gif";
	
	/**
	 * The tray icons are .ico files, while most other names here are .gif or .bmp files, so
	 * format-specific loading has to match the extension.
	 */
	public static final String ICON_LOGO_SYSTEM_TRAY = "systemTray.ico";
	
	public static final String ICON_LOGO_SYSTEM_TRAY_OFFLINE = "systemTrayOffline.ico";
	
	/** Image displayed in the <a>About</a> page splash view */
	public static final String ABOUT_IMAGE = "about.gif";
	
	/**
	 * Image displayed when a license has expired.
	 */
	public static final String LICENSE_EXPIRED = "license_expired.gif";
	
	/**
	 * Prefix of the status icon that indicates how many days until the license
	 * expires.
	 */ 
	public static final String LICENSE_EXPIRES_IN_X_DAYS = "license_expires_";
	
	/**
	 * Image displayed in the title bar of dialogs.
	 */
	public static final String DIALOG_TITLE_IMAGE = "application.ico";
	
	/**
	 * Image displayed in the title of notification windows.
	 */
	public static final String NOTIFICATION_TITLE = "notify_top.gif";
	
	/**
	 * Image displayed in the bottom of notification windows.
	 */
	public static final String NOTIFICATION_BOTTOM = "notify_btm.gif";
	
	/**
	 * These three names are the normal, mouse-over and pressed images of the notification close
	 * button, and they have no entry in addinMap.
	 */
	public static final String NOTIFICATION_CLOSE = "close_off.gif";
	
	public static final String NOTIFICATION_CLOSE_MOUSE_OVER = "close_on.gif";
	
	public static final String NOTIFICATION_CLOSE_PRESSED = "close_push.gif";
	
	/**
	 * First track image.
	 */
	public static final String NOTIFICATION_FIRST_TRACK = "application.bmp";
	
	/*  Status Images */
	
	public static final String STATUS_BRANCH_DONE = "branch_done.bmp";
	
	/**
	 * Each STATUS_ constant, popup variants included, has an entry in addinMap, so getAddinId
	 * never returns null for them.
	 */
	public static final String STATUS_BRANCH_DONE_POPUP = "branch_done_popup.bmp";
	
	public static final String STATUS_BRANCH_MASTER_NO_POPUP = "branch_master_no_popup.bmp";
	
	public static final String STATUS_BRANCH_MAST_NO = "branch_master_no.bmp";
	
	public static final String STATUS_BRANCH_MAST_YES = "branch_master_yes.bmp";
	
	public static final String STATUS_BRANCH_MAST_YES_POPUP = "branch_master_yes_popup.bmp";
	
	public static final String STATUS_BRANCH_TODO = "branch_todo.bmp";
	
	public static final String STATUS_BRANCH_TODO_POPUP = "branch_todo_popup.bmp";
	
	public static final String STATUS_BRANCH_UNTRACKED = "branch_untracked.bmp";
	
	public static final String STATUS_CONTROL_ME = "control_me.bmp";
	
	public static final String STATUS_CONTROL_NOBODY = "control_nobody.bmp";
	
	public static final String STATUS_CONTROL_NOBODY_POPUP = "control_nobody_popup.bmp";
	
	public static final String STATUS_CONTROL_OTHER = "control_other.bmp";
	
	public static final String STATUS_CONTROL_OTHER_POPUP = "control_other_popup.bmp";
	
	public static final String STATUS_CONTROL_UNTRACKED = "control_untracked.bmp";
	
	public static final String STATUS_FRESHNESS_NO = "freshness_no.bmp";
	
	public static final String STATUS_FRESHNESS_NO_POPUP = "freshness_no_popup.bmp";
	
	public static final String STATUS_FRESHNESS_UNTRACKED = "freshness_untracked.bmp";
	
	public static final String STATUS_FRESHNESS_YES = "freshness_yes.bmp";
	
	public static final String STATUS_FRESHNESS_YES_POPUP = "freshness_yes_popup.bmp";
	
	public static final String STATUS_MASTER = "master.bmp";
	
	/*  Menu icon */
	public static final String VIEW_VERSION_GRAPH = "view_version_map.bmp";
	
	public static final String VIEW_DASHBOARD = "act_center.bmp";
	
	public static final String VIEW_CONTROL = "control_btn.bmp";
	
	/* No Image */
	public static final String MENU_NO_IMAGE = "no.image";
	
	/**
	 * This is a raw HashMap, which is why getAddinId casts its result. It is written only by the
	 * static block below.
	 */
	final static HashMap addinMap = new HashMap();
	
	static {
		// MENU_NO_IMAGE is stored with an empty string rather than left out, so getAddinId gives a
		// non-null result for it, while unlisted names such as LOGO give null.
		addinMap.put(MENU_NO_IMAGE, "");
		
		// Ids run in put order from "1001" to "1024". Nothing here stops two names from sharing an
		// id, so a new entry needs an unused string.
		addinMap.put(STATUS_BRANCH_DONE,"1001");
		addinMap.put(STATUS_BRANCH_DONE_POPUP,"1002");
		addinMap.put(STATUS_BRANCH_MASTER_NO_POPUP,"1003");
		addinMap.put(STATUS_BRANCH_MAST_NO,"1004");
		addinMap.put(STATUS_BRANCH_MAST_YES,"1005");
		addinMap.put(STATUS_BRANCH_MAST_YES_POPUP,"1006");
		addinMap.put(STATUS_BRANCH_TODO,"1007");
		addinMap.put(STATUS_BRANCH_TODO_POPUP,"1008");
		addinMap.put(STATUS_BRANCH_UNTRACKED,"1009");
		addinMap.put(STATUS_CONTROL_ME,"1010");
		addinMap.put(STATUS_CONTROL_NOBODY,"1011");
		addinMap.put(STATUS_CONTROL_NOBODY_POPUP,"1012");
		addinMap.put(STATUS_CONTROL_OTHER,"1013");
		addinMap.put(STATUS_CONTROL_OTHER_POPUP,"1014");
		addinMap.put(STATUS_CONTROL_UNTRACKED,"1015");
		addinMap.put(STATUS_FRESHNESS_NO,"1016");
		addinMap.put(STATUS_FRESHNESS_NO_POPUP,"1017");
		addinMap.put(STATUS_FRESHNESS_UNTRACKED,"1018");
		addinMap.put(STATUS_FRESHNESS_YES,"1019");
		addinMap.put(STATUS_FRESHNESS_YES_POPUP,"1020");
		addinMap.put(STATUS_MASTER,"1021");
		// VIEW_DASHBOARD takes "1022" ahead of VIEW_VERSION_GRAPH, although it is declared after
		// it, because ids follow put order, not declaration order.
		addinMap.put(VIEW_DASHBOARD,"1022");
		addinMap.put(VIEW_VERSION_GRAPH,"1023");
		addinMap.put(VIEW_CONTROL,"1024");
	}
	
	/**
	 * Example: getAddinId(STATUS_MASTER) returns "1021", while getAddinId(WIZARD_IMAGE) and
	 * getAddinId(null) return null, since HashMap permits a null key lookup.
	 */
	public static String getAddinId(String imageId){
		return (String) addinMap.get(imageId);
	}
	
	private IconConstants() {
		super();
	}
}
