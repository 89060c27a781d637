package com.jalteza.domain.document.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.List;

/**
 * Ratifies one or more documents given by identifier.
 */
public class RatifyCommand extends DocumentCommandImpl
{

  private final List docsToRatify;

  /**
   * Attempt to ratify a formerly unofficial document.
   * @param context application context
   * @param documentId id of document to ratify
   */
  public RatifyCommand(Context context, Identifier documentId)
  {
    super(context);
    Verify.argument(documentId != null);
    // A single id is wrapped in a one-element list, so both constructors share execute.
    this.docsToRatify = new ArrayList(1);
    docsToRatify.add(documentId);
  }

  /**
   * Constructs a command to ratify a list of documents
   */
  public RatifyCommand(Context context, List docsToRatify)
  {
    super(context);
    Verify.argument(docsToRatify != null);
    // The caller's list is kept, not copied; changes made to it before execute are seen.
    this.docsToRatify = docsToRatify;
  }

  /**
   * This command is synchronous, the receiver will wait until an execution is confirmed or denied.
   * @return true
   */
  public boolean isSynchronous()
  {
    return true;
  }

  /**
   * Ratifies the documents.
   * @return the result of the ratification as an Integer
   */
  public Object execute() throws ApplicationException {
    Verify.state(canExecute());
    // Boxes the int returned by ratify as the command result.
    return new Integer(getDocumentManager().ratify(this.docsToRatify));
  }
}
