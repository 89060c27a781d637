package com.jalteza.domain.resource.macro;

import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacroWithContent;
import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.infrastructure.resource.ResourceSubstring;

import java.util.Iterator;

/**
 * <p>
 *  Defines the <tt>&lt;noshortcut&gt;</tt> macro.  This macro removes shortcut
 *  indicators (denoted by '&amp;' in the resource string) around its content.
 *  This is used to prevent I18n items from showing shortcut indicators when not
 *  necessary (in UI strings).
 * </p>
 */
public class NoshortcutMacro extends ResourceMacroWithContent {

  /**
   *  The name of this macro.
   */
  public static final String NAME = "noshortcut";

  /**
   *  Construct a resource macro with the name <tt>&lt;noshortcut&gt;</tt>.
   */
  public NoshortcutMacro() {
    super(NAME);
  }

  /**
   *  Evaluate this macro.  This means to remove shortcut indicators from
   *  the macro's content.
   */
  public void evaluate(EvaluationContext evalContext)
    throws EvaluationException
  {
    // Evaluate the children into a nested context first, then copy the
    // substrings back into the outer context.
    EvaluationContext nestedContext = new EvaluationContext(evalContext);
    // Children write into a nested context so their text can be stripped before any of it reaches
    // the outer string. Each substring is added back only after it has been rewritten.
    evaluateChildren(nestedContext);
    ResourceString nestedContent = nestedContext.getResourceString();

    // Strip the shortcut markers from every substring of the content.
    Iterator i = nestedContent.getSubstrings().iterator();
    while(i.hasNext()) {
      ResourceSubstring resourceSubstring = (ResourceSubstring) i.next();
      String noshortcut = NoshortcutMacro.removeShortcut(resourceSubstring.getSubstring());

      // update parameters of substring to match new string
      // e.g. the length may have been decreased
      resourceSubstring.setSubstring(noshortcut, evalContext.getTextMetrics());

      // add substring back into original string
      evalContext.getResourceString().addSubstring(resourceSubstring);
    }
  }

  /**
   * Return a new string created from the given string with the ampersand
   * markers removed.  A doubled ampersand leaves a single one.
   *
   * @param text the string being fixed
   * @return the string with the shortcut ampersands removed
   */
  private static String removeShortcut(String text) {
    StringBuffer sb = new StringBuffer(text);

    // Examples: "&File" gives "File", "&&File" gives "&File" and "A&&&B" gives "A&B". A trailing
    // '&' is dropped.
    int i = sb.indexOf("&");
    while (i >= 0) {
      sb.deleteCharAt(i);
      // After a deletion, index i holds the character that followed the '&'. If that is another
      // '&', it is kept and the search resumes past it. The length check stops charAt failing when
      // the deleted '&' was the last character.
      i = (i < sb.length() && sb.charAt(i) == '&') ? i + 1 : i;
      i = sb.indexOf("&", i);
    }

    return sb.toString();
  }
}
