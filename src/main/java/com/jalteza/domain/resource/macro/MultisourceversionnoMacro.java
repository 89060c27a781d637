/*
 * Writes the macro's own toString result as plain text and does not read the evaluation argument,
 * so the output depends on how the ResourceMacro hierarchy defines toString.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

public class MultisourceversionnoMacro extends ResourceMacro {

  public static final String NAME = "multisourceversionno";
  
  public MultisourceversionnoMacro() {
    super(NAME);
  }
  
  public void evaluate(EvaluationContext evalContext) throws EvaluationException {
    evalContext.addText(this.toString());
  }

}
