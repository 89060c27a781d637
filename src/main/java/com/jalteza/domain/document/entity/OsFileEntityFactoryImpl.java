/*
 * Builds OS-file entities, each wrapping a DTO from the OsFileDTOFactory and starting
 * non-persistent unless a caller passes a hydrated DTO. The File-based entry points turn the file
 * into a canonical URI string, then build the entity from that string. The URI-based create looks
 * up the version and sets the anchor document only for server-ratified versions. The archive and
 * untracked variants differ only in the DTO they start from and, for archives, the category they
 * set. The DTO factory and version repository come from the entity context on first use and are
 * kept in fields.
 */
package com.jalteza.domain.document.entity;

import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.OsFileEntityFactory;
import com.jalteza.domain.document.OsFileEntityRepository;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.VersionEntityRepository;
import com.jalteza.domain.document.dto.OsFileDTOFactory;
import com.jalteza.domain.entity.Entity;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.IoUtils;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class OsFileEntityFactoryImpl extends FileEntityFactoryImpl implements OsFileEntityFactory {
	private static final Logger logger = Logger.getLogger(OsFileEntityFactoryImpl.class);

    /**
     * Null until getOsFileDTOFactory first runs, then reused for every create call.
     */
    private OsFileDTOFactory dtoFactory;
    /**
     * Null until getVersionRepository first runs; only the URI-based create uses it.
     */
    private VersionEntityRepository versionRepository;

    public OsFileEntityFactoryImpl(EntityContext context){
        super(context);
    }

    public Entity create(){
        // A blank entity gets a fresh empty DTO and is marked as not yet saved.
        return new OsFileEntityImpl(getContext(), getOsFileDTOFactory().create(),false);
    }

    public Entity create(DataTransferObject dto, boolean isPersistent){
        return new OsFileEntityImpl(getContext(), dto, isPersistent);
    }

    public Class getDTOFactoryClass(){
        return OsFileDTOFactory.class;
    }

    public Class getEntityClass(){
        return OsFileEntity.class;
    }

    public Class getRepositoryClass(){
        return OsFileEntityRepository.class;
    }

    public OsFileEntity create(Identifier  documentId,  Identifier  versionId, File file, long timestamp) {
    	Verify.argument(file != null);
    	String canonicalUri = null;
    	try {
			// An IOException is only logged, leaving canonicalUri null so the Verify.argument
			// check below fails the call instead of building an entity without a URI.
			canonicalUri = IoUtils.getCanonicalUri(file);
		} catch (IOException e) {
			logger.error(new StringBuffer().append("Error getting the uri for ").append(file.getAbsolutePath()).toString(), e);
		}
    	Verify.argument(canonicalUri != null);
        return create(documentId, versionId, canonicalUri, timestamp) ;
    }

    public OsFileEntity create(Identifier  documentId,  Identifier  versionId, String uri, long timestamp) {

        // The DTO factory takes versionId before documentId, the reverse of this method's
        // parameter order.
        OsFileEntity osFile = new OsFileEntityImpl(getContext(), getOsFileDTOFactory().create(versionId,documentId,uri, timestamp),false);

        // A version that is not found (null) or is not ratified by the server leaves the anchor
        // document id unset.
        VersionEntity version = getVersionRepository().find(versionId);
        if (version != null && version.isRatifiedByServer()) {
            osFile.setAnchorDocumentId(documentId);
        }
        return osFile;
    }

    public OsFileEntity createArchiveFile(Identifier  documentId,  Identifier  versionId, String uri, long timestamp) {
        OsFileEntity archiveFile = new OsFileEntityImpl(getContext(), getOsFileDTOFactory().create(versionId, documentId, uri, timestamp),false);
        // The ARCHIVED category makes OsFileEntityImpl resolve the file through the FileArchive
        // rather than treating the URI as a disk path.
        archiveFile.setCategoryArchived();
        return archiveFile ;
    }

    public OsFileEntity createUntrackedFile(File file, long timestamp) {
    	Verify.argument(file != null);
    	String canonicalUri = null;
    	try {
			canonicalUri = IoUtils.getCanonicalUri(file);
		} catch (IOException e) {
			logger.error(new StringBuffer().append("Error getting the uri for ").append(file.getAbsolutePath()).toString(), e);
		}
    	Verify.argument(canonicalUri != null);

        // Untracked files are built from only the URI and timestamp, with no document or version
        // id.
        return new OsFileEntityImpl(getContext(), getOsFileDTOFactory().createUntrackedFile(canonicalUri, timestamp),false);
    }
    
    public Class getRegistrationKey(){
    	return OsFileEntityFactory.class;
    }

    private OsFileDTOFactory getOsFileDTOFactory() {
        if (dtoFactory == null) {
            // The cast relies on the context's DTO factory for this class being an
            // OsFileDTOFactory, matching getDTOFactoryClass.
            dtoFactory = (OsFileDTOFactory)getDTOFactory();
        }
        return dtoFactory;
    }

    private VersionEntityRepository getVersionRepository() {
        if (versionRepository == null) {
            versionRepository = (VersionEntityRepository)getContext().getService(VersionEntityRepository.class);
        }
        return versionRepository;
    }

}
