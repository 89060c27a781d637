package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.VersionNode;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

/**
 * Base class for macros used when the user might be the author of a document
 * whose creation was failed when trying to update a parent.
 *
 */
public abstract class AuthorCreateFailMacroBase extends ResourceMacro
{
    //=========================================================================
    // Constructors
    //=========================================================================

    /**
     * Construct a AuthorCreateFailMacroBase with the specified macro name.
     */
    protected AuthorCreateFailMacroBase(String macroName)
    {
        super(macroName);
    }

    //=========================================================================
    // Protected methods
    //=========================================================================

    /** Get the prefix for resource keys. */
    protected abstract String getKeyPrefix();

    //=========================================================================
    // Methods from ResourceMacro
    //=========================================================================

    /**
     * Evaluate the macro.
     *
     * @param  evalContext the evaluation context
     *
     * @throws EvaluationException if the macro cannot be evaluated
     *
     * @element.precondition getEvalArg() instanceof DocumentEntity
     */
    public void evaluate(EvaluationContext evalContext)
        throws EvaluationException
    {
        // Find the version that prevented ratification
        DocumentEntity document = EvalUtils.getEvalArgAsDocument(evalContext);
        // Throws EvaluationException when no preventing version can be found.
        VersionEntity preventingVersion = findVersionThatPreventedRatification(document);

        // Determine which variation to use
        String suffix = (preventingVersion.getAuthorId()!=null)?".known":".unknown";
        // Example: the prefix "macro.authorcreatefail" with a known author id gives
        // "macro.authorcreatefail.known".
        String key = new StringBuffer().append(getKeyPrefix()).append(suffix).toString();

        // Evaluate the macro
        EvaluationContext cfContext =
            new EvaluationContext(evalContext, preventingVersion);
        // The resource is evaluated in a child context built on the preventing version, and the
        // result is added to the outer context.
        evalContext.addResourceString(cfContext.get(key));
    }

    //=========================================================================
    // Private methods
    //=========================================================================

    /**
     * Find the version that prevented ratification and caused this document's
     * creation to fail.
     *
     * @param  document the failed document
     *
     * @return the preventing version
     *
     * @throws EvaluationException if the creation-failed document cannot be
     *    mapped to a preventing version in the parent document
     *
     * @element.precondition document.getParentVersion() != null
     */
    private static VersionEntity findVersionThatPreventedRatification(DocumentEntity document)
        throws EvaluationException
    {
        // Get parent document
        VersionEntity parentVersion = document.getParentVersion();
        // A document without a parent version did not come from a ratification failure.
        if (parentVersion == null)
        {
            throw new EvaluationException(
                "Document was not created by ratification failure (document does not have a parent)");
        }
        DocumentEntity parentDocument = parentVersion.getDocument();

        // Find the version-preventing ratification - it is the preferred child
        // of the parent version
        VersionNode rootNode = parentDocument.getGraphLayoutVersionHistory();
        // Only the chain of preferred children from the root is searched; a parent version off
        // that chain ends in the exception below.
        VersionNode node = rootNode;

        // Each pass moves to the child before comparing, so the root node itself is never matched.
        do
        {
            // Move to preferred child
            node = node.getPreferredChild();

            // We should always have a preferred child node
            if (node == null)
            {
                throw new EvaluationException(
                    new StringBuffer().append("Cannot find version ").
                        append(parentDocument.getId()).append(".").
                        append(parentVersion.getId()).
                        append(" in its own list of preferred child version nodes").toString());
            }

            // Keep moving until we find the parent version
        } while (!node.getVersion().getId().equals(parentVersion.getId()));

        // Move to preferred child
        node = node.getPreferredChild();

        // The parent version is expected to have a preferred child, which is
        // the preventing version in the parent document's data
        if (node == null)
        {
            throw new EvaluationException(
                new StringBuffer().append("Parent version ").
                    append(parentVersion.getId()).
                    append(" does not have a preferred child version node").toString());
        }

        // The next node on the preferred chain after the parent version is the version that
        // prevented ratification.
        return node.getVersion();
    }
}
