/*
 * Runs a command and returns its result, or throws on failure.
 */
package com.jalteza.infrastructure.work.command;

import com.jalteza.exception.ApplicationException;

public interface WorkStrategy {

    Object execute(Command command) throws ApplicationException;

}
