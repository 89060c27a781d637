/*
 * Runs each of the console's script commands in the interpreter that BeanShellCommand creates,
 * then checks what they leave behind. The commands run in list order against the shared TestStack,
 * so later commands see the effects of earlier ones. The finally block closes the command,
 * disposes every AWT frame and closes the stack, whether or not an assertion failed.
 */
package bsh.commands;

import static org.junit.Assert.*;

import bsh.Interpreter;

import com.jalteza.application.command.BeanShellCommand;
import com.jalteza.domain.identity.IdentityEntityRepository;
import com.jalteza.domain.identity.MachineEntityRepository;
import com.jalteza.ui.TestStack;

import java.awt.Frame;
import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Each command of bsh/commands, run in the interpreter BeanShellCommand sets up for its console.
 */
public class BeanShellCommandsTest
{
    @Test(timeout = 60000)
    public void eachCommandRunsInTheConsoleInterpreter() throws Exception
    {
        TestStack stack = new TestStack();
        BeanShellCommand command = new BeanShellCommand(stack.uiContext);
        try
        {
            command.execute();
            // The interpreter sits in BeanShellCommand's private beanShell field, so reflection
            // reaches it; it is read only after execute has been called.
            Field field = BeanShellCommand.class.getDeclaredField("beanShell");
            field.setAccessible(true);
            Interpreter bsh = (Interpreter) field.get(command);
            assertSame(stack.uiContext, bsh.get("context"));

            // The machine's id as a base64 string, so script text can name that machine in
            // touchMachine and deleteEntity.
            String machineId = stack.machine.getId().toBase64String();
            // The order matters: touchMachine by id runs before deleteEntity removes that same
            // machine, and the identity touched here is the one cleanRepository removes below.
            String[] commands = {
                "aisStatus();",
                "printRaw(localIdentity);",
                "printSynopsis(localMachine);",
                "dumpEntity(com.jalteza.domain.identity.IdentityEntityRepository.class);",
                "setLogLevel(org.apache.log4j.Level.WARN, \"com.jalteza.ui.action.uri\");",
                "logGlobalServerMessages(true);",
                "logGlobalServerMessages();",
                "touchIdentity(\"tester@localhost\");",
                "touchMachine(\"tester@localhost\", \"test-machine\");",
                "touchMachine(\"" + machineId + "\");",
                "logManager();",
                "deleteEntity(com.jalteza.domain.identity.MachineEntityRepository.class, \"" + machineId + "\");" };
            for (int i = 0; i < commands.length; i++)
            {
                bsh.eval(commands[i]);
            }
            // deleteEntity, the last command in the list, must have removed the test machine from
            // its repository.
            assertNull(((MachineEntityRepository) stack.appContext.getService(MachineEntityRepository.class))
                    .findById(stack.machine.getId()));
            bsh.eval("cleanRepository(com.jalteza.domain.identity.IdentityEntityRepository.class);");
            bsh.eval("cleanDB();");
            // The level set by setLogLevel must still be WARN after cleanRepository and cleanDB,
            // so cleaning the data leaves logger settings alone.
            assertEquals(org.apache.log4j.Level.WARN, org.apache.log4j.Logger.getLogger("com.jalteza.ui.action.uri").getLevel());
            // After cleanRepository, the identity the touch commands used must not be found by its
            // email.
            assertNull(((IdentityEntityRepository) stack.appContext.getService(IdentityEntityRepository.class))
                    .findByEmail("tester@localhost"));
        }
        finally
        {
            command.closeAll();
            // Frame.getFrames lists every AWT frame the application created, so no window the
            // console opened outlives the test.
            Frame[] frames = Frame.getFrames();
            for (int i = 0; i < frames.length; i++)
            {
                frames[i].dispose();
            }
            stack.close();
        }
    }
}
