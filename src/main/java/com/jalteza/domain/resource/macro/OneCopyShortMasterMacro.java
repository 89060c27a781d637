package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

/**
 * <p>
 *  Defines the one copy macro for masters: <tt>&lt;onecopyshortmaster/&gt;</tt>.
 * </p>
 */
public class OneCopyShortMasterMacro extends ResourceMacro {

  /**
   *  The name of this macro.
   */
  public static final String NAME = "onecopyshortmaster";

  /**
   *  Construct a resource macro with the name <tt>&lt;onecopyshortmaster&gt;</tt>.
   */
  public OneCopyShortMasterMacro() {
    // No attribute spec is passed, so this macro takes no width. Evaluation uses the
    // generateOneCopyShort overload with neither width nor flag.
    super(NAME);
  }

  /**
   *  Evaluate this macro.  That is to display the latest available master as a
   *  shortened one copy.
   */
  public void evaluate(EvaluationContext evalContext) throws EvaluationException {

    // First get the document entity argument from the macro context.
    DocumentEntity document = EvalUtils.getEvalArgAsDocument(evalContext);

    // Then get the latest available master of the document.
    VersionEntity version = document.getLatestAvailableMasterVersion();

    // Generate the shortened one copy.
    new OnecopyshortMacro().generateOneCopyShort(evalContext, version);
  }
}
