/*
 * Creates NotificationDialog widgets for notifications. Every dialog shares the parent composite,
 * image cache and license-expiration source given to the constructor, which rejects a null for any
 * of them.
 */
package com.jalteza.ui.widget.notification;

import com.jalteza.domain.notification.Notification;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.ui.widget.NotificationDialog;
import com.jalteza.util.Verify;

import org.eclipse.swt.widgets.Composite;

/**
 * Factory for creating a {@code NotificationDialog}.
 */
public class NotificationDialogFactory implements NotificationWidgetFactory {

	private Composite parent;

	private ImageCache imageCache;

	private LicenseExpiration expiration;

	public NotificationDialogFactory(Composite parent, ImageCache imageCache, LicenseExpiration expiration) {
		Verify.argument(parent != null, "parent cannot be null.");
		Verify.argument(imageCache != null, "imageCache cannot be null.");
		Verify.argument(expiration != null, "expiration cannot be null.");

		this.parent = parent;
		this.imageCache = imageCache;
		this.expiration = expiration;
	}

	public NotificationWidget create(Notification notification) {
		NotificationWidget notificationWidget = null;
		// Returns null instead of a widget when the parent or its display has been disposed, so
		// callers must handle a null result.
		if (parent != null && !parent.isDisposed() && !parent.getDisplay().isDisposed()) {
			notificationWidget = new NotificationDialog(parent, notification, imageCache, expiration);
		}
		return notificationWidget;
	}

	public Composite getParent() {
		return this.parent;
	}
}
