/*
 * Holds the string keys that name user actions, as constants grouped under headings for the screen
 * or feature that offers them, so each key is written once and referenced by name rather than
 * retyped as a literal. The interface declares no methods; its fields are implicitly public,
 * static and final, and a class that implements it can use them unqualified. Each value is a
 * compile-time constant, so Java copies it into every class that references it, and changing a
 * value means recompiling those classes. No two values here are equal, and a new key needs a value
 * that none of the others use.
 */
package com.jalteza.infrastructure.ui.widget;

/**
 * Central place for all AbstractAction keys known to various classes.  This
 * is to avoid duplicate key errors when folks invent key names in clients.
 * Also improves code completion within eclipse.
 * 
 */
public interface ActionFactory {

	//
	// Explorer Actions
	//
	
	public static final String ACTIONKEY_SHOW_VERSION_GRAPH = "show.version.graph";    
	
	/**
	 * The static. prefix gives this key its own string, distinct from show.version.graph above, so
	 * the two never compare equal even though one ends with the other.
	 */
	public static final String ACTIONKEY_STATIC_SHOW_VERSION_GRAPH = "static.show.version.graph";
	
	public static final String ACTIONKEY_EXIT_CHROME = "exit.chrome";
	
	public static final String ACTIONKEY_OPEN_FILE = "open.file";
	
	public static final String ACTIONKEY_OPEN_VERSION = "open.version";
	
	public static final String ACTIONKEY_OPEN_IN_EXPLORER = "open.in.explorer";
	
	/**
	 * This value is a single word with no dots; keys are plain strings and nothing here forces
	 * them into the dotted pattern the others follow.
	 */
	public static final String ACTIONKEY_LABEL = "label";
	
	public static final String ACTIONKEY_NOTIFY_WORKSPACE_MEMBERS = "notify.workspace.members";
	
	public static final String ACTIONKEY_SENT_TO_EMAIL = "send.to.email";
	
	public static final String ACTIONKEY_SYNC_AUTOMATICALLY = "sync.automatically";

	//
	// Version Graph Actions
	//
	
	public static final String ACTIONKEY_VG_TAKE_RELEASE_CONTROL = "vg.take.release.control";
	
	/**
	 * Values are compared as case-sensitive strings, and this one contains an uppercase I, so a
	 * lowercased copy of it would not be equal to it.
	 */
	public static final String ACTIONKEY_ONLY_I_EDIT = "only.I.can.edit";
	
	public static final String ACTIONKEY_SOMEONE_ELSE_CAN_EDIT = "someone.else.can.edit";
	
	public static final String ACTIONKEY_ANYONE_CAN_EDIT = "anyone.can.edit";
	
	public static final String ACTIONKEY_SEND_TO_EMAIL_MEMBERS = "send.to.email.memebers";
	
	public static final String ACTIONKEY_SEND_VERSION_LINK = "send.version.link";
	
	//
	// Collaboration Actions
	//
	
	public static final String ACTIONKEY_NEW_WORKSPACE             = "new.workspace";
	
	public static final String ACTIONKEY_EDIT_WORKSPACE_MEMBERSHIP = "edit.workspace.membership";
	
	public static final String ACTIONKEY_WITHDRAW_FROM_WORKSPACE   = "withdraw.from.workspace";
	public static final String ACTIONKEY_UNMAKE_WORKSPACE          = "unmake.workspace";

	//
	// File Actions
	//
	
	public static final String ACTIONKEY_PRESERVE_UNPRESERVE  = "preserve.unpreserve";
	
	public static final String ACTIONKEY_TRACK_UNTRACK_FILE = "track.untrack.file";
	
	/**
	 * The separate on and off keys share the file.track. prefix and are distinct from the single
	 * track.untrack.file key above, which covers both directions under one string.
	 */
	public static final String ACTIONKEY_TRACK_FILE = "file.track.on";
	
	public static final String ACTIONKEY_UNTRACK_FILE = "file.track.off";

	public static final String ACTIONKEY_VIEW_RELATED_EMAIL = "view.related.email";
	
