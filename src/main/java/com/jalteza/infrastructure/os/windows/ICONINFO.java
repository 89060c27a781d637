package com.jalteza.infrastructure.os.windows;

/**
 * Subclass of SWT's ICONINFO class.
 */
public class ICONINFO extends org.eclipse.swt.internal.win32.ICONINFO
{
}
