/*
 * Writes a localized phrase telling whether the version passed as evaluation argument is the
 * document's latest known version.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

public class LatestNewMacro extends ResourceMacro {
  
  public static final String NAME = "latestnew";

  public LatestNewMacro() {
    super(NAME);
  }
  

  /**
   * @see com.jalteza.infrastructure.resource.ResourceMacro#evaluate()
   */
  public void evaluate(EvaluationContext evalContext) throws EvaluationException {
    VersionEntity   version   = EvalUtils.getEvalArgAsVersion(evalContext);
    DocumentEntity  document  = version.getDocument();
    
    VersionEntity latestKnown = document.getLatestKnownVersion();
    String key = null;

    // Versions are matched by id rather than by reference, so a different object with the same id
    // still counts as latest. When the document has no latest known version the result is false
    // and the notlatest phrase is used.
    boolean isLatest = latestKnown != null && version.getId().equals(latestKnown.getId());
    if (isLatest) {
      key = "macro.latestnew.latest";
    }
    else {
      key = "macro.latestnew.notlatest";
    }

    evalContext.addText(evalContext.getString(key));
  }
}