	//
	// ExplorerPane Other Menu Actions
	//
	public static final String ACTIONKEY_CUT_FILE_OR_FOLDER         = "cut.file.or.folder";
	public static final String ACTIONKEY_COPY_FILE_OR_FOLDER        = "copy.file.or.folder";
	public static final String ACTIONKEY_PASTE_FILE_OR_FOLDER       = "paste.file.or.folder";
	public static final String ACTIONKEY_DELETE_FILE_OR_FOLDER      = "delete.file.or.folder";
	public static final String ACTIONKEY_RENAME_FILE_OR_FOLDER      = "rename.file.or.folder";

	//
	// ExplorerPane Main Menu Actions
	//
	public static final String ACTIONKEY_COPY_DOCUMENT              = "copy.document";
	public static final String ACTIONKEY_EXPAND_TO_PATH             = "expand.to.path";
	public static final String ACTIONKEY_GET_FILE_STATE             = "get.file.state";
	
	//
	// Help System Actions
	//
	public static final String ACTIONKEY_SHOW_ABOUT_DIALOG          = "show.about.dialog";
	public static final String ACTIONKEY_SHOW_BEANSHELL             = "show.beanshell";

	public static final String ACTIONKEY_SHOW_OVERVIEW              = "show.overview";
	public static final String ACTIONKEY_SHOW_HELP                  = "show.help";
	public static final String ACTIONKEY_GOTO_HELP_KNOWLEDGEBASE    = "goto.help.knowledgebase";
	public static final String ACTIONKEY_GOTO_ONLINE_HELP           = "goto.help.online";
	public static final String ACTIONKEY_SHOW_PREFERENCES           = "show.preferences";

	public static final String ACTIONKEY_SEND_INVITATION            = "send.invitation";
	public static final String ACTIONKEY_REGISTER_NEXTPAGE          = "register.nextpage";
	public static final String ACTIONKEY_UPDATE_CHECKFOR            = "update.checkfor";
	public static final String ACTIONKEY_UPDATE_NEXTPAGE            = "update.nextpage";
	public static final String ACTIONKEY_UPDATE_POSTPONE            = "update.postpone";
	public static final String ACTIONKEY_GOTO_LIVE_CHAT             = "live.chat";

	//
	// Control/Access/CheckIn/CheckOut/Merge Actions
	//
	public static final String ACTIONKEY_REFRESH_DOC_STATE          = "refresh.document.state";
	public static final String ACTIONKEY_STATUS_FRESHENESS          = "status.freshness";
	public static final String ACTIONKEY_STATUS_CONTROL             = "status.control";
	public static final String ACTIONKEY_STATIC_STATUS_CONTROL      = "static.status.control";
	public static final String ACTIONKEY_STATUS_BRANCHING           = "status.branching";
	public static final String ACTIONKEY_GRAFT_FILE                 = "graft.file";
	public static final String ACTIONKEY_SHOW_VERSION_GRAPH_GRAFT_FILE = "show.version.graph.graft.file";
	public static final String ACTIONKEY_MAKE_MASTER                = "make.master";
	/**
	 * vg.make.master, make.master and dashboard.make.master are three different strings, so the
	 * same kind of operation offered in different places can be told apart by its key alone.
	 */
	public static final String ACTIONKEY_VG_MAKE_MASTER			    = "vg.make.master";
	public static final String ACTIONKEY_MAKE_ALTERNATE             = "make.alternate";
	public static final String ACTIONKEY_CLEAR_HISTORY 			= "clear.history";
	public static final String ACTIONKEY_SAVE_AS_MASTER             = "save.as.master";
	/**
	 * Constant name and value differ here: code refers to SAVE_AS_ALTERNATE, while anything that
	 * compares key strings sees create.related.document.
	 */
	public static final String ACTIONKEY_SAVE_AS_ALTERNATE          = "create.related.document";
	public static final String ACTIONKEY_SAVE_AS_UNRELATED          = "create.unrelated.document";
	public static final String ACTIONKEY_BROWSE_TO_URL              = "browse.to.url";
	public static final String ACTIONKEY_INCORPORATE_INTO_MASTER    = "incorporate.into.master";
	public static final String ACTIONKEY_VG_INCORPORATE_INTO_MASTER    = "vg.incorporate.into.master";
	public static final String ACTIONKEY_CURRENT_DOCUMENT_STATUS    = "current.document.status";
	/**
	 * This value is the key above with one more dotted segment; the two are still separate keys,
	 * since only the whole string counts in an equality test.
	 */
	public static final String ACTIONKEY_CURRENT_DOCUMENT_STATUS_WITH_TIMESTAMP    = "current.document.status.timestamp";
	public static final String ACTIONKEY_MALTO                      = "mail.to";

