package com.jalteza.ui.widget.dashboard;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.DocumentManager;
import com.jalteza.domain.document.EmailEntityRepository;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.OsFileEntityRepository;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.identifier.IdentifierImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TransferData;

/**
 * DataTransfer used when dragging nodes within a dashboard.
 */
public class DashboardTransfer extends ByteArrayTransfer {

	private static final String MYTYPENAME = "dashboardTransfer";
	/**
	 * Registered once, when the class loads. getTypeNames and getTypeIds must return this same
	 * name and id pair.
	 */
	private static final int MYTYPEID = registerType(MYTYPENAME);
	private static DashboardTransfer _instance = new DashboardTransfer();
	
	/**
	 * These services are shared by all callers and are set only on the first getInstance call,
	 * while docManager is still null. Contexts passed in later are ignored.
	 */
	private static OsFileEntityRepository fileRepository = null ;
	private static EmailEntityRepository emailRepository = null ;
	private static DocumentManager docManager = null ;

	/**
	 * Must be called before nativeToJava; until then the repositories used for the lookups are
	 * null.
	 */
	public static DashboardTransfer getInstance(Context context) {
	    if (null == docManager) {
	    	fileRepository = (OsFileEntityRepository) context.getService(OsFileEntityRepository.class) ;
	    	emailRepository = (EmailEntityRepository) context.getService(EmailEntityRepository.class) ;
	    	docManager = (DocumentManager) context.getService(DocumentManager.class) ;
	    }
		return _instance;
	}
	
	/**
	 * 
	 * @see org.eclipse.swt.dnd.Transfer#javaToNative(Object, TransferData)
	 */
	public void javaToNative(Object object, TransferData transferData) {
		
		// DND.error throws, so the cast below only runs on a validated array.
		if (!checkMyType(object) || !isSupportedType(transferData)){
			DND.error(DND.ERROR_CANNOT_SET_CLIPBOARD);
		}
		
		Object[] myTypes = (Object[]) object;

		try {
			// write data to a byte array and then ask super to 
			// convert to pMedium
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream writeOut = new DataOutputStream(out);
			byte[] buffer = null;

			// Each record is a 4-byte big-endian length followed by the UTF-8 bytes of the Base64
			// id. A 24-character id therefore takes 4 + 24 = 28 bytes. Elements of other types,
			// and ids that give no bytes, are skipped.
			int size = myTypes.length;
			for (int i = 0; i < size; i++) {
				/** 
				 * Currently only handles two specific types: document entities
				 * and file entities, written as length-prefixed ids.
				 */
			    buffer = null ;
			    if (myTypes[i] instanceof DocumentEntity){
					buffer = ((DocumentEntity) myTypes[i]).getId().toBase64String().getBytes("UTF8");
				}
				else if (myTypes[i] instanceof FileEntity){
					buffer = ((FileEntity) myTypes[i]).getId().toBase64String().getBytes("UTF8");
				}
				
				if (null != buffer && buffer.length > 0) {
				    writeOut.writeInt(buffer.length);
				    writeOut.write(buffer);				    
				}
			}
			// The bytes are taken before close; closing this stream leaves its buffer intact.
			buffer = out.toByteArray();
			writeOut.close();
			super.javaToNative(buffer, transferData);

		} catch (IOException e) {
		}
	}
	
	/**
	 * 
	 * @see org.eclipse.swt.dnd.Transfer#nativeToJava(TransferData)
	 */
	public Object nativeToJava(TransferData transferData) {
		if (isSupportedType(transferData)) {
			byte[] buffer = (byte[]) super.nativeToJava(transferData);
			if (buffer == null)
				return null;

			Object[] myData = new Object[0];
			try {
				ByteArrayInputStream in = new ByteArrayInputStream(buffer);
				DataInputStream readIn = new DataInputStream(in);
				// A record is read only while more than 20 bytes remain, so a trailing record of
				// 20 bytes or fewer is not decoded.
				while (readIn.available() > 20) {
					int size = readIn.readInt();
					byte[] idBuffer = new byte[size] ;
					readIn.read(idBuffer) ;

					Identifier id = new IdentifierImpl(new String(idBuffer,"UTF8")) ;
					
					// Figure out what the id refers to
					DocumentEntity document = docManager.findDocument(id) ;
					// Precedence is document, then file, then email; an id that none of them
					// resolves is dropped.
					FileEntity fileEntity = (FileEntity)fileRepository.findById(id) ;
					FileEntity emailEntity = (FileEntity)emailRepository.findById(id) ;
					
					Object[] newMyData ;
					if (null != document) {
						// The array grows by one per resolved id, and its element type follows the
						// entity just added.
						newMyData = new DocumentEntity[myData.length + 1];
						if (myData.length > 0) System.arraycopy(myData, 0, newMyData, 0, myData.length);
						newMyData[myData.length] = document ;
						myData = newMyData;
					}
					else if (null != fileEntity || null != emailEntity){
						newMyData = new FileEntity[myData.length + 1];
						if (myData.length > 0) System.arraycopy(myData, 0, newMyData, 0, myData.length);
						newMyData[myData.length] = null != fileEntity ? fileEntity : emailEntity ;
						myData = newMyData;						
					}
				}
				readIn.close();
				// Returns an empty array when no id resolved.
				return myData;

			} catch (IOException ex) {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Returns the type name registered for this transfer.
	 * 
	 * @see org.eclipse.swt.dnd.Transfer#getTypeNames() 
	 */
	protected String[] getTypeNames() {
		return new String[] {MYTYPENAME};
	}
	
	/**
	 * Returns the type id registered for this transfer.
	 * 
	 * @see org.eclipse.swt.dnd.Transfer#getTypeIds() 
	 */
	protected int[] getTypeIds() {
		return new int[] {MYTYPEID};
	}

	/**
	 * 
	 * This method checks that the Object passed in is a correct style
	 * for this custom transfer: the data should be a non-empty array of
	 * DocumentEntity objects or an array of FileEntity objects.
	 */
	boolean checkMyType(Object object) {
		// Null and empty arrays are rejected.
		if (object == null || 0==((Object[])object).length) {
			return false;
		}
		// Only arrays whose runtime type is DocumentEntity[] or FileEntity[] pass; an Object[]
		// holding entities does not.
		if (object instanceof DocumentEntity[] || object instanceof FileEntity[]) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * This method validates the data before it is transferred.
	 * 
	 * @see org.eclipse.swt.dnd.Transfer#validate(Object) 
	 */
	protected boolean validate(Object object) {
		return checkMyType(object);
	}

}
