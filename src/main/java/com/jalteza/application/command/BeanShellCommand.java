/*
 * Opens an interactive BeanShell console in its own Swing window, preloaded with the application
 * context, the local identity and the local machine. The constructor builds the frame up front, so
 * listeners can be attached through the forwarding methods before execute runs. execute then wires
 * a JConsoleX to an interpreter, runs a startup script from the classpath, and starts the
 * interpreter on a daemon thread once the window is shown. Every window opened by any instance is
 * recorded in one static list, which the close handler prunes and closeAll walks to shut every
 * console at once.
 */
package com.jalteza.application.command;

import bsh.Interpreter;
import bsh.util.JConsoleX;

import com.jalteza.debug.Debug;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityEntityRepository;
import com.jalteza.domain.identity.MachineEntityRepository;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.work.command.CommandImpl;
import com.jalteza.util.Verify;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

public class BeanShellCommand extends CommandImpl {

    private static final Logger logger = Logger.getLogger(BeanShellCommand.class);

    private static final String DEFAULT_BEANSHELL_STARTUP_SCRIPT = "/bshStartup.bsh";

    private Interpreter beanShell;

    private Thread interpreterThread;

    /**
     * Shared by all instances: holds each frame whose console is running, added in execute and
     * removed by that frame's closing handler.
     */
    private static List openWindows = new ArrayList();

    private JFrame frame;

    private IdentityEntity localIdentity;

    public BeanShellCommand(Context context) {
        super(context);
        // The lookup may find no local identity; then the title shows the literal text null and
        // the script variable localIdentity is bound to null.
        this.localIdentity = ((IdentityEntityRepository) context.getService(IdentityEntityRepository.class)).findLocalIdentity();
        String displayName = localIdentity == null ? "null" : localIdentity.getDisplayName();
        this.frame = new JFrame("Client (" + displayName + ") - Chrome BeanShell");
    }

    public Object execute() throws ApplicationException {
        // Nothing is built unless canExecute holds, as checked by Verify.state.
        Verify.state(canExecute());

        JConsoleX console;
        try {
            // If the console cannot be built, the command ends with no window and a null result,
            // logged only at info level.
            console = new JConsoleX();
        } catch (Exception e) {
            logger.info("Beanshell init failure: Could not get reflective access to JConsoleX");
            return null;
        }
        beanShell = new Interpreter(console);
        console.setInterpreter(beanShell);

        InputStream is = null;
        try {
            // Scripts see this command, context, localIdentity and localMachine by name;
            // setAccessibility(true) lets them reach non-public members, and shutdownOnExit is set
            // false so the console does not shut down the host process.
            beanShell.set("BeanShellCommand", this);
            beanShell.eval("setAccessibility(true)");
            beanShell.set("bsh.system.shutdownOnExit", false);

            Debug.setUp(context, beanShell);

            beanShell.set("context", context);
            beanShell.set("localIdentity", localIdentity);
            beanShell.set("localMachine",
                    ((MachineEntityRepository) context.getService(MachineEntityRepository.class)).findLocalMachine());
            // End of input ends the interpreter loop without exiting the host process.
            beanShell.setExitOnEOF(false);
            is = BeanShellCommand.class.getResourceAsStream(DEFAULT_BEANSHELL_STARTUP_SCRIPT);
            // If the startup resource is missing, is stays null, the reader constructor throws,
            // and the outer catch logs it, so no window opens.
            beanShell.eval(new InputStreamReader(is, "US-ASCII"));
            is.close();

            openWindows.add(frame);

            frame.getContentPane().add(console);

            // Daemon, so a console left open never holds the JVM open by itself.
            interpreterThread = new Thread(beanShell, "BeanShell Interpreter");

            interpreterThread.setDaemon(true);

            // Closing is left to the listener below; a shutdown IOException is logged, and the
            // window is still disposed after it.
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    try {
                        openWindows.remove(frame);
                        interpreterThread.interrupt();
                        console.shutdown();
                    } catch (IOException oe) {
                        logger.error("BeanShell did not shutdown cleanly:", oe);
                    }
                    e.getWindow().dispose();
                }
            });

            frame.setLocation(20, 40);
            frame.setSize(900, 600);
            frame.setVisible(true);
            // Started once the frame is shown: the interpreter's first prompt writes to the console
            // on the event thread, which must not meet this thread laying the frame out.
            interpreterThread.start();
            console.println("Use CTRL-SPACE for code completion.");

        } catch (Exception e) {
            logger.info("Beanshell did not initialize properly: " + e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // Close failures are ignored.
            }
        }

        return null;
    }

    public void closeAll() {
        // Each console closes as its window's close does (interrupted, shut down, disposed), so no
        // console thread keeps the JVM alive. A copy is walked, since closing removes the window.
        Iterator itr = new ArrayList(openWindows).iterator();
        while (itr.hasNext()) {
            JFrame frame = (JFrame) itr.next();
            frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
        }
    }

    /**
     * Both forward to this instance's frame, which exists from construction, so listeners can be
     * added before or after execute and run alongside the closing handler.
     */
    public void addWindowListener(WindowListener windowListener) {
        frame.addWindowListener(windowListener);
    }

    public void removeWindowListener(WindowListener windowListener) {
        frame.removeWindowListener(windowListener);
    }
}
