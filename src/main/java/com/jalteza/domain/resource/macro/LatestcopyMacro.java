/*
 * Describes where the latest master copy of a version's document is. If the latest known master
 * version is also the latest available one, it delegates to OnecopyshortMacro to render that
 * version as the latest copy. Otherwise it names the author of that master version and then writes
 * a localized status phrase.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

public class LatestcopyMacro  extends ResourceMacro {

  public static final String NAME = "latestcopy";

  public LatestcopyMacro() {
    super(NAME);
  }

  /**
   * @see ResourceMacro#evaluate()
   */
  public void evaluate(EvaluationContext evalContext) throws EvaluationException {
    VersionEntity version = EvalUtils.getEvalArgAsVersion(evalContext);
    DocumentEntity document = version.getDocument();
 
    VersionEntity latestKnownMaster = document.getLatestKnownMasterVersion();
    VersionEntity latestAvailableMaster = document.getLatestAvailableMasterVersion();
    // Availability means the latest known and latest available master versions are equal under
    // equals.
    boolean isAvailable = latestKnownMaster.equals(latestAvailableMaster);

    if (isAvailable) {
      // the latest known master is also available, so show it as the latest copy
      OnecopyshortMacro oneCopyShort  = new  OnecopyshortMacro();
      oneCopyShort.generateOneCopyShort(evalContext, latestKnownMaster, true/*asLatest*/);      
    }
    else {
      // With an author entity, the author is rendered as a short user link through
      // VgiconlabelMacro, passing -1 for its numeric argument. Without one, the version's stored
      // author label is written as plain text.
      IdentityEntity latestKnownMasterAuthor = latestKnownMaster.getAuthor();
      if(null != latestKnownMasterAuthor){
        VgiconlabelMacro.generateUserShort(evalContext, latestKnownMasterAuthor, -1, true/*as link*/);
      }
      else{
        evalContext.addText(latestKnownMaster.getAuthorLabel());
      }
      evalContext.addText(evalContext.getString("status.has.latest.version"));
    }
    
  }

}
