/*
 * Writes a localized phrase telling whether the document passed as evaluation argument has been
 * emailed, judged by the emails attached to its latest reachable version.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

public class InEmailMacro  extends ResourceMacro {
  
  public static final String NAME = "inemail";

  public InEmailMacro() {
    super(NAME);
  }
  

  /**
   * @see com.jalteza.infrastructure.resource.ResourceMacro#evaluate()
   */
  public void evaluate(EvaluationContext evalContext) throws EvaluationException {
    DocumentEntity  document  = EvalUtils.getEvalArgAsDocument(evalContext);
    VersionEntity version = document.getLatestReachableVersion();
    String key =  null;
    // A document with no reachable version counts as not emailed, and the null test comes first so
    // getEmails is never called on a missing version.
    if (version == null || version.getEmails().isEmpty()) {
      key = "macro.inemail.notemail";
    }
    else {
      key = "macro.inemail.email";
    }
    evalContext.addText(evalContext.getString(key));
  }
}
