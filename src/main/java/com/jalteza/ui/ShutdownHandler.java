/*
 * Listens for two Win32 message codes on a MessageForwardingDisplay, registering itself in its
 * constructor. On either message it checkpoints the persistence service and then calls
 * Main.shutDown. If the checkpoint throws WorkException, the error is logged and shutdown is not
 * called.
 */
package com.jalteza.ui;

import com.jalteza.domain.persistence.PersistenceService;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.work.WorkException;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.MessageForwardingDisplay;
import org.eclipse.swt.widgets.Win32MessageListener;

/**
 * Callback class for windows shutdown events. See {@link MessageForwardingDisplay#addWin32Listener(int, Win32MessageListener)}.
 */
public class ShutdownHandler implements Win32MessageListener {
    private final static Logger logger = Logger.getLogger(ShutdownHandler.class);
    private MessageForwardingDisplay display;
    private PersistenceService persistenceService;

    public ShutdownHandler(final MessageForwardingDisplay display, Context context) {
        Verify.argumentNotNull(display);
        Verify.argumentNotNull(context);
        this.display = display;
        // The persistence service is looked up once here and reused for every message.
        persistenceService = (PersistenceService) context.getService(PersistenceService.class);
        // The same handler is registered for both codes, so windowProc does not tell them apart.
        display.addWin32Listener(17, this);
        display.addWin32Listener(18, this);
    }

    public void windowProc(int msg, int wParam, int lParam) {
        logger.info("Got the shutdown message. msg = " + msg + " wParam=" + wParam + " lparam=" + lParam);
        try {
            // Checkpointing comes first so state is saved before shutdown; a WorkException from
            // either call skips the rest.
            persistenceService.checkpoint();
            Main.shutDown();
        }
        catch (WorkException w) {
            logger.error("", w);
        }
    }

    public int getHandle() {
        return -1;
    }
}
