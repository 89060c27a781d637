/*
 * Callback told when a license-expired dialog is dismissed.
 */
package com.jalteza.ui.event;

public interface LicenseExpiredDialogListener
{
    public void dialogDismissed(boolean isClosing);
}
