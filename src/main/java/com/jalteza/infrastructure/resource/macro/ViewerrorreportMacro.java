/*
 * Defines the viewerrorreport macro, which passes its name and the inherited link attribute spec
 * to the base class and renders its child content as a link when evaluated.
 */
package com.jalteza.infrastructure.resource.macro;

import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacroWithContent;

/**
 * A link to a viewerrorreport.
 */
public class ViewerrorreportMacro
   extends ResourceMacroWithContent {

   ////////////////////////////
   // Static definitions

   public static final String NAME = "viewerrorreport";

   ////////////////////////////
   // Constructors

   public ViewerrorreportMacro() {
      super(NAME, LINK_ATTRIBUTE_SPEC);
   }

   ////////////////////////////
   // Public methods

   public void evaluate(EvaluationContext evalContext) throws EvaluationException {
      // Rendering is left to the inherited link helper, keyed by the macro name, with both
      // trailing arguments null.
      evaluateChildrenAsLink(evalContext, NAME, null, null);
   }

}
