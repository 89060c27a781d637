/*
 * Calls DisconnectedEditor.setFileProperties on one fixed .doc path with "NextPage*" and "chrome*"
 * set to "##DEL##", the wildcard keys and delete marker that VersionDescriptorFactory.write uses.
 */
package com.jalteza.domain.registration;

import com.jalteza.infrastructure.integration.internal.DisconnectedEditor;
import com.jalteza.infrastructure.integration.internal.Editor;

import java.util.Properties;

public class StampTest {

	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		props.put("NextPage*", "##DEL##");
		props.put("chrome*", "##DEL##");
		Editor editor = new DisconnectedEditor();
		editor.setFileProperties("C:\\Documents and Settings\\sample.user\\My Documents\\temp\\a.doc", props, false, false);
	}
	
}
