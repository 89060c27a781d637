/*
 * Win32Impl.UuidCreate fills a new WindowsUUID; a nonzero result is only checked by the assertion.
 */
package com.jalteza.infrastructure.os.windows;

public class WindowsUUIDFactory
{
	public static WindowsUUID createWindowsUUID()
	{
		final WindowsUUID windowsUUID =  new WindowsUUID();

		final int result =
		new Win32Impl().UuidCreate(windowsUUID);

		assert((0 == result) ? true : false);

		return windowsUUID;
	}
}
