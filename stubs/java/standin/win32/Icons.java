/*
 * Stand-in for Windows icon handles (HICON), shared by the "Win32" library stand-in
 * (SHGetFileInfo) and the stand-in org.eclipse.swt.internal.win32.OS (LoadImage, GetIconInfo,
 * DestroyIcon). A handle names SWT ImageData: an icon file read with SWT's ImageLoader, or the
 * blank placeholder icon of a file type.
 */
package standin.win32;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

public class Icons
{
    private static final Map icons = new HashMap();
    private static int nextHandle = 0x2000;

    /** Reads an icon file; 0 when it can't be read. */
    public static int load(File file)
    {
        try
        {
            return register(new ImageData(file.getPath()));
        }
        catch (RuntimeException e)
        {
            return 0;
        }
    }

    /** A blank (transparent) icon of the given size. */
    public static int blank(int size)
    {
        PaletteData palette = new PaletteData(new RGB[] { new RGB(255, 255, 255), new RGB(0, 0, 0) });
        ImageData data = new ImageData(size, size, 1, palette);
        data.transparentPixel = 0;
        return register(data);
    }

    private static synchronized int register(ImageData data)
    {
        int handle = nextHandle;
        nextHandle += 4;
        icons.put(Integer.valueOf(handle), data);
        return handle;
    }

    public static synchronized ImageData imageData(int hIcon)
    {
        return (ImageData) icons.get(Integer.valueOf(hIcon));
    }

    public static synchronized boolean destroy(int hIcon)
    {
        return icons.remove(Integer.valueOf(hIcon)) != null;
    }
}
