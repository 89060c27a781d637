/*
 * Renders its child content as a link with the browse.to.url action. The link argument is a
 * license URL read from resources: the trial URL when the local identity's license is a trial, and
 * the non-trial URL otherwise.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.domain.identity.License;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacroWithContent;

public class LicenserequestMacro extends ResourceMacroWithContent {

  public static final String NAME = "licenserequest";
  private static final String ACTION_ID = "browse.to.url";

  public LicenserequestMacro() {
    super(NAME, LINK_ATTRIBUTE_SPEC);
  }

  /**
   * @see com.jalteza.infrastructure.resource.ResourceMacro#evaluate()
   */
  public void evaluate(EvaluationContext evalContext)
          throws EvaluationException {
    IdentityManager identityManager =
            (IdentityManager) evalContext.getContext().getService(IdentityManager.class);
    // These assert statements are checked only when the JVM runs with assertions enabled, so in
    // normal runs they document preconditions rather than enforce them.
    assert (identityManager != null);
    
    IdentityEntity currentIdentity = identityManager.getLocalIdentity();
    assert (currentIdentity != null);
    License currentLicense = currentIdentity.getLicense();
    assert (currentLicense != null);

    String urlKey = null;
    if (currentLicense.isTrial()) {
      urlKey = "license.url.trial";
    } else {
      urlKey = "license.url.nonTrial";
    }
    
    String url = evalContext.getString(urlKey);
    
    // The null last argument is the tooltip position, as in LinkMacro, so no tooltip is given.
    evaluateChildrenAsLink(evalContext, ACTION_ID, url, null);
  }
}
