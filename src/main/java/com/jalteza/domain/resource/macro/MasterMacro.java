/*
 * Writes a localized phrase telling whether the document passed as evaluation argument is the
 * master copy or an alternate, choosing the resource key from isMaster.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

public class MasterMacro  extends ResourceMacro {
  
  public static final String NAME = "master";

  public MasterMacro() {
    super(NAME);
  }
  

  /**
   * @see com.jalteza.infrastructure.resource.ResourceMacro#evaluate()
   */
  public void evaluate(EvaluationContext evalContext) throws EvaluationException {
    DocumentEntity document = EvalUtils.getEvalArgAsDocument(evalContext);
    String key = document.isMaster() ? "macro.master.master" : "macro.master.alternate";
    evalContext.addText(evalContext.getString(key));
  }
}
