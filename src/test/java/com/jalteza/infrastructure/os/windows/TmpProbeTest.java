package com.jalteza.infrastructure.os.windows;
import org.junit.Test;
import java.util.*;
import java.io.*;
import com.jalteza.infrastructure.ui.util.WindowsFileSystem;
public class TmpProbeTest {
  @Test public void probe() throws Exception {
    Win32Impl w = new Win32Impl();
    w.TestJavaClassFields(new FieldTestObject());
    File d = java.nio.file.Files.createTempDirectory("fo").toFile();
    File a = new File(d, "a.txt"); new FileOutputStream(a).close();
    File sub = new File(d, "sub"); sub.mkdir();
    System.out.println("copy " + WindowsFileSystem.copyFile(a.getPath(), sub.getPath(), w, 0) + " " + Arrays.toString(sub.list()));
    System.out.println("move " + WindowsFileSystem.moveFile(a.getPath(), new File(d,"b.txt").getPath(), w, 0) + " " + Arrays.toString(d.list()));
    System.out.println("del " + WindowsFileSystem.deleteFile(new File(d,"b.txt").getPath(), false, w, 0) + " " + Arrays.toString(d.list()));
    System.out.println("ro " + w.SetFileAttributes(new File(sub,"a.txt").getPath(), 1) + " " + new File(sub,"a.txt").canWrite());
    try { w.shellExecute("open", new File(sub,"a.txt").getPath(), null); System.out.println("opened"); } catch (IOException e) { System.out.println("shell: " + e); }
    System.out.println(w.getSystemMessage(0x80030002, "x.doc"));
    System.out.println(w.RegisterWindowMessage("TaskbarCreated") + " " + w.RegisterWindowMessage("taskbarcreated"));
    System.out.println(w.isWindowsXPOrGreater());
    SHFILEINFO fi = new SHFILEINFO(); System.out.println(w.SHGetFileInfo(a.getPath(), 0, fi, fi.sizeOf, 0x1100|1) + " " + fi.getszTypeName() + " " + fi.hIcon);
    fi = new SHFILEINFO(); System.out.println(w.SHGetFileInfo(new File(sub,"a.txt").getPath(), 0, fi, fi.sizeOf, 0x1100|1) + " " + fi.getszTypeName() + " " + fi.hIcon);
    System.out.println(w.StgIsStorageFile(new File(sub,"a.txt").getPath()));
  }
}
