package com.jalteza.infrastructure.resource;

import com.jalteza.util.Verify;

/**
 * A substring of a parsed resource string
 */
public class ResourceSubstring {
    
    /**
     * An integer representing the type of this string
     */
    public static final int TYPE_LINK = 0;
    /**
     * The constructor accepts only these three values and rejects any other int.
     */
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_CONTROL = 2;
    
    /**
     * One of the TYPE_* constants
     */
    private final int type;
    
    /**
     * These are stored for every type, but ResourceString fills them only for links and passes
     * null for text and control substrings.
     */
    private final String linkAction;
    private final Object linkArg;
    
    /**
     * The text of this substring
     */
    private String substring;
    
    /**
     * The optional tooltip text for this substring.
     */
    private final String tooltip;
    
    /**
     * The measured width and height of this substring, if known.
     */
    private int width;
    private int height;
    
    public ResourceSubstring(final int type, final String linkAction,
            final Object linkArg, final String substring, 
            final String tooltip, final TextMetrics textMetrics) {
        
        // precondition checking
        Verify.argument(type == TYPE_LINK || type == TYPE_TEXT 
            || type == TYPE_CONTROL, "illegal type: " + type);
        
        this.type = type;
        this.linkAction = linkAction;
        this.linkArg = linkArg;
        this.tooltip = tooltip;
        // This must run after type is assigned, because setSubstring picks its content check from
        // the type.
        setSubstring(substring, textMetrics);
    }

    /**
     * The type of this substring.
     */
    public int getType() {
        
        return type;
    }
    
    /**
     * Returns the action associated with a link, or <code>null</code> if this
     * substring is not a link.
     */
    public String getLinkAction() {

        return linkAction;
    }
    
    /**
     * Returns the argument associated with a link, or <code>null</code> if this
     * substring is not a link.
     */
    public Object getLinkArg() {

        return linkArg;
    }
    
    /**
     * The text of this substring.
     */
    public String getSubstring() {
        
        return substring;
    }
    
    /**
     * Sets the substring for this instance and optionally measures its 
     * size.
     * 
     * @throws IllegalArgumentException if <code>substring</code> is 
     *         <code>null</code>, if a TYPE_CONTROL substring is not exactly one
     *         control character, or if any other substring contains ISO
     *         control characters.
     */
    public final void setSubstring(final String substring, 
            final TextMetrics textMetrics) {
        
        Verify.argument(substring != null, "substring cannot be null");
        
        if (type == TYPE_CONTROL) {
            // Exactly one character, and it must be a control character. "\n" passes, while "\n\n"
            // and "a" are rejected.
            Verify.argument(containsISOControl(substring) 
                && substring.length() == 1, 
                "TYPE_CONTROL substring can only contain one control character");
        } else {
            // Text and link substrings may be empty, since "" contains no control characters.
            Verify.argument(!containsISOControl(substring), 
                "non-TYPE_CONTROL substring cannot contain control characters");
        }
        this.substring = substring;
        // Reset on every call, so a change made without metrics does not keep the previous text's
        // size.
        this.width = -1;
        this.height = -1;
        // With metrics, both values come from a single computeSize call on the new text.
        if (textMetrics != null) {
            TextSize textSize = textMetrics.computeSize(substring);
            width = textSize.getWidth();
            height = textSize.getHeight();
        }
    }
    
    /**
     * The tooltip of this substring, typically used when 
     * <code>type == TYPE_LINK</code>.
     * 
     * @return the tooltip text, or <code>null</code> if there is no tooltip
     */
    public String getTooltip() {
        
        return tooltip;
    }
    
    /**
     * The width of this substring (in pixels), if known. Unknown width is 
     * represented by -1, which is the case when no text metrics were given.
     */
    public int getWidth() {
    
        return width;
    }

    /**
     * The height of this substring (in pixels), if known. Unknown height is 
     * represented by -1, which is the case when no text metrics were given.
     */
    public int getHeight() {
    
        return height;
    }
    
    /**
     * Returns a representation of this substring that is intended for
     * debugging.
     */
    public String toDebugString() {
        
        final StringBuffer sb = new StringBuffer(50);
        if (type == TYPE_TEXT) {
            sb.append("   TEXT: \"").append(substring).append('"');
        } else if (type == TYPE_CONTROL) {
            sb.append("   CONTROL: \"\\");
            if (substring.equals("\n")) {
                sb.append("n\"");
            } else if (substring.equals("\t")) {
                sb.append("t\"");
            } else {
                sb.append('u').append(Integer.toHexString(substring.charAt(0)))
                        .append('"');
            }
        } else if (type == TYPE_LINK) {
            sb.append("   LINK: action=");
            appendQuotedString(sb, linkAction);
            sb.append(" arg=").append(linkArg);
            sb.append(" text=");
            appendQuotedString(sb, substring);
            sb.append(" tooltip=");
            appendQuotedString(sb, tooltip);
        } else {
            sb.append("   UNKNOWN TYPE ").append(type);
        }
        return sb.toString();
    }
    
    /**
     * A null value prints as a bare null, so it can be told apart from the quoted text "null".
     */
    private static void appendQuotedString(final StringBuffer sb, 
            final String string) {
        
        if (string == null) {
            sb.append(string);
        } else {
            sb.append('"').append(string).append('"');
        }
    }
    
    private static boolean containsISOControl(final String string) {

        // A null string counts as containing no control characters.
        if (string != null) {
            for (int i = 0; i < string.length(); ++i) {
                if (Character.isISOControl(string.charAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
