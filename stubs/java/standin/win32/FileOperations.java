/*
 * Stand-in for SHFileOperation (part of the "Win32" library stand-in): move (1), copy (2),
 * delete (3) and rename (4) of the null-separated paths in pFrom to pTo. One destination that is
 * a folder receives every source; FOF_MULTIDESTFILES (1) pairs sources and destinations;
 * FOF_RENAMEONCOLLISION (8) gives a new name ("name (2).ext") instead of replacing; delete with
 * FOF_ALLOWUNDO (0x40) moves to the freedesktop.org trash (~/.local/share/Trash).
 */
package standin.win32;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.jalteza.infrastructure.os.windows.SHFILEOPSTRUCT;

/**
 * Carries out the requested operation on each source in turn without any progress, confirmation or
 * error dialog, unlike SHFileOperation, which shows them unless told not to; flags other than the
 * three named here, such as FOF_SILENT or FOF_NOCONFIRMATION, are ignored.
 */
class FileOperations
{
    static final int FO_MOVE = 1, FO_COPY = 2, FO_DELETE = 3, FO_RENAME = 4;
    static final int FOF_MULTIDESTFILES = 0x1, FOF_RENAMEONCOLLISION = 0x8, FOF_ALLOWUNDO = 0x40;

    static int run(SHFILEOPSTRUCT op)
    {
        // Each path is taken literally, so a wildcard such as *.* names a file of that name,
        // unlike SHFileOperation, which expands wildcards in pFrom.
        List from = split(op.pFrom);
        List to = split(op.pTo);
        if (from.isEmpty())
            return Win32StandIn.ERROR_FILE_NOT_FOUND;
        op.fAnyOperationsAborted = false;
        try
        {
            for (int i = 0; i < from.size(); i++)
            {
                File source = new File((String) from.get(i));
                if (!source.exists())
                    return Win32StandIn.ERROR_FILE_NOT_FOUND;
                if (op.wFunc == FO_DELETE)
                {
                    if ((op.fFlags & FOF_ALLOWUNDO) != 0)
                        trash(source);
                    else
                        delete(source.toPath());
                    continue;
                }
                if (to.isEmpty())
                    return Win32StandIn.ERROR_PATH_NOT_FOUND;
                File target = new File((String) ((op.fFlags & FOF_MULTIDESTFILES) != 0 ? to.get(i) : to.get(0)));
                if (op.wFunc != FO_RENAME && ((op.fFlags & FOF_MULTIDESTFILES) == 0 && (from.size() > 1 || target.isDirectory())))
                    target = new File(target, source.getName());
                if (target.exists() && (op.fFlags & FOF_RENAMEONCOLLISION) != 0)
                    target = freeName(target);
                if (target.getParentFile() != null)
                    target.getParentFile().mkdirs();
                if (op.wFunc == FO_COPY)
                    copy(source.toPath(), target.toPath());
                else
                    Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return 0;
        }
        catch (IOException e)
        {
            op.fAnyOperationsAborted = true;
            return Win32StandIn.ERROR_ACCESS_DENIED;
        }
    }

    private static List split(String paths)
    {
        List list = new ArrayList();
        if (paths != null)
            for (String path : paths.split("\0"))
                if (path.length() > 0)
                    list.add(path);
        return list;
    }

    private static File freeName(File target)
    {
        String name = target.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File free = target;
        for (int n = 2; free.exists(); n++)
            free = new File(target.getParentFile(), base + " (" + n + ")" + ext);
        return free;
    }

    private static void copy(Path source, Path target) throws IOException
    {
        Files.walkFileTree(source, new SimpleFileVisitor<Path>()
        {
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
            {
                Files.createDirectories(target.resolve(source.relativize(dir)));
                return FileVisitResult.CONTINUE;
            }

            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
            {
                Files.copy(file, target.resolve(source.relativize(file)), StandardCopyOption.REPLACE_EXISTING,
                                StandardCopyOption.COPY_ATTRIBUTES);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static void delete(Path path) throws IOException
    {
        Files.walkFileTree(path, new SimpleFileVisitor<Path>()
        {
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
            {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException
            {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static void trash(File source) throws IOException
    {
        String dataHome = System.getenv("XDG_DATA_HOME");
        File trash = new File(dataHome != null && dataHome.length() > 0 ? dataHome
                        : System.getProperty("user.home") + "/.local/share", "Trash");
        File files = new File(trash, "files");
        File info = new File(trash, "info");
        files.mkdirs();
        info.mkdirs();
        File target = freeName(new File(files, source.getName()));
        String text = "[Trash Info]\nPath=" + source.getAbsolutePath() + "\nDeletionDate="
                        + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()) + "\n";
        Files.write(new File(info, target.getName() + ".trashinfo").toPath(), text.getBytes(StandardCharsets.UTF_8));
        Files.move(source.toPath(), target.toPath());
    }
}
