/*
 * Writes the local identity's license expiration date using a SimpleDateFormat built from the
 * format attribute. The formatter is built on the first evaluation and kept in the instance, so
 * each macro instance reads the format attribute only once after a successful build.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LicensedateMacro extends ResourceMacro {

  public static final String NAME = "licensedate";

  private static final String[] ATTRIBUTE_SPEC = new String[] {
    "format",
    null,
  };

  // each instance caches the date format built from its first evaluation
  private SimpleDateFormat dateFormat;

  /**
   * constructor.
   */
  public LicensedateMacro() {
    super(NAME, ATTRIBUTE_SPEC);
  }

  /**
   * @see ResourceMacro#evaluate()
   */
  public void evaluate(EvaluationContext evalContext) throws EvaluationException {
    // save the formatter so we only have to construct it once
    if (dateFormat == null) {
      // The attribute is evaluated against the context of this first call only. Later calls reuse
      // the cached formatter even if the attribute would now evaluate differently.
      String formatString = getAttribute("format").evaluate(evalContext);
      try{
        // A malformed pattern makes SimpleDateFormat throw IllegalArgumentException, which is
        // logged. The field is left null, so the next evaluation tries to build the formatter
        // again.
        dateFormat = new SimpleDateFormat(formatString);
      } catch(IllegalArgumentException ex){
        // handle illegal pattern
        logger.error("Macro <licensedate> has illegal attribute value: format=\"" + formatString + "\"", ex);
      }
    }
    
    IdentityManager identityManager = (IdentityManager)evalContext.getContext().getService(IdentityManager.class);
    IdentityEntity currentIdentity = identityManager.getLocalIdentity();
    Date licenseExpireDate = currentIdentity.getLicense().getExpirationDate();
    String licenseExpireString = dateFormat.format(licenseExpireDate);
    evalContext.addText(licenseExpireString);
  }
}
