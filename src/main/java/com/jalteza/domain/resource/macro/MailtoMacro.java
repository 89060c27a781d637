/*
 * Renders a mail link for the mail.to action. Its argument is an array holding email, subject and
 * message, in that order, each read from the macro's attributes.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacroWithContent;

public class MailtoMacro extends ResourceMacroWithContent
{
  public static final String NAME = "mailto";

  private static final String ATTRIBUTE_EMAIL   = "email";
  private static final String ATTRIBUTE_SUBJECT = "subject";
  private static final String ATTRIBUTE_MESSAGE = "message";

  private static final String ACTION_ID         = "mail.to";	
	
  private static final String[] ATTRIBUTE_SPEC = new String[] {
    LINK_ATTRIBUTE_SPEC[0],                 LINK_ATTRIBUTE_SPEC[1],
    ATTRIBUTE_EMAIL,                        null,
    ATTRIBUTE_SUBJECT,                      "",
    ATTRIBUTE_MESSAGE,                      "",
  };

  public MailtoMacro() {
    super(NAME, ATTRIBUTE_SPEC);
  }

  /**
   * @see ResourceMacro#evaluate()
   */
  public void evaluate(EvaluationContext evalContext) throws EvaluationException
  {
    String email   = getAttribute(ATTRIBUTE_EMAIL).evaluate(evalContext);
    String subject = getAttribute(ATTRIBUTE_SUBJECT).evaluate(evalContext);
    String message = getAttribute(ATTRIBUTE_MESSAGE).evaluate(evalContext);

    String[] params = new String[]{ 
        email,
        subject,
        message,
    };
    
    // Without child content, the address fills both string arguments of evaluateStringAsLink, so
    // the link shows the address. Otherwise the children are rendered and the address is passed as
    // the last argument, the tooltip position used by LinkMacro.
    if (getChildren().isEmpty()) {
        evaluateStringAsLink(evalContext, ACTION_ID, params, email, email);
    }
    else {
        evaluateChildrenAsLink (evalContext, ACTION_ID, params, email);	
    }
	
  }
}
