/*
 * Writes the sender of the email passed as evaluation argument. When a From value exists it writes
 * a mail.to link, otherwise the author label of the email's version, otherwise a localized
 * unknown-user string.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.EmailEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

public class FromMacro extends ResourceMacro {

  public static final String NAME = "from";

  public FromMacro() {
    super(NAME, LINK_ATTRIBUTE_SPEC);
  }


  /**
   * @see com.jalteza.infrastructure.resource.ResourceMacro#evaluate()
   */
  public void evaluate(EvaluationContext evalContext) throws EvaluationException {
    EmailEntity emailEntity = EvalUtils.getEvalArgAsEmailEntity(evalContext);
    String from = emailEntity.getFromValue();

    if (from != null) {
      // The address is passed as the link argument and also for both remaining string arguments.
      evaluateStringAsLink(evalContext, "mail.to", from, from, from);
    }
    else if (null != emailEntity.getVersion()) {
      evalContext.addText(emailEntity.getVersion().getAuthorLabel());
    }
    else{
      evalContext.addText(evalContext.getString("global.unknownuser"));
    }
  }

}