	public static final String ACTIONKEY_SHOW_ALTERNATES            = "show.alternates";
	public static final String ACTIONKEY_SHOW_COMPARE               = "show.compare";
	public static final String ACTIONKEY_DO_COMPARE                 = "do.compare";
	public static final String ACTIONKEY_COMPARE_TO                 = "compare.to";
	public static final String ACTIONKEY_COMPARE                    = "compare";
	/**
	 * This value separates its words with a space instead of a dot, so any string compared against
	 * it must contain that space exactly as written.
	 */
	public static final String ACTIONKEY_MANAGE_ALTERNATES          = "manage alternates";
	public static final String ACTIONKEY_VG_SWAP_SELECTIONS         = "vg.swap.selections";
	public static final String ACTIONKEY_SUPPRESS_FIRST_TRACK_NOTIFICATION = "suppress.first.track.notification";

	//
	// Systray Actions
	//
	public static final String ACTIONKEY_SYSTRAY_INVITE             = "systraymenu.invite";
	/**
	 * Each menu that offers an invitation gets its own key, with the systraymenu., expmenu. or
	 * appmenu. prefix keeping the three entries distinct from one another.
	 */
	public static final String ACTIONKEY_EXPLORERMENU_INVITE 		= "expmenu.invite";
	public static final String ACTIONKEY_APPMENU_INVITE 		    = "appmenu.invite";
	
	//
	// Dashboard Actions
	//
	public static final String ACTIONKEY_SHOW_DASHBOARD             = "show.dashboard";
	public static final String ACTIONKEY_STATIC_SHOW_DASHBOARD      = "static.show.dashboard";
	public static final String ACTIONKEY_ADD_DOCUMENTS_TO_GROUP     = "add.document.to.group";
	public static final String ACTIONKEY_REMOVE_DOCUMENT_FROM_GROUP = "remove.document.from.group";
	public static final String ACTIONKEY_CREATE_GROUP               = "create.group";
	public static final String ACTIONKEY_RENAME_DASHBOARD_WATCH_GROUP = "rename.dashboard.watch.group";
	public static final String ACTIONKEY_REMOVE_GROUP               = "remove.group";
	public static final String ACTIONKEY_CLEAR_RECENT_ACTIVITY      = "clear.dashboard.recent.activity";
	public static final String ACTIONKEY_COLLAPSE_WATCH_TREE        = "collapse.dashboard.watch.tree";
	public static final String ACTIONKEY_EXPAND_WATCH_TREE          = "expand.dashboard.watch.tree";
	public static final String ACTIONKEY_SET_DASHBOARD_ON_TOP       = "dashboard.always.on.top";
	public static final String ACTIONKEY_REFRESH_DASHBOARD          = "dashboard.refresh";
	/**
	 * This dashboard key and vg.take.release.control in the version graph group are different
	 * strings, so each place has its own key for this operation.
	 */
	public static final String ACTIONKEY_TAKE_RELEASE_CONTROL		= "take.release.control";
	public static final String ACTIONKEY_SET_GROUP_NAME				= "set.group.name";
	public static final String ACTIONKEY_NO_OP						= "no.op";
	public static final String ACTIONKEY_DASHBOARD_MAKE_MASTER      = "dashboard.make.master";
	public static final String ACTIONKEY_DASHBOARD_SEND_EMAIL       = "dashboard.send.email";
	
	/**
	 * Although listed under the dashboard heading, its value carries the vg. prefix; the prefix is
	 * part of the literal and is not derived from the group a constant sits in.
	 */
	public static final String ACTIONKEY_CONTROL_STATUS_INDICATOR   = "vg.control.status.indicator";
	
	//
	// Version Graph
	//
	public static final String ACTIONKEY_VG_SERVER_NODE_INFO        = "vg.server.node.info";
}
