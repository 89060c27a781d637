package com.jalteza.infrastructure.ui.util;

import com.jalteza.util.Verify;

import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.TCHAR;

/**
 * Wraps a Win32 icon handle loaded from a .ico file. The holder owns the handle and must call
 * dispose to release it.
 */
public class Icon {

    private static final int LR_LOADFROMFILE = 0x0010;

    private int handle;

    /**
     * Creates an Icon from a file name.
     *
     * @param iconPath fully qualified path to the icon file.
     * @throws IllegalArgumentException indicates that the path is null or the
     * file does not exist.
     */
    public Icon(final String iconPath) throws IllegalArgumentException {
        Verify.argument(iconPath != null, "IconPath cannot be null.");
        // The extension check ignores case, so "app.ico" and "APP.ICO" both pass.
        Verify.argument(iconPath.toUpperCase().endsWith(".ICO"),
            "IconPath must reference a windows icon file.");
        final TCHAR filename = new TCHAR(0, iconPath, true);
        this.handle =
            OS.LoadImage(0, filename, OS.IMAGE_ICON, 0, 0, LR_LOADFROMFILE);
        // LoadImage returns 0 when the file cannot be loaded as an icon.
        if (this.handle == 0) {
            throw new IllegalArgumentException(iconPath + " not found");
        }
    }

    public int getHandle() {
        return this.handle;
    }

    public void dispose() {
        OS.DestroyIcon(this.handle);
    }
}
