package com.jalteza.ui.util;

import com.jalteza.application.command.BeanShellCommand;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.layer.Layer;
import com.jalteza.ui.UIClientLayerImpl;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Starts the client layer in local network mode and runs a BeanShell on its context.
 */
public class BeanShell {

	private BeanShell() {
		super();
	}

	public static void main(String[] args)  throws ApplicationException{
		// Set before the layer is created and its services instantiated, so they see local mode.
		System.setProperty("ice.network.mode", "local");

		final Layer layer = new UIClientLayerImpl();
		// Services must be instantiated before start and before the context is handed to the
		// shell.
		layer.instantiateRegisteredServices();
		layer.start();
		BeanShellCommand beanShell = new BeanShellCommand(layer.getContext());
		// Closing the console stops the layer and ends the JVM, whose service threads would
		// otherwise keep it running.
		beanShell.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				layer.stop();
				System.exit(0);
			}
		});
		beanShell.execute();
	}
}
