/*
 * Contract for a unit of work run by a WorkStrategy: it is checked and validated, executed, then
 * given a post-committed, post-aborted or retry callback. It also exposes retry limits, a delay
 * and whether it must be routed synchronously.
 */
package com.jalteza.infrastructure.work.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.work.UnitOfWorkException;

public interface Command {

    boolean canExecute();

    void validate() throws ApplicationException;

    Object execute() throws ApplicationException;

    void enterPostCommittedState(Object commandResult) throws ApplicationException;

    void enterPostAbortedState(Throwable throwable) throws ApplicationException;

    void enterRetryState(UnitOfWorkException uowException) throws ApplicationException;

    int getMaxAttempts();

    int getAttempt();

    boolean isRepeatable();

    long getDelayTicks();

    boolean isSynchronous();

}
