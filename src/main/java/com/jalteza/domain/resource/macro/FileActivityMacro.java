/*
 * Renders one detail of a FileActivityEntity argument as a localized resource string: who opened
 * the file, when it was opened, or the author or save time of the activity's version. The "item"
 * attribute picks the detail and the "format" attribute picks the short or long resource key. Both
 * are read at evaluation time through ParsedAttribute.evaluate.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.FileActivityEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ParsedAttribute;
import com.jalteza.infrastructure.resource.ResourceMacro;

public class FileActivityMacro extends ResourceMacro {

    public static final String NAME = "fileactivity";

    private static final String OPEN_USER = "openuser";
    private static final String OPEN_TIME = "opentime";
    private static final String VERSION_AUTHOR = "versionauthor";
    private static final String VERSION_TIME = "versiontime";

    private static final String DISPLAY_ITEM_KEY = "item";
    private static final String FORMAT = "format";
    private static final String VALUE_SHORT = "short";
    private static final String VALUE_LONG = "long";

    /**
     * Alternates attribute names with paired values: "item" is paired with null and "format" with
     * "long".
     */
    private static final String[] ATTRIBUTE_SPEC = {
        DISPLAY_ITEM_KEY, null, FORMAT, VALUE_LONG
    };

    public FileActivityMacro() {
        super(NAME, ATTRIBUTE_SPEC);
    }

    public void evaluate(final EvaluationContext evalContext) throws EvaluationException {

        FileActivityEntity activity = (FileActivityEntity)evalContext.getEvalArg();

        ParsedAttribute parsedAttribute = this.getAttribute(DISPLAY_ITEM_KEY);

        // Without an item attribute the macro adds nothing.
        if (parsedAttribute == null) {
            return;
        }

        String itemAttribute = parsedAttribute.evaluate(evalContext);

        // Only the exact value "short" selects the short keys; "long", any other value, or no
        // format attribute gives the long form.
        boolean showShort = false;

        parsedAttribute = this.getAttribute(FORMAT);
        if (parsedAttribute != null && VALUE_SHORT.equals(parsedAttribute.evaluate(evalContext))) {
            showShort = true;
        }

        // An item value matching none of the four names falls through every branch and adds
        // nothing.
        if (OPEN_USER.equals(itemAttribute)) {
            if (showShort) {
                evalContext.addResourceString(Resources.get("macro.identityshort", activity.getIdentity()));
            } else {
                evalContext.addResourceString(Resources.get("macro.identity", activity.getIdentity()));
            }
        } else if (OPEN_TIME.equals(itemAttribute)) {
            if (showShort) {
                // Open time formats the activity itself, while the version-time branch below
                // formats the activity's VersionEntity with the same resource keys.
                evalContext.addResourceString(Resources.get("macro.savetimeshort", activity));
            } else {
                evalContext.addResourceString(Resources.get("macro.savetime", activity));
            }
        } else if (VERSION_AUTHOR.equals(itemAttribute)) {
            VersionEntity version = activity.getVersion();
            // With assertions enabled, a null version fails here; with them disabled, the code
            // below emits a localized unknown-user string instead.
            assert version != null;

            if (version == null) {
                evalContext.addResourceString(Resources.get("global.unknownuser"));
                return;
            }
            if (showShort) {
                evalContext.addResourceString(Resources.get("macro.authorshort", version));
            } else {
                evalContext.addResourceString(Resources.get("macro.author", version));
            }
        } else if (VERSION_TIME.equals(itemAttribute)) {
            VersionEntity version = activity.getVersion();
            assert version != null;

            // Same fallback as for the author, but with an unknown-timestamp string.
            if (version == null) {
                evalContext.addResourceString(Resources.get("global.unknown.timestamp"));
                return;
            }
            if (showShort) {
                evalContext.addResourceString(Resources.get("macro.savetimeshort", version));
            } else {
                evalContext.addResourceString(Resources.get("macro.savetime", version));
            }
        }
    }
}
