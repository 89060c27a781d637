package com.jalteza.infrastructure.os.windows;

/**
 * Subclass of SWT's RECT class.
 */
public class RECT extends org.eclipse.swt.internal.win32.RECT
{
}
