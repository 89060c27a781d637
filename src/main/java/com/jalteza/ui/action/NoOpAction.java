package com.jalteza.ui.action;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.ui.widget.AbstractAction;

/**
 * Simple Action for a dead menu item
 */
public class NoOpAction extends AbstractAction {

  public NoOpAction() {
    super("no.op"); //untranslatable
  }

  /**
   * Does nothing, so choosing the menu item has no effect.
   */
  @Override
  protected void performAction() throws ApplicationException {
    
  }
}
