/*
 * Stand-in for Windows named events (part of the "Win32" library stand-in). An event's state is a
 * file in a per-user folder under the temp directory, so other processes (an add-in) can open it by
 * name; an unnamed event has no file. Waiting polls the state. The file goes when the last handle
 * this process holds on the event is closed; the creating process holds a lock on a companion
 * ".owner" file, so an event left behind by a process that died counts as gone, as on Windows.
 */
package standin.win32;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

class Events
{
    private static final Map named = new HashMap();

    static File folder()
    {
        return new File(System.getProperty("java.io.tmpdir"), "win32-events-" + System.getProperty("user.name"));
    }

    static synchronized Event create(String name, boolean manualReset, boolean initialState)
    {
        Event event = name == null ? null : open(name);
        if (event != null)
        {
            // An existing event is opened; its state is left as it is.
            Win32StandIn.setLastError(183); // ERROR_ALREADY_EXISTS
            return event;
        }
        event = new Event(name, manualReset);
        event.owner = true;
        event.lockOwnerFile();
        if (name != null)
            named.put(name, event);
        event.set(initialState);
        event.handles++;
        return event;
    }

    static synchronized Event open(String name)
    {
        Event event = (Event) named.get(name);
        if (event == null)
        {
            File file = new File(folder(), fileName(name));
            if (!file.exists() || !ownerAlive(file))
                return null;
            event = new Event(name, true);
            named.put(name, event);
        }
        event.handles++;
        return event;
    }

    /** Whether the process that created the event still holds its owner lock; clears a dead one's files. */
    private static boolean ownerAlive(File file)
    {
        File ownerFile = new File(file.getPath() + ".owner");
        try (RandomAccessFile raf = new RandomAccessFile(ownerFile, "rw"))
        {
            FileLock lock = raf.getChannel().tryLock();
            if (lock == null)
                return true;
            lock.release();
        }
        catch (IOException e)
        {
            return true;
        }
        file.delete();
        ownerFile.delete();
        return false;
    }

    private static String fileName(String name)
    {
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    static class Event
    {
        private final String name;
        private final File file;
        private final boolean manualReset;
        private boolean state;
        /** Created by this process: its file goes with the last handle. */
        boolean owner;
        private RandomAccessFile ownerLock;
        int handles;

        Event(String name, boolean manualReset)
        {
            this.name = name;
            this.file = name == null ? null : new File(folder(), fileName(name));
            this.manualReset = manualReset;
        }

        void lockOwnerFile()
        {
            if (file == null)
                return;
            try
            {
                folder().mkdirs();
                ownerLock = new RandomAccessFile(file.getPath() + ".owner", "rw");
                ownerLock.getChannel().lock();
            }
            catch (IOException e)
            {
                // Without the lock other processes see the event as gone.
            }
        }

        synchronized boolean set(boolean signalled)
        {
            state = signalled;
            if (file != null)
            {
                try
                {
                    folder().mkdirs();
                    Files.write(file.toPath(), new byte[] { (byte) (signalled ? '1' : '0') });
                }
                catch (IOException e)
                {
                    return false;
                }
            }
            notifyAll();
            return true;
        }

        synchronized boolean isSet()
        {
            if (file != null)
            {
                try
                {
                    byte[] bytes = Files.readAllBytes(file.toPath());
                    state = bytes.length > 0 && bytes[0] == '1';
                }
                catch (IOException e)
                {
                    // Keeps the last known state.
                }
            }
            return state;
        }

        /** Waits for the signalled state; an auto-reset event is reset by the wait it ends. */
        synchronized boolean await(int milliseconds) throws InterruptedException
        {
            long end = System.currentTimeMillis() + (milliseconds & 0xFFFFFFFFL);
            while (!isSet())
            {
                long left = end - System.currentTimeMillis();
                if (milliseconds != -1 && left <= 0)
                    return false;
                wait(file == null ? (milliseconds == -1 ? 0 : left) : Math.min(20, milliseconds == -1 ? 20 : left));
            }
            if (!manualReset)
                set(false);
            return true;
        }

        void close()
        {
            synchronized (Events.class)
            {
                if (--handles > 0)
                    return;
                if (name != null)
                    named.remove(name);
            }
            if (file != null && owner)
            {
                file.delete();
                new File(file.getPath() + ".owner").delete();
                try
                {
                    if (ownerLock != null)
                        ownerLock.close();
                }
                catch (IOException e)
                {
                    // The lock goes with the process anyway.
                }
            }
        }
    }
}
