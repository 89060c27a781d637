/*
 * Writes a localized phrase saying whether the version passed as evaluation argument is the
 * document's latest known version or a past one.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

public class LatestMacro  extends ResourceMacro {
  
  public static final String NAME = "latest";

  public LatestMacro() {
    super(NAME);
  }
  

  /**
   * @see com.jalteza.infrastructure.resource.ResourceMacro#evaluate()
   */
  public void evaluate(EvaluationContext evalContext) throws EvaluationException {
    VersionEntity   version   = EvalUtils.getEvalArgAsVersion(evalContext);
    DocumentEntity  document  = version.getDocument();
    
    // The owning document makes the decision, so the rule for what counts as latest known is
    // defined in DocumentEntity and not in this macro.
    boolean isLatest = document.isVersionLatestKnown(version);
    String text = isLatest ? evalContext.getString("macro.latest.latest") : evalContext.getString("macro.latest.past");
    evalContext.addText(text);
  }
}
