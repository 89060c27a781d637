/*
 * Checks the file system watcher on a temporary tree. The watcher receives a Context built as a
 * dynamic proxy. Its event bus proxy puts every asynchronously dispatched event into a queue. Its
 * service lookup hands out a unit-of-work manager that reports itself operational, or the Windows
 * identifier factory. The test makes changes in the tree and reads the matching ADDED, MODIFIED,
 * RENAMED and REMOVED events from the queue, filtered to .doc files.
 */
package com.jalteza.infrastructure.integration;

import static org.junit.Assert.*;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.EventBus;
import com.jalteza.infrastructure.identifier.WindowsIdentifierFactory;
import com.jalteza.infrastructure.work.UnitOfWorkManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FileSystemWatcherWin32Test
{
    /**
     * Filled on the watcher's thread by the bus proxy and drained by the test thread, hence a
     * blocking queue.
     */
    private final BlockingQueue events = new LinkedBlockingQueue();
    private File root;
    private FileSystemWatcherImpl watcher;

    @Before
    public void setUp() throws Exception
    {
        root = Files.createTempDirectory("watched").toFile();
        final UnitOfWorkManager work = new UnitOfWorkManager(null)
        {
            public boolean isOperational()
            {
                return true;
            }
        };
        // Every call returns null. Only a call to dispatchAsynchronousEvent also adds its event
        // argument to the queue.
        final EventBus bus = (EventBus) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { EventBus.class },
                        (proxy, method, args) -> method.getName().equals("dispatchAsynchronousEvent") && events.add(args[0]) ? null : null);
        // getEventBus answers with the bus proxy. getService answers with the unit-of-work manager
        // for that class and with the identifier factory for any other class. Every other method
        // returns null.
        Context context = (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Context.class },
                        (proxy, method, args) -> method.getName().equals("getEventBus") ? bus
                                        : !method.getName().equals("getService") ? null
                                        : args[0] == UnitOfWorkManager.class ? work : WindowsIdentifierFactory.getInstance());
        // The filter admits only files whose names end in .doc, so the directory "sub" itself
        // yields no event the test waits for.
        watcher = new FileSystemWatcherImpl(context, root, true, 4096, file -> file.getName().endsWith(".doc"));
        assertTrue(watcher.isSafeToWatch());
        watcher.start();
    }

    @After
    public void tearDown() throws Exception
    {
        watcher.stop();
        // Reverse order visits children before their parents, so each directory is empty when it
        // is deleted.
        Files.walk(root.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }

    /**
     * Skips queued events of other actions until one with the wanted action arrives. It gives up 5
     * seconds after the call, when poll returns null and the assertion fails.
     */
    private FileSystemEvent next(int action) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 5000;
        FileSystemEvent event;
        do
        {
            event = (FileSystemEvent) events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }
        while (event != null && event.getAction() != action);
        assertNotNull("no event " + action, event);
        return event;
    }

    @Test(timeout = 20000)
    public void changesInTheWatchedTreeArriveAsEvents() throws Exception
    {
        // Watching begins with the watcher thread's first read: wait until a change is seen.
        File ready = new File(root, "ready.doc");
        // Polls 100 ms at a time. While nothing has arrived, it rewrites ready.doc with i bytes on
        // the i-th try, up to 50 tries, until a first event shows the watcher is reading.
        for (int i = 0; i < 50 && events.poll(100, TimeUnit.MILLISECONDS) == null; i++)
            Files.write(ready.toPath(), new byte[i]);
        // Drops the warm-up events so the ready.doc writes cannot match the checks below.
        events.clear();
        File sub = new File(root, "sub");
        assertTrue(sub.mkdir());
        File doc = new File(sub, "report.doc");
        Files.write(doc.toPath(), "one".getBytes());
        assertEquals(doc, next(FileSystemEvent.ADDED).getFile());
        Files.write(doc.toPath(), "two".getBytes());
        assertEquals(doc, next(FileSystemEvent.MODIFIED).getFile());

        File renamed = new File(root, "final.doc");
        assertTrue(doc.renameTo(renamed));
        // The rename crosses from "sub" to the root and reports both the new and the old path.
        FileSystemEvent rename = next(FileSystemEvent.RENAMED);
        assertEquals(renamed, rename.getFile());
        assertEquals(doc, rename.getOldFile());

        assertTrue(renamed.delete());
        assertEquals(renamed, next(FileSystemEvent.REMOVED).getFile());
    }
}
