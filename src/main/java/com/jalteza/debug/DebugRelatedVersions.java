/*
 * Lists and formats RelatedVersionEntity records held by a RelatedVersionEntityRepository for the
 * debug console. The constructor fetches the repository from the Context. A null result is
 * reported on the console and makes find() return an empty array. find() sorts its results with
 * COMPARATOR: contributor version first, then derived version, using the DebugVersions ordering,
 * with compareEntity as the last tie-break. contributorToString and derivedToString turn each side
 * of a relation into a "document.version" pair, and both the raw and synopsis output use them. The
 * synopsis also binds its array to the interpreter variable "r".
 */
package com.jalteza.debug;

import bsh.EvalError;
import bsh.Interpreter;

import com.jalteza.domain.document.RelatedVersionEntity;
import com.jalteza.domain.document.RelatedVersionEntityRepository;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

public class DebugRelatedVersions extends DebugCollection {

    /**
     * Orders relations by contributor version, then by derived version, then by compareEntity. The
     * last step also handles null entries.
     */
    public static final Comparator COMPARATOR = new MyComparator();

    private static final RelatedVersionEntity[] EMPTY_RELATED_VERSION_ENTITY_ARRAY = new RelatedVersionEntity[0];

    /**
     * Null when the Context returned no repository; find() checks this, find(Identifier) does not.
     */
    private final RelatedVersionEntityRepository relatedVersionRepository;

    public DebugRelatedVersions(Context context, Interpreter beanShell)
    {
        super(context, beanShell);

        // The Class object is cached lazily in relatedVersionEntityRepositoryClass. A missing
        // service is detected here by a null return from getService, not by catching an exception.
        this.relatedVersionRepository
                = (RelatedVersionEntityRepository)context.getService(relatedVersionEntityRepositoryClass == null ? (relatedVersionEntityRepositoryClass = classForName("com.jalteza.domain.document.RelatedVersionEntityRepository")) : relatedVersionEntityRepositoryClass);

        if (relatedVersionRepository == null && beanShell != null) {
            beanShell.println("Context does not contain a RelatedVersionEntityRepository; debug functionality will be impaired.");
        }
    }

    public static RelatedVersionEntity[] sort(Collection relatedVersionCollection)
    {
        // The typed zero-length prototype makes toArray return a RelatedVersionEntity[], so the
        // cast and the sort both work on the element type.
        RelatedVersionEntity[] relatedVersions = (RelatedVersionEntity[])relatedVersionCollection.toArray(EMPTY_RELATED_VERSION_ENTITY_ARRAY);

        Arrays.sort(relatedVersions, COMPARATOR);
        return relatedVersions;
    }

    public Object[] find()
    {
        // With no repository, the typed empty array is returned, so callers get a
        // RelatedVersionEntity[] either way.
        return relatedVersionRepository == null ? EMPTY_RELATED_VERSION_ENTITY_ARRAY
                : sort(relatedVersionRepository.find());
    }

    public Object find(Identifier id)
    {
        // Lookup by id goes straight to the repository without the null check that find() makes.
        return relatedVersionRepository.find(id);
    }

    protected Object[] getArrayPrototype()
    {
        return EMPTY_RELATED_VERSION_ENTITY_ARRAY;
    }

    public String toStringBrief(Identifier relatedVersionId)
    {
        // A null id prints as the literal "null" instead of throwing.
        return relatedVersionId == null ? "null" : relatedVersionId.toString();
    }

    public String toStringBrief(RelatedVersionEntity relatedVersion)
    {
        if (relatedVersion == null) {
            return "null";
        }
        // A non-null entity is shown in brief by its id alone.
        return relatedVersion.getId().toString();
    }

    /**
     * Returns detailed information about the specified RelatedVersionEntity
     * for the console.
     */
    public String toStringRaw(RelatedVersionEntity relatedVersion)
    {
        StringBuffer sb = new StringBuffer(200);
        sb.append("RelatedVersion:");
        sb.append("\n   relationId:  ").append(relatedVersion.getId());
        sb.append("\n   category:    ").append(relatedVersion.getCategory());
        // The contributor and derived fields use the same "document.version" form as the synopsis
        // columns.
        sb.append("\n   contributor: ").append(contributorToString(relatedVersion));
        sb.append("\n   derived:     ").append(derivedToString(relatedVersion));
        sb.append("\n   isParent:    ").append(relatedVersion.isParent());
        return sb.toString();
    }

