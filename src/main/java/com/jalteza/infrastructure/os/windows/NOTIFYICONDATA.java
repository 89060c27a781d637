package com.jalteza.infrastructure.os.windows;

/**
 * An obtuse mapping of the following Win32 structure from shellapi.h
 *
 * typedef struct _NOTIFYICONDATAW {
 *  DWORD cbSize;
 *  HWND hWnd;
 *  UINT uID;
 *  UINT uFlags;
 *  UINT uCallbackMessage;
 *  HICON hIcon;
 *  WCHAR szTip[128];
 *  DWORD dwState;
 *  DWORD dwStateMask;
 *  WCHAR szInfo[256];
 *  union {
 *   UINT uTimeout;
 *   UINT uVersion;
 *  };
 *  WCHAR szInfoTitle[64];
 *  DWORD dwInfoFlags;
 *  GUID guidItem;
 * } NOTIFYICONDATAW, *PNOTIFYICONDATAW;
 */
public class NOTIFYICONDATA
{
    /**
     * Array lengths equal the native WCHAR counts, so text set here must fit together with its
     * terminating null.
     */
    private static final int TITLE_SIZE   = 64;
    private static final int INFO_SIZE    = 256;
    private static final int TOOLTIP_SIZE = 128;

    public int    hWnd;
    public int    uID;
    public int    uFlags;
    public int    uCallbackMessage;
    public int    hIcon;

    public final char[]  szTip     = new char[TOOLTIP_SIZE];
    public int    dwState;
    public int    dwStateMask;
    public final char[]  szInfo    = new char[INFO_SIZE];
    /**
     * In the native structure uTimeout and uVersion share one union slot; here they are two
     * separate fields.
     */
    public int    uTimeout;
    public int    uVersion;
    public final char[]  szInfoTitle = new char[TITLE_SIZE];
    public int    dwInfoFlags;

}
