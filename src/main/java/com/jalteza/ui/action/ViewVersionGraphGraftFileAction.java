/*
 * Variant of the version-graph action for a graft-file menu item. Each constructor delegates to
 * the matching ViewVersionGraphAction constructor and then calls initialize. initialize replaces
 * the name and sets info-bar text, so the graph opens showing that text in its model's info
 * message.
 */
package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.integration.IntegrationService;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.ui.widget.versiongraph.VersionGraphService;

/**
 * A ViewVersionGraphAction with its own name and info bar text.
 * Used to create "Graft File" menu item.
 */
public class ViewVersionGraphGraftFileAction extends ViewVersionGraphAction {
	
	public ViewVersionGraphGraftFileAction(CommandLibrary commandLibrary, VersionGraphService vgs, IntegrationService service, 
			FileEntity fileEntity, PreferenceManager prefManager, ImageCache imgCache) {
		super(commandLibrary, vgs, service, fileEntity, prefManager, imgCache);
		// initialize runs after the superclass constructor, so its name overrides the one passed
		// up, and the superclass null checks on document still apply first.
		initialize();
	}

	public ViewVersionGraphGraftFileAction(CommandLibrary library, VersionGraphService vgs, IntegrationService service, 
			DocumentEntity document, PreferenceManager prefManager, ImageCache imgCache) {
		super(library, vgs, service, document, prefManager, imgCache);
		initialize();
	}

	public ViewVersionGraphGraftFileAction(CommandLibrary library, VersionGraphService vgs, IntegrationService service, 
			VersionEntity version, PreferenceManager prefManager, ImageCache imgCache) {
		super(library, vgs, service, version, prefManager, imgCache);
		initialize();
	}
	
	private void initialize() {
		// Both strings are read from resources once, when the action is constructed, and are not
		// refreshed afterwards.
		this.setName(Resources.getString("dashboard.menu.graft-file"));
		// The text is held until performAction, which passes it to the graph model only if it is
		// non-empty.
		this.setInfoBarText(Resources.getString("vg.infobar.graft-file"));
	}
}
