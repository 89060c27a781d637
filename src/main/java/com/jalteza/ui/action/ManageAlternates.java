/*
 * Reuses the version-graph viewing action, either for a whole document or for a single version. It
 * only adds an info bar text looked up from one resource key and reports a null image id.
 */
package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.integration.IntegrationService;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.ui.widget.versiongraph.VersionGraphService;

/** 
 * Shows the version graph with an info bar that helps the user manage their alternates
 */
public class ManageAlternates extends ViewVersionGraphAction {
  
  /**
   * Resource key for the info bar text; both constructors look it up after the superclass
   * constructor has run.
   */
  private static final String RESOURCE_KEY = "vg.infobar.manage-todos"; 
  
  public ManageAlternates(CommandLibrary library,
      VersionGraphService versionGraphService,
      IntegrationService integrationService, 
      DocumentEntity document, 
      PreferenceManager preferenceManager,
      ImageCache imageCache) {
    
    super(library, versionGraphService, integrationService, document, preferenceManager, imageCache);
    
    // Resources.get returns an object, so toString turns it into the text the info bar shows.
    setInfoBarText(Resources.get(RESOURCE_KEY).toString());
  }
  
  public ManageAlternates(CommandLibrary library,
      VersionGraphService versionGraphService,
      IntegrationService integrationService, 
      VersionEntity version, 
      PreferenceManager preferenceManager, 
      ImageCache imageCache) {
    
    super(library, versionGraphService, integrationService, version, preferenceManager, imageCache);
    
    setInfoBarText(Resources.get(RESOURCE_KEY).toString());
  }
  
  
  /**
   * Overrides the inherited image id with null, so this action names no image.
   */
  @Override
  public String getImageId() {
    return null;
  }
}
