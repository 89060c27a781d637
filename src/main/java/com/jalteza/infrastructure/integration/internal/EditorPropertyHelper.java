package com.jalteza.infrastructure.integration.internal;

import com.jalteza.util.Verify;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Helper functions for dealing with editors
 * 
 */
public class EditorPropertyHelper {

    /**
     * Only the first '*' in a name is treated as the wildcard. Text after it, including any
     * further '*', must match literally as a suffix.
     */
    private static final char WILDCARD = '*';

    /**
     * Value that marks a property for deletion. Only entries with exactly this value are expanded.
     */
    public static final String PROPERTY_DELETE_VALUE = "##DEL##";

    private EditorPropertyHelper() {
        super();
        // Empty private constructor to disable creation of this object
    }

    /** Goes through a properties list finding if there are any properties 
     * whose value is PROPERTY_DELETE_VALUE and whose names contain a wildcard
     * (*), in which case they delete all properties starting with whatever came
     * before the * and ending with whatever came after it.  For example if editor contained 5 properties, a, b, cat1, cat2, cat3 
     * and delProps contained one property with the name cat*, it'd be changed to cat1=##DEL##
     * cat2=##DEL## and cat3=##DEL##
     * @param editor Editor to use to get all properties
     * @param fileName File in the editor to look at
     * @param delProps Properties list to change properties whose names expand to properties
     *        in the editor.
     * @throws AIException If an editor error occurs.
     */
    public static void expandDeleteProperties(Editor editor, String fileName, Properties delProps) throws AIException {
        Verify.argument(editor != null);
        Verify.argument(fileName != null);
        Verify.argument(delProps != null);

        Enumeration enm = delProps.propertyNames();
        while (enm.hasMoreElements()) {
            String propertyName = (String) enm.nextElement();
            // Names without a wildcard are left untouched, even when their value is
            // PROPERTY_DELETE_VALUE.
            if (propertyName.indexOf(WILDCARD) != -1) {
                if (delProps.getProperty(propertyName).equals(PROPERTY_DELETE_VALUE)) {
                    expandDeleteProperty(editor, fileName, propertyName, delProps);
                }
            }
        }
    }

    /**
     * Helper routine for expandDeleteProperties.  A propertyName passed to this routine must
     * fit the following requirements:
     *   - propertyName must have a wildcard
     *   - The properties must contain a property called propertyName with the value PROPERTY_DELETE_VALUE
     * The function removes the original propertyName, then expands it out into all the properties in the
     * editor that it matches and marks them with the PROPERTY_DELETE_VALUE.
     * @param editor  Editor to use to get property names and values from.
     * @param fileName Name of the file in the editor whose properties we're examining
     * @param propertyName Name of the property we're using to find other properties to expand out
     * @param properties Property list that contains propertyName and has been marked PROPERTY_DELETE_VALUE.  
     * @throws AIException If an editor error occurs.
     */
    private static void expandDeleteProperty(Editor editor, String fileName, String propertyName, Properties properties)
            throws AIException {
        // Just checking -- should never happen if code is good
        assert propertyName != null;
        assert properties != null;
        assert propertyName.indexOf(WILDCARD) != -1;
        assert properties.getProperty(propertyName).equals(PROPERTY_DELETE_VALUE);

        // remove the property that we're basically deleting
        properties.remove(propertyName);

        // Go through all the properties in the editor, and create out new propertyList 
        int wildCardIndex = propertyName.indexOf(WILDCARD);
        // Example: "cat*" gives start "cat" and end "". "*.tmp" gives start "" and end ".tmp".
        String matchOnStart = propertyName.substring(0, wildCardIndex);
        String matchOnEnd = propertyName.substring(wildCardIndex + 1);
        // Candidates come from the editor's current properties for the file, so only names that
        // exist there are added.
        Enumeration editorProperties = editor.getFileProperties(fileName).propertyNames();
        while (editorProperties.hasMoreElements()) {
            String editorPropertyName = (String) editorProperties.nextElement();
            boolean matches = false;
            if (editorPropertyName.startsWith(matchOnStart) && editorPropertyName.endsWith(matchOnEnd)) {
                matches = true;
            }
            // Names already in the list keep their value, so an explicit setting is never replaced
            // by the delete marker.
            if ((properties.getProperty(editorPropertyName) == null) && (matches == true)) {
                properties.setProperty(editorPropertyName, PROPERTY_DELETE_VALUE);
            }
        }
    }
}
