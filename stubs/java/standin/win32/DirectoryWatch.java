/*
 * Stand-in for a Windows directory handle read with ReadDirectoryChangesW (part of the "Win32"
 * library stand-in). inotify (stubs/native/Inotify.c) watches the folder, and with bWatchSubtree
 * every folder below it, folders made later included; each read blocks until changes arrive and
 * writes them as FILE_NOTIFY_INFORMATION records (little-endian DWORDs NextEntryOffset, Action,
 * FileNameLength, then the UTF-16LE name relative to the folder, records DWORD-aligned). A move
 * within the watched tree gives the pair "renamed (old name)" (4) then "renamed (new name)" (5);
 * a move out of or into the tree gives removed (2) or added (1). A lost-events overflow reads as
 * 0 bytes, as a Windows buffer overflow does. Closing the handle ends a blocked read with failure.
 */
package standin.win32;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class DirectoryWatch
{
    static final int FILE_ACTION_ADDED = 1;
    static final int FILE_ACTION_REMOVED = 2;
    static final int FILE_ACTION_MODIFIED = 3;
    static final int FILE_ACTION_RENAMED_OLD_NAME = 4;
    static final int FILE_ACTION_RENAMED_NEW_NAME = 5;

    static final int FILE_NOTIFY_CHANGE_FILE_NAME = 0x1;
    static final int FILE_NOTIFY_CHANGE_DIR_NAME = 0x2;
    static final int FILE_NOTIFY_CHANGE_ATTRIBUTES = 0x4;
    static final int FILE_NOTIFY_CHANGE_SIZE = 0x8;
    static final int FILE_NOTIFY_CHANGE_LAST_WRITE = 0x10;

    // inotify event bits (linux/inotify.h)
    private static final int IN_MODIFY = 0x2, IN_ATTRIB = 0x4, IN_MOVED_FROM = 0x40, IN_MOVED_TO = 0x80,
                    IN_CREATE = 0x100, IN_DELETE = 0x200, IN_Q_OVERFLOW = 0x4000, IN_IGNORED = 0x8000,
                    IN_ISDIR = 0x40000000;

    private static native int inotifyOpen();

    private static native int inotifyAddWatch(int fd, byte[] path);

    private static native int inotifyRead(int fd, byte[] buffer, int timeout);

    private static native void inotifyClose(int fd);

    private final File root;
    private int fd = -1;
    private boolean subtree;
    private volatile boolean closed;
    /** Watched folders by watch descriptor, as paths relative to root ("" for root). */
    private final Map folders = new HashMap();
    /** Changes read but not yet handed out: {action, relative name}. */
    private final List pending = new ArrayList();
    private boolean overflow;
    private final byte[] raw = new byte[65536];

    DirectoryWatch(File root)
    {
        this.root = root.getAbsoluteFile();
    }

    private void watch(String relative) throws IOException
    {
        File dir = relative.length() == 0 ? root : new File(root, relative);
        int wd = inotifyAddWatch(fd, dir.getPath().getBytes(StandardCharsets.UTF_8));
        if (wd < 0)
        {
            if (relative.length() == 0)
                throw new IOException("Can't watch " + dir);
            return;
        }
        folders.put(Integer.valueOf(wd), relative);
        if (!subtree)
            return;
        String[] children = dir.list();
        if (children == null)
            return;
        for (String child : children)
        {
            File f = new File(dir, child);
            if (f.isDirectory() && !java.nio.file.Files.isSymbolicLink(f.toPath()))
                watch(relative.length() == 0 ? child : relative + File.separator + child);
        }
    }

    /** Blocks until at least one change passes the filter; returns the bytes written. */
    synchronized int read(byte[] buffer, int length, boolean watchSubtree, int filter) throws IOException
    {
        if (closed)
            throw new IOException("Handle closed");
        if (fd < 0)
        {
            fd = inotifyOpen();
            if (fd < 0)
                throw new IOException("inotify unavailable");
            subtree = watchSubtree;
            watch("");
        }
        while (true)
        {
            if (overflow && pending.isEmpty())
            {
                overflow = false;
                return 0;
            }
            int written = drain(buffer, length);
            if (written > 0)
                return written;
            int n = inotifyRead(fd, raw, 250);
            if (closed)
                throw new IOException("Handle closed");
            if (n < 0)
                throw new IOException("inotify read failed");
            decode(n, filter);
        }
    }

    private void decode(int n, int filter)
    {
        ByteBuffer in = ByteBuffer.wrap(raw, 0, n).order(ByteOrder.nativeOrder());
        List moves = new ArrayList(); // {cookie, index in pending} of moves out not yet paired
        while (in.remaining() >= 16)
        {
            int wd = in.getInt();
            int mask = in.getInt();
            int cookie = in.getInt();
            int len = in.getInt();
            byte[] nameBytes = new byte[len];
            in.get(nameBytes);
            int end = 0;
            while (end < len && nameBytes[end] != 0)
                end++;
            String name = new String(nameBytes, 0, end, StandardCharsets.UTF_8);
            if ((mask & IN_Q_OVERFLOW) != 0)
            {
                overflow = true;
                continue;
            }
            String folder = (String) folders.get(Integer.valueOf(wd));
            if ((mask & IN_IGNORED) != 0)
            {
                folders.remove(Integer.valueOf(wd));
                continue;
            }
            if (folder == null || name.length() == 0)
                continue;
            String relative = folder.length() == 0 ? name : folder + File.separator + name;
            boolean dir = (mask & IN_ISDIR) != 0;
            int nameFilter = dir ? FILE_NOTIFY_CHANGE_DIR_NAME : FILE_NOTIFY_CHANGE_FILE_NAME;
            if ((mask & IN_CREATE) != 0 || (mask & IN_MOVED_TO) != 0)
            {
                boolean newFolder = dir && subtree;
                if (newFolder)
                {
                    try
                    {
                        watch(relative);
                    }
                    catch (IOException e)
                    {
                        // Gone again already.
                    }
                }
                if ((filter & nameFilter) == 0)
                {
                    if (newFolder)
                        addExisting(relative, filter);
                    continue;
                }
                Object[] from = null;
                if ((mask & IN_MOVED_TO) != 0)
                {
                    for (Iterator i = moves.iterator(); i.hasNext();)
                    {
                        Object[] move = (Object[]) i.next();
                        if (((Integer) move[0]).intValue() == cookie)
                        {
                            from = (Object[]) move[1];
                            i.remove();
                            break;
                        }
                    }
                }
                if (from != null)
                {
                    // The old name's record becomes the first of the rename pair, the new name follows it.
                    from[0] = Integer.valueOf(FILE_ACTION_RENAMED_OLD_NAME);
                    pending.add(pending.indexOf(from) + 1, new Object[] { Integer.valueOf(FILE_ACTION_RENAMED_NEW_NAME), relative });
                }
                else
                    pending.add(new Object[] { Integer.valueOf(FILE_ACTION_ADDED), relative });
                if (newFolder)
                    addExisting(relative, filter);
            }
            else if ((mask & IN_DELETE) != 0 || (mask & IN_MOVED_FROM) != 0)
            {
                if ((filter & nameFilter) == 0)
                    continue;
                Object[] change = { Integer.valueOf(FILE_ACTION_REMOVED), relative };
                pending.add(change);
                if ((mask & IN_MOVED_FROM) != 0)
                    moves.add(new Object[] { Integer.valueOf(cookie), change });
            }
            else if ((mask & (IN_MODIFY | IN_ATTRIB)) != 0)
            {
                int needed = (mask & IN_MODIFY) != 0 ? FILE_NOTIFY_CHANGE_LAST_WRITE | FILE_NOTIFY_CHANGE_SIZE
                                : FILE_NOTIFY_CHANGE_ATTRIBUTES;
                if ((filter & needed) != 0)
                    pending.add(new Object[] { Integer.valueOf(FILE_ACTION_MODIFIED), relative });
            }
        }
    }

    /**
     * Reports as added what a new folder already holds: made before its watch began, it would
     * otherwise be missed, where Windows sees the whole subtree.
     */
    private void addExisting(String relative, int filter)
    {
        String[] children = new File(root, relative).list();
        if (children == null)
            return;
        for (String child : children)
        {
            String name = relative + File.separator + child;
            boolean dir = new File(root, name).isDirectory();
            if ((filter & (dir ? FILE_NOTIFY_CHANGE_DIR_NAME : FILE_NOTIFY_CHANGE_FILE_NAME)) != 0)
                pending.add(new Object[] { Integer.valueOf(FILE_ACTION_ADDED), name });
            if (dir)
                addExisting(name, filter);
        }
    }

    /** Writes as many pending records as fit in the buffer; a rename pair is never split. */
    private int drain(byte[] buffer, int length)
    {
        int offset = 0;
        int previous = -1;
        while (!pending.isEmpty())
        {
            int count = ((Integer) ((Object[]) pending.get(0))[0]).intValue() == FILE_ACTION_RENAMED_OLD_NAME
                            && pending.size() > 1 ? 2 : 1;
            int size = 0;
            for (int i = 0; i < count; i++)
                size += recordSize((Object[]) pending.get(i));
            if (offset + size > length)
                break;
            for (int i = 0; i < count; i++)
            {
                Object[] change = (Object[]) pending.remove(0);
                byte[] name = ((String) change[1]).getBytes(StandardCharsets.UTF_16LE);
                if (previous >= 0)
                    putDWORD(buffer, previous, offset - previous);
                putDWORD(buffer, offset, 0);
                putDWORD(buffer, offset + 4, ((Integer) change[0]).intValue());
                putDWORD(buffer, offset + 8, name.length);
                System.arraycopy(name, 0, buffer, offset + 12, name.length);
                previous = offset;
                offset += recordSize(change);
            }
        }
        return offset;
    }

    private static int recordSize(Object[] change)
    {
        return (12 + 2 * ((String) change[1]).length() + 3) & ~3;
    }

    private static void putDWORD(byte[] buffer, int offset, int value)
    {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
        buffer[offset + 2] = (byte) (value >> 16);
        buffer[offset + 3] = (byte) (value >> 24);
    }

    void close()
    {
        closed = true;
        synchronized (this)
        {
            if (fd >= 0)
                inotifyClose(fd);
            fd = -1;
        }
    }
}
