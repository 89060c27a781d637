/*
 * Turns the evaluation argument into the reference file name of its document and adds it as text.
 * The argument may be a document, a version or a file entity, and versions and files are followed
 * to their document. A null argument, or a document with no reference name, gives localized
 * unknown-file text instead. The hideext attribute can then cut the extension off whatever name
 * was chosen.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ParsedAttribute;
import com.jalteza.infrastructure.resource.ResourceMacro;

/**
 *  This macro returns the reference name for the document.
 *  The arg being evaluated can be available as either 
 *  DocumentEntity, VersionEntity, or FileEntity
 * 
 */
public class ReferenceFilenameMacro extends ResourceMacro {
    
    /** This is the name of the macro. */
    public static final String NAME = "referencefilename";
    
    private static final String ATTRIBUTE_HIDE_EXT = "hideext";
    private static final String ATTRIBUTE_VALUE_FALSE = "false";
    private static final String ATTRIBUTE_VALUE_TRUE = "true";
    private static final String ATTRIBUTE_NO_FILENAME = "nofilenamekey";
    private static final String UNKNOWN_DOCUMENT_KEY = "global.unknown.file";
    
    /**
     * Lists the hideext and nofilenamekey attributes, each followed by a value, in the same layout
     * as the other macros' specs.
     */
    protected static final String[] ATTRIBUTE_SPEC = {"hideext", ATTRIBUTE_VALUE_FALSE, ATTRIBUTE_NO_FILENAME, UNKNOWN_DOCUMENT_KEY};
        
    /**
     * Constructor.
     */
    public ReferenceFilenameMacro() {
        super(NAME, ATTRIBUTE_SPEC);
    }
    
    /*
     * @see com.jalteza.infrastructure.resource.Macro#evaluate(com.jalteza.infrastructure.resource.EvaluationContext)
     */
    public void evaluate(EvaluationContext evalContext) throws EvaluationException {
        
        String filename;
        Object obj = evalContext.getEvalArg();
        
        // With no argument there is no document to ask, so the unknown-file text is used at once.
        if (obj == null){
            filename = evalContext.getString(UNKNOWN_DOCUMENT_KEY);
        }
        else if(obj instanceof DocumentEntity)
        {
            DocumentEntity document = (DocumentEntity)(evalContext.getEvalArg());
            filename = document.getReferenceFileName();
        }
        else if(obj instanceof VersionEntity)
        {
            VersionEntity version = EvalUtils.getEvalArgAsVersion(evalContext);
            filename = version.getDocument().getReferenceFileName();
        }
        else {
            // Any argument that is neither a document nor a version is read as a file entity.
            FileEntity fileEntity = EvalUtils.getEvalArgAsFileEntity(evalContext);
            filename = fileEntity.getDocument().getReferenceFileName();
        }

        if (filename == null) {
            ParsedAttribute unknownAttribute = this.getAttribute(ATTRIBUTE_NO_FILENAME);
            // The attribute's value is not shown itself: it is used as a string key, so a template
            // can choose its own wording for a missing name.
            if (unknownAttribute != null)
                filename = evalContext.getString(unknownAttribute.evaluate(evalContext));
            else
                filename = evalContext.getString(UNKNOWN_DOCUMENT_KEY);
        }

        ParsedAttribute attribute = this.getAttribute(ATTRIBUTE_HIDE_EXT);
        // Only the exact text "true" strips the extension. For example, "plan.v2.docx" becomes
        // "plan.v2", and ".profile" becomes an empty string because its only dot is at index 0.
        if(attribute != null && ATTRIBUTE_VALUE_TRUE.equals(attribute.evaluate(evalContext)))
        { // need to tease apart the extension
            int lastIndex = filename.lastIndexOf('.');
            if(lastIndex != -1)
            {
                filename = filename.substring(0, filename.lastIndexOf('.'));
            }
        }
        evalContext.addText(filename);
    }
}
