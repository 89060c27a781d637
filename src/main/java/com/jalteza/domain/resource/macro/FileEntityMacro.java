/*
 * Shared base for macros that print a file name, holding the steps that turn a FileEntity or a
 * plain name into output text. displayFilename takes the name, optionally strips the extension,
 * and shortens it to a width through shortenStringAsNeeded. It then emits either plain text or an
 * "open.file" link. getFilenameForEntity and getTooltipForEntity supply the name and the hover
 * text according to the entity's archived, deleted and email state.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.FileEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;
import com.jalteza.util.IoUtils;

public abstract class FileEntityMacro extends ResourceMacro {

    protected FileEntityMacro(final String name) {
        super(name);
    }

    public FileEntityMacro(final String name, final String[] attributeSpec) {
        super(name, attributeSpec);
    }

    /**
     * The tooltip is taken from the entity before the name is trimmed, so it keeps the full name
     * or path. A maxLinkLength of zero or less, such as the -1 the subclasses pass, skips
     * shortening. The extension is removed first, so shortening measures the name without it.
     */
    protected void displayFilename(final EvaluationContext evalContext, final FileEntity fileEntity,
        int maxLinkLength, final boolean hideExtension, final boolean isLinked)
        throws EvaluationException {

        assert fileEntity != null;

        String substituteString = getFilenameForEntity(evalContext, fileEntity);
        String tooltipString = getTooltipForEntity(evalContext, fileEntity);

        if (hideExtension) {
            substituteString = IoUtils.getFilenameWithoutExtension(substituteString);
        }

        if (maxLinkLength > 0) {
            substituteString = shortenStringAsNeeded(evalContext.getTextMetrics(),
                substituteString, maxLinkLength);
        }

        if (isLinked) {
            evaluateStringAsLink(evalContext, "open.file", fileEntity,
                    substituteString, tooltipString);

        } else {
            evalContext.addText(substituteString);
        }
    }
    /**
     * Variant for a bare name: the link targets the untrimmed filename argument rather than the
     * shortened text, and no tooltip is given.
     */
    protected void displayFilename(final EvaluationContext evalContext, String filename,
        int maxLinkLength, final boolean hideExtension, final boolean isLinked)
        throws EvaluationException {

        String substituteString = filename;

        if (hideExtension) {
            substituteString = IoUtils.getFilenameWithoutExtension(substituteString);
        }

        if (maxLinkLength > 0) {
            substituteString = shortenStringAsNeeded(evalContext.getTextMetrics(),
                substituteString, maxLinkLength);
        }

        if (isLinked) {
            evaluateStringAsLink(evalContext, "open.file", filename, substituteString, null);
        } else {
            evalContext.addText(substituteString);
        }
    }

    /**
     * Archived entities and entities with deleted status use the owning document's reference file
     * name instead of the entity's own name.
     */
    protected String getFilenameForEntity(EvaluationContext evalContext, FileEntity fileEntity) {

        assert fileEntity != null;

        String filename;
        if (fileEntity.isCategoryArchived() || fileEntity.isStatusDeleted()) {
            filename = fileEntity.getDocument().getReferenceFileName();
        } else {
            filename = fileEntity.getName();
        }

        // A null name is logged with its file, version and document ids. With assertions enabled,
        // the assert false throws; otherwise the localized unknown-file text is used.
        if (filename == null) {
            logger.warn("Could not retrieve filename from fileEntity. FileID: " + fileEntity.getId() + " VersionID: " + fileEntity.getVersionId() +
                " DocumentID: " + fileEntity.getDocumentId());
            assert false;

            filename = evalContext.getString("global.unknown.file");
        }

        return filename;
    }

    /**
     * Emails show their name, with a deleted-items suffix when they sit in a deleted folder. Other
     * files get the display name plus one suffix, checked in this order: archived, then in a
     * deleted folder, then deleted status. A file with none of these states gets its path. So an
     * archived file in a deleted folder shows only the archived suffix.
     */
    protected String getTooltipForEntity(EvaluationContext evalContext, FileEntity fileEntity) {
        String tooltip = "";

        if (fileEntity.isEmail()) {
            tooltip = fileEntity.getName();
            if (fileEntity.isInDeletedFolder()) {
                tooltip += evalContext.getString("macro.deletedItems.email.end");
            }
        } else {
            String  filename = getFilenameForEntity(evalContext, fileEntity);
            if (fileEntity.isCategoryArchived()) {
                tooltip = filename
                + evalContext.getString("macro.archived.file.end");
            } else if (fileEntity.isInDeletedFolder()) {
                tooltip = filename
                + evalContext.getString("macro.recycleBin.file.end");
            } else if (fileEntity.isStatusDeleted()) {
                tooltip = filename
                + evalContext.getString("macro.deleted.end");
            } else {
                tooltip = fileEntity.getPath();
            }
        }
        return tooltip;
    }
}
