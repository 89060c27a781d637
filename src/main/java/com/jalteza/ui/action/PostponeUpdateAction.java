/*
 * Action that postpones application updates by one day, using the ApplicationUpdateService taken
 * from the Context when the action is built.
 */
package com.jalteza.ui.action;

import com.jalteza.domain.resource.Resources;
import com.jalteza.domain.update.ApplicationUpdateService;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.ui.widget.AbstractAction;

import org.apache.log4j.Logger;

public class PostponeUpdateAction extends AbstractAction {
  private static final Logger logger =
      Logger.getLogger(PostponeUpdateAction.class);

  private Context context;
  private ApplicationUpdateService applicationUpdateService;

  public PostponeUpdateAction(Context context) {
    super(Resources.getString("update.link.later"));
    this.context = context;
    // The service is looked up once at construction and reused on every later run.
    applicationUpdateService = (ApplicationUpdateService)
              context.getService(ApplicationUpdateService.class);
  }

  /**
   * postpone receives an absolute time in epoch milliseconds, one day after now.
   */
  protected void performAction() throws ApplicationException {
    // Example: when the current time is 1,000 ms, the update is postponed until 86,401,000 ms.
    long postponeUntil = System.currentTimeMillis();
    postponeUntil += 86400000; //  + 24 * 60 * 60 * 1000
    applicationUpdateService.postpone(postponeUntil);
  }

  public String getActionKey() {
    return "update.postpone";
  }
}
