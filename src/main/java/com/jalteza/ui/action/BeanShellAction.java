/*
 * Opens a BeanShell console by building a BeanShellCommand from the stored context and executing
 * it whenever the action runs.
 */
package com.jalteza.ui.action;

import com.jalteza.application.command.BeanShellCommand;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.ui.widget.AbstractAction;

public class BeanShellAction extends AbstractAction {

    private Context context;

    public BeanShellAction(Context context) {
        super("Show Bean Shell");

        this.context = context;

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jalteza.infrastructure.ui.widget.Action#getActionKey()
     */
    public String getActionKey() {
        return "beanshell.open";
    }

    protected void performAction() throws ApplicationException {

        // A new command is created on every run, so no command state carries over between
        // invocations.
        BeanShellCommand command = new BeanShellCommand(context);

        command.execute();
    }

}
