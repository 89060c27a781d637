/*
 * Renders its child content as a link whose action id comes from an ActionFactory constant named
 * by the action attribute. The current evaluation argument becomes the link argument, and the
 * toolTip attribute is passed along. Every evaluation first sets the attribute named link to true,
 * then reads the other attributes.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ParsedAttributeDirect;
import com.jalteza.infrastructure.resource.ResourceMacroWithContent;
import com.jalteza.infrastructure.ui.widget.ActionFactory;

import java.lang.reflect.Field;

public class LinkMacro extends ResourceMacroWithContent
{
  public static final String NAME = "link";

  private static final String ATTRIBUTE_ACTION_ID = "action";
  private static final String ATTRIBUTE_TOOLTIP   = "toolTip";  

  public LinkMacro()
  {
    super(NAME, ATTRIBUTE_SPEC);
  }

  /**
   * Extends the shared link attribute pair with action, given null, and toolTip, given an empty
   * string.
   */
  private static final String[] ATTRIBUTE_SPEC = new String[] {
    LINK_ATTRIBUTE_SPEC[0],                 LINK_ATTRIBUTE_SPEC[1],
    ATTRIBUTE_ACTION_ID,                    null,
    ATTRIBUTE_TOOLTIP,            "",
  };

  /**
   * @see ResourceMacro#evaluate()
   */
  public void evaluate(EvaluationContext evalContext) throws EvaluationException
  {
    setAttribute("link", new ParsedAttributeDirect("true"));
    String actionId     = getAttribute(ATTRIBUTE_ACTION_ID).evaluate(evalContext);
    String toolTip      = getAttribute(ATTRIBUTE_TOOLTIP).evaluate(evalContext);
    evaluateChildrenAsLink(evalContext, getActionId(actionId), evalContext.getEvalArg(), toolTip);
  }


  // resolves the action id from the public constant of that name in ActionFactory
  private String getActionId(String action)
  {
    String actionId = null;

    try {
      // getField finds only public fields. A name that ActionFactory does not declare becomes an
      // IllegalArgumentException that names it, so a mistyped action in a template fails at
      // evaluation.
      Field f = ActionFactory.class.getField(action);
      actionId = (String)f.get(null);
    }
    catch (NoSuchFieldException ex) {
        throw new IllegalArgumentException("No action constant named: " + action, ex);
    }
    catch (IllegalAccessException ex) {
        logger.error("Description of what failed:", ex);
    }
    
    // Returns null when the field cannot be read; the error is only logged.
    return actionId;
  }
}
