package com.jalteza.domain.monitor;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.work.command.CommandImpl;
import com.jalteza.util.Verify;

/**
 * Command that reports whether the application is online, i.e. whether both the identity
 * server and the ratification server are available according to the
 * GlobalServicesAvailabilityState.
 * @see com.jalteza.domain.monitor.GlobalServicesAvailabilityMonitor
 * @see com.jalteza.domain.monitor.GlobalServicesAvailabilityState
 */
public class IsOnlineCommand extends CommandImpl {

  public IsOnlineCommand(Context context) {
    super(context);
  }


  public Object execute() throws ApplicationException {

    // Runs only when canExecute() allows it. The availability monitor is never queried otherwise.
    Verify.state(this.canExecute());

    GlobalServicesAvailabilityMonitor serverMonitor = (GlobalServicesAvailabilityMonitor) context.getService(GlobalServicesAvailabilityMonitor.class);
    GlobalServicesAvailabilityState state = serverMonitor.getAvailabilityState();
    // Online means both servers are available. If either one is down, the result is FALSE.
    boolean stateVal = state.isIdentityServerAvailable() && state.isRatificationServerAvailable();
    // Returns the shared Boolean constants because execute() must return an Object.
    return stateVal ? Boolean.TRUE : Boolean.FALSE;
  }

}
