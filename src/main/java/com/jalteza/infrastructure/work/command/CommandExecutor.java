/*
 * Wraps a Command for execution, forwarding its checks and reporting whether it must run on the
 * synchronous service.
 */
package com.jalteza.infrastructure.work.command;

import com.jalteza.exception.ApplicationException;

public interface CommandExecutor {

    boolean canExecute();

    void validate() throws ApplicationException;

    Object execute() throws ApplicationException;

    boolean isSynchronous();

    Command getCommand();

}
