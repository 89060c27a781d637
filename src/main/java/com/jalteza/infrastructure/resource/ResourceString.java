package com.jalteza.infrastructure.resource;

import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A resource string that is partitioned into multiple substrings based on
 * string type
 */
public class ResourceString {
    
    /**
     * The substrings that comprise this string, stored in the order they were
     * added.
     */
    private final List substrings = new ArrayList();

    /**
     * Default constructor. Creates an empty instance.
     */
    public ResourceString() {
    }
    
    /**
     * Convenience constructor. Equivalent to
     * <pre>
     *  ResourceString s = new ResourceString();
     *  s.addText(string, null);
     * </pre>
     * 
     * @throws IllegalArgumentException if <code>string</code>
     *         is <code>null</code>.
     */
    public ResourceString(final String string) {
        // Delegates to addText with no metrics, so every substring reports width and height -1,
        // and a null string is rejected there.
        this();
        addText(string, null);
    }

    /**
     * Adds a substring that represents a link. A <code>null</code> 
     * <code>tooltip</code> is allowed.
     * 
     * @throws IllegalArgumentException if <code>linkAction</code>
     *         or <code>linkText</code> is <code>null</code>
     */
    public void addLink(final String linkAction, final Object linkArg,
            final String linkText, final String tooltip, 
            final TextMetrics textMetrics) {
        Verify.argument(linkAction != null, "linkAction cannot be null");
        Verify.argument(linkText != null, "linkText cannot be null");
        addSubstring(new ResourceSubstring(ResourceSubstring.TYPE_LINK,
                linkAction, linkArg, linkText, tooltip, textMetrics));
    }

    /**
     * Adds one or more substrings that represent plain text and zero or more 
     * substrings that represent control characters by splitting
     * <code>string</code> into substrings of contiguous non-control characters
     * and substrings of contiguous control characters. A substring of plain 
     * text consisting of non-control characters cannot be split. A substring of
     * control characters is broken into a sequence of substrings, each one 
     * representing one control character.
     * 
     * @throws IllegalArgumentException if <code>text</code> is <code>null</code>
     */
    public void addText(final String text, final TextMetrics textMetrics) {
        
        // text must not be null
        Verify.argument(text != null, "text cannot be null");
        
        // Each pass emits one substring: a maximal run of non-control characters, or exactly one
        // control character. For example, "ab\n\ncd" gives TEXT "ab", CONTROL "\n", CONTROL "\n",
        // TEXT "cd". An empty string adds nothing.
        int i = 0;
        while (i < text.length()) {

            final int iStart = i;
            final int type;
            if (!Character.isISOControl(text.charAt(i))) {
                // plain text (not a control character)
                type = ResourceSubstring.TYPE_TEXT;
                // find end of consecutive non-control characters
                for(++i; i < text.length() 
                    && !Character.isISOControl(text.charAt(i)); ++i);
            } else {
                // control character
                type = ResourceSubstring.TYPE_CONTROL;
                // Advance by one only, because ResourceSubstring rejects a TYPE_CONTROL substring
                // longer than one character.
                ++i;
            }
            addSubstring(new ResourceSubstring(type, null, null, 
                    text.substring(iStart, i), null, textMetrics));
        }
    }
    
    /**
     * Adds the given substring to this string.
     */
    public void addSubstring(final ResourceSubstring substring) {
        // Elements must be non-null, because toString and toDebugString call a method on every
        // element.
        substrings.add(substring);
    }
    
    /**
     * Appends substrings from another ResourceString
     */
    public void addResourceString(ResourceString otherString) {
        for(Iterator i = otherString.getSubstrings().iterator(); i.hasNext(); ) {
            ResourceSubstring resourceSubstring = (ResourceSubstring) i.next();
            // The substring objects are shared, not copied. A later setSubstring on one of them
            // changes both strings.
            addSubstring(resourceSubstring);
        }
    }

    /**
     * Returns a read-only list of the substrings that comprise this 
     * ResourceString, in order.
     */
    public List getSubstrings() {
        // This is a live view: later additions show through it, and any attempt to modify it
        // throws UnsupportedOperationException.
        return Collections.unmodifiableList(substrings);
    }

    /**
     * Returns a string representation that can be displayed to the user.
     */
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        for (final Iterator i = substrings.iterator(); i.hasNext(); ) {
            ResourceSubstring resourceSubstring 
                    = (ResourceSubstring) i.next();
            // Only the text is joined. Link actions, arguments and tooltips are dropped, and
            // control characters are kept as they are.
            sb.append(resourceSubstring.getSubstring());
        }
        return sb.toString();
    }
    
    /**
     * Returns a string representation primarily intended for debugging.
     */
    public String toDebugString() {
        final StringBuffer sb = new StringBuffer();
        for (final Iterator i = substrings.iterator(); i.hasNext(); ) {
            ResourceSubstring resourceSubstring 
                    = (ResourceSubstring) i.next();
            sb.append(resourceSubstring.toDebugString());
            // The newline goes only between entries, so there is no trailing newline, and an empty
            // string yields "".
            if (i.hasNext()) {
                sb.append('\n'); // newline on all platforms
            }
        }
        return sb.toString();
    }
}
