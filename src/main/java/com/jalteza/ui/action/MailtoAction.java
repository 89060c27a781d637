package com.jalteza.ui.action;

import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.infrastructure.ui.widget.ErrorMessage;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

/**
 * Opens the mail client by passing a mailto URI to ExecuteShellCommandAction; a failure is logged
 * and shown as an error dialog instead of being thrown.
 */
public class MailtoAction extends AbstractAction {

  private static final Logger logger = Logger.getLogger(MailtoAction.class);
  
  private static final String NAME = "mailto"; //untranslatable
  
  /*
   * Longest mailto URI handed on to the mail client; longer ones are truncated.
   */
  private static final int MAX_LENGTH = 2021;

  public static final String SCHEME = "mailto"; //untranslatable
  
  public static final String QUERY_DELIMITER = "?"; //untranslatable
  
  public static final String EMTPY_STRING = ""; //untranslatable
  
  public static final String APPEND_DELIMITER = "&"; //untranslatable
  
  public static final String SUBJECT_DELIMITER = "subject="; //untranslatable
  
  public static final String BODY_DELIMITER = "body="; //untranslatable
  
  private String emailAddress;
  private String subject;
  private String message;
  
  /**
   * @param emailAddress assumed to be valid (not validated)
   */
  public MailtoAction(String emailAddress) {
    this(NAME, emailAddress, null, null);
  }
    
  /**
   * @param params email address, subject and message, in that order
   */
  public MailtoAction(String[] params) {
    // params needs at least three elements, or an ArrayIndexOutOfBoundsException is thrown; a null
    // or empty subject or message is dropped.
    this(NAME, params[0], params[1], params[2]);
  }
  
  /**
   * @param emailAddress Assumed to be valid (not validated); null for none.
   * @param subject  
   * @param message msg 
   */
  public MailtoAction(String name,String emailAddress, String subject, String message) {
    super(name);
    this.emailAddress = emailAddress;
    
    // A null subject or message and an empty one are both stored as null, so getMailtoURL never
    // adds an empty header.
    if (subject != null && !subject.equals(EMTPY_STRING)) {
      this.subject = subject;
    }
    if (message != null && !message.equals(EMTPY_STRING)) {
      this.message = message;
    }
  }
  
  public String getActionKey() {
    return "mail.to"; //untranslatable
  }

  public String getActionValue() {
    return getName();
  }
  
  protected void performAction() throws ApplicationException {
    String url = getMailtoURL();
    logger.debug("mailto URL =" + url); //untranslatable
    ExecuteShellCommandAction action = new ExecuteShellCommandAction(url);
    try {
      action.performAction();
    } catch (ApplicationException e) {
      logger.error("",e);
      ErrorMessage errMessage = new ErrorMessage(ErrorMessage.ERROR_FATAL, Resources.getString("mailtoaction.error.dialog.title"),
          Resources.getString("mailtoaction.error.dialog.message")); //untranslatable            
      getErrorReporter().reportError(errMessage);
    }
  }
  
  /**
   * Make a mailto uri based on the fields of this object
   * @return String generated mailto URL
   */
  protected String getMailtoURL() {
    
    // A null address (an invitation names no recipient) becomes an empty one.
    String address = emailAddress == null ? EMTPY_STRING : emailAddress;
    
    String sub = subject == null ? null : SUBJECT_DELIMITER + encode(subject);
    String msg = message == null ? null : BODY_DELIMITER + encode(message);
    String query = new String();
    
    /*
     * Header fields start with "?" and are separated by "&".
     */
    if (sub != null && msg != null) {
      // For example, subject "Hi" and message "See" give "?subject=Hi&body=See".
      query = query + QUERY_DELIMITER + sub + APPEND_DELIMITER + msg;
    } else if (sub != null && msg == null) {
      query = query + QUERY_DELIMITER + sub;
    } else if (sub == null && msg != null) {
      query = query + QUERY_DELIMITER + msg;
    } //else do nothing
    
    String uriString;
  
    try {
      // This constructor quotes illegal characters in the address; the header values are already
      // encoded, so a space becomes %20. If the URI can't be built the method returns null.
      String addressPart = address.equals(EMTPY_STRING) ? SCHEME + ":" : new URI(SCHEME, address, null).toString(); //untranslatable
      URI uri = new URI(addressPart + query);

      assert uri != null;
      uriString = uri.toString();
      
      if (uriString.length() > MAX_LENGTH) {
      
        // Cuts exactly the excess, so a 2030-character URI loses 9 characters and ends at 2021.
        uriString = trucate(uriString, uriString.length() - MAX_LENGTH);
      }
      
    } catch (URISyntaxException e) {
      logger.debug(e);
      return null;
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug("URI = " + uriString); //untranslatable
    }    
    
    return uriString;
  }
  
  /**
   * truncate the string by amountToShorten amount
   * 
   * @param s not null string to be truncated
   * @param amountToShorten number of characters to truncate
   * @return string that is 'amountToShorten' less than s, without an incomplete escape at the end
   */
  private String trucate(String s, int amountToShorten) {
    assert amountToShorten > 0;
    assert amountToShorten < s.length();
    
    
    String newString = s.substring(0,s.length() - amountToShorten);
    // Drops an incomplete escape, so the result can be up to two characters shorter than requested.
    int percent = newString.lastIndexOf('%');
    if (percent != -1 && percent >= newString.length() - 2) {
      newString = newString.substring(0, percent);
    }
    
    return newString;
    
  }

  private static String encode(String s) {
    try {
      return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); //untranslatable
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  
}
