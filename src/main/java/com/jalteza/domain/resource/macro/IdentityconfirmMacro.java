/*
 * Renders its child content as a link for the identityconfirm macro. It uses the standard link
 * attributes and passes a null link argument and a null last argument to evaluateChildrenAsLink.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacroWithContent;

public class IdentityconfirmMacro  extends ResourceMacroWithContent {

  public static final String NAME = "identityconfirm";
  
  public IdentityconfirmMacro() {
    super(NAME, LINK_ATTRIBUTE_SPEC);
  }
  

  /**
   * @see com.jalteza.infrastructure.resource.ResourceMacro#evaluate()
   */
  public void evaluate(EvaluationContext evalContext) throws EvaluationException {
    //FIXME
    evaluateChildrenAsLink(evalContext, "FIXME", null, null);
  }

}
