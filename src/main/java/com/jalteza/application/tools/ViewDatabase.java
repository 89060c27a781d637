/*
 * Starts a console tool for inspecting an application data directory. It takes the directory from
 * its single argument, or from a Swing folder chooser, and checks that the directory holds a
 * database subdirectory or a key entry. It then writes the directory's absolute path to a system
 * property and builds a domain client layer with an infrastructure sublayer, swapping the email
 * store, file store and key manager for the stub classes declared below. Finally it instantiates
 * and starts the registered services and opens a BeanShell console on the layer's context. Closing
 * the console stops the layer and exits with status 0.
 */
package com.jalteza.application.tools;

import com.jalteza.application.command.BeanShellCommand;
import com.jalteza.domain.DomainClientLayerImpl;
import com.jalteza.domain.document.documentemail.DocumentEmail;
import com.jalteza.domain.document.documentemail.DocumentEmailStore;
import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.domain.document.documentfile.DocumentFileException;
import com.jalteza.domain.document.documentfile.DocumentFileStore;
import com.jalteza.domain.document.documentfile.VersionDescriptor;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityLayer;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.resource.DomainMacroFactoryImpl;
import com.jalteza.domain.resource.DomainResourceServiceImpl;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.InfrastructureLayer;
import com.jalteza.infrastructure.event.EventBusImpl;
import com.jalteza.infrastructure.filearchive.CompressedFileArchive;
import com.jalteza.infrastructure.identifier.WindowsIdentifierFactory;
import com.jalteza.infrastructure.layer.Layer;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.logging.LoggingServiceImpl;
import com.jalteza.infrastructure.network.NetworkAddressMonitorImpl;
import com.jalteza.infrastructure.preference.SystemPreferenceManagerImpl;
import com.jalteza.infrastructure.resource.InfrastructureMacroFactoryImpl;
import com.jalteza.infrastructure.resource.InfrastructureResourceServiceImpl;
import com.jalteza.infrastructure.rootdirectory.RootApplicationDirectoryImpl;
import com.jalteza.infrastructure.rootdirectory.RootDirectoryImpl;
import com.jalteza.infrastructure.security.KeyManager;
import com.jalteza.infrastructure.util.TimerServiceImpl;
import com.jalteza.infrastructure.work.UnitOfWorkManager;
import com.jalteza.infrastructure.work.WorkServiceImpl;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.security.PublicKey;
import java.util.Collection;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

/**
 * This class provides a way to view the application database through a BeanShell console.
 */
public class ViewDatabase {
	private static final Logger logger = Logger.getLogger(ViewDatabase.class);	
	
	/**
	 * System property that receives the chosen directory's absolute path before any layer is
	 * built.
	 */
	private static final String PROPERTY_DATA_DIRECTORY = "ice.user.appdir";
	
	/**
	 * Entry name that is enough on its own to accept a directory; it is matched by name only, so a
	 * file or a directory of this name both count.
	 */
	private static final String FILE_KEY = ".nextpage";
	/**
	 * Subdirectory name that also accepts a directory, but only when the entry really is a
	 * directory.
	 */
	private static final String FILE_DATABASE = "database";

