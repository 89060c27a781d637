package com.jalteza.ui.util;

import com.jalteza.application.command.BeanShellCommand;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.layer.Layer;
import com.jalteza.ui.UIClientLayerImpl;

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

		Layer layer = new UIClientLayerImpl();
		// Services must be instantiated before start and before the context is handed to the
		// shell.
		layer.instantiateRegisteredServices();
		layer.start();
		BeanShellCommand beanShell = new BeanShellCommand(layer.getContext());
		beanShell.execute();
	}
}