    /**
     * Returns detailed information about the collection of
     * RelatedVersionEntitys for the console.
     */
    public String toStringRaw(RelatedVersionEntity[] relatedVersions)
    {
        StringBuffer sb = new StringBuffer(200);
        // Entries are separated by a single newline with none after the last, so an empty array
        // yields an empty string.
        for (int i = 0; i < relatedVersions.length; i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(toStringRaw(relatedVersions[i]));
        }
        return sb.toString();
    }

    public String toStringSynopsis(RelatedVersionEntity relatedVersion)
            throws EvalError
    {
        return toStringSynopsis(new RelatedVersionEntity[]{relatedVersion});
    }

    public String toStringSynopsis(RelatedVersionEntity[] relatedVersions)
            throws EvalError
    {
        if (beanShell != null) {
            // The interpreter variable is bound before the text is built, so the r[i] labels
            // printed below index straight into it from the console.
            beanShell.set("r", relatedVersions);
        }

        StringBuffer sb = new StringBuffer(200);
        sb.append("       Relation ID            Contributor                                       Derived\n");
        sb.append("       ---------------------- ------------------------------------------------- -------------------------------------------------");
        if (relatedVersions.length == 0) {
            sb.append("\n       <none>");
        }
        else {
            for (int i = 0; i < relatedVersions.length; i++) {
                RelatedVersionEntity relatedVersion = relatedVersions[i];
                // Each row is labelled with its array index, for example "r[0]" for the first
                // relation, padded to width 6 plus a space to match the header indent.
                sb.append('\n').append(padLeft("r[" + i + ']', 6)).append(' ');
                if (relatedVersion == null) {
                    sb.append("<none>");
                } else {
                    // The relation id is appended as it is, with no padding, ahead of the padded
                    // Contributor column.
                    sb.append(relatedVersion.getId());
                    sb.append(' ').append(
                            padRight(contributorToString(relatedVersion), 49));
                    sb.append(' ').append(
                            padRight(derivedToString(relatedVersion), 49).trim());
                }
            }
        }

        return sb.toString();
    }

    public String contributorToString(RelatedVersionEntity relatedVersion)
    {
        // Joins the brief document and version forms with a dot. For example, a document shown as
        // "D" and a version shown as "V" give "D.V".
        return new StringBuffer()
                .append(Debug.documents.toStringBrief(
                        relatedVersion.getContributorDocumentId()))
                .append('.')
                .append(Debug.versions.toStringBrief(
                        relatedVersion.getContributorVersionId()))
                .toString();
    }

    public String derivedToString(RelatedVersionEntity relatedVersion)
    {
        // Builds the same "document.version" pair as contributorToString, but from the derived
        // document and version ids.
        return new StringBuffer()
                .append(Debug.documents.toStringBrief(
                        relatedVersion.getDerivedDocumentId()))
                .append('.')
                .append(Debug.versions.toStringBrief(
                        relatedVersion.getDerivedVersionId()))
                .toString();
    }

    static Class classForName(String name)
    {
        try {
            // A checked ClassNotFoundException is rethrown as NoClassDefFoundError with the
            // original exception kept as its cause.
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(
                    e);
        }
    }

    private static class MyComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            RelatedVersionEntity e1 = (RelatedVersionEntity)o1;
            RelatedVersionEntity e2 = (RelatedVersionEntity)o2;
            int result = 0;
            // The versions are compared only when both entities are non-null. The derived version
            // is consulted only when the contributor versions tie.
            if(e1 != null && e2 != null) {
                result = DebugVersions.COMPARATOR.compare(
                        e1.getContributorVersion(), e2.getContributorVersion());
                if ( result == 0) {
                    result = DebugVersions.COMPARATOR.compare(
                        e1.getDerivedVersion(), e2.getDerivedVersion());
                }
            }
            // Null entries, and entities whose versions compare equal, are ordered by
            // compareEntity.
            if (result == 0) {
                result = compareEntity(e1, e2);
            }
            return result;
        }
    }
    
    /**
     * Filled on the first construction and reused afterwards.
     */
    static Class relatedVersionEntityRepositoryClass;
}