	/**
	 * @param args - Optionally the directory in which the database resides; if absent, the user is asked to select it.
	 * 
	 * @throws Exception
	 */
	public static void main(String args[]) throws Exception {

		File dataDirectory;

		// Only exactly one argument is used as the path; with zero, two or more arguments the
		// chooser is shown instead.
		if (args.length == 1) {
			dataDirectory = new File(args[0]);
		}
		else {
			dataDirectory = getDatabaseDirectory();
		}

		// A null here means the chooser was cancelled, which ends the program normally with status
		// 0.
		if (dataDirectory == null) {
			System.exit(0);
		}
		
		if (!dataDirectory.exists()) {
			JOptionPane.showMessageDialog(null, "Directory does not exist: " + dataDirectory.getAbsolutePath(), "No Data Directory", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
			
		// Existence is checked first so that a missing path and a wrong directory get separate
		// error dialogs; both exit with status 1.
		if (!isDatabaseDirectory(dataDirectory)) {
			JOptionPane.showMessageDialog(null, "Directory is not a Foliant data directory: " + dataDirectory, "No Data Directory", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
		
		System.setProperty(PROPERTY_DATA_DIRECTORY, dataDirectory.getAbsolutePath());
		
		final Layer layer = new DomainClientLayerImpl();
		
		layer.setServiceClasses(new Class[] {
			DomainMacroFactoryImpl.class,
			DomainResourceServiceImpl.class
		});
		
		// Each stub returns the real interface as its registration key, so it takes the place of
		// the real store in the entity layer.
		layer.getLayer(EntityLayer.class).replaceServiceClass(DocumentEmailStore.class, MockDocumentEmailStore.class);
		layer.getLayer(EntityLayer.class).replaceServiceClass(DocumentFileStore.class, MockDocumentFileStore.class);
		
		// This replaces the infrastructure sublayer's whole service list; MockKeyManager here
		// stands in for a real key manager.
		layer.getLayer(InfrastructureLayer.class).setServiceClasses(new Class[] {
			InfrastructureMacroFactoryImpl.class,
			InfrastructureResourceServiceImpl.class,
			RootApplicationDirectoryImpl.class,
			RootDirectoryImpl.class,
			LoggingServiceImpl.class,
			SystemPreferenceManagerImpl.class,
			EventBusImpl.class,
			TimerServiceImpl.class,
			WindowsIdentifierFactory.class,
			CompressedFileArchive.class,
			MockKeyManager.class,
			UnitOfWorkManager.class,
			WorkServiceImpl.class,
			NetworkAddressMonitorImpl.class
		});

		// Services are created from the class lists set above, so every replacement must happen
		// before this call, and start follows creation.
		layer.instantiateRegisteredServices();
		layer.start();
		
		BeanShellCommand shell = new BeanShellCommand(layer.getContext());
		// Without this listener, closing the console would leave the layer's services running;
		// here the layer is stopped before the JVM exits.
		shell.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				layer.stop();
				System.exit(0);
			}
		});
		shell.execute();	
		
	}

	/**
	 * Return true if the given directory is a database home directory.
	 * 
	 * @param directory
	 * @return True if the given directory is a database home directory
	 */
	private static boolean isDatabaseDirectory(File directory) {
		
		boolean containsDatabaseDirectory = false;
		boolean containsKeyFile = false;

		// For a plain file or an unreadable path this array is null rather than empty.
		File[] subDirectories = directory.listFiles();
		
		// listFiles() returns null when the path is not a readable directory
		if (subDirectories == null) {
			return false;
		}
		
		// A single pass over the entries; the else branch means an entry named like the key is
		// never also tested as the database directory.
		for (int i = 0; i < subDirectories.length; i++) {
			if (subDirectories[i].getName().equals(FILE_KEY)) {
				containsKeyFile = true;
			}
			else if (subDirectories[i].isDirectory() && subDirectories[i].getName().equals(FILE_DATABASE)) {
				containsDatabaseDirectory = true;
			}
		}

		// Either marker is enough, e.g. a directory containing only the key entry and no database
		// subdirectory returns true.
		return containsDatabaseDirectory || containsKeyFile;
	}

	/**
	 * Prompt the user to select the database application home directory.
	 * 
	 * @return The directory that references the database application files.
	 */
	private static File getDatabaseDirectory() {
		
		// The look and feel is set before the chooser is created so the dialog uses it; if setting
		// it fails, the default is kept.
		setLookAndFeel();
		
		JFileChooser fileChooser = new JFileChooser();

		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// Any result other than approval, such as cancel or closing the dialog, yields null.
		if (fileChooser.showDialog(null, "Select Data Directory") != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		fileChooser.setDialogTitle("Select Data Directory");
		fileChooser.setMultiSelectionEnabled(false);
		
		File selectedDirectory = fileChooser.getSelectedFile();
		
		if (selectedDirectory == null) {
			return null;
		}
		
		return selectedDirectory;
	}

	/**
	 * Change the base look and feel to the Windows look and feel.
	 */
	private static void setLookAndFeel() {
		try {
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		}
		catch (Exception e) {
			// The failure is only logged, so the tool goes on with the current look and feel.
			logger.error("Could not set look and feel", e);
		}
	}

	/**
	 * Stub email store that ignores its context, creates nothing and reports the constant 2 from
	 * emailExists.
	 */
	public static class MockDocumentEmailStore extends ManagedLifeCycleImpl implements DocumentEmailStore {
		public MockDocumentEmailStore(EntityContext context) {}
		
		public Class getRegistrationKey() {
			return DocumentEmailStore.class;
		}
		
		public DocumentEmail createDocumentEmail(String uri, String folderIdPath, String folderNamePath, String profile) {
			return null;
		}
		
		public int emailExists(String uri, String folderIdPath, String folderNamePath, String profile) throws ApplicationException {
			return 2;
		}
	}

	/**
	 * Stub file store: creation by name or path returns null, creation with a version descriptor
	 * throws, collection getters return null and no file is ever reported open.
	 */
	public static class MockDocumentFileStore extends ManagedLifeCycleImpl implements DocumentFileStore {
		public MockDocumentFileStore(EntityContext context) {}
		
		public Class getRegistrationKey() {
			return DocumentFileStore.class;
		}
		
		public DocumentFile createDocumentFile(String fileName) {
			return null;	
		}

		public DocumentFile createDocumentFile(File path) {
			return null;
		}
		
		public DocumentFile createDocumentFile
			(File path, VersionDescriptor descriptor) {

			throw new UnsupportedOperationException();
		}

		/**
		 * Identity changes are accepted and ignored, so callers never see a DocumentFileException
		 * from these methods.
		 */
		public void setLocalIdentity(IdentityEntity identity) throws DocumentFileException {}
		public void clearLocalIdentity() throws DocumentFileException {}

		public Collection getOpenDocuments() {
			return null;
		}

		public Collection getOpenFiles() {
			return null;
		}
		
		public void addOpenFile(File path) {}
		
		public boolean isFileOpen(File path) {
			return false;
		}
		
		public DocumentFile getFileWithFocus(File path) throws DocumentFileException {
			return null;
		}
		
		public Collection getRecentFiles() {
			return null;
		}
	}
		
	/**
	 * Stub key manager that holds no keys: getters return null, byte-producing methods return
	 * empty arrays and validation always fails.
	 */
	public static class MockKeyManager extends ManagedLifeCycleImpl implements KeyManager {
		public MockKeyManager(InfrastructureContext context) {}

		
		public Class getRegistrationKey() {
			return KeyManager.class;
		}

		public PublicKey getPublicKey() {
			return null;
		}

		/**
		 * The input is ignored; every call returns a new zero-length array.
		 */
		public byte[] sign(byte[] bytes) {
			return new byte[0];
		}

		public boolean validate(byte[] signature, byte[] content,
				PublicKey publicKey) {
			// Always false, so any signature check made through this layer is rejected.
			return false;
		}

		public byte[] serializePublicKey() {
			return new byte[0];
		}

		public byte[] serializePublicKey(PublicKey publicKey) {
			return new byte[0];
		}

		public PublicKey deSerializePublicKey(byte[] bytes) {
			return null;
		}

		/**
		 * The requested length is ignored; the result is always empty, even for a positive length.
		 */
		public byte[] getRandomBytes(int length) {
			return new byte[0];
		}

		/**
		 * Loads nothing, so getPublicKey stays null after this call.
		 */
		public void loadKeys() {}
	}

}
