/*
 * Resolves the argument held by an EvaluationContext into one specific domain type for macros,
 * accepting several related types and following the links between them. Each getEvalArgAs method
 * reads evalContext.getEvalArg() and checks its runtime type in a fixed order. It then follows the
 * object graph (version to document, file to version or document), and for a java.io.File it looks
 * up the matching FileEntity through the OsFileEntityRepository service taken from the context.
 * Every method rejects a null context through Verify.argument and raises EvaluationException for
 * an unsupported type. None of them returns null; when the resolved object is missing, they throw
 * EvaluationException instead.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.OsFileEntityRepository;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.VersionNode;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.util.Verify;

import java.io.File;

public final class EvalUtils {

    private EvalUtils() {
    }

    /**
     * Maps five argument types to their owning document. A DocumentEntity is returned as is, a
     * VersionEntity or FileEntity goes through getDocument, a VersionNode goes through its
     * version, and a File goes through a repository lookup. A null argument fails every instanceof
     * test and falls through to the wrong-type exception, which reports it as "but is null".
     */
    public static DocumentEntity getEvalArgAsDocument(EvaluationContext evalContext) throws EvaluationException {
        Verify.argument(evalContext != null, "evalContext cannot be null");
        Object evalArg = evalContext.getEvalArg();
        DocumentEntity document;
        if (evalArg instanceof DocumentEntity) {
            document = (DocumentEntity) evalArg;
        } else if (evalArg instanceof VersionEntity) {
            final VersionEntity version = (VersionEntity) evalArg;
            document = version.getDocument();
        } else if (evalArg instanceof VersionNode) {
            final VersionNode versionNode = (VersionNode) evalArg;
            document = versionNode.getVersion().getDocument();
        } else if (evalArg instanceof FileEntity) {
            final FileEntity file = (FileEntity) evalArg;
            document = file.getDocument();
        } else if (evalArg instanceof File) {
            final File file = (File) evalArg;
            // The repository is fetched from the context's services on each call. A File with no
            // stored FileEntity yields a null document and so leads to the "identifies a null
            // DocumentEntity" exception below.
            final OsFileEntityRepository fileRepository = (OsFileEntityRepository)
                evalContext.getContext().getService(OsFileEntityRepository.class);
            FileEntity fileEntity = fileRepository.find(file);
            document = fileEntity == null ? null : fileEntity.getDocument();
        } else {
            throw createExceptionForWrongType(evalArg,
                "a DocumentEntity, VersionEntity, VersionNode, FileEntity, or File");
        }
        // Catches a null getDocument result from any branch, so callers never receive null.
        if (document == null) {
            throw new EvaluationException("evalArg " + evalArg +
                " identifies a null DocumentEntity");
        }
        return document;
    }

    /**
     * Same pattern as getEvalArgAsDocument but narrower: a DocumentEntity or a VersionNode is
     * rejected here as the wrong type.
     */
    public static VersionEntity getEvalArgAsVersion(EvaluationContext evalContext) throws EvaluationException {
        Verify.argument(evalContext != null, "evalContext cannot be null");
        Object evalArg = evalContext.getEvalArg();
        VersionEntity version;
        if (evalArg instanceof VersionEntity) {
            version = (VersionEntity) evalArg;
        } else if (evalArg instanceof FileEntity) {
            final FileEntity file = (FileEntity) evalArg;
            version = file.getVersion();
        } else if (evalArg instanceof File) {
            final File file = (File) evalArg;
            final OsFileEntityRepository fileRepository = (OsFileEntityRepository)
                evalContext.getContext().getService(OsFileEntityRepository.class);
            FileEntity fileEntity = fileRepository.find(file);
            version = fileEntity == null ? null : fileEntity.getVersion();
        } else {
            throw createExceptionForWrongType(evalArg, "a VersionEntity, FileEntity, or File");
        }
        if (version == null) {
            throw new EvaluationException("evalArg " + evalArg +
                " identifies a null VersionEntity");
        }
        return version;
    }

    /**
     * Accepts only a FileEntity or a File. For a File the result is whatever the repository finds,
     * and a miss becomes an EvaluationException.
     */
    public static FileEntity getEvalArgAsFileEntity(EvaluationContext evalContext) throws EvaluationException {
        Verify.argument(evalContext != null, "evalContext cannot be null");
        Object evalArg = evalContext.getEvalArg();
        FileEntity fileEntity;
        if (evalArg instanceof FileEntity) {
            fileEntity = (FileEntity) evalArg;
        } else if (evalArg instanceof File) {
            final File file = (File) evalArg;
            final OsFileEntityRepository fileRepository = (OsFileEntityRepository)
                evalContext.getContext().getService(OsFileEntityRepository.class);
            fileEntity = fileRepository.find(file);
        } else {
            throw createExceptionForWrongType(evalArg, "a FileEntity or File");
        }
        if (fileEntity == null) {
            throw new EvaluationException("evalArg " + evalArg +
                " identifies a null FileEntity");
        }
        return fileEntity;
    }

    /**
     * Accepts only an EmailEntity and returns it unchanged; anything else, including null, raises
     * the wrong-type exception.
     */
    public static EmailEntity getEvalArgAsEmailEntity(EvaluationContext evalContext) throws EvaluationException {
        Verify.argument(evalContext != null, "evalContext cannot be null");
        Object evalArg = evalContext.getEvalArg();
        if (evalArg instanceof EmailEntity) {
            final EmailEntity emailEntity = (EmailEntity) evalArg;
            if (emailEntity == null) {
                throw new EvaluationException("evalArg " + evalArg +
                    " identifies a null EmailEntity");
            }
            return emailEntity;
        } else {
            throw createExceptionForWrongType(evalArg, "an EmailEntity");
        }
    }

    /**
     * Works in the opposite direction to the other getters: it turns an OsFileEntity into its
     * java.io.File, passes a File through, and fails if the entity holds no file.
     */
    public static File getEvalArgAsFile(EvaluationContext evalContext) throws EvaluationException {
        Verify.argument(evalContext != null, "evalContext cannot be null");
        Object evalArg = evalContext.getEvalArg();
        File file;
        if (evalArg instanceof OsFileEntity) {
            final OsFileEntity osFile = (OsFileEntity) evalArg;
            file = osFile.getFile();
        } else if (evalArg instanceof File) {
            file = (File) evalArg;
        } else {
            throw createExceptionForWrongType(evalArg, "an OsFileEntity or File");
        }
        if (file == null) {
            throw new EvaluationException("evalArg " + evalArg +
                " identifies a null File");
        }
        return file;
    }

    /**
     * Accepts only a VersionNode and returns it unchanged; any other type, including null, raises
     * the wrong-type exception.
     */
    public static VersionNode getEvalArgAsVersionNode(EvaluationContext evalContext) throws EvaluationException {
        Verify.argument(evalContext != null, "evalContext cannot be null");
        Object evalArg = evalContext.getEvalArg();
        if (evalArg instanceof VersionNode) {
            final VersionNode versionNode = (VersionNode) evalArg;
            if (versionNode == null) {
                throw new EvaluationException("evalArg " + evalArg +
                    " identifies a null VersionNode");
            }
            return versionNode;
        } else {
            throw createExceptionForWrongType(evalArg, "a VersionNode");
        }
    }

    /**
     * Builds the message without throwing it; callers throw. For a null argument the conditional
     * yields null, which concatenation prints as "null", giving for example "evalArg must be a
     * FileEntity or File but is null". Otherwise the fully qualified class name is shown.
     */
    private static EvaluationException createExceptionForWrongType(Object evalArg, String allowedTypes) {
        return new EvaluationException("evalArg must be " + allowedTypes + " but is " +
            (evalArg == null ? evalArg : evalArg.getClass().getName()));
    }
}
