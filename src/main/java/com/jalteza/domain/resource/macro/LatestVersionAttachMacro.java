/*
 * Adds one of two resource entries, depending on whether the version passed as evaluation argument
 * is the document's latest available version.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

public class LatestVersionAttachMacro extends ResourceMacro {

  public static final String NAME = "latestversionattach";
  
  public LatestVersionAttachMacro() {
    super(NAME);
  }
  
  public void evaluate(EvaluationContext evalContext) throws EvaluationException {
    VersionEntity version = EvalUtils.getEvalArgAsVersion(evalContext);
    DocumentEntity document = version.getDocument();
    String resourceKey;
    
    if (document.isVersionLatestAvailable(version))
      resourceKey = "macro.latestversionattach";
    else
      resourceKey = "macro.notlatestversionattach";
    
    // The entry is fetched with get and added through addResourceString. The sibling macros
    // instead fetch with getString and add the result as plain text.
    evalContext.addResourceString(evalContext.get(resourceKey));
  }
}
