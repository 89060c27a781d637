package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ParsedAttribute;
import com.jalteza.infrastructure.resource.ResourceMacro;
import com.jalteza.infrastructure.util.DateUtils;

/**
 * This macro returns the text for the last ratified time of a document, or for a timestamp given
 * directly. The content is either that time, or an info message that it was never verified.
 * 
 * 
 */
public class PolltimeMacro extends ResourceMacro {
    /** This is the name of the macro. */
    public static final String NAME = "polltime";

    private static final String ATTRIBUTE_FORMAT = "format";
    private static final String VALUE_LONG = "long";

    /**
     * Copies the first two entries of LINK_ATTRIBUTE_SPEC and appends format with long.
     */
    private static final String[] ATTRIBUTE_SPEC = { LINK_ATTRIBUTE_SPEC[0],
                                                     LINK_ATTRIBUTE_SPEC[1], ATTRIBUTE_FORMAT, VALUE_LONG, };

    /**
     * Constructor.
     */
    public PolltimeMacro() {
        super(NAME, ATTRIBUTE_SPEC);
    }

    /**
     * Evaluate this macro. Set the context to display the time last verified in the
     * specified format, or to show a never verified information message if not verified.
     * 
     * 
     * @throws EvaluationException This exception is thrown if there is a problem evaluating the
     *         macro.
     */
    public void evaluate(EvaluationContext evalContext) throws EvaluationException {
        long timestamp = 0;
        // A Long argument is used as the timestamp directly. Anything else must be a document,
        // whose last ratified time is used.
        if(evalContext.getEvalArg() instanceof Long)
            timestamp = (Long)evalContext.getEvalArg();
        else
        {
            DocumentEntity document = EvalUtils.getEvalArgAsDocument(evalContext);
            timestamp = document.getLastRatifiedTimestamp();
        }
            
        
        ParsedAttribute attribute = this.getAttribute(ATTRIBUTE_FORMAT);
        // Without a format attribute, the long form is used.
        String formatValue = attribute == null ? VALUE_LONG : attribute.evaluate(evalContext);
        
        String message;
        // Any value other than "long" selects the short form, not only "short".
        if (formatValue == null || formatValue.equals(VALUE_LONG)) {
            // A timestamp of zero or less counts as never verified and shows the unverified
            // message.
            if (timestamp > 0)
                message = evalContext.getString("macro.polltime.long") + DateUtils.getLongFormat(timestamp);
            else
                message = evalContext.getString("macro.polltime.long.unverified");
        } else {
            if (timestamp > 0)
                message = evalContext.getString("macro.polltime.short") + DateUtils.getShortFormat(timestamp);
            else
                message = evalContext.getString("macro.polltime.short.unverified");
        }
        
        evalContext.addText(message);
    }
}
