/*
 * Renders a font element by evaluating its child content into the context. It declares a color
 * attribute with an empty string beside it in the spec, but evaluate never reads it.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacroWithContent;

public class FontMacro extends ResourceMacroWithContent {

  public static final String NAME = "font";


  public FontMacro() {
    super(NAME, ATTRIBUTE_SPEC);
  }


  /**
   * This array is static, so it is set up when the class loads and is ready before the constructor
   * hands it to super, even though it appears later in the file.
   */
  private static final String[] ATTRIBUTE_SPEC = new String[] {
    "color",    "",
  };


  /**
   * @see ResourceMacroWithContent#evaluate()
   */
  public void evaluate(EvaluationContext evalContext) throws EvaluationException {
    evaluateChildren(evalContext);
  }

}
