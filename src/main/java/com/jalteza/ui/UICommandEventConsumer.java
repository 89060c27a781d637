/*
 * Relays command completion events from the event bus to the SWT UI thread. An Action registers
 * interest in a Command via addCommandListener. When a committed or aborted event for that command
 * arrives, the entry is removed and the Action's callback is queued with display.asyncExec. The
 * consumer joins the bus in doStart and leaves it in doPreStop. setDisplay must have been called
 * before any event for a registered command arrives, or Verify.state fails. An abort with no
 * registered Action is logged and escalated as a SystemFailureEvent.
 */
package com.jalteza.ui;

import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.infrastructure.event.SystemFailureEvent;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.ui.widget.Action;
import com.jalteza.infrastructure.work.command.Command;
import com.jalteza.infrastructure.work.command.CommandAbortedEvent;
import com.jalteza.infrastructure.work.command.CommandCommittedEvent;
import com.jalteza.util.CompositeException;
import com.jalteza.util.Verify;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;

public class UICommandEventConsumer
    extends ManagedLifeCycleImpl
    implements EventConsumer
{
  static Class uiCommandEventConsumerClass;

  private static final Logger logger =
      Logger.getLogger(uiCommandEventConsumerClass == null ?
                       (uiCommandEventConsumerClass = loadClass(
    "com.jalteza.ui.UICommandEventConsumer")) : uiCommandEventConsumerClass
                       );

  private UIContext context;
  private Display display;
  /**
   * Synchronized so that puts and removes from different threads do not corrupt the map. Matching
   * relies on Command equality. Registering the same command twice keeps only the later Action.
   */
  private Map commandToAction = Collections.synchronizedMap(new HashMap());

  public UICommandEventConsumer(UIContext context)
  {
    super();

    this.context = context;
  }

  protected void doStart()
  {
    super.doStart();
    // Registers with the bus only after the superclass start has run.
    context.getEventBus().register(this);
  }

  protected void doPreStop()
  {
    // Unregisters before the superclass pre-stop runs, so no new events are delivered while
    // stopping.
    context.getEventBus().unregister(this);
    super.doPreStop();
  }

  public Class getRegistrationKey()
  {
    return uiCommandEventConsumerClass == null ?
    (uiCommandEventConsumerClass = loadClass(
        "com.jalteza.ui.UICommandEventConsumer")) :
        uiCommandEventConsumerClass;
  }

  public void setDisplay(Display display)
  {
    this.display = display;
  }

  public void handleCommandCommittedEvent(CommandCommittedEvent cce)
  {
    final Command command = cce.getCommand();
    // Uses remove rather than get, so each registration fires at most once; a repeated event for
    // the same command finds no entry.
    final Action action = (Action) commandToAction.remove(command);

    if (action != null)
    {
      final Object commandResult = cce.getCommandResult();
      // Checked only when a listener exists, so commands nobody listens to are handled even before
      // setDisplay.
      Verify.state(display != null);

      // asyncExec returns at once and runs the callback later on the UI thread; the final locals
      // are captured for it.
      display.asyncExec(new Runnable()
      {
        public void run()
        {
          action.handleCommandCommit(command, commandResult);
        }
      }
      );
    }
  }

  public void handleCommandAbortedEvent(CommandAbortedEvent aborted)
  {
    final Command command = aborted.getCommand();
    final Throwable throwable = aborted.getThrowable();

    final Action action = (Action) commandToAction.remove(command);

    if (action != null)
    {
      Verify.state(display != null);

      display.asyncExec(new Runnable()
      {
        public void run()
        {
          action.handleCommandAbort(command, throwable);
        }
      }
      );
    }
    else
    {
      // No Action owns this command, so the failure is treated as system-wide rather than dropped.
      logger.error("Exception while executing command: " + command, throwable);
      RuntimeException re = new RuntimeException(throwable);
      try
      {
        new SystemFailureEvent(context, re).dispatchImmediately();
      }
      catch (CompositeException ce)
      {
        // Dispatch failures are only logged, so the event-bus thread that delivered the abort does
        // not see an exception.
        logger.error("Unable to dispatch the SystemFailureEvent", ce);
      }
    }
  }

  /**
   * An entry whose command completes before this call, or never completes, is never removed by
   * this class.
   */
  public void addCommandListener(Action action, Command command)
  {
    commandToAction.put(command, action);
  }

  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      NoClassDefFoundError error = new NoClassDefFoundError();
      error.initCause(e);
      throw error;
    }
  }
}
